// Stand-in for Google Play services' Wearable MessageApi, used because no registry serves Play services.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Sends a message to the listener service of a node in range.
 */
public final class MessageApi {
    MessageApi() {
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
                                                        String path, byte[] data) {
        return new PendingResult<SendMessageResult>(DataLayer.sendMessage(client, nodeId, path, data));
    }

    public interface SendMessageResult extends Result {
    }
}
