// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk): called members only.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd extends StubFullScreenAd<InterstitialAdListener> {
    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    @Override
    protected void shown() {
        m_listener.onInterstitialDisplayed(this);
        m_listener.onLoggingImpression(this);
        Log.d(TAG, "interstitial dismissed");
        // Dismissal follows display at once here; the real ad waits until the user closes it.
        m_listener.onInterstitialDismissed(this);
    }
}
