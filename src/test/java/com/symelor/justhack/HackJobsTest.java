/*
 * Robolectric tests of user search, friend requests, pattern hacking and tips. signInWithTarget
 * adds Me with $10,000 and Target with $5,000 and code 246, whose commission is $50.
 * hackFromSearchTab pays that commission from the Search tab and returns the MainActivity that
 * shows Target's pattern lock. The hacking tests draw codes, buy tips and check balances on the
 * server. The search tests submit a query on SearchActivity's toolbar and click rows found by
 * name. Network loss is simulated by clearing the active network on the connectivity shadow and
 * restoring the saved value before Retry.
 */
package com.symelor.justhack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.utils.PatternLockUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Finding users and asking for friendship, hacking a pattern, tips. */
@RunWith(RobolectricTestRunner.class)
public class HackJobsTest extends AppTestBase {

    /**
     * Server ids set by signInWithTarget and read by the balance and hacked-state checks.
     */
    private String me;
    private String target;

    /** Me (code 012, $10,000) and Target (code 246, $5,000: commission $50). */
    private TabActivity signInWithTarget() throws Exception {
        // Me's balance pays commissions and tips, e.g. 10000 minus the $50 commission leaves 9950.
        me = server.addUser("Me", "me@x.io", "secret1", "012", "10000");
        // 246 is the code that opens Target's account; the free tip reports its 3 dots and the
        // paid tip its first dot, 2.
        target = server.addUser("Target", "t@x.io", "secret2", "246", "5000");
        return signIn("me@x.io", "secret1");
    }

    /** The Search tab's Hack button, OK on the commission dialog, MainActivity with the target. */
    private MainActivity hackFromSearchTab() throws Exception {
        TabActivity tabs = signInWithTarget();
        // The Search tab first shows a profile; the Hack button shows once Target's profile has
        // loaded there.
        waitFor(() -> tabs.findViewById(R.id.button_hack).isShown());
        assertEquals("Target", text(tabs, R.id.profile_name));
        click(tabs, R.id.button_hack);
        Dialog commission = waitForDialog(null);
        assertTrue(texts(commission).contains("$50.00"));
        clickButton(commission, DialogInterface.BUTTON_POSITIVE);
        // Confirming the commission starts MainActivity, which loads Target before it is returned.
        MainActivity main = next(tabs, MainActivity.class);
        waitFor(() -> "Target".equals(text(main, R.id.profile_name)));
        return main;
    }

