/*
 * Hosts the account and user-detail fragments and runs the three server calls they need: fetching
 * the current user, requesting access to another user, and requesting a tip count. Each call
 * follows the same path. A per-call busy flag blocks duplicates, the token stored in
 * SharedPreferences is checked for expiry, and connectivity is checked. Then a JSON body is built
 * by ApiRequestBuilder, the shared progress dialog is shown and a Volley POST is queued. The
 * response handler clears the dialog and the flag, then either passes the User parsed from
 * data.user to the caller's UserCallback or routes a status-0 error object through
 * handleErrorResponse. Every dialog is shown only while MyApplication reports the activity
 * visible, a state this class feeds from onResume and onPause.
 */
package com.symelor.justhack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symelor.justhack.core.ApiRequestBuilder;
import com.symelor.justhack.core.AppUtils;
import com.symelor.justhack.core.ErrorData;
import com.symelor.justhack.core.Event;
import com.symelor.justhack.core.VolleySingleton;
import com.symelor.justhack.friend.AccountFragment;
import com.symelor.justhack.friend.UserDetailFragment;
import com.symelor.justhack.model.Token;
import com.symelor.justhack.model.User;
import com.symelor.justhack.util.Logger;
import com.symelor.justhack.util.UserCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragments reach the server only through the public request methods below. Each result comes back
 * asynchronously through a UserCallback, and onSuccess runs on the Volley response path.
 */
public class MainActivity extends AppCompatActivity {

    public static final String LOG_TAG = "MainActivity";

    /**
     * Key under which the launching intent passes the id of the user whose account is fetched.
     * onCreate reads it into userId.
     */
    public static final String EXTRA_USER_ID_KEY = "user_id_key";

    /**
     * Single progress dialog shared by all three requests. showProgressDialog creates it on first
     * use and only changes its message afterwards. dismissProgressDialog and onDestroy close it.
     */
    private ProgressDialog progressDialog;
    /**
     * Busy flags, one per request type. Each is set to true just before its request is queued and
     * reset to false at the start of both its success and error listeners. While a flag is true,
     * the matching request method returns at once without doing anything.
     */
    private boolean userAccountRequestActive = false;
    private boolean tipRequestActive = false;
    private boolean accessRequestActive = false;
    /**
     * Stays null when the activity is started without extras or without this key. The null is then
     * passed unchanged into the user-info request body.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras returns null for an intent started with no extras at all, hence the check
        // before reading the key.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getString(EXTRA_USER_ID_KEY);
        }
        setContentView(R.layout.activity_main);

        // The layout must be set first, because the fragment is placed into fragment_container
        // from that layout.
        showInitialFragment();
    }

    /**
     * Puts the AccountFragment into the container with a fixed string argument under its
     * EXTRA_KEY.
     */
    private void showInitialFragment() {
        Fragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        args.putString(AccountFragment.EXTRA_KEY, "test");
        fragment.setArguments(args);

// Add the fragment to the activity's FragmentManager.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // add rather than replace, and with no back-stack entry. Pressing back while this fragment
        // is showing therefore finishes the activity instead of emptying the container.
        transaction.add(R.id.fragment_container, fragment);
        transaction.commit();
    }

    /**
     * Opens the detail screen for one user by handing the fragment the user as a JSON string
     * argument, not as an object.
     */
    public void showUserFragment(User user) {
        Fragment fragment = new UserDetailFragment();
        // serializeNulls writes null fields as explicit JSON nulls, so the fragment receives every
        // field of User, even the empty ones.
        String userJson = new GsonBuilder().serializeNulls().create().toJson(user);
        Bundle args = new Bundle();
        args.putString(UserDetailFragment.EXTRA_USER, userJson);
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes the account fragment from the container. The back-stack entry added next
        // lets back bring it back.
        transaction.replace(R.id.fragment_container, fragment);
        // The null name means this entry can be popped only by position, as the plain back press
        // in onBackPressed does.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Pops the user detail back to the account; with nothing to pop, finishes.
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the activity visible. Each show*Dialog helper and showProgressDialog checks this
        // through MyApplication.isActivityVisible before showing anything.
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the activity hidden, so a response that arrives while paused shows no dialog. That
        // skipped dialog's button listener, including any finish() call it holds, then never runs.
        MyApplication.activityPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still in flight answers later; its dialog must not outlive this window.
        dismissProgressDialog();
    }

