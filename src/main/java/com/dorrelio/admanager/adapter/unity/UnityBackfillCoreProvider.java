/*
 * Brings up the Unity Ads SDK for the unity_backfill network and fans its events out to one
 * interstitial and one rewarded sub-provider. registerSubProviders creates both and registers them
 * with ProviderManager. initialize hands the app_id and this object to the shared UnityCommon,
 * which relays SDK events back here. Each callback is logged, then passed first to the
 * interstitial provider and then to the rewarded one, and each of them filters by its own
 * placement id.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;
import android.os.Build;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import org.json.JSONObject;

public class UnityBackfillCoreProvider extends CoreProvider implements IUnityAdsExtendedListener {

    /**
     * Set to true just before UnityCommon initialization is requested, even if that request then
     * fails; only setUserConsent reads it.
     */
    private boolean m_initialized;
    /**
     * Both sub-provider fields are set only in registerSubProviders, so that method must run
     * before any SDK event arrives, because every forwarding method dereferences them.
     */
    private UnityBackfillInterstitialProvider m_interstitialProvider;
    private UnityBackfillRewardedAdProvider m_rewardedAdProvider;

    @Override
    public void registerSubProviders() {
        m_interstitialProvider = new UnityBackfillInterstitialProvider();
        ProviderManager.getInstance().registerProvider(m_interstitialProvider);

        m_rewardedAdProvider = new UnityBackfillRewardedAdProvider();
        ProviderManager.getInstance().registerProvider(m_rewardedAdProvider);
    }

    @Override
    public void initialize(Activity activity, JSONObject keys) {
        logDebugSecret("initialize with: " + keys.toString());
        // A missing app_id only logs, and a failure while reading it is caught and logged; in both
        // cases m_initialized stays false.
        if(keys.has("app_id")) {
            try {
                String appId = keys.getString("app_id");
                if(appId != null) {
                    // Below API 19 (KITKAT) the SDK is not initialized and m_initialized stays
                    // false, so later consent changes are ignored.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        m_initialized = true;
                        UnityCommon.getInstance().initializeWithCoreProvider(activity, appId, this);
                    }
                    else {
                        logDebug("SDK 19 required");
                    }
                }
            }
            catch (Throwable err) {
                logError("error initializing: " + err.toString(), err);
            }
        }
        else {
            logDebug("not initialized");
        }
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        logDebug("onUnityAdsReady: " + placementId);
        // Both sub-providers get every event, and their placement checks decide which one reacts;
        // if both zones held the same id, both would react.
        m_interstitialProvider.onUnityAdsReady(placementId);
        m_rewardedAdProvider.onUnityAdsReady(placementId);
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        logDebug("onUnityAdsStart: " + placementId);
        m_interstitialProvider.onUnityAdsStart(placementId);
        m_rewardedAdProvider.onUnityAdsStart(placementId);
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        // finishState is dereferenced for the log before forwarding, so a null state throws here
        // before either provider sees the event.
        logDebug("onUnityAdsFinish: " + placementId + ", state: " + finishState.toString());
        m_interstitialProvider.onUnityAdsFinish(placementId, finishState);
        m_rewardedAdProvider.onUnityAdsFinish(placementId, finishState);
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        logDebug("onUnityAdsError: " + message + ", error: " + error.toString());
        m_interstitialProvider.onUnityAdsError(error, message);
        m_rewardedAdProvider.onUnityAdsError(error, message);
    }

    public void onUnityAdsClick(String placementId) {
        logDebug("onUnityAdsClick: " + placementId);
        m_interstitialProvider.onUnityAdsClick(placementId);
        m_rewardedAdProvider.onUnityAdsClick(placementId);
    }

    public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldPlacementState, UnityAds.PlacementState newPlacementState) {
        logDebug("onUnityAdsPlacementStateChanged: " + placementId + ", old: " + oldPlacementState + ", new: " + newPlacementState);
        m_interstitialProvider.onUnityAdsPlacementStateChanged(placementId, oldPlacementState, newPlacementState);
        m_rewardedAdProvider.onUnityAdsPlacementStateChanged(placementId, oldPlacementState, newPlacementState);
    }

    @Override
    public void setUserConsent(Activity activity, boolean hasUserConsent) {
        try {
            // Consent is forwarded only after initialize has reached UnityCommon, which in turn
            // writes it only when the value changes.
            if(m_initialized) {
                UnityCommon.getInstance().setUserConsent(activity, hasUserConsent);
            }
        }
        catch(Throwable err) {
            logError("error in setUserConsent: " + err.toString(), err);
        }
    }

    @Override
    public String getId() {
        return "unity_backfill";
    }
}
