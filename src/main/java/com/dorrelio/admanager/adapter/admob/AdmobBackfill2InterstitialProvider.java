/*
 * Wraps one AdMob interstitial ad unit taken from the config. initialize stores the unit and
 * activity, fetchAd loads an ad on the UI thread, and showInterstitial displays the loaded ad.
 * Three fields hold the shared state: the unit, the latest activity and the loaded ad, which the
 * load callback sets and the dismiss or show-failure callbacks clear. Each step reports to the
 * InterstitialProvider base through its on... hooks, so a fetch must succeed after initialize
 * before a show can display anything.
 */
package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.dorrelio.admanager.provider.InterstitialProvider;
import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;

public class AdmobBackfill2InterstitialProvider extends InterstitialProvider
{
	private String m_adUnit;
	private Activity m_activity;
	/**
	 * Null means nothing is ready to show; onAdLoaded sets it.
	 */
	private InterstitialAd m_interstitialAd;

	@Override
	public void initialize(Activity activity, JSONObject config) {
		logDebugSecret("initialize with: "+config.toString());

		// ad unit
		if (config.has("interstitial_adunit")) {
			// initialize
			try {
				m_adUnit = config.getString("interstitial_adunit");
				// onInterstitialInitialized fires only when the key is present and reading it
				// succeeds; a read error is logged instead.
				if (m_adUnit != null) {
					m_activity = activity;
					onInterstitialInitialized();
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
		// Does nothing until initialize has stored both the unit and an activity.
		if (m_adUnit != null && m_activity != null) {
			logDebug("fetchAd");
			onInterstitialLoading();
			// The load is posted to the activity's UI thread, and its result arrives later through
			// getInterstitialAdLoadCallback.
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// builder
						AdRequest.Builder requestBuilder = new AdRequest.Builder();
						// Without user consent the request carries the AdMob extra npa=1, which
						// asks for non-personalized ads.
						if (!ProviderManager.getInstance().getUserConsent()) {
							Bundle extras = new Bundle();
							requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
							extras.putString("npa", "1");
						}

						// load the ad
						InterstitialAd.load(m_activity, m_adUnit, requestBuilder.build(), getInterstitialAdLoadCallback());
					}
					catch (Throwable e) {
						logError("error in fetchAd: "+e.toString(), e);
					}
				}
			});
		}
	}

	@Override
	public void showInterstitial(final Activity activity) {
		if (activity != null) {
			// The passed activity replaces the stored one, so later fetches also use it.
			m_activity = activity;
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (m_interstitialAd != null) {
							logDebug("show ad now");
							// Consumed is reported before show is called, so a loaded ad counts as
							// used even if showing then fails.
							onInterstitialConsumed();
							m_interstitialAd.show(m_activity);
						}
						else {
							logDebug("no ad available");
							onInterstitialFailedToShow();
						}
					}
					catch(Throwable e) {
						logError("error in showInterstitial: "+e.toString(), e);
						onInterstitialFailedToShow();
					}
				}
			});
		}
	}

	private InterstitialAdLoadCallback getInterstitialAdLoadCallback() {
		return new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd interstitialAd) {
				logDebug("onAdLoaded");
				m_interstitialAd = interstitialAd;
				// Each newly loaded ad gets its own content callback, so its show, dismiss and
				// failure events reach the base class.
				m_interstitialAd.setFullScreenContentCallback(getFullScreenContentCallback());
				onInterstitialLoaded();
			}
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				logDebug("onAdFailedToLoad with error: "+loadAdError.getMessage());
				onInterstitialFailedToLoad();
			}
		};
	}

	private FullScreenContentCallback getFullScreenContentCallback() {
		return new FullScreenContentCallback() {
			@Override
			public void onAdShowedFullScreenContent() {
				logDebug("onAdShowedFullScreenContent");
				onInterstitialOpened();
			}
			@Override
			public void onAdDismissedFullScreenContent() {
				// Clearing the ad here means the next showInterstitial reports failure until
				// another fetchAd loads an ad.
				m_interstitialAd = null;
				logDebug("onAdDismissedFullScreenContent");
				onInterstitialClosed();
			}
			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				m_interstitialAd = null;
				onInterstitialFailedToShow();
				if (adError != null) {
					logDebug("onAdFailedToShowFullScreenContent with error: "+adError.getMessage());
				}
				else {
					logDebug("onAdFailedToShowFullScreenContent");
				}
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
