/*
 * Shows two rewarded ads, the second with the ads.skip_reward system property set. Each
 * onRewardedAdClosed event must end with whether the reward was earned: true for the first ad,
 * then false for the second. The engine's call log must hold the matching
 * providerManagerOnRewardedAdClosed events, with 1 logged before 0.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrelio.hoststubs.ShadowGrumpyNative;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The engine hears whether the rewarded ad was completed. */
@RunWith(RobolectricTestRunner.class)
public class RewardedShowTest {
    @After
    public void tearDown() {
        // System properties are JVM-wide, so the property is cleared after the test to keep it
        // from affecting rewarded ads in later tests.
        System.clearProperty("ads.skip_reward");
    }

    @Test
    public void closedCarriesTheReward() throws Exception {
        GameHost host = new GameHost().start();
        GameHost.waitForAds();

        MainActivity.showRewardedAd();
        GameHost.settle(500);
        GameHost.waitForNextRequest();
        System.setProperty("ads.skip_reward", "true"); // the user closes the next ad early
        MainActivity.showRewardedAd();
        GameHost.settle(500);

        List<String> closed = host.events("onRewardedAdClosed");
        assertEquals(2, closed.size());
        assertTrue(closed.get(0), closed.get(0).matches("onRewardedAdClosed default \\w+ true"));
        assertTrue(closed.get(1), closed.get(1).matches("onRewardedAdClosed default \\w+ false"));
        List<String> calls = ShadowGrumpyNative.calls();
        int completed = calls.indexOf("NativeOnUserEvent providerManagerOnRewardedAdClosed 1");
        assertTrue(completed >= 0 && calls.indexOf("NativeOnUserEvent providerManagerOnRewardedAdClosed 0") > completed);
    }
}
