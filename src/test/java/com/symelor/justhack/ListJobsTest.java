package com.symelor.justhack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.symelor.justhack.db.FriendCache;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Rating, Friends and History tabs, their paging and their caches. The screen is
 * short, so the first page of 10 rows does not reach the list's end before it is scrolled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h260dp")
public class ListJobsTest extends AppTestBase {

    private static final String PASSWORD = "secret1";

    @Test
    public void ratingTabRanksUsersSortsFromMenuAndPullRefreshes() throws Exception {
        server.addUser("Me", "me@x.io", PASSWORD, "012", "5000");
        server.addUser("Bob", "bob@x.io", PASSWORD, "345", "700");
        server.addUser("Cid", "cid@x.io", PASSWORD, null, "20");
        LoginActivity login = signedIn("me@x.io", PASSWORD);
        TabActivity tab;
        RecyclerView list;
        // The server answers nothing until the Rating tab has asked too: the Search tab's first
        // answer is still on its way.
        synchronized (server) {
            tab = next(login, TabActivity.class);
            list = list(tab, 2);
        }
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("1|Me|$5,000.00", row(list, 0));
        assertEquals("3|Cid|$20.00", row(list, 2));

        shadowOf(tab).clickMenuItem(R.id.action_sort_asc);
        waitFor(() -> row(list, 0).equals("3|Cid|$20.00"));
        assertEquals("1|Me|$5,000.00", row(list, 2));

        server.addUser("Dan", "dan@x.io", PASSWORD, null, "1");
        pull(list);
        waitFor(() -> row(list, 0).equals("4|Dan|$1.00"));
        shadowOf(tab).clickMenuItem(R.id.action_sort_desc);
        waitFor(() -> row(list, 0).equals("1|Me|$5,000.00"));
        assertEquals("4|Dan|$1.00", row(list, 3));
    }

    @Test
    public void friendsTabAgreesCancelsRemovesAndOpensHackAndSearch() throws Exception {
        String me = server.addUser("Me", "me@x.io", PASSWORD, "012", "5000");
        String fred = server.addUser("Fred", "fred@x.io", PASSWORD, "345", "20000");
        String ann = server.addUser("Ann", "ann@x.io", PASSWORD, "345", "100");
        String bea = server.addUser("Bea", "bea@x.io", PASSWORD, "345", "100");
        String cid = server.addUser("Cid", "cid@x.io", PASSWORD, "345", "100");
        server.makeFriends(me, fred);
        server.askFriendship(ann, me);
        server.askFriendship(me, bea);
        server.makeFriends(me, cid);
        TabActivity tab = tabs();
        RecyclerView list = list(tab, 3);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Fred|$20,000.00|Friend", row(list, 0));
        assertEquals("Ann|$100.00|Wants to be your friend|Agree|Cancel", row(list, 1));
        assertEquals("Bea|$100.00|Friend request sent|Cancel", row(list, 2));

        view(list, 1).findViewById(R.id.agree_button).performClick();
        waitFor(() -> row(list, 1).equals("Ann|$100.00|Friend"));
        assertEquals(1, server.getFriendStatus(me, ann));
        view(list, 2).findViewById(R.id.cancel_button).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(0, server.getFriendStatus(me, bea));
        assertEquals(3, new FriendCache(app).getUsers().size());

        view(list, 2).performLongClick();
        AlertDialog items = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(items).clickOnItem(1);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(0, server.getFriendStatus(me, cid));
        assertEquals("Ann|$100.00|Friend", row(list, 1));

        view(list, 0).performClick();
        AlertDialog commission = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(commission).contains("$200.00"));
        clickButton(commission, DialogInterface.BUTTON_POSITIVE);
        Intent main = shadowOf(tab).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(fred, main.getStringExtra("user_id_key"));

