/*
 * Reacts to Firebase issuing a new instance ID token. The token is saved in Session and then sent
 * in a GET request to the push-registration URL, authorised by the stored user token. Replies are
 * only logged on HTTP 200 for the matching code; failures are ignored, so registration is not
 * retried here.
 */
package com.pririvia.services;

import android.util.Log;

import com.pririvia.commons.Session;
import com.pririvia.constants.LinksAndKeys;
import com.pririvia.webservices.WebServiceController;
import com.pririvia.webservices.WebServiceInterface;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService implements WebServiceInterface {
    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // session must be set before sendRegistrationToServer, which reads the user token from it.
        session = new Session(this);
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e("Fire", "Token refreshed");
        session.setRefreshToken(refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        HashMap<String, String> networkParams = new HashMap<String, String>();
        networkParams.put(LinksAndKeys.PUSH_ID, token);
        WebServiceController webServiceController = new WebServiceController(this, this);
        String hitURL = LinksAndKeys.REGISTER_PUSH_URL;
        webServiceController.sendSilentGETRequest(session.getUserToken(), hitURL, networkParams, SEND_GCM_REQUEST_CODE);
    }

    Session session;
    /**
     * Initialised at construction, so it is set before onTokenRefresh runs.
     */
    private int SEND_GCM_REQUEST_CODE = 1;

    @Override
    public void getResponse(int responseCode, String responseString, String requestType, int requestCode) {
        if (requestCode == SEND_GCM_REQUEST_CODE && responseCode == 200) {
            System.out.println("Push ID Sent to Server");
        }
    }
}
