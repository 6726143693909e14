/*
 * Shows a paged list of History rows in a RecyclerView with pull-to-refresh, filled from a local
 * HistoryStore cache and from page requests made through the hosting TabActivity. Page one, loaded
 * by a pull, the refresh action or the first load, replaces both the shown list and the whole
 * store. Later pages are appended below a temporary null loading row and added to the store row by
 * row. The requestActive flag lets one load run at a time, and initLoading stops loadHistory from
 * starting again until the view is destroyed. onAttach must set tabActivity, and initViews must
 * build the list and adapter, before any load runs.
 */
package com.symelor.justhack.friend;

import android.content.Context;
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

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symelor.justhack.BillingActivity;
import com.symelor.justhack.R;
import com.symelor.justhack.SettingsActivity;
import com.symelor.justhack.TabActivity;
import com.symelor.justhack.util.HistoryAdapter;
import com.symelor.justhack.util.HistoryCallback;
import com.symelor.justhack.util.Logger;
import com.symelor.justhack.util.OnLoadMoreListener;
import com.symelor.justhack.db.HistoryStore;
import com.symelor.justhack.model.History;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosted only by a TabActivity, which it uses for the history requests, the cache-time check,
 * saving that time and the rewarded video.
 */
public class HistoryFragment extends Fragment {
    /**
     * Set in onAttach; every load path and menu action reads it, so it must be set before
     * onCreateView.
     */
    private TabActivity tabActivity;
    private SwipeRefreshLayout refreshLayout;

    private HistoryAdapter adapter;
    private List<History> historyList;
    /**
     * True while a cache read, a page-one request or a next-page request is in flight. Every path
     * that sets it clears it again in each branch of its callbacks. The swipe handler, load-more
     * and both loaders do nothing while it is set.
     */
    private boolean requestActive = false;

    private HistoryStore historyStore;

    /**
     * Set when a posted loadHistory run starts, and cleared by onDestroyView or by a replaced
     * view, so loadHistory and update start the first load once per view.
     */
    private boolean initLoading = false;

    /**
     * Number of pages held in historyList; reset to 1 by each page-one answer and raised by each
     * next-page answer.
     */
    private int currentPage = 1;
    /**
     * Rows per page used for the page count. It starts at 10 and only changes to an answered
     * pageSize above 10, so it never falls below 10.
     */
    private int pageMin = 10;
    /**
     * Total pages on the server, worked out from totalRow. At 1 it keeps load-more off until an
     * answer with a row count arrives.
     */
    private int pageMax = 1;

    /**
     * Asks for the options menu so that onCreateOptionsMenu and onOptionsItemSelected get called.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        Logger.log("MainActivity","HistoryFragment - onCreateView");

        // initViews must run first: it makes historyList, the adapter and refreshLayout that the
        // cache load writes to.
        initViews(rootView);

        // Shows the cached rows straight away when the activity reports the cache time still
        // valid; no web request starts here.
        if (tabActivity.isHistoryTimeValid()) {
            loadHistoryFromCache();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the next view's loadHistory or update start its first load again.
        initLoading = false;
        Logger.log("MainActivity","HistoryFragment - onDestroyView");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that is not a TabActivity fails here with a ClassCastException naming the
            // host.
            tabActivity = (TabActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_history_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns true for the four handled items: bonus, add funds, settings and refresh. Billing and
     * settings are opened for a result with the TabActivity request codes, and other items go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_bonus:
                getBonus();
                res = true;
                break;
            case R.id.action_add_funds:
                startActivityForResult(new Intent(getActivity(), BillingActivity.class), TabActivity.REQUEST_CODE_BILLING);
                res =true;
                break;
            case R.id.action_settings:
                startActivityForResult(new Intent(getActivity(), SettingsActivity.class), TabActivity.REQUEST_CODE_SETTINGS);
                res = true;
                break;
            case R.id.action_refresh:
                // Does nothing while another load is active.
                loadHistoryFromWeb();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.log("MainActivity","HistoryFragment - setUserVisibleHint isVisibleToUser=" + isVisibleToUser);
        // Becoming visible starts the first load; loadHistory skips it if one already began for
        // this view.
        if (isVisibleToUser) {
            loadHistory();
        }
    }

    /**
     * Reload entry point for callers outside; it is skipped once the first load of this view has
     * begun.
     */
    public void update() {
        Logger.log("MainActivity", this.getClass().getName() + " - update");
        Logger.log("MainActivity","HistoryFragment - update");
        Logger.log("MainActivity","HistoryFragment - update initLoading=" + initLoading);
        if (!initLoading) {
            loadHistory();
        }
    }

