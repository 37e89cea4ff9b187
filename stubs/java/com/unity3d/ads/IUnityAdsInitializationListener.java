// Stand-in for Unity Ads 3.x (com.unity3d.ads:unity-ads): called members only.
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();
    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
