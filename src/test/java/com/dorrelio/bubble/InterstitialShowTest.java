/*
 * Serves a mediation sequence whose first interstitial entry, admob_backfill2, is not in the
 * enabled map, so the default placement must fall through to facebook. The host starts online and
 * waits until an interstitial is ready, then shows it. The ProviderManager listener calls are
 * checked: one unavailable for the skipped entry, then opened and closed by facebook, then ready
 * again. The engine events must show the same order, with a new ready after the close.
 */
package com.dorrelio.bubble;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrelio.hoststubs.ShadowGrumpyNative;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** showInterstitialAd shows the first loaded provider's ad, then fetches the next. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialShowTest {
    /**
     * The rule creates a fresh folder for each test and clears storage.dir afterwards.
     */
    @Rule
    public GameHost.Storage m_storage = new GameHost.Storage();

    @Test
    public void showsFirstLoadedProviderAndFetchesTheNextAd() throws Exception {
        // admob_backfill2 comes first but is not enabled, so it never loads
        m_storage.serveSequence("{\"enabled\": {\"facebook\": true, \"admob\": true},"
                + " \"ads\": {\"interstitial\": {\"default\": [{\"admob_backfill2\": 100}, {\"facebook\": 100}]}}}");
        // The sequence is served before start(), so it is already in place when MainActivity is
        // created.
        GameHost host = new GameHost().start();
        // The result is not asserted here; if nothing loads, the event list below fails instead.
        GameHost.idleUntil(MainActivity::isInterstitialAdReady);

        MainActivity.showInterstitialAd();
        GameHost.settle(500);

        assertEquals(asList("onInterstitialReady default", "onInterstitialUnavailable default",
                "onInterstitialOpened default facebook", "onInterstitialClosed default facebook",
                "onInterstitialReady default"), host.events("onInterstitial"));
        assertTrue(MainActivity.isInterstitialAdReady());
        List<String> calls = ShadowGrumpyNative.calls();
        // indexOf gives -1 when the line is missing, so the unavailable >= 0 check also requires
        // that the event was sent at all.
        int unavailable = calls.indexOf("NativeOnUserEvent providerManagerOnInterstitialUnavailable null");
        int closed = calls.indexOf("NativeOnUserEvent providerManagerOnInterstitialClosed null");
        assertTrue(unavailable >= 0 && closed > unavailable);
        // lastIndexOf is used because a ready event is also sent before the show, and only the one
        // after the close proves the next ad was fetched.
        assertTrue(calls.lastIndexOf("NativeOnUserEvent providerManagerOnInterstitialReady null") > closed);
    }
}
