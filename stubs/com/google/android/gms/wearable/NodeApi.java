// Stand-in for Google Play services' Wearable NodeApi, used because no registry serves Play services.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Lists the nodes in range and reports nodes coming and going.
 */
public final class NodeApi {
    NodeApi() {
    }

    /**
     * The other nodes in range; none when the client's own node is out of range, and a failure
     * when the client is not connected.
     */
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<GetConnectedNodesResult>(DataLayer.getConnectedNodes(client));
    }

    public PendingResult<Status> addListener(GoogleApiClient client, NodeListener listener) {
        return new PendingResult<Status>(DataLayer.addListener(client, listener));
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, NodeListener listener) {
        return new PendingResult<Status>(DataLayer.removeListener(client, listener));
    }

    public interface NodeListener {
        void onPeerConnected(Node peer);

        void onPeerDisconnected(Node peer);
    }

    public interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }
}
