/*
 * Shows a scrollable, paged list of users in a RecyclerView with pull-to-refresh. The list is
 * filled first from a local cache and, when that is empty, from the host TabActivity's web
 * request. The host supplies the login token, the user requests, the dialogs and the stored sort
 * order and total count. The requestActive flag is shared by the cache load, web load,
 * pull-to-refresh and load-more paths, so a new load is skipped while another is running.
 * currentPage, pageMin and pageMax are rewritten from each response and decide whether scrolling
 * fetches another page. Tapping another user's row shows a commission confirmation before opening
 * MainActivity for that user.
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
import com.symelor.justhack.MainActivity;
import com.symelor.justhack.R;
import com.symelor.justhack.SettingsActivity;
import com.symelor.justhack.TabActivity;
import com.symelor.justhack.util.CommissionCalculator;
import com.symelor.justhack.util.Logger;
import com.symelor.justhack.util.OnItemClickListener;
import com.symelor.justhack.util.OnLoadMoreListener;
import com.symelor.justhack.util.UserAdapter;
import com.symelor.justhack.util.UsersCallback;
import com.symelor.justhack.db.UserDao;
import com.symelor.justhack.db.UserCacheDao;
import com.symelor.justhack.model.Token;
import com.symelor.justhack.model.User;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserFragment extends Fragment {

    /**
     * Checked before every load and set to true before it starts. The callbacks or the synchronous
     * cache load set it back to false. While it is true, refresh, load-more, cache and web loads
     * return without doing anything.
     */
    private boolean requestActive = false;
    /**
     * Stops a second set-code dialog from opening on top of the first. Both dialog buttons clear
     * it, and so does onDestroyView.
     */
    private boolean setupCodeActive = false;
    /**
     * Set inside the runnable that loadUsers posts. Once it is true, loadUsers and update do
     * nothing until onDestroyView clears it for the next view.
     */
    private boolean initLoading = false;
    private TabActivity tabActivity;
    private User currentUser;
    private UserDao userRepository;
    private UserCacheDao userCache;
    private SwipeRefreshLayout refreshLayout;
    private List<User> users;
    private UserAdapter adapter;
    /**
     * 1-based number of the last page appended to the list. A first-page load resets it to 1, and
     * each successful load-more adds one.
     */
    private int currentPage = 1;
    /**
     * Page size used to work out pageMax. It starts at 10 and changes only when a response reports
     * a limit above 10.
     */
    private int pageMin = 10;
    /**
     * Total page count, the ceiling of count / pageMin. Because it starts at 1, load-more stays
     * disabled until a web response with a non-zero count raises it.
     */
    private int pageMax = 1;
    /**
     * Local fallback for the sort order, starting at the sortDesc value. getCurrentOrder uses the
     * activity's stored order instead when that is non-zero.
     */
    private int currentOrder = -1;
    /**
     * Local fallback for the server's total item count. getCount uses the activity's value instead
     * when that is non-zero.
     */
    private int count = 0;
    /**
     * Order values that the two sort menu items pass to setCurrentOrder.
     */
    private int sortAsc = 1;
    private int sortDesc = -1;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be used.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user, container, false);
        Logger.debug("MainActivity", "UserFragment - onCreateView");
        // Must run before any load, because it creates the DAOs, the users list, the adapter and
        // the refresh layout that every load path uses.
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the flag here lets the next created view run its own initial load through
        // loadUsers or update.
        initLoading = false;
        setSetupCodeActive(false);
        Logger.debug("MainActivity", "UserFragment - onDestroyView");
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // The host must be a TabActivity, because the fragment relies on it for the token,
            // requests, dialogs and order and count storage. Any other host causes a
            // ClassCastException to be thrown.
            tabActivity = (TabActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_user_fragment, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Refresh reloads page 1. The sort items first store the new order in the activity and
        // then reload. If a request is already active, loadUsersFromWeb returns at once, so the
        // order is saved but the list is not reloaded.
        switch (item.getItemId()) {
            case R.id.action_refresh:
                loadUsersFromWeb();

                result = true;

                break;
            case R.id.action_sort_asc:
                setCurrentOrder(sortAsc);

                loadUsersFromWeb();
                result = true;
                break;
            case R.id.action_sort_desc:
                setCurrentOrder(sortDesc);

                loadUsersFromWeb();

                result = true;

                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.debug("MainActivity", "UserFragment - setUserVisibleHint isVisibleToUser=" + isVisibleToUser);

        // Becoming the visible tab starts the one-time initial load, which loadUsers gates with
        // initLoading.
        if (isVisibleToUser) {
            loadUsers();
        }
    }

    public void update() {
        Logger.debug("MainActivity", getClass().getName() + " - update");
        Logger.debug("MainActivity", "UserFragment - update");
        Logger.debug("MainActivity", "UserFragment - update initLoading=" + initLoading);

        // Gives the host a way to ask for a load. It does nothing once the initial load has
        // started for this view.
        if (!initLoading) {
            loadUsers();
        }
    }

    public boolean isRequestActive() {
        return requestActive;
    }

    public void setRequestActive(final boolean requestActive) {
        this.requestActive = requestActive;
    }

    public void initViews(final View v) {

        // Both DAOs are built on the host activity. The current user is looked up by the token's
        // user id, and that lookup is repeated on each row click.
        userCache = new UserCacheDao(getActivity());
        userRepository = new UserDao(getActivity());
        Token token = tabActivity.getToken();
        currentUser = userRepository.getUser(token.getUserId());

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);

        refreshLayout.setColorSchemeColors(
                Color.RED,
                Color.GREEN,
                Color.BLUE,
                Color.YELLOW
        );

        // Pull-to-refresh handler. If a request is already running, it only stops the spinner.
        // Otherwise it fetches page 1 and replaces both the list and the cache with that page.
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        Logger.debug("MainActivity", getClass().getName() + "setOnRefreshListener isRequestActive() - " + isRequestActive());
                        if (isRequestActive()) {
                            refreshLayout.setRefreshing(false);
                        } else {
                            setRequestActive(true);

                            tabActivity.requestGetUsers(1, new UsersCallback() {
                                @Override
                                public void onSuccess(List<User> items, int page, int count, int limit) {
                                    Gson gson = new GsonBuilder().serializeNulls().create();

                                    refreshLayout.setRefreshing(false);

                                    // A null item list counts as an empty answer. The rows stay as
                                    // they were and only the loaded state and the flag are reset.
                                    if (items == null) {
                                        setRequestActive(false);

                                        adapter.setLoaded();

                                        Logger.debug("MainActivity", getClass().getName() + "setOnRefreshListener onSuccess - empty");
                                    } else {
                                        // A fresh first page restarts paging, so the next
                                        // load-more asks for page 2 onward.
                                        currentPage = 1;

                                        users.clear();

                                        // Each item is copied into a new User. Only these six
                                        // fields carry over, so any other field of the response is
                                        // dropped.
                                        for (final User item : items) {
                                            User user = new User();
                                            user.setUserId(item.getUserId());
                                            user.setEmail(item.getEmail());
                                            user.setName(item.getName());
                                            user.setBalance(item.getBalance());
                                            user.setStrength(item.getStrength());
                                            user.setStatus(item.getStatus());
                                            users.add(user);
                                        }

                                        // The cache is cleared and rewritten, so after a refresh
                                        // it holds only page 1.
                                        userCache.deleteAll();
                                        userCache.insertAll(users);

                                        // pageMin only changes when the server limit is above 10.
                                        // For example, with limit 20 and count 45, pageMin becomes
                                        // 20 and pageMax is (45 + 19) / 20 = 3.
                                        if (limit != 0 && limit > 10) {
                                            pageMin = limit;
                                        }

                                        // A zero count keeps the previous pageMax, which avoids
                                        // recomputing it with no total.
                                        if (count != 0) {
                                            pageMax = (count + pageMin - 1) / pageMin;
                                        }

                                        Logger.debug("MainActivity", getClass().getName() + "setOnRefreshListener onSuccess - " + gson.toJson(items));
                                        Logger.debug("MainActivity", getClass().getName() + "setOnRefreshListener onSuccess users - " + gson.toJson(users));
                                        Logger.debug("MainActivity", getClass().getName() + "setOnRefreshListener onSuccess page- " + page);
                                        Logger.debug("MainActivity", getClass().getName() + "setOnRefreshListener onSuccess count- " + count);
                                        Logger.debug("MainActivity", getClass().getName() + "setOnRefreshListener onSuccess limit- " + limit);
                                        Logger.debug("MainActivity", getClass().getName() + "setOnRefreshListener onSuccess PAGE_MAX- " + pageMax);
                                        Logger.debug("MainActivity", getClass().getName() + "setOnRefreshListener onSuccess PAGE_MIN- " + pageMin);
                                        Logger.debug("MainActivity", getClass().getName() + "setOnRefreshListener onSuccess getCurrentOrder()- " + getCurrentOrder());

                                        // After the data changes, the adapter is told to redraw.
                                        // It gets the current order and the total count, and
                                        // setCount also stores the count in the host activity.
                                        adapter.notifyDataSetChanged();
                                        adapter.setLoaded();
                                        adapter.resetState();
                                        adapter.setOrder(getCurrentOrder());
                                        adapter.setCount(count);

                                        setCount(count);
                                        setRequestActive(false);
                                    }
                                }

                                @Override
                                public void onError(final String error) {
                                    Logger.debug("MainActivity", getClass().getName() + "adapter onError - " + error);

                                    refreshLayout.setRefreshing(false);

                                    adapter.notifyDataSetChanged();
                                    adapter.setLoaded();

                                    setRequestActive(false);
                                }
                            });
                        }
                    }
                }
        );

        // The same list object is passed to the adapter. Every load path later changes this list
        // in place and then calls the adapter's notify methods.
        users = new ArrayList<>();

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new UserAdapter(recyclerView, users, tabActivity);
        recyclerView.setAdapter(adapter);

        // Row tap handler. It refuses the signed-in user's own row; for any other row it shows the
        // commission for that user's balance and asks for confirmation.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                try {
                    Logger.debug("MainActivity", getClass().getName() + "clicked position:" + position);

                    // The position indexes straight into users. Any exception thrown in this
                    // block, including from building the BigDecimal balance, ends in the catch
                    // below with an error toast.
                    final String email = users.get(position).getEmail();
                    final String userId = users.get(position).getUserId();
                    final BigDecimal balance = new BigDecimal(users.get(position).getBalance());

                    Logger.debug("MainActivity", getClass().getName() + "clicked email:" + email);
                    Logger.debug("MainActivity", getClass().getName() + "clicked userId:" + userId);

                    Token token = tabActivity.getToken();
                    // The current user is read again so the own-row check and the code check use
                    // the stored user as it is now, not as it was when the view was built.
                    currentUser = userRepository.getUser(token.getUserId());

                    // Tapping your own row shows only the error toast, and no dialog is opened.
                    if (currentUser != null && currentUser.getUserId().equals(userId)) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    } else {
                        BigDecimal commission = CommissionCalculator.getCommission(balance);
                        // Uses English grouping and two decimals, so a commission of 1234.5 is
                        // shown as "1,234.50".
                        String formattedCommission = String.format(Locale.ENGLISH, "%,.2f", commission);

                        Logger.debug("MainActivity", getClass().getName() + "setOnItemClickListener balance=" + balance);
                        Logger.debug("MainActivity", getClass().getName() + "setOnItemClickListener commission=" + commission);

                        tabActivity.showConfirmDialog(
                                String.format(getResources().getString(R.string.commission_text), formattedCommission),
                                getResources().getString(R.string.dialog_ok),
                                getResources().getString(R.string.dialog_cancel),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming when the current user has a null or empty
                                        // code opens the set-code prompt instead. Otherwise,
                                        // including when currentUser is null, it opens
                                        // MainActivity with the chosen user id under
                                        // "user_id_key".
                                        if (currentUser != null && (currentUser.getCode() == null || currentUser.getCode().isEmpty())) {
                                            promptSetUpCode();
                                        } else {
                                            Intent intent = new Intent(getActivity(), MainActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("user_id_key", userId);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                    }
                                },
                                new DialogInterface.OnClickListener() {

                                    // Cancelling closes the dialog without doing anything else.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                    }
                } catch (Exception e) {
                    // Any failure while handling the tap becomes a short error toast, and the
                    // dialog is not opened.
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Fetches the next page when the adapter asks for more rows.
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(final int page, final int totalItemsCount, final RecyclerView view) {
                Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore currentPage=" + currentPage);
                Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore PAGE_MAX=" + pageMax);
                Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore PAGE_MIN- " + pageMin);

                // Continues only when at least a full page is shown and more pages remain. For
                // example, with 10 users, pageMin 10, currentPage 1 and pageMax 3, it goes ahead.
                // With pageMax 1 it stops.
                if (users.size() >= pageMin && currentPage < pageMax) {
                    Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener isRequestActive() - " + isRequestActive());
                    Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener page - " + page);

                    // A load already in flight makes this call return silently; a later scroll can
                    // try again.
                    if (isRequestActive()) {

                    } else {
                        setRequestActive(true);

                        Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore");
                        Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore page=" + page);
                        Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore totalItemsCount=" + totalItemsCount);
                        Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore users.size()=" + users.size());
                        Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore PAGE_MIN=" + pageMin);
                        Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore PAGE_MAX=" + pageMax);

                        // Posting to the view's queue delays the list change until after the
                        // current callback returns. The conditions are checked again because they
                        // can change before the runnable runs.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                if (users.size() >= pageMin && currentPage < pageMax) {
                                    Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onLoadMore start loading");
                                    // A null entry is added as a placeholder row at the end of the
                                    // list. Both callbacks remove it before they change anything
                                    // else.
                                    users.add(null);
                                    adapter.notifyItemInserted(users.size() - 1);

                                    // Asks for the page after the listener's page argument, not
                                    // after currentPage.
                                    tabActivity.requestGetUsers(page + 1, new UsersCallback() {
                                        @Override
                                        public void onSuccess(List<User> items, int page, int count, int limit) {
                                            Gson gson = new GsonBuilder().serializeNulls().create();

                                            if (items == null) {

                                                // Once the placeholder is removed, users.size()
                                                // equals the index it had, so that index is the one
                                                // passed to the removal notice.
                                                users.remove(users.size() - 1);
                                                adapter.notifyItemRemoved(users.size());

                                                adapter.setLoaded();

                                                setRequestActive(false);

                                                Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onSuccess - empty");
                                            } else {
                                                // Counts the page as loaded, so the next checks
                                                // compare one more page against pageMax.
                                                currentPage += 1;

                                                users.remove(users.size() - 1);

                                                for (final User item : items) {
                                                    User user = new User();
                                                    user.setUserId(item.getUserId());
                                                    user.setEmail(item.getEmail());
                                                    user.setName(item.getName());
                                                    user.setBalance(item.getBalance());
                                                    user.setStrength(item.getStrength());
                                                    user.setStatus(item.getStatus());
                                                    users.add(user);

                                                    // Each new user is also added to the cache one by
                                                    // one. The cache therefore grows as pages are
                                                    // scrolled in, unlike the first-page loads, which
                                                    // replace it.
                                                    userCache.insertUser(user);
                                                }

                                                if (limit != 0 && limit > 10) {
                                                    pageMin = limit;
                                                }

                                                if (count != 0) {
                                                    pageMax = (count + pageMin - 1) / pageMin;
                                                }
                                                Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onSuccess - " + gson.toJson(items));
                                                Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onSuccess currentPage - " + currentPage);
                                                Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onSuccess PAGE_MAX - " + pageMax);
                                                Logger.debug("MainActivity", getClass().getName() + "setOnLoadMoreListener onSuccess PAGE_MIN - " + pageMin);

                                                adapter.notifyDataSetChanged();
                                                adapter.setLoaded();

                                                setRequestActive(false);
                                            }
                                        }

                                        @Override
                                        public void onError(final String error) {
                                            Logger.debug("MainActivity", getClass().getName() + "adapter onError - " + error);

                                            // A failed fetch removes the placeholder and frees the
                                            // flag, and the rows loaded so far stay as they were.
                                            users.remove(users.size() - 1);
                                            adapter.notifyItemRemoved(users.size());

                                            adapter.setLoaded();

                                            setRequestActive(false);
                                        }

                                    });
                                } else {
                                    // No request was started, so the flag set before posting has
                                    // to be cleared here or every later load would be blocked.
                                    setRequestActive(false);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    public void loadUsers() {
        Logger.debug("MainActivity", "UserFragment - loadUsers initLoading=" + initLoading);

        if (!initLoading) {
            // The Handler is bound to the calling thread's Looper. Posting defers the cache and
            // web loads until after the current call returns.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initLoading = true;

                    // The cache is tried first. The web is asked only when the list is still empty
                    // afterwards, which includes an empty cache or a cache load skipped because a
                    // request was active.
                    loadUsersFromCache();

                    Logger.debug("MainActivity", getClass().getName() + "loadUsers isRequestActive() - " + isRequestActive());
                    Logger.debug("MainActivity", getClass().getName() + "loadUsers users.isEmpty() - " + users.isEmpty());

                    if (users.isEmpty()) {
                        loadUsersFromWeb();
                    }
                }
            });
        }
    }

    public void loadUsersFromCache() {
        Logger.debug("MainActivity", getClass().getName() + "loadUsersFromCache isRequestActive() - " + isRequestActive());
        // Skipped while another request is running. Otherwise it runs synchronously and frees the
        // flag itself before returning.
        if (isRequestActive()) {
        } else {
            setRequestActive(true);

            refreshLayout.setRefreshing(true);
            List<User> cachedUsers = userCache.getAll();
            Logger.debug("MainActivity", getClass().getName() + "loadUsersFromCache cachedUsers - " + cachedUsers);

            // An empty cache leaves the current rows in place and only resets the adapter's loaded
            // state.
            if (!cachedUsers.isEmpty()) {
                users.clear();
                for (final User item : cachedUsers) {
                    User user = new User();
                    user.setUserId(item.getUserId());
                    user.setEmail(item.getEmail());
                    user.setName(item.getName());
                    user.setBalance(item.getBalance());
                    user.setStrength(item.getStrength());
                    user.setStatus(item.getStatus());
                    users.add(user);
                }

                adapter.notifyDataSetChanged();
                adapter.setLoaded();
                adapter.resetState();
                adapter.setOrder(getCurrentOrder());
                // The cache holds no total, so the count comes from getCount. pageMax is not
                // touched here, so load-more stays at its last limit, which is 1 before any web
                // response.
                adapter.setCount(getCount());

                Gson gson = new GsonBuilder().serializeNulls().create();
                Logger.debug("MainActivity", getClass().getName() + "loadUsersFromCache onSuccess - " + gson.toJson(cachedUsers));
                Logger.debug("MainActivity", getClass().getName() + "loadUsersFromCache onSuccess users - " + gson.toJson(users));
                Logger.debug("MainActivity", getClass().getName() + "loadUsersFromCache onSuccess getCurrentOrder() - " + getCurrentOrder());
                Logger.debug("MainActivity", getClass().getName() + "loadUsersFromCache onSuccess getCurrentCount() - " + getCount());
            } else {
                adapter.setLoaded();
            }

            setRequestActive(false);
            refreshLayout.setRefreshing(false);
        }
    }

    public void setCurrentOrder(final int currentOrder) {
        // Stores the order in the host activity as well, so getCurrentOrder reads back the same
        // value.
        tabActivity.setOrderUser(currentOrder);
        this.currentOrder = currentOrder;
    }

    public int getCurrentOrder() {
        // A non-zero order in the activity wins and is copied into the local field; zero means
        // unset. For example, an activity value of 1 returns 1, while 0 returns the local value,
        // -1 at first.
        int _currentOrder = tabActivity.getOrderUser();

        if (_currentOrder != 0)
            currentOrder = _currentOrder;

        return currentOrder;
    }

    public void setCount(final int count) {
        tabActivity.setCountUser(count);
        this.count = count;
    }

    public int getCount() {
        // Same rule as the order: a non-zero activity count replaces the local one, and zero falls
        // back to the last local count, 0 at first.
        int _count = tabActivity.getCountUser();

        if (_count != 0)
            count = _count;

        return count;
    }

    public void loadUsersFromWeb() {
        Logger.debug("MainActivity", getClass().getName() + "loadUsersFromWeb isRequestActive() - " + isRequestActive());
        // Used by the menu actions and by the initial load when the cache is empty. It does
        // nothing while another request is running.
        if (isRequestActive()) {
        } else {
            setRequestActive(true);

            // The spinner is started here and stopped in every callback branch, because this path
            // is not started by a swipe gesture.
            refreshLayout.setRefreshing(true);
            tabActivity.requestGetUsers(1, new UsersCallback() {
                @Override
                public void onSuccess(List<User> items, int page, int count, int limit) {
                    Gson gson = new GsonBuilder().serializeNulls().create();

                    // A null item list leaves the rows as they were and resets only the adapter's
                    // loaded state, the flag and the spinner.
                    if (items == null) {
                        adapter.setLoaded();

                        setRequestActive(false);
                        refreshLayout.setRefreshing(false);

                        Logger.debug("MainActivity", getClass().getName() + "loadUsersFromWeb onSuccess - empty");
                    } else {
                        currentPage = 1;

                        users.clear();
                        for (final User item : items) {
                            User user = new User();
                            user.setUserId(item.getUserId());
                            user.setEmail(item.getEmail());
                            user.setName(item.getName());
                            user.setBalance(item.getBalance());
                            user.setStrength(item.getStrength());
                            user.setStatus(item.getStatus());
                            users.add(user);
                        }

                        // The cache is replaced with page 1, in the same way as pull-to-refresh.
                        userCache.deleteAll();
                        userCache.insertAll(users);

                        if (limit != 0 && limit > 10) {
                            pageMin = limit;
                        }

                        // pageMax is the ceiling of count / pageMin. For example, count 25 with
                        // pageMin 10 gives (25 + 9) / 10 = 3.
                        if (count != 0) {
                            pageMax = (count + pageMin - 1) / pageMin;
                        }

                        Logger.debug("MainActivity", getClass().getName() + "loadFriendsFromWeb onSuccess - " + gson.toJson(items));
                        Logger.debug("MainActivity", getClass().getName() + "loadFriendsFromWeb onSuccess currentPage - " + currentPage);
                        Logger.debug("MainActivity", getClass().getName() + "loadFriendsFromWeb onSuccess PAGE_MAX - " + pageMax);
                        Logger.debug("MainActivity", getClass().getName() + "loadFriendsFromWeb onSuccess PAGE_MIN - " + pageMin);
                        Logger.debug("MainActivity", getClass().getName() + "loadFriendsFromWeb onSuccess getCurrentOrder() - " + getCurrentOrder());
                        Logger.debug("MainActivity", getClass().getName() + "loadFriendsFromWeb onSuccess count - " + count);

                        adapter.notifyDataSetChanged();
                        adapter.setLoaded();
                        adapter.resetState();
                        adapter.setOrder(getCurrentOrder());
                        adapter.setCount(count);

                        // The total is stored in the activity, so getCount and later cache loads
                        // can reuse it.
                        setCount(count);

                        setRequestActive(false);
                        refreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void onError(final String error) {
                    // On failure the rows are left as they were, and the adapter, flag and spinner
                    // are reset so later loads can run.
                    Logger.debug("MainActivity", getClass().getName() + "loadUsersFromWeb adapter onError - " + error);

                    adapter.notifyDataSetChanged();
                    adapter.setLoaded();

                    setRequestActive(false);
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    public boolean isSetupCodeActive() {
        return setupCodeActive;
    }

    public void setSetupCodeActive(final boolean setupCodeActive) {
        this.setupCodeActive = setupCodeActive;
    }

    public void promptSetUpCode() {
        Logger.debug("MainActivity", getClass().getName() + "setUpCode");
        Logger.debug("MainActivity", getClass().getName() + "setUpCode isRequestActiveSetupCode() - " + isSetupCodeActive());

        // Does nothing while the prompt is already open.
        if (isSetupCodeActive()) {
        } else {
            setSetupCodeActive(true);
            tabActivity.showConfirmDialog(
                    getResources().getString(R.string.message_set_code),
                    getResources().getString(R.string.dialog_ok),
                    getResources().getString(R.string.dialog_cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK opens SettingsActivity through the fragment's
                            // startActivityForResult, so the result comes back to this fragment
                            // with REQUEST_CODE_SETTINGS.
                            setSetupCodeActive(false);

                            Intent intent = new Intent(getActivity(), SettingsActivity.class);
                            startActivityForResult(intent, TabActivity.REQUEST_CODE_SETTINGS);
                        }
                    },
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setSetupCodeActive(false);

                            // Cancel closes the whole host activity, not just the dialog.
                            tabActivity.finish();
                        }
                    });
        }
    }
}
