/*
 * Hosts the settings screen and runs its two profile calls: loading the signed-in user, and saving
 * a new name and code. Each public request method first asks getValidToken for the stored token,
 * which starts logout and returns null when the token is missing or expired. It then builds a body
 * with ApiRequestBuilder and passes it to sendUserRequest. That method queues a POST, shows one
 * reused progress dialog while it waits, and reports to the UserCallback through onSuccess with
 * the parsed user or through onError. Server errors go through handleErrorResponse, and every
 * dialog here is shown only while MyApplication reports a foreground activity and this one is not
 * finishing.
 */
package com.symelor.justhack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symelor.justhack.core.ApiRequestBuilder;
import com.symelor.justhack.core.AppUtils;
import com.symelor.justhack.core.ErrorData;
import com.symelor.justhack.core.Event;
import com.symelor.justhack.core.VolleySingleton;
import com.symelor.justhack.friend.SettingsFragment;
import com.symelor.justhack.model.Token;
import com.symelor.justhack.model.User;
import com.symelor.justhack.util.Logger;
import com.symelor.justhack.util.UserCallback;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts SettingsFragment and sends its profile requests: the signed-in user, and the update of
 * the name and pattern code.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Created on first use by showProgressDialog and reused for every later request, so this
     * activity owns at most one loading dialog.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Only on a fresh start: after a recreation the fragment manager restores the existing
        // SettingsFragment, and adding another would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new SettingsFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still in flight answers later; its dialog must not outlive this window.
        dismissProgressDialog();
    }

    /**
     * When getValidToken returns null, nothing is sent and callback is never called, because
     * logout has already started.
     */
    public void requestGetUser(UserCallback callback) {
        Token token = getValidToken();
        if (token != null) {
            AppUtils appUtils = new AppUtils(getBaseContext());
            sendUserRequest("/api/profile", ApiRequestBuilder.buildUserRequest("", token,
                    appUtils.getDeviceUniqueID(), appUtils.getPlatform(), appUtils.getVersion()), callback);
        }
    }

    /**
     * As in requestGetUser, a null token means no request and no callback.
     */
    public void requestUpdateUser(User user, String name, String code, UserCallback callback) {
        Token token = getValidToken();
        if (token != null) {
            AppUtils appUtils = new AppUtils(getBaseContext());
            // These keys become top-level body fields written after the common ones, so a key such
            // as token here would replace the common value.
            Map<String, String> profile = new HashMap<>();
            profile.put("name", name);
            profile.put("code", code);
            sendUserRequest("/api/profile/update", ApiRequestBuilder.buildUserInfoRequest("", token,
                    appUtils.getDeviceUniqueID(), appUtils.getPlatform(), appUtils.getVersion(), profile), callback);
        }
    }

    /**
     * Posts params to path and hands data.user of the answer to callback.
     */
    private void sendUserRequest(final String path, final JSONObject params, final UserCallback callback) {
        // With no connection nothing is sent, and the callback waits: Retry calls this method
        // again with the same path, params and callback. If the dialog cannot show because no
        // activity is in the foreground, the call ends with no callback.
        if (!isNetworkAvailable()) {
            showAlertDialog(getString(R.string.error_message_internet), getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendUserRequest(path, params, callback);
                }
            });
            return;
        }
        // Shown before the request is queued, so each listener below can close it when the answer
        // arrives.
        showProgressDialog(getString(R.string.progress_dialog_loading));
        Logger.debug(TAG, path + " params" + params.toString());

        // The URL comes from AppUtils.getApiUrl, so a stored server_url setting overrides the
        // built-in address.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, AppUtils.getApiUrl(this, path), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.debug(TAG, response.toString());
                        dismissProgressDialog();
                        try {
                            // Status 0 marks a failure that carries an error object; any other
                            // value is read as success. A missing status throws and lands in the
                            // catch below.
                            int status = response.getInt("status");
                            if (status == 0) {
                                handleErrorResponse(response.getJSONObject("error").toString());
                                callback.onError("Error");
                                return;
                            }
                            // A missing data or user key throws JSONException and ends in the
                            // catch below instead of in onSuccess.
                            JSONObject data = response.getJSONObject("data");
                            callback.onSuccess(new GsonBuilder().serializeNulls().create()
                                    .fromJson(data.getJSONObject("user").toString(), User.class));
                        } catch (JSONException e) {
                            // Reached for malformed answers; the caller gets onError and the user
                            // gets a generic alert.
                            Logger.debug(TAG, "error - " + e.getMessage());
                            callback.onError("Error");
                            showAlertDialog(getString(R.string.error_message), getString(R.string.dialog_ok), null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures, timeouts and HTTP error codes arrive here; the
                        // progress dialog is closed first, then the caller is told.
                        dismissProgressDialog();
                        callback.onError("Error");
                        showCustomDialog(getString(R.string.error_message), getString(R.string.error_message_desc), getString(R.string.dialog_ok));
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // The useragent header repeats the user_agent body field that ApiRequestBuilder
                // always sets; for version 1.0 on this platform it reads "JustHack/1.0 (android)".
                Map<String, String> headers = new HashMap<>();
                headers.put("useragent", params.optString("user_agent", null));
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        // A 30-second timeout with 0 retries, so each POST is sent once, and a slow answer ends in
        // onErrorResponse rather than in a repeated update.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley delivers the listeners on the main thread later, possibly after this activity has
        // finished, which is why onDestroy closes the dialog.
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * The stored token if it has not expired; otherwise logs out and returns null.
     */
    private Token getValidToken() {
        // A missing key gives a null token; its getExpires call then throws inside the try, so it
        // leads to logout just like an expired token.
        String json = getSharedPreferences("token_data", Context.MODE_PRIVATE).getString("token_data_json", null);
        Token token = json == null ? null : new Gson().fromJson(json, Token.class);
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The expiry text is read as UTC in this exact form; a value in another form makes
            // parse throw and is treated as expired.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The expiry must be strictly later than now: a token expiring in this very
            // millisecond counts as expired.
            if (dateFormat.parse(token.getExpires()).getTime() > System.currentTimeMillis()) {
                return token;
            }
        } catch (Exception e) {
            Logger.debug(TAG, "token not valid");
        }
        // Reached for a missing, unparsable or expired token; the toast is shown before logout
        // finishes this activity.
        Toast.makeText(this, getString(R.string.error_token_expired), Toast.LENGTH_SHORT).show();
        logout();
        return null;
    }

    /**
     * Hands the sign-out to LogoutActivity and finishes this screen; it runs both for a bad stored
     * token and when the server rejects the token.
     */
    public void logout() {
        startActivity(new Intent(this, LogoutActivity.class));
        finish();
    }

    /**
     * Titles the error from the errors array; 307/308 log out, 310 offers the store update.
     */
    public void handleErrorResponse(String jsonError) {
        ErrorData error = null;
        try {
            // A body that is not valid JSON for ErrorData, or a JSON null, leaves error null, and
            // the generic alert below is shown.
            error = new Gson().fromJson(jsonError, ErrorData.class);
        } catch (Exception e) {
            Logger.debug(TAG, "error - " + e.getMessage());
        }
        if (error == null) {
            showAlertDialog(getString(R.string.error_message), getString(R.string.dialog_ok), null);
            return;
        }
        String[] errors = getResources().getStringArray(R.array.errors);
        // Codes index R.array.errors from 1: code 1 takes errors[0], while code 0 or a code past
        // the array's end falls back to error_message.
        int pos = error.getCode() - 1;
        String errorMessage = pos >= 0 && pos < errors.length ? errors[pos] : getString(R.string.error_message);
        if (error.getCode() == Event.REQUEST_ERROR_TOKEN || error.getCode() == Event.REQUEST_ERROR_TOKEN_EXPIRED) {
            // A toast rather than a dialog, because logout finishes this activity right after, and
            // a dialog would not stay on screen.
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            logout();
        } else if (error.getCode() == Event.REQUEST_ERROR_VERSION) {
            if (MyApplication.isActivityVisible() && !isFinishing()) {
                // The dialog cannot be cancelled: the user must choose Update, which opens the
                // store and leaves this screen open, or Close, which finishes it.
                new AlertDialog.Builder(this).setMessage(errorMessage).setCancelable(false)
                        .setPositiveButton(getString(R.string.dialog_update), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openStore();
                            }
                        })
                        .setNegativeButton(getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
        } else if (error.getCode() == Event.REQUEST_ERROR_VALID) {
            // Only validation errors show the server's own description, under the mapped title.
            showCustomDialog(errorMessage, error.getDescription(), getString(R.string.dialog_ok));
        } else {
            showAlertDialog(errorMessage, getString(R.string.dialog_ok), null);
        }
    }

    public void openStore() {
        try {
            // The market scheme opens an installed store app; when no app handles it,
            // ActivityNotFoundException falls back to the store's web page in a browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    private boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A network that is still connecting counts as available, so a request may still fail and
        // end in onErrorResponse.
        return info != null && info.isConnectedOrConnecting();
    }

    public void showProgressDialog(String message) {
        // Skipped while no app activity is in the foreground or this one is finishing; in that
        // case nothing is shown for dismissProgressDialog to close.
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                // With cancelling off, back cannot close it; only the request listeners or
                // onDestroy do.
                progressDialog.setCancelable(false);
            }
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        // Does nothing before the first showProgressDialog has created the dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public final void showAlertDialog(String message, String buttonText, DialogInterface.OnClickListener listener) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            // listener may be null; the button then just closes the dialog.
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(buttonText, listener).show();
        }
    }

    public final void showCustomDialog(String title, String message, String buttonText) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(buttonText, null).show();
        }
    }
}
