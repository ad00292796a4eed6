/*
 * Checks what YoApplication has done by the time a test starts, that a log-in through ParseManager
 * makes the Parse session token the app's token, and that log-out from the main screen clears it
 * again. A separate test stores a JSON list through the app and reads it back, checking that
 * numbers keep their type and nested objects survive.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvero.activities.MainActivity;
import com.jalvero.application.YoApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.yo.managers.ParseManager;
import com.yo.managers.ParseQueryListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The v2 application: its start-up work, and the log-in state it shares with v1. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest extends ServerTestBase {

    @Test
    public void startsUpAndTakesTheParseSessionAsItsLogIn() throws Exception {
        final YoApplication app = YoApplication.getInstance();
        assertTrue(ImageLoader.getInstance().isInited());
        // A fresh test run has counted exactly one session.
        assertEquals(1, app.getSessionNumber());
        // The Google API client connects asynchronously, so its state is polled rather than
        // asserted.
        await(() -> app.googleApiClient.isConnected());
        assertFalse(app.isLoggedIn());

        String name = newName();
        signUp(name, "1");
        ParseUser.logOut();
        // A one-slot array lets the anonymous listener flag completion from its callback, where a
        // local boolean could not be assigned; await polls it.
        final boolean[] done = new boolean[1];
        ParseManager.getInstance().login(name, "1", new ParseQueryListener() {
            @Override
            public void OnComplete(List<String> contacts) {
                done[0] = true;
            }

            @Override
            public void OnFaliure(ParseException e) {
            }
        });
        await(() -> done[0]);
        // The app's token must be the very session token Parse holds after the log-in.
        assertEquals(ParseUser.getCurrentUser().getSessionToken(), app.getToken());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The log-out button is tapped directly, without opening settings first; the token must
        // become null and the logged-in flag false.
        main.findViewById(R.id.settings_logout_button).performClick();
        assertNull(app.getToken());
        assertFalse(app.isLoggedIn());
    }

    @Test
    public void jsonListComesBackWithItsNumbersAndNestedObjects() throws Exception {
        JSONObject yo = new JSONObject("{\"count\":3,\"from\":{\"name\":\"ANN\"}}");
        YoApplication.getInstance().saveJsonList("yos", new ArrayList<JSONObject>(Arrays.asList(yo)));
        JSONObject back = YoApplication.getInstance().getJsonList("yos").get(0);
        // The count comes back as the integer 3, not a string, so the stored form keeps JSON
        // types.
        assertEquals(3, back.get("count"));
        assertEquals("ANN", back.getJSONObject("from").getString("name"));
    }
}
