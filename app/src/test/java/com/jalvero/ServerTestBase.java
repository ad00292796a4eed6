/*
 * Gives every test class a shared setup: before each test a fixed ANDROID_ID is written into the
 * secure settings, and after it Parse's global state and the WidgetUtils singleton are cleared so
 * the next test starts from nothing. Helpers let tests poll the main looper for asynchronous
 * results, make unique user names, create accounts on the server and read back what the server
 * recorded for a recipient.
 */
package com.jalvero;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.parse.ParseReset;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Base of the app's tests: a device id, Parse reset after each test, and the stand-in server (stubs/server). */
public abstract class ServerTestBase {

    @Before
    public void setUpDevice() {
        // A device has an ANDROID_ID; the app sends it to the server as its udid.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "robolectric-device");
    }

    @After
    public void resetParse() {
        ParseReset.reset();
        // WidgetUtils keeps the first Application it saw; each test has a new one.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.jalvero.appwidget.WidgetUtils.class, "INSTANCE", null);
    }


    /** Runs the main looper until the condition holds (Parse and HTTP answer there), 15 s at most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 300 times with a 50 ms sleep, about 15 s in all; idling the main looper each
        // round runs the callbacks posted there, which is where the awaited results land.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checks once more after the loop, so a condition that became true during the last round
        // still passes instead of timing out.
        if (!condition.call()) {
            throw new AssertionError("timed out waiting");
        }
    }

    public static String newName() {
        // Upper-case base-36 nanoTime behind a T makes names that differ on every call, so tests
        // sharing one server never collide on a user name.
        return "T" + Long.toString(System.nanoTime(), 36).toUpperCase();
    }

    /** Signs a user up on the server; the user stays logged in as Parse's current user. */
    public static ParseUser signUp(String name, String password) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword(password);
        // Blocking call; a name already taken makes it throw a ParseException, which is why
        // callers take names from newName.
        user.signUp();
        return user;
    }

    /** What the server recorded for this recipient (pushes, SMS, e-mails), oldest first. */
    public static JSONArray outbox(String to) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:1337/test/outbox?to=" + java.net.URLEncoder.encode(to, "UTF-8")).openStream()) {
            // The \A delimiter makes Scanner return the whole body as one token; an empty body
            // would make next() throw NoSuchElementException.
            return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
