/*
 * Runs a user search screen. Submitting text in the toolbar SearchView calls loadUsersFromWeb,
 * which adds a placeholder row, posts the query through requestGetUsers and, in its callback,
 * replaces the list that FriendAdapter shows. Tapping a row reaches requestFriendship, either
 * after a confirm dialog through sendFriendRequest or directly from the adapter's agree control,
 * and both post action 1 to the friendship endpoint. Searching and friend actions share the
 * requestActive flag, so only one of them starts at a time, while requestActiveFriendship
 * separately guards the friendship POST itself. Both network methods first check the stored
 * token's expiry and the connection, and server error objects go through handleErrorResponse,
 * which turns error codes into messages, a logout, an update prompt or dialogs.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.symelor.justhack.util.Logger;
import com.symelor.justhack.util.OnItemClickListener;
import com.symelor.justhack.util.UserCallback;
import com.symelor.justhack.util.FriendAdapter;
import com.symelor.justhack.util.UsersCallback;
import com.symelor.justhack.core.ApiRequestBuilder;
import com.symelor.justhack.core.AppUtils;
import com.symelor.justhack.core.ErrorData;
import com.symelor.justhack.core.Event;
import com.symelor.justhack.core.VolleySingleton;
import com.symelor.justhack.model.Token;
import com.symelor.justhack.model.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ===================================================================================================================
 *  class SearchActivity
 * ===================================================================================================================
 * This is SearchActivity which handles Friends search logic
 *
 */
public class SearchActivity extends AppCompatActivity {

    /**
     * Log tag passed to every Logger.debug call in this class.
     */
    public static final String TAG = "MainActivity";
    public static final String USER_ID_KEY = "user_id_key";

    private User user;
    /**
     * Backing list that the adapter receives in onCreate. It is changed in place and the adapter
     * is then notified, so it has to stay the same instance. While a search runs, its last entry
     * is the null placeholder row.
     */
    private List<User> users;
    private FriendAdapter adapter;
    private String searchQuery;

    /**
     * Set while a search or a friend action is in flight. loadUsersFromWeb, sendFriendRequest and
     * the agree listener start nothing new while it is true, and their success and error callbacks
     * clear it.
     */
    private boolean requestActive = false;
    /**
     * Set only around the friendship POST itself, from just before it is queued until either
     * Volley listener fires. requestFriendship ignores calls while it is set.
     */
    private boolean requestActiveFriendship = false;
    /**
     * Created on the first showProgress call and reused after that.
     */
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        // getSupportActionBar can return null, so the Up arrow is enabled only when a bar exists.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // Built before the adapter, which is handed this same list instance.
        users = new ArrayList<>();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FriendAdapter(recyclerView, users, this);
        recyclerView.setAdapter(adapter);

