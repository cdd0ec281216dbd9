/*
 * Logs in a user with a completed profile, opens MainActivity and checks that the home fragment
 * comes first, that the step counter service is started, and that each bottom button swaps the
 * matching fragment into the container.
 */
package com.pririvia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pririvia.Fixtures;
import com.pririvia.R;
import com.pririvia.fragments.HomeFragment;
import com.pririvia.fragments.ProductsFragment;
import com.pririvia.fragments.ProfileFragment;
import com.pririvia.services.StepCounterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        Fixtures.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void homeFirstAndButtonsSwitchFragments() throws Exception {
        // signUp is true so the profile is complete; for a first-time user MainActivity opens
        // sign-up instead and starts no service, as SignUpActivityTest shows.
        Fixtures.login(app, "5557301", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals(StepCounterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        activity.findViewById(R.id.buttonProducts).performClick();
        assertTrue(shown(activity) instanceof ProductsFragment);
        activity.findViewById(R.id.buttonProfile).performClick();
        assertTrue(shown(activity) instanceof ProfileFragment);
        activity.findViewById(R.id.buttonHome).performClick();
        assertTrue(shown(activity) instanceof HomeFragment);
    }

    private Object shown(MainActivity activity) {
        // Idles the main looper first so a pending fragment transaction has run before the
        // container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
