/*
 * Wraps the AdMob rewarded-ad API behind the RewardedAdProvider notifications. initialize reads
 * the ad unit from the JSON config and keeps the activity. fetchAd builds a request and loads it
 * on the UI thread, and the load callback stores the result in m_rewardedAd for showRewardedAd to
 * use. fetchAd does nothing until initialize has found a "rewarded_adunit" key, so initialize must
 * run first. The stored ad is cleared when it is dismissed or fails to show, so a later show needs
 * a new fetch.
 */
package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.provider.RewardedAdProvider;

import org.json.JSONObject;

public class AdmobRewardedAdProvider extends RewardedAdProvider {
    /**
     * Null until initialize reads "rewarded_adunit"; fetchAd treats null as not initialized and
     * returns without reporting anything.
     */
    private String m_adUnit;
    /**
     * Set by initialize and used both to post the load onto the UI thread and as the context for
     * RewardedAd.load.
     */
    private Activity m_activity;
    /**
     * Written only by the load callback and nulled after dismissal or a show failure;
     * showRewardedAd shows it when it is non-null and otherwise reports a failure to show.
     */
    private RewardedAd m_rewardedAd;

    @Override
    public String getId() {
        return "admob";
    }

    @Override
    public void initialize(Activity activity, JSONObject config) {
        logDebugSecret("initialize with: " + config.toString());
        if (config.has("rewarded_adunit")) {
            // Any error while reading the key is logged, and onRewardedAdInitialized is then not
            // called.
            try {
                m_adUnit = config.getString("rewarded_adunit");
                if (m_adUnit != null) {
                    m_activity = activity;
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
        if (m_adUnit == null) {
            return;
        }
        logDebug("fetchAd");
        // Loading is reported before the request is posted, so it fires even if building or
        // loading later throws inside the runnable.
        onRewardedAdLoading();
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    // Without user consent the request carries an AdMobAdapter extras bundle with
                    // "npa" set to "1"; with consent it is sent with no extras.
                    if (!ProviderManager.getInstance().getUserConsent()) {
                        Bundle extras = new Bundle();
                        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                        extras.putString("npa", "1");
                    }
                    AdRequest adRequest = adRequestBuilder.build();
                    // The result arrives later through the callback from
                    // getRewardedAdLoadCallback, not as a return value.
                    RewardedAd.load(m_activity, m_adUnit, adRequest, getRewardedAdLoadCallback());
                } catch (Throwable t) {
                    logError("error in fetchAd: " + t.toString(), t);
                }
            }
        });
    }

    @Override
    public void showRewardedAd(Activity activity) {
        // A null activity is ignored, and no failure is reported.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (m_rewardedAd != null) {
                            logDebug("show ad now");
                            // The content callback is attached just before show, so the dismissal
                            // and show errors of this ad reach the handlers below.
                            m_rewardedAd.setFullScreenContentCallback(getFullScreenContentCallback());
                            // Consumed and show-request are reported before show is called, so
                            // they fire even when the show then fails through the content
                            // callback.
                            onRewardedAdConsumed();
                            onRewardedAdShowRequest();
                            // The reward arrives through this listener and not through the content
                            // callback, so onRewardGranted fires only when the SDK reports an
                            // earned reward.
                            m_rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(RewardItem rewardItem) {
                                    logDebug("onUserEarnedReward");
                                    onRewardGranted();
                                }
                            });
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

    private RewardedAdLoadCallback getRewardedAdLoadCallback() {
        return new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                // A newly loaded ad replaces any ad that was stored before.
                m_rewardedAd = rewardedAd;
                logDebug("onAdLoaded");
                onRewardedAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                logDebug("onAdFailedToLoad with error: " + adError.getMessage());
                // m_rewardedAd is left as it was when a load fails.
                onRewardedAdFailedToLoad();
            }
        };
    }

    private FullScreenContentCallback getFullScreenContentCallback() {
        return new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                logDebug("onAdShowedFullScreenContent");
                onRewardedAdOpened();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                logDebug("onAdDismissedFullScreenContent");
                // Because the ad is cleared before onRewardedAdClosed, a show requested from the
                // close handler takes the "no ad available" branch until a new load completes.
                m_rewardedAd = null;
                onRewardedAdClosed();
            }

            @Override
            public void onAdImpression() {
                logDebug("onAdImpression");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                m_rewardedAd = null;
                if (adError != null) {
                    logDebug("onAdFailedToShowFullScreenContent with error: " + adError.getMessage());
                } else {
                    logDebug("onAdFailedToShowFullScreenContent");
                }
                onRewardedAdFailedToShow();
            }
        };
    }
}
