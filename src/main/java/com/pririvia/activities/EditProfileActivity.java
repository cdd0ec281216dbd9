/*
 * Edit profile: the sign-up form filled from the saved user. Saving works as in SignUpActivity,
 * with its own loader message, and returns RESULT_OK so the caller can refresh its views.
 */
package com.pririvia.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.pririvia.constants.LinksAndKeys;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class EditProfileActivity extends SignUpActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fillFields();
    }

    private void fillFields() {
        editTextName.setText(appUser.getName());
        editTextEmail.setText(appUser.getEmail());
        editTextHeight.setText(appUser.getHeight() + "");
        editTextWeight.setText(appUser.getWeight() + "");
        editTextDOB.setText(toShownDate(appUser.getDob()));
        editTextBio.setText(appUser.getStatus());
    }

    /**
     * The server's UTC "yyyy-MM-dd'T'HH:mm:ss" shown as dd/MM/yyyy in the device's zone, as
     * ProfileFragment shows it; empty when missing or unparsable.
     */
    private String toShownDate(String serverDate) {
        if (serverDate == null) {
            return "";
        }
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat shownFormat = new SimpleDateFormat("dd/MM/yyyy");
        shownFormat.setTimeZone(TimeZone.getDefault());
        try {
            return shownFormat.format(serverFormat.parse(serverDate));
        } catch (ParseException e) {
            return "";
        }
    }

    @Override
    protected String getLoaderMessage() {
        return LinksAndKeys.UPDATE_LOADER_MESSAGE;
    }

    @Override
    protected void onProfileSaved() {
        setResult(RESULT_OK);
        super.onProfileSaved();
    }
}
