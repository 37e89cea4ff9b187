package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;

import com.dorrelio.admanager.utils.Log;
import com.google.android.gms.ads.MobileAds;

/**
 * Starts the Mobile Ads SDK once for the process, whichever AdMob core provider asks first.
 */
public class AdmobCommon
{
	private static final String TAG = "admob";

	private static boolean m_initialized;

	public static void initialize(Activity activity)
	{
		if (m_initialized)
			return;

		m_initialized = true;
		Log.d(TAG, "initialize");
		MobileAds.initialize(activity);
	}
}
