// Stand-in for Google Play services' Ads InterstitialAd, used because no registry serves Play services.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad without a network: loadAd() loads at once, and show() opens and closes at once,
 * telling the listener each step. A shown ad is used up, so isLoaded() is false after show().
 */
public final class InterstitialAd {
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (mAdUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set before loadAd is called.");
        }
        mLoaded = true;
        if (mAdListener != null) {
            mAdListener.onAdLoaded();
        }
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        AdListener listener = mAdListener;
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
