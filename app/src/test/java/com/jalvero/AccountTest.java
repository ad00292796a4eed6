/*
 * Drives the welcome and login screens through clicks, then checks the Parse session, the
 * installation's push channels and the screen the welcome activity opens next. Each test builds
 * LoginActivity from the intent a welcome button started, fills its two fields and taps the go
 * text, and uses await to wait for server work. The login result is handed back to the welcome
 * screen by hand with receiveResult, because the two activities are built separately and nothing
 * else links them. The log-out test starts from a signed-up user with a saved name and one counted
 * Yo.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvero.activities.LoginActivity;
import com.jalvero.activities.MainActivity;
import com.jalvero.activities.TutorialActivity;
import com.jalvero.activities.WelcomeActivity;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Sign up, log in and log out, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestBase {

    /**
     * Clicks the given welcome button, takes the intent it started for a result and builds a fully
     * set-up LoginActivity from it, so the login screen gets exactly the extras that button put on
     * the intent.
     */
    private static LoginActivity openLogin(WelcomeActivity welcome, int row) {
        welcome.findViewById(row).performClick();
        Intent intent = shadowOf(welcome).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Fills the username and password fields, then taps the go text; empty strings are allowed and
     * are how the missing-input toast is reached.
     */
    private static void submit(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.LoginChooseUsernameText)).setText(name);
        ((EditText) login.findViewById(R.id.LoginChoosePasswordText)).setText(password);
        login.findViewById(R.id.LoginGoText).performClick();
    }

    /**
     * The go text doubles as a status line: the tests read it to see the try-again, tap-to-login
     * and name-taken replies.
     */
    private static String goText(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.LoginGoText)).getText().toString();
    }

    @Test
    public void signUpCreatesAccountSubscribesAndOpensTutorial() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        final LoginActivity signUp = openLogin(welcome, R.id.welcome_signup_button);
        // The toast is checked at once, with no await, so it must be shown synchronously on the
        // click.
        submit(signUp, "", "");
        assertEquals(signUp.getString(R.string.no_username_or_password), ShadowToast.getTextOfLatestToast());

        final String name = ServerTestBase.newName();
        // The name is submitted lower-cased, yet the current user's name must equal what newName
        // returned, so the assertion holds only if sign-up turns the name back into that form.
        submit(signUp, name.toLowerCase(), "1234");
        // The login screen finishing marks the end of the sign-up round trip; the session is read
        // only after it.
        ServerTestBase.await(signUp::isFinishing);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        // Channel subscription completes on its own after sign-up, so it is polled: the
        // installation's channels must come to contain the user's name, and a null list means
        // nothing has been saved yet.
        ServerTestBase.await(() -> {
            List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
            return channels != null && channels.contains(name);
        });
        // Hands LoginActivity's result code back to the welcome screen, which must then start the
        // tutorial; the 0 default on getIntExtra makes a missing level extra fail the check for 1.
        shadowOf(welcome).receiveResult(new Intent(welcome, LoginActivity.class), shadowOf(signUp).getResultCode(), null);
        Intent tutorial = shadowOf(welcome).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(1, tutorial.getIntExtra(TutorialActivity.LEVEL, 0));

        // the same name again is taken
        final LoginActivity again = openLogin(welcome, R.id.welcome_signup_button);
        // A second sign-up with the taken name, whatever the password, must end with the
        // name-taken text on the go line rather than finishing the screen.
        submit(again, name, "99");
        ServerTestBase.await(() -> goText(again).equals(again.getString(R.string.username_taken)));
    }

    @Test
    public void logInWithRightPasswordOpensMainAndWrongOneShowsTryAgain() throws Exception {
        String name = ServerTestBase.newName();
        ServerTestBase.signUp(name, "4321");
        // Logs out so the welcome screen opens without a session and the login screen performs the
        // real log-in.
        ParseUser.logOut();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        final LoginActivity wrong = openLogin(welcome, R.id.welcome_login_button);
        submit(wrong, name, "1111");
        ServerTestBase.await(() -> goText(wrong).equals(wrong.getString(R.string.try_again)));
        // The try-again text is temporary: advancing the main looper by one second must bring back
        // the tap-to-login text.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(wrong.getString(R.string.tap_to_login), goText(wrong));

        final LoginActivity login = openLogin(welcome, R.id.welcome_login_button);
        submit(login, name, "4321");
        ServerTestBase.await(login::isFinishing);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        // A successful log-in must also save the name in YoApplication, besides setting the Parse
        // session.
        assertEquals(name, YoApplication.getInstance().getSavedUsername());
        // The same hand-off as in sign-up, but for an existing account the welcome screen must
        // open MainActivity instead of the tutorial.
        shadowOf(welcome).receiveResult(new Intent(welcome, LoginActivity.class), shadowOf(login).getResultCode(), null);
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutFromSettingsWipesDataAndShowsWelcome() throws Exception {
        String name = ServerTestBase.newName();
        ServerTestBase.signUp(name, "1");
        // Seeds a saved name and one counted Yo so the log-out has local data to wipe; the counter
        // must go from 1 to 0.
        YoApplication.getInstance().saveUserName(name);
        YoApplication.getInstance().countYo();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The log-out button is reached through the settings button.
        main.findViewById(R.id.settingsButton).performClick();
        main.findViewById(R.id.settings_logout_button).performClick();
        assertNull(ParseUser.getCurrentUser());
        assertNull(YoApplication.getInstance().getSavedUsername());
        assertEquals(0, YoApplication.getInstance().getYoCounter());
        // Log-out must start WelcomeActivity and finish the main screen.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