    /**
     * Fetches the account of userId from /api/user. The callback gets the parsed User only on
     * status 1 with a non-null data.user. Every other outcome shows a dialog whose OK button
     * finishes the activity, except the token and connectivity cases handled before the request.
     */
    public void requestGetUserAccount(final UserCallback callback) {
        Logger.log(LOG_TAG, "requestGetUserAccount");
        // A second call while one is in flight is dropped with only a log line, and its callback
        // is never invoked.
        if (isUserAccountRequestActive()) {
            Logger.log(LOG_TAG, "requestGetUserAccount isUserAccountRequestActive() - " + isUserAccountRequestActive());
            return;
        }

        // loadTokenData returns the stored token, or a fresh Token when nothing has been saved
        // yet. The expiry check that follows decides the fate of either.
        final Token tokenData = loadTokenData();
        // An expired or unreadable token ends the session locally, before any network traffic: a
        // short toast, then openLogoutScreen, which also finishes this activity.
        if (!isTokenValid(tokenData)) {
            Toast.makeText(this, getResources().getString(R.string.error_token_expired), Toast.LENGTH_SHORT).show();
            openLogoutScreen();
            return;
        }

        // Offline, the user gets a retry dialog whose button calls this method again with the same
        // callback. The busy flag is not set yet at this point, so the retry repeats every check,
        // including the token check.
        if (!isNetworkAvailable()) {
            showMessageDialog(getResources().getString(R.string.error_message_internet)
                    , getResources().getString(R.string.dialog_retry)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestGetUserAccount(callback);
                        }
                    });
            return;
        }
        // Device id, platform and app version are gathered for every request and go into the JSON
        // body built next.
        AppUtils appUtils = new AppUtils(getBaseContext());
        final String deviceId = appUtils.getDeviceUniqueID();
        final String platform = appUtils.getPlatform();
        final String appVersion = appUtils.getVersion();
        Logger.log(LOG_TAG, "requestGetUserAccount params" + " userId=" + userId);

        // The last argument is an empty map, so no extra fields are added beyond the user, token
        // and device data.
        final JSONObject params = ApiRequestBuilder.buildUserInfoRequest(
                userId,
                tokenData, deviceId, platform,
                appVersion, new HashMap<String, String>()
        );
        // The dialog and the flag are set only after all early returns. A rejected call therefore
        // leaves no spinner on screen and no flag stuck at true.
        showProgressDialog(getResources().getString(R.string.progress_dialog_loading));
        setUserAccountRequestActive(true);

        Logger.log(LOG_TAG, "requestGetUserAccount" + " params" + params.toString());
        // The params object is sent as the JSON body of the POST. The URL is the "/api/user" path
        // resolved by AppUtils.getApiUrl. Volley calls one of the two listeners below on the main
        // thread.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, AppUtils.getApiUrl(this, "/api/user"), params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.log(LOG_TAG, "onSuccess");
                        Logger.log(LOG_TAG, response.toString());
                        // The dialog and the flag are cleared before any parsing, so every branch
                        // below, including the exception handlers, leaves the activity ready for
                        // another request.
                        dismissProgressDialog();
                        setUserAccountRequestActive(false);
                        try {
                            // A body without "status" cannot be classified and gets the generic
                            // error dialog.
                            if (response.has("status")) {
                                int status = response.getInt("status");
                                Logger.log(LOG_TAG, response.toString());
                                Logger.log(LOG_TAG, "status - " + status);
                                // Only 0 and 1 are handled. Any other status matches no case, so
                                // nothing is shown and the callback is not called.
                                switch (status) {
                                    case 0:
                                        // getJSONObject throws JSONException when "error" is
                                        // missing or is not an object, and the catch below shows
                                        // the generic dialog for that case.
                                        JSONObject errorJsonObj = response.getJSONObject("error");
                                        String error = errorJsonObj.toString();
                                        // For the account request, error dialogs are made
                                        // non-cancelable where the handler supports it, and OK
                                        // closes the activity.
                                        handleErrorResponse(error, true, true);
                                        Logger.log(LOG_TAG, "error - " + error);
                                        break;
                                    case 1:
                                        // has() is also true for a key holding JSON null, so
                                        // isNull is needed to tell an empty data field from a real
                                        // object.
                                        if (response.has("data") && !response.isNull("data")) {

                                            // Expected success shape: status 1 with data.user
                                            // holding the user object. Any step missing leads to
                                            // the generic error dialog that finishes the activity.
                                            JSONObject dataObj = response.getJSONObject("data");
                                            Gson gson = new GsonBuilder().serializeNulls().create();
                                            if (dataObj.has("user") && !dataObj.isNull("user")) {
                                                JSONObject userJsonObj = dataObj.getJSONObject("user");
                                                String userJson = userJsonObj.toString();
                                                // Gson fills the User fields whose names match the
                                                // JSON keys. The null check below guards the path
                                                // where the conversion yields no object.
                                                User user = gson.fromJson(userJson, User.class);
                                                Logger.log(LOG_TAG, userJson);
                                                if (user != null) {
                                                    // The callback runs inside the try, so an exception
                                                    // thrown from onSuccess is caught by the handlers
                                                    // below and shown as the generic error dialog.
                                                    callback.onSuccess(user);
                                                } else {
                                                    showMessageDialog(getResources().getString(R.string.error_message),
                                                            getResources().getString(R.string.dialog_ok),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    finish();
                                                                }
                                                            });
                                                }
                                            } else {
                                                showMessageDialog(getResources().getString(R.string.error_message),
                                                        getResources().getString(R.string.dialog_ok),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                finish();
                                                            }
                                                        });
                                            }

                                        } else {
                                            showMessageDialog(getResources().getString(R.string.error_message),
                                                    getResources().getString(R.string.dialog_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            finish();
                                                        }
                                                    });
                                        }
                                        break;
                                }
                            } else {
                                showMessageDialog(getResources().getString(R.string.error_message),
                                        getResources().getString(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                            }
                        } catch (JSONException e) {
                            // Raised by getInt, getJSONObject and the other typed getters when a
                            // key is missing or has the wrong type.
                            Logger.log(LOG_TAG, "error - " + e.getMessage());
                            showMessageDialog(getResources().getString(R.string.error_message),
                                    getResources().getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });

                        } catch (Exception e) {
                            // Catches everything else in the handler, including Gson parse errors
                            // and exceptions thrown by the callback.
                            Logger.log(LOG_TAG, "error - " + e.getMessage());
                            showMessageDialog(getResources().getString(R.string.error_message),
                                    getResources().getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same reset as on success, so a failed request does not keep the busy
                        // flag set.
                        dismissProgressDialog();
                        setUserAccountRequestActive(false);
                        // For the account request, a transport failure ends the screen: OK
                        // finishes the activity.
                        showTitledMessageDialog(getResources().getString(R.string.error_message),
                                getResources().getString(R.string.error_message_desc),
                                getResources().getString(R.string.dialog_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                        // Logging only. The dialog above has already been requested whatever the
                        // error holds.
                        if (error != null) {
                            Logger.log(LOG_TAG, "error - " + "message=" + error.getMessage());
                            Logger.log(LOG_TAG, "error - " + "errorResponse=" + error.toString());
                        }

                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                String userAgent = null;
                // If params has no "user_agent" key, get throws JSONException. The empty catch
                // then leaves userAgent null, and the header is put with a null value.
                try {
                    userAgent = params.get("user_agent").toString();
                } catch (JSONException e) {

                }
                Logger.log(LOG_TAG, "request - " + "userAgent" + userAgent);
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("useragent", userAgent);
                // Asks the server for a JSON reply, which JsonObjectRequest then parses into the
                // JSONObject handed to onResponse.
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        //EXEC Timeout 30 s
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Requests access to payedUser at the given balance via /api/access. The flow matches
     * requestGetUserAccount, but the user id and code come from payedUser, not from the intent.
     * Error dialogs from handleErrorResponse are cancelable where the handler gives a choice. A
     * transport failure leaves the activity open.
     */
    public void requestAccess(final User payedUser, final int balance, final UserCallback callback) {
        Logger.log(LOG_TAG, "requestAccess");
        // Guarded by its own flag, so an access request can run at the same time as an account or
        // tip request.
        if (isAccessRequestActive()) {
            Logger.log(LOG_TAG, "requestAccess " + "isAccessRequestActive" + "() - " + isAccessRequestActive());
            return;
        }
        final Token tokenData = loadTokenData();

        // Same local expiry check as the account request: an invalid token leads to a toast and
        // the logout screen, with nothing sent.
        if (!isTokenValid(tokenData)) {
            Toast.makeText(this, getResources().getString(R.string.error_token_expired), Toast.LENGTH_SHORT).show();
            openLogoutScreen();
            return;
        }

        // The retry button resubmits with the same user, balance and callback.
        if (!isNetworkAvailable()) {
            showMessageDialog(getResources().getString(R.string.error_message_internet)
                    , getResources().getString(R.string.dialog_retry)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestAccess(payedUser, balance, callback);
                        }
                    });
            return;
        }
        AppUtils appUtils = new AppUtils(getBaseContext());
        final String deviceId = appUtils.getDeviceUniqueID();
        final String platform = appUtils.getPlatform();
        final String appVersion = appUtils.getVersion();

        // This local userId shadows the field, so the body carries the paid user's id, not the one
        // from the launching intent. payedUser must be non-null, or this line throws after the
        // token and network checks have passed.
        final String userId = payedUser.getUserId();
        final String userCode = payedUser.getCode();


        // The balance is sent as given, with no range check in this method.
        final JSONObject params = ApiRequestBuilder.buildBalanceRequest(
                userId, userCode, balance,
                tokenData, deviceId, platform,
                appVersion);
        // Shown only once validation has passed, and cleared first thing in both listeners.
        showProgressDialog(getResources().getString(R.string.progress_dialog_loading));
        setAccessRequestActive(true);

        Logger.log(LOG_TAG, "requestAccess" + " params" + params.toString());
        Logger.log(LOG_TAG, "requestAccess" + " params" + " userId=" + userId);
        Logger.log(LOG_TAG, "requestAccess" + " params" + " userCode=" + userCode);
        Logger.log(LOG_TAG, "requestAccess" + " params" + " userBalance=" + balance);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, AppUtils.getApiUrl(this, "/api/access"), params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.log(LOG_TAG, "onSuccess");
                        Logger.log(LOG_TAG, response.toString());
                        // Resets state before parsing, for the same reason as in the account
                        // request.
                        dismissProgressDialog();
                        setAccessRequestActive(false);
                        try {
                            if (response.has("status")) {
                                int status = response.getInt("status");
                                Logger.log(LOG_TAG, response.toString());
                                Logger.log(LOG_TAG, "status - " + status);
                                switch (status) {
                                    case 0:
                                        JSONObject errorJsonObj = response.getJSONObject("error");
                                        String error = errorJsonObj.toString();
                                        // Passing false makes the balance-small and user-not-found
                                        // dialogs cancelable. Passing true still makes OK finish
                                        // the activity for balance-small.
                                        handleErrorResponse(error, false, true);
                                        Logger.log(LOG_TAG, "error - " + error);
                                        break;
                                    case 1:
                                        // Same success shape as the account request: status 1,
                                        // then data.user. Each missing piece falls back to the
                                        // generic dialog that finishes the activity.
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONObject dataObj = response.getJSONObject("data");
                                            Gson gson = new GsonBuilder().serializeNulls().create();
                                            if (dataObj.has("user") && !dataObj.isNull("user")) {
                                                JSONObject userJsonObj = dataObj.getJSONObject("user");
                                                String userJson = userJsonObj.toString();
                                                User user = gson.fromJson(userJson, User.class);
                                                Logger.log(LOG_TAG, userJson);
                                                if (user != null) {
                                                    // As with the account request, onSuccess runs inside
                                                    // the try, so an exception from the callback ends in
                                                    // the generic error dialog.
                                                    callback.onSuccess(user);
                                                } else {
                                                    showMessageDialog(getResources().getString(R.string.error_message),
                                                            getResources().getString(R.string.dialog_ok),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    finish();
                                                                }
                                                            });
                                                }
                                            } else {
                                                showMessageDialog(getResources().getString(R.string.error_message),
                                                        getResources().getString(R.string.dialog_ok),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                finish();
                                                            }
                                                        });
                                            }

                                        } else {
                                            showMessageDialog(getResources().getString(R.string.error_message),
                                                    getResources().getString(R.string.dialog_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            finish();
                                                        }
                                                    });
                                        }
                                        break;
                                }
                            } else {
                                showMessageDialog(getResources().getString(R.string.error_message),
                                        getResources().getString(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                            }
                        } catch (JSONException e) {
                            Logger.log(LOG_TAG, "error - " + e.getMessage());
                            showMessageDialog(getResources().getString(R.string.error_message),
                                    getResources().getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });

                        } catch (Exception e) {
                            // Catches Gson parse errors and exceptions thrown by the callback.
                            Logger.log(LOG_TAG, "error - " + e.getMessage());
                            showMessageDialog(getResources().getString(R.string.error_message),
                                    getResources().getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        setAccessRequestActive(false);
                        // Unlike the account request, OK here only closes the dialog, so the user
                        // stays on the current screen and can try again.
                        showTitledMessageDialog(getResources().getString(R.string.error_message),
                                getResources().getString(R.string.error_message_desc),
                                getResources().getString(R.string.dialog_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        if (error != null) {
                            Logger.log(LOG_TAG, "error - " + "message=" + error.getMessage());
                            Logger.log(LOG_TAG, "error - " + "errorResponse=" + error.toString());
                        }

                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                String userAgent = null;
                try {
                    userAgent = params.get("user_agent").toString();
                } catch (JSONException e) {

                }
                Logger.log(LOG_TAG, "request - " + "userAgent" + userAgent);
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("useragent", userAgent);
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        //EXEC Timeout 30 s
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Requests a tip for payedUser with the given balance via /api/tip. The flow matches
     * requestAccess, but every fallback dialog has an empty OK handler, so a failed tip request
     * leaves the activity open. The exception is the handleErrorResponse paths that still finish
     * on their own.
     */
    public void requestGetTip(final User payedUser, final int balance, final UserCallback callback) {
        Logger.log(LOG_TAG, "requestGetTip");

        // Guarded by its own flag, independent of the access and account flags.
        if (isTipRequestActive()) {
            Logger.log(LOG_TAG, "requestGetTip " + "isTipRequestActive" + "() - " + isTipRequestActive());
            return;
        }

        final Token tokenData = loadTokenData();

        if (!isTokenValid(tokenData)) {
            Toast.makeText(this, getResources().getString(R.string.error_token_expired), Toast.LENGTH_SHORT).show();
            openLogoutScreen();
            return;
        }

        if (!isNetworkAvailable()) {
            showMessageDialog(getResources().getString(R.string.error_message_internet)
                    , getResources().getString(R.string.dialog_retry)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestGetTip(payedUser, balance, callback);
                        }
                    });
            return;
        }
        AppUtils appUtils = new AppUtils(getBaseContext());
        final String deviceId = appUtils.getDeviceUniqueID();
        final String platform = appUtils.getPlatform();
        final String appVersion = appUtils.getVersion();

        // This local userId shadows the field, so the paid user's id is the one sent. The user
        // code is read only for logging and is not part of the tip request body.
        final String userId = payedUser.getUserId();
        final String userCode = payedUser.getCode();

        // buildCountRequest takes the user id, token, balance and device data. No user code is
        // passed.
        final JSONObject params = ApiRequestBuilder.buildCountRequest(
                userId, tokenData, balance, deviceId,
                platform, appVersion);
        showProgressDialog(getResources().getString(R.string.progress_dialog_loading));
        setTipRequestActive(true);

        Logger.log(LOG_TAG, "requestGetTip" + " params" + params.toString());
        Logger.log(LOG_TAG, "requestGetTip" + " params" + " userId=" + userId);
        Logger.log(LOG_TAG, "requestGetTip" + " params" + " userCode" + userCode);


        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, AppUtils.getApiUrl(this, "/api/tip"), params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.log(LOG_TAG, "requestGetTip" + " onSuccess");
                        Logger.log(LOG_TAG, response.toString());
                        dismissProgressDialog();
                        // Reset before parsing, so any later failure still allows a new tip
                        // request.
                        setTipRequestActive(false);
                        try {
                            if (response.has("status")) {
                                int status = response.getInt("status");
                                Logger.log(LOG_TAG, response.toString());
                                Logger.log(LOG_TAG, "requestGetTip" + " status - " + status);
                                switch (status) {
                                    case 0:
                                        JSONObject errorJsonObj = response.getJSONObject("error");
                                        String error = errorJsonObj.toString();
                                        // Arguments true and false: the balance-small and
                                        // user-not-found dialogs are non-cancelable, and OK on
                                        // balance-small keeps the activity open. Other error
                                        // codes, such as user-not-found or access-denied, still
                                        // finish the activity on OK, because their handlers ignore
                                        // closeOnOK.
                                        handleErrorResponse(error, true, false);
                                        Logger.log(LOG_TAG, "error - " + error);
                                        break;
                                    case 1:
                                        // Same success shape as the other requests. A missing data
                                        // or data.user only shows a dialog here and does not close
                                        // the screen.
                                        if (response.has("data") && !response.isNull("data")) {

                                            JSONObject dataObj = response.getJSONObject("data");
                                            Gson gson = new GsonBuilder().serializeNulls().create();
                                            if (dataObj.has("user") && !dataObj.isNull("user")) {
                                                JSONObject userJsonObj = dataObj.getJSONObject("user");
                                                String userJson = userJsonObj.toString();
                                                User user = gson.fromJson(userJson, User.class);
                                                Logger.log(LOG_TAG, userJson);
                                                if (user != null) {
                                                    callback.onSuccess(user);
                                                } else {
                                                    // Both the null-user dialog and the others below
                                                    // only inform the user. Their OK handlers are empty,
                                                    // so the activity stays.
                                                    showMessageDialog(getResources().getString(R.string.error_message),
                                                            getResources().getString(R.string.dialog_ok),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {

                                                                }
                                                            });
                                                }
                                            } else {
                                                showMessageDialog(getResources().getString(R.string.error_message),
                                                        getResources().getString(R.string.dialog_ok),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                            }
                                                        });
                                            }

                                        } else {
                                            showMessageDialog(getResources().getString(R.string.error_message),
                                                    getResources().getString(R.string.dialog_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    });
                                        }
                                        break;
                                }
                            } else {
                                showMessageDialog(getResources().getString(R.string.error_message),
                                        getResources().getString(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                            }
                        } catch (JSONException e) {
                            Logger.log(LOG_TAG, "error - " + e.getMessage());
                            showMessageDialog(getResources().getString(R.string.error_message),
                                    getResources().getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });

                        } catch (Exception e) {
                            // Also catches exceptions thrown by callback.onSuccess, since the
                            // callback runs inside the try.
                            Logger.log(LOG_TAG, "error - " + e.getMessage());
                            showMessageDialog(getResources().getString(R.string.error_message),
                                    getResources().getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        setTipRequestActive(false);
                        // As with requestAccess, a transport failure is reported without closing
                        // the activity.
                        showTitledMessageDialog(getResources().getString(R.string.error_message),
                                getResources().getString(R.string.error_message_desc),
                                getResources().getString(R.string.dialog_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        if (error != null) {
                            Logger.log(LOG_TAG, "error - " + "message=" + error.getMessage());
                            Logger.log(LOG_TAG, "error - " + "errorResponse=" + error.toString());
                        }

                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                String userAgent = null;
                try {
                    userAgent = params.get("user_agent").toString();
                } catch (JSONException e) {

                }
                Logger.log(LOG_TAG, "requestGetTip" + " - " + "userAgent" + userAgent);
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("useragent", userAgent);
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        //EXEC Timeout 30 s
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * The busy flags are public, so fragments can read or set them. Setting one to true from
     * outside blocks that request type until something resets it.
     */
    public boolean isUserAccountRequestActive() {
        return userAccountRequestActive;
    }

    public void setUserAccountRequestActive(boolean userAccountRequestActive) {
        this.userAccountRequestActive = userAccountRequestActive;
    }

    /**
     * Read by requestGetTip's guard. Its only reset in this class comes from the tip listeners.
     */
    public boolean isTipRequestActive() {
        return tipRequestActive;
    }

    public void setTipRequestActive(boolean tipRequestActive) {
        this.tipRequestActive = tipRequestActive;
    }

    /**
     * Read by requestAccess's guard. Its only reset in this class comes from the access listeners.
     */
    public boolean isAccessRequestActive() {
        return accessRequestActive;
    }

    public void setAccessRequestActive(boolean accessRequestActive) {
        this.accessRequestActive = accessRequestActive;
    }

    /**
     * Checks only that some network is up or coming up, not that the server can be reached. A
     * request can still fail and end in the error listener.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // isConnectedOrConnecting also returns true while a connection is still being set up, so
        // this check passes before the link is fully usable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Shows the shared spinner, or changes its text if it is already up. When the activity is
     * hidden or finishing, nothing is shown, but the caller still sets its busy flag, and the
     * listener clears it later.
     */
    public void showProgressDialog(String message) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                // Non-cancelable, so back cannot dismiss the spinner. It goes away only through
                // dismissProgressDialog.
                progressDialog.setCancelable(false);
            }
            progressDialog.setMessage(message);
            // Showing an already visible dialog again is avoided, so a second request only
            // replaces the message.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Closes the spinner if it was ever created, whether it is showing or not. Before the first
     * showProgressDialog this does nothing.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Untitled dialog with one button. It is cancelable by default, so closing it with back or an
     * outside tap skips the listener, along with any finish() call the listener holds.
     */
    public final void showMessageDialog(String message, String positiveButton, DialogInterface.OnClickListener onClickListener) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setPositiveButton(positiveButton, onClickListener);
            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    /**
     * Same as showMessageDialog with a title added. Still cancelable, so the listener runs only
     * when the button is pressed.
     */
    public final void showTitledMessageDialog(String title, String message, String positiveButton, DialogInterface.OnClickListener onClickListener) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveButton, onClickListener);
            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    /**
     * Non-cancelable two-button dialog: the user must pick one, so exactly one of the two
     * listeners runs.
     */
    public final void showTwoButtonDialog(String message, String positiveButtonText, String negativeButtonText,
                                          DialogInterface.OnClickListener positiveButtonClickListener, DialogInterface.OnClickListener negativeButtonClickListener) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message).setCancelable(false)
                    .setPositiveButton(positiveButtonText, positiveButtonClickListener)
                    .setNegativeButton(negativeButtonText, negativeButtonClickListener);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Non-cancelable, so pressing the single button is the only way for the user to close it, and
     * the listener always runs when it is closed that way.
     */
    public final void showNonCancelableDialog(String message, String buttonText, DialogInterface.OnClickListener onClickListener) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message).setCancelable(false)
                    .setPositiveButton(buttonText, onClickListener);
            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    /**
     * Titled version of showNonCancelableDialog, used by handleErrorResponse when the caller asks
     * for non-cancelable error dialogs.
     */
    public final void showTitledNonCancelableDialog(String title, String message, String buttonText, DialogInterface.OnClickListener onClickListener) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(buttonText, onClickListener);
            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    /**
     * Turns the server's error object, passed as a JSON string, into an ErrorData and reacts by
     * code. Token codes lead to the logout screen, the version code offers an update, and the
     * other known codes and the default show a dialog. dialogNonCancelable picks the dialog kind
     * only for balance-small and user-not-found. closeOnOK matters only for balance-small. Every
     * other branch finishes on OK regardless.
     */
    public void handleErrorResponse(String error, boolean dialogNonCancelable, final boolean closeOnOK) {
        Logger.log(LOG_TAG, "onErrorResponse");
        if (error != null) {
            try {
                Gson gson = new GsonBuilder().serializeNulls().create();

                // A malformed string makes Gson throw, and the generic catch below then shows the
                // raw string as the message.
                ErrorData errorData = gson.fromJson(error, ErrorData.class);

                Logger.log(LOG_TAG, "onErrorResponse" + " error - " + gson.toJson(errorData));

                if (errorData != null) {
                    // The errors array holds one message per server code, starting at code 1.
                    String[] errors = getResources().getStringArray(R.array.errors);

                    // The code is 1-based. Code 1 reads errors[0], and code 3 reads errors[2]. A
                    // code of 0 or below, a code past the array end (code 6 with 5 entries), or a
                    // null entry falls back to the generic error_message.
                    String errorText = (errors != null) &&
                            ((errorData.getCode() - 1) >= 0) &&
                            ((errorData.getCode() - 1) < errors.length) &&
                            (errors[errorData.getCode() - 1] != null) ? errors[errorData.getCode() - 1] :
                            getResources().getString(R.string.error_message);
                    Logger.log(LOG_TAG, "onErrorResponse" + " error.getCode()- " + errorData.getCode());
                    // Both token errors end the session with a long toast and the logout screen.
                    // No dialog is shown, so neither flag argument matters here.
                    if (errorData.getCode() == Event.REQUEST_ERROR_TOKEN ||
                            errorData.getCode() == Event.REQUEST_ERROR_TOKEN_EXPIRED) {
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                        openLogoutScreen();
                    } else if (errorData.getCode() == Event.REQUEST_ERROR_VERSION) {
                        // Update opens the store page and leaves this activity running underneath.
                        // Close finishes the activity. The dialog is non-cancelable, so one of the
                        // two always runs.
                        showTwoButtonDialog(errorText, getResources().getString(R.string.dialog_update),
                                getResources().getString(R.string.dialog_close),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openAppStorePage();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                    } else if (errorData.getCode() == Event.REQUEST_ERROR_VALID) {
                        // Uses the mapped text as the title and the server's description as the
                        // body.
                        showTitledMessageDialog(errorText
                                , errorData.getDescription()
                                , getResources().getString(R.string.dialog_ok)
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                    } else if (errorData.getCode() == Event.REQUEST_ERROR_BALANCE_SMALL) {
                        // Example: requestGetUserAccount passes true and true, so a non-cancelable
                        // dialog appears and OK finishes the activity. requestGetTip passes true
                        // and false, so the same dialog appears but OK leaves the activity open.
                        if (dialogNonCancelable) {
                            showTitledNonCancelableDialog(errorText
                                    , getResources().getString(R.string.error_commission_text)
                                    , getResources().getString(R.string.dialog_ok)
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (closeOnOK) finish();
                                        }
                                    });
                        } else {
                            showTitledMessageDialog(errorText
                                    , getResources().getString(R.string.error_commission_text)
                                    , getResources().getString(R.string.dialog_ok)
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (closeOnOK) finish();
                                        }
                                    });
                        }
                    } else if (errorData.getCode() == Event.REQUEST_ERROR_USER_NOT_FOUND) {
                        // This branch ignores closeOnOK. OK finishes the activity for every
                        // caller, and only the cancelable choice varies.
                        if (dialogNonCancelable) {
                            showTitledNonCancelableDialog(errorText
                                    , getResources().getString(R.string.user_not_found)
                                    , getResources().getString(R.string.dialog_ok)
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        } else {
                            showTitledMessageDialog(errorText
                                    , getResources().getString(R.string.user_not_found)
                                    , getResources().getString(R.string.dialog_ok)
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        }
                    } else if (errorData.getCode() == Event.REQUEST_ERROR_USER_ACCESS_DENIED) {
                        // Always cancelable and always finishes on OK, whatever the flags say.
                        showTitledMessageDialog(errorText
                                , getResources().getString(R.string.user_access_denied)
                                , getResources().getString(R.string.dialog_ok)
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                    } else {
                        // Codes that match no branch show only the mapped text, or the generic
                        // message when the code is out of the array's range.
                        showMessageDialog(errorText
                                , getResources().getString(R.string.dialog_ok)
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                    }
                } else {
                    // Reached when Gson yields null, such as for an empty or JSON-null error
                    // string.
                    showMessageDialog(getResources().getString(R.string.error_message)
                            , getResources().getString(R.string.dialog_ok)
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                }
            } catch (ClassCastException e) {

                showMessageDialog(error
                        , getResources().getString(R.string.dialog_ok)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
            } catch (Exception e) {

                // Catches Gson syntax errors and any resource or dialog failure, and falls back to
                // showing the raw string.
                showMessageDialog(error
                        , getResources().getString(R.string.dialog_ok)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
            }
        } else {
            // A null error gets only a short toast and the activity stays open. The callers in
            // this class always pass a non-null string.
            Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }

    public void openAppStorePage() {
        String packageName = this.getPackageName();
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            startActivity(marketIntent);
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Stores the token as JSON under "token_data_json" in the private "token_data" file.
     * loadTokenData reads exactly these two names back. apply writes in the background, so a read
     * right after it sees the new value in memory.
     */
    public void saveTokenData(Token tokenData) {
        SharedPreferences.Editor editor = getSharedPreferences("token_data", MODE_PRIVATE).edit();
        Gson gson = new GsonBuilder().serializeNulls().create();
        String tokenDataJson = gson.toJson(tokenData);
        editor.putString("token_data_json", tokenDataJson);
        editor.apply();
    }

    /**
     * Stores the user as JSON under "user_data_json" in the private "user_data" file, with nulls
     * kept. The write is applied asynchronously like the token.
     */
    public void saveUserData(User userData) {
        SharedPreferences.Editor editor = getSharedPreferences("user_data", MODE_PRIVATE).edit();
        Gson gson = new GsonBuilder().serializeNulls().create();
        String userDataJsom = gson.toJson(userData);
        editor.putString("user_data_json", userDataJsom);
        editor.apply();
    }

    /**
     * Returns the saved token, or a new empty Token when none has been saved. The result is always
     * read fresh from preferences, so a token saved with saveTokenData is used by the next
     * request.
     */
    public Token loadTokenData() {
        Token tokenData = null;
        SharedPreferences preferences = getSharedPreferences("token_data", MODE_PRIVATE);
        // Holds the raw JSON written by saveTokenData, or null when the key was never written.
        String itemFavouriteJson = preferences.getString("token_data_json", null);
        Gson gson = new GsonBuilder().serializeNulls().create();
        Logger.log(LOG_TAG, "-------------------------------------------------------");
        // The stored token is a credential, so only its presence is logged.
        Logger.log(LOG_TAG, "token data present=" + (itemFavouriteJson != null));
        Logger.log(LOG_TAG, "-------------------------------------------------------");
        // Falling back to a new Token keeps a missing preference from reaching isTokenValid as a
        // null reference from this branch.
        if (itemFavouriteJson != null) {
            tokenData = gson.fromJson(itemFavouriteJson, Token.class);
        } else {
            tokenData = new Token();
        }
        return tokenData;
    }

    /**
     * A token is valid only if its expiry string parses as "yyyy-MM-dd HH:mm:ss" in UTC and lies
     * strictly after the current time. A null expiry, a parse failure or any other exception
     * leaves the result false. tokenData itself must be non-null, since it is dereferenced in the
     * log line.
     */
    private boolean isTokenValid(Token tokenData) {
        boolean valid = false;
        Logger.log(LOG_TAG, "isTokenValid");
        Logger.log(LOG_TAG, "isTokenValid" + " token.getExpires()=" + tokenData.getExpires());
        Date date = new Date();
        if (tokenData.getExpires() != null) {
            // The expiry is read as UTC whatever the device time zone is, and then compared with
            // the current instant in milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // parse reads from the start of the string, so a value in another layout throws
                // ParseException and the token counts as expired.
                Date date1 = sdf.parse(tokenData.getExpires());
                Logger.log(LOG_TAG, "isTokenValid" + " date=" + date1.getTime());
                // A strict comparison: an expiry equal to the current millisecond already counts
                // as expired, and only a later instant makes the token valid.
                if (date1.getTime() > date.getTime()){
                    valid = true;
                }
            } catch (ParseException e) {
                // Parse errors are only printed. valid stays false, which sends the caller to the
                // logout screen.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return valid;
    }

    /**
     * Starts LogoutActivity and finishes this one, so back from the logout screen does not return
     * here. Called for locally expired tokens and for the server's token error codes.
     */
    public void openLogoutScreen() {
        Intent intent = new Intent(this, LogoutActivity.class);
        startActivity(intent);
        finish();
    }
}
