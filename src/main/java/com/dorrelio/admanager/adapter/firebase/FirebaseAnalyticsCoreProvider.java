package com.dorrelio.admanager.adapter.firebase;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

public class FirebaseAnalyticsCoreProvider extends CoreProvider
{
	public FirebaseAnalyticsCoreProvider()
	{
		// DO NOTHING HERE!  NO REFERENCES TO FIREBASE ANALYTICS MUST HAPPEN UNLESS ACTIVE
	}

	@Override public void registerSubProviders()
	{
		ProviderManager.getInstance().registerProvider(new FirebaseAnalyticsReportingProvider());
	}

	@Override public String getId()
	{
		return("firebase");
	}
}
