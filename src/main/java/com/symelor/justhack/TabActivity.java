/*
 * Runs the five-tab main screen and the server requests its fragments need. Each request method
 * skips while its in-flight flag is set, logs out on an expired token, offers a retry dialog when
 * offline, then POSTs an ApiRequestBuilder body through the shared Volley queue and reports to the
 * caller's callback. Server error objects go to handleErrorResponse, which maps codes to messages
 * and may log out, prompt an update or finish. Dialogs appear only while MyApplication reports the
 * activity visible. A completed Unity Ads video triggers the bonus request, whose result reaches
 * the listener set by setRewardedVideoListener.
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
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.symelor.justhack.core.ApiRequestBuilder;
import com.symelor.justhack.core.AppUtils;
import com.symelor.justhack.core.ErrorData;
import com.symelor.justhack.core.Event;
import com.symelor.justhack.core.Hashing;
import com.symelor.justhack.core.VolleySingleton;
import com.symelor.justhack.db.UserDao;
import com.symelor.justhack.friend.FriendFragment;
import com.symelor.justhack.friend.HistoryFragment;
import com.symelor.justhack.friend.ProfileFragment;
import com.symelor.justhack.friend.UserFragment;
import com.symelor.justhack.friend.SearchFragment;
import com.symelor.justhack.model.History;
import com.symelor.justhack.model.Token;
import com.symelor.justhack.model.User;
import com.symelor.justhack.util.BonusCallback;
import com.symelor.justhack.util.CodeDecryptor;
import com.symelor.justhack.util.HistoryCallback;
import com.symelor.justhack.util.Logger;
import com.symelor.justhack.util.RandomUsersCallback;
import com.symelor.justhack.util.TabPagerAdapter;
import com.symelor.justhack.util.UserCallback;
import com.symelor.justhack.util.UsersCallback;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.misc.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragments reach the server through the public request methods here and pass in callbacks.
 * Because the activity owns the request flags, dialogs and token checks, every tab shares one view
 * of what is in flight and one logout path.
 */
public class TabActivity extends AppCompatActivity {

    public final static String TAG = "MainActivity";
    public static final int REQUEST_CODE_SETTINGS = 10010;
    public static final int REQUEST_CODE_BILLING = 10020;

    // request
    private boolean profileRequestActive = false;
    /**
     * Each flag guards one request method against a second concurrent call. A method sets its flag
     * just before enqueuing and clears it first thing in both the success and the error listener.
     * A call made while the flag is true returns at once and never invokes the caller's callback,
     * so callers must tolerate silence.
     */
    private boolean usersRequestActive = false;
    /**
     * Shared by requestGetUsers and requestGetRating, so only one of those two can be in flight at
     * a time; a rating call made while a users call is pending is dropped.
     */
    private boolean ratingRequestActive = false;
    private boolean friendsRequestActive = false;
    private boolean historyRequestActive = false;
    private boolean friendshipRequestActive = false;
    private boolean bonusRequestActive = false;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private User user;
    /**
     * Created once in setupViewPager and handed to the pager adapter; these references stay tied
     * to the instances the adapter received.
     */
    private ProfileFragment profileFragment;
    private UserFragment ratingFragment;
    private HistoryFragment historyFragment;
    private FriendFragment friendFragment;
    private SearchFragment searchFragment;

    /**
     * Cancelable spinner used around the bonus request; created lazily by showLoadingDialog and
     * reused, and dismissed from the bonus listeners and onDestroy.
     */
    private ProgressDialog loadingDialog;
    /**
     * Non-cancelable spinner kept apart from loadingDialog so the two can be shown and dismissed
     * independently; also created lazily and reused.
     */
    private ProgressDialog progressDialog;

    /**
     * Receives the outcome of every bonus request started from the ad flow; stays null until
     * setRewardedVideoListener is called, in which case bonus results are only logged.
     */
    private BonusCallback rewardedVideoListener;


    /**
     * Builds the tab layout, wires tabs to pages, fills the pager and finally starts the ad SDK,
     * so ads are initialised only after the UI exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tab_without_icon);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps three pages on each side of the current one alive, so with five tabs most switches
        // reuse an existing fragment view instead of rebuilding it.
        viewPager.setOffscreenPageLimit(3);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);

        // Links tab headers to pager pages so tapping a tab selects the page and swiping moves the
        // tab indicator; titles come from the adapter filled below.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            // Positions here follow the adapter order set in setupViewPager: 0 search, 1 profile,
            // 2 rating, 3 friends, 4 history.
            @Override
            public void onPageSelected(int position) {
                // Jumps to the chosen page without the sliding animation, so a tab tap that skips
                // several pages lands directly.
                viewPager.setCurrentItem(position, false);
                switch (position) {
                    case 0:
                        Logger.debug(TAG, "onPageSelected searchFragment.update()");
                        break;
                    case 1:
                        Logger.debug(TAG, "onPageSelected profileFragment.update()");
                        break;
                    case 2:
                        Logger.debug(TAG, "onPageSelected ratingFragment.update()");
                        break;
                    case 3:
                        Logger.debug(TAG, "onPageSelected friendFragment.update()");
                        break;
                    case 4:
                        Logger.debug(TAG, "onPageSelected historyFragment.update()");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Runs after the page listener is attached, so selection changes caused by setting the
        // adapter also pass through the listener.
        setupViewPager(viewPager);

        // Ad initialisation is last, giving the listener an activity whose pager and fragments
        // already exist when SDK callbacks arrive.
        initAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    /**
     * Logout leaves this screen via logout(), search opens a separate activity, and any other item
     * falls back to the framework so built-in items keep working.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_logout:
                logout();
                result = true;
                break;
            case R.id.action_search:
                startActivity(new Intent(this, SearchActivity.class));
                result = true;
                break;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records that this screen is in front; the dialog helpers read
        // MyApplication.isActivityVisible() before showing anything, so this call must stay paired
        // with activityPaused.
        MyApplication.activityResumed();
        Logger.debug(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the screen as hidden so responses arriving while paused skip dialogs instead of
        // attaching them to a window the user cannot see.
        MyApplication.activityPaused();
        Logger.debug(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        // A bonus request still in flight answers later; its dialog must not outlive this window.
        dismissLoadingDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug(TAG, "onStop");
    }

    /**
     * Results from launched activities are only logged here; no request code is dispatched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "TabActivity onActivityResult");
        Logger.debug(TAG, "requestCode = " + requestCode + ", resultCode = " + resultCode);
    }

    /**
     * Creates one instance of each tab fragment, registers them with titles from resources and
     * attaches the adapter; called once from onCreate.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        profileFragment = new ProfileFragment();
        ratingFragment = new UserFragment();
        searchFragment = new SearchFragment();
        friendFragment = new FriendFragment();
        historyFragment = new HistoryFragment();

        // Registration order fixes each tab's position: search 0, profile 1, rating 2, friends 3,
        // history 4. Changing it shifts the indexes that onPageSelected switches on.
        adapter.addFragment(searchFragment, getResources().getString(R.string.search_fragment));
        adapter.addFragment(profileFragment, getResources().getString(R.string.profile_fragment));
        adapter.addFragment(ratingFragment, getResources().getString(R.string.rating_fragment));
        adapter.addFragment(friendFragment, getResources().getString(R.string.friend_fragment));
        adapter.addFragment(historyFragment, getResources().getString(R.string.history_fragment));
        viewPager.setAdapter(adapter);
    }

    /**
     * Loads the signed-in user's profile. On status 1 with a data.user object, Gson turns it into
     * a User for callback.onSuccess; every other outcome calls onError and usually shows a dialog.
     * If the user object is missing or unparsable the dialog's OK button closes the activity.
     */
    public void requestGetProfile(final UserCallback callback) {
        Logger.debug(TAG, "requestGetProfile");

        // A repeated call during a pending profile load is dropped here, leaving the second
        // caller's callback uncalled.
        if (isProfileRequestActive()) {
            Logger.debug(TAG, "requestGetProfile getRequestActive() - " + isProfileRequestActive());
            return;
        }

        final Token token = getToken();

        // An expired or unreadable token ends the session before any network use: a toast explains
        // it and logout() replaces this activity.
        if (!isTokenValid(token)) {
            Toast.makeText(this, getResources().getString(R.string.error_token_expired), Toast.LENGTH_SHORT).show();
            logout();
            return;
        }

        // When offline nothing is sent; the dialog's retry button re-enters this same method with
        // the same callback, which repeats all checks from the top.
        if (!isNetworkAvailable()) {
            showAlertDialog(getResources().getString(R.string.error_message_internet), getResources().getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestGetProfile(callback);
                }
            });

