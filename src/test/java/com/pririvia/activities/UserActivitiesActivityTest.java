/*
 * Checks that UserActivitiesActivity lists the days the server holds for the logged-in user, one
 * row per day, and shows a toast when there are none.
 */
package com.pririvia.activities;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.widget.*;

import com.pririvia.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserActivitiesActivityTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        Fixtures.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void listsTheUsersDaysFromTheServer() throws Exception {
        String token = Fixtures.login(app, "5552401", true);
        // Two days are posted: the first has only a date and the second every figure, so row 1 is
        // the one read back.
        Fixtures.call("POST", "useractivity", token, "data=[{\"date\":\"2024-03-01\"},"
                + "{\"date\":\"2024-03-02\",\"steps_taken\":1500,\"calories_burnt\":30.6,\"fimos\":1.2}]");
        ListView list = Robolectric.buildActivity(UserActivitiesActivity.class).setup().get().findViewById(R.id.listViewSessions);
        // The list is filled asynchronously; the wait ends once an adapter is set.
        Fixtures.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter build a new row; the figures come back as posted,
        // 30.6 and 1.2, without reformatting.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("2024-03-02", text(row, R.id.textViewDate));
        assertEquals("1500", text(row, R.id.textViewSteps));
        assertEquals("30.6", text(row, R.id.textViewCalories));
        assertEquals("1.2", text(row, R.id.textViewFIMOs));
    }

    @Test
    public void noDaysToasts() throws Exception {
        // A fresh number that posted nothing, so the server holds no days for it.
        Fixtures.login(app, "5552402", true);
        Robolectric.buildActivity(UserActivitiesActivity.class).setup();
        Fixtures.waitFor(() -> "No Activities Found".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
