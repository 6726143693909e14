/*
 * Logs the user out. onCreate shows a progress dialog, clears the token_data and user_data
 * preferences and the local database straight away, then builds a Google API client only to sign
 * out of Google Sign-In. Local data is gone before any Google result arrives, so each connection
 * outcome just moves on to GoogleActivity and finishes. The progress dialog is the only state
 * shared with the lifecycle methods, and it is dismissed in onStop.
 */
package com.symelor.justhack;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.symelor.justhack.util.Logger;
import com.symelor.justhack.db.DbHelper;

public class LogoutActivity extends AppCompatActivity {

    /**
     * Built in configureGoogleSignIn and read again inside onConnected, so it is assigned before
     * any connection callback can run.
     */
    private GoogleApiClient googleApiClient;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);

        // Shown first so it covers the clearing and the Google round trip.
        showProgressDialog(getResources().getString(R.string.progress_dialog_loading));
        clearSavedData();
        configureGoogleSignIn();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void configureGoogleSignIn() {

        // Requests email and an ID token with the web client ID from resources; of the Sign-In
        // API, only signOut is called here.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.default_web_client_id))
                .build();

        // enableAutoManage ties the client to this activity's lifecycle, connecting on start and
        // disconnecting on stop without explicit connect calls.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        // A failed connection goes to GoogleActivity too: local data is already
                        // cleared.
                        Logger.log("MainActivity", "onConnectionFailed:" + connectionResult);
                        startActivity(new Intent(LogoutActivity.this, GoogleActivity.class));
                        finish();
                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Every outcome below goes to GoogleActivity and finishes: sign-out success, sign-out
        // failure, not connected, and suspension (a failed connection does so above).
        final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                // Checked again because signOut needs a connected client; if it is not connected,
                // the else branch goes straight on.
                if (googleApiClient.isConnected()) {
                    Logger.log("MainActivity", "mGoogleApiClient.isConnected() = true");

                    Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                            new ResultCallback() {
                                @Override
                                public void onResult(@NonNull Result status) {
                                    // The cast relies on signOut delivering its result as a
                                    // Status.
                                    handleSignOutResult((Status) status);
                                }

                                public void handleSignOutResult(@NonNull Status status) {

                                    if (status.isSuccess()) {
                                        Logger.log("MainActivity", "User Logged out");
                                        Logger.log("MainActivity", "status.isSuccess() = true");
                                        Intent intent = new Intent(LogoutActivity.this, GoogleActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        Logger.log("MainActivity", "User Logged out");
                                        Logger.log("MainActivity", "status.isSuccess() = false");
                                        Intent intent = new Intent(LogoutActivity.this, GoogleActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            }
                    );
                } else {
                    Logger.log("MainActivity", "mGoogleApiClient.isConnected() = false");
                    Intent intent = new Intent(LogoutActivity.this, GoogleActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onConnectionSuspended(int i) {
                Logger.log("MainActivity", "onConnectionSuspended");
                Intent intent = new Intent(LogoutActivity.this, GoogleActivity.class);
                startActivity(intent);
                finish();
            }
        };

        // Registered after build; the auto-managed connection starts with the activity's start, so
        // onConnected is delivered to these callbacks.
        googleApiClient.registerConnectionCallbacks(connectionCallbacks);
    }

    /**
     * Clears both preference files that LoginActivity writes, plus the database through DbHelper.
     * apply writes asynchronously, but the in-memory values are empty at once, so a token check
     * made right after finds none.
     */
    public void clearSavedData() {

        SharedPreferences tokenDataPreference = getSharedPreferences("token_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor tokenDataEditor = tokenDataPreference.edit();
        tokenDataEditor.clear();
        tokenDataEditor.apply();

        SharedPreferences userDataPreference = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor userDataEditor = userDataPreference.edit();
        userDataEditor.clear();
        userDataEditor.apply();

        DbHelper dbHelper = new DbHelper(this);
        dbHelper.clearData();

    }

    /**
     * The same lazy, reused dialog as in LoginActivity: a repeat call only updates the message and
     * does not show it twice.
     */
    public void showProgressDialog(String message) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
            }

            progressDialog.setMessage(message);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Checks for null because the dialog exists only if it was once requested while the activity
     * was visible.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) progressDialog.dismiss();
    }
}
