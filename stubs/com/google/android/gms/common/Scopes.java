// Stands in for com.google.android.gms.common.Scopes (Google Play services, not rebuilt).
package com.google.android.gms.common;

/** OAuth scope names. */
public final class Scopes {

    public static final String PLUS_ME = "https://www.googleapis.com/auth/plus.me";
}
