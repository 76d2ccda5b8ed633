// Stand-in for Google Play services' common ConnectionResult, used because no registry serves Play services.
package com.google.android.gms.common;

/**
 * The outcome of connecting a GoogleApiClient. Error code 0 means success.
 */
public class ConnectionResult {
    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
