/*
 * Launches SplashActivity as a device would and waits until it either starts another screen or
 * shows a dialog. A dialog with no started screen is reported as the update dialog and its
 * contents are printed. Otherwise the started screen is built from the captured intent, and print
 * walks its view tree to list what it shows.
 */
package com.pririvia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririvia.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start as a phone runs it: SplashActivity launched under Robolectric with both
 * location permissions granted, against the server stand-in named by -Dfimo.server. Prints the
 * screen it reaches and what that screen shows. Not part of the test suite; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        // next[0] is set inside the lambda as a side effect, held in an array because a lambda can
        // only capture effectively final locals; with ||, the dialog is checked only while no
        // screen has started.
        Fixtures.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null || ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (next[0] == null) {
            System.out.println("Screen: update dialog");
            print(dialog.getWindow().getDecorView(), "  ");
            return;
        }
        // The captured intent is passed on so its extras reach the new screen; the class is
        // resolved by name because the target is known only at run time.
        Activity activity = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        // Gives work started off the main thread a second to post back before the looper is
        // drained once.
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Hidden views, and views laid out with zero width, are skipped together with all their
        // children; a view not yet laid out is still printed.
        if (view.getVisibility() != View.VISIBLE || (view.isLaidOut() && view.getWidth() == 0)) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // EditText and Button extend TextView, so fields and buttons print too; an empty one
            // shows its hint in brackets. Children keep the same indent, so the output is a flat
            // list, and views that are neither TextView nor ViewGroup print nothing.
            String text = textView.getText().length() > 0 ? textView.getText().toString() : "[" + textView.getHint() + "]";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