            return;
        }

        final AppUtils appUtils = new AppUtils(getBaseContext());
        // Body holds an empty id, the token and device identifiers; getHeaders later reads its
        // user_agent field, so the builder's output must carry that key for the header to be
        // filled.
        final JSONObject params = ApiRequestBuilder.buildUserRequest("", token, appUtils.getDeviceUniqueID(), appUtils.getPlatform(), appUtils.getVersion());

        // Set only after every early return has passed, so a failed token or network check never
        // leaves the flag stuck at true.
        setProfileRequestActive(true);

        Logger.debug(TAG, "requestGetProfile params" + params.toString());

        // POSTs the JSON body to the profile path resolved by AppUtils.getApiUrl; the two
        // listeners below are the only places the flag is cleared.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, AppUtils.getApiUrl(this, "/api/profile"), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.debug(TAG, "onSuccess");
                        Logger.debug(TAG, response.toString());

                        // Cleared before parsing so that any exception thrown while reading the
                        // response still frees the method for the next call.
                        setProfileRequestActive(false);

                        try {
                            if (response.has("status")) {
                                int status = response.getInt("status");
                                Logger.debug(TAG, response.toString());
                                Logger.debug(TAG, "status - " + status);

                                // Status 0 carries an error object, status 1 carries data; any
                                // other status clears the flag but neither calls the callback nor
                                // shows anything.
                                switch (status) {
                                    case 0:
                                        // If the error key is absent or not an object this throws,
                                        // and the JSONException branch reports a generic error
                                        // instead of the coded one.
                                        String errorJson = response.getJSONObject("error").toString();
                                        // Shows the coded message, or logs out for token errors,
                                        // before the caller hears onError, so callers should not
                                        // show a second dialog of their own.
                                        handleErrorResponse(errorJson);
                                        callback.onError("Error");
                                        Logger.debug(TAG, "error - " + errorJson);
                                        break;
                                    case 1:
                                        // has() plus isNull() both matter: a key present with JSON
                                        // null passes has() but would fail in getJSONObject.
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            Gson gson = new GsonBuilder().serializeNulls().create();

                                            // Response data 'user'
                                            if (data.has("user") && !data.isNull("user")) {
                                                // get data object User
                                                String dataUser = data.getJSONObject("user").toString();
                                                // Gson maps the nested object onto User; fields
                                                // absent from the JSON keep the values User gives
                                                // them.
                                                User user = gson.fromJson(dataUser, User.class);
                                                Logger.debug(TAG, dataUser);

                                                if (user != null) {
                                                    callback.onSuccess(user);
                                                } else {
                                                    callback.onError("Error");
                                                    // Without a usable user the screen cannot continue,
                                                    // so the OK button finishes the activity instead of
                                                    // just closing the dialog.
                                                    showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            finish();
                                                        }
                                                    });
                                                }
                                            } else {
                                                callback.onError("Error");
                                                showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                });
                                            }
                                        } else {
                                            callback.onError("Error");
                                            // A null listener means the OK button only dismisses
                                            // the dialog and the screen stays open.
                                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                callback.onError("Error");
                                showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                            }
                        } catch (JSONException e) {
                            // Reached when a required key is missing or has the wrong type, for
                            // example a non-numeric status; the caller gets onError and a generic
                            // dialog.
                            String errorMessage = e.getMessage();
                            Logger.debug(TAG, "error - " + errorMessage);
                            callback.onError("Error");
                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                        } catch (Exception e) {
                            // Catches anything else thrown while parsing, including exceptions
                            // from Gson or from the caller's own onSuccess.
                            String errorMessage = e.getMessage();
                            Logger.debug(TAG, "error - " + errorMessage);
                            callback.onError("Error");
                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Runs on transport failures such as timeouts, no response or HTTP error
                        // codes; clears the flag first so the next attempt is allowed.
                        setProfileRequestActive(false);
                        callback.onError("Error");
                        // Unlike the parse-failure path, this dialog has a title and a description
                        // and stays cancelable, since showCustomDialog does not set
                        // setCancelable(false).
                        showCustomDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.error_message_desc), getResources().getString(R.string.dialog_ok), null);

                        if (error != null) {
                            Logger.debug(TAG, "error - message=" + error.getMessage());
                            Logger.debug(TAG, "error - errorResponse=" + error.toString());
                        }
                    }
                }
        ) {
            // Headers are built when Volley sends the request; the user agent is read back from
            // the body so body and header carry the same value.
            @Override
            public Map<String, String> getHeaders() {
                String userAgent = null;
                try {
                    userAgent = params.get("user_agent").toString();
                } catch (JSONException e) {
                    // header stays null
                }
                Logger.debug(TAG, "request - userAgent" + userAgent);
                Map<String, String> headers = new HashMap<>();
                // If user_agent is missing the map holds a null value under useragent; Volley then
                // receives that null as the header value.
                headers.put("useragent", userAgent);
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        // Thirty-second socket timeout with zero retries, so a POST is sent at most once and a
        // slow server leads straight to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The shared queue owned by VolleySingleton executes the request; the activity keeps no
        // handle, so the request cannot be cancelled from here.
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Asks the server to grant a bonus and returns the updated User. It mirrors requestGetProfile
     * but wraps the call in the loading dialog, and when the user object is missing it reports
     * onError without a dialog, leaving the message to the bonus listener.
     */
    public void requestGetBonus(final UserCallback callback) {
        Logger.debug(TAG, "requestGetBonus");

        if (isBonusRequestActive()) {
            Logger.debug(TAG, "requestGetBonus getRequestActive() - " + isBonusRequestActive());
            return;
        }

        final Token token = getToken();

        if (!isTokenValid(token)) {
            Toast.makeText(this, getResources().getString(R.string.error_token_expired), Toast.LENGTH_SHORT).show();
            logout();
            return;
        }

        if (!isNetworkAvailable()) {
            showAlertDialog(getResources().getString(R.string.error_message_internet), getResources().getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestGetBonus(callback);
                }
            });

            return;
        }

        final AppUtils appUtils = new AppUtils(getBaseContext());
        final JSONObject params = ApiRequestBuilder.buildUserRequest("", token, appUtils.getDeviceUniqueID(), appUtils.getPlatform(), appUtils.getVersion());

        // Shown before the flag is set, so the spinner covers the whole round trip; every listener
        // branch below dismisses it.
        showLoadingDialog(getResources().getString(R.string.progress_dialog_loading));
        setBonusRequestActive(true);

        Logger.debug(TAG, "requestGetProfile params" + params.toString());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, AppUtils.getApiUrl(this, "/api/bonus"), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.debug(TAG, "onSuccess");
                        Logger.debug(TAG, response.toString());

                        // Dismissed before parsing so a parse failure cannot leave the spinner on
                        // screen.
                        dismissLoadingDialog();
                        setBonusRequestActive(false);

                        try {
                            if (response.has("status")) {
                                int status = response.getInt("status");
                                Logger.debug(TAG, response.toString());
                                Logger.debug(TAG, "status - " + status);

                                switch (status) {
                                    case 0:
                                        String errorJson = response.getJSONObject("error").toString();
                                        handleErrorResponse(errorJson);
                                        callback.onError("Error");
                                        Logger.debug(TAG, "error - " + errorJson);
                                        break;
                                    case 1:
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            Gson gson = new GsonBuilder().serializeNulls().create();

                                            // Response data 'user'
                                            if (data.has("user") && !data.isNull("user")) {
                                                // get data object User
                                                String dataUser = data.getJSONObject("user").toString();
                                                User user = gson.fromJson(dataUser, User.class);
                                                Logger.debug(TAG, dataUser);

                                                if (user != null) {
                                                    // Passes the refreshed user upward; in the ad flow
                                                    // this reaches rewardedVideoListener through the
                                                    // wrapping callback.
                                                    callback.onSuccess(user);
                                                } else {
                                                    // No dialog here, unlike the profile path; the
                                                    // caller decides how to present a missing user.
                                                    callback.onError("Error");
                                                }
                                            } else {
                                                callback.onError("Error");
                                            }
                                        } else {
                                            callback.onError("Error");
                                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                callback.onError("Error");
                                showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                            }
                        } catch (JSONException e) {
                            String errorMessage = e.getMessage();
                            Logger.debug(TAG, "error - " + errorMessage);
                            callback.onError("Error");
                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                        } catch (Exception e) {
                            String errorMessage = e.getMessage();
                            Logger.debug(TAG, "error - " + errorMessage);
                            callback.onError("Error");
                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport failure path also has to dismiss the spinner, otherwise the
                        // cancelable loading dialog would stay until the user taps outside it.
                        dismissLoadingDialog();
                        setBonusRequestActive(false);
                        callback.onError("Error");
                        showCustomDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.error_message_desc), getResources().getString(R.string.dialog_ok), null);

                        if (error != null) {
                            Logger.debug(TAG, "error - message=" + error.getMessage());
                            Logger.debug(TAG, "error - errorResponse=" + error.toString());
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
                    // header stays null
                }
                Logger.debug(TAG, "request - userAgent" + userAgent);
                Map<String, String> headers = new HashMap<>();
                headers.put("useragent", userAgent);
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        // Zero retries matter most here: a resent bonus POST could be processed twice on the
        // server side.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Sends a friendship action for userId; action is passed through to buildActionRequest
     * unchanged. Success carries no user, so the callback receives onSuccess(null) and must not
     * dereference its argument.
     */
    public void requestFriendship(final String userId, final int action, final UserCallback callback) {
        Logger.debug(TAG, "requestFriendship");

        if (isFriendshipRequestActive()) {
            Logger.debug(TAG, "requestFriendship getRequestActive() - " + isFriendshipRequestActive());
            return;
        }

        final Token token = getToken();

        if (!isTokenValid(token)) {
            Toast.makeText(this, getResources().getString(R.string.error_token_expired), Toast.LENGTH_SHORT).show();
            logout();
            return;
        }

        if (!isNetworkAvailable()) {
            showAlertDialog(getResources().getString(R.string.error_message_internet), getResources().getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The retry closure captures userId and action, so pressing retry repeats
                    // exactly the same action.
                    requestFriendship(userId, action, callback);
                }
            });

            return;
        }

        final AppUtils appUtils = new AppUtils(getBaseContext());
        // Body differs from the other calls by carrying the target user id and the action code
        // alongside the token and device fields.
        final JSONObject params = ApiRequestBuilder.buildActionRequest(userId, action, token, appUtils.getDeviceUniqueID(), appUtils.getPlatform(), appUtils.getVersion());

        setFriendshipRequestActive(true);

        Logger.debug(TAG, "requestFriendship params" + params.toString());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, AppUtils.getApiUrl(this, "/api/friends/friendship"), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.debug(TAG, "onSuccess");
                        Logger.debug(TAG, response.toString());

                        setFriendshipRequestActive(false);

                        try {
                            if (response.has("status")) {
                                int status = response.getInt("status");
                                Logger.debug(TAG, response.toString());
                                Logger.debug(TAG, "status - " + status);

                                switch (status) {
                                    case 0:
                                        String errorJson = response.getJSONObject("error").toString();
                                        handleErrorResponse(errorJson);
                                        callback.onError("Error");
                                        Logger.debug(TAG, "error - " + errorJson);
                                        break;
                                    case 1:
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            Gson gson = new GsonBuilder().serializeNulls().create();

                                            // Response data 'ok'
                                            if (data.has("ok") && !data.isNull("ok")) {
                                                // The ok value must be a JSON object; any other type
                                                // makes getJSONObject throw and the response ends in
                                                // the JSONException branch. Its content is only
                                                // logged.
                                                String dataOk = data.getJSONObject("ok").toString();
                                                Logger.debug(TAG, dataOk);
                                                // Null signals success without data; the caller
                                                // should refresh its own lists if it needs the new
                                                // friendship state.
                                                callback.onSuccess(null);
                                            } else {
                                                callback.onError("Error");
                                                showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                            }
                                        } else {
                                            callback.onError("Error");
                                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                callback.onError("Error");
                                showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                            }
                        } catch (JSONException e) {
                            String errorMessage = e.getMessage();
                            Logger.debug(TAG, "error - " + errorMessage);
                            callback.onError("Error");
                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                        } catch (Exception e) {
                            String errorMessage = e.getMessage();
                            Logger.debug(TAG, "error - " + errorMessage);
                            callback.onError("Error");
                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setFriendshipRequestActive(false);
                        callback.onError("Error");
                        showCustomDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.error_message_desc), getResources().getString(R.string.dialog_ok), null);

                        if (error != null) {
                            Logger.debug(TAG, "error - message=" + error.getMessage());
                            Logger.debug(TAG, "error - errorResponse=" + error.toString());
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
                    // header stays null
                }
                Logger.debug(TAG, "request - userAgent" + userAgent);
                Map<String, String> headers = new HashMap<>();
                headers.put("useragent", userAgent);
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Fetches one page of users sorted by the stored order preference; results go to
     * onSuccess(list, page, count, limit). Note the shared ratingRequestActive flag, which makes
     * this call and requestGetRating exclude each other.
     */
    public void requestGetUsers(final int page, final UsersCallback callback) {
        Logger.debug(TAG, "requestGetUsers");

        // Checks the rating flag, not a users flag, so a pending rating request blocks this one
        // too.
        if (isRatingRequestActive()) {
            Logger.debug(TAG, "requestGetUsers getRequestActive() - " + isRatingRequestActive());
            return;
        }

        final Token token = getToken();

        if (!isTokenValid(token)) {
            Toast.makeText(this, getResources().getString(R.string.error_token_expired), Toast.LENGTH_SHORT).show();
            logout();
            return;
        }

        if (!isNetworkAvailable()) {
            showAlertDialog(getResources().getString(R.string.error_message_internet), getResources().getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestGetUsers(page, callback);
                }
            });

            return;
        }

        AppUtils appUtils = new AppUtils(getBaseContext());
        String deviceUniqueID = appUtils.getDeviceUniqueID();
        String platform = appUtils.getPlatform();
        String version = appUtils.getVersion();

        // getOrderUser() is read at send time, so a sort change saved with setOrderUser applies to
        // the next request, not to one already in flight.
        final JSONObject params = ApiRequestBuilder.buildPagedOrderedRequest("", page, getOrderUser(), token, deviceUniqueID, platform, version);

        setRatingRequestActive(true);

        Logger.debug(TAG, "users params" + params.toString());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, AppUtils.getApiUrl(this, "/api/users"), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.debug(TAG, "onSuccess");
                        Logger.debug(TAG, response.toString());

                        setRatingRequestActive(false);

                        try {
                            if (response.has("status")) {
                                int status = response.getInt("status");
                                Logger.debug(TAG, response.toString());
                                Logger.debug(TAG, "status - " + status);

                                switch (status) {
                                    case 0:
                                        String errorJson = response.getJSONObject("error").toString();
                                        handleErrorResponse(errorJson);
                                        callback.onError("Error");
                                        Logger.debug(TAG, "error - " + errorJson);
                                        break;
                                    case 1:
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            Gson gson = new GsonBuilder().serializeNulls().create();

                                            // Response data 'users'
                                            if (data.has("users")) {

                                                // A users key with JSON null counts as an empty
                                                // result and succeeds with null, while a missing
                                                // users key is an error with a dialog.
                                                if (!data.isNull("users")) {
                                                    // get data object User
                                                    String dataUsers = data.getJSONArray("users").toString();
                                                    Logger.debug(TAG, "dataUsers");
                                                    Logger.debug(TAG, dataUsers);
                                                    List<User> users = gson.fromJson(dataUsers, new TypeToken<List<User>>() {
                                                    }.getType());

                                                    // Paging values start from the requested page and
                                                    // zeros, and each is replaced only when the server
                                                    // sends a non-null value; org.json isNull also
                                                    // returns true for an absent key. Example: page 2
                                                    // requested, response with count 45 and limit 20 but
                                                    // no page gives onSuccess(users, 2, 45, 20).
                                                    int currentPage = page;
                                                    int count = 0;
                                                    int limit = 0;

                                                    if (!data.isNull("page")) {
                                                        currentPage = data.getInt("page");
                                                    }

                                                    if (!data.isNull("count")) {
                                                        count = data.getInt("count");
                                                    }

                                                    if (!data.isNull("limit")) {
                                                        limit = data.getInt("limit");
                                                    }

                                                    if (users != null) {
                                                        callback.onSuccess(users, currentPage, count, limit);
                                                    } else {
                                                        // Gson can return null for the users array text; the
                                                        // caller then receives an empty result with zeroed
                                                        // paging instead of an error.
                                                        callback.onSuccess(null, 0, 0, 0);
                                                    }
                                                } else {
                                                    Logger.debug(TAG, "requestGetUsers - empty");
                                                    // Callers must treat a null list as no users; paging
                                                    // is reported as zeros, not the requested page.
                                                    callback.onSuccess(null, 0, 0, 0);
                                                }
                                            } else {
                                                // data present but without users breaks the expected
                                                // response shape, so it is reported as a failure
                                                // rather than an empty list.
                                                callback.onError("Error");
                                                showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                            }
                                        } else {
                                            callback.onError("Error");
                                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                callback.onError("Error");
                                showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                            }
                        } catch (JSONException e) {
                            String errorMessage = e.getMessage();
                            Logger.debug(TAG, "error - " + errorMessage);
                            callback.onError("Error");
                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                        } catch (Exception e) {
                            String errorMessage = e.getMessage();
                            Logger.debug(TAG, "error - " + errorMessage);
                            callback.onError("Error");
                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setRatingRequestActive(false);
                        callback.onError("Error");

                        showCustomDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.error_message_desc), getResources().getString(R.string.dialog_ok), null);

                        if (error != null) {
                            Logger.debug(TAG, "error - message=" + error.getMessage());
                            Logger.debug(TAG, "error - errorResponse=" + error.toString());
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
                    // header stays null
                }
                Logger.debug(TAG, "request - userAgent" + userAgent);
                Map<String, String> headers = new HashMap<>();
                headers.put("useragent", userAgent);
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Fetches a random set of users with no paging; the callback receives only the list, possibly
     * null. It uses its own usersRequestActive flag, so it can run alongside a paged users or
     * rating request.
     */
    public void requestGetRandomUsers(final RandomUsersCallback callback) {
        Logger.debug(TAG, "requestGetRandomUsers");

        if (isUsersRequestActive()) {
            Logger.debug(TAG, "requestGetRandomUsers getRequestActive() - " + isUsersRequestActive());
            return;
        }

        final Token token = getToken();

        if (!isTokenValid(token)) {
            Toast.makeText(this, getResources().getString(R.string.error_token_expired), Toast.LENGTH_SHORT).show();
            logout();
            return;
        }

        if (!isNetworkAvailable()) {
            showAlertDialog(getResources().getString(R.string.error_message_internet), getResources().getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestGetRandomUsers(callback);
                }
            });

            return;
        }

        AppUtils appUtils = new AppUtils(getBaseContext());
        String deviceUniqueID = appUtils.getDeviceUniqueID();
        String platform = appUtils.getPlatform();
        String version = appUtils.getVersion();

        // Only token and device fields are sent, since there is no page or sort order for random
        // users.
        final JSONObject params = ApiRequestBuilder.buildTokenRequest(token, deviceUniqueID, platform, version);

        setUsersRequestActive(true);

        Logger.debug(TAG, "users params" + params.toString());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, AppUtils.getApiUrl(this, "/api/users/random"), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.debug(TAG, "onSuccess");
                        Logger.debug(TAG, response.toString());

                        setUsersRequestActive(false);

                        try {
                            if (response.has("status")) {
                                int status = response.getInt("status");
                                Logger.debug(TAG, response.toString());
                                Logger.debug(TAG, "status - " + status);

                                switch (status) {
                                    case 0:
                                        String errorJson = response.getJSONObject("error").toString();
                                        handleErrorResponse(errorJson);
                                        callback.onError("Error");
                                        Logger.debug(TAG, "error - " + errorJson);
                                        break;
                                    case 1:
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            Gson gson = new GsonBuilder().serializeNulls().create();

                                            // Response data 'users'
                                            if (data.has("users")) {

                                                if (!data.isNull("users")) {
                                                    // get data object User
                                                    String dataUsers = data.getJSONArray("users").toString();
                                                    Logger.debug(TAG, "dataUsers");
                                                    Logger.debug(TAG, dataUsers);
                                                    List<User> users = gson.fromJson(dataUsers, new TypeToken<List<User>>() {
                                                    }.getType());

                                                    Logger.debug(TAG, "dataUsers");

                                                    // Re-serialises the parsed list for the log, showing
                                                    // exactly which fields Gson filled.
                                                    Logger.debug(TAG, "requestGetRandomUsers dataUsers - " + gson.toJson(users));

                                                    if (users != null) {
                                                        // Both branches succeed; a null list is the empty
                                                        // signal callers must handle.
                                                        callback.onSuccess(users);
                                                    } else {
                                                        callback.onSuccess(null);
                                                    }
                                                } else {
                                                    Logger.debug(TAG, "requestGetRandomUsers - empty");
                                                    callback.onSuccess(null);
                                                }
                                            } else {
                                                callback.onError("Error");
                                                showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                            }
                                        } else {
                                            callback.onError("Error");
                                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                callback.onError("Error");
                                showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                            }
                        } catch (JSONException e) {
                            // Stack traces go to standard error in addition to the debug log; the
                            // caller still gets onError and a generic dialog.
                            e.printStackTrace();
                            String errorMessage = e.getMessage();
                            Logger.debug(TAG, "error - " + errorMessage);
                            callback.onError("Error");
                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            String errorMessage = e.getMessage();
                            Logger.debug(TAG, "error - " + errorMessage);
                            callback.onError("Error");
                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setUsersRequestActive(false);
                        callback.onError("Error");

                        showCustomDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.error_message_desc), getResources().getString(R.string.dialog_ok), null);

                        if (error != null) {
                            Logger.debug(TAG, "error - message=" + error.getMessage());
                            Logger.debug(TAG, "error - errorResponse=" + error.toString());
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
                    // header stays null
                }
                Logger.debug(TAG, "request - userAgent" + userAgent);
                Map<String, String> headers = new HashMap<>();
                headers.put("useragent", userAgent);
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Fetches one page of the rating list. Body and parsing match requestGetUsers: same ordered
     * paged body, same page, count and limit defaults, same null-list handling; only the endpoint
     * path and log text differ, and both share ratingRequestActive.
     */
    public void requestGetRating(final int page, final UsersCallback callback) {
        Logger.debug(TAG, "requestGetRating");

        if (isRatingRequestActive()) {
            Logger.debug(TAG, "requestGetRating getRequestActive() - " + isRatingRequestActive());
            return;
        }

        final Token token = getToken();

        if (!isTokenValid(token)) {
            Toast.makeText(this, getResources().getString(R.string.error_token_expired), Toast.LENGTH_SHORT).show();
            logout();
            return;
        }

        if (!isNetworkAvailable()) {
            showAlertDialog(getResources().getString(R.string.error_message_internet), getResources().getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestGetRating(page, callback);
                }
            });
            return;
        }

        AppUtils appUtils = new AppUtils(getBaseContext());
        String deviceUniqueID = appUtils.getDeviceUniqueID();
        String platform = appUtils.getPlatform();
        String version = appUtils.getVersion();

        // Sort order comes from the same stored preference as requestGetUsers, so one setting
        // drives both lists.
        final JSONObject params = ApiRequestBuilder.buildPagedOrderedRequest("", page, getOrderUser(), token, deviceUniqueID, platform, version);

        setRatingRequestActive(true);

        Logger.debug(TAG, "users params" + params.toString());

        // The rating path is the only difference from the users request; response keys are read
        // the same way.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, AppUtils.getApiUrl(this, "/api/rating"), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.debug(TAG, "onSuccess");
                        Logger.debug(TAG, response.toString());

                        setRatingRequestActive(false);

                        try {
                            if (response.has("status")) {
                                int status = response.getInt("status");
                                Logger.debug(TAG, response.toString());
                                Logger.debug(TAG, "status - " + status);

                                switch (status) {
                                    case 0:
                                        String errorJson = response.getJSONObject("error").toString();
                                        handleErrorResponse(errorJson);
                                        callback.onError("Error");
                                        Logger.debug(TAG, "error - " + errorJson);
                                        break;
                                    case 1:
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            Gson gson = new GsonBuilder().serializeNulls().create();

                                            // Response data 'users'
                                            if (data.has("users")) {

                                                if (!data.isNull("users")) {
                                                    // get data object User
                                                    String dataUsers = data.getJSONArray("users").toString();
                                                    Logger.debug(TAG, "dataUsers");
                                                    Logger.debug(TAG, dataUsers);
                                                    List<User> users = gson.fromJson(dataUsers, new TypeToken<List<User>>() {
                                                    }.getType());

                                                    // Defaults mirror requestGetUsers: the requested
                                                    // page stands in when the server omits page, and
                                                    // count and limit fall back to zero.
                                                    int currentPage = page;
                                                    int count = 0;
                                                    int limit = 0;

                                                    if (!data.isNull("page")) {
                                                        currentPage = data.getInt("page");
                                                    }

                                                    if (!data.isNull("count")) {
                                                        count = data.getInt("count");
                                                    }

                                                    if (!data.isNull("limit")) {
                                                        limit = data.getInt("limit");
                                                    }

                                                    if (users != null) {
                                                        callback.onSuccess(users, currentPage, count, limit);
                                                    } else {
                                                        callback.onSuccess(null, 0, 0, 0);
                                                    }
                                                } else {
                                                    Logger.debug(TAG, "requestGetRating - empty");
                                                    callback.onSuccess(null, 0, 0, 0);
                                                }
                                            } else {
                                                callback.onError("Error");
                                                showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                            }
                                        } else {
                                            callback.onError("Error");
                                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                callback.onError("Error");
                                showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                            }
                        } catch (JSONException e) {
                            String errorMessage = e.getMessage();
                            Logger.debug(TAG, "error - " + errorMessage);
                            callback.onError("Error");
                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                        } catch (Exception e) {
                            String errorMessage = e.getMessage();
                            Logger.debug(TAG, "error - " + errorMessage);
                            callback.onError("Error");
                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setRatingRequestActive(false);
                        callback.onError("Error");

                        showCustomDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.error_message_desc), getResources().getString(R.string.dialog_ok), null);

                        if (error != null) {
                            Logger.debug(TAG, "error - message=" + error.getMessage());
                            Logger.debug(TAG, "error - errorResponse=" + error.toString());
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
                    // header stays null
                }
                Logger.debug(TAG, "request - userAgent" + userAgent);
                Map<String, String> headers = new HashMap<>();
                headers.put("useragent", userAgent);
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Fetches one page of history entries into History objects via HistoryCallback, using the
     * paged body without a sort order. Its flag is separate, so it can run alongside the users and
     * friends loads.
     */
    public void requestGetHistory(final int page, final HistoryCallback callback) {
        Logger.debug(TAG, "requestGetHistory");

        if (isHistoryRequestActive()) {
            Logger.debug(TAG, "requestGetHistory getRequestActive() - " + isHistoryRequestActive());
            return;
        }

        final Token token = getToken();

        if (!isTokenValid(token)) {
            Toast.makeText(this, getResources().getString(R.string.error_token_expired), Toast.LENGTH_SHORT).show();
            logout();
            return;
        }

        if (!isNetworkAvailable()) {
            showAlertDialog(getResources().getString(R.string.error_message_internet), getResources().getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestGetHistory(page, callback);
                }
            });
            return;
        }

        final AppUtils appUtils = new AppUtils(getBaseContext());
        // buildPagedRequest omits the order field that the users and rating bodies carry.
        final JSONObject params = ApiRequestBuilder.buildPagedRequest("", page, token, appUtils.getDeviceUniqueID(), appUtils.getPlatform(), appUtils.getVersion());

        setHistoryRequestActive(true);

        Logger.debug(TAG, "history params" + params.toString());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, AppUtils.getApiUrl(this, "/api/history"), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.debug(TAG, "onSuccess");
                        Logger.debug(TAG, response.toString());

                        setHistoryRequestActive(false);

                        try {
                            if (response.has("status")) {
                                int status = response.getInt("status");
                                Logger.debug(TAG, response.toString());
                                Logger.debug(TAG, "status - " + status);

                                switch (status) {
                                    case 0:
                                        String errorJson = response.getJSONObject("error").toString();
                                        handleErrorResponse(errorJson);
                                        callback.onError("Error");
                                        Logger.debug(TAG, "error - " + errorJson);
                                        break;
                                    case 1:
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            Gson gson = new GsonBuilder().serializeNulls().create();

                                            // Response data 'history'
                                            if (data.has("history")) {

                                                if (!data.isNull("history")) {
                                                    // get data object History
                                                    String dataHistory = data.getJSONArray("history").toString();
                                                    Logger.debug(TAG, "dataHistory");
                                                    Logger.debug(TAG, dataHistory);
                                                    // TypeToken keeps the generic element type at
                                                    // runtime so Gson builds History instances instead
                                                    // of generic maps.
                                                    List<History> history = gson.fromJson(dataHistory, new TypeToken<List<History>>() {
                                                    }.getType());

                                                    int currentPage = page;
                                                    int count = 0;
                                                    int limit = 0;

                                                    if (!data.isNull("page")) {
                                                        currentPage = data.getInt("page");
                                                    }

                                                    if (!data.isNull("count")) {
                                                        count = data.getInt("count");
                                                    }

                                                    if (!data.isNull("limit")) {
                                                        limit = data.getInt("limit");
                                                    }

                                                    // The callback fires in this branch only when Gson
                                                    // returned a list; a null parse result ends the
                                                    // response without any callback.
                                                    if (history != null) {
                                                        callback.onSuccess(history, currentPage, count, limit);
                                                    }
                                                } else {
                                                    Logger.debug(TAG, "requestGetHistory - empty");
                                                    // An explicit JSON null history is the empty case:
                                                    // null list and zero paging.
                                                    callback.onSuccess(null, 0, 0, 0);
                                                }
                                            } else {
                                                callback.onError("Error");
                                                showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                            }
                                        } else {
                                            callback.onError("Error");
                                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                callback.onError("Error");
                                showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                            }
                        } catch (JSONException e) {
                            String errorMessage = e.getMessage();
                            Logger.debug(TAG, "error - " + errorMessage);
                            callback.onError("Error");
                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                        } catch (Exception e) {
                            String errorMessage = e.getMessage();
                            Logger.debug(TAG, "error - " + errorMessage);
                            callback.onError("Error");
                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setHistoryRequestActive(false);
                        callback.onError("Error");

                        showCustomDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.error_message_desc), getResources().getString(R.string.dialog_ok), null);

                        if (error != null) {
                            Logger.debug(TAG, "error - message=" + error.getMessage());
                            Logger.debug(TAG, "error - errorResponse=" + error.toString());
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
                    // header stays null
                }
                Logger.debug(TAG, "request - userAgent" + userAgent);
                Map<String, String> headers = new HashMap<>();
                headers.put("useragent", userAgent);
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Fetches one page of the user's friends as User objects under the users key, using the paged
     * body without order and its own friendsRequestActive flag.
     */
    public void requestGetFriends(final int page, final UsersCallback callback) {
        Logger.debug(TAG, "requestGetFriends");

        if (isFriendsRequestActive()) {
            Logger.debug(TAG, "requestGetFriends getRequestActive() - " + isFriendsRequestActive());
            return;
        }

        final Token token = getToken();

        if (!isTokenValid(token)) {
            Toast.makeText(this, getResources().getString(R.string.error_token_expired), Toast.LENGTH_SHORT).show();
            logout();
            return;
        }

        if (!isNetworkAvailable()) {
            showAlertDialog(getResources().getString(R.string.error_message_internet), getResources().getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestGetFriends(page, callback);
                }
            });
            return;
        }

        final AppUtils appUtils = new AppUtils(getBaseContext());
        final JSONObject params = ApiRequestBuilder.buildPagedRequest("", page, token, appUtils.getDeviceUniqueID(), appUtils.getPlatform(), appUtils.getVersion());

        setFriendsRequestActive(true);

        Logger.debug(TAG, "friends params" + params.toString());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, AppUtils.getApiUrl(this, "/api/friends"), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.debug(TAG, "onSuccess");
                        Logger.debug(TAG, response.toString());

                        setFriendsRequestActive(false);

                        try {
                            if (response.has("status")) {
                                int status = response.getInt("status");
                                Logger.debug(TAG, response.toString());
                                Logger.debug(TAG, "status - " + status);

                                switch (status) {
                                    case 0:
                                        String errorJson = response.getJSONObject("error").toString();
                                        handleErrorResponse(errorJson);
                                        callback.onError("Error");
                                        Logger.debug(TAG, "error - " + errorJson);
                                        break;
                                    case 1:
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            Gson gson = new GsonBuilder().serializeNulls().create();

                                            // Response data 'users'
                                            if (data.has("users")) {

                                                if (!data.isNull("users")) {
                                                    // get data object User
                                                    String dataFriends = data.getJSONArray("users").toString();
                                                    Logger.debug(TAG, "dataUsers");
                                                    Logger.debug(TAG, dataFriends);
                                                    List<User> friends = gson.fromJson(dataFriends, new TypeToken<List<User>>() {
                                                    }.getType());

                                                    int currentPage = page;
                                                    int count = 0;
                                                    int limit = 0;

                                                    if (!data.isNull("page")) {
                                                        currentPage = data.getInt("page");
                                                    }

                                                    if (!data.isNull("count")) {
                                                        count = data.getInt("count");
                                                    }

                                                    if (!data.isNull("limit")) {
                                                        limit = data.getInt("limit");
                                                    }

                                                    if (friends != null) {
                                                        // Paging values follow the same fallback as the
                                                        // other paged loads: requested page, then zero count
                                                        // and limit unless the server sends them.
                                                        callback.onSuccess(friends, currentPage, count, limit);
                                                    } else {
                                                        callback.onSuccess(null, 0, 0, 0);
                                                    }
                                                } else {
                                                    Logger.debug(TAG, "requestGetFriends - empty");
                                                    callback.onSuccess(null, 0, 0, 0);
                                                }
                                            } else {
                                                callback.onError("Error");
                                                showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                            }
                                        } else {
                                            callback.onError("Error");
                                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                callback.onError("Error");
                                showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                            }
                        } catch (JSONException e) {
                            String errorMessage = e.getMessage();
                            Logger.debug(TAG, "error - " + errorMessage);
                            callback.onError("Error");
                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                        } catch (Exception e) {
                            String errorMessage = e.getMessage();
                            Logger.debug(TAG, "error - " + errorMessage);
                            callback.onError("Error");
                            showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setFriendsRequestActive(false);
                        callback.onError("Error");

                        showCustomDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.error_message_desc), getResources().getString(R.string.dialog_ok), null);

                        if (error != null) {
                            Logger.debug(TAG, "error - message=" + error.getMessage());
                            Logger.debug(TAG, "error - errorResponse=" + error.toString());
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
                    // header stays null
                }
                Logger.debug(TAG, "request - userAgent" + userAgent);
                Map<String, String> headers = new HashMap<>();
                headers.put("useragent", userAgent);
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Flag accessors are public, so fragments can check whether a load is pending before asking
     * for another or showing a spinner.
     */
    public boolean isProfileRequestActive() {
        return profileRequestActive;
    }

    public void setProfileRequestActive(boolean requestActive) {
        this.profileRequestActive = requestActive;
    }

    public boolean isUsersRequestActive() {
        return usersRequestActive;
    }

    public void setUsersRequestActive(boolean requestActive) {
        this.usersRequestActive = requestActive;
    }

    public boolean isRatingRequestActive() {
        return ratingRequestActive;
    }

    public void setRatingRequestActive(boolean requestActive) {
        this.ratingRequestActive = requestActive;
    }

    public boolean isFriendshipRequestActive() {
        return friendshipRequestActive;
    }

    public void setFriendshipRequestActive(boolean requestActive) {
        this.friendshipRequestActive = requestActive;
    }

    public boolean isBonusRequestActive() {
        return bonusRequestActive;
    }

    public void setBonusRequestActive(boolean requestActive) {
        this.bonusRequestActive = requestActive;
    }

    public boolean isFriendsRequestActive() {
        return friendsRequestActive;
    }

    public void setFriendsRequestActive(boolean requestActive) {
        this.friendsRequestActive = requestActive;
    }

    public boolean isHistoryRequestActive() {
        return historyRequestActive;
    }

    public void setHistoryRequestActive(boolean requestActive) {
        this.historyRequestActive = requestActive;
    }

    /**
     * Shows or updates the non-cancelable spinner. When the activity is hidden or finishing
     * nothing is created, so a later dismissProgressDialog may find null and do nothing.
     */
    public void showProgressDialog(String message) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                // Non-cancelable: only dismissProgressDialog can close it, so every show must be
                // matched by a dismiss on all result paths.
                progressDialog.setCancelable(false);
            }
            // The message is replaced even when the dialog is already showing, so repeated calls
            // update the text instead of stacking dialogs.
            progressDialog.setMessage(message);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Same lazy create-and-reuse pattern as showProgressDialog, for the cancelable loading spinner
     * used by the bonus flow.
     */
    public void showLoadingDialog(String message) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(this);
                // Cancelable, so back or an outside tap hides it; the bonus request keeps running
                // and its listener still calls dismiss.
                loadingDialog.setCancelable(true);
            }
            loadingDialog.setMessage(message);
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }

    /**
     * Safe to call when the dialog was never created or is already hidden; onDestroy relies on
     * that.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Uses the active network only; connected-or-connecting counts as available, so a network
     * still coming up lets the request go ahead and a later timeout reaches the error listener.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Modal message dialog with one button; setCancelable(false) means back does not close it, so
     * the button is the only way out. With a null listener the button just dismisses.
     */
    public final void showAlertDialog(String message, String buttonText, DialogInterface.OnClickListener listener) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(buttonText, listener)
                    .create();
            dialog.show();
        }
    }

    /**
     * Titled dialog for transport and coded server errors; left cancelable, unlike
     * showAlertDialog. The else branch logs the skip so dropped messages stay traceable.
     */
    public final void showCustomDialog(String title, String message, String buttonText, DialogInterface.OnClickListener listener) {
        Logger.debug(TAG, "showCustomDialog");
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(buttonText, listener)
                    .create();
            dialog.show();
        } else {
            Logger.debug(TAG, "showCustomDialog !MyApplication.isActivityVisible() || isFinishing()");
        }
    }

    /**
     * List dialog whose listener receives the index of the tapped item; no title or buttons are
     * set.
     */
    public final void showItemsDialog(CharSequence[] items, DialogInterface.OnClickListener listener) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setItems(items, listener)
                    .create();
            dialog.show();
        }
    }

    /**
     * Two-button non-cancelable prompt; handleErrorResponse uses it for the update prompt, where
     * the negative button finishes the activity.
     */
    public final void showConfirmDialog(String message, String buttonPositiveText, String buttonNegativeText, DialogInterface.OnClickListener listenerPositive, DialogInterface.OnClickListener listenerNegative) {
        if (MyApplication.isActivityVisible() && !isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(buttonPositiveText, listenerPositive)
                    .setNegativeButton(buttonNegativeText, listenerNegative)
                    .create();
            dialog.show();
        }
    }

    /**
     * Reads the stored token JSON from private preferences. When nothing is stored it returns a
     * fresh Token instead of null, so callers can call getters without a null check; its contents
     * then depend on Token's defaults.
     */
    public Token getToken() {
        SharedPreferences prefs = getSharedPreferences("token_data", Context.MODE_PRIVATE);
        String token = prefs.getString("token_data_json", null);
        Gson gson = new GsonBuilder().serializeNulls().create();

        Logger.debug(TAG, "-------------------------------------------------------");
        Logger.debug(TAG, "token " + (token == null ? "missing" : "present"));
        Logger.debug(TAG, "-------------------------------------------------------");

        // Gson throws on malformed stored JSON; that exception is not caught here and reaches the
        // request method that asked for the token.
        return token == null ? new Token() : gson.fromJson(token, Token.class);
    }

    /**
     * A token counts as valid only when its expires string parses and lies strictly after now.
     * Example: expiry 1000 ms ahead returns true; an expiry equal to now returns false; a null or
     * unparsable string returns false through the default.
     */
    private boolean isTokenValid(Token token) {
        Logger.debug(TAG, "isTokenValid");

        boolean valid = false;
        Logger.debug(TAG, "isTokenValid token.getExpires()=" + token.getExpires());

        Date currentDate = new Date();

        if (token.getExpires() != null) {
            // Expiry strings use the pattern year-month-day hour:minute:second; a different layout
            // throws ParseException and the token is treated as expired.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The stored time is read as UTC, so comparing it with new Date(), an absolute
            // instant, is independent of the device time zone.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                Date date = dateFormat.parse(token.getExpires());
                Logger.debug(TAG, "isTokenValid date=" + date.getTime());

                if (date.getTime() > currentDate.getTime()) {
                    valid = true;
                } else {
                    valid = false;
                }
            } catch (ParseException e) {
                // Parse failures are printed and swallowed, so the method returns the initial
                // false and the caller logs out.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return valid;
    }

    /**
     * Stamps the current wall-clock time for the profile tab; isProfileTimeValid compares against
     * this value to decide whether cached data is fresh.
     */
    public void saveProfileTime() {
        SharedPreferences prefs = getSharedPreferences("time_profile_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("time_profile_data_value", System.currentTimeMillis());
        editor.apply();
    }

    public long getProfileTime() {
        SharedPreferences prefs = getSharedPreferences("time_profile_data", Context.MODE_PRIVATE);
        // Zero when never saved, which makes the freshness check fail and forces a reload.
        long oldTime = prefs.getLong("time_profile_data_value", 0);
        return oldTime;
    }

    /**
     * Fresh means fewer than 600000 ms since the stamp (10 × 60 × 1000). Example: saved 599000 ms
     * ago gives true, 600001 ms ago gives false, exactly 600000 still true because the test is
     * strict. A stamp in the future gives a negative gap and counts as fresh.
     */
    public boolean isProfileTimeValid() {
        long oldTime = getProfileTime();
        Logger.debug(TAG, "validPreferencesTimeProfile oldTime - " + oldTime);

        boolean valid = true;

        // With no stamp saved, oldTime is 0, so the gap equals the current epoch time and always
        // exceeds ten minutes.
        if (System.currentTimeMillis() - oldTime > 10 * 60 * 1000) { // 10 min
            Logger.debug(TAG, "validPreferencesTimeProfile (System.currentTimeMillis() - oldTime) - " + (System.currentTimeMillis() - oldTime));
            valid = false;
        }

        return valid;
    }

    /**
     * Separate preference file per tab, so refreshing ratings does not reset the profile, friends
     * or history timers.
     */
    public void saveRatingTime() {
        SharedPreferences prefs = getSharedPreferences("time_rating_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("time_rating_data_value", System.currentTimeMillis());
        editor.apply();
    }

    public long getRatingTime() {
        SharedPreferences prefs = getSharedPreferences("time_rating_data", Context.MODE_PRIVATE);
        long oldTime = prefs.getLong("time_rating_data_value", 0);
        return oldTime;
    }

    /**
     * Same ten-minute window and strict comparison as the profile check, applied to the rating
     * stamp.
     */
    public boolean isRatingTimeValid() {
        long oldTime = getRatingTime();
        Logger.debug(TAG, "validPreferencesTimeRating oldTime - " + oldTime);

        boolean valid = true;

        if (System.currentTimeMillis() - oldTime > 10 * 60 * 1000) { // 10 min
            Logger.debug(TAG, "validPreferencesTimeRating (System.currentTimeMillis() - oldTime) - " + (System.currentTimeMillis() - oldTime));
            valid = false;
        }

        return valid;
    }

    /**
     * Stamps the friends tab refresh time in its own preference file.
     */
    public void saveFriendTime() {
        SharedPreferences prefs = getSharedPreferences("time_friend_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("time_friend_data_value", System.currentTimeMillis());
        editor.apply();
    }

    public long getFriendTime() {
        SharedPreferences prefs = getSharedPreferences("time_friend_data", Context.MODE_PRIVATE);
        long oldTime = prefs.getLong("time_friend_data_value", 0);
        return oldTime;
    }

    /**
     * Ten-minute freshness test for the friends stamp; a never-saved stamp of 0 reads as stale.
     */
    public boolean isFriendTimeValid() {
        long oldTime = getFriendTime();
        Logger.debug(TAG, "validPreferencesTimeFriend oldTime - " + oldTime);

        boolean valid = true;

        if (System.currentTimeMillis() - oldTime > 10 * 60 * 1000) { // 10 min
            Logger.debug(TAG, "validPreferencesTimeFriend (System.currentTimeMillis() - oldTime) - " + (System.currentTimeMillis() - oldTime));
            valid = false;
        }

        return valid;
    }

    /**
     * Stamps the history tab refresh time in its own preference file.
     */
    public void saveHistoryTime() {
        SharedPreferences prefs = getSharedPreferences("time_history_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("time_history_data_value", System.currentTimeMillis());
        editor.apply();
    }

    public long getHistoryTime() {
        SharedPreferences prefs = getSharedPreferences("time_history_data", Context.MODE_PRIVATE);
        long oldTime = prefs.getLong("time_history_data_value", 0);
        return oldTime;
    }

    /**
     * Ten-minute freshness test for the history stamp, identical in rule to the other tabs.
     */
    public boolean isHistoryTimeValid() {
        long oldTime = getHistoryTime();
        Logger.debug(TAG, "validPreferencesTimeHistory oldTime - " + oldTime);

        boolean valid = true;

        if (System.currentTimeMillis() - oldTime > 10 * 60 * 1000) { // 10 min
            Logger.debug(TAG, "validPreferencesTimeHistory (System.currentTimeMillis() - oldTime) - " + (System.currentTimeMillis() - oldTime));
            valid = false;
        }

        return valid;
    }

    /**
     * Sort order sent with users and rating requests; 0 when never set.
     */
    public int getOrderUser() {
        SharedPreferences prefs = getSharedPreferences("order_user_data", Context.MODE_PRIVATE);
        return prefs.getInt("order_user_data_json", 0);
    }

    /**
     * apply() writes asynchronously but updates the in-memory preferences at once, so a following
     * getOrderUser sees the new order.
     */
    public void setOrderUser(int order) {
        SharedPreferences.Editor editor = getSharedPreferences("order_user_data", Context.MODE_PRIVATE).edit();
        editor.putInt("order_user_data_json", order);
        editor.apply();
    }

    /**
     * Stored user count with 0 as the default; kept in its own preference file.
     */
    public int getCountUser() {
        SharedPreferences prefs = getSharedPreferences("count_user_data", Context.MODE_PRIVATE);
        return prefs.getInt("count_user_data_json", 0);
    }

    public void setCountUser(int count) {
        SharedPreferences.Editor editor = getSharedPreferences("count_user_data", Context.MODE_PRIVATE).edit();
        editor.putInt("count_user_data_json", count);
        editor.apply();
    }

    /**
     * Finishing after starting LogoutActivity removes this screen from the back stack, so back
     * from logout does not return to the tabs.
     */
    public void logout() {
        Intent logoutIntent = new Intent(this, LogoutActivity.class);
        startActivity(logoutIntent);
        finish();
    }

    /**
     * Turns a server error object into UI. The code picks a localised message from the errors
     * array by code − 1, with a generic fallback; certain codes then log out, prompt a store
     * update, or show fixed descriptions. If Gson cannot read the JSON, the raw JSON text itself
     * is shown as the message.
     */
    public void handleErrorResponse(String jsonError) {
        Logger.debug(TAG, "onErrorResponse");

        if (jsonError != null) {
            try {
                Gson gson = new GsonBuilder().serializeNulls().create();
                ErrorData error = gson.fromJson(jsonError, ErrorData.class);

                if (error != null) {
                    String[] errors = getResources().getStringArray(R.array.errors);
                    // Codes are one-based against a zero-based array. Example: code 3 reads
                    // errors[2]; code 0 gives −1 and code larger than the array length is out of
                    // range, both falling back to the generic message.
                    int pos = error.getCode() - 1;
                    String errorMessage;

                    if (errors != null && pos >= 0 && pos < errors.length && errors[pos] != null) {
                        errorMessage = errors[pos];
                    } else {
                        errorMessage = getResources().getString(R.string.error_message);
                    }

                    Logger.debug(TAG, "onErrorResponse error.getCode()=" + error.getCode());

                    // Token errors end the session; a long toast is used because the activity is
                    // finishing and a dialog would not survive.
                    if (error.getCode() == Event.REQUEST_ERROR_TOKEN || error.getCode() == Event.REQUEST_ERROR_TOKEN_EXPIRED) {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        logout();
                    } else if (error.getCode() == Event.REQUEST_ERROR_VERSION) {
                        // Version errors block use: the positive button opens the store listing,
                        // the negative one finishes this activity, and the dialog is not
                        // cancelable.
                        showConfirmDialog(errorMessage, getResources().getString(R.string.dialog_update), getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openStore();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    } else if (error.getCode() == Event.REQUEST_ERROR_VALID) {
                        // Validation errors show the server-supplied description as the body, so
                        // its text comes straight from the response.
                        showCustomDialog(errorMessage, error.getDescription(), getResources().getString(R.string.dialog_ok), null);
                    } else if (error.getCode() == Event.REQUEST_ERROR_BONUS) {
                        showCustomDialog(errorMessage, getResources().getString(R.string.error_bonus), getResources().getString(R.string.dialog_ok), null);
                    } else if (error.getCode() == Event.REQUEST_ERROR_BONUS_LIMIT) {
                        showCustomDialog(errorMessage, getResources().getString(R.string.error_bonus_limit), getResources().getString(R.string.dialog_ok), null);
                    } else {
                        showAlertDialog(errorMessage, getResources().getString(R.string.dialog_ok), null);
                    }
                } else {
                    showAlertDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                }
            } catch (ClassCastException e) {
                // Both catch branches show the raw JSON string when the error object cannot be
                // read into ErrorData.
                showAlertDialog(jsonError, getResources().getString(R.string.dialog_ok), null);
            } catch (Exception e) {
                showAlertDialog(jsonError, getResources().getString(R.string.dialog_ok), null);
            }
        } else {
            // A null error string has no details to show, so only a brief generic toast appears.
            Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens this app's own store page using getPackageName(), so the link follows the installed
     * package id.
     */
    public void openStore() {
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            // When no app handles the market scheme, the same listing opens as a web page in
            // whatever handles https links.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Receives Unity Ads SDK events for this activity; as an inner class it reaches
     * requestGetBonus and rewardedVideoListener directly.
     */
    private class UnityAdsListener implements IUnityAdsListener {
        @Override
        public void onUnityAdsReady(final String placementId) {
            Logger.debug(TAG, "onUnityAdsReady: " + placementId);
            Utilities.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (placementId) {
                        case "defaultZone":
                        case "defaultVideoAndPictureZone":
                        case "video":
                        case "rewardedVideo":
                        case "rewardedVideoZone":
                        case "incentivizedZone":
                            break;
                    }
                }
            });
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            Logger.debug(TAG, "onUnityAdsStart: " + placementId);
        }

        /**
         * Only a COMPLETED finish earns the bonus; skipped or errored videos show a generic toast
         * and nothing is requested.
         */
        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
            Logger.debug(TAG, "onUnityAdsFinish: " + placementId + " - " + result);

            if (result == UnityAds.FinishState.COMPLETED) {
                // The no-argument Handler binds to the current thread's looper, so the bonus
                // request runs as a separate message after this callback returns.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        requestGetBonus(new UserCallback() {
                            @Override
                            public void onSuccess(User user) {
                                Gson gson = new GsonBuilder().serializeNulls().create();
                                Logger.debug(TAG, getClass().getName() + "rewardedVideoCallbackListener requestGetBonus onSuccess - " + gson.toJson(user));
                                // Successful bonus results go to the registered listener; with
                                // none registered they are only logged.
                                if (rewardedVideoListener != null) {
                                    rewardedVideoListener.onSuccess(user);
                                }
                            }

                            @Override
                            public void onError(String error) {
                                Logger.debug(TAG, getClass().getName() + "rewardedVideoCallbackListener requestGetBonus onError - " + error);
                                if (rewardedVideoListener != null) {
                                    // The error text from requestGetBonus is replaced by a fixed
                                    // string, so listeners cannot tell failure causes apart.
                                    rewardedVideoListener.onError("error");
                                }
                            }
                        });
                    }
                });
            } else {
                // Uses TabActivity.this because plain this inside the inner class is the listener,
                // not a Context.
                Toast.makeText(TabActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            Logger.debug(TAG, "onUnityAdsError: " + error + " - " + message);
        }
    }

    /**
     * Starts the ad SDK once from onCreate with a fresh listener; that listener receives all later
     * ad events for this activity.
     */
    public void initAds() {
        UnityAdsListener listener = new UnityAdsListener();
        // The game id comes from string resources; the final true is passed as the SDK's test-mode
        // flag.
        UnityAds.initialize(this, getResources().getString(R.string.unity_banner_ad), listener, true);
    }

    /**
     * Fragments can query this to enable or hide a watch-video action before calling
     * showRewardedVideo.
     */
    public boolean isAdReady() {
        return UnityAds.isReady();
    }

    /**
     * Grants a bonus either directly or after a rewarded video. Offline, it offers a retry dialog
     * that calls itself again. Online, it first checks the locally stored user's ad flag; if that
     * passes, it requests the bonus at once and returns, otherwise it waits briefly for an ad and
     * shows it.
     */
    public void showRewardedVideo() {
        Logger.debug(TAG, "showRewardedVideo");
        if (isNetworkAvailable()) {
            Token token = getToken();
            UserDao userDao = new UserDao(this);
            // The current user comes from the local database keyed by the token's user id; without
            // a stored user the ad check is skipped and the video path runs.
            User currentUser = userDao.getUser(token.getUserId());
            if (currentUser != null) {
                try {

                    CodeDecryptor codeDecryptor = new CodeDecryptor();

                    Logger.debug(TAG, "currentUser.getAdDisabled()- " + currentUser.getAdDisabled());
                    // The user's adDisabled field is decrypted with the key and IV constants from
                    // ApiRequestBuilder; a null field or bad input throws and falls to the catch
                    // below.
                    String decrypt = codeDecryptor.decrypt(currentUser.getAdDisabled(), ApiRequestBuilder.DECRYPT_KEY, ApiRequestBuilder.DECRYPT_IV);
                    Logger.debug(TAG, "decrypt- " + decrypt);

                    // The expected value is a hash of salt, the current token and a hash of a
                    // fixed marker, so a stored flag matches only for the token it was made with.
                    Logger.debug(TAG, "ad disabled - " + Hashing.hash(ApiRequestBuilder.HASH_SALT + token.getToken() + Hashing.hash("1")));

                    // ads disabled for this user: grant the bonus without a video
                    if (decrypt.equals(Hashing.hash(ApiRequestBuilder.HASH_SALT + token.getToken() + Hashing.hash("1")))) {
                        Logger.debug(TAG, "Ad disabled");
                        // Posted like the ad-finish path, so both routes deliver results to
                        // rewardedVideoListener in the same way.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                requestGetBonus(new UserCallback() {
                                    @Override
                                    public void onSuccess(User user) {
                                        Gson gson = new GsonBuilder().serializeNulls().create();
                                        Logger.debug(TAG, getClass().getName() + "rewardedVideoCallbackListener requestGetBonus onSuccess - " + gson.toJson(user));
                                        if (rewardedVideoListener != null) {
                                            rewardedVideoListener.onSuccess(user);
                                        }
                                    }

                                    @Override
                                    public void onError(String error) {
                                        Logger.debug(TAG, getClass().getName() + "rewardedVideoCallbackListener requestGetBonus onError - " + error);

                                        if (rewardedVideoListener != null) {
                                            rewardedVideoListener.onError("error");
                                        }
                                    }
                                });
                            }
                        });
                        // Returning here prevents the video from also being shown after the bonus
                        // request has started.
                        return;
                    }
                } catch (Exception e) {
                    // Any failure in the ad-flag check is only logged, and the method continues to
                    // the video path.
                    Logger.debug(TAG, "Error exception");
                }
            }

            Logger.debug(TAG, "showRewardedVideo UnityAds.isReady()=" + UnityAds.isReady());

            // Counts readiness checks; the loop does not pause between them.
            int counter = 0;

            // Polls UnityAds.isReady() in a tight loop on the calling thread. Trace: counter goes
            // 0 to 11 across failed checks, and on the twelfth failed check counter is 11, above
            // 10, so a toast is shown and the method returns.
            while (!UnityAds.isReady()) {
                Logger.debug(TAG, "showRewardedVideo while UnityAds.isReady()=" + UnityAds.isReady());
                Logger.debug(TAG, "showRewardedVideo while counter=" + counter);
                if (counter > 10) {
                    Toast.makeText(this, getResources().getString(R.string.error_bonus), Toast.LENGTH_SHORT).show();
                    return;
                }
                counter++;
            }

            Logger.debug(TAG, "showRewardedVideo after while counter=" + counter);

            // Reached only once the SDK reports ready; the outcome arrives later in
            // UnityAdsListener.onUnityAdsFinish, which starts the bonus request on completion.
            UnityAds.show(this);

        } else {
            // The retry button re-runs the whole method, including the ad-flag check with a
            // freshly read token.
            showAlertDialog(getResources().getString(R.string.error_message_internet), getResources().getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showRewardedVideo();
                }
            });
        }
    }

    /**
     * Replaces any previous listener; bonus results from both the ad-finish and ad-disabled paths
     * go to whichever listener is set when they arrive.
     */
    public void setRewardedVideoListener(BonusCallback callbackListener) {
        this.rewardedVideoListener = callbackListener;
    }
}
