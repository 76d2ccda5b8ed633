// Stand-in for Google Play services' common.api PendingResult, used because no registry serves Play services.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * The result of a call to the in-process data layer. The call itself is done by the time this
 * object exists, so await() returns at once on the calling thread, while a callback is always
 * posted to the main thread, as the real service delivers it.
 */
public class PendingResult<R extends Result> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(mResult));
    }
}
