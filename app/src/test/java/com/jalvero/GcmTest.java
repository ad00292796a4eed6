/*
 * Plays server-built GCM payloads into the app through deliver and checks the toast, the local
 * user store, the notifications shown and the acknowledgement sent back. Another user acts through
 * rpc, and the message then addressed to me is taken with lastMessage. later() is called between
 * deliveries that must be counted separately, and the final clearUserData shows that a cleared app
 * posts nothing more.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;

import com.jalvero.application.YoApplication;
import com.jalvero.data.UserStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** GCM messages as the server sends them. */
@RunWith(RobolectricTestRunner.class)
public class GcmTest extends YoTestBase {

    @Test
    public void yoIsNotifiedAckedAndItsSenderAdded() throws Exception {
        final YoApplication app = YoApplication.getInstance();
        String adder = newName();
        String adderToken = signUp(adder, "1").getSessionToken();
        String friend = newName();
        String friendToken = signUp(friend, "1").getSessionToken();
        final String me = logIn(newName());
        later();

        // An add message must show its header as a toast, put the adder first in the store and
        // post no notification.
        rpc("add", adderToken, "{\"username\":\"" + me + "\"}");
        final JSONObject added = lastMessage(me);
        deliver(added);
        await(() -> added.getString("header").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(adder, UserStore.open("users").get(0).username);
        assertEquals(0, notifications().size());

        later();
        rpc("yo", friendToken, "{\"to\":\"" + me + "\"}");
        JSONObject yo = lastMessage(me);
        deliver(yo);
        deliver(new JSONObject(yo.toString()).put("location", "1;2")); // within 500 ms: dropped
        await(() -> notifications().size() == 1);
        // The Yo's sender must be put first in the store and recorded as the last Yo.
        assertEquals(friend, UserStore.open("users").get(0).username);
        assertEquals(friend, app.getLastYos().get(0));
        final String yoId = yo.getString("yo_id");
        // The app acknowledges the Yo by its yo_id; polled because the acknowledgement is sent
        // asynchronously.
        await(() -> acked(yoId));
        later();
        // The acknowledgement leaves the count at the single notification.
        assertEquals(1, notifications().size());

        // the sender's one notification again, a second one for a location, a new one per link
        deliver(yo);
        later();
        deliver(new JSONObject(yo.toString()).put("location", "1;2"));
        await(() -> notifications().size() == 2);
        later();
        for (int i = 0; i < 2; i++) {
            // Each distinct link gives a notification of its own, so two links raise the count
            // from 2 to 4.
            deliver(new JSONObject(yo.toString()).put("link", "http://example.com/" + i));
            later();
        }
        await(() -> notifications().size() == 4);

        // After clearUserData a delivered message posts nothing, so the count stays at four.
        app.clearUserData();
        deliver(new JSONObject(yo.toString()).put("link", "http://example.com/x"));
        later();
        assertEquals(4, notifications().size());
    }
}
