// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads): called members only.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StubAd;

public class InterstitialAd extends StubAd {
    private InterstitialAd() {
    }

    public static void load(Context context, final String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                // Context and request are ignored; only a null or empty ad unit fails to fill.
                if (StubAd.load("interstitial", adUnitId))
                    callback.onAdLoaded(new InterstitialAd());
                else
                    callback.onAdFailedToLoad(new LoadAdError("No fill."));
            }
        });
    }

    public void show(Activity activity) {
        showNow("interstitial", null);
    }
}
