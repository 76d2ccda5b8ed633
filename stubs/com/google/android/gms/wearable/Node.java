// Stand-in for Google Play services' Wearable Node, used because no registry serves Play services.
package com.google.android.gms.wearable;

/**
 * A device of the data layer. Here a node is a manifest process that declares a
 * WearableListenerService, e.g. id "com.dradevio.watchcameraremocon:watch", display name "watch".
 */
public interface Node {
    String getId();

    String getDisplayName();
}
