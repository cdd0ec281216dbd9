/*
 * Checks two receivers against the server started in setUp. A finished walking session is stored
 * locally when the upload is refused and when the device is offline. The daily receiver uploads
 * today's steps together with the stored days, then clears both. When it cannot upload, it keeps
 * today as a stored day instead. Each case sends a broadcast, then waits or idles the main looper
 * before reading the database and Session.
 */
package com.pririvia.receivers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.net.ConnectivityManager;

import com.pririvia.Fixtures;
import com.pririvia.commons.Session;
import com.pririvia.database.MyDatabase;
import com.pririvia.models.UserActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    Application app;
    Session session;
    MyDatabase db;

    @Before
    public void setUp() throws Exception {
        Fixtures.startServer();
        app = RuntimeEnvironment.getApplication();
        session = new Session(app);
        db = new MyDatabase(app);
    }

    @Test
    public void sessionIsKeptWhenRefusedOrOffline() throws Exception {
        Fixtures.login(app, "5552202", true);
        // Replaces the valid token with one the server refuses, so the first session cannot be
        // sent and has to land in the database.
        session.setUserToken("expired");
        app.sendBroadcast(sessionComplete(700));
        Fixtures.waitFor(() -> db.getUserSessions().size() == 1);
        // Offline there is no server reply to wait for, so idling the looper is enough before
        // reading.
        offline();
        app.sendBroadcast(sessionComplete(300));
        shadowOf(getMainLooper()).idle();
        var kept = db.getUserSessions();
        // Kept in the order received: 700 first, then 300.
        assertEquals("700", kept.get(0).getSteps());
        assertEquals("300", kept.get(1).getSteps());
    }

    /** Server total: the stored day's 2 plus 1.61 for 2000 steps at 64 kg. */
    @Test
    public void dailyUploadSendsTodayAndStoredDays() throws Exception {
        String token = Fixtures.login(app, "5552203", true);
        session.setTodaySteps(2000);
        var stored = new UserActivity();
        stored.setDate("2024-03-01");
        stored.setFimos(2);
        db.addUserActivity(stored);
        // An explicit broadcast to ActivityCompleteReceiver starts the daily upload.
        app.sendBroadcast(new Intent(app, ActivityCompleteReceiver.class));
        // Today's count goes back to 0 whether or not the upload works, as the next test shows,
        // and this wait relies on that reset.
        Fixtures.waitFor(() -> session.getTodaySteps() == 0);
        // Stored days that were uploaded are deleted locally.
        assertTrue(db.getAllUserActivities().isEmpty());
        String days = Fixtures.call("GET", "useractivity", token, null);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The message argument prints the server's reply if the check fails.
        assertTrue(days, days.contains("\"2024-03-01\"") && days.contains("\"" + today + "\",\"steps_taken\":2000"));
        // 2 for the stored day plus 1.61 for today's 2000 steps gives 3.61, as the Session reports
        // it after the upload.
        assertEquals(3.61f, session.getServerCredits(), 0.01f);
    }

    @Test
    public void dailyUploadKeepsTodayWhenRefusedOrOffline() throws Exception {
        Fixtures.login(app, "5552204", true);
        session.setUserToken("expired");
        session.setTodaySteps(2000);
        app.sendBroadcast(new Intent(app, ActivityCompleteReceiver.class));
        Fixtures.waitFor(() -> session.getTodaySteps() == 0);
        offline();
        session.setTodaySteps(500);
        app.sendBroadcast(new Intent(app, ActivityCompleteReceiver.class));
        shadowOf(getMainLooper()).idle();
        // Even offline, today's steps leave the Session. They are kept as a stored day of 500
        // behind the refused 2000.
        assertEquals(0, session.getTodaySteps());
        var kept = db.getAllUserActivities();
        assertEquals(2000, kept.get(0).getSteps_taken());
        assertEquals(500, kept.get(1).getSteps_taken());
    }

    private static Intent sessionComplete(int steps) {
        return new Intent(SessionCompleteReceiver.SESSION_COMPLETE).putExtra("sessionSteps", steps);
    }

    private void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
