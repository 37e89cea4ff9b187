/*
 * Wraps the Facebook ads SDK interstitial for InterstitialProvider and adds a one-hour expiry.
 * initialize stores the placement and activity, a Handler and the expiry runnable. fetchAd
 * destroys any earlier ad and loads a new one with a listener that arms the timer on load and
 * cancels it on error. showInterstitial cancels the timer and shows the ad on the UI thread. If
 * the timer fires while the ad still reports loaded, the ad is reported consumed and fetchAd loads
 * a replacement, so the timer, fetchAd and the listener all work on the same m_interstitialAd.
 */
package com.dorrelio.admanager.adapter.facebook;

import android.app.Activity;
import android.os.Handler;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.dorrelio.admanager.provider.InterstitialProvider;

import org.json.JSONObject;

public class FacebookBackfill2InterstitialProvider extends InterstitialProvider {
    /**
     * 3600000 ms is 60 minutes; an ad that loads and is not shown within that time is reported
     * consumed and fetched again.
     */
    private final static int EXPIRATION_DELAY_MILLIS = 3600000;
    private String m_adPlacement;
    private Activity m_activity;
    private InterstitialAd m_interstitialAd;
    /**
     * Created in initialize with new Handler(), so it posts to the looper of the thread that
     * called initialize; while it is null, both timer helpers do nothing.
     */
    private Handler m_expirationHandler;
    /**
     * The same Runnable instance is posted and removed, so removeCallbacks in
     * cancelExpirationTimer matches the pending post.
     */
    private Runnable m_onAdExpiredRunnable;

    @Override
    public String getId() {
        return "facebook_backfill2";
    }

    @Override
    public void initialize(Activity activity, JSONObject config) {
        logDebugSecret("initialize with: " + config.toString());
        if (config.has("interstitial_placement")) {
            try {
                m_adPlacement = config.getString("interstitial_placement");
                if (m_adPlacement != null) {
                    m_activity = activity;
                    m_expirationHandler = new Handler();
                    m_onAdExpiredRunnable = getOnAdExpiredRunnable();
                    onInterstitialInitialized();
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
        // Both fields are set together in initialize, so this returns early until initialize has
        // succeeded.
        if (m_adPlacement == null || m_activity == null) {
            return;
        }
        try {
            logDebug("fetchAd");
            onInterstitialLoading();
            // Any earlier ad object is destroyed before a new one is made, so the provider holds
            // at most one.
            if (m_interstitialAd != null) {
                m_interstitialAd.destroy();
                m_interstitialAd = null;
            }
            m_interstitialAd = new InterstitialAd(m_activity, m_adPlacement);
            // Each load gets a fresh listener from getAdListener, and the outcome comes back
            // through its onAdLoaded or onError.
            m_interstitialAd.loadAd(
                    m_interstitialAd
                            .buildLoadAdConfig()
                            .withAdListener(getAdListener())
                            .build());
        } catch (Throwable t) {
            logError("error in fetchAd: " + t.toString(), t);
        }
    }

    @Override
    public boolean isInterstitialLoaded() {
        try {
            // An exception from the SDK check counts as not loaded.
            return m_interstitialAd != null && m_interstitialAd.isAdLoaded();
        } catch (Throwable t) {
            // Ignore.  Just return false.
        }
        return false;
    }

    @Override
    public void showInterstitial(Activity activity) {
        if (activity != null) {
            // The activity passed here replaces the stored one, so later fetches build their ads
            // with it.
            m_activity = activity;
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The timer is cancelled before the availability check, so it stops even when
                    // no ad is shown.
                    cancelExpirationTimer();
                    try {
                        if (m_interstitialAd != null && m_interstitialAd.isAdLoaded()) {
                            logDebug("show ad now");
                            // Consumed is reported before show is called, so it fires even if show
                            // throws and failure is then reported too.
                            onInterstitialConsumed();
                            m_interstitialAd.show();
                        } else {
                            logDebug("no ad available");
                            onInterstitialFailedToShow();
                        }
                    } catch (Throwable t) {
                        logError("error in showInterstitial: " + t.toString(), t);
                        onInterstitialFailedToShow();
                    }
                }
            });
        }
    }

    private InterstitialAdListener getAdListener() {
        return new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                logDebug("onInterstitialDisplayed");
                onInterstitialOpened();
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                logDebug("onInterstitialDismissed");
                onInterstitialClosed();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                logDebug("onError: " + adError.getErrorMessage());
                // A failed load leaves no expiry pending.
                cancelExpirationTimer();
                onInterstitialFailedToLoad();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                logDebug("onAdLoaded");
                // The timer is armed before listeners hear of the load, and arming first cancels
                // any pending post, so back-to-back loads leave a single timer.
                armExpirationTimer();
                onInterstitialLoaded();
            }

            @Override
            public void onAdClicked(Ad ad) {
                logDebug("onAdClicked");
                onInterstitialTapped();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                logDebug("onLoggingImpression");
            }
        };
    }

    private void armExpirationTimer() {
        // Cancelling first keeps at most one expiry pending for this provider.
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
                    if (m_interstitialAd != null && m_interstitialAd.isAdLoaded()) {
                        logDebug("ad expired");
                        // The stale ad is reported consumed before fetchAd reports loading for its
                        // replacement.
                        onInterstitialConsumed();
                        fetchAd();
                    }
                } catch (Throwable t) {
                    // Ignore.
                }
            }
        };
    }
}
