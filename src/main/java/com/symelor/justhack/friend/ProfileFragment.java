/*
 * Displays the signed-in user's profile, balance and a status message inside TabActivity. The user
 * comes from a local UserDao cache when the activity reports the saved profile time as valid, and
 * otherwise from a profile request made through the activity. Each successful network or bonus
 * result replaces every stored user with the new one, saves the profile time and rebinds the
 * views. Three flags coordinate the work: requestActive keeps cache and web loads from
 * overlapping, initLoading limits loadProfile to one run per view, and requestActiveSetupCode
 * keeps a single code prompt open. A loaded user with a null or empty code triggers setUpCode, and
 * onAttach must run before onCreateView because view creation calls into the attached activity.
 */
package com.symelor.justhack.friend;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symelor.justhack.BillingActivity;
import com.symelor.justhack.R;
import com.symelor.justhack.SettingsActivity;
import com.symelor.justhack.TabActivity;
import com.symelor.justhack.db.UserDao;
import com.symelor.justhack.model.Token;
import com.symelor.justhack.model.User;
import com.symelor.justhack.util.BonusCallback;
import com.symelor.justhack.util.Logger;
import com.symelor.justhack.util.UserCallback;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Fragment showing the user's profile, balance and bonus actions.
 */
public class ProfileFragment extends Fragment {

    /**
     * Assigned in onAttach, and every load, bonus and dialog call goes through it, so the host
     * must be a TabActivity.
     */
    private TabActivity activity;

    private TextView profileName;
    private TextView profileEmail;
    private ImageView profileImage;
    private TextView balanceView;
    private TextView messageView;

    /**
     * True while a cache read or profile request runs; the swipe listener, loadProfileFromCache
     * and loadProfileFromWeb all check it and skip their work while it is set.
     */
    private boolean requestActive = false;
    /**
     * True while the code dialog is showing; either dialog button and onDestroyView clear it so a
     * later load can prompt again.
     */
    private boolean requestActiveSetupCode = false;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Created in bindViews, so it stays null until the first view exists; onActivityResult checks
     * for that.
     */
    private UserDao userStore;

    /**
     * Last user bound from cache, web or bonus result; the posted runnable in loadProfile reads it
     * to decide whether a web fetch is still needed.
     */
    private User currentUser;

    /**
     * Set inside the runnable posted by loadProfile and cleared only in onDestroyView, so
     * loadProfile and update start at most one load per view.
     */
    private boolean initLoading = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called and the refresh, bonus,
        // billing and settings items do not appear.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        Logger.debug("MainActivity", "ProfileFragment - onCreateView");

        // Must come before loadProfileFromCache, which uses userStore and swipeRefreshLayout that
        // bindViews assigns.
        bindViews(view);

        // Only a still-valid cache is shown at once; an expired one is left to loadProfile when
        // the tab becomes visible.
        if (activity.isProfileTimeValid()) {
            loadProfileFromCache();
        }

        // Registers the bonus callback each time a view is created, so reward results update the
        // widgets of the current view.
        requestBonus();

        return  view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting these two flags lets the next view run loadProfile and show the code prompt
        // again.
        this.initLoading = false;
        setRequestActiveSetupCode(false);
        Logger.debug("MainActivity", "ProfileFragment - onDestroyView");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_profile_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                // Settings is opened with REQUEST_CODE_SETTINGS here, from the message tap and from
                // the code prompt. onActivityResult treats every request code the same way.
                startActivityForResult(settingsIntent, TabActivity.REQUEST_CODE_SETTINGS);
                return true;
            case R.id.action_add_funds:
                Intent billingIntent = new Intent(getActivity(), BillingActivity.class);
                startActivityForResult(billingIntent, TabActivity.REQUEST_CODE_BILLING);
                return true;
            case R.id.action_refresh:
                // Goes straight to the web regardless of cache validity, and does nothing while
                // another load holds requestActive.
                loadProfileFromWeb();
                return true;
            case R.id.action_bonus:
                // Only asks the activity to show a rewarded video; the updated user arrives later
                // in the callback set by requestBonus.
                getBonus();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // Any host that is not a TabActivity fails this cast, and attaching then throws.
            this.activity = (TabActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        Logger.debug("MainActivity","ProfileFragment - setUserVisibleHint isVisibleToUser=" + isVisibleToUser);

        // Each time the tab becomes visible a load is requested; loadProfile itself ignores the
        // call once initLoading is set.
        if (isVisibleToUser) {
            loadProfile();
        }
    }

