/*
 * Runs when StepCounterService's daily alarm fires. It turns the day's step count from Session
 * into a UserActivity with calories and credits, then uploads it in one JSON array with every
 * record queued in MyDatabase. The request is asynchronous, so the record waits in
 * currentUserActivity until getResponse learns the outcome. On success the queue is cleared and
 * the server's credit total is saved; offline or on failure the record is queued instead. Either
 * way the daily count is reset to zero and a local ACTIVITY_COMPLETE broadcast is sent.
 */
package com.pririvia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.commons.Session;
import com.pririvia.constants.LinksAndKeys;
import com.pririvia.database.MyDatabase;
import com.pririvia.models.AppUserModel;
import com.pririvia.models.SendActivityResponseModel;
import com.pririvia.models.UserActivity;
import com.pririvia.webservices.WebServiceController;
import com.pririvia.webservices.WebServiceInterface;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ActivityCompleteReceiver extends BroadcastReceiver implements WebServiceInterface {
    /**
     * Lets getResponse tell this upload's reply apart from others.
     */
    private static final int SEND_ACTIVITY_REQUEST_CODE = 1;
    /**
     * Local broadcast action sent once the day's record has been uploaded or queued;
     * StepCounterService declares the same string.
     */
    public static final String ACTIVITY_COMPLETE = "com.pririvia.ACTIVITY_COMPLETE";
    Session session;
    MyDatabase myDatabase;
    Gson gson;
    AppUserModel appUser;
    /**
     * Holds the record between the request and getResponse so a failed upload can still queue it;
     * set to null once stored so it is not queued twice.
     */
    UserActivity currentUserActivity;
    private LocalBroadcastManager broadcaster;


    /**
     * The fields are assigned here because getResponse, which runs later, uses session, myDatabase
     * and broadcaster, and getDataFromSteps needs appUser's weight.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {

        session = new Session(context);
        broadcaster = LocalBroadcastManager.getInstance(context);
        myDatabase = new MyDatabase(context);
        gson = new Gson();
        // With no user JSON stored, appUser ends up null; getDataFromSteps then catches the
        // failure and yields zero calories and credits.
        appUser = gson.fromJson(session.getAppUser(), AppUserModel.class);
        sendActivityToServer(context,session.getTodaySteps());
    }

    private void sendActivityToServer(Context context, int steps) {
        Calendar c = Calendar.getInstance();
        // The alarm fires between 23:54 and 23:57, so this local date is the day whose steps are
        // being closed.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(c.getTime());
        /* Build the current User activity */
        UserActivity userActivity = new UserActivity();
        userActivity.setDate(formattedDate);
        userActivity.setSteps_taken(steps);
        // Both calls compute from the same step count, so index 0 and index 1 come from one
        // identical result.
        userActivity.setCalories_burnt(getDataFromSteps(steps)[0]);
        userActivity.setFimos(getDataFromSteps(steps)[1]);
        currentUserActivity = userActivity;
        if(isNetworkAvailable(context)){
        /* Network is Available */
            HashMap<String, String> paramsList = new HashMap<String, String>();
        /* Stored User Activities plus the current one */
            ArrayList<UserActivity> arrayListUserActivity = myDatabase.getAllUserActivities();
            arrayListUserActivity.add(userActivity);
            paramsList.put(LinksAndKeys.DATA_KEY, gson.toJson(arrayListUserActivity));
            WebServiceController webServiceController = new WebServiceController(context, this);
            String hitURL = LinksAndKeys.ACTIVITY_DATA_URL;
            webServiceController.sendSilentPOSTRequest(session.getUserToken(), hitURL, paramsList, SEND_ACTIVITY_REQUEST_CODE);
        }else{
          /* Network is not Available */
            /* Add the User Activity to Database and reset the userActivity*/
            myDatabase.addUserActivity(currentUserActivity);
            currentUserActivity = null;
        /* Prepare and send local broadcast */
            Intent in = new Intent(ACTIVITY_COMPLETE);
            broadcaster.sendBroadcast(in);
            session.setTodaySteps(0);
        }

    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    @Override
    public void getResponse(int responseCode, String responseString, String requestType, int requestCode) {

        // Only HTTP 200 for this request code counts as a reply worth parsing.
        if (requestCode == SEND_ACTIVITY_REQUEST_CODE && responseCode == 200) {
            try {
                Gson gson = new Gson();
                SendActivityResponseModel sendActivityResponse = gson.fromJson(responseString, SendActivityResponseModel.class);
                // A non-empty sync_data is taken as acceptance of every record sent, including
                // today's, so nothing is stored. A null list throws and lands in the catch.
                if (sendActivityResponse.getSync_data().size() > 0) {
                    myDatabase.deleteAllUserActivities();
                    // A null or non-numeric fimos throws here, after the queue was cleared, and
                    // the catch queues today's record again.
                    session.setServerCredits(Float.parseFloat(sendActivityResponse.getFimos()));
             /* Prepare and send local broadcast */
                    Intent in = new Intent(ACTIVITY_COMPLETE);
                    broadcaster.sendBroadcast(in);
                    session.setTodaySteps(0);
                } else {
                    // Empty sync_data: today's record is kept for the next upload.
                    myDatabase.addUserActivity(currentUserActivity);
                    currentUserActivity = null;
        /* Prepare and send local broadcast */
                    Intent in = new Intent(ACTIVITY_COMPLETE);
                    broadcaster.sendBroadcast(in);
                    session.setTodaySteps(0);
                }
            } catch (Exception e) {
        /* Add the User Activity to Database */
                myDatabase.addUserActivity(currentUserActivity);
                currentUserActivity = null;
        /* Prepare and send local broadcast */
                Intent in = new Intent(ACTIVITY_COMPLETE);
                broadcaster.sendBroadcast(in);
                session.setTodaySteps(0);
            }
        } else if (currentUserActivity != null) {
             /* Add the User Activity to Database */
            myDatabase.addUserActivity(currentUserActivity);
            currentUserActivity = null;
        /* Prepare and send local broadcast */
            Intent in = new Intent(ACTIVITY_COMPLETE);
            broadcaster.sendBroadcast(in);
            session.setTodaySteps(0);
        }
    }

    /**
     * Whole calories = round(weight / weightAdjuster × metValue / setPace × steps / stepsPerMile),
     * then × 1.2; credits = calories / 25.4. If the rounded product is 100, this returns {120.0,
     * 4.72…}. Any exception, such as a null appUser, leaves {0, 0}.
     */
    public float[] getDataFromSteps(int stepsCount) {
    /* index 0 is for calories and index 1 is for credits*/
        float caloriesCount = 0.0f, creditsCount = 0.0f;
        try {
            double adjustedWeight = appUser.getWeight() / LinksAndKeys.weightAdjuster;
            caloriesCount = (Math.round(adjustedWeight * LinksAndKeys.metValue / LinksAndKeys.setPace * (stepsCount / LinksAndKeys.stepsPerMile))) * 1.20f;
            creditsCount = caloriesCount / 25.4f;

        } catch (Exception e) {
        }
        float[] resultantFloat = {caloriesCount, creditsCount};
        return resultantFloat;
    }


}