        shadowOf(tab).clickMenuItem(R.id.action_add_friend);
        next(tab, SearchActivity.class);
    }

    /** Hack from the long-press menu opens MainActivity for a friend; anyone else gets a toast. */
    @Test
    public void onlyFriendsAreOpenedForHacking() throws Exception {
        String me = server.addUser("Me", "me@x.io", PASSWORD, "012", "5000");
        String fred = server.addUser("Fred", "fred@x.io", PASSWORD, "345", "100");
        String bea = server.addUser("Bea", "bea@x.io", PASSWORD, "345", "100");
        server.makeFriends(me, fred);
        server.askFriendship(me, bea);
        TabActivity tab = tabs();
        RecyclerView list = list(tab, 3);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        view(list, 0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(fred, shadowOf(tab).getNextStartedActivity().getStringExtra("user_id_key"));

        view(list, 1).performClick();
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.error_friend), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tab).getNextStartedActivity());
    }

    @Test
    public void historyTabShowsWhatEachRowWas() throws Exception {
        String me = server.addUser("Me", "me@x.io", PASSWORD, "012", "5000");
        String bob = server.addUser("Bob", "bob@x.io", PASSWORD, "345", "100");
        server.addHistory(me, me, "3300000.00", 6);
        server.addHistory(me, me, "1000.00", 5);
        server.addHistory(me, bob, "-1.00", 4);
        server.addHistory(me, bob, "-1.00", 3);
        server.addHistory(me, bob, "-900.00", 2);
        server.addHistory(me, bob, "700.00", 1);
        TabActivity tab = tabs();
        RecyclerView list = list(tab, 4);
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        String[] status = app.getResources().getStringArray(R.array.history_status);
        for (int i = 0; i < 6; i++) {
            assertTrue(row(list, i), row(list, i).startsWith((i < 4 ? "Bob" : "Me") + "|"));
            assertTrue(row(list, i), row(list, i).contains("|" + status[i] + "|"));
        }
        assertTrue(row(list, 0).contains("$700.00"));
        assertTrue(row(list, 5).contains("$3,300,000.00"));
    }

    /** Rating, Friends and History: the next page on scrolling to the end, none after the last. */
    @Test
    public void listsAppendNextPageAtEndAndStopAfterLastPage() throws Exception {
        String me = server.addUser("Me", "me@x.io", PASSWORD, "012", "5000");
        addFriends(me, 11);
        TabActivity tab = tabs();
        for (int position = 2; position <= 4; position++) {
            RecyclerView list = list(tab, position);
            int total = position == 2 ? 12 : 11;
            waitFor(() -> list.getAdapter().getItemCount() == 10);
            settle();
            assertEquals(10, list.getAdapter().getItemCount());
            scrollToEnd(list);
            waitFor(() -> list.getAdapter().getItemCount() == total && row(list, total - 1) != null);
        }
        assertEquals("12|User1|$100.00", row(list(tab, 2), 11));

        addFriends(me, 10);
        for (int position = 2; position <= 4; position++) {
            RecyclerView list = list(tab, position);
            int total = list.getAdapter().getItemCount();
            scrollToEnd(list);
            settle();
            assertEquals(total, list.getAdapter().getItemCount());
        }
    }

    /**
     * History left and shown again while its next page is being asked for, or while that page is
     * on its way, loads its rows again.
     */
    @Test
    public void historyShownAgainWhileItsNextPageIsAskedForLoadsAgain() throws Exception {
        String me = server.addUser("Me", "me@x.io", PASSWORD, "012", "5000");
        addFriends(me, 11);
        TabActivity tab = tabs();
        RecyclerView list = list(tab, 4);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        // Scrolled to the end, which asks for the next page on the main looper's next turn.
        list.scrollToPosition(9);
        place(list);
        RecyclerView again = leftAndShownAgain(tab);
        assertTrue(again != list);
        waitFor(() -> again.getAdapter().getItemCount() == 10);

        RecyclerView last;
        // The server answers nothing while this holds it.
        synchronized (server) {
            scrollToEnd(again);
            assertEquals(11, again.getAdapter().getItemCount());
            last = leftAndShownAgain(tab);
        }
        waitFor(() -> last.getAdapter().getItemCount() == 10);
    }

    /** Shows the Search tab, then History, before the main looper runs; returns the History list. */
    private RecyclerView leftAndShownAgain(TabActivity tab) {
        TabLayout tabs = tab.findViewById(R.id.tablayout);
        tabs.getTabAt(0).select();
        tabs.getTabAt(4).select();
        return list(tab, 4);
    }

    /**
     * Rating rows come from the cache until refreshed; Friends and History rows while their time
     * is under 10 minutes old. A removed friend leaves the cached list too.
     */
    @Test
    public void listsShowCachedRowsUntilRefreshOrTenMinutes() throws Exception {
        String me = server.addUser("Me", "me@x.io", PASSWORD, "012", "5000");
        addFriends(me, 1);
        TabActivity tab = tabs();
        for (int position = 2; position <= 4; position++) {
            RecyclerView list = list(tab, position);
            int total = position == 2 ? 2 : 1;
            waitFor(() -> list.getAdapter().getItemCount() == total);
        }
        addFriends(me, 1);

        tab = reopenTabs();
        for (int position = 2; position <= 4; position++) {
            RecyclerView list = list(tab, position);
            settle();
            assertEquals(position == 2 ? 2 : 1, list.getAdapter().getItemCount());
        }
        for (String name : new String[]{"time_friend_data", "time_history_data"}) {
            app.getSharedPreferences(name, 0).edit().putLong(name + "_value",
                    System.currentTimeMillis() - 11 * 60 * 1000).commit();
        }

        tab = reopenTabs();
        RecyclerView rating = list(tab, 2);
        settle();
        assertEquals(2, rating.getAdapter().getItemCount());
        for (int position = 3; position <= 4; position++) {
            RecyclerView list = list(tab, position);
            waitFor(() -> list.getAdapter().getItemCount() == 2);
        }
        list(tab, 2);
        shadowOf(tab).clickMenuItem(R.id.action_refresh);
        waitFor(() -> rating.getAdapter().getItemCount() == 3);

        RecyclerView friends = list(tab, 3);
        view(friends, 1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> friends.getAdapter().getItemCount() == 1);
        addFriends(me, 1);
        RecyclerView cached = list(reopenTabs(), 3);
        settle();
        assertEquals(1, cached.getAdapter().getItemCount());
    }

    // ---- helpers ----

    private int users = 0;

    /** Adds users User1.. with balances 100, 200, ..., each a friend of me with a history row. */
    private void addFriends(String me, int count) {
        for (int i = 0; i < count; i++) {
            users++;
            String id = server.addUser("User" + users, "u" + users + "@x.io", PASSWORD, "345", users + "00");
            server.makeFriends(me, id);
            server.addHistory(me, id, "-1.00", 3);
        }
    }

    private TabActivity tabs() throws Exception {
        return signIn("me@x.io", PASSWORD);
    }

    /** Selects the tab and returns the list of its fragment. */
    private RecyclerView list(TabActivity tab, int position) {
        return selectTab(tab, position).findViewById(R.id.recycler_view);
    }

    private static void layout(RecyclerView list) {
        place(list);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Measures and lays the list out, leaving what that posts to the main looper. */
    private static void place(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** Scrolls to the last row and lays the list out, as a fling to the end does. */
    private static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        layout(list);
    }

    /** The shown view of the row at the position (scrolled to). */
    private static View view(RecyclerView list, int position) {
        list.scrollToPosition(position);
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts that the row at the position shows (scrolled to); null for the loading row. */
    private static String row(RecyclerView list, int position) {
        StringBuilder out = new StringBuilder();
        collect(view(list, position), out);
        return out.length() == 0 ? null : out.toString().trim().replace('\n', '|');
    }

    /**
     * Pulls the list down to refresh it. Robolectric does not end the spinner's animation that
     * calls the layout's listener, so the listener is called as that animation's end does.
     */
    private static void pull(RecyclerView list) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
    }
}
