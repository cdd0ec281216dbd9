package com.pririvia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.pririvia.Fixtures;
import com.pririvia.R;
import com.pririvia.commons.Session;
import com.pririvia.models.AppUserModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import fimo.server.FimoServer;

@RunWith(RobolectricTestRunner.class)
public class VerifyOTPActivityTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        Fixtures.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    private VerifyOTPActivity open(String number) throws Exception {
        Fixtures.call("POST", "sendotp", null, "mobile=" + number);
        Intent intent = new Intent(app, VerifyOTPActivity.class).putExtra("mobileNumber", number);
        return Robolectric.buildActivity(VerifyOTPActivity.class, intent).setup().get();
    }

    private void verify(VerifyOTPActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.editTextOTP)).setText(code);
        activity.findViewById(R.id.buttonVerify).performClick();
    }

    private void assertLoggedInAs(VerifyOTPActivity activity, String number) throws Exception {
        Intent[] next = new Intent[1];
        Fixtures.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Session session = new Session(app);
        AppUserModel user = new Gson().fromJson(session.getAppUser(), AppUserModel.class);
        assertEquals(number, user.getPhone());
        assertEquals(user.getToken(), session.getUserToken());
    }

    @Test
    public void rightCodeSavesUserAndOpensMain() throws Exception {
        VerifyOTPActivity activity = open("5557201");
        verify(activity, FimoServer.lastCodeFor("5557201"));
        assertLoggedInAs(activity, "5557201");
    }

    @Test
    public void emptyOrWrongCodeStays() throws Exception {
        VerifyOTPActivity activity = open("5557202");
        verify(activity, "");
        assertEquals("OTP Required", ShadowToast.getTextOfLatestToast());
        verify(activity, "0000");
        Fixtures.waitFor(() -> "Sorry your OTP does not match".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", new Session(app).getAppUser());
    }

    /** The edit icon sends a code to the number in the field; that number is then verified. */
    @Test
    public void editIconSendsCodeToNewNumber() throws Exception {
        VerifyOTPActivity activity = open("5557203");
        ((EditText) activity.findViewById(R.id.editTextNumber)).setText("5557204");
        activity.findViewById(R.id.imageViewEdit).performClick();
        Fixtures.waitFor(() -> FimoServer.lastCodeFor("5557204") != null);
        verify(activity, FimoServer.lastCodeFor("5557204"));
        assertLoggedInAs(activity, "5557204");
    }
}
