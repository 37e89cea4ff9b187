// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads): called members only.
package com.google.android.gms.ads.rewarded;

/** Handed to the reward listener; the app reads nothing from it. */
public interface RewardItem {
}
