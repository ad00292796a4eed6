package com.jalvero.wear;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.jalvero.analytics.AnalyticsEvent;
import com.jalvero.api.ApiClient;
import com.jalvero.application.YoApplication;

public class DataListenerService extends WearableListenerService {

    /**
     * A newly connected watch triggers a contact sync.
     */
    @Override
    public void onPeerConnected(Node node) {
        YoApplication.getInstance().syncContacts();
    }

    /**
     * Messages on any other path are ignored.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // The watch sends the recipient (or location payload) as the raw message data
        if (messageEvent.getPath().equals("/sync")) {
            new AnalyticsEvent("YoWatchController", "WatchedSynced").send();
            YoApplication.getInstance().syncContacts();
        } else if (messageEvent.getPath().equals("/yo")) {
            // Decoded with the platform default charset, which is UTF-8 on Android, so the watch
            // must send UTF-8 bytes.
            String to = new String(messageEvent.getData());
            // Logged before the request, so it counts attempts, not successful sends.
            new AnalyticsEvent("YoWatchController", "SentYo").send();
            ApiClient.getInstance().sendYo(to, new YoSendCallback(this,to));
        } else if (messageEvent.getPath().equals("/yo_location")) {
            String link = new String(messageEvent.getData());
            new AnalyticsEvent("YoWatchController", "SentYoLocation").send();
            ApiClient.getInstance().sendYoLocation(link, new YoLocationCallback(this,link));
        }
    }
}
