/*
 * Loads and shows one interstitial ad through Google Mobile Ads under the "admob" id, and reports
 * each stage to the InterstitialProvider base class. initialize must run first and keeps the ad
 * unit and activity. fetchAd posts a request to the UI thread, and the load callback stores the
 * result and attaches the full-screen callback. showInterstitial shows the stored ad on the given
 * activity, and the full-screen callback clears it on dismissal or a failed show, so a new fetchAd
 * is needed before the next show.
 */
package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.dorrelio.admanager.provider.InterstitialProvider;
import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;

public class AdmobInterstitialProvider extends InterstitialProvider 
{
	/**
	 * While this is null, fetchAd does nothing.
	 */
	private String 			m_adUnit;
	/**
	 * Holds the single ready ad, from a successful load until it is dismissed or fails to show.
	 */
	private InterstitialAd 	m_interstitialAd;
	/**
	 * Context for loading and showing; each showInterstitial call overwrites it, so later fetches
	 * post to the activity that was used last.
	 */
	private Activity 		m_activity;

	public AdmobInterstitialProvider()
	{
		// DO NOTHING HERE!  NO REFERENCES TO GOOGLE MOBILE ADS MUST HAPPEN UNLESS ACTIVE
	}
	
	@Override public void initialize(Activity activity, JSONObject options)
	{
		logDebugSecret("initialize with: " + options.toString());
		
		// A missing "interstitial_adunit" key leaves the provider uninitialized, and later fetches
		// are skipped.
		if (options.has("interstitial_adunit") == true)
		{
			try 
			{
				m_adUnit = options.getString("interstitial_adunit");
				if (m_adUnit != null)
				{
					m_activity = activity;
					onInterstitialInitialized();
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
		if ((m_adUnit != null) && (m_activity != null))
		{
			logDebug("fetchAd");
			// Loading is reported before posting; if building or loading the request throws, the
			// error is only logged and no load failure hook fires.
			onInterstitialLoading();	
			m_activity.runOnUiThread(new Runnable() 
			{
			    public void run() 
			    {
			    	try
			    	{
				    	AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
				    	// With consent false, "npa" = "1" goes into the AdMob extras bundle to
				    	// request non-personalized ads; with consent true the request has no
				    	// extras.
				    	if (ProviderManager.getInstance().getUserConsent() == false)
				    	{
				    		Bundle extras = new Bundle();
				    		extras.putString("npa", "1");
				    		adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
				    	}
				    	
				    	InterstitialAd.load(m_activity, m_adUnit, adRequestBuilder.build(), getInterstitialAdLoadCallback());
			    	}
					catch (Throwable t)
					{
						logError("error in fetchAd: " + t.toString(), t);
					}
			    }
			});
		}
	}

	@Override public void showInterstitial(Activity activity) 
	{
		if (activity != null)
		{
			m_activity = activity; //activity can be the "current" activity
			m_activity.runOnUiThread(new Runnable() 
			{
			    public void run() 
			    {
			    	try
			    	{
					    if (m_interstitialAd != null)
					    {
							logDebug("show ad now");
							// The ad is consumed before show is called, so a show that later fails
							// through the callback still counts as used.
							onInterstitialConsumed();

					    	m_interstitialAd.show(m_activity);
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
						// An exception while showing is reported the same way as having no ad to
						// show.
						onInterstitialFailedToShow();
					}
			    }
			});
		}
	}
	
	private InterstitialAdLoadCallback getInterstitialAdLoadCallback()
	{
		return new InterstitialAdLoadCallback() 
		{
            @Override public void onAdLoaded(InterstitialAd interstitialAd) 
            {
            	// The m_interstitialAd reference will be null until
                // an ad is loaded.
            	logDebug("onAdLoaded");
                m_interstitialAd = interstitialAd;
                // The callback is attached as soon as the ad loads, so its dismissal and
                // show-failure events clear the stored reference.
                m_interstitialAd.setFullScreenContentCallback(getFullScreenContentCallback());
                onInterstitialLoaded();
            }

			@Override public void onAdFailedToLoad(LoadAdError ad_error) 
            {
            	logDebug("onAdFailedToLoad with error: " + ad_error.getMessage());
                onInterstitialFailedToLoad();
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
                onInterstitialOpened();
            }

            @Override public void onAdImpression() 
            {
            	logDebug("onAdImpression");
            }

            @Override public void onAdDismissedFullScreenContent() 
            {
            	// Set the ad reference to null so you don't show the ad a second time.
                m_interstitialAd = null;
            	logDebug("onAdDismissedFullScreenContent");
                onInterstitialClosed();
            }

			@Override public void onAdFailedToShowFullScreenContent(AdError adError) 
            {
            	// After this, showInterstitial reports "no ad available" until another ad loads.
            	m_interstitialAd = null;
            	onInterstitialFailedToShow();

	            if (adError != null)
	            	logDebug("onAdFailedToShowFullScreenContent with error: " + adError.getMessage());
	            else
	            	logDebug("onAdFailedToShowFullScreenContent");
            }
        };
	}

	@Override public String getId() 
	{
		return("admob");
	}
}
