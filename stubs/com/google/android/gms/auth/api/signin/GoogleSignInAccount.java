// Stands in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Play services,
// not rebuilt).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/** The account picked at sign-in; its email stands for its id. */
public class GoogleSignInAccount {

    private final String email;
    private final String displayName;
    private final String idToken;

    GoogleSignInAccount(String email, String displayName, String idToken) {
        this.email = email;
        this.displayName = displayName;
        this.idToken = idToken;
    }

    public String getId() {
        return email;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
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
