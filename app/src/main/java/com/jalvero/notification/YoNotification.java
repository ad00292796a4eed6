/*
 * Builds and tracks the system notification for one incoming Yo. The constructor derives the key,
 * then update builds the Notification from the stored fields. Every tap, removal and button
 * becomes a PendingIntent broadcast to YoReceiver, and each carries the same set of extras.
 * Callers post the built notification through the public notification field and notificationId.
 * clear cancels that notification, and dismiss removes the key from YoApplication.
 */
package com.jalvero.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;

import com.jalvero.R;
import com.jalvero.application.YoApplication;
import com.jalvero.models.YoNotificationButton;

import java.util.List;

import org.json.JSONObject;

/**
 * The notification of a Yo (kept in YoApplication.notificationMap under the sender, or "@" + sender
 * for a location Yo). Its tap, its removal and its buttons are broadcasts to YoReceiver: a tap opens
 * the link in the browser, the location on the map, else the main screen; the buttons are the
 * payload's (a button with a link opens it, one without Yos back), or else Yo back, Yo back with
 * location and, for a link, open link.
 */
public class YoNotification {

    private static int lastId;
    private static int requestCode;
    public final int notificationId;
    public Notification notification;
    private final Context context;
    private final String header;
    private final String sender;
    private final String alertUrl;
    private final String location;
    private final boolean isSilent;
    private final String yoId;
    private final List<YoNotificationButton> buttons;
    private final JSONObject yoJSON;
    private final String key;

    /**
     * Synchronized, so two Yos arriving together never get the same id. Ids start at 1 and restart
     * whenever the process does.
     */
    public static synchronized int nextId() {
        return ++lastId;
    }

    public YoNotification(Context context, int notificationId, String header, String sender, String soundUrl, String alertUrl, String location, boolean isSilent, String yoId, List<YoNotificationButton> buttons, JSONObject yoJSON) {
        this.context = context;
        this.notificationId = notificationId;
        this.header = header;
        this.sender = sender;
        this.alertUrl = alertUrl;
        this.location = location;
        this.isSilent = isSilent;
        this.yoId = yoId;
        this.buttons = buttons;
        this.yoJSON = yoJSON;
        // A location Yo gets "@" before the sender's name, so a plain Yo and a location Yo from
        // sender X keep separate entries, X and @X.
        key = location == null ? sender : "@" + sender;
        update(soundUrl);
    }

    /** Takes the shown notification away; notifying it again shows it anew. */
    public void clear() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    /** Builds the notification with the sound of the latest Yo ("yo.mp3" or the other Yo sound). */
    public void update(String soundUrl) {
        // A valid URL wins, even when a location is present. Otherwise a location picks the map
        // action, and a Yo with neither gets YO_REMOVE_NOTIFICATION.
        String tap = URLUtil.isValidUrl(alertUrl) ? "YO_BROWSER_ACTIVTY"
                : location != null ? "YO_MAP_ACTIVTY" : "YO_REMOVE_NOTIFICATION";
        Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name)).setContentText(header).setTicker(header)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                .setContentIntent(broadcast(tap, alertUrl)).setDeleteIntent(broadcast("NOTIF_CLEAR", alertUrl));
        if (!isSilent) {
            // "yo.mp3" picks the yo sound; any other value, null included, picks yoyo.
            int sound = "yo.mp3".equals(soundUrl) ? R.raw.yo : R.raw.yoyo;
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + sound))
                    .setVibrate(new long[] { 500, 500 });
        }
        // The default buttons appear only when the payload gave none; payload buttons replace them
        // entirely.
        if (buttons.isEmpty()) {
            builder.addAction(0, context.getString(R.string.yo_back), broadcast("YO_BACK", alertUrl));
            builder.addAction(0, context.getString(R.string.yo_location), broadcast("YO_BACK_LOCATION", alertUrl));
            // Only null is checked here, unlike the tap, so a link that is not a valid URL still
            // gets an open-link button.
            if (alertUrl != null) {
                builder.addAction(0, context.getString(R.string.open_link), broadcast("YO_OPEN_LINK", alertUrl));
            }
        }
        for (YoNotificationButton button : buttons) {
            // A button with a link sends that link in INTENT_EXTRA_LINK, while url still carries
            // the Yo's own link.
            builder.addAction(0, button.getTitle(), button.getLink() == null ? broadcast("YO_BACK", alertUrl)
                    : broadcast("YO_OPEN_LINK", button.getLink()));
        }
        notification = builder.build();
    }

    /** Forgets the notification, so the sender's next Yo gets a new one. */
    public void dismiss() {
        // Removes by key, so a sender's plain and location notifications are forgotten separately.
        YoApplication.getInstance().removeNotification(key);
    }

    /** A broadcast to YoReceiver with the extras its actions read. */
    private PendingIntent broadcast(String action, String link) {
        // The action name is put after "android.intent.action.", and setClass makes the broadcast
        // explicit to YoReceiver.
        Intent intent = new Intent("android.intent.action." + action).setClass(context, YoReceiver.class);
        // A clear reads "friend" as the notification's key.
        intent.putExtra("friend", action.equals("NOTIF_CLEAR") ? key : sender);
        intent.putExtra("notif_friend", sender);
        intent.putExtra("key", key);
        intent.putExtra("id", notificationId);
        intent.putExtra("url", alertUrl);
        intent.putExtra("INTENT_EXTRA_IDENTIFYER", alertUrl);
        intent.putExtra("INTENT_EXTRA_LINK", link);
        intent.putExtra("yo_id", yoId);
        // yoJSON must not be null, or building any action fails here.
        intent.putExtra("json", yoJSON.toString());
        if (location != null) {
            // location must be two numbers split by ";", such as "52.1;4.3", which gives 52.1 and
            // 4.3. Any other form throws while the notification is being built.
            String[] position = location.split(";");
            intent.putExtra("latitude", Double.parseDouble(position[0]));
            intent.putExtra("longitude", Double.parseDouble(position[1]));
        }
        // Each call takes a new request code, so every PendingIntent stays distinct.
        // FLAG_UPDATE_CURRENT then never rewrites the extras of another button's or another
        // notification's intent.
        return PendingIntent.getBroadcast(context, ++requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
