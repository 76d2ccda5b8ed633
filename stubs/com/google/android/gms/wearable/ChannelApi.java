// Stand-in for Google Play services' Wearable ChannelApi, used because no registry serves Play services.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Opens two-way byte channels to nodes in range. The target node's channel listeners get their end
 * in onChannelOpened; closing a channel tells the listeners of both nodes.
 */
public final class ChannelApi {
    ChannelApi() {
    }

    public PendingResult<OpenChannelResult> openChannel(GoogleApiClient client, String nodeId,
                                                        String path) {
        return new PendingResult<OpenChannelResult>(DataLayer.openChannel(client, nodeId, path));
    }

    public PendingResult<Status> addListener(GoogleApiClient client, ChannelListener listener) {
        return new PendingResult<Status>(DataLayer.addListener(client, listener));
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, ChannelListener listener) {
        return new PendingResult<Status>(DataLayer.removeListener(client, listener));
    }

    /**
     * closeReason is 0 for a channel closed by either end and 1 for a node going out of range.
     * Only onChannelOpened and onChannelClosed are called by this stand-in.
     */
    public interface ChannelListener {
        void onChannelOpened(Channel channel);

        void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode);

        void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode);

        void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode);
    }

    public interface OpenChannelResult extends Result {
        Channel getChannel();
    }
}
