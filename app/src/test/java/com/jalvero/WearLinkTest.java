/*
 * Exercises the phone side of the watch link: a connected watch node receives the friend list, a
 * sync request resends it, and /yo and /yo_location messages make the phone send a Yo and report
 * success as 1 or 0. The messages the phone sends are queued in Wearable.sent, which sent() drains
 * one at a time; nothing is sent to a watch unless the companion app package is installed.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.wearable.Wearable;
import com.jalvero.application.YoApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The phone's watch link, through wear.DataListenerService and YoApplication.sendToWear. */
@RunWith(RobolectricTestRunner.class)
public class WearLinkTest extends YoTestBase {

    @After
    public void resetWearable() {
        // Clears Wearable's static state so queued messages don't carry over into the next test.
        Wearable.reset();
    }

    /** The next message the phone sent to a watch (it sends on its own thread). */
    static String sent() throws Exception {
        // Polling through await also idles the main looper, letting the phone's callbacks run
        // before the message appears in the queue.
        await(() -> !Wearable.sent.isEmpty());
        return Wearable.sent.poll();
    }

    @Test
    public void watchGetsFriendsAndYoResultsOnlyWithTheCompanionApp() throws Exception {
        final YoApplication app = YoApplication.getInstance();
        // The client must be connected before nodes or messages are simulated, or the phone has
        // nothing to send through.
        await(() -> app.googleApiClient.isConnected());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.5);
        here.setLongitude(2.25);
        here.setTime(1);
        // This last-known GPS fix is what /yo_location later sends, as the string 48.5;2.25.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        app.connectLocation();
        String friend = signUp(newName(), "1").getUsername();
        final String me = logIn(newName());
        // The contacts message lists these names comma-separated with a trailing comma, e.g. the
        // friend's name, then B, then a comma.
        app.saveStringList("users", new ArrayList<String>(Arrays.asList(friend, "B")));

        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.google.android.wearable.app";
        shadowOf(app.getPackageManager()).installPackage(companion);
        Wearable.connectNode(app, "watch");
        assertEquals("watch /contacts " + friend + ",B,", sent());
        Wearable.deliver(app, "/sync", "");
        assertEquals("watch /contacts " + friend + ",B,", sent());

        Wearable.deliver(app, "/yo", friend);
        // The result carries the name and 1 for a delivered Yo; a name with no account below gives
        // 0.
        assertEquals("watch /result " + friend + ",1", sent());
        assertEquals(me, lastMessage(friend).getString("sender"));
        String nobody = newName();
        Wearable.deliver(app, "/yo", nobody);
        assertEquals("watch /result " + nobody + ",0", sent());

        Wearable.deliver(app, "/yo_location", friend);
        assertEquals("watch /result_location " + friend + ",1", sent());
        assertEquals("48.5;2.25", lastMessage(friend).getString("location"));

        // without the companion app a new watch and a sync request get nothing
        shadowOf(app.getPackageManager()).removePackage(companion.packageName);
        Wearable.connectNode(app, "watch2");
        Wearable.deliver(app, "/sync", "");
        // Waits 500 ms; null shows that neither the new node nor the sync request produced a
        // message.
        assertNull(Wearable.sent.poll(500, TimeUnit.MILLISECONDS));
    }
}
