/*
 * First-time profile form: name, email, height (cm), weight (kg), date of birth (dd/MM/yyyy) and
 * bio. Save computes the BMI, converts the date to the server's UTC format and posts the whole
 * profile to UPDATE_USER_PROFILE_URL with firstTimeUser false; the fields this form does not
 * edit are taken from the saved user. The reply becomes the saved user and the screen closes.
 * EditProfileActivity reuses this form through the protected members.
 */
package com.pririvia.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pririvia.R;
import com.pririvia.commons.Session;
import com.pririvia.constants.LinksAndKeys;
import com.pririvia.models.AppUserModel;
import com.pririvia.webservices.WebServiceController;
import com.pririvia.webservices.WebServiceInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class SignUpActivity extends AppCompatActivity implements WebServiceInterface {

    protected EditText editTextName, editTextEmail, editTextHeight, editTextWeight, editTextDOB, editTextBio;
    Button buttonSave;
    Session session;
    /**
     * The saved user, parsed in init; its id, gender, city, country and avatar are sent unchanged.
     */
    protected AppUserModel appUser;
    private int UPDATE_USER_REQUEST_CODE = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        init();

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
            }
        });
    }

    private void init() {
        session = new Session(this);
        Gson gson = new Gson();
        appUser = gson.fromJson(session.getAppUser(), AppUserModel.class);

        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextHeight = (EditText) findViewById(R.id.editTextHeight);
        editTextWeight = (EditText) findViewById(R.id.editTextWeight);
        editTextDOB = (EditText) findViewById(R.id.editTextDOB);
        editTextBio = (EditText) findViewById(R.id.editTextBio);
        buttonSave = (Button) findViewById(R.id.buttonSave);
    }

    private void saveProfile() {
        String name = editTextName.getText().toString().trim();
        String email = editTextEmail.getText().toString().trim();
        if (name.equals("") || email.equals("")) {
            Toast.makeText(this, "Name and Email are required", Toast.LENGTH_SHORT).show();
            return;
        }

        String dob = toServerDate(editTextDOB.getText().toString().trim());
        if (dob == null) {
            Toast.makeText(this, "Date of birth as dd/MM/yyyy", Toast.LENGTH_SHORT).show();
            return;
        }

        int height = parseNumber(editTextHeight.getText().toString());
        int weight = parseNumber(editTextWeight.getText().toString());
        // BMI = kg / m^2; no height gives 0.
        double bmi = 0;
        if (height > 0) {
            double heightInMetres = height / 100.0;
            bmi = weight / (heightInMetres * heightInMetres);
        }

        HashMap<String, String> paramsList = new HashMap<>();
        paramsList.put(LinksAndKeys.ID_KEY, appUser.getId() + "");
        paramsList.put(LinksAndKeys.NAME_KEY, name);
        paramsList.put(LinksAndKeys.EMAIL_KEY, email);
        paramsList.put(LinksAndKeys.HEIGHT_KEY, height + "");
        paramsList.put(LinksAndKeys.WEIGHT_KEY, weight + "");
        paramsList.put(LinksAndKeys.DOB_KEY, dob);
        paramsList.put(LinksAndKeys.BMI_KEY, LinksAndKeys.decimalFormat.format(bmi));
        paramsList.put(LinksAndKeys.STATUS_KEY, editTextBio.getText().toString().trim());
        paramsList.put(LinksAndKeys.GENDER_KEY, emptyIfNull(appUser.getGender()));
        paramsList.put(LinksAndKeys.CITY_KEY, emptyIfNull(appUser.getCity()));
        paramsList.put(LinksAndKeys.COUNTRY_KEY, emptyIfNull(appUser.getCountry()));
        paramsList.put(LinksAndKeys.AVATAR_KEY, emptyIfNull(appUser.getAvatar()));
        paramsList.put(LinksAndKeys.FIRST_TIME_USER_KEY, "false");

        WebServiceController webServiceController = new WebServiceController(this, this);
        String hitURL = LinksAndKeys.UPDATE_USER_PROFILE_URL;
        webServiceController.sendPOSTRequest(session.getUserToken(), getLoaderMessage(), hitURL, paramsList, UPDATE_USER_REQUEST_CODE);
    }

    /**
     * Loader text shown while the profile is sent.
     */
    protected String getLoaderMessage() {
        return LinksAndKeys.SIGN_UP_LOADER_MESSAGE;
    }

    /**
     * Called once the reply has been saved as the app user.
     */
    protected void onProfileSaved() {
        finish();
    }

    /**
     * Reads a dd/MM/yyyy date in the device's zone and writes it as "yyyy-MM-dd'T'HH:mm:ss" in
     * UTC, the form ProfileFragment.getDate reads back to the same day. Null when unparsable.
     */
    private String toServerDate(String typedDate) {
        SimpleDateFormat typedFormat = new SimpleDateFormat("dd/MM/yyyy");
        typedFormat.setTimeZone(TimeZone.getDefault());
        typedFormat.setLenient(false);
        try {
            Date date = typedFormat.parse(typedDate);
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return serverFormat.format(date);
        } catch (ParseException e) {
            return null;
        }
    }

    private int parseNumber(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    @Override
    public void getResponse(int responseCode, String responseString, String requestType, int requestCode) {
        AppUserModel savedUser = null;
        try {
            savedUser = new Gson().fromJson(responseString, AppUserModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only a reply that parses into a user replaces the saved one; any other reply is shown.
        if (requestCode == UPDATE_USER_REQUEST_CODE && responseCode == 200 && savedUser != null) {
            session.setAppUser(responseString);
            onProfileSaved();
        } else {
            Toast.makeText(this, responseString, Toast.LENGTH_SHORT).show();
        }
    }
}
