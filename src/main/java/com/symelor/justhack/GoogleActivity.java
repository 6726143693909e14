/*
 * Decides whether the user must sign in, runs a Google sign-in, and trades its result for a server
 * session. On creation it reads a stored token from shared preferences. If the token's UTC expiry
 * is still in the future it opens TabActivity; otherwise it wires the sign-in button and builds a
 * GoogleApiClient. A successful Google account's email, display name and ID token are posted to
 * the app's server with Volley. A status-1 reply saves the returned token (and user, if present)
 * before opening TabActivity, while a status-0 reply is turned into a localized error dialog. The
 * requesting flag and the single progressDialog are shared between the request and its callbacks,
 * so a second server sign-in made while one is in flight does nothing.
 */
package com.symelor.justhack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symelor.justhack.core.ApiRequestBuilder;
import com.symelor.justhack.core.AppUtils;
import com.symelor.justhack.core.ErrorData;
import com.symelor.justhack.core.Event;
import com.symelor.justhack.core.VolleySingleton;
import com.symelor.justhack.db.UserDao;
import com.symelor.justhack.model.Token;
import com.symelor.justhack.model.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String LOG_TAG = "LoginActivity";
    /**
     * Request code given to startActivityForResult for the interactive sign-in screen;
     * onActivityResult acts only on results carrying this same code.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Created lazily by showProgress and reused on every later call; dismissed by hideProgress and
     * onStop.
     */
    private ProgressDialog progressDialog;
    private GoogleApiClient googleApiClient;
    /**
     * Set true just before a server sign-in request is queued and cleared in both the success and
     * error callbacks; signInWithServer does nothing while it is true.
     */
    private boolean requesting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google);
        // Must run after setContentView, because the sign-in branch looks up the button in the
        // inflated layout.
        checkSignedIn();
    }

    /**
     * loadToken returns an empty Token when nothing is stored, and isTokenValid treats a missing
     * expiry as invalid, so a first launch always takes the sign-in branch.
     */
    private void checkSignedIn() {
        Token token = loadToken();
        boolean isTokenValid = isTokenValid(token);

        if (isTokenValid){
            openTabActivity();
        }
        else {
            setupSignInButton();
            // The client is built only on this branch; when the stored token is valid the activity
            // opens TabActivity and finishes without one.
            buildGoogleApiClient();
        }
    }

    private void setupSignInButton(){
        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
    }

    /**
     * Asks for an ID token issued for the configured web client ID, besides email and profile;
     * handleSignInResult forwards that token to the server. enableAutoManage ties the client's
     * connect and disconnect to this activity's lifecycle.
     */
    private void buildGoogleApiClient(){
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile()
                .requestEmail()
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestScopes(new Scope(Scopes.PLUS_ME))
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                    }
                } /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    public void onClick(View v) {
        // Any soft keyboard is dismissed before the sign-in flow takes over the screen.
        hideKeyboard();
        // Only the sign-in button is handled; clicks from any other view id fall through with no
        // action.
        switch (v.getId()) {
            case R.id.sign_in_button:
                startSignIn();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Dismissing here keeps the progress dialog from outliving the visible activity;
        // showProgress can show the same instance again later.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned intent is turned into a GoogleSignInResult and handled the same way as a
        // finished silent sign-in.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            try {
                String email = acct.getEmail();
                String token = acct.getIdToken();
                Uri photoUrl = acct.getPhotoUrl();

                String nameGiven = acct.getGivenName();
                String nameFull = acct.getDisplayName();
                String nameFamily = acct.getFamilyName();
                String id = acct.getId();
                // A server sign-in is attempted only when the account has an email; otherwise the
                // titled login error dialog is shown instead.
                if (email != null){
                    signInWithServer(email, nameFull, token);
                }
                else {
                    showTitledDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.error_message_login), getResources().getString(R.string.dialog_ok), null);
                }
            }
            catch (Exception ignored){

            }
        }
        else {
            Status status = result.getStatus();
        }
    }

    /**
     * silentSignIn can finish at once from cached credentials. When it is done and successful, the
     * result goes straight to handleSignInResult. In every other case, including a result that is
     * still pending, the interactive sign-in screen is launched, and its answer arrives later in
     * onActivityResult.
     */
    private void startSignIn() {
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        if (opr.isDone()) {
            GoogleSignInResult result = opr.get();
            if (result.isSuccess()){
                handleSignInResult(result);
            }
            else {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        } else {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    /**
     * Signs the account out through the Google client; the callback casts the generic Result to
     * Status and hands it to handleStatus.
     */
    private void signOut() {
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                new ResultCallback() {
                    @Override
                    public void onResult(@NonNull Result result) {
                        handleStatus((Status) result);
                    }

                    public void handleStatus(Status status){

                    }
                });
    }

    /**
     * getCurrentFocus is null when no view has focus, in which case there is no window token to
     * hide the keyboard from and nothing is done.
     */
    private void hideKeyboard() {
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public boolean getRequesting() {

        return requesting;
    }

    public void setRequesting(boolean requesting) {

        this.requesting = requesting;
    }

    /**
     * While an earlier request is in flight this returns at once. With no network it shows a retry
     * dialog whose button calls this method again with the same arguments, so the connectivity
     * check repeats on each press.
     */
    private void signInWithServer(final String email, final String name, final String token){
        if (!getRequesting()) {
            if (!isNetworkAvailable()) {
                showMessageDialog(getResources().getString(R.string.error_message_internet), getResources().getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        signInWithServer(email, name, token);
                    }
                });
            }
            else {
                // Device ID, platform, version and info from AppUtils are bundled with the Google
                // credentials into the JSON body by ApiRequestBuilder.
                AppUtils appUtils = new AppUtils(getBaseContext());
                String deviceUniqueId = appUtils.getDeviceUniqueID();
                String platform = appUtils.getPlatform();
                String version = appUtils.getVersion();
                String info = appUtils.getInfo();
                JSONObject requestBody = ApiRequestBuilder.buildGoogleSignInRequest(email, name, token, deviceUniqueId, platform, version, info);
                // Progress is shown and requesting set before the request is queued, so both
                // callbacks can undo them. Each callback clears requesting first, which lets a
                // later attempt go through.
                showProgress(getResources().getString(R.string.progress_dialog_loading));
                setRequesting(true);
                String url = AppUtils.getApiUrl(this, "/api/google/signin");
                // A final copy of the body lets getHeaders in the anonymous request subclass read
                // its user_agent field.
                final JSONObject finalRequestBody = requestBody;
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                hideProgress();
                                setRequesting(false);
                                try {
                                    // A reply without a status field, or a JSON error while
                                    // reading it, ends in the generic error dialog.
                                    if (response.has("status")) {
                                        int status = response.getInt("status");
                                        switch (status) {
                                            // Status 0 carries an error object, which is passed as
                                            // JSON text to handleError for a code-based message.
                                            case 0:
                                                JSONObject errorObject = response.getJSONObject("error");
                                                String errorJson = errorObject.toString();
                                                handleError(errorJson);
                                                break; //Zero is failed
                                            // Status 1 succeeds only when data.token is present
                                            // and parses. The token is saved first, then the user
                                            // if data.user is present. TabActivity opens even when
                                            // the user part is missing, but a missing data or
                                            // token shows the generic error instead.
                                            case 1:
                                                if (response.has("data") && !response.isNull("data")) {
                                                    JSONObject dataObject = response.getJSONObject("data");
                                                    if (dataObject.has("token") && !dataObject.isNull("token")) {
                                                        String tokenJson = dataObject.getJSONObject("token").toString();
                                                        Gson tokenGson = new GsonBuilder().serializeNulls().create();
                                                        Token tokenToSave = tokenGson.fromJson(tokenJson, Token.class);
                                                        if (tokenToSave != null) {
                                                            saveToken(tokenToSave);
                                                            if (dataObject.has("user") && !dataObject.isNull("user")) {
                                                                String userJson = dataObject.getJSONObject("user").toString();
                                                                Gson userGson = new GsonBuilder().serializeNulls().create();
                                                                User userToSave = userGson.fromJson(userJson, User.class);
                                                                if (userToSave != null) {
                                                                    saveUser(userToSave);
                                                                    UserDao userDao = new UserDao(GoogleActivity.this);
                                                                    // The delete runs before the add, so the user just
                                                                    // received is not removed by it.
                                                                    userDao.deleteAllUsers();
                                                                    userDao.addUser(userToSave);
                                                                }
                                                            }
                                                            openTabActivity();
                                                        } else {
                                                            showMessageDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                                        }
                                                    } else {
                                                        showMessageDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                                    }
                                                } else {
                                                    showMessageDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                                }
                                                break;
                                        }
                                    } else {
                                        showMessageDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                    }
                                }
                                catch (JSONException e) {
                                    showMessageDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                }
                                catch (Exception e) {
                                    showMessageDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgress();
                        setRequesting(false);
                        showTitledDialog(getResources().getString(R.string.error_message),
                                getResources().getString(R.string.error_message_desc), getResources().getString(R.string.dialog_ok), null);
                    }
                }
                ) {
                    @Override
                    public Map<String, String> getHeaders() {
                        String userAgent = null;
                        try{
                            userAgent = finalRequestBody.get("user_agent").toString();
                        }
                        catch (JSONException ignored){}
                        Map<String, String>  params = new HashMap<>();
                        params.put("useragent", userAgent);
                        params.put("Accept", "application/json");
                        return params;
                    }
                };
                // Volley waits up to 30000 ms and, with zero retries, sends the POST once; without
                // retries the backoff multiplier never applies.
                RetryPolicy policy = new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsonObjectRequest.setRetryPolicy(policy);
                // The request joins the shared queue from VolleySingleton; Volley delivers both
                // callbacks later on the main thread.
                VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
            }
        }
    }

    /**
     * finish removes this screen from the back stack, so Back from TabActivity does not return to
     * sign-in.
     */
    public void openTabActivity() {
        Intent i = new Intent(this, TabActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * With nothing stored it returns a fresh Token rather than null, so isTokenValid can call
     * getExpires on it. Stored JSON is read back with Gson in the form saveToken wrote.
     */
    public Token loadToken() {
        SharedPreferences pref = getSharedPreferences("token_data", Context.MODE_PRIVATE);
        String tokenJson = pref.getString("token_data_json", null);
        Gson tokenGson = new GsonBuilder().serializeNulls().create();
        if (tokenJson == null) {
            return new Token();
        } else {
            return tokenGson.fromJson(tokenJson, Token.class);
        }
    }

    /**
     * The token is kept as one Gson JSON string under token_data_json, with null fields written
     * out; apply writes to disk in the background.
     */
    public void saveToken(Token token) {
        SharedPreferences pref = getSharedPreferences("token_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new GsonBuilder().serializeNulls().create();
        String json = gson.toJson(token);
        editor.putString("token_data_json", json);
        editor.apply();
    }

    /**
     * Stored the same way as the token, under user_data_json in the user_data preferences file.
     */
    public void saveUser(User user) {
        SharedPreferences pref = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new GsonBuilder().serializeNulls().create();
        String json = gson.toJson(user);
        editor.putString("user_data_json", json);
        editor.apply();
    }

    /**
     * The expiry string must match yyyy-MM-dd HH:mm:ss and is read as UTC. The token counts as
     * valid only when that instant is strictly later than now. For example, an expiry that parses
     * to exactly the current millisecond returns false. A null or unparsable expiry also yields
     * false.
     */
    private boolean isTokenValid(Token token){
        boolean result = false;
        Date now = new Date();
        if (token.getExpires() != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // Without the UTC zone, the same string would be read in the device's zone, shifting
            // the expiry by that zone's offset.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date expiry = format.parse(token.getExpires());
                long nowMillis = now.getTime();
                long expiryMillis = expiry.getTime();
                if (expiryMillis > nowMillis) {
                    result = true;
                }
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Shown only when MyApplication reports the activity visible and this activity is not
     * finishing, so no dialog is attached to a window that is going away; otherwise the message is
     * dropped.
     */
    public final void showMessageDialog(String message, String trueButton, DialogInterface.OnClickListener listener) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(trueButton, listener);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Same visibility guard as showMessageDialog, with a title added above the message.
     */
    public final void showTitledDialog(String title, String message, String trueButton, DialogInterface.OnClickListener listener) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(trueButton, listener);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Not cancelable, so the user must pick a button: listener1 handles the positive button and
     * listener2 the negative one.
     */
    public final void showConfirmDialog(String message, String trueButton, String falseButton, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(trueButton, listener1)
                    .setNegativeButton(falseButton, listener2);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Reuses one non-cancelable dialog and only updates its text when it is already showing, so
     * repeated calls do not stack dialogs.
     */
    public void showProgress(String text) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
            }
            progressDialog.setMessage(text);
            if (!progressDialog.isShowing())
                progressDialog.show();
        }
    }

    /**
     * Does nothing before the first showProgress has created the dialog.
     */
    public void hideProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Parses the server's error JSON into ErrorData and picks a message and a way to show it from
     * its code. A null text produces only a short toast, and a parse failure shows the raw text
     * itself.
     */
    public void handleError(String errorText) {
        if (errorText != null) {
            try {
                Gson errorGson = new GsonBuilder().serializeNulls().create();
                ErrorData errorData = errorGson.fromJson(errorText, ErrorData.class);
                if (errorData != null) {
                    String[] messages = this.getResources().getStringArray(R.array.errors);
                    String message;
                    // Codes are one-based: code 3 selects messages[2]. Code 0, a negative code, or
                    // one beyond the array's length falls back to the generic error_message text.
                    int index = errorData.getCode() - 1;
                    if (messages != null && index >= 0 && index < messages.length && messages[index] != null)
                        message = messages[index];
                    else
                        message = getResources().getString(R.string.error_message);

                    // Token errors are only toasted, with no dialog that needs the user's answer.
                    if (errorData.getCode() == Event.REQUEST_ERROR_TOKEN || errorData.getCode() == Event.REQUEST_ERROR_TOKEN_EXPIRED) {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (errorData.getCode() == Event.REQUEST_ERROR_VERSION) {
                        // The update button opens the store listing; the close button finishes
                        // this activity.
                        showConfirmDialog(message, getResources().getString(R.string.dialog_update), getResources().getString(R.string.dialog_close),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openPlayStore();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });

                    } else if (errorData.getCode() == Event.REQUEST_ERROR_VALID) {
                        // Validation errors show the mapped message as the title and the server's
                        // description as the body.
                        showTitledDialog(message, errorData.getDescription(), getResources().getString(R.string.dialog_ok), null);
                    } else if (errorData.getCode() == Event.REQUEST_ERROR_LOGIN_FAILED) {
                        // Login failures use the same layout, but the button is labelled with the
                        // error_message_login text.
                        showTitledDialog(message, errorData.getDescription(), getResources().getString(R.string.error_message_login), null);
                    } else {
                        showMessageDialog(message, getResources().getString(R.string.dialog_ok), null);
                    }
                } else {
                    showMessageDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                }
            } catch (ClassCastException e) {
                // If Gson cannot map the text onto ErrorData, the raw error text is shown as the
                // message.
                showMessageDialog(errorText, getResources().getString(R.string.dialog_ok), null);
            } catch (Exception ee) {
                showMessageDialog(errorText, getResources().getString(R.string.dialog_ok), null);
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries the market: scheme first; if no app can handle it, the ActivityNotFoundException leads
     * to the web listing for the same package instead.
     */
    public void openPlayStore() {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * A network that is still connecting counts as available; a null active network means offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