        // A row tap branches on the user's status: 3 shows the pending-request toast, 1 shows the
        // already-friends toast, and any other value asks for confirmation before sending request
        // action 1.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    Logger.debug(TAG, "clicked position:" + position);
                    final String email = users.get(position).getEmail();
                    final String userId = users.get(position).getUserId();
                    // parseInt throws on a null or non-numeric status, and tapping the null
                    // placeholder row throws on getEmail. Both end in the catch below as the
                    // generic error toast.
                    final int status = Integer.parseInt(users.get(position).getStatus());
                    Logger.debug(TAG, "clicked email:" + email);
                    Logger.debug(TAG, "clicked userId:" + userId);
                    if(status == 3){
                        Toast.makeText(SearchActivity.this, getResources().getString(R.string.error_friend_request), Toast.LENGTH_SHORT).show();
                    }else if(status == 1){
                        Toast.makeText(SearchActivity.this, getResources().getString(R.string.error_user_friend), Toast.LENGTH_SHORT).show();
                    }else {
                        showConfirmDialog(
                                getResources().getString(R.string.request_friend),
                                getResources().getString(R.string.dialog_yes),
                                getResources().getString(R.string.dialog_no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Runs only on Yes. sendFriendRequest itself drops the
                                        // request if a search or another friend action is still
                                        // active.
                                        sendFriendRequest(userId, 1);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Do nothing
                                    }
                                });
                    }
                } catch (Exception e) {
                    Toast.makeText(SearchActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The agree control sends the same action 1 directly, with no confirm dialog, and only
        // when no search or friend action is running.
        adapter.setOnAgreeFriendshipItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    Logger.debug(TAG, "setOnAgreeFriendshipItemClickListener position:" + position);
                    final String email = users.get(position).getEmail();
                    final String userId = users.get(position).getUserId();
                    Logger.debug(TAG, "setOnAgreeFriendshipItemClickListener email:" + email);
                    Logger.debug(TAG, "setOnAgreeFriendshipItemClickListener userId:" + userId);
                    if(!getRequestActive()){
                        setRequestActive(true);
                        requestFriendship(userId, 1, new UserCallback() {
                            @Override
                            public void onSuccess(User user) {
                                Gson gson = new GsonBuilder().serializeNulls().create();
                                Logger.debug(TAG, "onSuccess - " + gson.toJson(user));
                                // The list is not reloaded here. Only the adapter's loaded state
                                // and the shared flag are reset.
                                adapter.setLoaded();
                                setRequestActive(false);
                            }

                            @Override
                            public void onError(String error) {
                                Logger.debug(TAG, "adapter onError - " + error);
                                setRequestActive(false);
                                // The dialog for the failure was already shown by
                                // requestFriendship, so this toast comes on top of it.
                                Toast.makeText(SearchActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, "setOnAgreeFriendshipItemClickListener exception:" + e.getMessage());
                    Toast.makeText(SearchActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search_view);
        final SearchView searchView = (SearchView) searchItem.getActionView();

        // setIconified(false) on the next line expands the field as soon as the menu is built, and
        // focus is requested so the user can type at once.
        searchView.setIconifiedByDefault(true);
        searchView.setFocusable(true);
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        searchView.setQueryHint(getResources().getString(R.string.action_search_title));
        searchView.setSubmitButtonEnabled(true);

        // Only a submit starts a search. onQueryTextChange returns false, so typing alone fetches
        // nothing.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                loadUsersFromWeb(query);
                // Returning true tells SearchView the submit was handled, so it takes no default
                // action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Handle item selection
        switch (item.getItemId()){
            // The toolbar Up arrow only finishes this activity and does not navigate to a parent
            // screen.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back finishes this activity directly, without calling super.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause. Every dialog helper below shows nothing unless
        // MyApplication.isActivityVisible() returns true.
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }


    // Loadmore func

    public void loadUsersFromWeb(String query){
        // Starts a search unless one is already active. The query is always requested as page 1,
        // and a successful result replaces the whole list instead of being appended.
        Logger.debug(TAG, "loadUsersFromWeb");
        if(getRequestActive()){
            Logger.debug(TAG, "loadUsersFromWeb getRequestActive() - " + getRequestActive());
        } else {
            Logger.debug(TAG, "loadUsersFromWeb search - " + query);
            setRequestActive(true);
            // null entry is the loading placeholder row
            users.add(null);
            // The placeholder is reported at its new last position. With two results already shown
            // it sits at index 2.
            adapter.notifyItemInserted(users.size() - 1);
            requestGetUsers(1, query, new UsersCallback() {
                @Override
                public void onSuccess(List<User> newUsers, int page, int count, int limit) {
                    Gson gson = new GsonBuilder().serializeNulls().create();
                    // A null list means the server sent no users or a null users field, so the
                    // placeholder and any old results are removed.
                    if(newUsers == null){
                        users.remove(users.size() - 1);
                        // After the removal, size() equals the placeholder's old index. With 3 old
                        // rows the placeholder sat at index 3, the list shrinks back to 3 entries,
                        // and position 3 is reported as removed.
                        adapter.notifyItemRemoved(users.size());
                        users.clear();
                        adapter.notifyDataSetChanged();
                        adapter.setLoaded();
                        setRequestActive(false);
                        Logger.debug(TAG, "loadUsersFromWeb onSuccess - empty");
                    } else {
                        Logger.debug(TAG, "loadUsersFromWeb onSuccess - " + gson.toJson(newUsers));
                        // clear() also drops the placeholder, so this path needs no separate
                        // removal.
                        users.clear();
                        for (User user : newUsers) {
                            // Each result is copied into a fresh User with only these six fields,
                            // so any other fields Gson filled in are not kept.
                            User tempUser = new User();
                            tempUser.setUserId(user.getUserId());
                            tempUser.setName(user.getName());
                            tempUser.setEmail(user.getEmail());
                            tempUser.setBalance(user.getBalance());
                            tempUser.setStrength(user.getStrength());
                            tempUser.setStatus(user.getStatus());
                            users.add(tempUser);
                        }
                        adapter.notifyDataSetChanged();
                        adapter.setLoaded();
                        setRequestActive(false);
                    }
                }

                @Override
                public void onError(String error) {
                    Logger.debug(TAG, "loadUsersFromWeb adapter onError - " + error);
                    // On error only the last entry, the placeholder added above, is removed, and
                    // the earlier results stay visible.
                    users.remove(users.size() - 1);
                    adapter.notifyDataSetChanged();
                    adapter.setLoaded();
                    setRequestActive(false);
                }
            });
        }
    }

    /**
     * Posts the search query and reports the outcome through callback. An expired token shows a
     * toast and sends the user to logout. No network shows a Retry dialog that calls this method
     * again with the same arguments. Otherwise one POST is queued. page is used only as the
     * default when the response gives no page value.
     */
    public void requestGetUsers(final int page, final String query, final UsersCallback callback){
        Logger.debug(TAG, "requestGetUsers");
        final Token token = loadToken();
        if (!isTokenValid(token)) {
            Toast.makeText(SearchActivity.this, getResources().getString(R.string.error_token_expired), Toast.LENGTH_SHORT).show();
            redirectToLogout();
        } else if (!isNetworkAvailable()) {
            showMessageDialog(
                    getResources().getString(R.string.error_message_internet),
                    getResources().getString(R.string.dialog_retry),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestGetUsers(page, query, callback);
                        }
                    });
        } else {
            AppUtils utils = new AppUtils(getBaseContext());
            // params is final because getHeaders below reads user_agent back out of this same
            // object.
            final JSONObject params = ApiRequestBuilder.buildSearchRequest("", query , token, utils.getDeviceUniqueID(), utils.getPlatform(), utils.getVersion());
            Logger.debug(TAG, "users params" + params.toString());
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST, AppUtils.getApiUrl(this, "/api/users/search"), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Logger.debug(TAG, "onSuccess");
                            Logger.debug(TAG, response.toString());
                            try {
                                // A body without status counts as a failure and shows the generic
                                // error dialog.
                                if(response.has("status")) {
                                    int status = response.getInt("status");
                                    Logger.debug(TAG, response.toString());
                                    Logger.debug(TAG, "status - " + status);
                                    switch (status){
                                        case 0:
                                            // Status 0 carries an error object. Its JSON text goes
                                            // to handleErrorResponse, which picks what the user
                                            // sees, before the callback reports the failure.
                                            String error = response.getJSONObject("error").toString();
                                            handleErrorResponse(error);
                                            callback.onError("Error");
                                            Logger.debug(TAG, "error - " + error);
                                            break;
                                        case 1:
                                            // Status 1 needs a non-null data object, otherwise the
                                            // generic failure path is taken.
                                            if(response.has("data") && !response.isNull("data")) {
                                                JSONObject data = response.getJSONObject("data");
                                                Gson gson = new GsonBuilder().serializeNulls().create();
                                                // A missing users key is an error, but a users key
                                                // set to null is an empty success and is delivered
                                                // as onSuccess(null, 0, 0, 0).
                                                if(data.has("users")){
                                                    if(!data.isNull("users")) {
                                                        String dataUsers = data.getJSONArray("users").toString();
                                                        Logger.debug(TAG, "dataUsers");
                                                        Logger.debug(TAG, dataUsers);
                                                        List<User> newUsers = gson.fromJson(dataUsers, new TypeToken<List<User>>() {
                                                        }.getType());
                                                        // isNull is true both for an absent key and for a
                                                        // JSON null, so page, count and limit fall back to
                                                        // the requested page, 0 and 0 in either case.
                                                        int tempPage = page;
                                                        int tempCount = 0;
                                                        int tempLimit = 0;
                                                        if(!data.isNull("page")) {
                                                            tempPage = data.getInt("page");
                                                        }
                                                        if(!data.isNull("count")) {
                                                            tempCount = data.getInt("count");
                                                        }
                                                        if(!data.isNull("limit")) {
                                                            tempLimit = data.getInt("limit");
                                                        }
                                                        // A null parse result is reported the same way as an
                                                        // empty search.
                                                        if(newUsers != null) {
                                                            callback.onSuccess(newUsers, tempPage, tempCount, tempLimit);
                                                        } else {
                                                            callback.onSuccess(null, 0, 0, 0);
                                                        }
                                                    }else {
                                                        Logger.debug(TAG, "requestGetUsers - empty");
                                                        callback.onSuccess(null, 0, 0, 0);
                                                    }
                                                }else{
                                                    callback.onError("Error");
                                                    showMessageDialog(
                                                            getResources().getString(R.string.error_message),
                                                            getResources().getString(R.string.dialog_ok),
                                                            null);
                                                }
                                            }else{
                                                callback.onError("Error");
                                                showMessageDialog(
                                                        getResources().getString(R.string.error_message),
                                                        getResources().getString(R.string.dialog_ok),
                                                        null);
                                            }
                                            break;
                                    }
                                }else {
                                    callback.onError("Error");
                                    showMessageDialog(
                                            getResources().getString(R.string.error_message),
                                            getResources().getString(R.string.dialog_ok),
                                            null);
                                }
                            } catch (JSONException e) {
                                Logger.debug(TAG, "error - " + e.getMessage());
                                callback.onError("Error");
                                showMessageDialog(
                                        getResources().getString(R.string.error_message),
                                        getResources().getString(R.string.dialog_ok),
                                        null);
                            } catch (Exception e) {
                                Logger.debug(TAG, "error - " + e.getMessage());
                                callback.onError("Error");
                                showMessageDialog(
                                        getResources().getString(R.string.error_message),
                                        getResources().getString(R.string.dialog_ok),
                                        null);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Volley sends timeouts, connection failures and HTTP error statuses
                            // here. The callback is told first, then a titled dialog is shown.
                            callback.onError("Error");
                            showTitledMessageDialog(
                                    getResources().getString(R.string.error_message),
                                    getResources().getString(R.string.error_message_desc),
                                    getResources().getString(R.string.dialog_ok), null);
                            if (error != null) {
                                Logger.debug(TAG, "error - message=" + error.getMessage());
                                Logger.debug(TAG, "error - errorResponse=" + error.toString());
                            }
                        }
                    }
            ){
                @Override
                public Map<String, String> getHeaders() {
                    // Sends the body's user_agent value as a useragent header, together with
                    // Accept: application/json. If params has no user_agent, the JSONException is
                    // swallowed and the header is added with a null value.
                    String userAgent = null;
                    try{
                        userAgent = params.get("user_agent").toString();
                    }catch (JSONException e){}
                    Logger.debug(TAG, "request - userAgent" + userAgent);
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("useragent", userAgent);
                    headers.put("Accept", "application/json");
                    return headers;
                }
            };
            // 30 second timeout with zero retries, so a slow server gives one error callback after
            // 30 s and the POST is never sent again.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Volley delivers both listeners on the main thread, which is why they can touch the
            // list, the adapter and dialogs directly.
            VolleySingleton.getInstance(SearchActivity.this).addToRequestQueue(jsonObjectRequest);
        }
    }

    // Network and server data checkers
    public boolean isRequestActive(){
        // Returns the same field as getRequestActive. Code in this class reads it through
        // getRequestActive.
        return requestActive;
    }

    public void setRequestActive(boolean isActive){
        requestActive = isActive;
    }

    public boolean getRequestActive() {
        return requestActive;
    }

    /**
     * True when the active network is connected or still connecting, so a link that is still being
     * set up already counts. No active network gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    // Dialogs and Progress
    public void showProgress(String message){
        // Nothing is shown while the activity is not visible or is finishing. The dialog is built
        // once as non-cancelable, and later calls only change its message and show it if hidden.
        if(!MyApplication.isActivityVisible() || isFinishing()){ return; }
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgress(){
        // Dismisses the dialog only if showProgress has created it. The instance is kept for
        // reuse.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public final void showMessageDialog(String message, String positiveText, DialogInterface.OnClickListener onOkClickListener){
        // This uses the same visibility guard as showProgress. A null listener simply closes the
        // dialog when the button is pressed. It cannot be cancelled, so a retry dialog always ends
        // in its request's callback.
        if(!MyApplication.isActivityVisible() || isFinishing()){ return; }
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, onOkClickListener)
                .create();
        alertDialog.show();
    }

    public final void showTitledMessageDialog(String title, String message, String positiveText, DialogInterface.OnClickListener onOkClickListener){
        // Unlike the other two dialog helpers, this dialog stays cancelable, so Back can close it
        // without the button's listener running.
        if(!MyApplication.isActivityVisible() || isFinishing()){ return; }
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, onOkClickListener)
                .create();
        alertDialog.show();
    }

    public final void showConfirmDialog(String message, String yesText, String noText,
                                   DialogInterface.OnClickListener onYesClickListener,
                                   DialogInterface.OnClickListener onNoClickListener){
        // Neither Back nor an outside tap can dismiss this dialog, so it closes only through one
        // of its two buttons.
        if(!MyApplication.isActivityVisible() || isFinishing()){ return; }
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(yesText, onYesClickListener)
                .setNegativeButton(noText, onNoClickListener)
                .create();
        alertDialog.show();
    }

    //Get List Error answers
    public void handleErrorResponse(String receivedError){
        // Parses the error JSON into ErrorData and maps its code to entry code - 1 of
        // R.array.errors. Code 1 gives the first entry. Code 0, a negative code, or a code past
        // the end of the array falls back to the generic error string.
        Logger.debug(TAG, "onErrorResponse");
        String message;
        if(receivedError != null) {
            try {
                Gson gson = new GsonBuilder().serializeNulls().create();
                ErrorData data = gson.fromJson(receivedError, ErrorData.class);
                if(data != null){
                    String[] errors = getResources().getStringArray(R.array.errors);
                    if(errors != null && data.getCode() - 1 >= 0 && data.getCode() - 1 < errors.length && errors[data.getCode() - 1] != null){
                        message = errors[data.getCode() - 1];
                    }else{
                        message = getResources().getString(R.string.error_message);
                    }
                    // Token errors show a toast and log the user out. A version error offers
                    // Update, which opens the store page, or Close, which finishes the activity. A
                    // validation error shows the message as the title and the server description
                    // as the body. Any other code shows the message alone.
                    if(data.getCode() == Event.REQUEST_ERROR_TOKEN || data.getCode() == Event.REQUEST_ERROR_TOKEN_EXPIRED){
                        Toast.makeText(SearchActivity.this, message, Toast.LENGTH_LONG).show();
                        redirectToLogout();
                    }else if(data.getCode() == Event.REQUEST_ERROR_VERSION){
                        showConfirmDialog(message,
                                getResources().getString(R.string.dialog_update), getResources().getString(R.string.dialog_close),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        openPlayStore();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                });
                    }else if (data.getCode() == Event.REQUEST_ERROR_VALID) {
                        showTitledMessageDialog(message, data.getDescription(), getResources().getString(R.string.dialog_ok), null);
                    }else{
                        showMessageDialog(message, getResources().getString(R.string.dialog_ok), null);
                    }
                }else{
                    showMessageDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
                }
            } catch (ClassCastException e) {
                // If the text cannot be parsed into ErrorData, the raw error text itself is shown.
                showMessageDialog(receivedError, getResources().getString(R.string.dialog_ok), null);
            } catch (Exception e) {
                showMessageDialog(receivedError, getResources().getString(R.string.dialog_ok), null);
            }
        }else{
            // A null error string gets only the generic toast.
            Toast.makeText(SearchActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }

    // Handle Friends search logic

    public void sendFriendRequest(final String userId, final int action){
        // Like accepting, sending holds the search flag that its callbacks clear, and is ignored
        // while a search or another request is running.
        if(getRequestActive()){ return; }
        setRequestActive(true);
        requestFriendship(userId, action, new UserCallback() {
            @Override
            public void onSuccess(User user) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                Logger.debug(TAG, "onSuccess - " + gson.toJson(user));
                adapter.setLoaded();
                setRequestActive(false);
                // On success the toast uses R.string.error_friend_user as its confirmation text.
                Toast.makeText(SearchActivity.this, getResources().getString(R.string.error_friend_user), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String error) {
                Logger.debug(TAG, "adapter onError - " + error);
                // A failure only clears the flag here, because requestFriendship has already shown
                // any dialog.
                setRequestActive(false);
            }
        });
    }

    /**
     * Posts a friendship action for userId and reports the outcome through callback. It does
     * nothing while a friendship POST is pending. The token and network checks match
     * requestGetUsers, including the Retry dialog that calls this method again with the same
     * arguments.
     */
    public void requestFriendship(final String userId, final int action, final UserCallback callback){
        Logger.debug(TAG, "requestFriendship");
        if(isRequestActiveFriendship()){
            Logger.debug(TAG, "requestFriendship isRequestActiveFriendship() - " + isRequestActiveFriendship());
        } else {
            final Token token = loadToken();
            if (!isTokenValid(token)) {
                Toast.makeText(SearchActivity.this, getResources().getString(R.string.error_token_expired), Toast.LENGTH_SHORT).show();
                redirectToLogout();
            } else if (!isNetworkAvailable()) {
                showMessageDialog(
                        getResources().getString(R.string.error_message_internet),
                        getResources().getString(R.string.dialog_retry),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestFriendship(userId, action, callback);
                            }
                        });
            } else {
                AppUtils utils = new AppUtils(getBaseContext());
                final JSONObject params = ApiRequestBuilder.buildActionRequest(userId, action, token, utils.getDeviceUniqueID(), utils.getPlatform(), utils.getVersion());
                // The pending flag is set only here, after the token and network checks pass, so
                // those early exits leave it unchanged.
                setRequestActiveFriendship(true);
                Logger.debug(TAG, "requestFriendship params" + params.toString());
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                        Request.Method.POST, AppUtils.getApiUrl(this, "/api/friends/friendship"), params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Logger.debug(TAG, "onSuccess");
                                Logger.debug(TAG, response.toString());
                                // Cleared before the body is parsed, so a bad body or a throwing
                                // callback cannot keep later friendship calls blocked.
                                setRequestActiveFriendship(false);
                                try {
                                    if (response.has("status")) {
                                        int status = response.getInt("status");
                                        Logger.debug(TAG, response.toString());
                                        Logger.debug(TAG, "status - " + status);
                                        switch (status) {
                                            case 0:
                                                String error = response.getJSONObject("error").toString();
                                                handleErrorResponse(error);
                                                callback.onError("Error");
                                                Logger.debug(TAG, "error - " + error);
                                                break;
                                            case 1:
                                                if (response.has("data") && !response.isNull("data")) {
                                                    JSONObject data = response.getJSONObject("data");
                                                    Gson gson = new GsonBuilder().serializeNulls().create();
                                                    // Success needs data.ok to be present, non-null and
                                                    // a JSON object. An ok value that is not an object
                                                    // throws JSONException into the error path. On
                                                    // success the callback always receives null instead
                                                    // of a user.
                                                    if (data.has("ok") && !data.isNull("ok")) {
                                                        String dataOK = data.getJSONObject("ok").toString();
                                                        Logger.debug(TAG, dataOK);
                                                        callback.onSuccess(null);
                                                    } else {
                                                        callback.onError("Error");
                                                        showMessageDialog(
                                                                getResources().getString(R.string.error_message),
                                                                getResources().getString(R.string.dialog_ok),
                                                                null);
                                                    }
                                                } else {
                                                    callback.onError("Error");
                                                    showMessageDialog(
                                                            getResources().getString(R.string.error_message),
                                                            getResources().getString(R.string.dialog_ok),
                                                            null);
                                                }
                                                break;
                                        }
                                    } else {
                                        callback.onError("Error");
                                        showMessageDialog(
                                                getResources().getString(R.string.error_message),
                                                getResources().getString(R.string.dialog_ok),
                                                null);
                                    }
                                } catch (JSONException e) {
                                    Logger.debug(TAG, "error - " + e.getMessage());
                                    callback.onError("Error");
                                    showMessageDialog(
                                            getResources().getString(R.string.error_message),
                                            getResources().getString(R.string.dialog_ok),
                                            null);
                                } catch (Exception e) {
                                    Logger.debug(TAG, "error - " + e.getMessage());
                                    callback.onError("Error");
                                    showMessageDialog(
                                            getResources().getString(R.string.error_message),
                                            getResources().getString(R.string.dialog_ok),
                                            null);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Cleared here as well, so a transport failure also frees the
                                // guard for the next friendship call.
                                setRequestActiveFriendship(false);
                                callback.onError("Error");
                                showTitledMessageDialog(
                                        getResources().getString(R.string.error_message),
                                        getResources().getString(R.string.error_message_desc),
                                        getResources().getString(R.string.dialog_ok), null);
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
                        try{
                            userAgent = params.get("user_agent").toString();
                        }catch (JSONException e){}
                        Logger.debug(TAG, "request - userAgent" + userAgent);
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("useragent", userAgent);
                        headers.put("Accept", "application/json");
                        return headers;
                    }
                };
                // Same policy as the search request: one attempt with a 30 second timeout.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VolleySingleton.getInstance(SearchActivity.this).addToRequestQueue(jsonObjectRequest);
            }
        }
    }

    public void openPlayStore(){
        // Opens this app's store page through the market: scheme and falls back to the web URL
        // when no installed app handles that scheme.
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    // Starage savers
    public void saveToken(Token token){
        // Stores the token as Gson JSON, nulls included, in its own private preferences file.
        // apply() makes the value readable at once and writes it to disk in the background.
        SharedPreferences sharedPref = getSharedPreferences("token_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String tokenJson = new GsonBuilder().serializeNulls().create().toJson(token);
        editor.putString("token_data_json", tokenJson);
        editor.apply();
    }

    public void saveUser(User user){
        // Same pattern as saveToken, in a separate preferences file and under a separate key.
        SharedPreferences sharedPref = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String userJson = new GsonBuilder().serializeNulls().create().toJson(user);
        editor.putString("user_data_json", userJson);
        editor.apply();
    }

    public Token loadToken(){
        // Returns a new Token when nothing is stored, so callers always get a non-null object and
        // isTokenValid then judges it by its expires value.
        SharedPreferences sharedPref = getSharedPreferences("token_data", Context.MODE_PRIVATE);
        String defaultValue = null;
        String tokenJson = sharedPref.getString("token_data_json", defaultValue);
        Gson gson = new GsonBuilder().serializeNulls().create();
        Logger.debug(TAG, "-------------------------------------------------------");
        Logger.debug(TAG, tokenJson == null ? "token missing" : "token loaded");
        Logger.debug(TAG, "-------------------------------------------------------");
        return tokenJson == null ? new Token() : gson.fromJson(tokenJson, Token.class);
    }

    private boolean isTokenValid(Token token){
        // Valid only if expires parses as yyyy-MM-dd HH:mm:ss in UTC and lies strictly after the
        // current time. An expiry one second before now gives false. A null expiry, a parse
        // failure or any other exception also gives false.
        boolean result = false;
        Logger.debug(TAG, "isTokenValid");
        Logger.debug(TAG, "isTokenValid token.getExpires()=" + token.getExpires());
        Date date2 = new Date();
        if(token.getExpires() != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date d = dateFormat.parse(token.getExpires());
                Logger.debug(TAG, "isTokenValid date=" + d.getTime());
                if (d.getTime() > date2.getTime()) {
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

    public void redirectToLogout(){
        // The activity is finished after starting logout, so Back does not return to this screen.
        startActivity(new Intent(this, LogoutActivity.class));
        finish();
    }

    public boolean isRequestActiveFriendship() {
        // Read only by requestFriendship to skip a call while a friendship POST is pending.
        return requestActiveFriendship;
    }

    public void setRequestActiveFriendship(boolean requestActiveFriendship) {
        // Set when the friendship POST is queued and cleared in both of its listeners.
        this.requestActiveFriendship = requestActiveFriendship;
    }
}