    /**
     * Lets the host ask for a reload; nothing happens if a load was already started for the
     * current view.
     */
    public void update() {

        Logger.debug("MainActivity",this.getClass().getName() + " - update");

        Logger.debug("MainActivity", "ProfileFragment - update");

        Logger.debug("MainActivity", "ProfileFragment - update initLoading=" + initLoading);


        if (!initLoading) {
            loadProfile();
        }
    }

    // Getters/Setters

    public boolean isRequestActive() {
        return requestActive;
    }

    public void setRequestActive(boolean requestActive) {
        this.requestActive = requestActive;
    }

    public boolean isRequestActiveSetupCode() {
        return requestActiveSetupCode;
    }

    public void setRequestActiveSetupCode(boolean requestActiveSetupCode) {
        this.requestActiveSetupCode = requestActiveSetupCode;
    }

    // class logic

    public void bindViews(View view) {
        // The DAO is built with the hosting activity as its context, before any load reads from
        // it.
        this.userStore = new UserDao(getActivity());

        this.swipeRefreshLayout =
                (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        this.swipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                Logger.debug("MainActivity",this.getClass().getName() +
                        "setOnRefreshListener isRequestActive() - " + isRequestActive());

                // If a cache or web load is running, the pull gesture is cancelled at once instead
                // of starting a second request.
                if (isRequestActive()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                else {
                    setRequestActive(true);
                    activity.requestGetProfile(new UserCallback() {
                        @Override
                        public void onSuccess(User user) {

                            swipeRefreshLayout.setRefreshing(false);

                            Gson gson = new GsonBuilder().serializeNulls().create();

                            currentUser = user;
                            // Clearing the table before adding keeps exactly this one user cached,
                            // and saveProfileTime then makes later isProfileTimeValid checks treat
                            // the cache as fresh.
                            userStore.deleteAllUsers();
                            userStore.addUser(user);

                            activity.saveProfileTime();

                            bindUser(user);

                            Logger.debug("MainActivity",this.getClass().getName() +
                                    "ProfileFragment onSuccess - " + gson.toJson(user));

                            setRequestActive(false);

                            // A user without a code gets the prompt, which setUpCode shows only if
                            // no other prompt is open.
                            if (currentUser != null && (currentUser.getCode() == null ||
                                    currentUser.getCode().isEmpty())) {
                                setUpCode();
                            }
                        }

                        @Override
                        public void onError(String error) {

                            swipeRefreshLayout.setRefreshing(false);

                            Logger.debug("MainActivity",this.getClass().getName() +
                                    "ProfileFragment onError - " + error);

                            setRequestActive(false);
                        }
                    });
                }
            }
        });

