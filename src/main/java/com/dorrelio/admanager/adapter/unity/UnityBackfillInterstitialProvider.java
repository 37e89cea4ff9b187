/*
 * Maps one Unity Ads placement, read from the interstitial_zone key, onto the interstitial
 * provider contract under the id unity_backfill. The load check and show call query UnityAds by
 * that placement. UnityBackfillCoreProvider forwards every SDK event to the public onUnityAds
 * methods, which act only on events for the stored placement. They turn starts, clicks, finishes
 * and placement-state changes into the base class's interstitial callbacks.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;

import com.dorrelio.admanager.provider.InterstitialProvider;
import com.unity3d.ads.UnityAds;

import org.json.JSONObject;

public class UnityBackfillInterstitialProvider extends InterstitialProvider {

    /**
     * Null until initialize succeeds; while it is null, the load check is false and all event
     * handlers are no-ops.
     */
    private String m_placement;

    @Override
    public void initialize(Activity activity, JSONObject keys) {
        logDebugSecret("initialize with: " + keys.toString());
        // Without interstitial_zone, onInterstitialInitialized is never reported and the provider
        // stays unusable; a failure while reading the key is only logged.
        if(keys.has("interstitial_zone")) {
            try {
                m_placement = keys.getString("interstitial_zone");
                onInterstitialInitialized();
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
    public boolean isInterstitialLoaded() {
        boolean loaded = false;
        // Any throwable from UnityAds.isReady is swallowed and reads as not loaded.
        try {
            if(m_placement != null) {
                loaded = UnityAds.isReady(m_placement);
            }
        }
        catch(Throwable err) {

        }
        return loaded;
    }

    @Override
    public void showInterstitial(final Activity activity) {
        // The show logic runs on the UI thread; if the placement is not ready or anything throws,
        // onInterstitialFailedToShow is reported instead of showing.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    if(UnityAds.isReady(m_placement)) {
                        logDebug("show ad now");
                        UnityAds.show(activity, m_placement);
                    }
                    else {
                        logDebug("no ad available for '" + m_placement + "'");
                        onInterstitialFailedToShow();
                    }
                }
                catch(Throwable err) {
                    logError("error in showInterstitial: " + err.toString(), err);
                    onInterstitialFailedToShow();
                }
            }
        };
        activity.runOnUiThread(run);
    }

    public void onUnityAdsReady(String placementId) {
        // Exact string match against the stored placement; a null id or an unset placement skips
        // the event.
        if((placementId != null) & (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsReady: " + placementId);
        }
    }

    public void onUnityAdsStart(String placementId) {
        if((placementId != null) & (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsStart: " + placementId);
            onInterstitialOpened();
        }
    }

    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        // Every finish state counts as a close; the state is used only in the log, and a null
        // state would throw there.
        if((placementId != null) & (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsFinish: " + placementId + ", state: " + finishState.toString());
            onInterstitialClosed();
        }
    }

    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        // This compares the message text, rather than a placement id, with the stored placement,
        // so the error is logged only when the two strings are equal.
        if((message != null) & (m_placement != null) && message.equals(m_placement)) {
            logDebug("onUnityAdsError: " + message + ", error: " + error.toString());
        }
    }

    public void onUnityAdsClick(String placementId) {
        if((placementId != null) & (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsClick: " + placementId);
            onInterstitialTapped();
        }
    }

    public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldPlacementState, UnityAds.PlacementState newPlacementState) {
        if((placementId != null) & (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsPlacementStateChanged: " + placementId + ", old: " + oldPlacementState + ", new: " + newPlacementState);
            // Example: READY to WAITING reports consumed then loading, so the shown ad is marked
            // used before the next load; WAITING from another state reports loading only; READY
            // reports loaded; any other new state reports a load failure.
            if(newPlacementState == UnityAds.PlacementState.WAITING) {
                if(oldPlacementState == UnityAds.PlacementState.READY) {
                    onInterstitialConsumed();
                }
                onInterstitialLoading();
            }
            else if(newPlacementState == UnityAds.PlacementState.READY) {
                onInterstitialLoaded();
            }
            else {
                onInterstitialFailedToLoad();
            }
        }
    }

    @Override
    public String getId() {
        return "unity_backfill";
    }
}
