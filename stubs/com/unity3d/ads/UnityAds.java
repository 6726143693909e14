// Stands in for com.unity3d.ads.UnityAds (Unity Ads, not served): no ad is fetched or played.
package com.unity3d.ads;

import android.app.Activity;

import com.unity3d.ads.misc.Utilities;

/**
 * A rewarded ad service with one placement, "rewardedVideo". After initialize it becomes ready on
 * the main thread; show reports start, then the ad finished COMPLETED.
 */
public class UnityAds {

    private static final String PLACEMENT_ID = "rewardedVideo";

    private static IUnityAdsListener listener;
    private static boolean ready;

    /** How a shown ad ended. */
    public enum FinishState {
        COMPLETED
    }

    /** Why the service failed. */
    public enum UnityAdsError {
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener, boolean testMode) {
        listener = adsListener;
        ready = false;
        Utilities.runOnUiThread(() -> {
            ready = true;
            if (listener != null) {
                listener.onUnityAdsReady(PLACEMENT_ID);
            }
        });
    }

    public static boolean isReady() {
        return ready;
    }

    public static void show(Activity activity) {
        final IUnityAdsListener shownTo = listener;
        if (shownTo == null) {
            return;
        }
        Utilities.runOnUiThread(() -> {
            shownTo.onUnityAdsStart(PLACEMENT_ID);
            shownTo.onUnityAdsFinish(PLACEMENT_ID, FinishState.COMPLETED);
        });
    }
}
