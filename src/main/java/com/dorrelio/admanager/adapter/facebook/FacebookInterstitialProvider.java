/*
 * Shows Facebook Audience Network interstitials through the InterstitialProvider callbacks under
 * the id "facebook". The placement comes from "interstitial_placement" in initialize, which also
 * creates the Handler that times expiry. fetchAd replaces any existing InterstitialAd with a
 * freshly loaded one, and the listener turns SDK load, error, display, dismiss and click events
 * into base class callbacks. On load a one-hour timer is armed. If it fires while the ad is still
 * loaded, the ad is counted as consumed and fetchAd runs again, and showInterstitial cancels the
 * timer before showing.
 */
package com.dorrelio.admanager.adapter.facebook;

import android.app.Activity;
import android.os.Handler;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.dorrelio.admanager.provider.InterstitialProvider;

import org.json.JSONObject;

public class FacebookInterstitialProvider extends InterstitialProvider
{
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private static final int EXPIRATION_DELAY_MILLIS = 60 * 60 * 1000; /* 1 hour */

	private String m_adPlacement;
	private InterstitialAd m_interstitialAd;
	private Activity m_activity;

	// A loaded interstitial is treated as expired after 60 minutes
	private Handler m_expirationHandler;
	private Runnable m_onAdExpiredRunnable;

	@Override
	public void initialize(Activity activity, JSONObject parameters)
	{
		logDebugSecret("initialize with: " + parameters.toString());
		if (parameters.has("interstitial_placement"))
		{
			try
			{
				m_adPlacement = parameters.getString("interstitial_placement");
				if (m_adPlacement != null)
				{
					m_activity = activity;
					// Created on the initializing thread's Looper, so expiry runs on that thread;
					// a thread with no Looper makes this throw, and onInterstitialInitialized is
					// then never called.
					m_expirationHandler = new Handler();
					m_onAdExpiredRunnable = getOnAdExpiredRunnable();
					onInterstitialInitialized();
				}
			}
			catch (Throwable t)
			{
				logError("error initializing: " + t.toString(), t);
			}
		}
		else
		{
			logDebug("not initialized");
		}
	}

	@Override
	public void fetchAd()
	{
		// Until initialize stores a placement, fetchAd requests nothing.
		if (m_adPlacement != null && m_activity != null)
		{
			try
			{
				logDebug("fetchAd");
				onInterstitialLoading();
				if (m_interstitialAd != null)
				{
					// Destroying the old ad first keeps a single SDK instance, including on the
					// expiry refetch.
					m_interstitialAd.destroy();
					m_interstitialAd = null;
				}
				m_interstitialAd = new InterstitialAd(m_activity, m_adPlacement);
				m_interstitialAd.loadAd(m_interstitialAd.buildLoadAdConfig()
						.withAdListener(getAdListener())
						.build());
			}
			catch (Throwable t)
			{
				logError("error in fetchAd: " + t.toString(), t);
			}
		}
	}

	@Override
	public boolean isInterstitialLoaded()
	{
		boolean loaded = false;
		try
		{
			if (m_interstitialAd != null)
			{
				loaded = m_interstitialAd.isAdLoaded();
			}
		}
		catch (Throwable t)
		{
		}
		return loaded;
	}

	@Override
	public void showInterstitial(Activity activity)
	{
		if (activity != null)
		{
			// Kept so that the next fetchAd builds its ad against this activity.
			m_activity = activity;
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Stops the expiry timer so the ad being shown, or the missing ad, is not
					// refetched an hour later.
					cancelExpirationTimer();
					try
					{
						if (m_interstitialAd != null && m_interstitialAd.isAdLoaded())
						{
							logDebug("show ad now");
							onInterstitialConsumed();
							m_interstitialAd.show();
						}
						else
						{
							logDebug("no ad available");
							onInterstitialFailedToShow();
						}
					}
					catch (Throwable t)
					{
						logError("error in showInterstitial: " + t.toString(), t);
						onInterstitialFailedToShow();
					}
				}
			});
		}
	}

	@Override
	public String getId()
	{
		return "facebook";
	}

	private InterstitialAdListener getAdListener()
	{
		return new InterstitialAdListener()
		{
			@Override
			public void onInterstitialDisplayed(Ad ad)
			{
				logDebug("onInterstitialDisplayed");
				onInterstitialOpened();
			}

			@Override
			public void onInterstitialDismissed(Ad ad)
			{
				logDebug("onInterstitialDismissed");
				onInterstitialClosed();
			}

			@Override
			public void onError(Ad ad, AdError adError)
			{
				logDebug("onError: " + adError.getErrorMessage());
				// Clears any timer still pending from an earlier successful load.
				cancelExpirationTimer();
				onInterstitialFailedToLoad();
			}

			@Override
			public void onAdLoaded(Ad ad)
			{
				logDebug("onAdLoaded");
				// The ad is treated as expired after 60 minutes
				armExpirationTimer();
				onInterstitialLoaded();
			}

			@Override
			public void onAdClicked(Ad ad)
			{
				logDebug("onAdClicked");
				onInterstitialTapped();
			}

			@Override
			public void onLoggingImpression(Ad ad)
			{
				logDebug("onLoggingImpression");
			}
		};
	}

	private void armExpirationTimer()
	{
		// At most one expiry stays queued, since any earlier post is removed first.
		cancelExpirationTimer();
		try
		{
			if (m_expirationHandler != null)
			{
				m_expirationHandler.postDelayed(m_onAdExpiredRunnable, EXPIRATION_DELAY_MILLIS);
			}
		}
		catch (Throwable t)
		{
		}
	}

	private void cancelExpirationTimer()
	{
		try
		{
			if (m_expirationHandler != null)
			{
				m_expirationHandler.removeCallbacks(m_onAdExpiredRunnable);
			}
		}
		catch (Throwable t)
		{
		}
	}

	private Runnable getOnAdExpiredRunnable()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Skips the refetch unless the current ad still reports loaded.
					if (m_interstitialAd != null && m_interstitialAd.isAdLoaded())
					{
						logDebug("ad expired");
						onInterstitialConsumed();
						fetchAd();
					}
				}
				catch (Throwable t)
				{
				}
			}
		};
	}

}
