package com.pririvia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import fimo.server.FimoServer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VerifyOTPActivityTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        Fixtures.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Each test uses its own number so a code issued for one test cannot match another.
     */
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
        // Verification goes over the network, so the started screen is awaited rather than read at
        // once.
        Fixtures.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Session session = new Session(app);
        AppUserModel user = new Gson().fromJson(session.getAppUser(), AppUserModel.class);
        assertEquals(number, user.getPhone());
        // The session token must equal the token inside the saved user JSON.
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
        // An empty code is refused on the device, with the toast there without waiting.
        verify(activity, "");
        assertEquals("OTP Required", ShadowToast.getTextOfLatestToast());
        // A wrong code gets the server's mismatch message as the toast, and nothing is saved.
        verify(activity, "0000");
        Fixtures.waitFor(() -> "Sorry your OTP does not match".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", new Session(app).getAppUser());
    }

    /** A 200 reply that is no user with a token, in other words or not JSON at all, saves nothing. */
    @Test
    public void otherRepliesSaveNoUser() throws Exception {
        VerifyOTPActivity activity = open("5557205");
        String mismatch = "{\"msg\":\"Sorry your OTP does not match\",\"status\":201}";
        // Calls the reply handler directly with status 200; a JSON body that carries no user is
        // shown verbatim as a toast.
        activity.getResponse(200, mismatch, "POST", 1);
        assertEquals(mismatch, ShadowToast.getTextOfLatestToast());
        // A body that is not JSON at all must neither open a screen nor save a user.
        activity.getResponse(200, "<html>", "POST", 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", new Session(app).getAppUser());
    }

    @Test
    public void closedScreenIgnoresSms() {
        ActivityController<VerifyOTPActivity> controller = Robolectric.buildActivity(VerifyOTPActivity.class,
                new Intent(app, VerifyOTPActivity.class).putExtra("mobileNumber", "5557206")).setup();
        // The SMS arrives after destroy, when the screen must no longer react to it.
        controller.pause().stop().destroy();
        sms("AD-FIMOFT", "Your FIMO code is: 1234.");
        assertEquals("", ((EditText) controller.get().findViewById(R.id.editTextOTP)).getText().toString());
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

    /** An SMS from a sender ending in FIMOFT fills the code and verifies it two seconds later; others are ignored. */
    @Test
    public void smsFromFimoSenderFillsAndVerifies() throws Exception {
        VerifyOTPActivity activity = open("5557501");
        String code = FimoServer.lastCodeFor("5557501");
        EditText otp = activity.findViewById(R.id.editTextOTP);
        // sms idles the main looper, so the field can be checked at once; a sender not ending in
        // FIMOFT leaves it empty.
        sms("AD-OTHER", "Your code is: 1234.");
        assertEquals("", otp.getText().toString());
        sms("AD-FIMOFT", "Your FIMO code is: " + code + ".");
        assertEquals(code, otp.getText().toString());
        // Verification runs two seconds after the field is filled; advancing the looper clock by
        // that much lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertLoggedInAs(activity, "5557501");
    }

    private void sms(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The third byte is derived from the sender length: for the nine characters of AD-FIMOFT,
        // (9 * 7 + 3) / 4 = 66 / 4 = 16.
        pdu.writeBytes(new byte[] {0, 4, (byte) ((sender.length() * 7 + 3) / 4), (byte) 0xD0});
        pdu.writeBytes(pack(sender));
        // The last byte of this fixed run is the body length in characters, written before the
        // packed body.
        pdu.writeBytes(new byte[] {0, 0, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length()});
        pdu.writeBytes(pack(body));
        // pdus and format are the extras Android's SMS intent helpers read to rebuild the message.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** GSM 7-bit packing; the characters used here are the same in ASCII and the GSM alphabet. */
    private static byte[] pack(String s) {
        // Each character takes 7 bits, so n characters need 7n / 8 bytes rounded up: the 8
        // characters of AD-OTHER fill 56 bits, and (56 + 7) / 8 = 7 bytes.
        byte[] out = new byte[(s.length() * 7 + 7) / 8];
        for (int i = 0; i < s.length(); i++) {
            int bit = i * 7 % 8, at = i * 7 / 8, c = s.charAt(i);
            // The compound assignment narrows to byte, dropping bits shifted past bit 7; for i =
            // 1, bit = 7 and at = 0, so only the character's lowest bit lands in byte 0.
            out[at] |= c << bit;
            // When bit is 0 or 1, the seven bits fit in the current byte; otherwise the remaining
            // bit - 1 bits spill into the next one, six bits for i = 1.
            if (bit > 1) out[at + 1] |= c >> (8 - bit);
        }
        return out;
    }
}