    /** Signs Me in and opens the search screen from the tabs' menu, once its search box is there. */
    private SearchActivity searchScreen() throws Exception {
        TabActivity tabs = signIn("me@x.io", "secret1");
        shadowOf(tabs).clickMenuItem(R.id.action_search);
        SearchActivity search = next(tabs, SearchActivity.class);
        Toolbar toolbar = search.findViewById(R.id.toolbar);
        // The search item exists only after the toolbar's menu is created; querying earlier would
        // find no item.
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_search_view) != null);
        return search;
    }

    /**
     * Submits the query as well as setting it, so the search runs at once.
     */
    private static void query(SearchActivity search, String text) {
        Toolbar toolbar = search.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search_view).getActionView()).setQuery(text, true);
    }

    /** The dots the pattern view shows. */
    @SuppressWarnings("unchecked")
    private static String shown(Activity activity) throws Exception {
        // The view id is spelled this way in the layout and must match it.
        PatternLockView lock = activity.findViewById(R.id.patter_lock_view);
        // Read by reflection because the test needs the dots the view holds, including ones set by
        // the app, not by a drawn gesture.
        Field pattern = PatternLockView.class.getDeclaredField("pattern");
        pattern.setAccessible(true);
        return PatternLockUtils.patternToString(lock, (List<PatternLockView.Dot>) pattern.get(lock));
    }

    /**
     * Searches only the rows that are laid out as children, not every adapter item, and fails the
     * test when no laid-out row has the name.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView nameView = row.findViewById(R.id.name);
            if (nameView != null && name.equals(nameView.getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void searchListsMatchesAndSendsOrAgreesFriendRequests() throws Exception {
        String me = server.addUser("Me", "me@x.io", "secret1", "012", "10000");
        // Alice, Alina, Alison and Alix all contain "ali", but Bob and Me do not, which is why
        // four rows are expected.
        String fresh = server.addUser("Alice", "alice@x.io", "p", null, "100");
        String friend = server.addUser("Alina", "alina@x.io", "p", null, "100");
        String asked = server.addUser("Alison", "alison@x.io", "p", null, "100");
        String asker = server.addUser("Alix", "alix@x.io", "p", null, "100");
        server.addUser("Bob", "bob@x.io", "p", null, "100");
        server.makeFriends(me, friend);
        server.askFriendship(me, asked);
        server.askFriendship(asker, me);
        SearchActivity search = searchScreen();
        query(search, "ali");
        RecyclerView list = search.findViewById(R.id.recycler_view);
        // The second check waits until the first child is a user row with a name view.
        waitFor(() -> list.getChildCount() == 4 && list.getChildAt(0).findViewById(R.id.name) != null);

        row(list, "Alice").performClick();
        Dialog confirm = waitForDialog(null);
        assertTrue(texts(confirm).contains("Send a friend request to this user?"));
        clickButton(confirm, DialogInterface.BUTTON_POSITIVE);
        // Sending the request sets the server's status for the pair to 3; agreeing later sets it
        // to 1.
        waitFor(() -> server.getFriendStatus(me, fresh) == 3);
        waitFor(() -> "Friend request sent.".equals(ShadowToast.getTextOfLatestToast()));
        row(list, "Alina").performClick();
        // An existing friend only gets a toast; no dialog is shown and no request is sent.
        assertEquals("This user is already your friend.", ShadowToast.getTextOfLatestToast());
        row(list, "Alison").performClick();
        assertEquals("Your friend request is waiting for an answer.", ShadowToast.getTextOfLatestToast());

        // The Agree button is shown only on the row of someone who asked Me.
        View agree = row(list, "Alix").findViewById(R.id.agree_button);
        assertTrue(agree.isShown());
        agree.performClick();
        waitFor(() -> server.getFriendStatus(me, asker) == 1);
    }

    /** Offline, the retry dialog of a search or an agree stays until Retry, which then goes on. */
    @Test
    public void offlineRetryDialogsStayUntilRetried() throws Exception {
        String me = server.addUser("Me", "me@x.io", "secret1", "012", "10000");
        String asker = server.addUser("Alix", "alix@x.io", "p", null, "100");
        server.askFriendship(asker, me);
        SearchActivity search = searchScreen();
        ConnectivityManager connectivity = search.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        RecyclerView list = search.findViewById(R.id.recycler_view);

        // Offline before the query, so the search itself shows the retry dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        query(search, "ali");
        Dialog retry = retried(waitForDialog(null), connectivity, network);
        // With the network back, Retry runs the search, which finds only Alix.
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.name) != null);

        shadowOf(connectivity).setActiveNetworkInfo(null);
        row(list, "Alix").findViewById(R.id.agree_button).performClick();
        // Agreeing while offline shows the retry dialog again; after Retry the agree reaches the
        // server.
        retried(waitForDialog(retry), connectivity, network);
        waitFor(() -> server.getFriendStatus(me, asker) == 1);
    }

    /** Back does not close the retry dialog; with the network back, Retry goes on. */
    private Dialog retried(Dialog retry, ConnectivityManager connectivity, NetworkInfo network) {
        // The retry dialog ignores Back, so the request cannot be dropped without a retry.
        retry.onBackPressed();
        assertTrue(retry.isShowing());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        clickButton(retry, DialogInterface.BUTTON_POSITIVE);
        return retry;
    }

    @Test
    public void wrongPatternIsDeniedAndClearedRightOneOpensTheAccount() throws Exception {
        MainActivity main = hackFromSearchTab();
        // The commission is taken when the account opens: 10000 minus 50 leaves 9950.
        assertEquals("9950.00", server.getBalance(me));
        assertTrue(main.findViewById(R.id.adView).isShown());

        draw(main, "24");
        assertEquals("Access denied", text(main, R.id.profile_email));
        assertEquals("24", shown(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("", shown(main));
        assertEquals("", text(main, R.id.profile_email));
        assertFalse(server.isHacked(target));

        draw(main, "246");
        waitFor(() -> main.findViewById(R.id.message) != null && "Access granted".equals(text(main, R.id.message)));
        assertEquals("Target", text(main, R.id.profile_name));
        // The shown balance is Target's after the hack, now zero.
        assertEquals("$0.00", text(main, R.id.balance));
        assertTrue(server.isHacked(target));
        // Target's whole $5,000 moves to Me: 9950 plus 5000 gives 14950.
        assertEquals("14950.00", server.getBalance(me));
        assertEquals("0.00", server.getBalance(target));

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.patter_lock_view).isShown());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void freeTipThenPaidTipThenTipsUsedShowsTheLastTip() throws Exception {
        MainActivity main = hackFromSearchTab();
        shadowOf(main).clickMenuItem(R.id.action_free_tip);
        // The dot count comes free and costs nothing.
        assertEquals("The pattern has 3 dots.", ShadowToast.getTextOfLatestToast());

        shadowOf(main).clickMenuItem(R.id.action_paid_tip);
        Dialog paid = waitForDialog(null);
        assertTrue(texts(paid).contains("Reveal the first dot of the code for $50.00?"));
        clickButton(paid, DialogInterface.BUTTON_POSITIVE);
        // The paid tip shows the code's first dot and costs $50, so 9950 minus 50 leaves 9900.
        waitFor(() -> "2".equals(shown(main)));
        assertEquals("9900.00", server.getBalance(me));

        // A wrong draw clears the view after 400 ms, including the revealed dot.
        draw(main, "0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("", shown(main));
        shadowOf(main).clickMenuItem(R.id.action_paid_tip);
        Dialog used = waitForDialog(paid);
        assertTrue(texts(used).contains("You have used all your tips."));
        clickButton(used, DialogInterface.BUTTON_POSITIVE);
        // With no tips left, the last tip's dot is shown again and nothing is charged, so the
        // balance stays 9900.
        assertEquals("2", shown(main));
        assertEquals("9900.00", server.getBalance(me));
    }

    @Test
    public void unknownUserAndTooSmallBalanceShowTheErrorDialogs() throws Exception {
        signInWithTarget();
        // Id 999 belongs to no user added to the server.
        Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_USER_ID_KEY, "999");
        Activity main = start(intent);
        Dialog dialog = waitForDialog(null);
        assertTrue(texts(dialog).contains("This user was not found."));
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        // 10 is below Target's $50 commission, so the account cannot be opened.
        server.setBalance(me, "10");
        main = start(intent.putExtra(MainActivity.EXTRA_USER_ID_KEY, target));
        Dialog small = waitForDialog(dialog);
        assertTrue(texts(small).contains("Your balance is too small to pay the commission."));
        clickButton(small, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        // enough for the account's commission, not for a tip after it
        server.setBalance(me, "60");
        MainActivity tipping = (MainActivity) start(intent);
        waitFor(() -> "Target".equals(text(tipping, R.id.profile_name)));
        shadowOf(tipping).clickMenuItem(R.id.action_paid_tip);
        Dialog paid = waitForDialog(small);
        clickButton(paid, DialogInterface.BUTTON_POSITIVE);
        Dialog refused = waitForDialog(paid);
        assertTrue(texts(refused).contains("Your balance is too small to pay the commission."));
        clickButton(refused, DialogInterface.BUTTON_POSITIVE);
        assertFalse(tipping.isFinishing());
        assertEquals("", shown(tipping));
        // The refused tip changes nothing: no dot is shown, the screen stays and the balance
        // remains 10.
        assertEquals("10.00", server.getBalance(me));
    }
}
