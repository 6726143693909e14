// Stands in for com.google.android.gms.ads.AdRequest (Google Mobile Ads, not rebuilt).
package com.google.android.gms.ads;

/** A request for an ad; the stand-in serves only its placeholder, so it carries nothing. */
public class AdRequest {

    /** Builds an AdRequest; test devices matter only to a real ad server. */
    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
