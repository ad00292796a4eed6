/*
 * Relays messages from a paired Wear watch to the phone app. A peer connecting, or a "/sync"
 * message, starts a contact sync. "/yo" sends a Yo to the recipient named in the message data, and
 * "/yo_location" requests a location for the payload. Each request carries a callback that echoes
 * the payload back to the watch with a ",1" or ",0" suffix.
 */
package com.jalvero.wear;

import com.b.a.a.g;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.jalvero.analytics.AnalyticsEvent;
import com.jalvero.api.ApiClient;
import com.jalvero.application.YoApplication;

public class DataListenerService extends WearableListenerService {

    @Override
    public void onPeerConnected(Node node) {
        // The same contact sync that a "/sync" message starts, run whenever a peer connects.
        YoApplication.getInstance().syncContacts();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // The watch sends the recipient (or location payload) as the raw message data
        if (messageEvent.getPath().equals("/sync")) {
            new AnalyticsEvent("YoWatchController", "WatchedSynced").send();
            YoApplication.getInstance().syncContacts();
        } else if (messageEvent.getPath().equals("/yo")) {
            // Decoded with the platform default charset; empty data yields an empty recipient that
            // is still sent on.
            String to = new String(messageEvent.getData());
            new AnalyticsEvent("YoWatchController", "SentYo").send();
            // The callback keeps this exact string, so data "NAME" comes back to the watch as
            // "NAME,1" on success.
            ApiClient.getInstance().sendYo(to, "yo.mp3", null, false, null, null, new YoSendCallback(this,to));
        } else if (messageEvent.getPath().equals("/yo_location")) {
            String link = new String(messageEvent.getData());
            new AnalyticsEvent("YoWatchController", "SentYoLocation").send();
            // The payload is passed on as the link and echoed back on "/result_location".
            ApiClient.getInstance().requestLocation(link, new YoLocationCallback(this,link));
        }
    }

    /** Answers the watch on /result: "NAME,1" when the Yo went, "NAME,0" when it did not. */
    static class YoSendCallback extends g {
        private final String path;
        private final String to;

        YoSendCallback(DataListenerService service, String to) {
            // Plain Yo replies go to "/result".
            this("/result", to);
        }

        YoSendCallback(String path, String to) {
            this.path = path;
            this.to = to;
        }

        @Override
        public void onSuccess(Object o, int statusCode) {
            YoApplication.getInstance().sendToWear(path, to + ",1");
        }

        @Override
        public void onFailure(Object o, int statusCode) {
            // The response body and status code are ignored, so every failure reduces to ",0".
            YoApplication.getInstance().sendToWear(path, to + ",0");
        }
    }

    /** The same answer for a Yo with this phone's location, on /result_location. */
    static class YoLocationCallback extends YoSendCallback {
        YoLocationCallback(DataListenerService service, String to) {
            super("/result_location", to);
        }
    }
}
