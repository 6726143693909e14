/*
 * Creates users on the test server, signs one in, and drives the five tabs and the screens they
 * open, checking shown texts, dialogs, toasts, started intents and the server's pattern code and
 * balance. Balances are passed to addUser as decimal strings and shown as dollars with grouping
 * and two decimals, for example 1234567.8 shown as $1,234,567.80. Most checks first wait with
 * waitFor for a shown value. dialogWith polls for the latest showing dialog containing a text, and
 * startedClass consumes the next started intent.
 */
package com.symelor.justhack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The tabs, the own profile, settings, the Search tab and the ad bonus. */
@RunWith(RobolectricTestRunner.class)
public class TabsJobsTest extends AppTestBase {

    /**
     * One password shared by every user the tests create, so signIn can reuse it.
     */
    private static final String PASSWORD = "secret1";

    @Test
    public void tabsShowFiveTitledTabsAndMenuOpensSearchAndLogout() throws Exception {
        // The fourth argument is the user's pattern code, the fifth her balance.
        server.addUser("Ann", "ann@example.com", PASSWORD, "0124", "10000");
        TabActivity tab = signIn("ann@example.com", PASSWORD);
        TabLayout tabs = tab.findViewById(R.id.tablayout);
        // Expected title order; the other tests rely on index 0 being Search and index 1 Profile.
        String[] titles = {"Search", "Profile", "Rating", "Friends", "History"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        selectTab(tab, 3);

        shadowOf(tab).clickMenuItem(R.id.action_search);
        next(tab, SearchActivity.class);
        // Logging out from the menu starts LogoutActivity and finishes the tabs screen itself.
        shadowOf(tab).clickMenuItem(R.id.action_logout);
        assertEquals(LogoutActivity.class.getName(), startedClass(tab));
        assertTrue(tab.isFinishing());
    }

    @Test
    public void profileTabShowsUserAndHackedMessageOpensSettings() throws Exception {
        // Marking Ann as hacked makes the profile show a message, which must open the settings
        // screen.
        String id = server.addUser("Ann", "ann@example.com", PASSWORD, "0124", "1234567.8");
        server.setHacked(id, true);
        TabActivity tab = signIn("ann@example.com", PASSWORD);
        View profile = selectTab(tab, 1);
        waitFor(() -> text(profile, R.id.balance).equals("$1,234,567.80"));
        assertEquals("Ann", text(profile, R.id.profile_name));
        assertEquals("ann@example.com", text(profile, R.id.profile_email));
        View message = profile.findViewById(R.id.message);
        assertTrue(message.isShown());
        message.performClick();
        next(tab, SettingsActivity.class);
    }

    @Test
    public void settingsSavesDrawnCodeAndNameAndProfileShowsIt() throws Exception {
        String id = server.addUser("Ann", "ann@example.com", PASSWORD, "0124", "10000");
        TabActivity tab = signIn("ann@example.com", PASSWORD);
        View profile = selectTab(tab, 1);
        waitFor(() -> text(profile, R.id.profile_name).equals("Ann"));
        shadowOf(tab).clickMenuItem(R.id.action_settings);
        // Peeking leaves the intent queued for next() while keeping it, so the settings result can
        // later be delivered against this request.
        Intent request = shadowOf(tab).peekNextStartedActivity();
        SettingsActivity settings = next(tab, SettingsActivity.class);
        waitFor(() -> settings.findViewById(R.id.profile_email).isShown());
        assertEquals("ann@example.com", text(settings, R.id.profile_email));
        assertEquals("Ann", text(settings, R.id.profile_name));

        type(settings, R.id.profile_name, "Annabel");
        // After a new name and the drawn code are saved from the menu, the server holds exactly
        // the drawn digits and a toast confirms.
        draw(settings, "04852");
        shadowOf(settings).clickMenuItem(R.id.action_save);
        waitFor(settings::isFinishing);
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
        assertEquals("04852", server.getPattern(id));

        // Robolectric does not pass the finished activity's result back on its own, so the test
        // hands settings' result code to the tabs, which then show the new name.
        shadowOf(tab).receiveResult(request, shadowOf(settings).getResultCode(), null);
        assertEquals("Annabel", text(profile, R.id.profile_name));
    }

    @Test
    public void searchTabShowsRandomUserAndHackOpensMainActivity() throws Exception {
        server.addUser("Ann", "ann@example.com", PASSWORD, "0124", "10000");
        String bob = server.addUser("Bob", "bob@example.com", PASSWORD, "3456", "20000");
        TabActivity tab = signIn("ann@example.com", PASSWORD);
        // With two users and Ann signed in, the result after pressing search must be Bob.
        View search = selectTab(tab, 0);
        waitFor(() -> search.findViewById(R.id.container_data).isShown());
        search.findViewById(R.id.button_search).performClick();
        waitFor(() -> search.findViewById(R.id.container_data).isShown());
        assertEquals("Bob", text(search, R.id.profile_name));
        assertEquals("$20,000.00", text(search, R.id.balance));

        search.findViewById(R.id.button_hack).performClick();
        // Hack asks to confirm a commission whose text includes $200.00; confirming starts
        // MainActivity with Bob's id under user_id_key.
        Dialog commission = dialogWith("$200.00");
        clickButton(commission, DialogInterface.BUTTON_POSITIVE);
        Intent main = shadowOf(tab).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(bob, main.getStringExtra("user_id_key"));
    }

    @Test
    public void bonusMenuRaisesProfileBalanceUntilDailyLimit() throws Exception {
        String id = server.addUser("Ann", "ann@example.com", PASSWORD, "0124", "10000");
        // With a limit of one bonus, the first menu click adds 1000 to the 10000 balance, stored
        // on the server as 11000.00.
        server.setBonusLimit(1);
        TabActivity tab = signIn("ann@example.com", PASSWORD);
        View profile = selectTab(tab, 1);
        waitFor(() -> text(profile, R.id.balance).equals("$10,000.00"));

        shadowOf(tab).clickMenuItem(R.id.action_bonus);
        waitFor(() -> text(profile, R.id.balance).equals("$11,000.00"));
        assertEquals("11000.00", server.getBalance(id));

        shadowOf(tab).clickMenuItem(R.id.action_bonus);
        // The second click is refused with error_bonus_limit and changes neither the server
        // balance nor the shown one.
        dialogWith(app.getString(R.string.error_bonus_limit));
        assertEquals("11000.00", server.getBalance(id));
        assertEquals("$11,000.00", text(profile, R.id.balance));
    }

    /** The drawn code: 3 to 9 dots, no more than the balance allows; the name: 3 to 25 characters. */
    @Test
    public void settingsRejectsShortOverMaximumAndMissingCodesAndShortNames() throws Exception {
        // Starting code 012 and balance 999.99, so each refused attempt can be checked against the
        // server copy.
        String id = server.addUser("Ann", "ann@example.com", PASSWORD, "012", "999.99");
        TabActivity tab = signIn("ann@example.com", PASSWORD);
        shadowOf(tab).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = next(tab, SettingsActivity.class);
        waitFor(() -> settings.findViewById(R.id.profile_email).isShown());

        // Two dots are refused as too short when drawn, and saving afterwards reports
        // error_message_code, so a refused drawing is not kept as the code to save.
        draw(settings, "01");
        dialogWith(app.getString(R.string.error_code_short)).dismiss();
        shadowOf(settings).clickMenuItem(R.id.action_save);
        dialogWith(app.getString(R.string.error_message_code)).dismiss();
        // With a 999.99 balance four dots are over the allowed maximum, and the dialog says at
        // most 3 dots.
        draw(settings, "0125");
        dialogWith("at most 3 dots").dismiss();
        shadowOf(settings).clickMenuItem(R.id.action_save);
        dialogWith(app.getString(R.string.error_message_code)).dismiss();

        // A valid code with the two-letter name Al is still refused with error_message_name and
        // the server keeps 012; the three-letter Alf then saves 678.
        draw(settings, "678");
        type(settings, R.id.profile_name, "Al");
        shadowOf(settings).clickMenuItem(R.id.action_save);
        dialogWith(app.getString(R.string.error_message_name)).dismiss();
        assertEquals("012", server.getPattern(id));

        type(settings, R.id.profile_name, "Alf");
        shadowOf(settings).clickMenuItem(R.id.action_save);
        waitFor(settings::isFinishing);
        assertEquals("678", server.getPattern(id));
    }

    /** The Profile tab reads the local record while the profile time is under 10 minutes old. */
    @Test
    public void profileIsReadLocallyForTenMinutesThenFromServer() throws Exception {
        String id = server.addUser("Ann", "ann@example.com", PASSWORD, "0124", "10000");
        TabActivity tab = signIn("ann@example.com", PASSWORD);
        View first = selectTab(tab, 1);
        waitFor(() -> text(first, R.id.balance).equals("$10,000.00"));
        // Only the server balance changes; the local record still holds 10000.
        server.setBalance(id, "500");

        // Reopened within ten minutes, the tab shows $10,000.00, checked again after settle() so
        // that a late server read would show up.
        View cached = selectTab(reopenTabs(), 1);
        waitFor(() -> text(cached, R.id.balance).equals("$10,000.00"));
        settle();
        assertEquals("$10,000.00", text(cached, R.id.balance));
        // Moving the stored profile time back 11 minutes (660000 ms) puts it past the 10-minute
        // window, so the next opening reads $500.00 from the server.
        app.getSharedPreferences("time_profile_data", 0).edit().putLong("time_profile_data_value",
                System.currentTimeMillis() - 11 * 60 * 1000).commit();

        View fresh = selectTab(reopenTabs(), 1);
        waitFor(() -> text(fresh, R.id.balance).equals("$500.00"));
    }

    /**
     * Without an own pattern code, Hack (before the Profile tab was opened), the Profile tab and
     * the search button ask to set one.
     */
    @Test
    public void withoutOwnCodeProfileHackAndSearchAskToSetCode() throws Exception {
        // Ann has no pattern code; Bob has one and is the other user Search can show.
        server.addUser("Ann", "ann@example.com", PASSWORD, null, "10000");
        server.addUser("Bob", "bob@example.com", PASSWORD, "3456", "20000");
        TabActivity tab = signIn("ann@example.com", PASSWORD);
        View search = selectTab(tab, 0);
        waitFor(() -> search.findViewById(R.id.container_data).isShown());
        search.findViewById(R.id.button_hack).performClick();
        Dialog dialog = dialogWith("$200.00");
        // Confirming the commission leads to the set-code prompt instead of MainActivity, and the
        // prompt's positive button opens settings.
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        String prompt = app.getString(R.string.message_set_code);
        dialog = dialogWith(prompt);
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.class.getName(), startedClass(tab));

        selectTab(tab, 1);
        dialog = dialogWith(prompt);
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.class.getName(), startedClass(tab));

