// Stands in for com.google.android.gms.common.api.Scope (Google Play services, not rebuilt).
package com.google.android.gms.common.api;

/** An OAuth scope asked for at sign-in; the stand-in grants no scopes. */
public class Scope {

    public Scope(String scopeUri) {
    }
}
