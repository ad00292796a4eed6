/*
 * Exercises push handling against a server that records each push it would send in a per-user
 * outbox. deliverLatestPush replays the newest recorded push as a broadcast, so the tests see what
 * the app does with a Yo push and a password push without a real push service. The password tests
 * request a token, deliver it, and drive RetrievePasswordActivity through its edit text and go
 * button, covering a good token that changes the password and a bad one that leads to a fresh
 * request.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.jalvero.activities.MainActivity;
import com.jalvero.activities.RetrievePasswordActivity;
import com.parse.FunctionCallback;
import com.parse.ParseUser;
import com.yo.managers.ParseManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** Push receipt and retrieve password, with the pushes the server recorded. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTestBase {

    /** Delivers the newest push recorded for this user as Parse's broadcast would. */
    static JSONObject deliverLatestPush(String to) throws Exception {
        // The outbox is read in send order, so the last entry is the newest push; an empty outbox
        // makes the index -1 and throws.
        JSONArray outbox = outbox(to);
        JSONObject push = outbox.getJSONObject(outbox.length() - 1);
        JSONObject data = push.getJSONObject("data");
        // The push's data action becomes the intent action, and its channel and the whole data
        // object travel in the com.parse.Channel and com.parse.Data extras.
        Intent intent = new Intent(data.getString("action"))
                .putExtra("com.parse.Channel", push.getString("channel"))
                .putExtra("com.parse.Data", data.toString());
        YoApplication.getInstance().sendBroadcast(intent);
        // Idling runs the receiver now, so callers can assert right after this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return data;
    }

    static MainActivity logInAndOpenMain(String name, String password) throws Exception {
        ParseUser.logIn(name, password);
        // The name is stored in the app as well as in the Parse session before MainActivity
        // starts.
        YoApplication.getInstance().saveUserName(name);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void requestToken(final String name) throws Exception {
        // Counting first lets the wait spot the one new push even when earlier pushes exist.
        final int before = outbox(name).length();
        ParseManager.getInstance().requestPasswordChange(null);
        await(() -> outbox(name).length() > before);
    }

    @Test
    public void yoPushNotifiesOnceAndPutsSenderFirst() throws Exception {
        String me = newName();
        signUp(me, "1");
        String friend = newName();
        signUp(friend, "2");
        final AtomicReference<Object> sent = new AtomicReference<Object>();
        // me is the recipient, so the Yo push lands in me's outbox; the callback stores the result
        // or the error, whichever comes, to end the wait.
        ParseManager.getInstance().sendYo(me, new FunctionCallback<String>() {
            @Override
            public void done(String result, com.parse.ParseException e) {
                sent.set(e == null ? result : e);
            }
        });
        await(() -> sent.get() != null);

        logInAndOpenMain(me, "1");
        // The friend list is [A, friend] before the push arrives.
        YoApplication.getInstance().saveUsersStrList(YoApplication.USERS, new java.util.ArrayList<>(java.util.Arrays.asList("A", friend)));
        deliverLatestPush(me);
        // The same push is delivered twice to check it yields one notification and one count.
        deliverLatestPush(me);
        NotificationManager manager = (NotificationManager) YoApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // The sound URI ends in the yo raw resource id.
        assertTrue(shadowOf(manager).getAllNotifications().get(0).sound.toString().endsWith("/" + R.raw.yo));
        // The sender moves to the front: [A, friend] becomes [friend, A].
        assertEquals(java.util.Arrays.asList(friend, "A"), YoApplication.getInstance().getUsersStrList(YoApplication.USERS));
        assertEquals(1, YoApplication.getInstance().getYoCounter());
    }

    @Test
    public void passwordPushOpensRetrieveScreenThatChangesThePassword() throws Exception {
        String me = newName();
        signUp(me, "1");
        MainActivity main = logInAndOpenMain(me, "1");
        requestToken(me);
        String token = deliverLatestPush(me).getString("token");
        // The password push started RetrievePasswordActivity from main, carrying the token under
        // CREATE_PASSWORD_TOKEN.
        Intent retrieve = shadowOf(main).getNextStartedActivity();
        assertEquals(RetrievePasswordActivity.class.getName(), retrieve.getComponent().getClassName());
        assertEquals(token, retrieve.getStringExtra(RetrievePasswordActivity.CREATE_PASSWORD_TOKEN));

        final RetrievePasswordActivity screen = Robolectric.buildActivity(RetrievePasswordActivity.class, retrieve).setup().get();
        ((EditText) screen.findViewById(R.id.retrieve_password_edittext)).setText("777");
        screen.findViewById(R.id.retrieve_password_go_button).performClick();
        // The update runs asynchronously; the screen finishing marks it done.
        await(screen::isFinishing);
        assertEquals(screen.getString(R.string.password_updated), ShadowToast.getTextOfLatestToast());
        ParseUser.logOut();
        // Logging in again with 777 shows the new password took effect.
        assertEquals(me, ParseUser.logIn(me, "777").getUsername());
    }

    @Test
    public void badTokenRequestsANewOneAndCloses() throws Exception {
        final String me = newName();
        signUp(me, "1");
        logInAndOpenMain(me, "1");
        final int before = outbox(me).length();
        // The token "bad" is handed in directly rather than through a push.
        final RetrievePasswordActivity screen = Robolectric.buildActivity(RetrievePasswordActivity.class,
                new Intent().putExtra(RetrievePasswordActivity.CREATE_PASSWORD_TOKEN, "bad")).setup().get();
        ((EditText) screen.findViewById(R.id.retrieve_password_edittext)).setText("777");
        screen.findViewById(R.id.retrieve_password_go_button).performClick();
        await(screen::isFinishing);
        // Exactly one new push arrives, at index before, and its UPDATE_PASSWORD action shows the
        // failed token led to a new request.
        await(() -> outbox(me).length() == before + 1);
        assertEquals("com.example.yo.UPDATE_PASSWORD", outbox(me).getJSONObject(before).getString("action"));
    }
}
