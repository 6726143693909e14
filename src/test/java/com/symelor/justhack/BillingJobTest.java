/*
 * Robolectric tests of the Add funds screen opened from the Profile tab. Before each test, the
 * billing bind intent is routed to BillingServiceStandIn's binder, a user with 10000 is added to
 * the server and signed in, and the test waits until the Profile tab shows $10,000.00. Each test
 * opens BillingActivity from the menu and waits for the IabHelper inventory log. It then either
 * taps a pack and feeds the returned result back, or calls requestPurchase directly. Balances are
 * checked on the server and, after backToProfile hands BillingActivity's result to the tabs, in
 * the Profile tab.
 */
package com.symelor.justhack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.symelor.justhack.friend.ProfileFragment;
import com.symelor.justhack.util.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Add funds from the Profile tab. The billing stand-in answers unpaid and cannot sign, so
 * only requestPurchase, behind the purchase check, credits a pack at the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class BillingJobTest extends AppTestBase {

    /**
     * Server id of the signed-in user, used to read the balance on the server.
     */
    private String userId;
    /**
     * Signed-in tabs whose Profile fragment balance() reads.
     */
    private TabActivity tab;

    /**
     * Runs before each test, so every test starts from a fresh bind, a fresh user and the Profile
     * tab showing.
     */
    @Before
    public void bindBillingAndSignIn() throws Exception {
        BillingServiceStandIn svc = Robolectric.setupService(BillingServiceStandIn.class);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Any bindService call with an intent equal to this one is now answered with svc's binder,
        // so the app's billing setup talks to BillingServiceStandIn.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), svc.onBind(bind));
        userId = server.addUser("Ann", "ann@example.com", "secret1", "0124", "10000");
        tab = signIn("ann@example.com", "secret1");
        ((TabLayout) tab.findViewById(R.id.tablayout)).getTabAt(1).select();
        // The Profile tab loads the balance asynchronously; 10000 from addUser is shown formatted
        // as $10,000.00.
        waitFor(() -> "$10,000.00".equals(balance()));
    }

    @Test
    public void addFundsListsPacksAndUnpaidBuyCreditsNothing() throws Exception {
        BillingActivity billing = openBilling();
        StringBuilder rows = new StringBuilder();
        collect(billing.findViewById(R.id.recycler_view), rows);
        // Each row holds the amount, the bonus and the price; every bonus is a tenth of its
        // amount, e.g. 500,000 gives 50,000.
        String[][] packs = {{"500,000", "50,000", "0.99"}, {"3,000,000", "300,000", "4.99"},
                {"10,000,000", "1,000,000", "9.99"}, {"50,000,000", "5,000,000", "19.99"},
                {"150,000,000", "15,000,000", "49.99"}, {"350,000,000", "35,000,000", "99.99"},
                {"1,000,000,000", "100,000,000", "199.99"}};
        StringBuilder expected = new StringBuilder();
        for (String[] pack : packs) {
            expected.append('$').append(pack[0]).append("\n+$").append(pack[1]).append(" bonus\n")
                    .append(pack[2]).append(" USD\n");
        }
        // The texts must match exactly, so the seven packs must be listed in this order, with no
        // extra rows.
        assertEquals(expected.toString(), rows.toString());

        Dialog before = ShadowDialog.getLatestDialog();
        buy(billing, 1);
        assertFalse(billing.isPurchasing());
        assertFalse(billing.isFinishing());
        // Same dialog object as before the buy, so an unpaid answer shows no dialog at all.
        assertTrue(before == ShadowDialog.getLatestDialog());
        billing.onBackPressed();
        backToProfile(billing);
        // Both the shown balance and the server balance stay at 10000 after the unpaid buy.
        assertEquals("$10,000.00", balance());
        assertEquals("10000.00", server.getBalance(userId));
    }

    @Test
    public void requestPurchaseCreditsPackAndProfileShowsNewBalance() throws Exception {
        BillingActivity billing = openBilling();
        // Called with the pack id directly, bypassing the purchase check: 10,000 plus 3,000,000
        // plus the 300,000 bonus gives 3,310,000.
        billing.requestPurchase("3.000.000", "token-1");
        Dialog done = waitForDialog(null);
        // The dialog's texts are its message followed by its one button.
        assertEquals(billing.getString(R.string.purchase_message) + "\nOK\n", texts(done));
        clickButton(done, DialogInterface.BUTTON_POSITIVE);
        assertTrue(billing.isFinishing());
        backToProfile(billing);
        assertEquals("$3,310,000.00", balance());
        assertEquals("3310000.00", server.getBalance(userId));
    }

    @Test
    public void forgedPurchaseUnknownSkuAndNoNetworkCreditNothing() throws Exception {
        BillingActivity billing = openBilling();
        BillingServiceStandIn.answerNextBuyWithPurchase();
        Intent answer = buy(billing, 0);
        assertNotNull(answer.getStringExtra("INAPP_PURCHASE_DATA"));
        assertFalse(billing.isPurchasing());
        assertFalse(billing.verifyPurchase(new Purchase(answer.getStringExtra("INAPP_PURCHASE_DATA"),
                answer.getStringExtra("INAPP_DATA_SIGNATURE"))));

        // "1" names no pack, so the server refuses it and the balance stays 10000.
        billing.requestPurchase("1", "token-2");
        Dialog unknown = waitForDialog(null);
        assertEquals("Request is not valid\nUnknown product\nOK\n", texts(unknown));
        clickButton(unknown, DialogInterface.BUTTON_POSITIVE);
        assertEquals("10000.00", server.getBalance(userId));

        ConnectivityManager connectivity = (ConnectivityManager) billing.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored before Retry is pressed.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        billing.requestPurchase("500.000", "token-3");
        Dialog offline = waitForDialog(null);
        assertEquals(billing.getString(R.string.error_message_internet) + "\nRetry\n", texts(offline));
        assertFalse(billing.isPurchasing());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        clickButton(offline, DialogInterface.BUTTON_POSITIVE);
        clickButton(waitForDialog(null), DialogInterface.BUTTON_POSITIVE);
        // Only the retried pack was credited: 10,000 plus 500,000 plus the 50,000 bonus gives
        // 560,000, and the unknown "1" added nothing.
        assertEquals("560000.00", server.getBalance(userId));
    }

    /**
     * Returns null while no Profile fragment has a view, which the waitFor in setup compares
     * safely.
     */
    private String balance() {
        for (Fragment fragment : tab.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProfileFragment && fragment.getView() != null) {
                return ((TextView) fragment.getView().findViewById(R.id.balance)).getText().toString();
            }
        }
        return null;
    }

    /** Add funds from the Profile tab's menu; returns once billing setup and the owned-items query ended. */
    private BillingActivity openBilling() throws Exception {
        shadowOf(tab).clickMenuItem(R.id.action_add_funds);
        BillingActivity billing = next(tab, BillingActivity.class);
        waitFor(() -> ShadowLog.getLogsForTag("IabHelper").stream()
                .anyMatch(log -> log.msg.equals("Ending async operation: refresh inventory")));
        assertNotNull(billing.broadcastReceiver);
        return billing;
    }

    /** Taps a pack, runs the stand-in's purchase screen and hands its answer back; returns the answer. */
    private Intent buy(BillingActivity billing, int row) {
        ((RecyclerView) billing.findViewById(R.id.recycler_view)).getChildAt(row).performClick();
        // The intent that the pack click started, which carries the purchase request.
        Intent buyIntent = shadowOf(app).getNextStartedActivity();
        // setup() runs the purchase screen's lifecycle, during which it sets its result.
        Activity buy = Robolectric.buildActivity(BillingServiceStandIn.BuyActivity.class, buyIntent).setup().get();
        Intent answer = shadowOf(buy).getResultIntent();
        // Feeds that result back under the purchase request code, as the system would on
        // returning.
        shadowOf(billing).callOnActivityResult(BillingActivity.REQUEST_CODE_PURCHASE, shadowOf(buy).getResultCode(), answer);
        // Runs the work the result handling posted to the main looper before the test checks
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }


    private void backToProfile(BillingActivity billing) {
        // Delivers BillingActivity's result to the tabs as the answer to the intent that started
        // it, so the Profile tab can reload the balance.
        shadowOf(tab).receiveResult(billing.getIntent(), shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
