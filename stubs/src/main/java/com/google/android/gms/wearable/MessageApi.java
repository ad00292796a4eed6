/*
 * STAND-IN for Google Play services' MessageApi (not served): a message to a connected node of the
 * in-process network is recorded in Wearable.sent; the test playing that node reads it there.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Sending is synchronous: a reachable message is recorded at once and the result is built before
 * returning, unlike the library's asynchronous send.
 */
public class MessageApi {

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        if (!client.isConnected()) {
            return new PendingResult<>(new SendMessageResult(new Status("CLIENT_NOT_CONNECTED")));
        }
        boolean reachable = false;
        for (Node node : Wearable.nodes) {
            reachable |= node.getId().equals(nodeId);
        }
        if (!reachable) {
            return new PendingResult<>(new SendMessageResult(new Status("TARGET_NODE_NOT_CONNECTED")));
        }
        Wearable.sent.add(nodeId + " " + path + " " + new String(data));
        return new PendingResult<>(new SendMessageResult(new Status(null)));
    }

    public static class SendMessageResult {
        private final Status status;

        SendMessageResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }
}
