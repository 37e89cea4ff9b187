/*
 * Loads and shows one rewarded ad through Google Mobile Ads, and reports each step to the
 * RewardedAdProvider base class through its on-hooks. initialize keeps the ad unit and activity,
 * fetchAd builds a request on that activity's UI thread and calls RewardedAd.load, and the load
 * callback stores the ad. showRewardedAd attaches the full-screen callback and shows the stored ad
 * on the activity it is given. A reward is reported when the user earns one, and dismissal or a
 * failed show clears the stored ad so that it is shown at most once.
 */
package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.provider.RewardedAdProvider;

import org.json.JSONObject;

public class AdmobBackfillRewardedAdProvider extends RewardedAdProvider 
{
	private String m_adUnit;
	/**
	 * Set by a successful load, and cleared when the ad is dismissed or fails to show.
	 */
	private RewardedAd m_rewardedAd;
	/**
	 * Stored only by initialize; fetchAd posts to this activity, while showing uses the activity
	 * passed to showRewardedAd.
	 */
	private Activity m_activity;
	
	public AdmobBackfillRewardedAdProvider()
	{
		// DO NOTHING HERE!  NO REFERENCES TO GOOGLE MOBILE ADS MUST HAPPEN UNLESS ACTIVE
	}
	
	@Override public void initialize(Activity activity, JSONObject options)
	{
		logDebugSecret("initialize with: " + options.toString());
		
		// Without "rewarded_adunit", m_adUnit stays null and fetchAd returns without doing
		// anything.
		if (options.has("rewarded_adunit") == true)
		{
			try 
			{
				m_adUnit = options.getString("rewarded_adunit");
				if (m_adUnit != null)
				{
					m_activity = activity;
					onRewardedAdInitialized();
				}
			} 
			catch (Throwable t) 
			{
				logError("error initializing: " + t.toString(), t);
			}
		}
		else
			logDebug("not initialized");
	}

	@Override public void fetchAd() 
	{
		if (m_adUnit != null)
		{
			logDebug("fetchAd");
			// Loading is reported before the request is posted, so a request that throws on the UI
			// thread is only logged and no load failure is reported.
			onRewardedAdLoading();	
			m_activity.runOnUiThread(new Runnable() 
			{
			    public void run() 
			    {
			    	try
			    	{
				    	AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
				    	// When consent is false, "npa" set to "1" is added to the AdMob extras,
				    	// which asks for non-personalized ads.
				    	if (ProviderManager.getInstance().getUserConsent() == false)
				    	{
				    		Bundle extras = new Bundle();
				    		extras.putString("npa", "1");
				    		adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
				    	}
				    	
				    	AdRequest adRequest = adRequestBuilder.build();
				    	
				    	RewardedAd.load(m_activity, m_adUnit, adRequest, getRewardedAdLoadCallback());
			    	}
					catch (Throwable t)
					{
						logError("error in fetchAd: " + t.toString(), t);
					}
			    }
			});
		}
	}

	@Override public void showRewardedAd(Activity activity) 
	{
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable() 
			{
			    public void run() 
			    {
			    	try
			    	{
					    if (m_rewardedAd != null) 
					    {
					    	logDebug("show ad now");
					        // The full-screen callback is attached at show time rather than at
					        // load, so each show gets a new callback.
					        m_rewardedAd.setFullScreenContentCallback(getFullScreenContentCallback());
					        // The consumed and show-request hooks fire before show is called, so
					        // both are reported even if the show then fails through the callback.
					        onRewardedAdConsumed();

					        onRewardedAdShowRequest();
					        m_rewardedAd.show(activity, new OnUserEarnedRewardListener() 
					        {
					            @Override public void onUserEarnedReward(RewardItem rewardItem) 
					            {
					            	// A reward is granted only from this listener, so an ad that
					            	// is closed before the reward is earned grants nothing.
					            	logDebug("onUserEarnedReward");
					                // Handle the reward.
					                onRewardGranted();
					            }
					        });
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
	
	private RewardedAdLoadCallback getRewardedAdLoadCallback()
	{
		return new RewardedAdLoadCallback() 
		{
            @Override public void onAdLoaded(RewardedAd rewardedAd) 
            {
            	// The ad is stored before the loaded hook runs, so it is already available when
            	// the loaded state is reported.
            	m_rewardedAd = rewardedAd;
            	logDebug("onAdLoaded");
                onRewardedAdLoaded();
            }

            @Override public void onAdFailedToLoad(LoadAdError loadAdError) 
            {
            	logDebug("onAdFailedToLoad with error: " + loadAdError.getMessage());
                onRewardedAdFailedToLoad();
            }
        };
	}
	
	private FullScreenContentCallback getFullScreenContentCallback()
	{
		return new FullScreenContentCallback() 
		{
			 @Override public void onAdShowedFullScreenContent() 
             {
                 logDebug("onAdShowedFullScreenContent");
                 onRewardedAdOpened();
             }

             @Override public void onAdDismissedFullScreenContent() 
             {
            	 logDebug("onAdDismissedFullScreenContent");
                 m_rewardedAd = null;
                 onRewardedAdClosed();
             }

             @Override public void onAdImpression() 
             {
            	 logDebug("onAdImpression");
             }

			 @Override public void onAdFailedToShowFullScreenContent(AdError error) 
             {
            	 // After this, showRewardedAd reports "no ad available" until another fetchAd
            	 // loads an ad.
            	 m_rewardedAd = null;
            	 if (error != null)
            		 logDebug("onAdFailedToShowFullScreenContent with error: " + error.getMessage());
            	 else
            		 logDebug("onAdFailedToShowFullScreenContent");
            	 onRewardedAdFailedToShow();
             }
        };
	}

	@Override public String getId() 
	{
		return("admob_backfill");
	}
}
