package com.pririvia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.pririvia.Fixtures;
import com.pririvia.R;
import com.pririvia.constants.LinksAndKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import fimo.server.FimoServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        Fixtures.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Each call builds a new activity, so state from an earlier submit does not carry over.
     */
    private void submit(String number) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextMobile)).setText(number);
        activity.findViewById(R.id.buttonGetOTP).performClick();
    }

    @Test
    public void numberGetsCodeAndOpensVerify() throws Exception {
        submit("5557101");
        Intent[] next = new Intent[1];
        Fixtures.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(VerifyOTPActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("5557101", next[0].getStringExtra("mobileNumber"));
        assertNotNull(FimoServer.lastCodeFor("5557101"));
    }

    /** Empty number: toast; refused request: the server's answer as toast. */
    @Test
    public void emptyOrRefusedNumberStaysOnLogin() throws Exception {
        // Two spaces count as empty; the toast is checked without waiting, so it is raised before
        // any request.
        submit("  ");
        assertEquals("Mobile number required", ShadowToast.getTextOfLatestToast());

        String url = LinksAndKeys.GET_OTP_URL;
        LinksAndKeys.GET_OTP_URL = LinksAndKeys.BASE_API_URL + "missing";
        try {
            submit("5557102");
            Fixtures.waitFor(() -> "{\"msg\":\"Not found\"}".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            LinksAndKeys.GET_OTP_URL = url;
        }
    }
}
