// Stand-in for Google Play services' Ads AdRequest, used because no registry serves Play services.
package com.google.android.gms.ads;

/**
 * A request for an ad. The stand-in serves the same test ad to every device, so test devices
 * change nothing.
 */
public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
