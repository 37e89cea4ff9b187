/*
 * Checks, on Robolectric's paused main looper, that an interstitial provider and a rewarded
 * provider each retry a failed load after a delay. Each anonymous provider counts its fetches in
 * the shared m_fetches array, failing the first fetch and loading on any later one. Advancing the
 * clock 29 seconds shows no refetch yet; one more second brings both second fetches, which load.
 */
package com.dorrelio.admanager.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/** After a failed load an ad provider fetches again later (here the second fetch fills). */
@RunWith(RobolectricTestRunner.class)
public class FailedLoadRetryTest {
    /**
     * Slot 0 counts interstitial fetches and slot 1 rewarded fetches, so both are checked in one
     * string such as [1, 1].
     */
    private final int[] m_fetches = new int[2];

    @Test
    public void failedLoadIsRetriedAfterThirtySeconds() {
        InterstitialProvider interstitial = new InterstitialProvider() {
            public String getId() { return "test"; }
            public void showInterstitial(Activity activity) { }
            public void fetchAd() {
                if (++m_fetches[0] == 1) onInterstitialFailedToLoad(); else onInterstitialLoaded();
            }
        };
        RewardedAdProvider rewarded = new RewardedAdProvider() {
            public String getId() { return "test"; }
            public void showRewardedAd(Activity activity) { }
            public void fetchAd() {
                if (++m_fetches[1] == 1) onRewardedAdFailedToLoad(); else onRewardedAdLoaded();
            }
        };

        // The counts reach 1 with no direct call to fetchAd, so these initialization calls are
        // what lead to the first fetch.
        interstitial.onInterstitialInitialized();
        rewarded.onRewardedAdInitialized();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("[1, 1]", Arrays.toString(m_fetches));
        assertFalse(interstitial.isInterstitialLoaded() || rewarded.isRewardedAdLoaded());

        // 29 plus 1 puts the clock at 30 seconds, the retry delay the test name states.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[2, 2]", Arrays.toString(m_fetches));
        assertTrue(interstitial.isInterstitialLoaded() && rewarded.isRewardedAdLoaded());
    }
}
