// Stand-in for Google Play services' Ads AdListener, used because no registry serves Play services.
package com.google.android.gms.ads;

/**
 * Hears an ad's life; every method does nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
