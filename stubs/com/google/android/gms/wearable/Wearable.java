// Stand-in for Google Play services' Wearable entry point, used because no registry serves Play services.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

/**
 * The APIs of the in-process data layer, and the two calls that stand for the devices: taking a
 * node out of range, and starting a clean network.
 */
public final class Wearable {
    public static final Api API = new Api("Wearable.API");
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final ChannelApi ChannelApi = new ChannelApi();

    private Wearable() {
    }

    /**
     * Takes a node out of range, or brings it back. The node listeners on the other nodes hear of
     * the changed node, and the changed node's own listeners hear of each other node in range (a
     * link breaks for both ends). Going out of range closes the node's channels.
     */
    public static void setNodeInRange(String nodeId, boolean inRange) {
        DataLayer.setNodeInRange(nodeId, inRange);
    }

    /**
     * Starts a clean network: forgets the nodes, listener services, listeners and ranges, and
     * closes every open channel without telling anyone.
     */
    public static void reset() {
        DataLayer.reset();
    }
}
