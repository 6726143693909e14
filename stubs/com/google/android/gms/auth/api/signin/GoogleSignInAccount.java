// Stands in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Play services,
// not rebuilt).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/** The account picked at sign-in; its email stands for its id. */
public class GoogleSignInAccount {

    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return email;
    }

    public String getEmail() {
        return email;
    }

    /** Nothing here issues an id token. */
    public String getIdToken() {
        return null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return displayName == null ? null : displayName.split(" ", 2)[0];
    }

    public String getFamilyName() {
        String[] parts = displayName == null ? new String[0] : displayName.split(" ", 2);
        return parts.length > 1 ? parts[1] : null;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
