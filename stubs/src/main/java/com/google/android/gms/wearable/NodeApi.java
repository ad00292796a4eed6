/*
 * STAND-IN for Google Play services' NodeApi (not served): the nodes connected to the in-process
 * network (see Wearable), none while the client is not connected.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Its result has no getStatus, unlike the library's, which carries a Status.
 */
public class NodeApi {

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        List<Node> nodes = client.isConnected() ? new ArrayList<>(Wearable.nodes) : new ArrayList<Node>();
        return new PendingResult<>(new GetConnectedNodesResult(nodes));
    }

    public static class GetConnectedNodesResult {
        private final List<Node> nodes;

        GetConnectedNodesResult(List<Node> nodes) {
            this.nodes = nodes;
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }
}
