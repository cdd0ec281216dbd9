/*
 * Screen that confirms a phone number with a one-time code. The number arrives in the
 * "mobileNumber" intent extra. init registers an SMS receiver, shows the number and starts a
 * 60-second countdown, after which a resend icon appears. The code is verified when the user taps
 * Verify, or automatically two seconds after a matching SMS fills the field. A successful reply is
 * stored in the session as the app user with its token, and the main screen opens. Back is
 * disabled while this screen is shown.
 */
package com.pririvia.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvia.R;
import com.pririvia.commons.Session;
import com.pririvia.constants.LinksAndKeys;
import com.pririvia.models.AppUserModel;
import com.pririvia.webservices.WebServiceController;
import com.pririvia.webservices.WebServiceInterface;
import com.google.gson.Gson;

import java.util.HashMap;

public class VerifyOTPActivity extends AppCompatActivity implements WebServiceInterface {

    EditText editTextNumber,editTextOTP;
    Button buttonVerify;
    ImageView imageViewEdit, imageViewResendOTP;
    private CountDownTimer timer;
    /**
     * Request codes that getResponse uses to tell the verify, resend and new-number replies apart.
     */
    private int VERIFY_OTP_REQUEST_CODE= 1;
    private int RESEND_OTP_REQUEST_CODE= 2;
    private int GET_NEW_NUMBER_OTP_REQUEST_CODE= 3;
    String mobileNumber;
    TextView textViewTimer;
    /**
     * Seconds left as shown in textViewTimer, lowered by one on each tick from 60.
     */
    int time = 60;
    Session session;
    /**
     * Registered in init and unregistered in onDestroy; it writes into editTextOTP and triggers
     * verifyOTP.
     */
    SmsListener smsListener;
    IntentFilter smsIntentFilter;
    Handler otpHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_otp);
        init();

        buttonVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field only shows a toast; no request is sent.
                if(editTextOTP.getText().toString().equals("")){
                    Toast.makeText(VerifyOTPActivity.this, "OTP Required", Toast.LENGTH_SHORT).show();
                }
                else{
                    // The tap replaces a verify still pending from an SMS, so the code is sent once.
                    if (otpHandler != null) {
                        otpHandler.removeCallbacksAndMessages(null);
                    }
                    verifyOTP(mobileNumber, editTextOTP.getText().toString());
                }
            }
        });

        imageViewResendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendOTPRequest(mobileNumber);
            }
        });

        imageViewEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileNumber = editTextNumber.getText().toString();
                getNewOTP(mobileNumber);
            }
        });
    }

    /**
     * Requests a code for a number without a token. getResponse has no branch for
     * GET_NEW_NUMBER_OTP_REQUEST_CODE, so its reply triggers nothing here.
     */
    private void getNewOTP(String phoneNumber){
        HashMap<String, String> paramsList = new HashMap<String, String>();
        paramsList.put(LinksAndKeys.MOBILE_KEY, phoneNumber);
        WebServiceController webServiceController = new WebServiceController(
                this, this);
        String hitURL = LinksAndKeys.GET_OTP_URL;
        webServiceController.sendPOSTRequest("", LinksAndKeys.COMMON_LOADER_MESSAGE, hitURL, paramsList, GET_NEW_NUMBER_OTP_REQUEST_CODE);
    }

    private void init(){

        session = new Session(this);
        mobileNumber = getIntent().getStringExtra("mobileNumber");
        smsListener = new SmsListener();
        smsIntentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // SMS_RECEIVED is an ordered broadcast, so the highest priority places this receiver early
        // in the delivery order.
        smsIntentFilter.setPriority(Integer.MAX_VALUE);

        registerReceiver(smsListener, smsIntentFilter);

        buttonVerify = (Button) findViewById(R.id.buttonVerify);
        editTextNumber = (EditText) findViewById(R.id.editTextNumber);
        editTextOTP = (EditText) findViewById(R.id.editTextOTP);
        imageViewResendOTP = (ImageView) findViewById(R.id.imageViewResendOTP);
        imageViewEdit = (ImageView) findViewById(R.id.imageViewEdit);
        textViewTimer = (TextView)findViewById(R.id.textViewTimer);

        editTextNumber.setText(mobileNumber);

        // Ticks every second for 60 seconds. Each tick shows time and then lowers it, so the
        // display starts at 60. onFinish swaps the timer text for the resend icon.
        timer = new CountDownTimer(60000, 1000){
            @Override
            public void onTick(long millisUntilFinished) {
                textViewTimer.setText(checkDigit(time));
                time--;
            }

            @Override
            public void onFinish() {
                textViewTimer.setVisibility(View.GONE);
                imageViewResendOTP.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // The SMS listener and the countdown last only as long as this screen.
        unregisterReceiver(smsListener);
        timer.cancel();
        super.onDestroy();
    }

    public String checkDigit(int d) {
        // Pads to two digits: 5 becomes "05", while 12 stays "12".
        return d <= 9 ? "0" + d : String.valueOf(d);
    }

    private void verifyOTP(String mobileNumber, String otp){
        HashMap<String, String> paramsList = new HashMap<String, String>();
        paramsList.put(LinksAndKeys.MOBILE_KEY, mobileNumber);
        paramsList.put(LinksAndKeys.OTP_KEY, otp);
        WebServiceController webServiceController = new WebServiceController(
                VerifyOTPActivity.this, this);
        String hitURL = LinksAndKeys.VERIFY_OTP_URL;
        // Verify and resend post without a token, since one is stored only after a successful
        // verification.
        webServiceController.sendPOSTRequest("", LinksAndKeys.VERIFY_OTP_LOADER_MESSAGE, hitURL, paramsList, VERIFY_OTP_REQUEST_CODE);
    }

    private void resendOTPRequest(String mobileNumber){
        HashMap<String, String> paramsList = new HashMap<String, String>();
        paramsList.put(LinksAndKeys.MOBILE_KEY, mobileNumber);
        WebServiceController webServiceController = new WebServiceController(
                VerifyOTPActivity.this, this);
        String hitURL = LinksAndKeys.RESEND_OTP_URL;
        webServiceController.sendPOSTRequest("", LinksAndKeys.RESEND_OTP_MESSAGE, hitURL, paramsList, RESEND_OTP_REQUEST_CODE);
    }

    @Override
    public void getResponse(int responseCode, String responseString, String requestType, int requestCode) {
        if (requestCode == VERIFY_OTP_REQUEST_CODE && responseCode == 200) {
            // A 200 status can still carry a mismatch. A body identical to this text counts as
            // one; any other 200 body is taken as the user record only if it carries a token.
            if (responseString.equals("{\"status\":201,\"title\":\"Otp Mismatch\",\"msg\":\"Sorry your OTP does not match\"}")) {
                Toast.makeText(VerifyOTPActivity.this, "Sorry your OTP does not match", Toast.LENGTH_SHORT).show();
            }
            else {
                try {
                    // The reply is parsed first and saved only as a user with a token; any other
                    // reply, such as a mismatch in other words, is shown and nothing is saved. The
                    // token is copied into the session separately for later authenticated requests.
                    Gson gson = new Gson();
                    AppUserModel appUser = gson.fromJson(responseString, AppUserModel.class);
                    if (appUser.getToken() == null) {
                        Toast.makeText(this, responseString, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    session.setAppUser(responseString);
                    session.setUserToken(appUser.getToken());
                    Intent in = new Intent(this, MainActivity.class);
                    startActivity(in);
                    // Finishing removes this screen, so back from MainActivity does not return to
                    // code entry.
                    finish();
                }
                catch (Exception e){
                    // A body that does not parse into a user shows the exception message, stays on
                    // this screen and saves nothing.
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if (requestCode == RESEND_OTP_REQUEST_CODE && responseCode == 200) {
        }
    }

    /**
     * Back is consumed with no action.
     */
    @Override
    public void onBackPressed() {
    }

    public class SmsListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    try {
                        // Each entry of the "pdus" extra is one part of an incoming message and is
                        // parsed on its own.
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        SmsMessage[] msgs = new SmsMessage[pdus.length];
                        for (int i = 0; i < msgs.length; i++) {
                            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                            // The sender address is split on dashes, and only the last segment is
                            // compared with the expected sender tag.
                            String[] msg_sender = msgs[i].getOriginatingAddress().split("-");
                            Log.d("MainActivity", "message from - " + msgs[i].getOriginatingAddress());
                            if (msg_sender[msg_sender.length-1].equals("FIMOFT")){
                                // The code is the text after the first ": " with every dot
                                // removed; for example, a body "Your code is: 4821." yields
                                // "4821".
                                String otp= msgs[i].getMessageBody().split(": ")[1].replace(".", "");
                                editTextOTP.setText(otp);
                                otpHandler = new Handler();
                                // The two-second delay shows the filled code before verifying.
                                // verifyOTP then reads the field, so an edit made in that window
                                // is what gets sent.
                                otpHandler.postDelayed(new Runnable() {
                                    @Override public void run() {
                                        verifyOTP(mobileNumber, editTextOTP.getText().toString());
                                    }
                                }, 2000);
                            }
                        }
                    } catch (Exception e) {
                        // A body without ": " or a missing pdus extra throws inside the loop and
                        // is only logged.
                        Log.d("Exception caught", e.getMessage());
                    }
                }
            }
        }
    }
}
