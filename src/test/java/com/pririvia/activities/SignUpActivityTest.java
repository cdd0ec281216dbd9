/*
 * Covers the first profile save for a new user and the edit screen for an existing one. Each test
 * logs in through Fixtures, drives the form through fill, and checks the stored user both in the
 * session, through savedUser, and on the server, through serverUser. Invalid input must be stopped
 * on the device, and a server refusal must leave both copies of the user unchanged.
 */
package com.pririvia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        Fixtures.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Height, weight and bio are the same in every call; only name, email and date of birth vary,
     * and save is clicked at the end of each call.
     */
    private void fill(Activity activity, String name, String email, String dob) {
        ((EditText) activity.findViewById(R.id.editTextName)).setText(name);
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editTextHeight)).setText("170");
        ((EditText) activity.findViewById(R.id.editTextWeight)).setText("65");
        ((EditText) activity.findViewById(R.id.editTextDOB)).setText(dob);
        ((EditText) activity.findViewById(R.id.editTextBio)).setText("Runner");
        activity.findViewById(R.id.buttonSave).performClick();
    }

    private String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private AppUserModel savedUser() {
        return new Gson().fromJson(new Session(app).getAppUser(), AppUserModel.class);
    }

    /**
     * Used as a read: the tests expect an update with an empty form to change nothing and return
     * the stored profile, which is why the refused save later still finds a null name.
     */
    private AppUserModel serverUser(String token) throws Exception {
        return new Gson().fromJson(Fixtures.call("POST", "updateuserprofile", token, ""), AppUserModel.class);
    }

    @Test
    public void firstTimeUserIsSentToSignUpAndSaves() throws Exception {
        // Logging in without sign-up leaves a first-time user, so MainActivity starts
        // SignUpActivity and no service.
        String token = Fixtures.login(app, "5557401", false);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
        fill(activity, "Ravi", "ravi@example.com", "14/05/1990");
        Fixtures.waitFor(activity::isFinishing);
        for (AppUserModel user : new AppUserModel[]{savedUser(), serverUser(token)}) {
            assertEquals("Ravi", user.getName());
            assertEquals("ravi@example.com", user.getEmail());
            assertEquals(170, user.getHeight());
            assertFalse(user.isFirstTimeUser());
        }
    }

    /** Missing name/email or a bad date: toast, no request; refused save: the answer as toast. */
    @Test
    public void invalidFormOrRefusedSaveStays() throws Exception {
        String token = Fixtures.login(app, "5557402", false);
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // An empty email is refused at once, with the toast there without waiting.
        fill(activity, "Ravi", "", "14/05/1990");
        assertEquals("Name and Email are required", ShadowToast.getTextOfLatestToast());
        // A date written as yyyy-MM-dd is refused; only the dd/MM/yyyy form, such as 14/05/1990,
        // passes.
        fill(activity, "Ravi", "ravi@example.com", "1990-05-14");
        assertEquals("Date of birth as dd/MM/yyyy", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        new Session(app).setUserToken("expired");
        fill(activity, "Ravi", "ravi@example.com", "14/05/1990");
        Fixtures.waitFor(() -> "{\"msg\":\"Unauthorized\"}".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // The session still holds the first-time user saved at login, and the server name is still
        // unset.
        assertTrue(savedUser().isFirstTimeUser());
        assertNull(serverUser(token).getName());
    }

    @Test
    public void editProfileIsFilledAndSaves() throws Exception {
        Fixtures.login(app, "5557403", true);
        // Opened after a sign-up login, so the fields come from the profile Fixtures saved: dob
        // 1990-05-14T12:00:00 shows as 14/05/1990 and the bio field shows the status Walker.
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals("Asha", text(activity, R.id.editTextName));
        assertEquals("14/05/1990", text(activity, R.id.editTextDOB));
        assertEquals("Walker", text(activity, R.id.editTextBio));

        ((EditText) activity.findViewById(R.id.editTextName)).setText("Asha K");
        activity.findViewById(R.id.buttonSave).performClick();
        Fixtures.waitFor(activity::isFinishing);
        // The edit screen returns RESULT_OK to its caller and writes the new name into the
        // session.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Asha K", savedUser().getName());
    }
}
