// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads): called members only.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Not part of the SDK: the shared behaviour of the full-screen ad stand-ins. Loads and shows run
 * posted on the main looper. An empty ad unit fails to load (no fill). A shown ad goes through
 * showed, impression, the reward for rewarded ads, and dismissed as if the user closed it; with
 * System property "ads.skip_reward" true the user closes a rewarded ad before earning the reward.
 */
public class StubAd {
    public static final String TAG = "MobileAdsStub";

    private static final Handler s_handler = new Handler(Looper.getMainLooper());

    private FullScreenContentCallback m_callback;

    public static void post(Runnable r) {
        s_handler.post(r);
    }

    public static boolean load(String kind, String adUnitId) {
        boolean fill = adUnitId != null && !adUnitId.isEmpty();
        Log.d(TAG, "load " + kind + " '" + adUnitId + "': " + (fill ? "loaded" : "no fill"));
        return fill;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        m_callback = callback;
    }

    protected void showNow(final String kind, final OnUserEarnedRewardListener rewardListener) {
        Log.d(TAG, "show " + kind);
        post(new Runnable() {
            @Override
            public void run() {
                FullScreenContentCallback cb = m_callback != null ? m_callback : new FullScreenContentCallback() { };
                cb.onAdShowedFullScreenContent();
                cb.onAdImpression();
                if (rewardListener != null && !Boolean.getBoolean("ads.skip_reward")) {
                    Log.d(TAG, "user earned reward");
                    rewardListener.onUserEarnedReward(new com.google.android.gms.ads.rewarded.RewardItem() { });
                }
                Log.d(TAG, "dismissed " + kind);
                cb.onAdDismissedFullScreenContent();
            }
        });
    }
}