    public boolean isRequestActive() {
        return requestActive;
    }

    public void setRequestActive(boolean requestActive) {
        this.requestActive = requestActive;
    }

    /**
     * Builds the store, the swipe handler, a fresh historyList and the adapter with its load-more
     * handler. A new list on each call means callbacks from an earlier view still hold the old
     * list, which isViewReplaced compares against.
     */
    public void initViews(View rootView) {
        historyStore = new HistoryStore(getActivity());

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(
                Color.RED,
                Color.GREEN,
                Color.BLUE,
                Color.YELLOW);
        // A pull always asks for page one, whatever is shown, and rebuilds the list from its
        // answer.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.log("MainActivity", this.getClass().getName() + "setOnRefreshListener isRequestActive() - " + isRequestActive());
                // Another load is running, so the spinner is stopped at once and the pull is
                // dropped.
                if (isRequestActive()) {
                    refreshLayout.setRefreshing(false);
                } else {
                    setRequestActive(true);
                    tabActivity.requestGetHistory(1, new HistoryCallback() {
                        @Override
                        public void onSuccess(List<History> list, int page, int totalRow, int pageSize) {
                            Gson gson = (new GsonBuilder()).serializeNulls().create();
                            refreshLayout.setRefreshing(false);
                            // A null list leaves the shown rows and the store as they were.
                            if (list == null) {
                                setRequestActive(false);
                                adapter.setLoaded();
                                Logger.log("MainActivity", this.getClass().getName() + "setOnRefreshListener onSuccess - empty");
                            } else {
                                // Replaces the rows with copies of each answered History, taking
                                // only userId, name, balance, status and createdDate.
                                currentPage = 1;
                                historyList.clear();
                                for (History history : list) {
                                    History tmpHistory = new History();
                                    tmpHistory.setUserId(history.getUserId());
                                    tmpHistory.setName(history.getName());
                                    tmpHistory.setBalance(history.getBalance());
                                    tmpHistory.setStatus(history.getStatus());
                                    tmpHistory.setCreatedDate(history.getCreatedDate());
                                    historyList.add(tmpHistory);
                                }

                                // The whole store is emptied and refilled with the new page one,
                                // then the fetch time is saved, so the cache holds only this page
                                // until more pages come.
                                historyStore.deleteAllHistory();
                                historyStore.addHistoryList(historyList);
                                tabActivity.saveHistoryTime();
                                // A pageSize of 0, or of 10 or less, keeps the current pageMin.
                                if (pageSize != 0) {
                                    if (pageSize > 10) {
                                        pageMin = pageSize;
                                    }

                                }
                                if (totalRow != 0) {
                                    // Ceiling division: totalRow 25 with pageMin 10 gives (25 + 9)
                                    // / 10 = 3 pages. A totalRow of 0 keeps the old pageMax.
                                    pageMax = (totalRow + pageMin - 1) / pageMin;
                                }
                                Logger.log("MainActivity", this.getClass().getName() + "setOnRefreshListener onSuccess - " + gson.toJson(list));
                                Logger.log("MainActivity", this.getClass().getName() + "setOnRefreshListener onSuccess page- " + page);
                                Logger.log("MainActivity", this.getClass().getName() + "setOnRefreshListener onSuccess count- " + totalRow);
                                Logger.log("MainActivity", this.getClass().getName() + "setOnRefreshListener onSuccess PAGE_MAX- " + pageMax);
                                Logger.log("MainActivity", this.getClass().getName() + "setOnRefreshListener onSuccess PAGE_MIN- " + pageMin);
                                // The adapter is notified and told the load ended, its state is
                                // reset, and the flag is cleared last.
                                adapter.notifyDataSetChanged();
                                adapter.setLoaded();
                                adapter.resetState();
                                setRequestActive(false);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            Logger.log("MainActivity", this.getClass().getName() + "adapter onError - " + error);
                            refreshLayout.setRefreshing(false);
                            // On error the shown rows stay; the spinner stops and the flag clears
                            // so another pull can run.
                            adapter.notifyDataSetChanged();
                            adapter.setLoaded();
                            setRequestActive(false);
                        }
                    });
                }
            }
        });

        historyList = new ArrayList<>();

        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Passed the list that every loader below changes in place before notifying the adapter.
        adapter = new HistoryAdapter(recyclerView, historyList, getActivity());
        recyclerView.setAdapter(adapter);

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            // page comes from the adapter, and the request below asks for page + 1.
            @Override
            public void onLoadMore(final int page, int totalItemsCount, RecyclerView recyclerView) {
                Logger.log("MainActivity", this.getClass().getName() + "setOnLoadMoreListener onLoadMore currentPage=" + currentPage);
                Logger.log("MainActivity", this.getClass().getName() + "setOnLoadMoreListener onLoadMore PAGE_MAX=" + pageMax);
                Logger.log("MainActivity", this.getClass().getName() + "setOnLoadMoreListener onLoadMore PAGE_MIN- " + pageMin);
                // Loads more only when at least a full page is shown and pages remain. With
                // pageMax 3, currentPage 1 and 2 load, and at 3 it stops.
                if (historyList.size() >= pageMin && currentPage < pageMax) {
                    Logger.log("MainActivity", this.getClass().getName() + "setOnLoadMoreListener isRequestActive() - " + isRequestActive());
                    Logger.log("MainActivity", this.getClass().getName() + "setOnLoadMoreListener page - " + page);
                    // The flag is set before posting, so a second scroll event cannot start
                    // another request meanwhile.
                    if (!isRequestActive()) {
                        setRequestActive(true);
                        Logger.log("MainActivity", this.getClass().getName() + "setOnLoadMoreListener onLoadMore");
                        Logger.log("MainActivity", this.getClass().getName() + "setOnLoadMoreListener onLoadMore page=" + page);
                        Logger.log("MainActivity", this.getClass().getName() + "setOnLoadMoreListener onLoadMore totalItemsCount=" + totalItemsCount);
                        Logger.log("MainActivity", this.getClass().getName() + "setOnLoadMoreListener onLoadMore history.size()=" + historyList.size());
                        Logger.log("MainActivity", this.getClass().getName() + "setOnLoadMoreListener onLoadMore PAGE_MIN=" + pageMin);
                        Logger.log("MainActivity", this.getClass().getName() + "setOnLoadMoreListener onLoadMore PAGE_MAX=" + pageMax);
                        // Runs on a later pass of the view's message queue rather than inside the
                        // scroll callback that called onLoadMore.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because a refresh may have changed the list or the
                                // page counts before the post ran.
                                if (historyList.size() >= pageMin && currentPage < pageMax) {
                                    Logger.log("MainActivity", this.getClass().getName() + "setOnLoadMoreListener onLoadMore start loading");
                                    // The list of this view; a view made anew meanwhile holds another.
                                    final List<History> rows = historyList;
                                    // a null item stands for the loading row
                                    historyList.add(null);
                                    // The null sits at index size - 1, so that is the position
                                    // reported inserted.
                                    adapter.notifyItemInserted(historyList.size() - 1);
                                    // Inside this callback, page is the answer's page number,
                                    // which hides the outer page.
                                    tabActivity.requestGetHistory(page + 1, new HistoryCallback() {
                                        @Override
                                        public void onSuccess(List<History> list, int page, int totalRow, int pageSize) {
                                            if (isViewReplaced(rows)) {
                                                return;
                                            }
                                            Gson gson = (new GsonBuilder()).serializeNulls().create();
                                            // A null answer removes the loading row: after removal
                                            // its old index equals the new size, which is the
                                            // position reported removed.
                                            if (list == null) {
                                                historyList.remove(historyList.size() - 1);
                                                adapter.notifyItemRemoved(historyList.size());
                                                adapter.setLoaded();
                                                setRequestActive(false);
                                                Logger.log("MainActivity", this.getClass().getName() + "setOnLoadMoreListener onSuccess - empty");
                                            } else {
                                                // Counts the answered page as held.
                                                currentPage++;
                                                // Removes the null loading row before appending, so
                                                // it never ends up among the real rows.
                                                historyList.remove(historyList.size() - 1);
                                                for (History history : list) {
                                                    History tmpHistory = new History();
                                                    tmpHistory.setUserId(history.getUserId());
                                                    tmpHistory.setName(history.getName());
                                                    tmpHistory.setBalance(history.getBalance());
                                                    tmpHistory.setStatus(history.getStatus());
                                                    tmpHistory.setCreatedDate(history.getCreatedDate());
                                                    historyList.add(tmpHistory);

                                                    // Unlike page one, each row is appended to the store
                                                    // on its own without clearing it, so the cache grows
                                                    // with every page.
                                                    historyStore.addHistory(tmpHistory);
                                                }
                                                tabActivity.saveHistoryTime();
                                                // Same page-size and page-count rules as page one:
                                                // pageSize 20 sets pageMin to 20, and totalRow 45
                                                // then gives (45 + 19) / 20 = 3 pages.
                                                if (pageSize != 0) {
                                                    if (pageSize > 10)
                                                        pageMin = pageSize;
                                                }

                                                if (totalRow != 0) {
                                                    pageMax = (totalRow + pageMin - 1) / pageMin;
                                                }
                                                Logger.log("MainActivity", this.getClass().getName() + "setOnLoadMoreListener onSuccess - " + gson.toJson(list));
                                                Logger.log("MainActivity", this.getClass().getName() + "setOnLoadMoreListener onSuccess currentPage - " + currentPage);
                                                Logger.log("MainActivity", this.getClass().getName() + "setOnLoadMoreListener onSuccess PAGE_MAX - " + pageMax);
                                                Logger.log("MainActivity", this.getClass().getName() + "setOnLoadMoreListener onLoadMore PAGE_MIN- " + pageMin);
                                                // A full data change is announced because rows were
                                                // both removed and added.
                                                adapter.notifyDataSetChanged();
                                                adapter.setLoaded();
                                                setRequestActive(false);
                                            }
                                        }

                                        @Override
                                        public void onError(String error) {
                                            Logger.log("MainActivity", this.getClass().getName() + "setOnLoadMoreListener adapter onError - " + error);
                                            if (isViewReplaced(rows)) {
                                                return;
                                            }

                                            // Removes the loading row and keeps the rows already
                                            // shown.
                                            historyList.remove(historyList.size() - 1);
                                            adapter.notifyItemRemoved(historyList.size());

                                            adapter.setLoaded();
                                            setRequestActive(false);
                                        }
                                    });
                                } else {
                                    // The recheck failed, so the flag set before posting is
                                    // cleared without a request.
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
     * True when the view that asked for a page was made anew before the answer came. Its loading
     * row is not in the new list, so the answer is left and the new view loads its rows instead.
     */
    private boolean isViewReplaced(List<History> rows) {
        // The same list object means this callback belongs to the current view.
        if (rows == historyList) {
            return false;
        }
        // Clears the flags the old request held so the reload below is not blocked.
        setRequestActive(false);
        initLoading = false;
        loadHistory();
        return true;
    }

    /**
     * Posts the first load to the current thread's looper. When it runs, it marks initLoading,
     * shows the cache if its time is valid, and asks the web for page one only if the list is
     * still empty.
     */
    public void loadHistory() {
        Logger.log("MainActivity","HistoryFragment - loadHistory initLoading=" + initLoading);
        if (!initLoading) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initLoading = true;
                    if (tabActivity.isHistoryTimeValid()) {
                        loadHistoryFromCache();
                    }
                    // An empty cache, or an expired cache time with nothing shown, leads to the
                    // web request. Rows already shown with an expired time are kept without a
                    // request.
                    if (historyList.isEmpty()) {
                        loadHistoryFromWeb();
                    }
                }
            });
        }
    }

    /**
     * Reads every stored row at once and, if there are any, replaces the shown list with copies;
     * an empty store leaves the list as it was. The work is synchronous, so the spinner and the
     * flag are set and cleared within this one call.
     */
    public void loadHistoryFromCache() {
        Logger.log("MainActivity", this.getClass().getName() + "loadHistoryFromCache isRequestActive() - " + isRequestActive());
        if (!isRequestActive()) {
            setRequestActive(true);
            refreshLayout.setRefreshing(true);
            List<History> historyListCache = historyStore.getAllHistory();
            if (!historyListCache.isEmpty()) {
                historyList.clear();
                for (History history : historyListCache) {
                    History tmpHistory = new History();
                    tmpHistory.setUserId(history.getUserId());
                    tmpHistory.setName(history.getName());
                    tmpHistory.setBalance(history.getBalance());
                    tmpHistory.setStatus(history.getStatus());
                    tmpHistory.setCreatedDate(history.getCreatedDate());
                    historyList.add(tmpHistory);
                }
                adapter.notifyDataSetChanged();
                adapter.setLoaded();
                Gson gson = (new GsonBuilder()).serializeNulls().create();
                Logger.log("MainActivity", this.getClass().getName() + "loadHistoryFromCache onSuccess - " + gson.toJson(historyListCache));
            } else {
                adapter.setLoaded();
            }
            setRequestActive(false);
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Requests page one and, on a non-null answer, replaces the shown list and the whole store as
     * a pull does. A null answer or an error keeps the shown rows and only stops the spinner.
     */
    public void loadHistoryFromWeb() {
        Logger.log("MainActivity", this.getClass().getName() + "loadHistoryFromWeb isRequestActive() - " + isRequestActive());
        if (!isRequestActive()) {
            setRequestActive(true);
            refreshLayout.setRefreshing(true);
            tabActivity.requestGetHistory(1, new HistoryCallback() {
                @Override
                public void onSuccess(List<History> list, int page, int totalRow, int pageSize) {
                    Gson gson = (new GsonBuilder()).serializeNulls().create();
                    if (list == null) {
                        adapter.setLoaded();
                        setRequestActive(false);
                        refreshLayout.setRefreshing(false);
                        Logger.log("MainActivity", this.getClass().getName() + "loadFriendsFromWeb onSuccess - empty");
                    } else {
                        currentPage = 1;
                        historyList.clear();
                        for (History history : list) {
                            History tmpHistory = new History();
                            tmpHistory.setUserId(history.getUserId());
                            tmpHistory.setName(history.getName());
                            tmpHistory.setBalance(history.getBalance());
                            tmpHistory.setStatus(history.getStatus());
                            tmpHistory.setCreatedDate(history.getCreatedDate());
                            historyList.add(tmpHistory);
                        }
                        historyStore.deleteAllHistory();
                        historyStore.addHistoryList(historyList);
                        tabActivity.saveHistoryTime();
                        if (pageSize != 0) {
                            if (pageSize > 10)
                                pageMin = pageSize;
                        }

                        if (totalRow != 0) {
                            pageMax = (totalRow + pageMin - 1) / pageMin;
                        }
                        Logger.log("MainActivity", this.getClass().getName() + "loadFriendsFromWeb onSuccess - " + gson.toJson(list));
                        Logger.log("MainActivity", this.getClass().getName() + "loadFriendsFromWeb onSuccess currentPage - " + currentPage);
                        Logger.log("MainActivity", this.getClass().getName() + "loadFriendsFromWeb onSuccess PAGE_MAX - " + pageMax);
                        Logger.log("MainActivity", this.getClass().getName() + "loadFriendsFromWeb onSuccess PAGE_MIN- " + pageMin);
                        adapter.notifyDataSetChanged();
                        adapter.setLoaded();
                        adapter.resetState();
                        setRequestActive(false);
                        refreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void onError(String error) {
                    Logger.log("MainActivity", this.getClass().getName() + "loadFriendsFromWeb adapter onError - " + error);
                    adapter.setLoaded();
                    setRequestActive(false);
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Only hands off to the activity's rewarded video; it neither checks nor sets requestActive.
     */
    public void getBonus() {
        Logger.log("MainActivity", this.getClass().getName() + "getBonus");
        Logger.log("MainActivity", this.getClass().getName() + "getBonus isRequestActive() - " + isRequestActive());
        tabActivity.showRewardedVideo();
    }
}
