/*
 * Checks that the application object is MyApplication and that the launcher's login and register
 * buttons open their screens, launching a second time because the login click leaves the first
 * welcome screen.
 */
package com.symelor.justhack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher starts on the welcome screen, which leads to sign-in and registration. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest extends AppTestBase {

    @Test
    public void launcherShowsWelcomeWhoseButtonsOpenLoginAndRegister() throws Exception {
        assertTrue(app instanceof MyApplication);
        Activity welcome = launch();
        assertTrue(welcome instanceof WelcomeActivity);
        assertTrue(welcome.findViewById(R.id.login_button).isShown());
        click(welcome, R.id.login_button);
        next(welcome, LoginActivity.class);

        welcome = launch();
        click(welcome, R.id.register_button);
        next(welcome, RegisterActivity.class);
    }
}
