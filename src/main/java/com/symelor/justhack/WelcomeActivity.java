/*
 * Acts as the entry screen: on creation it reads a token saved in shared preferences and, if the
 * token's expiry lies in the future, goes straight to TabActivity. Otherwise it wires the login
 * and register controls, which each start another screen and finish this one. It also holds a
 * sign-in flow, requestLogin, which uses the requestActive flag to refuse overlapping calls. That
 * flow checks connectivity and validates the form, then posts JSON with Volley. A status-1 reply
 * saves the token and user as Gson JSON in two preference files and opens home. A status-0 reply
 * goes to handleErrorResponse, which maps the numeric code to a message from a string array and
 * picks a toast or dialog.
 */
package com.symelor.justhack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.andreabaccega.widget.FormEditText;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symelor.justhack.util.Logger;
import com.symelor.justhack.core.ApiRequestBuilder;
import com.symelor.justhack.core.AppUtils;
import com.symelor.justhack.core.ErrorData;
import com.symelor.justhack.core.Event;
import com.symelor.justhack.core.VolleySingleton;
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

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "WelcomeActivity";
    /**
     * Created lazily by showProgress and reused for every later call, so at most one progress
     * dialog exists per activity instance.
     */
    private ProgressDialog progressDialog;
    /**
     * Set to true just before a sign-in request is queued and cleared first thing in both the
     * success and error callbacks; while true, requestLogin returns at once.
     */
    private boolean requestActive = false;
    /**
     * Assigned in bindViews and read by validateFields and requestLogin, so both depend on
     * bindViews having run in onCreate.
     */
    private FormEditText emailField, passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Runs before the views are bound; when it opens home, finish() does not stop this method,
        // so bindViews and setListeners still run on the closing activity.
        checkExistingSession();
        bindViews();
        setListeners();
    }

    private void checkExistingSession() {
        // loadSavedToken returns a fresh Token when nothing is stored, so isTokenValid receives an
        // object rather than null on a first launch.
        if (isTokenValid(loadSavedToken())) {
            openHome();
        }
    }

    private void bindViews() {
        emailField = (FormEditText) findViewById(R.id.login_email);
        passwordField = (FormEditText) findViewById(R.id.login_password);
    }

    private void setListeners() {
        ((Button) findViewById(R.id.login_button)).setOnClickListener(this);
        ((TextView) findViewById(R.id.register_button)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Done before any navigation so the soft keyboard does not stay open over the next screen.
        hideKeyboard();

        switch (v.getId()) {
            // Each case starts the target screen and then finishes this one, so pressing back
            // there does not return here.
            case R.id.login_button: {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            }
            case R.id.register_button: {
                startActivity(new Intent(this, RegisterActivity.class));
                finish();
                break;
            }
            case R.id.recovery_button: {
                startActivity(new Intent(this, RecoveryActivity.class));
                finish();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back leads to GoogleActivity instead of leaving, and this activity is removed from the
        // stack.
        startActivity(new Intent(this, GoogleActivity.class));
        finish();
    }

    /**
     * Looks the button up again on every call instead of holding a field for it.
     */
    private void disableLoginButton() {
        ((Button) findViewById(R.id.login_button)).setEnabled(false);
    }

    private void enableLoginButton() {
        ((Button) findViewById(R.id.login_button)).setEnabled(true);
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        // getCurrentFocus returns null when no view has focus, in which case there is no window
        // token to hide from and nothing happens.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean isRequestActive() {
        return requestActive;
    }

    public void setRequestActive(boolean requestActive) {
        this.requestActive = requestActive;
    }

    private boolean validateFields() {
        boolean result = true;
        for (FormEditText field : new FormEditText[]{emailField, passwordField}) {
            // testValidity is called before the && so every field is checked and shows its own
            // error even after an earlier one failed.
            result = field.testValidity() && result;
            // Each invalid field requests focus in turn, so when both fail the password field,
            // checked last, ends up focused.
            if (!field.testValidity()) field.requestFocus();
        }
        return result;
    }

    private void requestLogin() {
        Logger.log(TAG, "requestLogin");

        // A second tap while a request is in flight is ignored.
        if (isRequestActive()) {
            Logger.log(TAG, "getRequestActive() - "+isRequestActive());
            return;
        }
        if (!isNetworkAvailable()) {
            // Offline, a dialog is shown whose retry button calls requestLogin again, repeating
            // the same checks from the top.
            showMessageDialog(getResources().getString(R.string.error_message_internet), getResources().getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    requestLogin();
                }
            });
            return;
        }
        // Invalid input stops here, before the progress dialog or the flag are touched.
        if (!validateFields()) {
            return;
        }

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        AppUtils utils = new AppUtils(getBaseContext());

        // The device id, platform and version from AppUtils travel in the body; getHeaders later
        // reads the user_agent entry back out of this same object.
        final JSONObject params = ApiRequestBuilder.buildSignInRequest(email, password, utils.getDeviceUniqueID(), utils.getPlatform(), utils.getVersion());

        // Progress and the flag are set before queuing so a callback can never arrive before they
        // are raised.
        showProgress(getResources().getString(R.string.progress_dialog_loading));
        setRequestActive(true);

        Logger.log(TAG, "login params");

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, AppUtils.getApiUrl(this, "/api/signin"), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.log(TAG, "onSuccess");
                        Logger.log(TAG, response.toString());
                        // Progress and the flag are cleared before parsing, so every branch below,
                        // including the exception handlers, leaves the screen ready for a new
                        // attempt.
                        hideProgress();
                        setRequestActive(false);

                        try {
                            // A reply with no status field gets the generic error dialog.
                            if (response.has("status")) {
                                int statusResult = response.getInt("status");

                                Logger.log(TAG, response.toString());
                                Logger.log(TAG, "status - " + statusResult);

                                // Only 0 and 1 are handled; any other status value leaves the
                                // switch without showing anything.
                                switch (statusResult) {
                                    case 0:
                                        // getJSONObject throws JSONException when error is missing
                                        // or not an object, which lands in the catch below and
                                        // shows the generic dialog.
                                        String errorResponse = response.getJSONObject("error").toString();
                                        handleErrorResponse(errorResponse);
                                        Logger.log(TAG, "error - " + errorResponse);
                                        break;
                                    case 1:
                                        // has() alone would accept an explicit JSON null, so
                                        // isNull is checked as well before reading the object.
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");

                                            if (data.has("token") && !data.isNull("token")) {
                                                String tokenData = data.getJSONObject("token").toString();
                                                // build gson to parse token object
                                                Token tokenObject = null;
                                                // serializeNulls only affects writing JSON; for
                                                // fromJson here it changes nothing, and the same
                                                // builder setup is reused for the user below.
                                                Gson gson = new GsonBuilder().serializeNulls().create();
                                                tokenObject = gson.fromJson(tokenData, Token.class);
                                                Logger.log(TAG, tokenData);
                                                if (tokenObject != null) {
                                                    // The token is saved before the user is parsed, and
                                                    // the user block is optional, so home opens even
                                                    // when the reply carries no user.
                                                    saveToken(tokenObject);

                                                    if (data.has("user") && !data.isNull("user")) {
                                                        String userData = data.getJSONObject("user").toString();
                                                        User userObject = null;
                                                        userObject = gson.fromJson(userData, User.class);
                                                        Logger.log(TAG, userData);
                                                        if (userObject != null) {
                                                            saveUser(userObject);
                                                        }
                                                    }
                                                    openHome();
                                                } else {
                                                    showMessageDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                                }
                                            } else {
                                                showMessageDialog(getResources().getString(R.string.error_message),
                                                        getResources().getString(R.string.dialog_ok), null);
                                            }
                                        } else {
                                            showMessageDialog(getResources().getString(R.string.error_message),
                                                    getResources().getString(R.string.dialog_ok), null);
                                        }
                                        break;
                                }
                            } else {
                                showMessageDialog(getResources().getString(R.string.error_message),
                                        getResources().getString(R.string.dialog_ok), null);
                            }
                        } catch (JSONException e) {
                            Logger.log(TAG, "error - " + e.getMessage());
                            showMessageDialog(getResources().getString(R.string.error_message),
                                    getResources().getString(R.string.dialog_ok), null);
                        } catch (Exception e) {
                            Logger.log(TAG, "error - " + e.getMessage());
                            showMessageDialog(getResources().getString(R.string.error_message),
                                    getResources().getString(R.string.dialog_ok), null);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgress();
                        setRequestActive(false);
                        showTitledDialog(getResources().getString(R.string.error_message),
                                getResources().getString(R.string.error_message_desc), getResources().getString(R.string.dialog_ok), null);

                        // Only logging depends on the error object; the dialog above is shown
                        // either way.
                        if (error != null) {
                            Logger.log(TAG, "error - " + "message=" + error.getMessage());
                            Logger.log(TAG, "error - " + "errorResponse=" + error.toString());
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley calls getHeaders when sending, and the final params captured from
                // requestLogin supply the user agent value.
                String userAgent = null;
                try {
                    // A missing user_agent key leaves the header value null.
                    userAgent = params.get("user_agent").toString();
                } catch (JSONException e) {
                }

                Logger.log(TAG, "requestLogin - userAgent" + userAgent);

                // This local map holds only the outgoing headers.
                Map<String, String> headers = new HashMap<>();
                // The header name is written without a hyphen and is sent alongside an Accept
                // header asking for JSON.
                headers.put("useragent", userAgent);
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        // A 30000 ms timeout with zero retries means Volley sends the sign-in POST once and
        // reports a timeout after 30 seconds instead of resending it.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    public void openHome() {
        // Finishing here removes this screen, so back from TabActivity does not return to the
        // sign-in screen.
        startActivity(new Intent(this, TabActivity.class));
        finish();
    }

    public Token loadSavedToken() {
        // Uses the same file name and key as saveToken, so whatever saveToken last wrote is what
        // this reads.
        SharedPreferences sp = getSharedPreferences("token_data", Context.MODE_PRIVATE);
        String tokenData = sp.getString("token_data_json", null);
        // build gson to parse token object
        Token tokenObject = null;
        Gson gson = new GsonBuilder().serializeNulls().create();

        if (tokenData != null) {
            tokenObject = gson.fromJson(tokenData, Token.class);
        } else {
            // An empty Token stands in for no saved session; callers must treat it as not signed
            // in, which isTokenValid does when the expiry is absent.
            tokenObject = new Token();
        }
        return tokenObject;
    }

    public void saveToken(Token tokenObject) {
        SharedPreferences sp = getSharedPreferences("token_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new GsonBuilder().serializeNulls().create();
        String tokenData = gson.toJson(tokenObject);
        editor.putString("token_data_json", tokenData);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following loadSavedToken already sees the new value.
        editor.apply();
    }

    public void saveUser(User userObject) {
        // The user goes to a separate file and key from the token, so either can be read or
        // cleared without the other.
        SharedPreferences sp = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new GsonBuilder().serializeNulls().create();
        String userData = gson.toJson(userObject);
        editor.putString("user_data_json", userData);
        editor.apply();
    }

    /**
     * The expiry string must match yyyy-MM-dd HH:mm:ss and is read as UTC; it counts as valid only
     * when strictly later than the current time, so an expiry equal to now, a null expiry or an
     * unparsable string all give false.
     */
    private boolean isTokenValid(Token tokenObject) {
        boolean result = false;
        Date now = new Date();
        if (tokenObject.getExpires() != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date tokenDate = sdf.parse(tokenObject.getExpires());
                if (tokenDate.getTime() > now.getTime()) {
                    result = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return result;
    }

    public final void showMessageDialog(String messageText, String okButtonTitle, DialogInterface.OnClickListener okListener) {
        // Skips the dialog when MyApplication.isActivityVisible() is false or the activity is
        // finishing, so a reply arriving after the user left shows nothing.
        if (!MyApplication.isActivityVisible() || isFinishing()) {
            return;
        }

        AlertDialog.Builder messageBox = new AlertDialog.Builder(this);
        messageBox.setMessage(messageText);
        // A null listener still gives a button that just dismisses the dialog.
        messageBox.setPositiveButton(okButtonTitle, okListener);

        messageBox.create().show();
    }

    public final void showTitledDialog(String titleText, String messageText, String okButtonTitle, DialogInterface.OnClickListener okListener) {
        if (!MyApplication.isActivityVisible() || isFinishing()) {
            return;
        }

        AlertDialog.Builder messageBox = new AlertDialog.Builder(this);
        messageBox.setTitle(titleText);
        messageBox.setMessage(messageText);
        messageBox.setPositiveButton(okButtonTitle, okListener);

        messageBox.create().show();
    }

    public final void showConfirmDialog(String messageText, String confirmButtonTitle, String denyButtonTitle, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        if (!MyApplication.isActivityVisible() || isFinishing()) {
            return;
        }

        AlertDialog.Builder messageBox = new AlertDialog.Builder(this);
        messageBox.setMessage(messageText);
        // Not cancelable, so the user must choose one of the two buttons; back or an outside tap
        // cannot dismiss it.
        messageBox.setCancelable(false);
        messageBox.setPositiveButton(confirmButtonTitle, okListener);
        messageBox.setNegativeButton(denyButtonTitle, cancelListener);
        messageBox.create().show();
    }

    public void showProgress(String message) {
        if (!MyApplication.isActivityVisible() || isFinishing()) {
            return;
        }

        // Built non-cancelable on first use so back cannot dismiss it while a request is running;
        // later calls only change the message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }

        progressDialog.setMessage(message);
        // The isShowing check lets a second call update the text without showing the dialog twice.
        if (!progressDialog.isShowing()) progressDialog.show();
    }

    public void hideProgress() {
        // Does nothing when showProgress never created the dialog.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Takes the server's error object as a JSON string; a null argument only shows a short toast.
     */
    public void handleErrorResponse(String error) {
        Logger.log(TAG,"onErrorResponse");
        if (error != null) {
            try {
                ErrorData errorData = null;
                Gson errorGson = new GsonBuilder().serializeNulls().create();
                errorData = errorGson.fromJson(error, ErrorData.class);
                if (errorData != null) {
                    String errorText=null;
                    String[] errorList=getResources().getStringArray(R.array.errors);
                    // error codes are 1-based indexes into R.array.errors
                    int errorIndex=errorData.getCode()-1;
                    if (errorList != null && errorIndex >= 0 && errorIndex < errorList.length && errorList[errorIndex] != null) {
                        errorText = errorList[errorIndex];
                    } else {
                        errorText = getResources().getString(R.string.error_message);
                    }
                    // Token errors get a toast only, a version error a forced choice, a validation
                    // error the server's description as the dialog body, and every other code a
                    // plain dialog.
                    if (errorData.getCode() == Event.REQUEST_ERROR_TOKEN || errorData.getCode() == Event.REQUEST_ERROR_TOKEN_EXPIRED) {
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    } else if (errorData.getCode() == Event.REQUEST_ERROR_VERSION) {
                        // Update opens the store listing; Close finishes this activity.
                        showConfirmDialog(errorText, getResources().getString(R.string.dialog_update), getResources().getString(R.string.dialog_close),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        openStore();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                });
                    } else if (errorData.getCode() == Event.REQUEST_ERROR_VALID) {
                        showTitledDialog(errorText,errorData.getDescription(), getResources().getString(R.string.dialog_ok), null);
                    } else {
                        showMessageDialog(errorText, getResources().getString(R.string.dialog_ok), null);
                    }
                } else {
                    showMessageDialog(getResources().getString(R.string.error_message),
                            getResources().getString(R.string.dialog_ok), null);
                }
            } catch (ClassCastException ex) {
                // If parsing throws, the raw error string itself is shown as the message.
                showMessageDialog(error, getResources().getString(R.string.dialog_ok), null);
            } catch (Exception ex) {
                showMessageDialog(error, getResources().getString(R.string.dialog_ok), null);
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }

    public void openStore() {
        final String appPackageName = getPackageName();
        try {
            // Tries the market scheme first; when no installed app handles it, startActivity
            // throws ActivityNotFoundException and the web store page for the same package id is
            // opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // No active network yields false, and a connection still being set up counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
