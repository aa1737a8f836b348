// Stand-in for Google Play services' sign-in button, used in layouts: a FrameLayout that makes
// its own first child, a TextView (48dp high) showing the label, so layouts give it no child.
// Click listeners are the FrameLayout's own.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SignInButton extends FrameLayout {
    public static final int SIZE_WIDE = 1;

    private final TextView label;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setMinHeight(Math.round(48 * getResources().getDisplayMetrics().density));
        label.setText("Sign in");
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setClickable(true);
    }

    /**
     * Any size but SIZE_WIDE shows "Sign in", even 2, which Play services draws icon-only with no
     * text.
     */
    public void setSize(int size) {
        label.setText(size == SIZE_WIDE ? "Sign in with Google" : "Sign in");
    }
}
