// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk): called members only.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class RewardedVideoAd extends StubFullScreenAd<RewardedVideoAdListener> {
    public RewardedVideoAd(Context context, String placementId) {
        super(placementId);
    }

    @Override
    protected void shown() {
        m_listener.onLoggingImpression(this);
        // A system property decides the reward here, not whether a video was actually watched.
        if (!Boolean.getBoolean("ads.skip_reward")) {
            Log.d(TAG, "rewarded video completed");
            m_listener.onRewardedVideoCompleted();
        }
        Log.d(TAG, "rewarded video closed");
        m_listener.onRewardedVideoClosed();
    }
}
