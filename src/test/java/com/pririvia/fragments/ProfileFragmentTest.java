/*
 * Tests the profile tab of MainActivity against the server started in setUp. It checks the shown
 * profile fields and referral code, the redraw after returning from the edit screen, and the photo
 * flow from the source dialog through the camera permission to the uploaded avatar. openProfile
 * reuses one MainActivity within a test, so a second call taps the profile button on the same
 * screen. takePhoto plays the camera app: it writes a PNG to the file the app named and hands back
 * RESULT_OK. The avatar is read from the user JSON kept in the Session.
 */
package com.pririvia.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pririvia.Fixtures;
import com.pririvia.R;
import com.pririvia.activities.EditProfileActivity;
import com.pririvia.activities.MainActivity;
import com.pririvia.commons.Session;
import com.pririvia.constants.LinksAndKeys;
import com.pririvia.models.AppUserModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Period;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    Application app;
    /**
     * Written and read by the tests next to the app, for the user JSON, the token and the referral
     * code.
     */
    Session session;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        Fixtures.startServer();
        app = RuntimeEnvironment.getApplication();
        session = new Session(app);
    }

    /** The media scanner Android asks about a file URI handed to the camera. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers every method alike: arg is taken as a file path and comes back as a file URI
         * under Intent.EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * onCreate returns true so the provider counts as loaded. The remaining methods store
         * nothing and return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private void openProfile() {
        // Keeps the activity already built in this test, so a second call opens the tab again on
        // that screen instead of building a new one.
        main = main != null ? main : Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonProfile).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
    }

    private String avatar() {
        // Parses the Session's user JSON and returns its avatar field. The tests below rely on it
        // being null until an avatar has been saved.
        return new Gson().fromJson(session.getAppUser(), AppUserModel.class).getAvatar();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsSignedUpUserAndKeepsReferralCode() throws Exception {
        String token = Fixtures.login(app, "5553101", true);
        openProfile();
        assertEquals("Asha", text(R.id.textViewName));
        assertEquals("160 cm", text(R.id.textViewHeight));
        assertEquals("64 kg", text(R.id.textViewWeight));
        assertEquals("14/05/1990", text(R.id.textViewDateOfBirth));
        // The age depends on today's date, so the expected value is computed the same way rather
        // than written as a constant.
        assertEquals(Period.between(LocalDate.of(1990, 5, 14), LocalDate.now()).getYears() + " Years", text(R.id.textViewAge));
        // Matches 64 kg over 1.60 m squared, 64 / 2.56 = 25.0, and 25.0 is labelled Overweight.
        // The edit test's 18.5 gives Normal.
        assertEquals("25.0", text(R.id.textViewBMI));
        assertEquals("Overweight", text(R.id.textViewBMIType));
        assertEquals("Phone: 5553101", text(R.id.textViewPhone));
        assertEquals("EMail: asha@example.com", text(R.id.textViewEmail));
        assertEquals("Walker", text(R.id.textViewBio));

        // The code arrives from the server after the tab opens, so the test waits until the
        // Session holds one.
        Fixtures.waitFor(() -> !session.getReferralCode().isEmpty());
        // Pulls the referral_code value out of the server's JSON reply with a regex, to compare it
        // with what the app kept.
        String code = Fixtures.call("GET", "referralcode", token, null).replaceAll(".*\"referral_code\":\"(\\w+)\".*", "$1");
        assertEquals(code, session.getReferralCode());
        assertEquals("Referral Code: " + code, text(R.id.textViewReferralCode));

        // A code already in the Session is what the next opening of the tab shows.
        session.setReferralCode("KEPT01");
        openProfile();
        assertEquals("Referral Code: KEPT01", text(R.id.textViewReferralCode));
    }

    @Test
    public void returnFromEditUpdatesViews() throws Exception {
        String token = Fixtures.login(app, "5553102", true);
        openProfile();
        main.findViewById(R.id.imageViewEdit).performClick();
        // The edit tap starts EditProfileActivity, and its intent is kept so the result below
        // answers that request.
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());

        // Acts for the edit screen: the user returned by the server goes into the Session first,
        // so the redraw on RESULT_OK has new data to show.
        session.setAppUser(Fixtures.call("POST", "updateuserprofile", token, "name=Ravi&bmi=18.5"));
        // Delivers RESULT_OK for the edit request. The views must change without the tab being
        // opened again.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals("Ravi", text(R.id.textViewName));
        assertEquals("Normal", text(R.id.textViewBMIType));
    }

    /** Camera permission asked first; once granted, the photo is previewed, uploaded and becomes the avatar. */
    @Test
    public void cameraPhotoBecomesUploadedAvatar() throws Exception {
        Fixtures.login(app, "5553103", true);
        openProfile();
        // The fragment is fetched so onRequestPermissionsResult can be called on it directly, in
        // place of the user answering the system dialog.
        ProfileFragment profile = (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        main.findViewById(R.id.imageViewProfileImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_btn).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED, and the fragment answers a refusal with this
        // toast.
        profile.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals("Please grant Camera permission", ShadowToast.getTextOfLatestToast());

        // takePhoto grants the permission this time, so the same taps now reach the camera.
        File photo = takePhoto();
        // The preview holds the 3 by 2 bitmap that takePhoto wrote, so its width is 3.
        assertEquals(3, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imageViewProfileImage)).getDrawable()).getBitmap().getWidth());
        Fixtures.waitFor(() -> avatar() != null);
        // The image fetched from the avatar URL must match the written file byte for byte, showing
        // the upload sent it unchanged.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), new URL(avatar()).openStream().readAllBytes());
    }

    private File takePhoto() throws Exception {
        // Installs MediaScanner in this test's content resolver under the media store authority.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // Both permissions are granted up front, so the dialog's camera button goes straight to
        // the capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.imageViewProfileImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_btn).performClick();
        IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The result below carries no data, so the photo must be at the EXTRA_OUTPUT URI the app
        // chose, and the test writes it there.
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a 3 by 2 PNG. PNG is lossless and ignores the quality of 100.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        return photo;
    }

    /** An error status from the upload is told; the profile keeps no new avatar. */
    @Test
    public void failedUploadIsTold() throws Exception {
        Fixtures.login(app, "5553104", true);
        openProfile();
        String base = LinksAndKeys.BASE_API_URL;
        // Points the API at a path the server does not serve, so the upload fails and the toast
        // shows the status text Not Found.
        LinksAndKeys.BASE_API_URL = base + "missing/";
        try {
            takePhoto();
            Fixtures.waitFor(() -> "Not Found".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restored in finally because the field is static; otherwise later tests would keep
            // calling the wrong path.
            LinksAndKeys.BASE_API_URL = base;
        }
        // The failed upload leaves the user JSON without an avatar.
        assertNull(avatar());
    }

    /** Gallery chosen while the camera permission is missing: once it is granted, the gallery opens. */
    @Test
    public void grantedPermissionGoesOnWithTheChosenSource() throws Exception {
        Fixtures.login(app, "5553105", true);
        openProfile();
        ProfileFragment profile = (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        main.findViewById(R.id.imageViewProfileImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_btn).performClick();
        // The grant is also recorded in the shadow, so permission checks made after the answer
        // succeed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED. The grant leads to ACTION_PICK, the gallery,
        // because the gallery button was the one tapped.
        profile.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void userWithoutBirthDateIsShown() throws Exception {
        String token = Fixtures.login(app, "5553106", false);
        // Gives the user a profile with no birth date and firstTimeUser=false before the tab is
        // opened.
        session.setAppUser(Fixtures.call("POST", "updateuserprofile", token, "name=Ravi&email=r%40example.com&bmi=20&firstTimeUser=false"));
        openProfile();
        assertEquals("Ravi", text(R.id.textViewName));
        // With no birth date the age label shows 0 Years.
        assertEquals("0 Years", text(R.id.textViewAge));
    }
}
