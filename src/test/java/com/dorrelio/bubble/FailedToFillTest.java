/*
 * Starts the game offline so nothing loads, then makes ad requests that hit both failure paths and
 * compares ProviderManager's recorded failure calls in order. The two offline failures carry
 * false. After the ads load online, an interstitial is shown and closed, and the two requests that
 * follow within the same second fail with true.
 */
package com.dorrelio.bubble;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Failed to fill with nothing loaded and for a second request within a second. */
@RunWith(RobolectricTestRunner.class)
public class FailedToFillTest {
    @Test
    public void failsToFillWhenNothingIsLoadedOrTooSoon() throws Exception {
        GameHost host = new GameHost().startOffline();

        // offline, no sequence: nothing is loaded
        MainActivity.showInterstitialAd();
        // Waits one wall-clock second, so the rewarded request that follows is refused for having
        // no ad, not by the one-second guard.
        GameHost.waitForNextRequest();
        MainActivity.showRewardedAd();

        GameHost.goOnline();
        GameHost.waitForAds();
        GameHost.waitForNextRequest();
        // Only this first request of the three is served, which is why onInterstitialClosed is
        // recorded exactly once.
        MainActivity.showInterstitialAd();
        MainActivity.showRewardedAd();
        MainActivity.showInterstitialAd();
        // Gives the close and the failure callbacks time to post back before the event log is
        // read.
        GameHost.settle(500);

        assertEquals(asList("onInterstitialFailedToFill default false", "onRewardedAdFailedToFill default false",
                "onRewardedAdFailedToFill default true", "onInterstitialFailedToFill default true"),
                host.events("onInterstitialFailedToFill", "onRewardedAdFailedToFill"));
        assertEquals(1, host.events("onInterstitialClosed").size());
    }
}
