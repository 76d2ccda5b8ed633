// Stand-in for Google Play services' ResultCallback, used because no registry serves Play services.
package com.google.android.gms.common.api;

/**
 * Receives the result of a PendingResult on the main thread.
 */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
