package com.dorrelio.bubble;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ads become ready after start-up and the first sequence. */
@RunWith(RobolectricTestRunner.class)
public class AdsReadyTest {
    @Test
    public void interstitialAndRewardedBecomeReady() throws Exception {
        GameHost host = new GameHost().start();
        GameHost.waitForAds();
        GameHost.settle(500);

        assertTrue(MainActivity.isInterstitialAdReady());
        assertTrue(MainActivity.isRewardedAdReady());
        // told once per placement, though every provider of the sample sequence loaded an ad
        assertEquals(asList("onInterstitialReady default"), host.events("onInterstitialReady"));
        assertEquals(asList("onRewardedAdReady default"), host.events("onRewardedAdReady"));
        assertTrue(GameHost.heard("providerManagerOnInterstitialReady null"));
        assertTrue(GameHost.heard("providerManagerOnRewardedAdReady null"));
    }
}
