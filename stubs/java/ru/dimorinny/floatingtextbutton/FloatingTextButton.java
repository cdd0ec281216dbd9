/*
 * Stand-in for ru.dimorinny's FloatingTextButton (not served): a plain button that shows its
 * title, set with android:text in the layouts.
 */
package ru.dimorinny.floatingtextbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FloatingTextButton extends Button {
    public FloatingTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
