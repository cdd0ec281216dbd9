/*
 * A sticky foreground service that counts steps. Accelerometer samples go to StepDetector, which
 * calls step() back for each step. Each step raises the daily count kept in Session, refreshes the
 * ongoing notification and publishes the new count by local broadcast. A five-second countdown
 * restarted on every step closes a walking session and broadcasts SESSION_COMPLETE with the steps
 * taken since it began. onCreate also connects a location client that posts the device position to
 * the server and schedules a daily alarm between 23:54 and 23:57 for ActivityCompleteReceiver.
 * onDestroy asks ServiceKilledReceiver to start the service again.
 */
package com.pririvia.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.pririvia.R;
import com.pririvia.activities.SplashActivity;
import com.pririvia.commons.Session;
import com.pririvia.constants.LinksAndKeys;
import com.pririvia.helper.StepDetector;
import com.pririvia.interfaces.StepListener;
import com.pririvia.models.AppUserModel;
import com.pririvia.receivers.ActivityCompleteReceiver;
import com.pririvia.receivers.ServiceKilledReceiver;
import com.pririvia.webservices.WebServiceController;
import com.pririvia.webservices.WebServiceInterface;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

public class StepCounterService extends Service implements SensorEventListener, StepListener, WebServiceInterface, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /* Request Values for different API calls*/
    private int SET_LAST_LOCATION_REQUEST_CODE = 2;
    /**
     * Local broadcast carrying the new daily count under STEP_INCREMENT_KEY.
     */
    public static final String STEP_INCREMENT = "com.pririvia.STEP_INCREMENTED";
    public static final String STEP_INCREMENT_KEY = "step_count";
    public static final String ACTIVITY_COMPLETE = "com.pririvia.ACTIVITY_COMPLETE";
    /**
     * Must equal SessionCompleteReceiver.SESSION_COMPLETE for the session broadcast to reach it.
     */
    public static final String SESSION_COMPLETE = "com.pririvia.SESSION_COMPLETE";
    /**
     * One ID for startForeground and cancel, so each update replaces the same notification.
     */
    static final int MAIN_NOTIFICATION_ID = 1;
    Session session;
    AppUserModel appUser;
    LocalBroadcastManager broadcaster;
    SensorManager sensorManager;
    Sensor sensor;
    Notification notification;
    NotificationManager notificationManager;
    RemoteViews contentView = null;
    StepDetector stepDetector;
    AlarmManager sendActivityAlarmManager;
    PendingIntent activityAlarmIntent;
    /* Location API Variables */
    double currentLatitude, currentLongitude;
    GoogleApiClient googleApiClient;
    LocationRequest mLocationRequest;
    /* Logic for calculations */
    int startingSteps = 0, endingSteps = 0;
    /**
     * True from a session's first step until the countdown finishes.
     */
    private boolean isSessionOn;
    private int numberOfSteps = 0;
    /**
     * Declared above countdownTimer because field initialisers run in order; below it, the timer
     * would be built with 0.
     */
    private long NO_STEP_INTERVAL = 5000;
    /**
     * Only onFinish matters; ticks are ignored.
     */
    CountDownTimer countdownTimer = new CountDownTimer(NO_STEP_INTERVAL, 1000) {
        public void onTick(long millisUntilFinished) {

        }

        public void onFinish() {
            endingSteps = session.getTodaySteps();
            isSessionOn = false;
            // Session size is the daily total minus the total at its start; for example, 1350 −
            // 1200 = 150.
            int numberOfSteps = endingSteps - startingSteps;

            Intent sessionCompleteIntent = new Intent();
            // Sent with the system sendBroadcast, not the local broadcaster, so receivers
            // registered with the system for this action get it.
            sessionCompleteIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            sessionCompleteIntent.setAction(SESSION_COMPLETE);
            sessionCompleteIntent.putExtra("sessionSteps", numberOfSteps);
            sendBroadcast(sessionCompleteIntent);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        session = new Session(this);
        // This builds and assigns notification, so it must precede startForeground.
        updateMainNotification("" + session.getTodaySteps());
        startForeground(MAIN_NOTIFICATION_ID, notification);
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        session = new Session(this);
        /* Initialize the google api client */
        buildGoogleApiClient();
        broadcaster = LocalBroadcastManager.getInstance(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        stepDetector = new StepDetector();
        stepDetector.registerListener(this);
        // Registered only after stepDetector exists and has its listener, since onSensorChanged
        // feeds it. Every sample is delivered at the fastest rate.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        /* RemoteViews for Custom Notification */
        contentView = new RemoteViews(getPackageName(), R.layout.view_notification);
        contentView.setImageViewResource(R.id.image, R.drawable.notification);
        Gson gson = new Gson();
        appUser = gson.fromJson(session.getAppUser(), AppUserModel.class);
        // Without a logged-in user, no notification is built here; onStartCommand builds one
        // anyway.
        if (appUser != null) {
            updateMainNotification("" + session.getTodaySteps());
        }
        // getBroadcast with the same intent and request code returns the same PendingIntent, so
        // each onCreate replaces the earlier alarm with one at a new random minute.
        startAlarm();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(this);
        // removeLocationUpdates needs a connected client.
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        googleApiClient.disconnect();
        // ServiceKilledReceiver starts the service again, so counting goes on.
        sendBroadcast(new Intent(this, ServiceKilledReceiver.class));
    }

    public void sendStepIncrementBroadcast(int stepValue) {
        Intent intent = new Intent(STEP_INCREMENT);
        intent.putExtra(STEP_INCREMENT_KEY, stepValue);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Passes the event time in nanoseconds and the x, y, z acceleration.
            stepDetector.updateAccel(sensorEvent.timestamp, sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void getResponse(int responseCode, String responseString, String requestType, int requestCode) {

    }

    /**
     * startingSteps is captured before the increment, so the first step belongs to the session.
     * From a count of 500: startingSteps = 500, the count becomes 501, and the timer later reports
     * 1.
     */
    @Override
    public void step(long timeNs) {
        if (!isSessionOn) {
            startingSteps = session.getTodaySteps();
        }
        isSessionOn = true;
        // The count is read from Session each time, so a reset made elsewhere, such as
        // ActivityCompleteReceiver's zeroing, takes effect at the next step.
        numberOfSteps = session.getTodaySteps();
        numberOfSteps++;
        sendStepIncrementBroadcast(numberOfSteps);
        session.setTodaySteps(numberOfSteps);
        if (appUser != null) {
            updateMainNotification("" + numberOfSteps);
        } else {
            try {
                notificationManager.cancel(MAIN_NOTIFICATION_ID);
            } catch (Exception e) {

            }
        }
        /* Handle Counter Here */
        countdownTimer.cancel();
        countdownTimer.start();

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Location is used only if fine or coarse permission is granted; otherwise nothing is
        // sent.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            // With no cached fix, updates are requested at mLocationRequest's rate. Each one is
            // posted through onLocationChanged until onDestroy removes them.
            if (mLastLocation == null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
            } else {
                currentLatitude = mLastLocation.getLatitude();
                currentLongitude = mLastLocation.getLongitude();
                setLastLocation(currentLatitude, currentLongitude);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        currentLatitude = location.getLatitude();
        currentLongitude = location.getLongitude();
        setLastLocation(currentLatitude, currentLongitude);

    }

    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // connect() returns at once; onConnected runs later and reads mLocationRequest, assigned
        // just below.
        googleApiClient.connect();
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10 * 1000)        // 10 seconds, in milliseconds
                .setFastestInterval(1 * 1000); // 1 second, in milliseconds
    }

    /**
     * Seconds and milliseconds keep their current values. At 10:00:30 with minute 55, the first
     * alarm is 23:55:30 today; at 23:58 it moves to tomorrow.
     */
    private void startAlarm() {
        sendActivityAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, ActivityCompleteReceiver.class);
        activityAlarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 23);
        // Only the first generated value is used.
        cal.set(Calendar.MINUTE, generateRandomTime()[0]);
    /* Move to the next day if the set time has already passed */
        if (System.currentTimeMillis() > cal.getTimeInMillis()) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        // RTC_WAKEUP wakes the device; the alarm then repeats every INTERVAL_DAY.
        sendActivityAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, activityAlarmIntent);
    }

    private int[] generateRandomTime() {
        int timeIntegers[] = new int[2];
        Random r = new Random();
        // nextInt(4) gives 0 to 3, so the minute is 54 to 57; index 1 ranges from 1 to 58.
        timeIntegers[0] = r.nextInt(4)+54;
        timeIntegers[1] = r.nextInt(58)+1;
        return timeIntegers;
    }

    private void updateMainNotification(String stepsValue) {
        // The shown count comes from stepsValue, but credits are computed from Session's count;
        // every call here passes that same count.
        String title = "Today: " + stepsValue + " steps - " + LinksAndKeys.decimalFormat.format(getDataFromSteps(session.getTodaySteps())[1]) + " FIMOs";
        String message = "Keep Walking and Keep Earning";
        contentView.setTextViewText(R.id.textViewTitle, title);
        contentView.setTextViewText(R.id.textViewMessage, message);
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification opens SplashActivity, reusing an existing instance on top of
        // the stack.
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.running)
                        .setOngoing(true)
                        .setContent(contentView)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(intent);
        notification = mBuilder.build();
        notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
        // Calling startForeground again with the same ID replaces the notification shown.
        startForeground(MAIN_NOTIFICATION_ID, notification);
    }

    public float[] getDataFromSteps(int stepsCount) {
    /* index 0 is for calories and index 1 is for credits*/
        float caloriesCount = 0.0f, creditsCount = 0.0f;
        try {
            // Same formula as the receivers, with the adjusted weight cast to float; for example,
            // a rounded product of 50 gives {60.0, 2.36…}.
            float adjustedWeight = (float) (appUser.getWeight() / LinksAndKeys.weightAdjuster);
            caloriesCount = (Math.round(adjustedWeight * LinksAndKeys.metValue / LinksAndKeys.setPace * (stepsCount / LinksAndKeys.stepsPerMile))) * 1.20f;
            creditsCount = caloriesCount / 25.4f;
        } catch (Exception e) {
        }
        float[] resultantFloat = {caloriesCount, creditsCount};
        return resultantFloat;
    }

    private void setLastLocation(double latitude, double longitude) {
        /* No logged in user, nothing to report */
        if (appUser == null) {
            return;
        }
        HashMap<String, String> paramsList = new HashMap<>();
        // User id, latitude and longitude are sent as strings; the reply is ignored.
        paramsList.put(LinksAndKeys.ID_KEY, "" + appUser.getId());
        paramsList.put(LinksAndKeys.LATITUDE_KEY, "" + latitude);
        paramsList.put(LinksAndKeys.LONGITUDE_KEY, "" + longitude);
        WebServiceController webServiceController = new WebServiceController(this, this);
        webServiceController.sendSilentPOSTRequest(session.getUserToken(), LinksAndKeys.SET_LAST_LOCATION_URL, paramsList, SET_LAST_LOCATION_REQUEST_CODE);
    }


}
