/*
 * STAND-IN for Google Play services' WearableListenerService (not served): the service Play services
 * calls with the node and message events of the in-process network (see Wearable).
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * onBind gives null here; the library's service returns a binder for Play services.
 */
public abstract class WearableListenerService extends Service {

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onPeerConnected(Node peer) {
    }

    /** Play services binds here; in process, Wearable calls the callbacks directly. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void attach(Context base) {
        attachBaseContext(base);
    }
}
