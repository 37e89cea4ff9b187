/*
 * Follows the same flow as the backfill2 core provider but under the id "admob_backfill". It
 * registers AdmobBackfillInterstitialProvider and AdmobBackfillRewardedAdProvider and starts the
 * shared AdMob setup only if the config holds at least one ad unit id.
 */
package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;

public class AdmobBackfillCoreProvider extends CoreProvider
{
	@Override
	public void registerSubProviders() {
		ProviderManager.getInstance().registerProvider(new AdmobBackfillInterstitialProvider());
		ProviderManager.getInstance().registerProvider(new AdmobBackfillRewardedAdProvider());
	}

	@Override
	public void initialize(Activity activity, JSONObject config) {
		logDebugSecret("initialize with: "+config.toString());

		// ad unit ids
		String interstitialAdUnit = null;
		String rewardedAdUnit = null;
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

		// If neither key is present, or every read fails, only a debug message is logged.
		if (interstitialAdUnit != null || rewardedAdUnit != null) {
			AdmobCommon.initialize(activity);
		}
		else {
			logDebug("not initialized");
		}
	}

	@Override
	public String getId() {
		return "admob_backfill";
	}
}
