// Stands in for com.unity3d.ads.IUnityAdsListener (Unity Ads, not served).
package com.unity3d.ads;

/** Told about the rewarded ad's state. */
public interface IUnityAdsListener {

    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}
