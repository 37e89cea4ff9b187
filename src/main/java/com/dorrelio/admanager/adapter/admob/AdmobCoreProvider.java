/*
 * Sets up the AdMob integration. registerSubProviders adds an interstitial provider and a rewarded
 * provider to the ProviderManager, and initialize calls AdmobCommon.initialize only when the
 * options name at least one ad unit.
 */
package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;

public class AdmobCoreProvider extends CoreProvider
{
	public AdmobCoreProvider()
	{
		// DO NOTHING HERE!  NO REFERENCES TO GOOGLE MOBILE ADS MUST HAPPEN UNLESS ACTIVE
	}
	
	@Override public void registerSubProviders()
	{
		ProviderManager.getInstance().registerProvider(new AdmobInterstitialProvider());
		ProviderManager.getInstance().registerProvider(new AdmobRewardedAdProvider());
	}
	
	@Override public void initialize(Activity activity, JSONObject options)
	{ 
		logDebugSecret("initialize with: " + options.toString());
		
		String interstitialAdUnit = null;
		String rewardedAdUnit = null;
		
		// Read failures are ignored: if reading the interstitial unit throws, the rewarded unit is
		// never read, and when both stay null nothing is initialized.
		try
		{
			if (options.has("interstitial_adunit") == true)
				interstitialAdUnit = options.getString("interstitial_adunit");
			
			if (options.has("rewarded_adunit") == true)
				rewardedAdUnit = options.getString("rewarded_adunit");
		}
		catch (Throwable t) {}
		
		if ((interstitialAdUnit == null) && (rewardedAdUnit == null))
			logDebug("not initialized");
		else
			AdmobCommon.initialize(activity);
	}

	@Override public String getId() 
	{
		return("admob");
	}
}
