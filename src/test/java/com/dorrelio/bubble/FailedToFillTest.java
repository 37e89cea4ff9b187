package com.dorrelio.bubble;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 5, job 4: failed to fill with nothing loaded and for a second request within a second. */
@RunWith(RobolectricTestRunner.class)
public class FailedToFillTest {
    @Test
    public void failsToFillWhenNothingIsLoadedOrTooSoon() throws Exception {
        AdsHost host = new AdsHost().startOffline();

        // offline, no sequence: nothing is loaded
        MainActivity.showInterstitialAd();
        AdsHost.waitForNextRequest();
        MainActivity.showRewardedAd();

        AdsHost.goOnline();
        host.waitForAds();
        AdsHost.waitForNextRequest();
        MainActivity.showInterstitialAd();
        MainActivity.showRewardedAd();
        MainActivity.showInterstitialAd();
        host.idle(500);

        assertEquals(asList("onInterstitialFailedToFill default false", "onRewardedAdFailedToFill default false",
                "onRewardedAdFailedToFill default true", "onInterstitialFailedToFill default true"),
                host.events("onInterstitialFailedToFill", "onRewardedAdFailedToFill"));
        assertEquals(1, host.events("onInterstitialClosed").size());
    }
}
