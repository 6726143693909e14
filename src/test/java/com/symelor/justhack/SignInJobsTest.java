/*
 * Drives the sign-in side of the app through Robolectric against the server object inherited from
 * AppTestBase, then checks the outcome in shared preferences, the local UserDao, dialogs, toasts
 * and started activities. The private helpers chain screens: register and google reach a screen
 * and fill it in, submit clicks and waits for the answer dialog, and pick answers the Google
 * account picker. storedToken and error read back what the app saved and the server error texts.
 * recreatedWhileAsking holds the server's monitor so that a request stays pending while an
 * activity is recreated.
 */
package com.symelor.justhack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.gson.Gson;
import com.symelor.justhack.db.UserDao;
import com.symelor.justhack.model.Token;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in, register, recover a password, Google sign-in, log out, server errors. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest extends AppTestBase {

    /**
     * Returns the Token the app saved as JSON under token_data_json in the token_data preferences,
     * or null when no JSON is stored, which is what the logout, refusal and validation tests
     * expect.
     */
    private Token storedToken() {
        String json = app.getSharedPreferences("token_data", 0).getString("token_data_json", null);
        return json == null ? null : new Gson().fromJson(json, Token.class);
    }

    /**
     * Server error codes are 1-based positions in R.array.errors: code 3 reads index 2 and code
     * 310 reads index 309, so a code above the array length throws ArrayIndexOutOfBoundsException.
     */
    private String error(int code) {
        return app.getResources().getStringArray(R.array.errors)[code - 1];
    }

    /** Clicks and waits for the answer's dialog (not a progress dialog). */
    private Dialog submit(Activity activity, int button) throws Exception {
        // The dialog already showing before the click is captured first and handed to
        // waitForDialog, so an earlier dialog is not taken for the answer.
        Dialog before = ShadowDialog.getLatestDialog();
        click(activity, button);
        return waitForDialog(before);
    }

    /** Leaves the activity as Android does before the next one is created. */
    private <T extends Activity> T leave(Activity from, Class<T> type) throws Exception {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        return next(from, type);
    }

    /** Opens the register screen from the given one's register button and fills it in. */
    private RegisterActivity register(Activity from, String name, String email) throws Exception {
        // Works from any screen with a register_button, such as welcome or login; the password is
        // always pass1, and the caller still has to press the register screen's own button to
        // submit.
        click(from, R.id.register_button);
        RegisterActivity register = next(from, RegisterActivity.class);
        type(register, R.id.register_fullname, name);
        type(register, R.id.register_email, email);
        type(register, R.id.register_password, "pass1");
        return register;
    }

    private GoogleActivity google() throws Exception {
        Activity welcome = launch();
        welcome.onBackPressed();
        return next(welcome, GoogleActivity.class);
    }

    private void pick(GoogleActivity google, Intent answer) {
        click(google, R.id.sign_in_button);
        Intent picker = shadowOf(google).getNextStartedActivityForResult().intent;
        // Robolectric also records an activity started for a result in the plain started-activity
        // queue; taking it out here means a later getNextStartedActivity only sees what the app
        // starts after the pick, as the cancelled-pick test checks.
        shadowOf(google).getNextStartedActivity();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, picker.getAction());
        // A null answer is delivered as RESULT_CANCELED with no data, any other intent as
        // RESULT_OK carrying the chosen account's extras.
        shadowOf(google).receiveResult(picker, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
    }

    @Test
    public void signInStoresTokenAndUserAndOpensTabs() throws Exception {
        // The null fourth argument leaves Ann without a pattern code and the fifth is her balance;
        // addUser returns the server-side id that the saved token must carry.
        String id = server.addUser("Ann", "ann@example.com", "secret", null, "10000");
        TabActivity tabs = signIn("ann@example.com", "secret");
        assertFalse(tabs.isFinishing());
        assertEquals(id, storedToken().getUserId());
        assertTrue(app.getSharedPreferences("user_data", 0).getString("user_data_json", "").contains("ann@example.com"));
    }

    @Test
    public void registerCreatesTheAccountAndOpensTabs() throws Exception {
        RegisterActivity register = register(launch(), "Bob Brown", "bob@example.com");
        click(register, R.id.register_button);
        next(register, TabActivity.class);
        String id = server.findUserId("bob@example.com");
        assertNotNull(id);
        assertEquals(id, storedToken().getUserId());
    }

    @Test
    public void recoveryOfAKnownEmailSaysSentAndReturnsToLogin() throws Exception {
        server.addUser("Ann", "ann@example.com", "secret", null, "10000");
        LoginActivity login = login();
        click(login, R.id.recovery_button);
        RecoveryActivity recovery = next(login, RecoveryActivity.class);
        type(recovery, R.id.recovery_email, "ann@example.com");
        // For a known email the answer dialog holds the recovery success message, and its positive
        // button must lead back to LoginActivity.
        Dialog sent = submit(recovery, R.id.recovery_button);
        assertTrue(texts(sent).contains(app.getString(R.string.dialog_success_message_recovery)));
        clickButton(sent, DialogInterface.BUTTON_POSITIVE);
        next(recovery, LoginActivity.class);
    }

    /** Login, register and recovery recreated while their request is on its way drop its progress. */
    @Test
    public void screensRecreatedWhileAskingDropTheirProgressDialog() throws Exception {
        // Each of the three screens is driven up to its pending request, recreated, and checked to
        // have closed its progress dialog.
        server.addUser("Ann", "ann@example.com", "secret", null, "10000");
        // Refused answers, so that no token sends the next screen on to the tabs.
        LoginActivity login = login("ann@example.com", "wrong");
        recreatedWhileAsking(login, R.id.login_button);

        // Ann's email is already registered, so this registration is refused and no token is
        // issued.
        recreatedWhileAsking(register(launch(), "Another Ann", "ann@example.com"), R.id.register_button);

        login = login();
        click(login, R.id.recovery_button);
        RecoveryActivity recovery = next(login, RecoveryActivity.class);
        type(recovery, R.id.recovery_email, "ann@example.com");
        recreatedWhileAsking(recovery, R.id.recovery_button);
    }

    /**
     * The click must open a ProgressDialog that is still showing, which shows the request is
     * pending while the server is held; after recreate() the main looper is idled so the work the
     * recreation posted has run before the dialog is checked to be gone.
     */
    private void recreatedWhileAsking(Activity activity, int button) throws Exception {
        // The server answers nothing while this holds it.
        synchronized (server) {
            click(activity, button);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            activity.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(progress.isShowing());
        }
        // settle() runs only after the monitor is released, when the server can answer the pending
        // request again.
        settle();
    }

    @Test
    public void googleSignInSignsInThePickedAccountAndOpensTabs() throws Exception {
        GoogleActivity google = google();
        pick(google, new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, "gina@example.com")
                .putExtra(GoogleSignInApi.EXTRA_NAME, "Gina Green"));
        next(google, TabActivity.class);
        // The picked account did not exist before, so the server must have created it, and the
        // display name must be saved in the local UserDao under the same id.
        String id = server.findUserId("gina@example.com");
        assertNotNull(id);
        assertEquals(id, storedToken().getUserId());
        assertEquals("Gina Green", new UserDao(app).getUser(id).getName());
    }

    @Test
    public void logoutFromTheMenuClearsEverythingAndShowsGoogleSignIn() throws Exception {
        // The Profile tab is loaded first, waiting until the balance 10000 shows as $10,000.00, so
        // that the user is in the local UserDao and its removal on logout can be checked.
        String id = server.addUser("Ann", "ann@example.com", "secret", null, "10000");
        TabActivity tabs = signIn("ann@example.com", "secret");
        View profile = selectTab(tabs, 1);
        waitFor(() -> text(profile, R.id.balance).equals("$10,000.00"));
        assertNotNull(new UserDao(app).getUser(id));
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.action_logout));
        LogoutActivity logout = leave(tabs, LogoutActivity.class);
        // LogoutActivity shows a progress dialog, then moves on to GoogleActivity with its sign-in
        // button visible.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(next(logout, GoogleActivity.class).findViewById(R.id.sign_in_button).isShown());
        // Logout must clear all three stores: the saved token, every key of user_data, and the
        // UserDao row.
        assertNull(storedToken());
        assertTrue(app.getSharedPreferences("user_data", 0).getAll().isEmpty());
        assertNull(new UserDao(app).getUser(id));
    }

    @Test
    public void serverError310OffersUpdateOrCloseAnd308LogsOut() throws Exception {
        String id = server.addUser("Ann", "ann@example.com", "secret", null, "10000");
        LoginActivity login = login("ann@example.com", "secret");
        // The next request fails with 310 although the credentials are right; its dialog must show
        // that error with update and close choices.
        server.failNext(310);
        Dialog update = submit(login, R.id.login_button);
        String shown = texts(update);
        assertTrue(shown.contains(error(310)) && shown.contains(app.getString(R.string.dialog_update)) && shown.contains(app.getString(R.string.dialog_close)));
        clickButton(update, DialogInterface.BUTTON_POSITIVE);
        // Update opens a VIEW intent whose data ends with id= followed by this app's package name;
        // close, after a second 310, finishes the login screen.
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=" + app.getPackageName()));
        server.failNext(310);
        clickButton(submit(login, R.id.login_button), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(login.isFinishing());

        TabActivity tabs = signIn("ann@example.com", "secret");
        // Once the user's tokens are expired on the server, choosing the Profile tab (index 1)
        // must end in LogoutActivity with the 308 error text as the latest toast.
        server.expireUserTokens(id);
        ((TabLayout) tabs.findViewById(R.id.tablayout)).getTabAt(1).select();
        next(tabs, LogoutActivity.class);
        assertEquals(error(308), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrMalformedFieldsAreFlaggedAndNothingIsSent() throws Exception {
        // With both fields empty, the email gets error_empty and the password some error; the
        // malformed email ann@ then gets error_email instead.
        LoginActivity login = login();
        click(login, R.id.login_button);
        assertEquals(app.getString(R.string.error_empty), ((EditText) login.findViewById(R.id.login_email)).getError().toString());
        assertNotNull(((EditText) login.findViewById(R.id.login_password)).getError());
        type(login, R.id.login_email, "ann@");
        type(login, R.id.login_password, "secret");
        click(login, R.id.login_button);
        assertEquals(app.getString(R.string.error_email), ((EditText) login.findViewById(R.id.login_email)).getError().toString());

        // Register with the name left empty flags the full name field; recovery with
        // al.example.com, which has no @, flags the email.
        click(login, R.id.register_button);
        RegisterActivity register = next(login, RegisterActivity.class);
        type(register, R.id.register_email, "al@example.com");
        type(register, R.id.register_password, "pass1");
        click(register, R.id.register_button);
        assertEquals(app.getString(R.string.error_empty), ((EditText) register.findViewById(R.id.register_fullname)).getError().toString());

        login = login();
        click(login, R.id.recovery_button);
        RecoveryActivity recovery = next(login, RecoveryActivity.class);
        type(recovery, R.id.recovery_email, "al.example.com");
        click(recovery, R.id.recovery_button);
        assertEquals(app.getString(R.string.error_email), ((EditText) recovery.findViewById(R.id.recovery_email)).getError().toString());

        assertNull(ShadowDialog.getLatestDialog());
        assertNull(server.findUserId("al@example.com"));
        assertNull(storedToken());
    }

    @Test
    public void refusalsAreTitledFromErrors() throws Exception {
        // Refusals are titled from R.array.errors: a wrong password gets code 3, a second
        // registration of the same email 305 plus error_user_registered, and recovery for an
        // unknown email 8.
        server.addUser("Ann", "ann@example.com", "secret", null, "10000");
        LoginActivity login = login("ann@example.com", "wrong");
        assertTrue(texts(submit(login, R.id.login_button)).contains(error(3)));
        assertNull(storedToken());

        RegisterActivity register = register(login, "Another Ann", "ann@example.com");
        String shown = texts(submit(register, R.id.register_button));
        assertTrue(shown.contains(error(305)) && shown.contains(app.getString(R.string.error_user_registered)));

        login = login();
        click(login, R.id.recovery_button);
        RecoveryActivity recovery = next(login, RecoveryActivity.class);
        type(recovery, R.id.recovery_email, "nobody@example.com");
        assertTrue(texts(submit(recovery, R.id.recovery_button)).contains(error(8)));
        assertNull(storedToken());
    }

    @Test
    public void cancelledGooglePickSignsNobodyInAndRefusalIsTitled() throws Exception {
        GoogleActivity google = google();
        // Cancelling the picker starts no activity and stores no token.
        pick(google, null);
        assertNull(shadowOf(google).getNextStartedActivity());
        assertNull(storedToken());

        // The request made for the picked account fails with 300, and its dialog must be newer
        // than the one showing before the pick.
        server.failNext(300);
        Dialog before = ShadowDialog.getLatestDialog();
        pick(google, new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, "gina@example.com"));
        assertTrue(texts(waitForDialog(before)).contains(error(300)));
        assertNull(storedToken());
    }

    @Test
    public void expiredStoredTokenSkipsNothingAndTabsLogOut() throws Exception {
        // A token lifetime of -60000 ms makes each issued token already a minute past expiry;
        // sign-in still reaches the tabs, which then start LogoutActivity.
        server.addUser("Ann", "ann@example.com", "secret", null, "10000");
        server.setTokenLifetime(-60000);
        TabActivity tabs = signIn("ann@example.com", "secret");
        waitFor(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        assertEquals(LogoutActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        // A new launch while the expired token is still stored must not finish, so the welcome
        // screen stays instead of forwarding, and the last toast is error_token_expired.
        assertFalse(launch().isFinishing());
        assertEquals(app.getString(R.string.error_token_expired), ShadowToast.getTextOfLatestToast());
    }
}
