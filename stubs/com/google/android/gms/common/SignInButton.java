// Stands in for com.google.android.gms.common.SignInButton (Google Play services, not rebuilt).
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A button labelled "Sign in". */
public class SignInButton extends Button {

    public static final int SIZE_STANDARD = 0;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSize(SIZE_STANDARD);
    }

    /** Only the standard size, with its short label, is offered. */
    public void setSize(int size) {
        setText("Sign in");
    }
}
