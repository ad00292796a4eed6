/*
 * STAND-IN for Google Play services' Wearable API (Play services is a host program on the device;
 * it is not served). An in-process "network" replaces the link between phone and watch; a test
 * plays the other device:
 * - connectNode(context, id) connects a node; this app's listener services get onPeerConnected.
 * - what the app sends to a connected node is recorded in `sent` as "nodeId path data".
 * - deliver(context, path, data) is a message from the other device: a MessageEvent handed to this
 *   app's WearableListenerService(s), found as Play services finds them, by the BIND_LISTENER
 *   intent filter in the manifest.
 * - reset() disconnects every node and forgets what was sent (state is static; tests reset it).
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Nodes and sent messages live in static fields, and this app's listener services are called
 * directly, as fresh instances created for each event and destroyed after one callback on the
 * caller's thread; Play services instead binds its listener services and calls them on a
 * background thread.
 */
public final class Wearable {

    public static final Object API = "Wearable.API";
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();

    static final List<Node> nodes = new CopyOnWriteArrayList<>();
    /** Messages the app sent, oldest first, as "nodeId path data". */
    public static final BlockingQueue<String> sent = new LinkedBlockingQueue<>();

    private Wearable() {
    }

    public static void connectNode(Context context, String id) {
        Node node = new Node(id);
        nodes.add(node);
        for (WearableListenerService service : listeners(context)) {
            service.onPeerConnected(node);
            service.onDestroy();
        }
    }

    public static void deliver(Context context, String path, String data) {
        for (WearableListenerService service : listeners(context)) {
            service.onMessageReceived(new MessageEvent(path, data.getBytes()));
            service.onDestroy();
        }
    }

    public static void reset() {
        nodes.clear();
        sent.clear();
    }

    /** Creates this app's listener services, attached to the application. */
    private static List<WearableListenerService> listeners(Context context) {
        Intent bind = new Intent("com.google.android.gms.wearable.BIND_LISTENER").setPackage(context.getPackageName());
        List<WearableListenerService> services = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(bind, 0)) {
            try {
                WearableListenerService service = (WearableListenerService) Class.forName(info.serviceInfo.name).newInstance();
                service.attach(context.getApplicationContext());
                service.onCreate();
                services.add(service);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return services;
    }
}
