// Stands in for com.google.android.gms.ads.AdListener (Google Mobile Ads, not rebuilt).
package com.google.android.gms.ads;

/** Told about an AdView's ad; every method does nothing unless overridden. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
