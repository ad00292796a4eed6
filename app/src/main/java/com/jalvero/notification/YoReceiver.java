/*
 * Handles broadcast intents fired from Yo notifications, choosing a branch by the intent's action
 * string. The clear action removes the tracked notification. The two reply actions call ApiClient
 * to send a Yo or to request a location, then cancel the notification. The open actions start the
 * browser, map or main screen, or an external link, as new-task activities; the browser and map
 * branches also send an "OpenedYo" analytics event. cancelNotification cancels the system
 * notification by id and dismisses the matching entry in YoApplication.notificationMap by key.
 */
package com.jalvero.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvero.activities.LocationActivity;
import com.jalvero.activities.MainActivity;
import com.jalvero.activities.YoBrowserActivity;
import com.jalvero.application.YoApplication;
import com.jalvero.api.ApiClient;
import com.jalvero.analytics.AnalyticsEvent;
import com.jalvero.utils.LinkIntents;

/**
 * Handles user actions coming from Yo notifications.
 */

public class YoReceiver extends BroadcastReceiver {

    /**
     * Set again at the start of every onReceive; the link branch uses it to start its activity.
     */
    Context context;

    @Override
    public void onReceive(Context context, Intent recvIntent) {
        this.context = context;
        if (recvIntent != null) {
            String action = recvIntent.getAction();

            // This is a prefix match, so any action that starts with this string is handled here;
            // every other branch needs an exact match.
            if (action.startsWith("android.intent.action.NOTIF_CLEAR")) {
                if (recvIntent.hasExtra("friend")) {

                    String identifier = recvIntent.getStringExtra("friend");
                    YoApplication.getInstance().removeNotification(identifier);
                }
            } else if (action.equals("android.intent.action.YO_BACK")) {
                String username = recvIntent.getStringExtra("friend");
                String identifier = recvIntent.getStringExtra("key");
                // A missing "id" defaults to 0, and that value is passed on to cancel.
                int notificationId = recvIntent.getIntExtra("id", 0);
                // The alert URL comes from the extra keyed INTENT_EXTRA_IDENTIFYER. It is passed
                // to sendYo together with the fixed sound "yo.mp3".
                String alertUrl = recvIntent.getStringExtra("INTENT_EXTRA_IDENTIFYER");
                // send a Yo.
                ApiClient.getInstance().sendYo(username, "yo.mp3", null, false, null, alertUrl, new YoBackCallback(this));
                // The notification is cancelled as soon as sendYo returns, no matter what its
                // callback later reports.
                cancelNotification(identifier, notificationId);
            } else if (action.equals("android.intent.action.YO_BACK_LOCATION")) {
                String username = recvIntent.getStringExtra("friend");
                String identifier = recvIntent.getStringExtra("key");
                int notificationId = recvIntent.getIntExtra("id", 0);

                // Requests the sender's location instead of sending a plain Yo, then cancels the
                // notification in the same way.
                ApiClient.getInstance().requestLocation(username, new YoLocationCallback(this));
                cancelNotification(identifier, notificationId);

            } else if (action.equals("android.intent.action.YO_BROWSER_ACTIVTY")) {
                String alertUrl = recvIntent.getStringExtra("url");
                String sender = recvIntent.getStringExtra("friend");
                String yo_id = recvIntent.getStringExtra("yo_id");
                String json = recvIntent.getStringExtra("json");
                Intent browserIntent = new Intent(context, YoBrowserActivity.class);
                browserIntent.putExtra("url", alertUrl);
                browserIntent.putExtra("friend", sender);
                browserIntent.putExtra("yo_id", yo_id);
                browserIntent.putExtra("json", json);
                // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                // Activity. CLEAR_TOP together with SINGLE_TOP reuses a YoBrowserActivity already
                // at the top of the stack, which then gets the intent through onNewIntent, instead
                // of stacking a new one.
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                context.startActivity(browserIntent);
                // Any analytics failure is swallowed, so it cannot affect the activity that has
                // already started.
                try {
                    AnalyticsEvent event = new AnalyticsEvent("YOMainController", "OpenedYo");
                    event.setJson(json);
                    event.send();
                } catch (Exception e) {
                    // its ok
                }

            } else if (action.equals("android.intent.action.YO_MAP_ACTIVTY")) {
                String sender = recvIntent.getStringExtra("friend");
                // Missing coordinates default to 0.0.
                double lat = recvIntent.getDoubleExtra("latitude", 0);
                double lng = recvIntent.getDoubleExtra("longitude", 0);
                String json = recvIntent.getStringExtra("json");

                Intent mapIntent = new Intent(context, LocationActivity.class);
                mapIntent.putExtra("friend", sender);
                mapIntent.putExtra("latitude", lat);
                mapIntent.putExtra("longitude", lng);
                mapIntent.putExtra("json", json);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(mapIntent);

                try {
                    AnalyticsEvent event = new AnalyticsEvent("YOMainController", "OpenedYo");
                    event.setJson(json);
                    event.send();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (action.equals("android.intent.action.YO_REMOVE_NOTIFICATION")) {
                String notif_friend = recvIntent.getStringExtra("notif_friend");
                Intent i = new Intent(context, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("notif_friend", notif_friend);
                // EXTRA_BUTTONS is forwarded only when it is present. SENDER_TEXT is always set,
                // and falls back to an empty string, so MainActivity can rely on the key being
                // there.
                if (recvIntent.getExtras().containsKey("EXTRA_BUTTONS")) {
                    i.putExtra("EXTRA_BUTTONS", recvIntent.getExtras().getString("EXTRA_BUTTONS"));
                }
                if (recvIntent.getExtras().containsKey("SENDER_TEXT")) {
                    i.putExtra("SENDER_TEXT", recvIntent.getExtras().getString("SENDER_TEXT"));
                } else {
                    i.putExtra("SENDER_TEXT", "");
                }
                context.startActivity(i);

            } else if (action.equals("android.intent.action.YO_OPEN_LINK")) {
                String alertUrl = recvIntent.getStringExtra("INTENT_EXTRA_LINK");
                // If there is no link, nothing is started and the notification stays visible.
                if (alertUrl != null) {
                    Intent browserIntent = LinkIntents.createIntent(alertUrl);
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    this.context.startActivity(browserIntent);
                    cancelNotification(recvIntent.getStringExtra("key"), recvIntent.getIntExtra("id", 0));
                }
            }
        }
    }

    /**
     * The system notification is cancelled first. If the key is not in notificationMap, get
     * returns null and the dismiss call throws; the catch below then logs it, and the cancel has
     * already taken effect.
     */
    private void cancelNotification(String key, int id) {
        //Cancel Notification
        try {
            NotificationManager mNotificationManager = (NotificationManager) YoApplication.getInstance()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(id);
            YoApplication.notificationMap.get(key).dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The constructor passes only the label "Yo back" to LoggedCall.
     */
    static class YoBackCallback extends ApiClient.LoggedCall {
        YoBackCallback(YoReceiver receiver) {
            super("Yo back");
        }
    }

    /**
     * The constructor passes only the label "Yo back with location" to LoggedCall.
     */
    static class YoLocationCallback extends ApiClient.LoggedCall {
        YoLocationCallback(YoReceiver receiver) {
            super("Yo back with location");
        }
    }
}
