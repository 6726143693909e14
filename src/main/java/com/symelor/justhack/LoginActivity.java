/*
 * Signs a user in. On launch it skips straight to TabActivity when the saved token's UTC expiry is
 * still ahead. Otherwise it validates the email and password fields, checks connectivity, and
 * POSTs them through Volley together with the device ID, platform and version. The response
 * callback parses the JSON envelope, stores the token and user in shared preferences (and the user
 * through UserDao), and opens TabActivity, or turns error codes into toasts and dialogs. The
 * requestActive flag and one reused progress dialog are shared by the click path and the Volley
 * callbacks, and each callback resets both before doing anything else.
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

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String LOG_TAG = "LoginActivity";

    /**
     * Bound in bindInputFields during onCreate and read in validateInputs and requestLogin.
     */
    private FormEditText emailField, passwordField;

    /**
     * Set when a sign-in request is queued and cleared when either Volley callback runs;
     * requestLogin returns early while it is true, so repeated taps send one request.
     */
    private boolean requestActive = false;
    /**
     * Created lazily by showProgressDialog and then reused; it stays null if the window was not
     * visible when showing was first asked for, which is why dismissProgressDialog checks for
     * null.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Runs before the fields are bound; when it opens TabActivity the activity finishes, but
        // onCreate still completes the two calls below.
        checkExistingLogin();
        bindInputFields();
        setButtonListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still in flight answers later; its dialog must not outlive this window.
        dismissProgressDialog();
    }

    /**
     * Reads the token from the token_data preferences and moves on only when its expiry is still
     * ahead of now.
     */
    private void checkExistingLogin() {
        if (isTokenValid(loadSavedToken())) {
            //Token is valid - login
            openTabActivity();
        }
    }

    private void bindInputFields() {
        emailField = (FormEditText) findViewById(R.id.login_email);
        passwordField = (FormEditText) findViewById(R.id.login_password);
    }

    private void setButtonListeners() {
        ((Button) findViewById(R.id.login_button)).setOnClickListener(this);
        ((TextView) findViewById(R.id.register_button)).setOnClickListener(this);
        ((TextView) findViewById(R.id.recovery_button)).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Hidden for every button so the keyboard does not stay over the dialogs or the next
        // screen.
        hideKeyboard();
        switch (view.getId()) {
            case R.id.login_button:
                requestLogin();
                break;

            case R.id.register_button:
                // Register and recovery replace this screen: finish removes it from the back stack
                // instead of leaving it under the new one.
                startActivity(new Intent(this, RegisterActivity.class));
                finish();
                break;

            case R.id.recovery_button:
                startActivity(new Intent(this, RecoveryActivity.class));
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back leads to WelcomeActivity and closes this screen, instead of the default behaviour
        // of only finishing.
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    private void disableLoginButton() {
        (findViewById(R.id.login_button)).setEnabled(false);
    }

    private void enableLoginButton() {
        (findViewById(R.id.login_button)).setEnabled(true);
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean getRequestActive() {
        return requestActive;
    }

    public void setRequestActive(boolean requestActive) {
        this.requestActive = requestActive;
    }

    /**
     * Checks both fields so each one shows its own error; testValidity is placed before the && so
     * an earlier failure does not skip later fields. Focus ends on the last invalid field: with
     * both invalid, the password field asks for focus after the email field and keeps it.
     */
    private boolean validateInputs() {
        boolean result = true;
        FormEditText[] fields = new FormEditText[]{emailField, passwordField};

        for (FormEditText f : fields) {
            result = f.testValidity() && result;
            if (!f.testValidity()) {
                f.requestFocus();
            }
        }

        return result;
    }

    /**
     * Order matters here: the in-flight guard comes first, then the network check, then field
     * validation. The progress dialog and flag are set only after validation passes, so a rejected
     * form leaves no spinner up and the next tap still works.
     */
    private void requestLogin() {

        Logger.log(LOG_TAG, "requestLogin");

        if (getRequestActive()) {
            Logger.log(LOG_TAG, "getRequestActive() - " + getRequestActive());
            return;
        }

        // With no active network nothing is sent; the dialog's retry button calls requestLogin
        // again, which repeats every check from the top.
        if (!isNetworkAvailable()) {
            String message = getResources().getString(R.string.error_message_internet);
            String retryButton = getResources().getString(R.string.dialog_retry);
            showMessageDialog(message, retryButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestLogin();
                }
            });
            return;
        }

        if (validateInputs()) {

            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();
            // Device ID, platform and version come from AppUtils and go into the JSON body
            // together with the credentials.
            AppUtils appUtils = new AppUtils(getBaseContext());
            JSONObject params = ApiRequestBuilder.buildSignInRequest(email, password,
                    appUtils.getDeviceUniqueID(),
                    appUtils.getPlatform(),
                    appUtils.getVersion());

            showProgressDialog(getResources().getString(R.string.progress_dialog_loading));
            setRequestActive(true);

            Logger.log(LOG_TAG, "login params");

            // An anonymous subclass so getHeaders can add headers; body, URL and both listeners go
            // to the JsonObjectRequest constructor.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (
                            Request.Method.POST, AppUtils.getApiUrl(this, "/api/signin"), params,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Logger.log(LOG_TAG, "onSuccess");
                                    // Both are reset before parsing, so the dialogs below do not
                                    // appear under a spinner and a new tap can send again even if
                                    // parsing throws.
                                    dismissProgressDialog();
                                    setRequestActive(false);
                                    try {
                                        if (response.has("status")) {
                                            int status = response.getInt("status");

                                            Logger.log(LOG_TAG, "status - " + status);

                                            // Status 0 carries an error object and status 1
                                            // carries data; any other status value falls through
                                            // the switch and shows nothing.
                                            switch (status) {
                                                case 0:
                                                    // getJSONObject throws JSONException when error is
                                                    // missing or not an object; the catch below then
                                                    // shows the generic message.
                                                    JSONObject errorObject = response.getJSONObject("error");
                                                    String error = errorObject.toString();
                                                    handleError(error);
                                                    Logger.log(LOG_TAG, "error - " + error);
                                                    break;

                                                case 1:

                                                    // A missing or null data or token leads to the same
                                                    // generic error dialog, and TabActivity is not
                                                    // opened.
                                                    if (response.has("data") && !response.isNull("data")) {
                                                        JSONObject data = response.getJSONObject("data");

                                                        if (data.has("token") && !data.isNull("token")) {
                                                            JSONObject tokenObject = data.getJSONObject("token");
                                                            Gson gson = new GsonBuilder().serializeNulls().create();
                                                            String tokenJson = tokenObject.toString();
                                                            Token token = gson.fromJson(tokenJson, Token.class);
                                                            if (token != null) {
                                                                // The token is saved before the user is looked at,
                                                                // so when user is absent or null the login still
                                                                // succeeds on the token alone.
                                                                saveToken(token);

                                                                if (data.has("user") && !data.isNull("user")) {
                                                                    JSONObject userObject = data.getJSONObject("user");
                                                                    String userJson = userObject.toString();
                                                                    User user = gson.fromJson(userJson, User.class);
                                                                    Logger.log(LOG_TAG, userJson);
                                                                    if (user != null) {
                                                                        saveUser(user);
                                                                        // deleteAllUsers runs before addUser, so rows from
                                                                        // an earlier sign-in are removed before this user is
                                                                        // stored.
                                                                        UserDao userDao = new UserDao(LoginActivity.this);
                                                                        userDao.deleteAllUsers();
                                                                        userDao.addUser(user);
                                                                    }
                                                                }

                                                                // Reached with a parsed token whether or not a user
                                                                // object was present.
                                                                openTabActivity();
                                                            } else {
                                                                String message = getResources().getString(R.string.error_message);
                                                                String okButton = getResources().getString(R.string.dialog_ok);
                                                                showMessageDialog(message, okButton, null);
                                                            }
                                                        } else {
                                                            String message = getResources().getString(R.string.error_message);
                                                            String okButton = getResources().getString(R.string.dialog_ok);
                                                            showMessageDialog(message, okButton, null);
                                                        }
                                                    } else {
                                                        String message = getResources().getString(R.string.error_message);
                                                        String okButton = getResources().getString(R.string.dialog_ok);
                                                        showMessageDialog(message, okButton, null);
                                                    }
                                                    break;
                                            }
                                        } else {
                                            String message = getResources().getString(R.string.error_message);
                                            String okButton = getResources().getString(R.string.dialog_ok);
                                            showMessageDialog(message, okButton, null);
                                        }
                                    } catch (JSONException e) {
                                        Logger.log(LOG_TAG, "error - " + e.getMessage());
                                        String message = getResources().getString(R.string.error_message);
                                        String okButton = getString(R.string.dialog_ok);
                                        showMessageDialog(message, okButton, null);
                                    } catch (Exception e) {
                                        Logger.log(LOG_TAG, "error - " + e.getMessage());
                                        String message = getResources().getString(R.string.error_message);
                                        String okButton = getResources().getString(R.string.dialog_ok);
                                        showMessageDialog(message, okButton, null);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError errorResponse) {
                                    // Transport failures, timeouts and non-2xx HTTP replies arrive
                                    // here; the flag is cleared so the user can tap again.
                                    dismissProgressDialog();
                                    setRequestActive(false);
                                    String title = getResources().getString(R.string.error_message);
                                    String message = getResources().getString(R.string.error_message_desc);
                                    String okButton = getResources().getString(R.string.dialog_ok);
                                    showTitledDialog(title, message, okButton, null);
                                    if (errorResponse != null) {
                                        Logger.log(LOG_TAG, "error - message=" + errorResponse.getMessage());
                                        Logger.log(LOG_TAG, "error - errorResponse=" + errorResponse.toString());
                                    }
                                }
                            }
                    ) {
                @Override
                public Map<String, String> getHeaders() {
                    String useragent = null;

                    try {
                        useragent = params.get("user_agent").toString();
                    } catch (JSONException e) {

                    }

                    Logger.log(LOG_TAG, "requestLogin - userAgent" + useragent);

                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("useragent", useragent);
                    headers.put("Accept", "application/json");
                    return headers;

                }
            };

            // A 30000 ms timeout with 0 retries: the POST is sent once, and the error listener
            // runs after 30 seconds without a reply. The backoff multiplier has no effect when
            // there are no retries.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Volley delivers both listeners on the main thread, so they can touch views and
            // dialogs directly.
            VolleySingleton.getInstance(LoginActivity.this).addToRequestQueue(jsObjRequest);
        }
    }

    /**
     * finish keeps the login screen out of the back stack once the user is signed in.
     */
    public void openTabActivity() {
        startActivity(new Intent(this, TabActivity.class));
        finish();
    }

    /**
     * With nothing saved, an empty Token is returned rather than null; isTokenValid counts a null
     * expiry as invalid.
     */
    public Token loadSavedToken() {
        SharedPreferences sharedPreferences = getSharedPreferences("token_data", Context.MODE_PRIVATE);
        String savedTokenJson = sharedPreferences.getString("token_data_json", null);
        Gson gson = new GsonBuilder().serializeNulls().create();
        return (savedTokenJson == null) ? new Token() : gson.fromJson(savedTokenJson, Token.class);
    }

    /**
     * Serialises the whole Token to JSON under token_data_json in token_data, the same file and
     * key that loadSavedToken reads and LogoutActivity clears. apply makes the value visible in
     * memory at once and writes it to disk later.
     */
    public void saveToken(Token token) {
        SharedPreferences preferences = getSharedPreferences("token_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new GsonBuilder().serializeNulls().create();
        String savedTokenJson = gson.toJson(token);
        editor.putString("token_data_json", savedTokenJson);
        editor.apply();
    }

    /**
     * Stores the user JSON under user_data_json in user_data, the file that LogoutActivity clears.
     */
    public void saveUser(User user) {
        SharedPreferences preferences = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new GsonBuilder().serializeNulls().create();
        String savedUserJson = gson.toJson(user);
        editor.putString("user_data_json", savedUserJson);
        editor.apply();
    }

    /**
     * True only when expires parses as yyyy-MM-dd HH:mm:ss in UTC and lies after the current time.
     * A string one hour ahead of current UTC time gives a larger millisecond value and passes. A
     * string in another layout throws ParseException, and a null expiry skips parsing; in both
     * cases the result stays false.
     */
    private boolean isTokenValid(Token token) {

        boolean isValid = false;

        Date now = new Date();

        Date date;

        if (token.getExpires() != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The stored time is read as UTC whatever the device time zone is, then compared as
            // epoch milliseconds with now.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                date = sdf.parse(token.getExpires());
                long time = date.getTime();

                if (time > now.getTime()) isValid = true;

            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return isValid;
    }

    /**
     * Shows nothing when MyApplication reports the app as not visible or this activity is
     * finishing, since Volley callbacks can arrive after the user has left. A null listener makes
     * the button just close the dialog.
     */
    public final void showMessageDialog(String message, String positiveButton, DialogInterface.OnClickListener positiveClickListener) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(positiveButton, positiveClickListener).create();
            alertDialog.show();
        }
    }

    public final void showTitledDialog(String title, String message, String positiveButton, DialogInterface.OnClickListener positiveClickListener) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveButton, positiveClickListener).create();
            alertDialog.show();
        }
    }

    /**
     * Not cancelable: back and outside taps do not close it, so the user must pick one of the two
     * buttons.
     */
    public final void showConfirmDialog(String message, String positiveButton, String negativeButton, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(message).setCancelable(false)
                    .setPositiveButton(positiveButton, positiveClickListener)
                    .setNegativeButton(negativeButton, negativeClickListener)
                    .create();
            alertDialog.show();
        }
    }

    /**
     * Reuses one dialog: a second call only replaces the message, and show is skipped while it is
     * already on screen.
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

    public void dismissProgressDialog() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Turns a server error object into UI. The title comes from R.array.errors at index code minus
     * one: code 3 uses the third entry, while 0, negative codes or codes past the array end fall
     * back to error_message. Token errors become a long toast, a version error offers update or
     * close, a validation error adds the server description as the message, and any other code
     * shows only the title.
     */
    public void handleError(String error) {

        Logger.log(LOG_TAG, "onErrorResponse");

        if (error != null) {
            try {
                Gson gson = new GsonBuilder().serializeNulls().create();
                ErrorData errorData = gson.fromJson(error, ErrorData.class);
                if (errorData != null) {
                    String title;
                    String[] errors = getResources().getStringArray(R.array.errors);
                    int position = errorData.getCode() - 1;

                    if (errors != null && position >= 0 && position < errors.length && errors[position] != null) {
                        title = errors[position];
                    } else {
                        title = getResources().getString(R.string.error_message);
                    }

                    if (errorData.getCode() == Event.REQUEST_ERROR_TOKEN || errorData.getCode() == Event.REQUEST_ERROR_TOKEN_EXPIRED) {
                        Toast.makeText(this, title, Toast.LENGTH_LONG).show();
                    } else if (errorData.getCode() == Event.REQUEST_ERROR_VERSION) {
                        String updateButton = getResources().getString(R.string.dialog_update);
                        String closeButton = getResources().getString(R.string.dialog_close);
                        showConfirmDialog(title,
                                updateButton,
                                closeButton,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openStore();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Close ends this activity without signing in.
                                        finish();
                                    }
                                }
                        );
                    } else {
                        if (errorData.getCode() == Event.REQUEST_ERROR_VALID) {
                            showTitledDialog(title, errorData.getDescription(), getResources().getString(R.string.dialog_ok), null);
                        } else {
                            showMessageDialog(title, getResources().getString(R.string.dialog_ok), null);
                        }
                    }
                } else {
                    String message = getResources().getString(R.string.error_message);
                    String okButton = getResources().getString(R.string.dialog_ok);
                    showMessageDialog(message, okButton, null);
                }
            } catch (ClassCastException e) {
                // If parsing fails, the raw error JSON text itself becomes the dialog message.
                String okButton = getResources().getString(R.string.dialog_ok);
                showMessageDialog(error, okButton, null);
            } catch (Exception e) {
                String okButton = getResources().getString(R.string.dialog_ok);
                showMessageDialog(error, okButton, null);
            }
        } else {
            // A null error string gets a short toast instead of a dialog.
            String message = getResources().getString(R.string.error_message);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries the market: scheme for the store app first, and falls back to the store web page when
     * no app can handle that intent.
     */
    public void openStore() {
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * A connection that is still connecting counts as available, so a request may be sent while
     * the link comes up and then end in the error listener.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
