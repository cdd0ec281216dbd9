/*
 * Clicks each of the three settings entries and checks that it opens a view intent for the
 * matching LinksAndKeys address; entries and urls are parallel arrays, index i of one pairing with
 * index i of the other.
 */
package com.pririvia.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pririvia.Fixtures;
import com.pririvia.R;
import com.pririvia.constants.LinksAndKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void entriesOpenTheirPages() throws Exception {
        Fixtures.startServer();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int[] entries = {R.id.textViewFAQ, R.id.textViewTerms, R.id.textViewPrivacy};
        String[] urls = {LinksAndKeys.FAQ_URL, LinksAndKeys.TC_URL, LinksAndKeys.PP_URL};
        for (int i = 0; i < entries.length; i++) {
            activity.findViewById(entries[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own click.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            assertEquals(urls[i], next.getDataString());
        }
    }
}
