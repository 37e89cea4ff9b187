// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads): called members only.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StubAd;

public class RewardedAd extends StubAd {
    private RewardedAd() {
    }

    public static void load(Context context, final String adUnitId, AdRequest request, final RewardedAdLoadCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                // Context and request are ignored; fill depends only on a non-empty ad unit.
                if (StubAd.load("rewarded", adUnitId))
                    callback.onAdLoaded(new RewardedAd());
                else
                    callback.onAdFailedToLoad(new LoadAdError("No fill."));
            }
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        showNow("rewarded", listener);
    }
}
