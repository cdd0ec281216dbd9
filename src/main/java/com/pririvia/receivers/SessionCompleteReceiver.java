/*
 * Turns one walking session's step count into a UserSession holding steps, calories and credits as
 * strings plus the local date and end time, and posts each value under its own key. The session
 * waits in currentUserSession between the asynchronous request and getResponse. That method queues
 * it through addUserSession on any reply other than HTTP 200 for the matching code, then nulls it
 * so it is stored at most once. Unlike ActivityCompleteReceiver, it neither resets the daily count
 * nor broadcasts.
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
import com.pririvia.models.UserActivity;
import com.pririvia.models.UserSession;
import com.pririvia.webservices.WebServiceController;
import com.pririvia.webservices.WebServiceInterface;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Receives the broadcast sent after steps stop for five seconds and sends the walking session to
 * the server; offline or when the server does not take it, the session is kept in UserSessions.
 */
public class SessionCompleteReceiver extends BroadcastReceiver implements WebServiceInterface {
    /**
     * Must equal StepCounterService.SESSION_COMPLETE, the action its timer broadcasts.
     */
    public static final String SESSION_COMPLETE = "com.pririvia.SESSION_COMPLETE";
    /**
     * Each request is built with this receiver as its callback, so the code only needs to be
     * distinct within this class.
     */
    private static final int SEND_SESSION_REQUEST_CODE = 1;
    Session session;
    MyDatabase myDatabase;
    Gson gson;
    AppUserModel appUser;
    UserActivity currentUserActivity;
    UserSession currentUserSession;
    private LocalBroadcastManager broadcaster;


    @Override
    public void onReceive(final Context context, Intent intent) {

        session = new Session(context);
        broadcaster = LocalBroadcastManager.getInstance(context);
        myDatabase = new MyDatabase(context);
        gson = new Gson();
        appUser = gson.fromJson(session.getAppUser(), AppUserModel.class);
        // The key must match the extra StepCounterService puts; if it is missing, the session
        // counts as 1 step.
        sendSessionToServer(context, intent.getIntExtra("sessionSteps", 1));
    }

    private void sendSessionToServer(Context context, int sessionSteps) {
        Calendar c = Calendar.getInstance();
        UserSession userSession = new UserSession();
        // Values are sent as strings; a float concatenates as, for example, "120.0".
        userSession.setSteps("" + sessionSteps);
        float[] data = getDataFromSteps(sessionSteps);
        userSession.setCalories("" + data[0]);
        userSession.setCredits("" + data[1]);
        // Date and end time come from the same Calendar instant, so they always agree.
        userSession.setDate(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        userSession.setEnd_time(new SimpleDateFormat("HH:mm:ss").format(c.getTime()));
        // Kept in a field so the asynchronous response can store it if the server does not take it.
        currentUserSession = userSession;
        if (isNetworkAvailable(context)) {
            HashMap<String, String> paramsList = new HashMap<String, String>();
            paramsList.put(LinksAndKeys.STEPS_KEY, userSession.getSteps());
            paramsList.put(LinksAndKeys.CALORIES_KEY, userSession.getCalories());
            paramsList.put(LinksAndKeys.CREDITS_KEY, userSession.getCredits());
            paramsList.put(LinksAndKeys.DATE_KEY, userSession.getDate());
            paramsList.put(LinksAndKeys.END_TIME_KEY, userSession.getEnd_time());
            WebServiceController webServiceController = new WebServiceController(context, this);
            webServiceController.sendSilentPOSTRequest(session.getUserToken(), LinksAndKeys.SEND_SESSION_URL, paramsList, SEND_SESSION_REQUEST_CODE);
        } else {
            // Offline: the session is stored directly and no request is made.
            myDatabase.addUserSession(currentUserSession);
            currentUserSession = null;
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
        // The session is stored on anything but a matching 200. For example, a 500 reply stores
        // it; a 200 drops it from memory; a second call after storing does nothing because the
        // field is null.
        if (!(requestCode == SEND_SESSION_REQUEST_CODE && responseCode == 200) && currentUserSession != null) {
            myDatabase.addUserSession(currentUserSession);
            currentUserSession = null;
        }
    }

    /**
     * Same formula as in ActivityCompleteReceiver; for example, 0 steps gives {0, 0}, as does a
     * null appUser.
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
