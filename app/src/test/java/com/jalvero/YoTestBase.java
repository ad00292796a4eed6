/*
 * Adds server-side helpers to ServerTestBase for tests of the v2 jobs. rpc calls the v2 API over
 * HTTP with a bearer token. lastMessage reads the newest GCM payload from the outbox the server
 * recorded. deliver feeds such a payload through the app's receiver and GcmIntentService. A test
 * typically passes lastMessage's result to deliver and then checks acked on the server or
 * notifications on the device; later() spaces out two deliveries.
 */
package com.jalvero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalvero.gcm.GcmIntentService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

/** Helpers of the v2 jobs' tests: the v2 API as another user, and GCM messages as the phone gets them. */
public abstract class YoTestBase extends ServerTestBase {

    /** Signs a user up and logs the app in as v1 does (the v2 token follows). */
    static String logIn(String name) throws Exception {
        signUp(name, "1");
        com.jalvero.application.YoApplication.getInstance().saveUserName(name);
        return name;
    }

    /** Calls the v2 API (POST /rpc/method) with that session token; answers the response body. */
    static String rpc(String method, String token, String json) throws Exception {
        // The method name is appended directly to the api_url string, for example api_url followed
        // by get_contacts.
        String url = RuntimeEnvironment.getApplication().getString(R.string.api_url) + method;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "application/json");
        // Enabling output makes HttpURLConnection send a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes("UTF-8"));
        }
        // A status of 400 or above reads the error stream, so the error body is returned instead
        // of getInputStream throwing. The "\\A" delimiter makes the whole body one token, and an
        // empty body makes next() throw NoSuchElementException.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The newest GCM message ("message" JSON) the server recorded for the user, null when none. */
    static JSONObject lastMessage(String to) throws Exception {
        JSONArray outbox = outbox(to);
        // Walks from the end so the newest "gcm" entry wins; entries of other types are skipped.
        for (int i = outbox.length() - 1; i >= 0; i--) {
            if ("gcm".equals(outbox.getJSONObject(i).getString("type"))) {
                // The message is stored as a JSON string inside data and is parsed a second time
                // here.
                return new JSONObject(outbox.getJSONObject(i).getJSONObject("data").getString("message"));
            }
        }
        return null;
    }

    /** Delivers a GCM message as the platform would: the receive broadcast, then the service it starts,
     * which hands the message to the main thread. */
    static void deliver(JSONObject message) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message.toString()));
        // Idling runs the receiver, which is expected to start the service that is fetched next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric does not run started services by itself, so the service is built and sent
        // one start command here.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        // The service's worker has posted the message to the main thread once it lets the wake lock go.
        await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the server has the Yo as received (read with the master key). */
    static boolean acked(String yoId) throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.parse_server_url) + "classes/Yo/" + yoId;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "yo-app");
        connection.setRequestProperty("X-Parse-Master-Key", "yo-master-key");
        try (InputStream in = connection.getInputStream()) {
            // A Yo without an acked field reads as false.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).optBoolean("acked");
        }
    }

    /** Past the 500 ms in which a second GCM message is dropped (the service reads the wall clock). */
    static void later() throws InterruptedException {
        // 600 ms of real time clears the 500 ms window with 100 ms to spare.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }
}
