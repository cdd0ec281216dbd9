/*
 * Runs StepCounterService with a shadow accelerometer and location manager. Detected steps raise
 * today's count in the Session and are broadcast locally. A quiet pause ends the walking session
 * and sends it to the server. Destroying the service removes its GPS listener and starts the
 * service again, and a GPS fix is posted as the user's last location. Time passes only as the main
 * looper is idled, so the pauses cost no real time.
 */
package com.pririvia.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.*;
import android.hardware.*;
import android.location.*;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.Fixtures;
import com.pririvia.commons.Session;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

import fimo.server.FimoServer;

@RunWith(RobolectricTestRunner.class)
public class StepCounterServiceTest {
    Application app;
    SensorManager sensors;
    /**
     * Added to the shadow sensor manager in setUp, so the service finds an accelerometer to listen
     * to.
     */
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void setUp() throws Exception {
        Fixtures.startServer();
        app = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
    }

    /** Two peaks 300 ms apart are two steps; five quiet seconds end and send a session of two. */
    @Test
    public void stepsRaiseTodayAndAPauseSendsTheSession() throws Exception {
        Fixtures.login(app, "5552101", true);
        var session = new Session(app);
        // Starting from 10 makes the broadcasts read as totals, 11 then 12, rather than counts
        // within the session.
        session.setTodaySteps(10);
        var counts = new ArrayList<Integer>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 would mark a broadcast that lacks the step extra.
                counts.add(intent.getIntExtra(StepCounterService.STEP_INCREMENT_KEY, -1));
            }
        }, new IntentFilter(StepCounterService.STEP_INCREMENT));
        Robolectric.buildService(StepCounterService.class).create().startCommand(0, 1);
        long time = 0;
        for (float magnitude : new float[]{9.8f, 12, 9.8f, 9.8f, 12, 9.8f}) {
            // Samples come 100 ms apart along z only, so each magnitude equals the z value, and
            // the peaks of 12 fall at 200 and 500 ms.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(time += 100_000_000L).setValues(new float[]{0, 0, magnitude}).build());
        }
        // Four quiet seconds are not enough: no session broadcast has gone out yet.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(12, session.getTodaySteps());
        assertEquals(Arrays.asList(11, 12), counts);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // Two more seconds pass the five-second pause, so the session is sent. It holds 2 steps,
        // only those counted since the service started, not the 10 already in the Session.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Fixtures.waitFor(() -> FimoServer.sessionsOf("5552101").size() == 1);
        assertEquals("2", FimoServer.sessionsOf("5552101").get(0).get("steps"));
    }

    /** Destroyed, the service stops its location updates and is started again. */
    @Test
    public void destroyedServiceIsStartedAgain() {
        // Granted first, so the service can register for GPS updates when created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        var service = Robolectric.buildService(StepCounterService.class).create();
        // GoogleApiClient reports connected through a post to the main looper, so the looper must
        // be idled before a listener shows up.
        shadowOf(getMainLooper()).idle();
        var locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        service.destroy();
        shadowOf(getMainLooper()).idle();
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // The next started service is StepCounterService itself, so destroying it led to a request
        // to run it again.
        assertEquals(StepCounterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void lastLocationGoesToTheServer() throws Exception {
        Fixtures.login(app, "5552102", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(StepCounterService.class).create();
        shadowOf(getMainLooper()).idle();
        var here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.5);
        here.setLongitude(77.25);
        // Delivered to the registered listener. The latitude and longitude reach the server as
        // strings.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Fixtures.waitFor(() -> FimoServer.lastLocationOf("5552102") != null);
        assertEquals("12.5", FimoServer.lastLocationOf("5552102").get("lat"));
        assertEquals("77.25", FimoServer.lastLocationOf("5552102").get("lon"));
    }
}
