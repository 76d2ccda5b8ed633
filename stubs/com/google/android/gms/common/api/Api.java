// Stand-in for Google Play services' common.api Api, used because no registry serves Play services.
package com.google.android.gms.common.api;

/**
 * Names an API that a GoogleApiClient is built with, e.g. Wearable.API.
 */
public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
