// Stands in for com.unity3d.ads.misc.Utilities (Unity Ads, not served).
package com.unity3d.ads.misc;

import android.os.Handler;
import android.os.Looper;

/** Main-thread helper. */
public class Utilities {

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
