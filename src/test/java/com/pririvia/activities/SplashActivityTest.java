/*
 * Runs SplashActivity to its first decision. With location granted and the update check passed, it
 * moves to login or main depending on the saved session; a failed or unreadable check still moves
 * on; denied permissions close it with a toast; and some version limits show the update dialog
 * instead. startAndWait and startDialog share the launch steps, and each test that repoints
 * FORCE_UPDATE_URL restores it in finally.
 */
package com.pririvia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.pririvia.Fixtures;
import com.pririvia.R;
import com.pririvia.constants.LinksAndKeys;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fimo.server.FimoServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        Fixtures.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Both location permissions are granted first so the splash gets past its permission step;
     * returns the first screen it starts.
     */
    private Intent startAndWait() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        Fixtures.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void newUserGoesToLoginAndSavedUserToMain() throws Exception {
        assertEquals(LoginActivity.class.getName(), startAndWait().getComponent().getClassName());
        // After a login with a full profile, the same launch goes to MainActivity.
        Fixtures.login(app, "5550100", true);
        assertEquals(MainActivity.class.getName(), startAndWait().getComponent().getClassName());
    }

    @Test
    public void unreachableServerOrUnreadableReplyStillGoesOn() throws Exception {
        String url = LinksAndKeys.FORCE_UPDATE_URL;
        // Port 1 on the local host has no listener here, so the update request cannot connect.
        LinksAndKeys.FORCE_UPDATE_URL = "http://127.0.0.1:1/app/app_settings";
        try {
            assertEquals(LoginActivity.class.getName(), startAndWait().getComponent().getClassName());
        } finally {
            LinksAndKeys.FORCE_UPDATE_URL = url;
        }
        // The second half hands a non-JSON reply straight to getResponse; only create runs and
        // earlier started screens are cleared, so the screen awaited can only come from that
        // reply.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        shadowOf(app).clearNextStartedActivities();
        splash.getResponse(200, "<html>", "GET", 2);
        Intent[] next = new Intent[1];
        Fixtures.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
    }

    /** Denied, or cancelled with empty results. */
    @Test
    public void deniedPermissionsCloseTheSplash() {
        // -1 is PackageManager.PERMISSION_DENIED; the empty array stands for a cancelled request,
        // with a String array of matching length holding nulls.
        for (int[] results : new int[][]{{-1, -1}, {}}) {
            // Reset so the toast checked is the one raised in this pass.
            ShadowToast.reset();
            ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
            controller.get().onRequestPermissionsResult(1, new String[results.length], results);
            assertEquals("Please grant Location permissions.", ShadowToast.getTextOfLatestToast());
            assertTrue(controller.get().isFinishing());
        }
    }

    /** Server limits above the installed version code 1: forced below min, optional below current. */
    @Test
    public void versionLimitsShowTheUpdateDialog() throws Exception {
        String url = LinksAndKeys.FORCE_UPDATE_URL;
        HttpServer forced = FimoServer.start("127.0.0.1", 0, 3, 2, "stubs/server/products.json");
        HttpServer optional = FimoServer.start("127.0.0.1", 0, 3, 1, "stubs/server/products.json");
        try {
            LinksAndKeys.FORCE_UPDATE_URL = "http://127.0.0.1:" + forced.getAddress().getPort() + "/app/app_settings";
            Dialog dialog = startDialog();
            // The forced dialog hides its cancel icon, so the user cannot get past it.
            assertEquals(View.GONE, dialog.findViewById(R.id.imageViewCancel).getVisibility());

            LinksAndKeys.FORCE_UPDATE_URL = "http://127.0.0.1:" + optional.getAddress().getPort() + "/app/app_settings";
            dialog = startDialog();
            // Cancelling the optional dialog moves on to login, since this test's session holds no
            // user.
            dialog.findViewById(R.id.imageViewCancel).performClick();
            Intent[] next = new Intent[1];
            Fixtures.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        } finally {
            LinksAndKeys.FORCE_UPDATE_URL = url;
            forced.stop(0);
            optional.stop(0);
        }
    }

    private Dialog startDialog() throws InterruptedException {
        // Cleared so the dialog awaited comes from this launch and not the one before.
        ShadowDialog.reset();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // A dialog with no started screen is what separates the update prompt from a normal pass.
        assertNull(shadowOf(app).getNextStartedActivity());
        return ShadowDialog.getLatestDialog();
    }
}
