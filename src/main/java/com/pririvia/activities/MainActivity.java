/*
 * Main screen: one container that shows HomeFragment, ProductsFragment or ProfileFragment, and a
 * row of three buttons at the bottom that switches between them. Home is shown first.
 */
package com.pririvia.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.pririvia.R;
import com.pririvia.fragments.HomeFragment;
import com.pririvia.fragments.ProductsFragment;
import com.pririvia.fragments.ProfileFragment;

public class MainActivity extends AppCompatActivity {

    Button buttonHome, buttonProducts, buttonProfile;

    /**
     * init must run before the listeners are set, since they are attached to the buttons it finds.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();

        // After a recreation the fragment manager restores the fragment that was shown.
        if (savedInstanceState == null) {
            showFragment(new HomeFragment());
        }

        buttonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every tap builds a new fragment, even for the tab already shown, so that tab is
                // replaced by a fresh instance and its state is not kept.
                showFragment(new HomeFragment());
            }
        });

        buttonProducts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(new ProductsFragment());
            }
        });

        buttonProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(new ProfileFragment());
            }
        });
    }

    private void init() {
        buttonHome = (Button) findViewById(R.id.buttonHome);
        buttonProducts = (Button) findViewById(R.id.buttonProducts);
        buttonProfile = (Button) findViewById(R.id.buttonProfile);
    }

    /**
     * replace removes whatever fragment is in R.id.container and adds the given one; the commit
     * runs asynchronously. With no back stack entry, Back leaves the activity instead of returning
     * to the previous tab.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }
}
