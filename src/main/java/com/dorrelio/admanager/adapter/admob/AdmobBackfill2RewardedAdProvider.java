/*
 * Wraps one AdMob rewarded ad unit read from the config. It follows the same initialize, fetchAd
 * and show sequence as the interstitial provider but reports through the RewardedAdProvider hooks.
 * The loaded ad lives in one field that the load callback sets and that dismissal or a show
 * failure clears. Showing also reports a show request, and a granted reward when AdMob signals
 * that the user earned it.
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

public class AdmobBackfill2RewardedAdProvider extends RewardedAdProvider
{
	private String m_adUnit;
	private Activity m_activity;
	/**
	 * Null until onAdLoaded stores a loaded ad, and null again once that ad is dismissed or fails
	 * to show.
	 */
	private RewardedAd m_rewardedAd;

	@Override
	public void initialize(Activity activity, JSONObject config) {
		logDebugSecret("initialize with: "+config.toString());

		// ad unit
		if (config.has("rewarded_adunit")) {
			// initialize
			try {
				m_adUnit = config.getString("rewarded_adunit");
				if (m_adUnit != null) {
					m_activity = activity;
					onRewardedAdInitialized();
				}
			}
			catch(Throwable e) {
				logError("error initializing: "+e.toString(), e);
			}
		}
		else {
			logDebug("not initialized");
		}
	}

	@Override
	public void fetchAd() {
		// fetchAd is meant to follow a successful initialize, which stores the unit and the
		// activity together.
		if (m_adUnit != null) {
			logDebug("fetchAd");
			onRewardedAdLoading();
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// create the builder
						AdRequest.Builder requestBuilder = new AdRequest.Builder();
						// Missing consent adds the network extra npa=1, so the request asks for
						// non-personalized ads.
						if (!ProviderManager.getInstance().getUserConsent()) {
							Bundle extras = new Bundle();
							requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
							extras.putString("npa", "1");
						}
						AdRequest adRequest = requestBuilder.build();

						// load the ad
						RewardedAd.load(m_activity, m_adUnit, adRequest ,getRewardedAdLoadCallback());
					}
					catch (Throwable e) {
						logError("error in fetchAd: "+e.toString(), e);
					}
				}
			});
		}
	}

	@Override
	public void showRewardedAd(final Activity activity) {
		if (activity != null) {
			// Here the passed activity is used for showing but not stored, so fetchAd keeps using
			// the activity given to initialize.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (m_rewardedAd != null) {
							logDebug("show ad now");
							// The content callback is attached at show time rather than on load,
							// just before the ad is displayed.
							m_rewardedAd.setFullScreenContentCallback(getFullScreenContentCallback());
							// Consumed and then show-request are both reported before show is
							// called.
							onRewardedAdConsumed();
							onRewardedAdShowRequest();
							m_rewardedAd.show(activity, new OnUserEarnedRewardListener() {
								@Override
								public void onUserEarnedReward(RewardItem rewardItem) {
									logDebug("onUserEarnedReward");
									// The reward is reported only from this listener, separately
									// from the close event.
									onRewardGranted();
								}
							});
						}
						else {
							logDebug("no ad available");
							// Without a loaded ad, a show reports failure at once and does not
							// start a fetch.
							onRewardedAdFailedToShow();
						}
					}
					catch(Throwable e) {
						logError("error in showRewardedAd: "+e.toString(), e);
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
				m_rewardedAd = rewardedAd;
				logDebug("onAdLoaded");
				onRewardedAdLoaded();
			}
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				logDebug("onAdFailedToLoad with error: "+loadAdError.getMessage());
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
				// Clearing the ad means a new fetchAd must succeed before the next show can work.
				m_rewardedAd = null;
				onRewardedAdClosed();
			}
			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				// A failed show discards the ad, so the same object is never shown again.
				m_rewardedAd = null;
				if (adError != null) {
					logDebug("onAdFailedToShowFullScreenContent with error: "+adError.getMessage());
				}
				else {
					logDebug("onAdFailedToShowFullScreenContent");
				}
				onRewardedAdFailedToShow();
			}
			@Override
			public void onAdImpression() {
				logDebug("onAdImpression");
			}
		};
	}

	@Override
	public String getId() {
		return "admob_backfill2";
	}
}
