/*
 * Launch screen that decides where the app starts. onCreate restores the saved user from the
 * session JSON. On API 23 and up it first makes sure both location permissions are held. It then
 * either asks the server for version limits or, when offline, moves straight on. getResponse
 * compares the installed version code with those limits and either shows an update dialog or calls
 * startThread. After a one-second pause, startThread closes the splash and opens login or the main
 * screen, depending on whether a saved user exists. Request codes tell the asynchronous
 * web-service replies apart.
 */
package com.pririvia.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.pririvia.R;
import com.pririvia.commons.Session;
import com.pririvia.constants.LinksAndKeys;
import com.pririvia.models.AppUserModel;
import com.pririvia.models.VersionModel;
import com.pririvia.webservices.WebServiceController;
import com.pririvia.webservices.WebServiceInterface;
import com.google.gson.Gson;

import java.util.HashMap;

public class SplashActivity extends Activity implements WebServiceInterface{

    /**
     * Request codes travel with each web-service call or permission request and come back in
     * getResponse or onRequestPermissionsResult, where they pick the branch that handles the
     * reply.
     */
    private static final int CREATE_USER_REQUEST_CODE=3;
    private final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    /**
     * Results of checkSelfPermission: PackageManager.PERMISSION_GRANTED, or any other value when
     * the permission is not held.
     */
    int hasCoarseLocationPermission = 0, hasFineLocationPermission = 0;
    private int FORCE_UPDATE_CODE = 2;
    Session session;
    /**
     * Null when the session holds no saved user; startThread uses this to choose between login and
     * the main screen.
     */
    AppUserModel appUser;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Gives the window a 32-bit RGBA surface for drawing the splash layout.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        session = new Session(SplashActivity.this);
        Gson gson = new Gson();
        // Parsed once here; a null stored value yields a null appUser.
        appUser = gson.fromJson(session.getAppUser(), AppUserModel.class);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasCoarseLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            hasFineLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            // If either permission is missing, both are requested. Returning here leaves the rest
            // of start-up to onRequestPermissionsResult, so no version check or navigation happens
            // until the user answers.
            if(hasCoarseLocationPermission!= PackageManager.PERMISSION_GRANTED || hasFineLocationPermission!=PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
                return;
            }
        }

        // Without a connection the version check is skipped and the app proceeds as if up to date.
        if (isNetworkAvailable()){
            sendForceUpdateRequest();
        }
        else{
            startThread();
        }
    }


    /**
     * Shared exit from the splash; every path that does not stop at the update dialog or a denied
     * permission ends here.
     */
    public void startThread(){
        session = new Session(SplashActivity.this);

        Thread mSplashThread = new Thread(){
            @Override
            public void run(){
                try{
                    // wait needs the monitor of the object it is called on, which here is the
                    // thread itself. The block therefore acts as a one-second pause that an
                    // interrupt can cut short, with the interruption ignored.
                    synchronized(this){
                        wait(1000);
                    }
                }catch(InterruptedException ex){
                }

                finish();

                // Example: with no saved user JSON, appUser is null and the login screen opens;
                // any parsed user opens MainActivity.
                if (appUser==null) {
                    Intent intent = new Intent();
                    intent.setClass(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                else{
                    Intent intent = new Intent();
                    intent.setClass(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            }
        };
        mSplashThread.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS: {
            // Only the first entry, which matches the coarse-location permission in the request
            // array, decides the outcome. Denial, or a cancelled request with empty results, shows
            // a toast and closes the splash without opening another screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                sendForceUpdateRequest();
            else {
                Toast.makeText(this, "Please grant Location permissions.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            return;
        }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void getResponse(int responseCode, String responseString, String requestType, int requestCode) {
        // Example: the server reports current 8 and minimum 6. Installed 5 is below the minimum,
        // so the update is forced. Installed 7 gets the optional dialog, and 8 or higher goes
        // straight on.
        if (requestCode == FORCE_UPDATE_CODE && responseCode == 200){
            try{
                Gson gson = new Gson();
                VersionModel version = gson.fromJson(responseString, VersionModel.class);
                int currentServerVersion = version.getCurrent_version();
                int minServerVersion = version.getMin_version();
               // getCurrentVersionCode
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // versionCode is the integer from the installed package, the value compared
                // against both server numbers.
                int verCode = pInfo.versionCode;

                if (verCode<minServerVersion)
                    openUpdateDialog(true);
                else if (verCode<currentServerVersion)
                    openUpdateDialog(false);
                else
                    startThread();
            }
            catch(Exception e){
                // A parse or lookup failure prints the message and goes on like a failed check.
                System.out.println(e.getLocalizedMessage());
                startThread();
            }
        }
        else if (requestCode == CREATE_USER_REQUEST_CODE && responseCode == 200) {
            try {
                session.setServerSync(true);
                startThread();
            } catch (Exception e) {
                System.out.println(e.getLocalizedMessage());
            }
        }
        else{
            // Any other request code or a non-200 status still continues, so a failed version
            // check does not stop the start.
            startThread();
        }
    }

    private void sendForceUpdateRequest() {
        HashMap<String, String> paramsList = new HashMap<String, String>();
        WebServiceController webServiceController = new WebServiceController(SplashActivity.this, this);
        String hitURL = LinksAndKeys.FORCE_UPDATE_URL;
        // Sends an empty parameter map; the reply reaches getResponse under FORCE_UPDATE_CODE.
        webServiceController.sendSplashRequest(hitURL, paramsList, FORCE_UPDATE_CODE);
    }

    private void openUpdateDialog(boolean isForceUpdate) {
        final Dialog dialog = new Dialog(SplashActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside touches cannot close the dialog; only its own controls can.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_update_prompt);
        Button buttonOkay = (Button) dialog.findViewById(R.id.buttonOkay);
        ImageView imageViewCancel = (ImageView) dialog.findViewById(R.id.imageViewCancel);
        // For a forced update the cancel icon is removed, leaving the store button as the only
        // control, so the start never continues from here.
        if (isForceUpdate)
            imageViewCancel.setVisibility(View.GONE);

        buttonOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY drops the store screen from the back stack once it is left;
                // NEW_DOCUMENT with MULTIPLE_TASK opens it in a task of its own.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // When no app handles the market scheme, the same details page opens in a
                    // browser.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        imageViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel is reachable only for optional updates; it dismisses the dialog and
                // continues the normal start.
                dialog.dismiss();
                startThread();
            }
        });

        dialog.show();
    }


    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // must come first.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Builds the full profile from the session user and posts it silently with the session token;
     * the reply is handled under CREATE_USER_REQUEST_CODE.
     */
    private void sendDataToServer() {
        HashMap<String, String> paramsList = new HashMap<String, String>();
        paramsList.put(LinksAndKeys.ID_KEY, session.getUser().getId());
        paramsList.put(LinksAndKeys.NAME_KEY, session.getUser().getName());
        paramsList.put(LinksAndKeys.EMAIL_KEY, session.getUser().getEmail());
        paramsList.put(LinksAndKeys.MOBILE_KEY, session.getUser().getPhone());
        paramsList.put(LinksAndKeys.HEIGHT_KEY,  session.getUser().getHeight());
        paramsList.put(LinksAndKeys.WEIGHT_KEY,  session.getUser().getWeight());
        paramsList.put(LinksAndKeys.DOB_KEY,  session.getUser().getDob());
        paramsList.put(LinksAndKeys.BMI_KEY, session.getUser().getBmi());
        paramsList.put("status", session.getUser().getBio());
        paramsList.put("gender", "Untracked");
        paramsList.put("city", "");
        paramsList.put("country", "");
        paramsList.put("firstTimeUser", "false");
        paramsList.put("serverCredits", ""+session.getServerCredits());
        paramsList.put("localCredits", session.getCredits());
        // total_fimos adds the FIMO value of today's steps (index 1 of getDataFromSteps) to the
        // server credits.
        paramsList.put("total_fimos", ""+((getDataFromSteps(session.getTodaySteps())[1])+session.getServerCredits()));
        WebServiceController webServiceController = new WebServiceController(
                SplashActivity.this, this);
        String hitURL = LinksAndKeys.CREATE_USER_URL;
        webServiceController.sendSilentPOSTRequest(session.getUserToken(), hitURL, paramsList, CREATE_USER_REQUEST_CODE);
    }

    /**
     * Returns calories, FIMO and kilometres travelled, in that order, for a step count, using the
     * saved user's weight.
     */
    public float[] getDataFromSteps(int steps) {
        float resultantCalories = 0, resultantFIMO = 0, distanceTravelled = 0;
        try {
            double kgWeight = appUser.getWeight()/ LinksAndKeys.weightAdjuster;
            // Calories are rounded to a whole number before the 1.2 factor and then divided by
            // 25.4 to give FIMO. For example, a raw 41.6 rounds to 42, giving 50.4 calories and
            // about 1.98 FIMO.
            resultantCalories = Math.round(LinksAndKeys.metValue * kgWeight / LinksAndKeys.setPace * (steps / LinksAndKeys.stepsPerMile)) * 1.2f;
            resultantFIMO = resultantCalories / 25.4f;

            // inches to kilometres
            distanceTravelled = (float) (LinksAndKeys.stepInInches * steps * 2.54e-05);
        }
        catch (Exception e){
            // A null appUser fails before anything is computed, so all three results stay 0.
            resultantCalories = 0;
            resultantFIMO = 0;
        }
        float[] resultantFloat = {resultantCalories, resultantFIMO, distanceTravelled};
        return resultantFloat;
    }

}