        this.profileName = (TextView) view.findViewById(R.id.profile_name);
        this.profileEmail = (TextView) view.findViewById(R.id.profile_email);
        this.profileImage = (ImageView) view.findViewById(R.id.profile_image);
        this.balanceView = (TextView) view.findViewById(R.id.balance);
        this.messageView = (TextView) view.findViewById(R.id.message);
    }

    public void bindUser(User user) {

        // The balance is formatted with grouping separators, two decimals and an English locale,
        // so a balance of 1234.5 is shown as "$1,234.50".
        BigDecimal bdBalance = new BigDecimal(user.getBalance());
        String strBalance = String.format(Locale.ENGLISH,"%,.2f", bdBalance);

        this.profileName.setText(user.getName());
        this.profileEmail.setText(user.getEmail());
        this.profileImage.setVisibility(View.VISIBLE);
        this.balanceView.setText("$" + strBalance);

        try {

            // A null value counts as 0. A value of 1 shows the message and makes a tap open
            // settings; any other number hides it but keeps its layout space. If the conversion
            // throws, the catch below leaves the message view as it was.
            Integer hacked = (user.getHacked() != null) ? Integer.valueOf(user.getHacked()) : 0;

            if (hacked == 1) {
                this.messageView.setVisibility(View.VISIBLE);
                this.messageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                        startActivityForResult(settingsIntent, TabActivity.REQUEST_CODE_SETTINGS);
                    }
                });
            }
            else {
                this.messageView.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception e) {

        }

    }

    public void loadProfile() {

        Logger.debug("MainActivity","ProfileFragment - loadProfile initLoading=" + initLoading);

        if (!initLoading) {

            // A Handler created without arguments uses the calling thread's Looper, so the load
            // runs after the current call returns, for example after setUserVisibleHint has
            // finished.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The flag is set when the runnable runs, not when it is posted.
                    initLoading = true;

                    // The cache is tried first, and the web is asked when no user is held
                    // afterwards or the cache is not valid, so a user kept from an earlier view
                    // does not leave this view empty.
                    boolean cacheValid = activity.isProfileTimeValid();
                    if (cacheValid) {
                        loadProfileFromCache();
                    }

                    // Examples: a valid cache with a stored user for the token's id needs no web
                    // call; a valid cache with no matching row, or an expired cache, goes to the
                    // web.
                    if (currentUser == null || !cacheValid) {
                        Logger.debug("MainActivity", this.getClass().getName() +
                                "loadProfile currentUser == null");
                        loadProfileFromWeb();
                    } else {
                        Logger.debug("MainActivity", this.getClass().getName() +
                                "loadProfile currentUser != null");
                    }
                }
            });
        }
    }

    public void loadProfileFromCache() {

        Logger.debug("MainActivity",this.getClass().getName() +
                "loadProfileFromCache isRequestActive() - " + isRequestActive());

        // The read is synchronous, so the refresh spinner is switched on and off again within this
        // same call.
        if (!isRequestActive()) {

            setRequestActive(true);
            this.swipeRefreshLayout.setRefreshing(true);

            Token token = activity.getToken();

            // Looks up the row for the token's user id. When none matches, the views keep their
            // previous contents and no code prompt is shown.
            currentUser = this.userStore.getUser(token.getUserId());

            if (currentUser != null) {
                bindUser(currentUser);

                Gson gson = new GsonBuilder().serializeNulls().create();

                Logger.debug("MainActivity",this.getClass().getName() +
                        "loadProfileFromCache onSuccess - " + gson.toJson(currentUser));
            }

            setRequestActive(false);
            this.swipeRefreshLayout.setRefreshing(false);

            if (currentUser != null && (currentUser.getCode() == null ||
                    currentUser.getCode().isEmpty())) {

                setUpCode();
            }
        }
    }

    public void loadProfileFromWeb() {

        Logger.debug("MainActivity",this.getClass().getName() +
                "loadProfileFromWeb isRequestActive() - " + isRequestActive());

        // Results arrive through the callback, and the flag stays set until onSuccess or onError
        // clears it, blocking cache loads and pull-to-refresh meanwhile.
        if (!isRequestActive()) {

            setRequestActive(true);
            this.swipeRefreshLayout.setRefreshing(true);

            activity.requestGetProfile(new UserCallback() {
                @Override
                public void onSuccess(User user) {
                    Gson gson = new GsonBuilder().serializeNulls().create();

                    currentUser = user;
                    userStore.deleteAllUsers();
                    userStore.addUser(user);

                    activity.saveProfileTime();

                    bindUser(user);

                    Logger.debug("MainActivity",this.getClass().getName() +
                            "loadProfileFromWeb onSuccess - " + gson.toJson(user));

                    setRequestActive(false);

                    // The spinner is stopped only after the user is stored and bound.
                    swipeRefreshLayout.setRefreshing(false);

                    if (currentUser != null && (currentUser.getCode() == null ||
                            currentUser.getCode().isEmpty())) {

                        setUpCode();
                    }
                }

                @Override
                public void onError(String error) {

                    Logger.debug("MainActivity",this.getClass().getName() +
                            "loadProfileFromWeb onError - " + error);

                    // On failure the cache and views are left untouched; only the flag and spinner
                    // are reset so the user can retry.
                    setRequestActive(false);

                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * The OK button opens settings and the Cancel button finishes the host activity. Both clear
     * the flag first so the prompt can appear again later.
     */
    public void setUpCode() {

        Logger.debug("MainActivity",this.getClass().getName() + "setUpCode");
        Logger.debug("MainActivity",this.getClass().getName() +
                "setUpCode isRequestActiveSetupCode() - " + isRequestActiveSetupCode());

        if (!isRequestActiveSetupCode()) {

            setRequestActiveSetupCode(true);

            activity.showConfirmDialog(getResources().getString(R.string.message_set_code),
                    getResources().getString(R.string.dialog_ok),
                    getResources().getString(R.string.dialog_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            setRequestActiveSetupCode(false);
                            Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                            startActivityForResult(settingsIntent, TabActivity.REQUEST_CODE_SETTINGS);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            setRequestActiveSetupCode(false);
                            activity.finish();
                        }
                    });
        }
    }

    /**
     * The listener is handed to the activity, which calls it once a rewarded video yields a
     * result.
     */
    public void requestBonus() {

        BonusCallback rewardedVideoCallbackListener = new BonusCallback() {
            @Override
            public void onSuccess(User user) {

                Logger.debug("MainActivity",this.getClass().getName() +
                        "rewardedVideoCallbackListener onSuccess");

                Gson gson = new GsonBuilder().serializeNulls().create();

                // Uses the same store, save-time and bind steps as a web success, but does not
                // touch requestActive or the refresh spinner.
                currentUser = user;
                userStore.deleteAllUsers();
                userStore.addUser(user);

                activity.saveProfileTime();

                bindUser(user);

                Logger.debug("MainActivity",this.getClass().getName() +
                        "rewardedVideoCallbackListener requestGetBonus onSuccess - " + gson.toJson(user));

                if (currentUser != null && (currentUser.getCode() == null ||
                        currentUser.getCode().isEmpty())) {

                    setUpCode();
                }
            }

            @Override
            public void onError(String error) {
                // A bonus error only logs; the views keep the last bound user.
                Logger.debug("MainActivity",this.getClass().getName() +
                        "rewardedVideoCallbackListener onError");
            }
        };

        activity.setRewardedVideoListener(rewardedVideoCallbackListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Logger.debug("MainActivity","ProfileFragment onActivityResult");

        Logger.debug("MainActivity","requestCode = " + requestCode + ", resultCode = " + resultCode);

        // userStore is null before the first bindViews and activity before onAttach, and the
        // reload is skipped then. Otherwise the stored user is reread for every request and result
        // code, so the view shows whatever the store holds after the returning screen.
        if (this.userStore != null && this.activity != null) {

            Token token = this.activity.getToken();

            this.currentUser = this.userStore.getUser(token.getUserId());

            if (this.currentUser != null) {
                this.bindUser(this.currentUser);

                Gson gson = new GsonBuilder().serializeNulls().create();

                Logger.debug("MainActivity",this.getClass().getName() +
                        "onActivityResult user - " + gson.toJson(this.currentUser));
            }
        }
    }

    public void getBonus() {
        Logger.debug("MainActivity",this.getClass().getName() +
                "getBonus");
        Logger.debug("MainActivity", this.getClass().getName() +
                "getBonus isRequestActive() - " + isRequestActive());

        // requestActive is only logged here; the video is requested whether or not a profile load
        // is running.
        this.activity.showRewardedVideo();
    }
}
