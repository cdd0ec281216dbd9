/*
 * Screen where the user types a phone number. The server is asked to send a one-time code to
 * that number, and on success VerifyOTPActivity opens with the number in the "mobileNumber"
 * extra.
 */
package com.pririvia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pririvia.R;
import com.pririvia.constants.LinksAndKeys;
import com.pririvia.webservices.WebServiceController;
import com.pririvia.webservices.WebServiceInterface;

import java.util.HashMap;

public class LoginActivity extends AppCompatActivity implements WebServiceInterface {

    EditText editTextMobile;
    Button buttonGetOTP;
    /**
     * Tags the code request so getResponse can recognise its reply.
     */
    private int GET_OTP_REQUEST_CODE = 1;
    /**
     * The number the last code was requested for; passed on to VerifyOTPActivity.
     */
    String mobileNumber;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        init();

        buttonGetOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field only shows a toast; no request is sent.
                if (editTextMobile.getText().toString().trim().equals("")) {
                    Toast.makeText(LoginActivity.this, "Mobile number required", Toast.LENGTH_SHORT).show();
                } else {
                    getOTP(editTextMobile.getText().toString().trim());
                }
            }
        });
    }

    private void init() {
        editTextMobile = (EditText) findViewById(R.id.editTextMobile);
        buttonGetOTP = (Button) findViewById(R.id.buttonGetOTP);
    }

    private void getOTP(String phoneNumber) {
        mobileNumber = phoneNumber;
        HashMap<String, String> paramsList = new HashMap<String, String>();
        paramsList.put(LinksAndKeys.MOBILE_KEY, phoneNumber);
        WebServiceController webServiceController = new WebServiceController(this, this);
        String hitURL = LinksAndKeys.GET_OTP_URL;
        // No token exists before the code is verified.
        webServiceController.sendPOSTRequest("", LinksAndKeys.COMMON_LOADER_MESSAGE, hitURL, paramsList, GET_OTP_REQUEST_CODE);
    }

    @Override
    public void getResponse(int responseCode, String responseString, String requestType, int requestCode) {
        if (requestCode == GET_OTP_REQUEST_CODE) {
            if (responseCode == 200) {
                Intent in = new Intent(this, VerifyOTPActivity.class);
                in.putExtra("mobileNumber", mobileNumber);
                startActivity(in);
            } else {
                Toast.makeText(this, responseString, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
