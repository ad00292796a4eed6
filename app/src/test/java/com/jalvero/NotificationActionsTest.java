/*
 * Drives a Yo notification end to end under Robolectric: a friend sends a Yo through the server,
 * the recipient's last message is delivered, and the one resulting notification's content, action
 * and delete intents are fired to see which activity or reply each reaches. The GPS fix set before
 * the accounts exist is what the location reply later sends back to the friend. Each yoFrom call
 * clears all notifications first, so the one-notification wait always refers to the Yo just sent.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.jalvero.activities.LocationActivity;
import com.jalvero.activities.MainActivity;
import com.jalvero.activities.YoBrowserActivity;
import com.jalvero.application.YoApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The buttons, tap and removal of a Yo notification, through YoReceiver. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionsTest extends YoTestBase {

    /** The friend Yos me (a JSON body of the v2 "yo" call less "to"); answers its one notification. */
    static Notification yoFrom(String friendToken, String me, String body) throws Exception {
        ((NotificationManager) YoApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        later();
        // The body is spliced in after the "to" member, so it must be one or more JSON members
        // without braces, e.g. "\"link\":\"x\"" gives {"to":"me","link":"x"}.
        rpc("yo", friendToken, "{\"to\":\"" + me + "\"," + body + "}");
        deliver(lastMessage(me));
        // Exactly one notification is expected; a leftover one would break the count, which is why
        // all were cancelled first.
        await(() -> notifications().size() == 1);
        return notifications().get(0);
    }

    static Intent tap(PendingIntent pendingIntent) throws Exception {
        // Sending only queues the broadcast or activity start; idling the main looper runs it
        // before the started activity is read.
        pendingIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null if the intent started no activity, so callers that want only the side effect
        // ignore the result.
        return shadowOf(YoApplication.getInstance()).getNextStartedActivity();
    }

    @Test
    public void notificationButtonsAndTapsDoTheirActions() throws Exception {
        final YoApplication app = YoApplication.getInstance();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.5);
        here.setLongitude(2.25);
        here.setTime(1);
        // The last known fix must be in place before connectLocation so the location reply can
        // send "48.5;2.25".
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        app.connectLocation();
        final String friend = newName();
        String friendToken = signUp(friend, "1").getSessionToken();
        final String me = logIn(newName());

        Notification link = yoFrom(friendToken, me, "\"link\":\"http://example.com/a\"");
        Intent browser = tap(link.contentIntent);
        assertEquals(YoBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://example.com/a", browser.getStringExtra("url"));
        assertEquals(friend, browser.getStringExtra("friend"));
        assertEquals(lastMessage(me).getString("yo_id"), browser.getStringExtra("yo_id"));
        assertEquals(lastMessage(me).toString(), browser.getStringExtra("json"));
        // actions[2] opens the link in an outside viewer and also clears the notification, as the
        // size check shows.
        Intent open = tap(link.actions[2].actionIntent);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://example.com/a", open.getDataString());
        assertEquals(0, notifications().size());
        // actions[0] Yos the same link back; the wait checks the friend's newest message carries
        // it, with me as sender.
        tap(link.actions[0].actionIntent);
        await(() -> lastMessage(friend) != null && "http://example.com/a".equals(lastMessage(friend).optString("link")));
        assertEquals(me, lastMessage(friend).getString("sender"));
        tap(link.actions[1].actionIntent);
        // Latitude and longitude are joined by a semicolon, the same form as the "1.5;-3.0"
        // location sent next.
        await(() -> "48.5;2.25".equals(lastMessage(friend).optString("location")));

        Notification location = yoFrom(friendToken, me, "\"location\":\"1.5;-3.0\"");
        Intent map = tap(location.contentIntent);
        assertEquals(LocationActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(1.5, map.getDoubleExtra("latitude", 0), 0);
        assertEquals(-3.0, map.getDoubleExtra("longitude", 0), 0);
        // The notification is kept in notificationMap under "@" plus the friend's name, and the
        // delete intent removes that entry.
        assertTrue(YoApplication.notificationMap.containsKey("@" + friend));
        tap(location.deleteIntent);
        assertFalse(YoApplication.notificationMap.containsKey("@" + friend));

        // A Yo with only a sound opens MainActivity, passing the sender as notif_friend.
        Intent main = tap(yoFrom(friendToken, me, "\"sound\":\"yo.mp3\"").contentIntent);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(friend, main.getStringExtra("notif_friend"));
    }
}
