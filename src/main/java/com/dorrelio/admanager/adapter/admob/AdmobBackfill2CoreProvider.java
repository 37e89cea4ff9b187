/*
 * Reads the interstitial and rewarded ad unit ids from the config and starts the shared AdMob
 * setup only when at least one is present. registerSubProviders adds the matching interstitial and
 * rewarded providers to the ProviderManager singleton, and all three share the id
 * "admob_backfill2".
 */
package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;

public class AdmobBackfill2CoreProvider extends CoreProvider
{
	@Override
	public void registerSubProviders() {
		ProviderManager.getInstance().registerProvider(new AdmobBackfill2InterstitialProvider());
		ProviderManager.getInstance().registerProvider(new AdmobBackfill2RewardedAdProvider());
	}

	@Override
	public void initialize(Activity activity, JSONObject config) {
		logDebugSecret("initialize with: "+config.toString());

		// ad unit ids
		String interstitialAdUnit = null;
		String rewardedAdUnit = null;
		// A read failure leaves the remaining id null, and if both stay null
		// AdmobCommon.initialize is skipped.
		try {
			if (config.has("interstitial_adunit")) {
				interstitialAdUnit = config.getString("interstitial_adunit");
			}
			if (config.has("rewarded_adunit")) {
				rewardedAdUnit = config.getString("rewarded_adunit");
			}
		}
		catch(Throwable e) {

		}

		if (interstitialAdUnit != null || rewardedAdUnit != null) {
			AdmobCommon.initialize(activity);
		}
		else {
			logDebug("not initialized");
		}
	}

	@Override
	public String getId() {
		return "admob_backfill2";
	}
}
