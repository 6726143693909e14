/*
 * Shows the signed-in user's friends in a pull-to-refresh list. The list is filled from the local
 * FriendCache when the host reports a valid friend time, and otherwise from page 1 fetched through
 * TabActivity. Each load copies users into the shared users list, notifies the adapter and clears
 * requestActive, which keeps loads and friendship requests from overlapping. First-page loads
 * replace both the list and the cache and save the friend time, while load-more appends later
 * pages as long as currentPage stays below pageMax. Tapping a friend shows a commission dialog
 * before opening MainActivity for them, and accept or remove actions update the row and rewrite
 * the cache.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symelor.justhack.BillingActivity;
import com.symelor.justhack.MainActivity;
import com.symelor.justhack.R;
import com.symelor.justhack.SearchActivity;
import com.symelor.justhack.SettingsActivity;
import com.symelor.justhack.TabActivity;
import com.symelor.justhack.util.CommissionCalculator;
import com.symelor.justhack.util.FriendAdapter;
import com.symelor.justhack.util.Logger;
import com.symelor.justhack.util.OnItemClickListener;
import com.symelor.justhack.util.OnItemLongClickListener;
import com.symelor.justhack.util.OnLoadMoreListener;
import com.symelor.justhack.util.UserCallback;
import com.symelor.justhack.util.UsersCallback;
import com.symelor.justhack.db.FriendCache;
import com.symelor.justhack.db.UserDao;
import com.symelor.justhack.model.Token;
import com.symelor.justhack.model.User;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FriendFragment extends Fragment {
    /**
     * Host activity, set in onAttach. It supplies the token, every network request, the dialogs
     * and the friend-time check, so all other methods assume onAttach has already run.
     */
    private TabActivity tabActivity;
    /**
     * Local user store, read in setupViews and again on each row click to get the signed-in user.
     */
    private UserDao userDatabase;
    /**
     * Signed-in user as last read from userDatabase; it may be null if no row exists for the
     * token's user id, and the click handlers check for that.
     */
    private User currentUser;
    /**
     * Local copy of the friend list. Page-1 loads and friendship changes rewrite it wholesale, and
     * load-more pages are added to it one user at a time.
     */
    private FriendCache friendCache;
    private FriendAdapter friendAdapter;
    /**
     * Rows shown by the adapter, which received this list in setupViews. After that point the code
     * only changes it in place with clear, add and remove, each followed by an adapter notify
     * call. While a further page is loading, the list ends with a null entry.
     */
    private List<User> users;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Guard against overlapping work: it is set before each cache load, page request or friendship
     * request and cleared in every success and error callback. The load methods and friendship
     * actions return without doing anything while it is true.
     */
    private boolean requestActive = false;
    /**
     * Keeps promptSetUpCode from opening a second dialog while one is showing. Both dialog buttons
     * clear it, and so does onDestroyView.
     */
    private boolean setupCodeActive = false;
    /**
     * Set the first time a posted loadFriends task runs and cleared only in onDestroyView. Until
     * then, loadFriends and update do nothing after that first load.
     */
    private boolean initLoading = false;
    /**
     * Number of server pages now in the list. Any page-1 load resets it to 1, and each appended
     * page raises it by one.
     */
    private int currentPage = 1;
    /**
     * Page size used to work out pageMax. It starts at 10 and is only replaced by a server value
     * greater than 10.
     */
    private int pageMin = 10;
    /**
     * Total page count. It starts at 1, so load-more asks for nothing until a page-1 load has
     * reported a non-zero count.
     */
    private int pageMax = 1;

    /**
     * Turns on options-menu callbacks for this fragment so onCreateOptionsMenu and
     * onOptionsItemSelected are called.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Add this line in order for this fragment to handle menu events.
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the layout and wires every view and listener. It fills the list from the cache only
     * when the host says the friend time is still valid; otherwise the list stays empty until
     * loadFriends or a refresh fetches page 1 from the web.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_friend, container, false);
        Logger.debug("MainActivity", "FriendFragment - onCreateView");

        // Initialize Views.
        setupViews(rootView);

        // Init load.
        if (tabActivity.isFriendTimeValid()) {
            // Runs synchronously, so cached friends are already in the list when the view is
            // returned.
            loadFriendsFromCache();
        }

        return rootView;
    }

    /**
     * Clears initLoading so the next loadFriends after the view is rebuilt loads again. It also
     * clears the setup-code flag so promptSetUpCode can show its dialog again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        initLoading = false;
        setSetupCodeActive(false);
        Logger.debug("MainActivity", "FriendFragment - onDestroyView");
    }

    /**
     * The host has to be a TabActivity, because every request and dialog goes through it. Any
     * other context fails the cast and is rethrown as a new ClassCastException that includes the
     * context's text.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            tabActivity = (TabActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Adds this fragment's own menu items to the host's options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_friend_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Maps each menu id to an action and returns true for the five it handles, passing any other
     * id to the superclass. Refresh goes through loadFriendsFromWeb, so it is skipped while
     * another request is running.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_bonus:
                requestBonus();
                result = true;
                break;
            case R.id.action_refresh:
                loadFriendsFromWeb();
                result = true;
                break;
            case R.id.action_add_friend:
                startActivity(new Intent(getActivity(), SearchActivity.class));
                result = true;
                break;
            case R.id.action_add_funds:
                // add funds
                Intent addFundsIntent = new Intent(getActivity(), BillingActivity.class);
                startActivityForResult(addFundsIntent, TabActivity.REQUEST_CODE_BILLING);
                result = true;
                break;
            case R.id.action_settings:
                Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                // REQUEST_CODE_SETTINGS is also used by promptSetUpCode, so both ways into settings
                // return with the same code.
                startActivityForResult(settingsIntent, TabActivity.REQUEST_CODE_SETTINGS);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Called when pager visibility changes. Becoming visible triggers loadFriends, which does
     * nothing once initLoading is set.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.debug("MainActivity", "FriendFragment - setUserVisibleHint isVisibleToUser=" + isVisibleToUser);
        if (isVisibleToUser) {
            loadFriends();
        }
    }

    /**
     * Reload entry point for outside callers. Like setUserVisibleHint it defers to loadFriends,
     * and only while initLoading is false.
     */
    public void update() {
        Logger.debug("MainActivity", getClass().getName() + " - update");
        Logger.debug("MainActivity", "FriendFragment - update");
        Logger.debug("MainActivity", "FriendFragment - update initLoading=" + initLoading);
        if (!initLoading) {
            loadFriends();
        }
    }

    /**
     * Read by every load and friendship action before it starts.
     */
    public boolean isRequestActive() {
        return requestActive;
    }

    /**
     * Set to true right before a request starts and back to false in each of its callbacks.
     */
    public void setRequestActive(boolean requestActive) {
        this.requestActive = requestActive;
    }

    /**
     * Builds the cache and DAO and reads the signed-in user from the host token. It then wires
     * pull-to-refresh, creates the users list and the adapter over it, and registers the tap,
     * accept, remove, long-press and load-more listeners. The users list must exist before
     * FriendAdapter is built with it; the refresh listener is registered earlier but only reads
     * the list when a swipe happens.
     */
    public void setupViews(View rootView) {
        // Setup friends db.
        friendCache = new FriendCache(getActivity());

        // Setup Database holder.
        userDatabase = new UserDao(getActivity());

        // Get current user.
        final Token token = tabActivity.getToken();
        // Reads the token from the host, so onAttach has to come first.
        currentUser = userDatabase.getUser(token.getUserId());

        // Add pull-to-refresh.
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        // A swipe reloads page 1 from the web. If a request is already running, the spinner is
        // simply hidden and nothing is sent.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.debug("MainActivity", getClass().getName() + "setOnRefreshListener isRequestActive() - " + isRequestActive());
                if (isRequestActive()) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    // Initiate request.
                    setRequestActive(true);
                    // Server pages are numbered from 1; load-more asks for later numbers.
                    final int firstPage = 1;
                    tabActivity.requestGetFriends(firstPage, new UsersCallback() {
                        @Override
                        public void onSuccess(List<User> users, int page, int count, int page_min) {
                            Gson gson = new GsonBuilder().serializeNulls().create();
                            swipeRefreshLayout.setRefreshing(false);
                            if (users == null) {
                                setRequestActive(false);
                                friendAdapter.setLoaded();
                                Logger.debug("MainActivity", getClass().getName() + "setOnRefreshListener onSuccess - empty");

                            } else {
                                // We got the first page of users.
                                currentPage = 1;

                                // Remove friends.
                                FriendFragment.this.users.clear();
                                // Add the users to the user list.
                                for (User user : users) {
                                    // Copies only id, email, name, balance, strength and status
                                    // into fresh User objects, so any other field on the server
                                    // object is dropped. The cache is then cleared and refilled
                                    // from this list, so pages appended earlier leave the cache
                                    // too.
                                    User newUser = new User();
                                    newUser.setUserId(user.getUserId());
                                    newUser.setEmail(user.getEmail());
                                    newUser.setName(user.getName());
                                    newUser.setBalance(user.getBalance());
                                    newUser.setStrength(user.getStrength());
                                    newUser.setStatus(user.getStatus());
                                    FriendFragment.this.users.add(newUser);
                                }

                                // Clear cache.
                                friendCache.clear();

                                // Insert new users.
                                friendCache.insertUsers(FriendFragment.this.users);

                                // Save time.
                                tabActivity.saveFriendTime();

                                // Paging.
                                if (page_min != 0 && page_min > 10) {
                                    // Only a server page size above 10 is accepted. For example,
                                    // 20 sets pageMin to 20, while 0 or 5 leaves the current
                                    // value; once raised, pageMin is never lowered again.
                                    pageMin = page_min;
                                }
                                // Update the total page count.
                                if (count != 0) {
                                    // Ceiling division gives the page count. For example, count 25
                                    // with pageMin 10 gives (25 + 9) / 10 = 3. A count of 0 leaves
                                    // pageMax unchanged.
                                    pageMax = (count + pageMin - 1) / pageMin;
                                }
                                Logger.debug("MainActivity", getClass().getName() + "setOnRefreshListener onSuccess - " + gson.toJson(users));
                                Logger.debug("MainActivity", getClass().getName() + "setOnRefreshListener onSuccess page- " + page);
                                Logger.debug("MainActivity", getClass().getName() + "setOnRefreshListener onSuccess count- " + count);
                                Logger.debug("MainActivity", getClass().getName() + "setOnRefreshListener onSuccess PAGE_MAX- " + pageMax);
                                Logger.debug("MainActivity", getClass().getName() + "setOnRefreshListener onSuccess PAGE_MIN- " + pageMin);

                                // The whole list changed, so the entire adapter is refreshed.
                                // setLoaded and resetState are called as in loadFriendsFromWeb
                                // before the guard is released.
                                friendAdapter.notifyDataSetChanged();
                                friendAdapter.setLoaded();
                                friendAdapter.resetState();
                                setRequestActive(false);

                            }
                        }

                        @Override
                        public void onError(String error) {
                            Logger.debug("MainActivity", getClass().getName() + "setOnRefreshListener adapter onError - " + error);
                            swipeRefreshLayout.setRefreshing(false);
                            friendAdapter.notifyDataSetChanged();
                            friendAdapter.setLoaded();
                            setRequestActive(false);
                        }
                    });
                }
            }
        });

        // Define the users.
        users = new ArrayList<>();

        // Load recycler view.
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        // Lays the rows out as a single vertical list.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Create adapter.
        friendAdapter = new FriendAdapter(recyclerView, users, getActivity());

        // Set adapter.
        recyclerView.setAdapter(friendAdapter);

        // Set the click listener for the adapter.
        friendAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                try {
                    Logger.debug("MainActivity", getClass().getName() + "setOnItemClickListener clicked position:" + position);
                    final String email = users.get(position).getEmail();
                    final String userId = users.get(position).getUserId();
                    // The balance string is parsed as a BigDecimal and the status as an int. A
                    // non-numeric value, or tapping the trailing null loading row, throws here and
                    // ends in the catch below.
                    final BigDecimal balance = new BigDecimal(users.get(position).getBalance());
                    final int userStatus = Integer.parseInt(users.get(position).getStatus());
                    Logger.debug("MainActivity", getClass().getName() + "clicked email:" + email);
                    Logger.debug("MainActivity", getClass().getName() + "clicked userId:" + userId);
                    // We need the most recent user data.
                    Token token = tabActivity.getToken();
                    // Re-reading means a code saved in settings since setupViews is noticed by the
                    // check in the dialog handler.
                    currentUser = userDatabase.getUser(token.getUserId());
                    // Tapping your own row shows the error toast instead of the commission dialog.
                    if (currentUser != null && currentUser.getUserId().equals(userId)) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    } else {
                        // First calculate the commission.
                        BigDecimal commission = CommissionCalculator.getCommission(balance);
                        // Formats with English grouping and two decimals whatever the device
                        // locale, so a commission of 1234.5 shows as "1,234.50".
                        String commissionString = String.format(Locale.ENGLISH, "%,.2f", commission);
                        // Display message.
                        tabActivity.showConfirmDialog(String.format(getResources().getString(R.string.commission_text), commissionString),
                                getResources().getString(R.string.dialog_ok),
                                getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                            // The OK handler checks three cases in order: no code set opens
                            // promptSetUpCode; a status other than 1 shows the error_friend toast;
                            // otherwise MainActivity opens for this friend.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A null currentUser skips this check and goes on to the status
                                // test.
                                if (currentUser != null && (currentUser.getCode() == null || currentUser.getCode().isEmpty())) {
                                    promptSetUpCode();
                                } else if (userStatus != 1) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.error_friend), Toast.LENGTH_SHORT).show();
                                } else {
                                    // Start main activity for the selected user.
                                    Intent mainIntent = new Intent(getActivity(), MainActivity.class);
                                    Bundle bundle = new Bundle();
                                    // MainActivity reads the selected friend's id from this bundle
                                    // key.
                                    bundle.putString("user_id_key", userId);
                                    mainIntent.putExtras(bundle);
                                    startActivity(mainIntent);
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // We do nothing.
                            }
                        });
                    }
                } catch (Exception ex) {
                    Logger.debug("MainActivity", getClass().getName() + "setOnItemClickListener exception:" + ex.getMessage());
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Set the agree listener for the adapter.
        friendAdapter.setOnAgreeFriendshipItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                try {
                    Logger.debug("MainActivity", getClass().getName() + "setOnAgreeFriendshipItemClickListener position:" + position);
                    final String email = users.get(position).getEmail();
                    final String userId = users.get(position).getUserId();
                    Logger.debug("MainActivity", getClass().getName() + "setOnAgreeFriendshipItemClickListener email:" + email);
                    Logger.debug("MainActivity", getClass().getName() + "setOnAgreeFriendshipItemClickListener userId:" + userId);

                    if (!isRequestActive()) {
                        // Initiate request.
                        setRequestActive(true);
                        // The value passed to requestFriendship is 1 here, and 0 in the cancel and
                        // remove paths.
                        final int friendship = 1;
                        tabActivity.requestFriendship(userId, friendship, new UserCallback() {
                            @Override
                            public void onSuccess(User user) {
                                Gson gson = new GsonBuilder().serializeNulls().create();
                                Logger.debug("MainActivity", getClass().getName() + "onSuccess - " + gson.toJson(user));

                                // The guard is released before the local update, so a failure in
                                // the update below cannot leave it set.
                                friendAdapter.setLoaded();
                                setRequestActive(false);

                                try {
                                    // The stored status is changed locally, the row shown again
                                    // and the whole cache is rewritten from the displayed list.
                                    // Exceptions here are ignored.
                                    users.get(position).setStatus("1");
                                    // position is the index captured when the row was tapped. If
                                    // the list has shrunk since then, the index error is swallowed
                                    // by the empty catch.
                                    friendAdapter.notifyItemChanged(position);
                                    friendCache.clear();
                                    friendCache.insertUsers(users);
                                } catch (Exception ex) {
                                    // We do nothing.
                                }
                            }

                            @Override
                            public void onError(String error) {
                                Logger.debug("MainActivity", getClass().getName() + "adapter onError - " + error);
                                setRequestActive(false);
                            }
                        });
                    }
                } catch (Exception ex) {
                    Logger.debug("MainActivity", getClass().getName() + "setOnAgreeFriendshipItemClickListener exception:" + ex.getMessage());
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Set the cancel listener for the adapter.
        friendAdapter.setOnCancelFriendshipItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                try {
                    Logger.debug("MainActivity", getClass().getName() + "setOnCancelFriendshipItemClickListener position:" + position);
                    final String email = users.get(position).getEmail();
                    final String userId = users.get(position).getUserId();
                    Logger.debug("MainActivity", getClass().getName() + "setOnCancelFriendshipItemClickListener email:" + email);
                    Logger.debug("MainActivity", getClass().getName() + "setOnCancelFriendshipItemClickListener userId:" + userId);

                    // A tap while another request is running is ignored without any message.
                    if (!isRequestActive()) {
                        // Initiate request.
                        setRequestActive(true);
                        final int friendship = 0;
                        tabActivity.requestFriendship(userId, friendship, new UserCallback() {
                            @Override
                            public void onSuccess(User user) {
                                Gson gson = new GsonBuilder().serializeNulls().create();
                                Logger.debug("MainActivity", getClass().getName() + "requestFriendship onSuccess - " + gson.toJson(user));

                                try {
                                    // On success the row is removed locally and from the cache.
                                    // notifyItemRemoved updates that single row instead of
                                    // redrawing the whole list.
                                    users.remove(position);
                                    // Rows after the removed one each move up by one index.
                                    friendAdapter.notifyItemRemoved(position);
                                    friendCache.clear();
                                    friendCache.insertUsers(users);
                                } catch (Exception ex) {
                                    Logger.debug("MainActivity", getClass().getName() + "requestFriendship remove friend exception - " + ex.getMessage());
                                }

                                // Runs after the try block, so the guard is cleared even if the
                                // local removal threw.
                                friendAdapter.setLoaded();
                                setRequestActive(false);
                            }

                            @Override
                            public void onError(String error) {
                                Logger.debug("MainActivity", getClass().getName() + "requestFriendship adapter onError - " + error);
                                setRequestActive(false);
                            }
                        });
                    }
                } catch (Exception ex) {
                    Logger.debug("MainActivity", getClass().getName() + "setOnCancelFriendshipItemClickListener exception:");
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Set the long click listener for the adapter.
        friendAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, final int position) {
                try {
                    Logger.debug("MainActivity", getClass().getName() + "setOnItemLongClickListener position:" + position);
                    final String email = users.get(position).getEmail();
                    final String userId = users.get(position).getUserId();
                    // Parsed here so a bad status string fails before the menu is shown; the value
                    // itself is read again inside choice 0.
                    final int userStatus = Integer.parseInt(users.get(position).getStatus());
                    Logger.debug("MainActivity", getClass().getName() + "setOnItemLongClickListener email:" + email);
                    Logger.debug("MainActivity", getClass().getName() + "setOnItemLongClickListener userId:" + userId);

                    // Define the context menu items.
                    CharSequence[] items = {getResources().getString(R.string.request_hacking), getResources().getString(R.string.request_friend_remove)};
                    // Display message.
                    tabActivity.showItemsDialog(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index of the chosen entry in items: 0 is the
                            // request_hacking entry and 1 is the remove entry.
                            if (which == 0) {
                                try {
                                    Logger.debug("MainActivity", getClass().getName() + "setOnItemClickListener clicked position:" + position);
                                    final String email = users.get(position).getEmail();
                                    final String userId = users.get(position).getUserId();
                                    final BigDecimal balance = new BigDecimal(users.get(position).getBalance());
                                    // The row is read again when the menu choice is made, using
                                    // the position captured at long-press time.
                                    final int userStatus = Integer.parseInt(users.get(position).getStatus());
                                    Logger.debug("MainActivity", getClass().getName() + "clicked email:" + email);
                                    Logger.debug("MainActivity", getClass().getName() + "clicked userId:" + userId);
                                    // We need the most recent user data.
                                    Token token = tabActivity.getToken();
                                    // Fetched again so a code saved since the last read counts.
                                    currentUser = userDatabase.getUser(token.getUserId());
                                    if (currentUser != null && currentUser.getUserId().equals(userId)) {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // First calculate the commission.
                                        BigDecimal commission = CommissionCalculator.getCommission(balance);
                                        // Same English two-decimal format as a tap, for example
                                        // "1,234.50".
                                        String commissionString = String.format(Locale.ENGLISH, "%,.2f", commission);
                                        // Display message.
                                        tabActivity.showConfirmDialog(String.format(getResources().getString(R.string.commission_text), commissionString),
                                                getResources().getString(R.string.dialog_ok),
                                                getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Same three-way check as a tap: no code, then
                                                // status, then opening MainActivity.
                                                if (currentUser != null && (currentUser.getCode() == null || currentUser.getCode().isEmpty())) {
                                                    promptSetUpCode();
                                                } else if (userStatus != 1) {
                                                    Toast.makeText(getActivity(), getResources().getString(R.string.error_friend), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    // Start main activity for the selected user.
                                                    Intent mainIntent = new Intent(getActivity(), MainActivity.class);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("user_id_key", userId);
                                                    mainIntent.putExtras(bundle);
                                                    startActivity(mainIntent);
                                                }
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // We do nothing.
                                            }
                                        });
                                    }
                                } catch (Exception ex) {
                                    Logger.debug("MainActivity", getClass().getName() + "setOnItemClickListener exception:" + ex.getMessage());
                                    Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                                }
                            } else if (which == 1 && !isRequestActive()) {
                                // Choice 1 is dropped without feedback while another request is
                                // running. userId here comes from the row as it was at long-press
                                // time.
                                setRequestActive(true);
                                final int friendship = 0;
                                tabActivity.requestFriendship(userId, friendship, new UserCallback() {
                                    @Override
                                    public void onSuccess(User user) {
                                        Gson gson = new GsonBuilder().serializeNulls().create();
                                        Logger.debug("MainActivity", getClass().getName() + "onSuccess - " + gson.toJson(user));

                                        try {
                                            // Same removal as the cancel action: drop the row,
                                            // notify it, then rewrite the cache from the remaining
                                            // list.
                                            users.remove(position);
                                            friendAdapter.notifyItemRemoved(position);
                                            friendCache.clear();
                                            friendCache.insertUsers(users);
                                        } catch (Exception ex) {
                                            Logger.debug("MainActivity", getClass().getName() + "requestFriendship remove friend exception - " + ex.getMessage());
                                        }

                                        // The guard is cleared whether or not the removal threw.
                                        friendAdapter.setLoaded();
                                        setRequestActive(false);
                                    }

                                    @Override
                                    public void onError(String error) {
                                        Logger.debug("MainActivity", getClass().getName() + "adapter onError - " + error);
                                        setRequestActive(false);
                                    }
                                });
                            }
                        }
                    });
                } catch (Exception ex) {
                    Logger.debug("MainActivity", getClass().getName() + "setOnItemLongClickListener exception:");
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Set the load more event.
        friendAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            // Appends the next server page once the list holds at least pageMin rows and
            // currentPage < pageMax. For example, with pageMin 10 and count 25, pageMax is 3, so
            // after page 1 two more pages can load and loading stops at currentPage 3.
            @Override
            public void onLoadMore(final int page, int totalItemsCount, RecyclerView view) {
                Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore currentPage=" + currentPage);
                Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore PAGE_MAX=" + pageMax);
                Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore PAGE_MIN- " + pageMin);
                // A first page shorter than pageMin never passes this test, so no further page is
                // asked for.
                if (users.size() >= pageMin && currentPage < pageMax) {
                    Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener isRequestActive() - " + isRequestActive());
                    Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener page - " + page);
                    if (!isRequestActive()) {
                        setRequestActive(true);
                        Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore");
                        Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore page=" + page);
                        Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore totalItemsCount=" + totalItemsCount);
                        Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore users.size()=" + users.size());
                        Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore PAGE_MIN=" + pageMin);
                        Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore PAGE_MAX=" + pageMax);

                        // Defers the insert to the RecyclerView's message queue instead of doing
                        // it inside the listener call. The conditions are checked again there
                        // because a refresh may have changed the list in between.
                        view.post(new Runnable() {
                            public void run() {
                                // If the limits no longer allow another page, the guard set just
                                // above is released without sending anything.
                                if (users.size() >= pageMin && currentPage < pageMax) {
                                    Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore start loading");
                                    // Create "loading" item.
                                    // The "loading" item should be null.
                                    users.add(null);
                                    // The trailing null added just above takes the last index.
                                    // Every callback path removes it again before releasing the
                                    // guard.
                                    friendAdapter.notifyItemInserted(users.size() - 1);

                                    // Go and load the users.
                                    tabActivity.requestGetFriends(page + 1, new UsersCallback() {
                                        // The request uses the listener's page argument plus one,
                                        // not currentPage. Inside this callback, users and page
                                        // are the parameters, so the field has to be written as
                                        // FriendFragment.this.users.
                                        @Override
                                        public void onSuccess(List<User> users, int page, int count, int page_min) {
                                            Gson gson = new GsonBuilder().serializeNulls().create();
                                            if (users == null) {
                                                // Remove "loading" item.
                                                FriendFragment.this.users.remove(FriendFragment.this.users.size() - 1);
                                                // After the null is removed, the list's new size is
                                                // the index it occupied, so that is the position
                                                // reported as removed.
                                                friendAdapter.notifyItemRemoved(FriendFragment.this.users.size());
                                                friendAdapter.setLoaded();
                                                setRequestActive(false);
                                                Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onSuccess - empty");

                                            } else {
                                                // We got some more users.
                                                currentPage++;
                                                // Remove "loading" item.
                                                FriendFragment.this.users.remove(FriendFragment.this.users.size() - 1);
                                                // Add the users to the user list.
                                                for (User user : users) {
                                                    // Each new user is also written to the cache on its
                                                    // own, so the cache grows with every appended page
                                                    // instead of being rebuilt.
                                                    User newUser = new User();
                                                    newUser.setUserId(user.getUserId());
                                                    newUser.setEmail(user.getEmail());
                                                    newUser.setName(user.getName());
                                                    newUser.setBalance(user.getBalance());
                                                    newUser.setStrength(user.getStrength());
                                                    newUser.setStatus(user.getStatus());
                                                    FriendFragment.this.users.add(newUser);
                                                    friendCache.insertUser(newUser);
                                                }

                                                // Save time.
                                                tabActivity.saveFriendTime();

                                                // Paging.
                                                if (page_min != 0 && page_min > 10) {
                                                    // Same page-size rule as a page-1 load: only values
                                                    // above 10 replace pageMin.
                                                    pageMin = page_min;
                                                }
                                                // Update the total page count.
                                                if (count != 0) {
                                                    // Recomputes the total with the same ceiling
                                                    // division, for example count 40 with pageMin 20
                                                    // gives 2.
                                                    pageMax = (count + pageMin - 1) / pageMin;
                                                }
                                                Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onSuccess - " + gson.toJson(users));
                                                Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onSuccess currentPage - " + currentPage);
                                                Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onSuccess PAGE_MAX - " + pageMax);
                                                Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore PAGE_MIN- " + pageMin);

                                                // The loading row went away and many rows were
                                                // added, so the whole adapter is refreshed.
                                                friendAdapter.notifyDataSetChanged();
                                                friendAdapter.setLoaded();
                                                setRequestActive(false);

                                            }
                                        }

                                        @Override
                                        public void onError(String error) {
                                            Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener adapter onError - " + error);
                                            // This callback has no users parameter, so users here
                                            // is the field too, and the trailing null is removed.
                                            FriendFragment.this.users.remove(users.size() - 1);
                                            friendAdapter.notifyItemRemoved(FriendFragment.this.users.size());
                                            friendAdapter.setLoaded();
                                            setRequestActive(false);
                                        }
                                    });
                                } else {
                                    // The posted task sent no request, so it clears the flag set
                                    // at scheduling time.
                                    setRequestActive(false);
                                }
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Defers the first load to a Handler on the calling thread's looper. initLoading is only set
     * inside the posted task, so calls made before it runs each post their own task, and the guard
     * inside the load methods keeps them from overlapping.
     */
    public void loadFriends() {
        Logger.debug("MainActivity", "FriendFragment - loadFriends initLoading=" + initLoading);
        if (!initLoading) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    initLoading = true;
                    // A stale friend time skips the cache, which leaves an empty list and so leads
                    // to the web fetch below.
                    if (tabActivity.isFriendTimeValid()) {
                        loadFriendsFromCache();
                    }
                    Logger.debug("MainActivity", getClass().getName() + "loadUsers isRequestActive() - " + isRequestActive());
                    Logger.debug("MainActivity", getClass().getName() + "loadUsers users.isEmpty() - " + users.isEmpty());
                    // The list can also still be empty if the cache was empty or if a running
                    // request made the cache load skip, and in either case page 1 is fetched.
                    if (users.isEmpty()) {
                        loadFriendsFromWeb();
                    }
                }
            });
        }
    }

    /**
     * Runs synchronously and does nothing while a request is active. An empty cache leaves the
     * current rows as they are and only resets the adapter, guard and spinner.
     */
    public void loadFriendsFromCache() {
        Logger.debug("MainActivity", getClass().getName() + "loadFriendsFromCache isRequestActive() - " + isRequestActive());
        if (!isRequestActive()) {
            setRequestActive(true);
            swipeRefreshLayout.setRefreshing(true);
            // Reads every cached friend, including users added from appended pages.
            List<User> friends = friendCache.getUsers();
            if (!friends.isEmpty()) {
                // Remove friends.
                users.clear();
                // Add the users to the user list.
                for (User user : friends) {
                    // Copies the same six fields into fresh User objects, as the web loads do.
                    User newUser = new User();
                    newUser.setUserId(user.getUserId());
                    newUser.setEmail(user.getEmail());
                    newUser.setName(user.getName());
                    newUser.setBalance(user.getBalance());
                    newUser.setStrength(user.getStrength());
                    newUser.setStatus(user.getStatus());
                    users.add(newUser);
                }
                friendAdapter.notifyDataSetChanged();
                friendAdapter.setLoaded();

                Gson gson = new GsonBuilder().serializeNulls().create();
                Logger.debug("MainActivity", getClass().getName() + "loadFriendsFromCache onSuccess - " + gson.toJson(friends));

            } else {
                friendAdapter.setLoaded();
            }
            // The guard and spinner are both released in the same call that set them.
            setRequestActive(false);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Fetches page 1 and replaces both the list and the cache. It does the same work as the swipe
     * handler, but it starts and stops the spinner itself because no swipe gesture is running.
     */
    public void loadFriendsFromWeb() {
        Logger.debug("MainActivity", getClass().getName() + "loadFriendsFromWeb isRequestActive() - " + isRequestActive());
        if (!isRequestActive()) {
            setRequestActive(true);
            // The spinner is started here in code, and every callback path turns it off again.
            swipeRefreshLayout.setRefreshing(true);
            final int firstPage = 1;
            tabActivity.requestGetFriends(firstPage, new UsersCallback() {
                @Override
                public void onSuccess(List<User> users, int page, int count, int page_min) {
                    Gson gson = new GsonBuilder().serializeNulls().create();
                    // A null page leaves the list, cache, friend time and paging values unchanged.
                    if (users == null) {
                        friendAdapter.setLoaded();
                        setRequestActive(false);
                        swipeRefreshLayout.setRefreshing(false);
                        Logger.debug("MainActivity", getClass().getName() + "loadFriendsFromWeb onSuccess - empty");

                    } else {
                        // We got the first page of users.
                        currentPage = 1;

                        // Remove friends.
                        FriendFragment.this.users.clear();
                        // Add the users to the user list.
                        for (User user : users) {
                            // Only id, email, name, balance, strength and status are kept. The
                            // cache is then cleared and refilled from the new list, and the friend
                            // time is saved so later cache loads count as fresh.
                            User newUser = new User();
                            newUser.setUserId(user.getUserId());
                            newUser.setEmail(user.getEmail());
                            newUser.setName(user.getName());
                            newUser.setBalance(user.getBalance());
                            newUser.setStrength(user.getStrength());
                            newUser.setStatus(user.getStatus());
                            FriendFragment.this.users.add(newUser);
                        }

                        // Clear cache.
                        friendCache.clear();

                        // Insert new users.
                        friendCache.insertUsers(FriendFragment.this.users);

                        // Save time.
                        tabActivity.saveFriendTime();

                        // Paging.
                        if (page_min != 0 && page_min > 10) {
                            // Only a server page size greater than 10 replaces pageMin.
                            pageMin = page_min;
                        }
                        // Update the total page count.
                        if (count != 0) {
                            // Ceiling division gives the page count, for example count 25 with
                            // pageMin 10 gives pageMax 3. A count of 0 keeps the old value.
                            pageMax = (count + pageMin - 1) / pageMin;
                        }
                        Logger.debug("MainActivity", getClass().getName() + "loadFriendsFromWeb onSuccess - " + gson.toJson(users));
                        Logger.debug("MainActivity", getClass().getName() + "loadFriendsFromWeb onSuccess currentPage - " + currentPage);
                        Logger.debug("MainActivity", getClass().getName() + "loadFriendsFromWeb onSuccess PAGE_MAX - " + pageMax);
                        Logger.debug("MainActivity", getClass().getName() + "loadFriendsFromWeb onSuccess PAGE_MIN- " + pageMin);

                        // The whole list changed, so the entire adapter is refreshed before the
                        // guard and spinner are released.
                        friendAdapter.notifyDataSetChanged();
                        friendAdapter.setLoaded();
                        friendAdapter.resetState();
                        setRequestActive(false);
                        swipeRefreshLayout.setRefreshing(false);

                    }
                }

                @Override
                public void onError(String error) {
                    // On failure the current rows stay; only the adapter's loaded state, the guard
                    // and the spinner are reset.
                    Logger.debug("MainActivity", getClass().getName() + "loadFriendsFromWeb adapter onError - " + error);
                    friendAdapter.setLoaded();
                    setRequestActive(false);
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Tested by promptSetUpCode so only one setup dialog shows at a time.
     */
    public boolean isSetupCodeActive() {
        return setupCodeActive;
    }

    /**
     * Cleared by either dialog button and by onDestroyView.
     */
    public void setSetupCodeActive(boolean setupCodeActive) {
        this.setupCodeActive = setupCodeActive;
    }


    /**
     * Asks the user to set a code before they can open a friend. OK opens SettingsActivity with
     * REQUEST_CODE_SETTINGS, and Cancel finishes the host activity, so declining closes the whole
     * screen.
     */
    public void promptSetUpCode() {
        Logger.debug("MainActivity", getClass().getName() + "setUpCode");
        Logger.debug("MainActivity", getClass().getName() + "setUpCode isRequestActiveSetupCode() - " + isSetupCodeActive());
        // A second call while the dialog is showing is ignored.
        if (!isSetupCodeActive()) {
            setSetupCodeActive(true);
            // Display message.
            tabActivity.showConfirmDialog(getResources().getString(R.string.message_set_code),
                    getResources().getString(R.string.dialog_ok),
                    getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared first so the prompt can appear again if the code is still missing on
                    // return from settings.
                    setSetupCodeActive(false);
                    // Start settings.
                    Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                    startActivityForResult(settingsIntent, TabActivity.REQUEST_CODE_SETTINGS);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared before the host is finished.
                    setSetupCodeActive(false);
                    // Go back.
                    tabActivity.finish();
                }
            });
        }
    }

    /**
     * Hands off to the host's rewarded-video flow. requestActive is only logged here and does not
     * stop the call.
     */
    public void requestBonus() {
        Logger.debug("MainActivity", getClass().getName() + "getBonus");
        Logger.debug("MainActivity", getClass().getName() + "getBonus isRequestActive() - " + isRequestActive());
        tabActivity.showRewardedVideo();
    }
}
