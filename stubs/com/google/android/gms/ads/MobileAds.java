// Stands in for com.google.android.gms.ads.MobileAds (Google Mobile Ads, not rebuilt).
package com.google.android.gms.ads;

import android.content.Context;

/** Ad set-up; the stand-in needs none. */
public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