        // Back on Search the search button prompts too, and declining finishes the tabs screen.
        selectTab(tab, 0);
        search.findViewById(R.id.button_search).performClick();
        dialog = dialogWith(prompt);
        clickButton(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(tab.isFinishing());
    }

    /** The signed-in user shown on the Search tab (here after switching accounts) cannot be hacked. */
    @Test
    public void hackingYourselfShowsErrorToast() throws Exception {
        server.addUser("Ann", "ann@example.com", PASSWORD, "0124", "10000");
        String bob = server.addUser("Bob", "bob@example.com", PASSWORD, "3456", "20000");
        TabActivity tab = signIn("ann@example.com", PASSWORD);
        View search = selectTab(tab, 0);
        waitFor(() -> search.findViewById(R.id.container_data).isShown());
        // The saved token is swapped for one issued to Bob, so Bob becomes the signed-in user, as
        // the Profile tab shows, while Search still displays him.
        app.getSharedPreferences("token_data", 0).edit()
                .putString("token_data_json", server.issueToken(bob)).commit();
        View profile = selectTab(tab, 1);
        waitFor(() -> text(profile, R.id.profile_name).equals("Bob"));

        selectTab(tab, 0);
        Dialog before = ShadowDialog.getLatestDialog();
        // Hacking the signed-in user only shows error_message as a toast: no new dialog and no
        // started activity.
        search.findViewById(R.id.button_hack).performClick();
        assertEquals(app.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(tab).getNextStartedActivity());
    }

    /**
     * Takes rather than peeks, so each call consumes one started intent; throws
     * NullPointerException if nothing was started.
     */
    private String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Polls until the newest dialog is showing and its texts contain the given string, then
     * returns the newest dialog.
     */
    private Dialog dialogWith(String text) throws Exception {
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest.isShowing() && texts(latest).contains(text);
        });
        return ShadowDialog.getLatestDialog();
    }
}
