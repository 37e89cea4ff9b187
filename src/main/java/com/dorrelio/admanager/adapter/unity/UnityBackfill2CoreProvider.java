/*
 * Sets up the shared Unity Ads SDK and fans its callbacks out to an interstitial sub-provider and
 * a rewarded sub-provider. registerSubProviders creates and registers both sub-providers.
 * initialize hands this object to UnityCommon as the listener. Every SDK callback is then
 * forwarded to both sub-providers, interstitial first, and each one checks whether the zone is its
 * own. m_initialized records that SDK setup was started and gates consent updates.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;
import android.os.Build;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import org.json.JSONObject;

public class UnityBackfill2CoreProvider extends CoreProvider implements IUnityAdsExtendedListener
{
    private UnityBackfill2InterstitialProvider m_interstitialProvider;
    private UnityBackfill2RewardedAdProvider m_rewardedAdProvider;
    /**
     * True only once an app id was read on API 19 or later; setUserConsent is skipped while it is
     * false.
     */
    private boolean m_initialized;

    /**
     * Must run before any SDK callback arrives, because each forwarding method dereferences both
     * sub-provider fields without a null check.
     */
    public void registerSubProviders()
    {
        m_interstitialProvider = new UnityBackfill2InterstitialProvider();
        ProviderManager.getInstance().registerProvider(m_interstitialProvider);
        m_rewardedAdProvider = new UnityBackfill2RewardedAdProvider();
        ProviderManager.getInstance().registerProvider(m_rewardedAdProvider);
    }

    /**
     * Requires "app_id"; without it, or if getString throws, m_initialized stays false.
     */
    public void initialize(Activity activity, JSONObject params)
    {
        logDebugSecret("initialize with: " + params.toString());
        if (params.has("app_id")) {
            try {
                String appId = params.getString("app_id");
                if (appId != null) {
                    // KITKAT is API level 19. On lower levels the method only logs, and the SDK is
                    // never started.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        m_initialized = true;
                        UnityCommon.getInstance().initializeWithCoreProvider(activity, appId, this);
                    } else {
                        logDebug("SDK 19 required");
                    }
                }
            } catch (Throwable t) {
                logError("error initializing: " + t.toString(), t);
            }
        } else {
            logDebug("not initialized");
        }
    }

    /**
     * Both sub-providers receive every zone; filtering happens on their side.
     */
    public void onUnityAdsReady(String zone)
    {
        logDebug("onUnityAdsReady: " + zone);
        m_interstitialProvider.onUnityAdsReady(zone);
        m_rewardedAdProvider.onUnityAdsReady(zone);
    }

    public void onUnityAdsStart(String zone)
    {
        logDebug("onUnityAdsStart: " + zone);
        m_interstitialProvider.onUnityAdsStart(zone);
        m_rewardedAdProvider.onUnityAdsStart(zone);
    }

    @Override
    public void onUnityAdsFinish(String zone, UnityAds.FinishState state)
    {
        logDebug("onUnityAdsFinish: " + zone + ", state: " + state.toString());
        m_interstitialProvider.onUnityAdsFinish(zone, state);
        m_rewardedAdProvider.onUnityAdsFinish(zone, state);
    }

    /**
     * The SDK error carries no zone, so the message is forwarded in its place.
     */
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message)
    {
        logDebug("onUnityAdsError: " + message + ", error: " + error.toString());
        m_interstitialProvider.onUnityAdsError(error, message);
        m_rewardedAdProvider.onUnityAdsError(error, message);
    }

    @Override
    public void onUnityAdsClick(String zone)
    {
        logDebug("onUnityAdsClick: " + zone);
        m_interstitialProvider.onUnityAdsClick(zone);
        m_rewardedAdProvider.onUnityAdsClick(zone);
    }

    /**
     * Placement state changes drive the sub-providers' loading, loaded and consumed notifications.
     */
    @Override
    public void onUnityAdsPlacementStateChanged(String zone, UnityAds.PlacementState oldState, UnityAds.PlacementState newState)
    {
        logDebug("onUnityAdsPlacementStateChanged: " + zone + ", old: " + oldState + ", new: " + newState);
        m_interstitialProvider.onUnityAdsPlacementStateChanged(zone, oldState, newState);
        m_rewardedAdProvider.onUnityAdsPlacementStateChanged(zone, oldState, newState);
    }

    /**
     * Consent goes through UnityCommon, which is shared, so one call covers both sub-providers.
     */
    @Override
    public void setUserConsent(Activity activity, boolean isConsentGranted)
    {
        try {
            if (m_initialized) {
                UnityCommon.getInstance().setUserConsent(activity, isConsentGranted);
            }
        } catch (Throwable t) {
            logError("error in setUserConsent: " + t.toString(), t);
        }
    }

    @Override
    public String getId()
    {
        return "unity_backfill2";
    }
}
