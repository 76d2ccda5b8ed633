// Stand-in for Google Play services' Wearable MessageEvent, used because no registry serves Play services.
package com.google.android.gms.wearable;

/**
 * A message as a listener service receives it.
 */
public interface MessageEvent {
    String getSourceNodeId();

    String getPath();

    byte[] getData();
}
