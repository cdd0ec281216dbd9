/*
 * Drives the home screen of MainActivity against the server started in setUp. The first test
 * checks that today's steps, calories, distance and credit total are shown, and that a step
 * broadcast replaces the count. It also checks that tapping a stat uploads the locally stored days
 * and opens the activity list, but only when online. The last test checks that the step receiver
 * listens only while the activity is started. Each test logs in its own phone number.
 */
package com.pririvia.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.pririvia.*;
import com.pririvia.activities.*;
import com.pririvia.commons.Session;
import com.pririvia.database.MyDatabase;
import com.pririvia.models.UserActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    Application app;
    MyDatabase db;

    @Before
    public void setUp() throws Exception {
        Fixtures.startServer();
        app = RuntimeEnvironment.getApplication();
        // A second handle on the app's database, used to seed an unsynced day and later to see it
        // removed once uploaded.
        db = new MyDatabase(app);
    }

    /** 2000 steps at 64 kg: 40.8 cal, 1.52 km, 1.61 FIMOs; + 1 unsynced + 2 from the server. */
    @Test
    public void showsTodayAndServerCreditsThenTapUploadsStoredDays() throws Exception {
        String token = Fixtures.login(app, "5552301", true);
        new Session(app).setTodaySteps(2000);
        // One day worth 2 FIMOs is already on the server. With the locally stored day of 1 and
        // 1.61 for today's 2000 steps, the shown total is 2 + 1 + 1.61 = 4.61.
        Fixtures.call("POST", "useractivity", token, "data=[{\"date\":\"2024-03-01\",\"fimos\":2}]");
        var stored = new UserActivity();
        stored.setDate("2024-03-02");
        stored.setFimos(1);
        db.addUserActivity(stored);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The total needs the server's reply, so the test waits on it before reading the labels
        // built from the local step count.
        Fixtures.waitFor(() -> text(main, R.id.textViewFIMOCredits).equals("4.61"));
        assertEquals("2000", text(main, R.id.textViewSteps));
        assertEquals("40.8", text(main, R.id.textViewCalories));
        assertEquals("1.52", text(main, R.id.textViewDistance));
        // The extra carries the new total, so the label goes to 2001 rather than 2000 + 2001.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.pririvia.STEP_INCREMENTED").putExtra("step_count", 2001));
        Fixtures.waitFor(() -> text(main, R.id.textViewSteps).equals("2001"));

        // Tapping the distance icon uploads the stored days before opening the activity list. The
        // wait on an empty table shows the upload finished and the local row was deleted.
        main.findViewById(R.id.imageViewDistance).performClick();
        Fixtures.waitFor(() -> db.getAllUserActivities().isEmpty());
        assertEquals(UserActivitiesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The stored day now shows on the server, and only the tap could have posted it.
        assertTrue(Fixtures.call("GET", "useractivity", token, null).contains("2024-03-02"));
    }

    @Test
    public void offlineTapOnlyToasts() throws Exception {
        Fixtures.login(app, "5552302", true);
        // With no active network the app counts as offline, so the tap must end at the toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.imageViewCalories).performClick();
        assertEquals("You need internet to see your Activities", ShadowToast.getTextOfLatestToast());
        // No activity was started, so the list screen never opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Started again, the screen shows the steps counted while stopped; once closed it listens no more. */
    @Test
    public void screenListensOnlyWhileStarted() throws Exception {
        Fixtures.login(app, "5552303", true);
        // Runs AsyncTasks at once on the calling thread, so work begun on resume has finished by
        // the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView steps = controller.get().findViewById(R.id.textViewSteps);
        controller.pause().stop();
        // These steps are saved while the screen is stopped and no broadcast is sent, so they can
        // reach the label only through what the screen reads when started again.
        new Session(app).setTodaySteps(30);
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30", steps.getText().toString());
        controller.pause().stop().destroy();
        // After destroy, a broadcast of 31 must leave the label at 30, which shows the receiver is
        // no longer registered.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.pririvia.STEP_INCREMENTED").putExtra("step_count", 31));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30", steps.getText().toString());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
