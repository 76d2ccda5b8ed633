// Stand-in for the Wear UI support library's WearableActivity, used because no registry serves it.
// Written from its callers in this project; only the members they use, plus changeAmbient() for
// the device's part (the watch entering, updating in and leaving ambient mode).
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {
    private boolean mAmbientEnabled;
    private boolean mAmbient;

    /** Lets this activity stay on screen in ambient mode and receive the ambient callbacks. */
    public final void setAmbientEnabled() {
        mAmbientEnabled = true;
    }

    public final boolean isAmbient() {
        return mAmbient;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
    }

    /**
     * The device's part: the watch goes into (true) or out of (false) ambient mode, or, already
     * ambient, asks for an ambient update (true again). Nothing happens unless
     * setAmbientEnabled() was called. The state changes before the callback runs, as on a watch.
     */
    public void changeAmbient(boolean ambient) {
        if (!mAmbientEnabled) {
            return;
        }
        if (ambient) {
            if (mAmbient) {
                onUpdateAmbient();
            } else {
                mAmbient = true;
                onEnterAmbient(new Bundle());
            }
        } else if (mAmbient) {
            mAmbient = false;
            onExitAmbient();
        }
    }
}
