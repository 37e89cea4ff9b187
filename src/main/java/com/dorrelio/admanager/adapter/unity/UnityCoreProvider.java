/*
 * Connects the Unity Ads SDK to the ad manager's provider framework. It creates and registers one
 * interstitial and one rewarded sub-provider, starts the SDK with an app id taken from the
 * provider keys, and receives every SDK listener callback. Each callback is logged and then passed
 * unchanged to both sub-providers, and each sub-provider ignores events for placements other than
 * its own. registerSubProviders has to run before any callback arrives, because the handlers use
 * both sub-provider fields without a null check.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;
import android.os.Build;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import org.json.JSONObject;

public class UnityCoreProvider extends CoreProvider implements IUnityAdsExtendedListener {
	/**
	 * Set once SDK initialization is requested, and never cleared; setUserConsent does nothing
	 * until it is true.
	 */
	private boolean m_initialized;
	/**
	 * Both sub-provider fields are assigned only in registerSubProviders; a callback arriving
	 * earlier would throw a NullPointerException.
	 */
	private UnityInterstitialProvider m_interstitialProvider;
	private UnityRewardedAdProvider m_rewardedAdProvider;

	@Override
	public String getId() {
		return "unity";
	}

	@Override
	public void registerSubProviders() {
		m_interstitialProvider = new UnityInterstitialProvider();
		ProviderManager.getInstance().registerProvider(m_interstitialProvider);

		m_rewardedAdProvider = new UnityRewardedAdProvider();
		ProviderManager.getInstance().registerProvider(m_rewardedAdProvider);
	}

	@Override
	public void initialize(Activity activity, JSONObject providerKeys) {
		logDebugSecret("initialize with: " + providerKeys.toString());
		// Without an "app_id" key the SDK is never started, so later consent calls are ignored.
		if (providerKeys.has("app_id")) {
			try {
				String appId = providerKeys.getString("app_id");
				if (appId != null) {
					// requires api >= 19
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// The flag is set before the call below, so it stays true even if
						// initializeWithCoreProvider throws and the catch only logs the error.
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

	@Override
	public void setUserConsent(Activity activity, boolean hasConsent) {
		try {
			// Consent given before a successful initialize is dropped rather than stored for
			// later.
			if (m_initialized) {
				UnityCommon.getInstance().setUserConsent(activity, hasConsent);
			}
		} catch (Throwable t) {
			logError("error in setUserConsent: " + t.toString(), t);
		}
	}

	/*

	IUnityAdsListener handler

	*/

	@Override
	public void onUnityAdsReady(String placementId) {
		logDebug("onUnityAdsReady: " + placementId);
		// Every event goes to both sub-providers in the same order, interstitial first; each one
		// filters by its own placement id.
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
	public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
		logDebug("onUnityAdsFinish: " + placementId + ", state: " + result.toString());
		m_interstitialProvider.onUnityAdsFinish(placementId,result);
		m_rewardedAdProvider.onUnityAdsFinish(placementId,result);
	}

	@Override
	public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
		logDebug("onUnityAdsError: " + message + ", error: " + error.toString());
		m_interstitialProvider.onUnityAdsError(error,message);
		m_rewardedAdProvider.onUnityAdsError(error,message);
	}

	@Override
	public void onUnityAdsClick(String placementId) {
		logDebug("onUnityAdsClick: " + placementId);
		m_interstitialProvider.onUnityAdsClick(placementId);
		m_rewardedAdProvider.onUnityAdsClick(placementId);
	}

	@Override
	public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
		logDebug("onUnityAdsPlacementStateChanged: " + placementId + ", old: " + oldState + ", new: " + newState);
		m_interstitialProvider.onUnityAdsPlacementStateChanged(placementId,oldState,newState);
		m_rewardedAdProvider.onUnityAdsPlacementStateChanged(placementId,oldState,newState);
	}

}
