/*
 * Turns incoming GCM data messages into Yo notifications or friend additions. onHandleIntent runs
 * on the IntentService worker thread, takes the "message" extra and posts it to the main looper.
 * There, processMessage parses it as JSON, drops it if it arrives within 500 ms of the last
 * handled message, and asks ApiClient to fetch the sender. Whether that fetch succeeds or fails,
 * handleYoPayload then runs: it either shows or updates a notification and acks the Yo, or stores
 * the sender as a friend and shows a toast. Notifications are tracked per sender in the static
 * YoApplication.notificationMap.
 */
package com.jalvero.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.URLUtil;

import com.b.a.a.g;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.reflect.TypeToken;
import com.jalvero.utils.JsonHelper;
import com.jalvero.application.YoApplication;
import com.jalvero.api.ApiClient;
import com.jalvero.utils.ActivityUtils;
import com.jalvero.User;
import com.jalvero.data.UserStore;
import com.jalvero.models.YoNotificationButton;
import com.jalvero.notification.YoNotification;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

    /**
     * Holds the time in milliseconds of the last message passed on to fetchSenderAndNotify. Its
     * starting value of 0 means no message has been handled yet. Because the field is static, the
     * 500 ms window is shared by every instance of the service in the process.
     */
    private static long lastHandledTime;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Empty bundles and any type other than MESSAGE_TYPE_MESSAGE are ignored, but the wake
        // lock below is still released.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String messageContent = extras.getString("message");

                // Yo received.
                Handler h = new Handler(getMainLooper());
                // The Handler is bound to the main looper, so processMessage runs on the main
                // thread even though it is posted from this worker thread.
                h.post(new MessageHandlerTask(GcmIntentService.this, messageContent));
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Handles a message posted from MessageHandlerTask on the main thread.
     * @param messageContent message string received by GCM
     */
    private void processMessage(String messageContent) {
        // A malformed JSON string throws here and is caught below. Nothing is shown in that case,
        // and lastHandledTime stays unchanged.
        try {
            // messageContent is JSON string
            final JSONObject yoJSON = new JSONObject(messageContent);
            long currTime = System.currentTimeMillis();
            long delta = currTime - lastHandledTime;
            // Example: the last message was handled at 10,000 ms. One arriving at 10,300 has a
            // delta of 300 and is skipped, and the stored time is not updated. One arriving at
            // 10,600 has a delta of 600 and goes through.
            if (lastHandledTime > 0 && delta < 500) {
                // Skip messages arriving within 500ms of the last handled one.
                return;
            }
            fetchSenderAndNotify(yoJSON);
            // The time is recorded only after the handoff, so skipped messages never extend the
            // window.
            lastHandledTime = currTime;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchSenderAndNotify(final JSONObject yoJSON) {
        // Stays an empty string when "sender" is missing or can't be read, and the fetch is still
        // made with it.
        String senderUsername = "";
        try {
            if (yoJSON.has("sender"))
                senderUsername = yoJSON.getString("sender");
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The callback keeps the parsed payload, so handleYoPayload receives the original JSON
        // whatever the fetch returns.
        ApiClient.getInstance().fetchSender(senderUsername,
                new SenderFetchCallback(this, yoJSON));
    }

    /**
     * Shows a notification for a Yo payload, or adds the sender as a friend
     * when the payload carries no yo_id.
     */
    final void handleYoPayload(JSONObject yoJSON, boolean isSilent) {
        // Payloads without "header" are ignored. "sender" and "sound" are required: if either is
        // missing, getString throws, the catch below runs, and nothing is shown.
        try {
            if (yoJSON.has("header")) {
                String header = yoJSON.getString("header");
                String sender = yoJSON.getString("sender");
                String soundUrl = yoJSON.getString("sound");
                String alertUrl = yoJSON.has("link") ? yoJSON.getString("link") : null;
                String location = yoJSON.has("location") ? yoJSON.getString("location") : null;
                // The presence of yo_id separates a regular Yo, which is shown and acked, from a
                // friend-added notice, which only stores the sender and shows a toast.
                if (yoJSON.has("yo_id")) {
                    String yoId = yoJSON.getString("yo_id");
                    YoApplication.getInstance().addLastYo(sender);
                    showNotification(header, sender, soundUrl, alertUrl, location, isSilent, yoId, parseButtons(yoJSON), yoJSON);
                    // Regular yo.
                    // Send Ack to yo.
                    ApiClient.getInstance().ackYo(yoId, new YoAckCallback(this));
                    // The match is case-sensitive; a header containing "From" also stores the
                    // sender as a friend.
                    if (header.contains("From")) {
                        addFriend(sender);
                    }
                } else {
                    // Friend added you.
                    if (yoJSON.has("sender")) {
                        String username = yoJSON.getString("sender");
                        // An empty sender name is not stored; the toast is still shown.
                        if (!"".equals(username)) {
                            addFriend(username);
                        }
                    }
                    ActivityUtils.showToast(getApplicationContext(), header);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Your own username is skipped. Any other name is inserted at index 0, so it shows at the top
     * of the list, and then written back with save.
     */
    private void addFriend(String username) {
        // Add to friends.
        if (username.equals(YoApplication.getInstance().getUsername())) {
            // noop, can't add yourself.
        } else {
            // Save to fs.
            UserStore users = UserStore.open("users");
            User user = new User(username);
            users.insert(0, user);
            users.save();
        }
    }

    /**
     * Nothing is shown unless the user is logged in. Location Yos are tracked in notificationMap
     * under the key "@" plus the sender, and plain Yos under the bare sender name. A Yo with a
     * valid link always gets a new notification and is not recorded in the map. A location Yo with
     * no "@" entry for its sender is shown and recorded. A plain Yo whose sender already has an
     * entry reuses that entry's notification. Every other case creates a new notification and puts
     * it under the bare sender key, replacing any earlier entry.
     */
    public void showNotification(String header, String sender, String soundUrl, String alertUrl, String location, boolean isSilent, String yoId, List<YoNotificationButton> buttons, JSONObject yoJSON) {
        if (YoApplication.getInstance().isLoggedIn()) {

            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // URLUtil.isValidUrl returns false for null, so Yos without a "link" move on to the
            // branches below.
            if (URLUtil.isValidUrl(alertUrl)) {
                YoNotification yo = new YoNotification(getApplicationContext(), YoNotification.nextId(), header, sender, soundUrl, alertUrl, location, isSilent, yoId, buttons, yoJSON);
                mNotificationManager.notify(yo.notificationId, yo.notification);
            } else if (location != null && !YoApplication.notificationMap.containsKey("@" + sender)) {
                // New Location because no @ yo is visible
                // Show notification and add to map with key @sender
                YoNotification yo = new YoNotification(getApplicationContext(), YoNotification.nextId(), header, sender, soundUrl, alertUrl, location, isSilent, yoId, buttons, yoJSON);
                mNotificationManager.notify(yo.notificationId, yo.notification);
                YoApplication.notificationMap.put("@" + sender, yo);
            } else if (location == null && YoApplication.notificationMap.containsKey((sender))) {
                // No Location because a normal yo is visible
                YoNotification yo = YoApplication.notificationMap.get(sender);
                // The existing notification is cleared and then updated with the new sound. It
                // keeps its notificationId, so notify replaces the visible notification instead of
                // adding a second one.
                yo.clear();
                yo.update(soundUrl);
                mNotificationManager.notify(yo.notificationId, yo.notification);
            } else {
                // All new
                YoNotification yo = new YoNotification(getApplicationContext(), YoNotification.nextId(), header, sender, soundUrl, alertUrl, location, isSilent, yoId, buttons, yoJSON);
                mNotificationManager.notify(yo.notificationId, yo.notification);
                YoApplication.notificationMap.put(sender, yo);
            }
        }
    }

    /**
     * A missing "buttons" key makes org.json's getString throw JSONException, which yields an
     * empty list; otherwise the string is parsed as a JSON list of buttons.
     */
    private List<YoNotificationButton> parseButtons(JSONObject yoJSON) {
        // The TypeToken subclass captures the generic type List<YoNotificationButton>, so the JSON
        // library knows the element type of the list.
        Type formatType = new ButtonListToken().getType();
        List<YoNotificationButton> buttons;

        try {
            String buttonsJson = yoJSON.getString("buttons");
            if (buttonsJson == null) {
                buttons = new ArrayList<YoNotificationButton>();
            } else {
                buttons = JsonHelper.getInstance().fromJson(buttonsJson, formatType);
            }
        } catch (JSONException e) {
            buttons = new ArrayList<YoNotificationButton>();
        }

        return buttons;
    }

    /**
     * Carries the raw message string from the worker thread to the main thread and calls
     * processMessage there.
     */
    static class MessageHandlerTask implements Runnable {
        private final GcmIntentService service;
        private final String messageContent;

        MessageHandlerTask(GcmIntentService service, String messageContent) {
            this.service = service;
            this.messageContent = messageContent;
        }

        @Override
        public void run() {
            service.processMessage(messageContent);
        }
    }

    /** With or without the sender's profile the Yo is handled; silent when its payload says so. */
    static class SenderFetchCallback extends g {
        private final GcmIntentService service;
        private final JSONObject yoJSON;

        SenderFetchCallback(GcmIntentService service, JSONObject yoJSON) {
            this.service = service;
            this.yoJSON = yoJSON;
        }

        @Override
        public void onSuccess(Object o, int statusCode) {
            // optBoolean returns false when "silent" is missing or not a boolean, so such Yos are
            // not silent; both callbacks ignore the response object and the status code.
            service.handleYoPayload(yoJSON, yoJSON.optBoolean("silent"));
        }

        @Override
        public void onFailure(Object o, int statusCode) {
            service.handleYoPayload(yoJSON, yoJSON.optBoolean("silent"));
        }
    }

    /**
     * The constructor passes only the label "ack" to LoggedCall.
     */
    static class YoAckCallback extends ApiClient.LoggedCall {
        YoAckCallback(GcmIntentService service) {
            super("ack");
        }
    }

    /**
     * An empty subclass whose only job is to capture the generic list type for parseButtons.
     */
    static class ButtonListToken extends TypeToken<List<YoNotificationButton>> {
    }
}
