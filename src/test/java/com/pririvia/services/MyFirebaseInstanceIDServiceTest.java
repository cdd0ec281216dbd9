/*
 * Runs MyFirebaseInstanceIDService the way the system does on a token refresh. It checks that the
 * new Firebase token is saved in the Session and registered with the server for the logged-in
 * phone number.
 */
package com.pririvia.services;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pririvia.Fixtures;
import com.pririvia.commons.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fimo.server.FimoServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIDServiceTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        Fixtures.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    private void refreshToken() {
        // Creates the service, then delivers one start command with no flags and start id 1, as
        // the system does for a started service.
        Robolectric.buildService(MyFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
    }

    @Test
    public void newTokenIsSavedAndRegisteredForTheUser() throws Exception {
        Fixtures.login(app, "5553201", false);
        refreshToken();
        // The server may get the token after the service returns, so the test waits until it knows
        // one for this phone number.
        Fixtures.waitFor(() -> FimoServer.pushTokenOf("5553201") != null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), new Session(app).getRefreshToken());
        assertEquals(new Session(app).getRefreshToken(), FimoServer.pushTokenOf("5553201"));
    }
}
