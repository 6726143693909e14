/*
 * Shows one randomly picked user at a time, with name and balance, and lets the player start
 * MainActivity against that user after confirming a commission. bindViews reads the current user
 * from UserDao using the host TabActivity's token, wires three buttons and starts the first load.
 * loadUsers serves picks from the in-memory userCache, removing each user it shows, and refills
 * the cache through TabActivity.requestGetRandomUsers when it is empty; the requestActive flag
 * lets only one load run at a time. When a click finds the current user has a null or empty code,
 * it opens setUpCode instead, and setupCodeActive keeps that dialog from stacking. The view has
 * three states (start button, loading, results), set by showStartButton, showLoading and
 * showResults.
 */
package com.symelor.justhack.friend;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symelor.justhack.BillingActivity;
import com.symelor.justhack.MainActivity;
import com.symelor.justhack.R;
import com.symelor.justhack.SettingsActivity;
import com.symelor.justhack.TabActivity;
import com.symelor.justhack.util.CommissionCalculator;
import com.symelor.justhack.util.Logger;
import com.symelor.justhack.util.RandomUsersCallback;
import com.symelor.justhack.db.UserDao;
import com.symelor.justhack.model.Token;
import com.symelor.justhack.model.User;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class SearchFragment extends Fragment {
    /**
     * Host activity, cast in onAttach; it supplies the token, the confirm dialogs, the remote
     * random-user request and the rewarded video.
     */
    private TabActivity tabActivity;
    /**
     * Users fetched but not yet shown. Each display removes its pick, so a cached user is shown at
     * most once before the next refill; the list is cleared after MainActivity is launched.
     */
    private List<User> userCache;
    /**
     * Reloaded from the database at each button click, so a code saved in settings is seen without
     * rebuilding the view; may be null, and every check tests for that first.
     */
    private User currentUser;
    private UserDao database;

    private Button hackButton;
    private TextView balanceText;
    private TextView profileName;
    private ImageView profileImage;
    private FloatingActionButton searchButton;
    private ProgressBar progressBar;
    private Button startMainButton;
    private LinearLayout containerData;

    /**
     * User currently on screen and the target of the hack button; null until a load succeeds and
     * set back to null after a launch.
     */
    private User selectedUser;
    /**
     * Set while a load is in progress; loadUsersFromCache and loadUsersFromWeb both return at once
     * while it is true.
     */
    private boolean requestActive = false;
    /**
     * True while the set-code dialog is open; cleared by either dialog button and in
     * onDestroyView.
     */
    private boolean setupCodeActive = false;

    /**
     * Reset to false in onDestroyView and read only by update.
     */
    private boolean initLoading = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        Logger.debug("MainActivity", "SearchFragment - onCreateView");
        // bindViews also starts the first load, so fetching begins as soon as the view exists.
        bindViews(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        initLoading = false;
        // Clearing the flag here lets a rebuilt view show the set-code dialog again even if the
        // old dialog was never answered.
        setSetupCodeActive(false);
        Logger.debug("MainActivity", "SearchFragment - onDestroyView");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search_fragment, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_settings:
                // Started from the fragment rather than the activity, so the result for
                // REQUEST_CODE_SETTINGS is delivered to this fragment's onActivityResult.
                startActivityForResult(new Intent(getActivity(), SettingsActivity.class), TabActivity.REQUEST_CODE_SETTINGS);
                break;

            case R.id.action_bonus:
                getBonus();
                break;

            case R.id.action_add_funds:
                startActivityForResult(new Intent(getActivity(), BillingActivity.class), TabActivity.REQUEST_CODE_BILLING);
                break;

            default:
                // Unhandled items go to the default handling, and its result is returned instead
                // of true.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must be a TabActivity; any other host fails attachment with a
            // ClassCastException.
            tabActivity = (TabActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.debug("MainActivity", "SearchFragment - setUserVisibleHint isVisibleToUser=" + isVisibleToUser);
    }

    public void update() {
        Logger.debug("MainActivity", getClass().getName() + " - update");
        Logger.debug("MainActivity", "SearchFragment - update");
        Logger.debug("MainActivity", "SearchFragment - update initLoading=" + initLoading);
        if (!initLoading) {

        }
    }

    public boolean isRequestActive() {
        return requestActive;
    }

    public void setRequestActive(boolean requestActive) {
        this.requestActive = requestActive;
    }

    public boolean isSetupCodeActive() {
        return setupCodeActive;
    }

    public void setSetupCodeActive(boolean setupCodeActive) {
        this.setupCodeActive = setupCodeActive;
    }

    public void bindViews(View view) {
        database = new UserDao(getActivity());
        Token token = tabActivity.getToken();
        // The current user is looked up by the token's user id; the result may be null, which
        // every click handler checks before reading its code.
        currentUser = database.getUser(token.getUserId());
        // A new empty list for each view, so the loadUsers call at the end of this method always
        // goes to the web.
        userCache = new ArrayList<>();

        containerData = (LinearLayout) view.findViewById(R.id.container_data);
        profileName = (TextView) view.findViewById(R.id.profile_name);
        profileImage = (ImageView) view.findViewById(R.id.profile_image);
        balanceText = (TextView) view.findViewById(R.id.balance);
        hackButton = (Button) view.findViewById(R.id.button_hack);
        hackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (selectedUser == null) {
                        // Pressing hack before any user has been shown gives only the generic
                        // error toast.
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    } else {
                        final String userId = selectedUser.getUserId();
                        // Any exception raised while converting the balance reaches the catch at
                        // the end of this handler and shows the generic error.
                        BigDecimal balance = new BigDecimal(selectedUser.getBalance());
                        Token token = tabActivity.getToken();
                        // Reloaded so that both the self-check and the code check below use the
                        // latest stored data.
                        currentUser = database.getUser(token.getUserId());
                        // Picking yourself is refused with the same error toast.
                        if (currentUser != null && currentUser.getUserId().equals(userId)) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                        } else {
                            BigDecimal commission = CommissionCalculator.getCommission(balance);
                            // Locale.ENGLISH with "%,.2f" gives grouping commas and two decimals
                            // on any device locale, e.g. 12345.678 becomes "12,345.68".
                            String commissionStr = String.format(Locale.ENGLISH, "%,.2f", commission);
                            Logger.debug("MainActivity", this.getClass().getName()+ "setOnItemClickListener balance="+balance);
                            Logger.debug("MainActivity", this.getClass().getName()+ "setOnItemClickListener commission="+commission);
                            tabActivity.showConfirmDialog(String.format(getResources().getString(R.string.commission_text), commissionStr),
                                    getResources().getString(R.string.dialog_ok),
                                    getResources().getString(R.string.dialog_cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface switchDialog, int which) {
                                            // Confirming with no code set opens the set-code flow
                                            // instead of launching; selectedUser is kept, so the
                                            // same user can be confirmed after a code is saved.
                                            if (currentUser != null && (currentUser.getCode() == null || currentUser.getCode().isEmpty())) {
                                                setUpCode();
                                            } else {
                                                // Reset to the start state and empty the cache
                                                // before launching, so when the player returns the
                                                // next search fetches a fresh batch from the web.
                                                showStartButton();
                                                selectedUser = null;
                                                userCache.clear();

                                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                                Bundle bundle = new Bundle();
                                                // userId was captured before the dialog opened, so
                                                // it still holds the target's id even though
                                                // selectedUser has just been set to null.
                                                bundle.putString("user_id_key", userId);
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                            }
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        // Cancel leaves the selection and the results on screen
                                        // unchanged.
                                        @Override
                                        public void onClick(DialogInterface switchDialog, int which) {
                                        }
                                    });
                        }
                    }
                } catch (Exception e) {
                    // Any exception in this handler ends in the generic error toast instead of
                    // propagating.
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        });

        searchButton = (FloatingActionButton) view.findViewById(R.id.button_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Token token = tabActivity.getToken();
                currentUser = database.getUser(token.getUserId());
                // Same code check as the hack path: with no code set, searching opens the set-code
                // dialog instead of loading.
                if (currentUser != null && (currentUser.getCode() == null || currentUser.getCode().isEmpty())) {
                    setUpCode();
                } else {
                    loadUsers();
                }
            }
        });

        startMainButton = (Button) view.findViewById(R.id.button_start_main);
        // Behaves exactly like the search button; this button is visible only in the start state.
        startMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Token token = tabActivity.getToken();
                currentUser = database.getUser(token.getUserId());
                if (currentUser != null && (currentUser.getCode() == null || currentUser.getCode().isEmpty())) {
                    setUpCode();
                } else {
                    loadUsers();
                }
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Start in the start-button state; loadUsers below switches straight to loading.
        showStartButton();

        loadUsers();
    }

    public void showUser(User user) {
        BigDecimal balance = new BigDecimal(user.getBalance());
        // For example, a balance of 1500 is shown as "$1,500.00".
        String balanceStr = String.format(Locale.ENGLISH, "%,.2f", balance);
        profileName.setText(user.getName());
        // The profile image becomes visible once a user has been shown.
        profileImage.setVisibility(View.VISIBLE);
        balanceText.setText("$" + balanceStr);
    }

    public void showStartButton() {
        // Each of the three state methods sets all four views, so exactly one of start button,
        // progress bar or results is visible at a time.
        containerData.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
        startMainButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    public void showLoading() {
        containerData.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
        startMainButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showResults() {
        containerData.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        startMainButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    public void loadUsers() {
        // Every load goes through the cache first, which falls back to the web when the cache is
        // empty.
        loadUsersFromCache();
    }

    public void loadUsersFromCache() {
        Logger.debug("MainActivity", this.getClass().getName()+ "loadUsersFromCache isRequestActive() - "+ isRequestActive());
        // Calls made while a load runs are ignored, so repeated taps cannot start parallel loads.
        if (!isRequestActive()) {
            setRequestActive(true);
            showLoading();

            if (userCache != null && !userCache.isEmpty()) {
                Logger.debug("MainActivity", "loadUsersFromCache cache - try load from cache data");
                // A cache hit is shown after a 300 ms delay, while the progress bar from
                // showLoading stays visible.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("MainActivity", "loadUsersFromCache cache - Handler().postDelayed run");
                        Gson gson = new GsonBuilder().serializeNulls().create();

                        // Pick a random cached user, falling back to the first one
                        int random = 0;
                        try {
                            int start = 0;
                            int end = userCache.size();
                            // nextInt(size) returns 0 to size-1, e.g. 0 to 4 for five cached
                            // users; if it throws, random stays 0.
                            random = new Random().nextInt(end - start) + start;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Removing the pick ensures it is not offered again from this batch.
                        selectedUser = userCache.remove(random);
                        if (selectedUser == null) {
                            Logger.debug("MainActivity", this.getClass().getName() + "loadUsersFromCache cache selectedUser - null");
                            // A null entry discards the whole batch and falls back to a fresh web
                            // load.
                            userCache.clear();
                            // The flag must be cleared first, because loadUsersFromWeb returns
                            // immediately while it is set.
                            setRequestActive(false);
                            loadUsersFromWeb();
                        } else {
                            showUser(selectedUser);
                            Logger.debug("MainActivity", this.getClass().getName() + "loadUsersFromCache cache listUsers - " + gson.toJson(userCache));
                            Logger.debug("MainActivity", this.getClass().getName() + "loadUsersFromCache cache selectedUser - " + gson.toJson(selectedUser));
                            Logger.debug("MainActivity", this.getClass().getName() + "loadUsersFromCache cache position - " + random);
                            setRequestActive(false);
                            showResults();
                        }
                    }
                }, 300L);



            } else {
                // Cleared for the same reason before the web load; the loading view set above
                // stays until the web callback picks a state.
                setRequestActive(false);
                loadUsersFromWeb();
            }
        }
    }

    public void loadUsersFromWeb() {
        Logger.debug("MainActivity", this.getClass().getName()+ "loadUsersFromWeb isRequestActive() - "+ isRequestActive());
        if (!isRequestActive()) {
            setRequestActive(true);
            // Every path through the callback clears requestActive and ends in either the results
            // or the start state.
            tabActivity.requestGetRandomUsers(new RandomUsersCallback() {
                @Override
                public void onSuccess(List<User> users) {
                    try {
                        if (users != null) {
                            Gson gson = new GsonBuilder().serializeNulls().create();

                            for (User user : users) {
                                // Each returned user is copied into a new User carrying only id,
                                // email, name, balance, strength and status; no other fields reach
                                // the cache.
                                User cachedUser = new User();
                                cachedUser.setUserId(user.getUserId());
                                cachedUser.setEmail(user.getEmail());
                                cachedUser.setName(user.getName());
                                cachedUser.setBalance(user.getBalance());
                                cachedUser.setStrength(user.getStrength());
                                cachedUser.setStatus(user.getStatus());
                                // New users are appended to whatever the cache still holds.
                                userCache.add(cachedUser);
                            }

                            Logger.debug("MainActivity", this.getClass().getName() + "loadUsersFromWeb onSuccess - " + gson.toJson(userCache));

                            // Pick a random loaded user, falling back to the first one
                            int random = 0;
                            try {
                                int start = 0;
                                int end = userCache.size();
                                // If the server returns an empty list, nextInt(0) throws and
                                // random stays 0; remove(0) on the empty cache then throws, and
                                // the outer catch restores the start state.
                                random = new Random().nextInt(end - start) + start;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            selectedUser = userCache.remove(random);
                            // A null pick leaves the rest of the batch cached and returns to the
                            // start state.
                            if (selectedUser == null) {
                                Logger.debug("MainActivity", this.getClass().getName() + "loadUsersFromWeb onSuccess selectedUser - null");
                                setRequestActive(false);
                                showStartButton();
                            } else {
                                showUser(selectedUser);
                                Logger.debug("MainActivity", this.getClass().getName() + "loadUsersFromWeb onSuccess listUsers - " + gson.toJson(userCache));
                                Logger.debug("MainActivity", this.getClass().getName() + "loadUsersFromWeb onSuccess selectedUser - " + gson.toJson(selectedUser));
                                Logger.debug("MainActivity", this.getClass().getName() + "loadUsersFromWeb onSuccess position - " + random);
                                setRequestActive(false);
                                showResults();
                            }
                        } else {
                            setRequestActive(false);
                            // A null list from the server also ends in the start state, with no
                            // error shown.
                            showStartButton();
                            Logger.debug("MainActivity", "loadUsersFromWeb onSuccess - empty");
                        }
                    } catch (Exception e) {
                        // Any exception while handling the result clears the flag, so the player
                        // can start another load.
                        setRequestActive(false);
                        showStartButton();
                    }
                }

                @Override
                public void onError(String status) {
                    Logger.debug("MainActivity", this.getClass().getName()+ "loadUsersFromWeb onError - "+ status);
                    // A request error is only logged; clearing the flag and showing the start
                    // button let the player try again.
                    setRequestActive(false);
                    showStartButton();
                }
            });

        }
    }

    /**
     * OK opens settings with REQUEST_CODE_SETTINGS. Cancel closes the whole TabActivity. Both clear
     * the flag so the dialog can be shown again.
     */
    public void setUpCode() {
        Logger.debug("MainActivity", this.getClass().getName()+ "setUpCode");
        Logger.debug("MainActivity", this.getClass().getName()+ "setUpCode isRequestActiveSetupCode() - "+ isSetupCodeActive());
        // The hack confirm and both search buttons can all call this; the flag stops a second
        // dialog from opening while one is showing.
        if (!isSetupCodeActive()) {
            setSetupCodeActive(true);
            tabActivity.showConfirmDialog(getResources().getString(R.string.message_set_code),
                    getResources().getString(R.string.dialog_ok),
                    getResources().getString(R.string.dialog_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface switchDialog, int which) {
                            // The flag is cleared before leaving, so the dialog can appear again
                            // if the player returns without setting a code.
                            setSetupCodeActive(false);
                            Intent intent = new Intent(getActivity(), SettingsActivity.class);
                            startActivityForResult(intent, TabActivity.REQUEST_CODE_SETTINGS);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface switchDialog, int which) {
                            setSetupCodeActive(false);
                            tabActivity.finish();
                        }
                    });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("MainActivity", "SearchFragment onActivityResult");
        // Results are only logged; a newly saved code takes effect because each click handler
        // reloads currentUser from the database.
        Logger.debug("MainActivity", "requestCode = " + requestCode + ", resultCode = " + resultCode);
    }

    public void getBonus() {
        Logger.debug("MainActivity", this.getClass().getName()+ "getBonus");
        Logger.debug("MainActivity", this.getClass().getName()+ "getBonus isRequestActive() - "+ isRequestActive());
        // Unlike the loads, this does not check or set requestActive; it only logs the flag and
        // delegates to the host.
        tabActivity.showRewardedVideo();
    }
}
