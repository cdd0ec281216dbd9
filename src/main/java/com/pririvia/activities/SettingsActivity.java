/*
 * Settings: three links that open the FAQ, the terms and the privacy policy in a browser.
 */
package com.pririvia.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.pririvia.R;
import com.pririvia.constants.LinksAndKeys;

public class SettingsActivity extends AppCompatActivity {

    TextView textViewFAQ, textViewTerms, textViewPrivacy;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // init must come before the listeners, which are attached to the views it finds.
        init();

        textViewFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink(LinksAndKeys.FAQ_URL);
            }
        });

        textViewTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink(LinksAndKeys.TC_URL);
            }
        });

        textViewPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink(LinksAndKeys.PP_URL);
            }
        });
    }

    private void init() {
        textViewFAQ = (TextView) findViewById(R.id.textViewFAQ);
        textViewTerms = (TextView) findViewById(R.id.textViewTerms);
        textViewPrivacy = (TextView) findViewById(R.id.textViewPrivacy);
    }

    /**
     * ACTION_VIEW with the parsed Uri lets whatever app handles the URL open it. When no app can,
     * startActivity throws ActivityNotFoundException.
     */
    private void openLink(String url) {
        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(in);
    }
}
