/*
 * Checks that each of the nine ad adapters can serve both placements when the sequence puts it
 * first. After one start-up with a neutral sequence, each round serves a new sequence led by the
 * next id, reloads mediation data and waits for that download, then shows an interstitial and a
 * rewarded ad. The closed events recorded across all rounds must name each id in order, with the
 * rewarded close reported as true.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.assertEquals;

import com.dorrelio.admanager.provider.ProviderManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Each adapter family serves interstitial and rewarded ads when a sequence puts it first. */
@RunWith(RobolectricTestRunner.class)
public class AdFamiliesTest {
    /**
     * Three families of three adapters each; sequence() enables all nine and each loop round puts
     * one of them first.
     */
    private static final String[] IDS = {"admob", "admob_backfill", "admob_backfill2", "facebook", "facebook_backfill",
            "facebook_backfill2", "unity", "unity_backfill", "unity_backfill2"};

    @Rule
    public GameHost.Storage m_storage = new GameHost.Storage();

    @Test
    public void eachFamilyServesAdsWhenFirst() throws Exception {
        // With null no id is placed first, so start-up runs with the plain list of all nine.
        m_storage.serveSequence(sequence(null));
        GameHost host = new GameHost().start();
        GameHost.waitForAds();

        List<String> expected = new ArrayList<>();
        for (String id : IDS) {
            m_storage.serveSequence(sequence(id));
            // The count is taken before the reload so the wait below ends on this round's download
            // and not on an earlier one.
            int downloads = host.events("onMediationServerSuccess").size();
            ProviderManager.getInstance().reloadMediationData(host.controller.get());
            GameHost.idleUntil(() -> host.events("onMediationServerSuccess").size() > downloads);

            GameHost.waitForNextRequest();
            MainActivity.showInterstitialAd();
            GameHost.settle(500);
            GameHost.waitForNextRequest();
            MainActivity.showRewardedAd();
            GameHost.settle(500);
            expected.add("onInterstitialClosed default " + id);
            expected.add("onRewardedAdClosed default " + id + " true");
        }
        assertEquals(expected, host.events("onInterstitialClosed", "onRewardedAdClosed"));
    }

    /** Every family enabled; first (if not null) leads both placements, the rest follow. */
    private static String sequence(String first) {
        StringBuilder enabled = new StringBuilder();
        // For first = "unity" the list starts {"unity": 100}, {"admob": 100}, … so unity appears
        // twice, once in the lead; for null it starts at admob.
        StringBuilder levels = new StringBuilder(first == null ? "" : "{\"" + first + "\": 100}");
        for (String id : IDS) {
            // Checking the builder's length keeps the separator off the first entry.
            enabled.append(enabled.length() == 0 ? "" : ", ").append('"').append(id).append("\": true");
            levels.append(levels.length() == 0 ? "" : ", ").append("{\"").append(id).append("\": 100}");
        }
        return "{\"enabled\": {" + enabled + "}, \"ads\": {\"interstitial\": {\"default\": [" + levels
                + "]}, \"rewarded\": {\"default\": [" + levels + "]}}}";
    }
}
