/*
 * Turns Unity Ads events for one interstitial placement into InterstitialProvider lifecycle
 * callbacks. initialize reads the placement id from the "interstitial_zone" key. Until then the id
 * is null, so every event handler ignores its input and isInterstitialLoaded returns false. The
 * core provider forwards events for all placements, so each handler first compares the incoming id
 * with its own. Showing runs on the UI thread, and any failure there is reported through
 * onInterstitialFailedToShow.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;

import com.dorrelio.admanager.provider.InterstitialProvider;
import com.unity3d.ads.UnityAds;

import org.json.JSONObject;

public class UnityInterstitialProvider extends InterstitialProvider {
	/**
	 * Null until initialize reads "interstitial_zone"; each handler below checks it before
	 * comparing.
	 */
	private String m_placement;

	@Override
	public String getId() {
		return "unity";
	}

	@Override
	public void initialize(Activity activity, JSONObject providerKeys) {
		logDebugSecret("initialize with: " + providerKeys.toString());
		if (providerKeys.has("interstitial_zone")) {
			try {
				m_placement = providerKeys.getString("interstitial_zone");
				// Reached only if getString did not throw, so the initialized callback always
				// comes with a stored placement.
				onInterstitialInitialized();
			} catch (Throwable t) {
				logError("error initializing: " + t.toString(), t);
			}
		} else {
			logDebug("not initialized");
		}
	}

	@Override
	public boolean isInterstitialLoaded() {
		boolean retval = false;
		try {
			if (m_placement != null) {
				retval = UnityAds.isReady(m_placement);
			}
		} catch (Throwable t) {}
		return retval;
	}

	@Override
	public void showInterstitial(final Activity activity) {

		activity.runOnUiThread(new Runnable() {
			public void run() {

				try {
					// Readiness is checked again on the UI thread rather than relying on an
					// earlier isInterstitialLoaded result. A placement that is not ready and an
					// exception both end in onInterstitialFailedToShow.
					if (UnityAds.isReady(m_placement)) {
						// show ad
						logDebug("show ad now");
						UnityAds.show(activity, m_placement);
					} else {
						// ad not available
						logDebug("no ad available for '" + m_placement + "'");
						onInterstitialFailedToShow();
					}
				} catch (Throwable t) {
					logError("error in showInterstitial: " + t.toString(), t);
					onInterstitialFailedToShow();
				}
			}
		});
	}

	/*

	IUnityAdsListener handler

	*/

	public void onUnityAdsReady(String placementId) {
		// Both operands are plain null tests, so the non-short-circuit & gives the same result as
		// &&.
		if ((placementId != null) & (m_placement != null)) {
			if (placementId.equals(m_placement)) {
				logDebug("onUnityAdsReady: " + placementId);
			}
		}
	}

	public void onUnityAdsStart(String placementId) {
		if ((placementId != null) & (m_placement != null)) {
			if (placementId.equals(m_placement)) {
				logDebug("onUnityAdsStart: " + placementId);
				onInterstitialOpened();
			}
		}
	}

	public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
		if ((placementId != null) & (m_placement != null)) {
			if (placementId.equals(m_placement)) {
				logDebug("onUnityAdsFinish: " + placementId + ", state: " + result.toString());
				// Every finish state, whether completed, skipped or error, is reported as a close.
				onInterstitialClosed();
			}
		}
	}

	public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
		// Compares the error message text with the placement. Errors are only logged and fire no
		// lifecycle callback.
		if ((message != null) & (m_placement != null)) {
			if (message.equals(m_placement)) {
				logDebug("onUnityAdsError: " + message + ", error: " + error.toString());
			}
		}
	}

	public void onUnityAdsClick(String placementId) {
		if ((placementId != null) & (m_placement != null)) {
			if (placementId.equals(m_placement)) {
				logDebug("onUnityAdsClick: " + placementId);
				onInterstitialTapped();
			}
		}
	}

	public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
		if ((placementId != null) & (m_placement != null)) {
			if (placementId.equals(m_placement)) {
				logDebug("onUnityAdsPlacementStateChanged: " + placementId + ", old: " + oldState + ", new: " + newState);
				// READY to WAITING reports consumed and then loading, while NOT_AVAILABLE to
				// WAITING reports only loading. Any other new state, such as NO_FILL or DISABLED,
				// counts as a failed load.
				if (newState == UnityAds.PlacementState.WAITING) {
					if (oldState == UnityAds.PlacementState.READY) {
						onInterstitialConsumed();
					}
					onInterstitialLoading();
				} else if (newState == UnityAds.PlacementState.READY) {
					onInterstitialLoaded();
				} else {
					onInterstitialFailedToLoad();
				}
			}
		}
	}

}
