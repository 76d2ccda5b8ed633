// Stand-in for Google Play services' WearableListenerService, used because no registry serves Play services.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Receives the messages sent to its node. The data layer makes one instance per node on the main
 * thread and calls onMessageReceived there.
 */
public abstract class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    /**
     * Gives an instance made by the data layer its base context, then creates it.
     */
    final void attachToDataLayer(Context base) {
        attachBaseContext(base);
        onCreate();
    }
}
