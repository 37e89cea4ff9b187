package com.dorrelio.admanager.adapter.facebook;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

/**
 * Registers the Audience Network interstitial and rewarded providers of the same id; each reads
 * its own placement in its initialize.
 */
public class FacebookBackfill2CoreProvider extends CoreProvider
{
	@Override
	public void registerSubProviders() {
		ProviderManager.getInstance().registerProvider(new FacebookBackfill2InterstitialProvider());
		ProviderManager.getInstance().registerProvider(new FacebookBackfill2RewardedAdProvider());
	}

	@Override
	public String getId() {
		return "facebook_backfill2";
	}
}
