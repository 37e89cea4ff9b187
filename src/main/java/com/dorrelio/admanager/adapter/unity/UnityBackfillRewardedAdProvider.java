/*
 * Adapts the Unity Ads placement named by rewarded_zone to the rewarded-ad provider contract under
 * the id unity_backfill. UnityBackfillCoreProvider creates this provider and forwards each SDK
 * event to its public onUnityAds methods. Those methods ignore events for other placements and map
 * the rest onto rewarded-ad callbacks, including granting the reward. Load checks and showing ask
 * UnityAds about the stored placement directly.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;

import com.dorrelio.admanager.provider.RewardedAdProvider;
import com.unity3d.ads.UnityAds;

import org.json.JSONObject;

public class UnityBackfillRewardedAdProvider extends RewardedAdProvider {

    /**
     * Set only by initialize; every handler and the load check treat null as not initialized.
     */
    private String m_placement;

    @Override
    public void initialize(Activity activity, JSONObject keys) {
        logDebugSecret("initialize with: " + keys.toString());
        // If the key is absent, or reading it throws, no placement is stored and
        // onRewardedAdInitialized is not called.
        if(keys.has("rewarded_zone")) {
            try {
                m_placement = keys.getString("rewarded_zone");
                onRewardedAdInitialized();
            }
            catch(Throwable err) {
                logError("error initializing: " + err.toString(), err);
            }
        }
        else {
            logDebug("not initialized");
        }
    }

    @Override
    public boolean isRewardedAdLoaded() {
        boolean loaded = false;
        // Returns false both when the placement is unset and when the SDK throws; errors are not
        // logged here.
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
    public void showRewardedAd(final Activity activity) {
        // runOnUiThread moves the check and show onto the UI thread; both a not-ready placement
        // and a throwable end in onRewardedAdFailedToShow.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    if(UnityAds.isReady(m_placement)) {
                        logDebug("show ad now");
                        // Reported before UnityAds.show is called, so it comes before any failure
                        // the show call might throw.
                        onRewardedAdShowRequest();
                        UnityAds.show(activity, m_placement);
                    }
                    else {
                        logDebug("no ad available for '" + m_placement + "'");
                        onRewardedAdFailedToShow();
                    }
                }
                catch(Throwable err) {
                    logError("error in showRewardedAd: " + err.toString(), err);
                    onRewardedAdFailedToShow();
                }
            }
        };
        activity.runOnUiThread(run);
    }

    public void onUnityAdsReady(String placementId) {
        if((placementId != null) & (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsReady: " + placementId);
        }
    }

    public void onUnityAdsStart(String placementId) {
        // Start, finish and click events become opened, closed and tapped callbacks only for an
        // exact placement match.
        if((placementId != null) & (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsStart: " + placementId);
            onRewardedAdOpened();
        }
    }

    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        if((placementId != null) & (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsFinish: " + placementId + ", state: " + finishState.toString());
            // Example: a COMPLETED finish reports onRewardGranted and then onRewardedAdClosed; any
            // other state reports only onRewardedAdClosed.
            if(UnityAds.FinishState.COMPLETED == finishState) {
                onRewardGranted();
            }
            onRewardedAdClosed();
        }
    }

    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        // The stored placement is matched against the message argument here, so logging happens
        // only when the message equals the placement id.
        if((message != null) & (m_placement != null) && message.equals(m_placement)) {
            logDebug("onUnityAdsError: " + message + ", error: " + error.toString());
        }
    }

    public void onUnityAdsClick(String placementId) {
        if((placementId != null) & (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsClick: " + placementId);
            onRewardedAdTapped();
        }
    }

    public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldPlacementState, UnityAds.PlacementState newPlacementState) {
        if((placementId != null) & (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsPlacementStateChanged: " + placementId + ", old: " + oldPlacementState + ", new: " + newPlacementState);
            // A drop from READY to WAITING first reports the ad consumed, then loading; READY
            // reports loaded, and any new state other than WAITING or READY reports a load
            // failure.
            if(newPlacementState == UnityAds.PlacementState.WAITING) {
                if(oldPlacementState == UnityAds.PlacementState.READY) {
                    onRewardedAdConsumed();
                }
                onRewardedAdLoading();
            }
            else if(newPlacementState == UnityAds.PlacementState.READY) {
                onRewardedAdLoaded();
            }
            else {
                onRewardedAdFailedToLoad();
            }
        }
    }

    @Override
    public String getId() {
        return "unity_backfill";
    }
}
