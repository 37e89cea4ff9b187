/*
 * Adapts the Facebook Audience Network rewarded video SDK to the RewardedAdProvider lifecycle
 * callbacks. initialize stores the placement and activity and must run first, because fetchAd does
 * nothing until both are set. fetchAd creates a fresh RewardedVideoAd, and the listener turns SDK
 * events into loaded, opened, reward, closed, tapped and failure notifications. A Handler timer is
 * armed on each successful load and cancelled on show or load failure. If the ad is still loaded
 * when the timer fires, it is marked consumed and fetched again.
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

public class FacebookRewardedAdProvider extends RewardedAdProvider
{
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, counted from each onAdLoaded.
     */
    private static final int EXPIRATION_DELAY_MILLIS = 60 * 60 * 1000;      // 1 hour

    private Activity m_activity;
    private RewardedVideoAd m_rewardedAd;
    private String m_adPlacement;
    /**
     * Set by onLoggingImpression and cleared on close. It lets onError report a close when the ad
     * is already on screen, and a load failure otherwise.
     */
    private boolean m_isAdOpened;
    private Handler m_expirationHandler;
    /**
     * Built once in initialize so that removeCallbacks can find the same instance that postDelayed
     * queued.
     */
    private Runnable m_onAdExpiredRunnable;

    /**
     * Nothing is set unless params holds "rewarded_placement"; if getString throws,
     * onRewardedAdInitialized is not called.
     */
    public void initialize(Activity activity, JSONObject params)
    {
        logDebugSecret("initialize with: " + params.toString());
        if (params.has("rewarded_placement")) {
            try {
                String adPlacement = params.getString("rewarded_placement");
                if (adPlacement != null) {
                    m_adPlacement = adPlacement;
                    m_activity = activity;
                    // The no-argument Handler binds to the calling thread's Looper, so the
                    // expiration runnable later runs on the thread that called initialize.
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

    /**
     * Each call replaces the current ad; the load result arrives later through the listener passed
     * to loadAd.
     */
    public void fetchAd()
    {
        if (m_adPlacement != null && m_activity != null) {
            try {
                logDebug("fetchAd");
                onRewardedAdLoading();
                // The previous ad is destroyed first, so only one RewardedVideoAd is held at a
                // time.
                if (m_rewardedAd != null) {
                    m_rewardedAd.destroy();
                    m_rewardedAd = null;
                }
                m_rewardedAd = new RewardedVideoAd(m_activity, m_adPlacement);
                m_rewardedAd.loadAd(m_rewardedAd.buildLoadAdConfig().withAdListener(getAdListener()).build());
            } catch (Throwable t) {
                logError("error in fetchAd: " + t.toString(), t);
            }
        }
    }

    /**
     * Returns false before the first fetch, and also when isAdLoaded throws.
     */
    public boolean isRewardedAdLoaded()
    {
        boolean result = false;
        try {
            if (m_rewardedAd != null) {
                result = m_rewardedAd.isAdLoaded();
            }
        } catch (Throwable t) {}
        return result;
    }

    /**
     * A null activity returns without any callback. Otherwise the work runs on the UI thread.
     */
    public void showRewardedAd(final Activity activity)
    {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Stops the expiration runnable from re-fetching while this ad is being shown.
                    cancelExpirationTimer();
                    try {
                        if (m_rewardedAd != null && m_rewardedAd.isAdLoaded()) {
                            logDebug("show ad now");
                            // Consumed and show-request are reported before show(), so they fire
                            // even if the SDK never opens the ad.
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

    /**
     * A new listener is created for every fetch; all its callbacks share m_isAdOpened with the
     * provider.
     */
    private RewardedVideoAdListener getAdListener()
    {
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
                // An error after the impression is treated as the ad closing, so callers still get
                // a close event.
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
                m_isAdOpened = true;
                onRewardedAdOpened();
            }

            @Override
            public void onRewardedVideoCompleted() {
                logDebug("onRewardedVideoCompleted");
                onRewardGranted();
            }

            @Override
            public void onRewardedVideoClosed() {
                logDebug("onRewardedVideoClosed");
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

    /**
     * Cancelling first keeps at most one expiration post pending, even across repeated loads.
     */
    private void armExpirationTimer()
    {
        cancelExpirationTimer();
        try {
            if (m_expirationHandler != null) {
                m_expirationHandler.postDelayed(m_onAdExpiredRunnable, EXPIRATION_DELAY_MILLIS);
            }
        } catch (Throwable t) {}
    }

    private void cancelExpirationTimer()
    {
        try {
            if (m_expirationHandler != null) {
                m_expirationHandler.removeCallbacks(m_onAdExpiredRunnable);
            }
        } catch (Throwable t) {}
    }

    /**
     * An ad that is no longer loaded at expiry is left alone. A loaded one is consumed and then
     * replaced through fetchAd, which reports loading again.
     */
    private Runnable getOnAdExpiredRunnable()
    {
        return new Runnable() {
            public void run() {
                try {
                    if (m_rewardedAd != null && m_rewardedAd.isAdLoaded()) {
                        logDebug("ad expired");
                        onRewardedAdConsumed();
                        fetchAd();
                    }
                } catch (Throwable t) {}
            }
        };
    }

    public String getId()
    {
        return "facebook";
    }
}
