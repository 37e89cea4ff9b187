/*
 * Serves interstitials from the single Unity Ads placement named by "interstitial_zone". Readiness
 * is queried directly from UnityAds.isReady, and showing happens on the UI thread. Lifecycle
 * events come from SDK callbacks that the core provider forwards to every sub-provider. Each
 * callback first checks that the zone matches this placement. Placement state changes become
 * loading, loaded, consumed and failed notifications, while start, finish and click become opened,
 * closed and tapped.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;

import com.dorrelio.admanager.provider.InterstitialProvider;
import com.unity3d.ads.UnityAds;

import org.json.JSONObject;

public class UnityBackfill2InterstitialProvider extends InterstitialProvider
{
    /**
     * Null until initialize reads the zone. While null, isInterstitialLoaded returns false and
     * every forwarded callback is ignored.
     */
    private String m_placement;

    public void initialize(Activity activity, JSONObject params)
    {
        logDebugSecret("initialize with: " + params.toString());
        if (params.has("interstitial_zone")) {
            try {
                // onInterstitialInitialized is reached only if getString succeeds; the zone itself
                // is not checked against the SDK.
                m_placement = params.getString("interstitial_zone");
                onInterstitialInitialized();
            } catch (Throwable t) {
                logError("error initializing: " + t.toString(), t);
            }
        } else {
            logDebug("not initialized");
        }
    }

    /**
     * Returns false when isReady throws, as well as before initialize.
     */
    public boolean isInterstitialLoaded()
    {
        boolean result = false;
        try {
            if (m_placement != null) {
                result = UnityAds.isReady(m_placement);
            }
        } catch (Throwable t) {}
        return result;
    }

    /**
     * Both the not-ready branch and any exception report onInterstitialFailedToShow, so a caller
     * always gets an answer.
     */
    public void showInterstitial(final Activity activity)
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (UnityAds.isReady(m_placement)) {
                        logDebug("show ad now");
                        UnityAds.show(activity, m_placement);
                    } else {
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

    /**
     * Readiness is only logged here; the loaded notification comes from
     * onUnityAdsPlacementStateChanged instead.
     */
    public void onUnityAdsReady(String zone)
    {
        if (zone != null & m_placement != null && zone.equals(m_placement))
        {
            logDebug("onUnityAdsReady: " + zone);
        }
    }

    public void onUnityAdsStart(String zone)
    {
        if (zone != null & m_placement != null && zone.equals(m_placement))
        {
            logDebug("onUnityAdsStart: " + zone);
            onInterstitialOpened();
        }
    }

    public void onUnityAdsFinish(String zone, UnityAds.FinishState state)
    {
        if (zone != null & m_placement != null && zone.equals(m_placement))
        {
            logDebug("onUnityAdsFinish: " + zone + ", state: " + state.toString());
            // Every finish state, whether completed, skipped or error, maps to the same close
            // event.
            onInterstitialClosed();
        }
    }

    public void onUnityAdsError(UnityAds.UnityAdsError error, String message)
    {
        // The message text is compared with the placement because this callback has no zone
        // argument; a match is only logged.
        if (message != null & m_placement != null && message.equals(m_placement))
        {
            logDebug("onUnityAdsError: " + message + ", error: " + error.toString());
        }
    }

    public void onUnityAdsClick(String zone)
    {
        if (zone != null & m_placement != null && zone.equals(m_placement))
        {
            logDebug("onUnityAdsClick: " + zone);
            onInterstitialTapped();
        }
    }

    /**
     * READY to WAITING reports consumed and then loading. Any other move into WAITING reports only
     * loading. A move to READY reports loaded, and every other new state reports a load failure.
     */
    public void onUnityAdsPlacementStateChanged(String zone, UnityAds.PlacementState oldState, UnityAds.PlacementState newState)
    {
        if (zone != null & m_placement != null && zone.equals(m_placement)) {
            logDebug("onUnityAdsPlacementStateChanged: " + zone + ", old: " + oldState + ", new: " + newState);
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

    /**
     * This returns the same id as UnityBackfill2CoreProvider.
     */
    public String getId()
    {
        return "unity_backfill2";
    }
}
