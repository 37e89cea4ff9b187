/*
 * Wraps the Facebook ads SDK rewarded video for RewardedAdProvider and adds a one-hour expiry.
 * initialize stores the placement and activity, a Handler and the expiry runnable. fetchAd
 * destroys any earlier ad and loads a new one. Its listener arms the timer on load, uses
 * impression logging as the opened signal and the video-completed event as the reward.
 * m_isAdOpened, set between impression and close, lets onError tell an error while the ad is open
 * apart from a load failure. If the timer fires while the ad still reports loaded, the ad is
 * reported consumed and reloaded.
 */
package com.dorrelio.admanager.adapter.facebook;

import android.app.Activity;
import android.os.Handler;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.dorrelio.admanager.provider.RewardedAdProvider;

import org.json.JSONObject;

public class FacebookBackfill2RewardedAdProvider extends RewardedAdProvider {
    /**
     * 3600000 ms is 60 minutes; a loaded ad left unshown that long is reported consumed and
     * fetched again.
     */
    private final static int EXPIRATION_DELAY_MILLIS = 3600000;
    private Activity m_activity;
    private RewardedVideoAd m_rewardedAd;
    private String m_adPlacement;
    /**
     * Set true by onLoggingImpression and cleared on close or on an error while open; it decides
     * which branch onError takes.
     */
    private boolean m_isAdOpened;
    /**
     * Created in initialize with new Handler(), so it posts to the looper of the thread that
     * called initialize; while it is null, the timer helpers do nothing.
     */
    private Handler m_expirationHandler;
    private Runnable m_onAdExpiredRunnable;

    @Override
    public String getId() {
        return "facebook_backfill2";
    }

    @Override
    public void initialize(Activity activity, JSONObject config) {
        logDebugSecret("initialize with: " + config.toString());
        if (config.has("rewarded_placement")) {
            try {
                m_adPlacement = config.getString("rewarded_placement");
                if (m_adPlacement != null) {
                    m_activity = activity;
                    m_expirationHandler = new Handler();
                    m_onAdExpiredRunnable = getOnAdExpiredRunnable();
                    onRewardedAdInitialized();
                }
            } catch (Throwable t) {
                logError("error initializing: " + t.toString(), t);
            }
        } else {
            logDebug("not initialized");
        }
    }

    @Override
    public void fetchAd() {
        // Both fields are set together in initialize, so nothing is loaded before initialize has
        // succeeded.
        if (m_adPlacement == null || m_activity == null) {
            return;
        }
        try {
            logDebug("fetchAd");
            onRewardedAdLoading();
            // The earlier ad is destroyed before it is replaced, so only one ad object is held at
            // a time.
            if (m_rewardedAd != null) {
                m_rewardedAd.destroy();
                m_rewardedAd = null;
            }
            m_rewardedAd = new RewardedVideoAd(m_activity, m_adPlacement);
            m_rewardedAd.loadAd(
                    m_rewardedAd
                            .buildLoadAdConfig()
                            .withAdListener(getAdListener())
                            .build());
        } catch (Throwable t) {
            logError("error in fetchAd: " + t.toString(), t);
        }
    }

    @Override
    public boolean isRewardedAdLoaded() {
        try {
            // An exception from the SDK check is treated as not loaded.
            return m_rewardedAd != null && m_rewardedAd.isAdLoaded();
        } catch (Throwable t) {
            // Ignore.  Just return false.
        }
        return false;
    }

    @Override
    public void showRewardedAd(Activity activity) {
        // A null activity is ignored and no failure is reported; the stored m_activity is not
        // changed here.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The timer is cancelled before the availability check, so expiry stops even
                    // when no ad is shown.
                    cancelExpirationTimer();
                    try {
                        if (m_rewardedAd != null && m_rewardedAd.isAdLoaded()) {
                            logDebug("show ad now");
                            // Consumed and show-request fire before show is called, so they are
                            // reported even if show throws.
                            onRewardedAdConsumed();
                            onRewardedAdShowRequest();
                            m_rewardedAd.show();
                        } else {
                            logDebug("no ad available");
                            onRewardedAdFailedToShow();
                        }
                    } catch (Throwable t) {
                        logError("error in showRewardedAd: " + t.toString(), t);
                        onRewardedAdFailedToShow();
                    }
                }
            });
        }
    }

    private RewardedVideoAdListener getAdListener() {
        return new RewardedVideoAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                logDebug("onAdLoaded");
                armExpirationTimer();
                onRewardedAdLoaded();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                logDebug("onError: " + adError.getErrorMessage());
                // An error after an impression is treated as the ad closing: the flag is reset and
                // onRewardedAdClosed fires, with no load failure reported. Otherwise it is a load
                // failure: the timer is cancelled and onRewardedAdFailedToLoad fires.
                if (m_isAdOpened) {
                    m_isAdOpened = false;
                    onRewardedAdClosed();
                } else {
                    cancelExpirationTimer();
                    onRewardedAdFailedToLoad();
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                logDebug("onLoggingImpression");
                // Impression stands in for the opened event; setting the flag here sends later
                // errors down the close path.
                m_isAdOpened = true;
                onRewardedAdOpened();
            }

            @Override
            public void onRewardedVideoCompleted() {
                logDebug("onRewardedVideoCompleted");
                // The reward comes only from this completion event; closing without it grants
                // nothing through this class.
                onRewardGranted();
            }

            @Override
            public void onRewardedVideoClosed() {
                logDebug("onRewardedVideoClosed");
                // The flag is reset so that an error on a later ad is treated as a load failure.
                m_isAdOpened = false;
                onRewardedAdClosed();
            }

            @Override
            public void onAdClicked(Ad ad) {
                logDebug("onAdClicked");
                onRewardedAdTapped();
            }
        };
    }

    private void armExpirationTimer() {
        // Cancelling first keeps at most one expiry pending, even when loads complete back to
        // back.
        cancelExpirationTimer();
        try {
            if (m_expirationHandler != null) {
                m_expirationHandler.postDelayed(m_onAdExpiredRunnable, EXPIRATION_DELAY_MILLIS);
            }
        } catch (Throwable t) {
            // Ignore...
        }
    }

    private void cancelExpirationTimer() {
        try {
            if (m_expirationHandler != null) {
                m_expirationHandler.removeCallbacks(m_onAdExpiredRunnable);
            }
        } catch (Throwable t) {
            // Ignore...
        }
    }

    private Runnable getOnAdExpiredRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Acts only while the ad still reports loaded.
                    if (m_rewardedAd != null && m_rewardedAd.isAdLoaded()) {
                        logDebug("ad expired");
                        // The stale ad is reported consumed before fetchAd destroys it and reports
                        // loading for the replacement.
                        onRewardedAdConsumed();
                        fetchAd();
                    }
                } catch (Throwable t) {
                    // Ignore.
                }
            }
        };
    }
}
