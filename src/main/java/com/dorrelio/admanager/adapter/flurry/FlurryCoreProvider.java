package com.dorrelio.admanager.adapter.flurry;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

public class FlurryCoreProvider extends CoreProvider
{
	public FlurryCoreProvider()
	{
		// DO NOTHING HERE!  NO REFERENCES TO FLURRY MUST HAPPEN UNLESS ACTIVE
	}

	@Override public void registerSubProviders()
	{
		ProviderManager.getInstance().registerProvider(new FlurryReportingProvider());
	}

	@Override public String getId()
	{
		return("flurry");
	}
}
