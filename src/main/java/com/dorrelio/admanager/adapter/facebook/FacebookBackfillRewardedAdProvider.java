/*
 * Wraps a Facebook Audience Network rewarded video behind the RewardedAdProvider callbacks,
 * reporting the id "facebook_backfill". initialize reads "rewarded_placement" and creates the
 * expiry Handler. fetchAd destroys any previous ad and loads a new RewardedVideoAd, whose listener
 * maps SDK events onto the base class. A successful load arms a one-hour timer that reports an
 * unshown ad consumed and fetches another, and showRewardedAd cancels that timer on the UI thread.
 * The m_isAdOpened flag is set at impression and cleared on close, which lets onError tell a
 * playback failure from a load failure.
 */
package com.dorrelio.admanager.adapter.facebook;

import android.app.Activity;
import android.os.Handler;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.dorrelio.admanager.provider.RewardedAdProvider;

import org.json.JSONObject;

public class FacebookBackfillRewardedAdProvider extends RewardedAdProvider
{
	/**
	 * 3,600,000 ms from a successful load to the expiry check.
	 */
	private static final int EXPIRATION_DELAY_MILLIS = 60 * 60 * 1000; /* 1 hour */

	private String m_adPlacement;
	private RewardedVideoAd m_rewardedAd;
	private Activity m_activity;
	/**
	 * True between the impression callback and the close or error that ends playback.
	 */
	private boolean m_isAdOpened;
	// A loaded rewarded ad is treated as expired after 60 minutes
	private Handler m_expirationHandler;
	private Runnable m_onAdExpiredRunnable;

	@Override
	public void initialize(Activity activity, JSONObject parameters)
	{
		logDebugSecret("initialize with: " + parameters.toString());
		if (parameters.has("rewarded_placement"))
		{
			try
			{
				m_adPlacement = parameters.getString("rewarded_placement");
				if (m_adPlacement != null)
				{
					m_activity = activity;
					// Handler() uses the calling thread's Looper, so the expiry runnable runs
					// there; without a Looper it throws, and onRewardedAdInitialized is skipped.
					m_expirationHandler = new Handler();
					m_onAdExpiredRunnable = getOnAdExpiredRunnable();
					onRewardedAdInitialized();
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
		if (m_adPlacement != null && m_activity != null)
		{
			try
			{
				logDebug("fetchAd");
				onRewardedAdLoading();
				if (m_rewardedAd != null)
				{
					// The previous ad is destroyed so that only one SDK instance exists.
					m_rewardedAd.destroy();
					m_rewardedAd = null;
				}
				m_rewardedAd = new RewardedVideoAd(m_activity, m_adPlacement);
				m_rewardedAd.loadAd(m_rewardedAd.buildLoadAdConfig()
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
	public boolean isRewardedAdLoaded()
	{
		boolean loaded = false;
		try
		{
			if (m_rewardedAd != null)
			{
				loaded = m_rewardedAd.isAdLoaded();
			}
		}
		catch (Throwable t)
		{
		}
		return loaded;
	}

	@Override
	public void showRewardedAd(Activity activity)
	{
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					cancelExpirationTimer();
					try
					{
						if (m_rewardedAd != null && m_rewardedAd.isAdLoaded())
						{
							logDebug("show ad now");
							onRewardedAdConsumed();
							// Consumed and then the show request are reported before show(); a
							// throw from show() adds a failed show.
							onRewardedAdShowRequest();
							m_rewardedAd.show();
						}
						else
						{
							logDebug("no ad available");
							onRewardedAdFailedToShow();
						}
					}
					catch (Throwable t)
					{
						logError("error in showRewardedAd: " + t.toString(), t);
						onRewardedAdFailedToShow();
					}
				}
			});
		}
	}

	@Override
	public String getId()
	{
		return "facebook_backfill";
	}

	private RewardedVideoAdListener getAdListener()
	{
		return new RewardedVideoAdListener()
		{
			@Override
			public void onAdLoaded(Ad ad)
			{
				logDebug("onAdLoaded");
				// The ad is treated as expired after 60 minutes
				armExpirationTimer();
				onRewardedAdLoaded();
			}

			@Override
			public void onError(Ad ad, AdError adError)
			{
				logDebug("onError: " + adError.getErrorMessage());
				// An error after the impression ends an open ad, so it is reported as a close
				// rather than a failed load, and the flag is reset for the next ad.
				if (m_isAdOpened)
				{
					m_isAdOpened = false;
					onRewardedAdClosed();
				}
				else
				{
					cancelExpirationTimer();
					onRewardedAdFailedToLoad();
				}
			}

			@Override
			public void onLoggingImpression(Ad ad)
			{
				logDebug("onLoggingImpression");
				// The impression is taken as the moment the ad opened.
				m_isAdOpened = true;
				onRewardedAdOpened();
			}

			@Override
			public void onRewardedVideoCompleted()
			{
				logDebug("onRewardedVideoCompleted");
				onRewardGranted();
			}

			@Override
			public void onRewardedVideoClosed()
			{
				logDebug("onRewardedVideoClosed");
				m_isAdOpened = false;
				onRewardedAdClosed();
			}

			@Override
			public void onAdClicked(Ad ad)
			{
				logDebug("onAdClicked");
				onRewardedAdTapped();
			}
		};
	}

	private void armExpirationTimer()
	{
		// Cancelling first keeps a single pending expiry per provider.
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
					// Only an ad that still reports loaded is replaced.
					if (m_rewardedAd != null && m_rewardedAd.isAdLoaded())
					{
						logDebug("ad expired");
						onRewardedAdConsumed();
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
