/*
 * Checks the sequence download end to end: the sample object is fetched, cached verbatim and used
 * to initialize the providers it enables while the ones it leaves out are skipped. A reload then
 * serves a smaller object naming only Firebase reporting, which replaces the cache and sends later
 * events to Firebase Analytics alone.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.*;

import android.content.Context;

import com.dorrelio.admanager.provider.ProviderManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdSequenceTest {
    @Rule
    public GameHost.Storage m_tmp = new GameHost.Storage();

    @Test
    public void theSequenceIsFetchedCachedAndInitializesEnabledProviders() throws Exception {
        // Reading the sample from stubs/server makes the served object and the expected cached
        // string the same text.
        String sample = new String(Files.readAllBytes(new File("stubs/server", GameHost.SEQUENCE).toPath()), StandardCharsets.UTF_8);
        m_tmp.serveSequence(sample);

        ActivityController<MainActivity> controller = GameHost.launch("Asia/Tokyo", true);
        GameHost.await("Grumpy", "onMediationServerSuccess");
        // The download is cached unchanged under "sequence" in admanager_prefs.
        assertEquals(sample, controller.get().getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE).getString("sequence", null));

        GameHost.await("Flurry", "init with key flurry-api-key");
        assertEquals("collection enabled: true", GameHost.last("FirebaseAnalytics", "collection"));
        assertTrue(GameHost.logged("Ads.admob", "initialize"));
        assertTrue(GameHost.logged("Ads.ProviderManager", "provider unity_backfill(core) isn't enabled"));

        // a reload downloads the changed object, which from then on decides the reporting providers
        String next = "{\"enabled\":{\"firebase\":true},\"ads\":{\"reporting\":{\"default\":[{\"firebase\":100}]}}}";
        m_tmp.serveSequence(next);
        ProviderManager.getInstance().reloadMediationData(controller.get());
        // The count 2 waits for the second success, since the first is already in the log.
        GameHost.await("Grumpy", "onMediationServerSuccess", 2);
        assertEquals(next, controller.get().getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE).getString("sequence", null));
        MainActivity.reportEvent("levelStart");
        assertEquals("event: levelStart {}", GameHost.last("FirebaseAnalytics", "event"));
        // Flurry isn't in the new object, so it receives no event.
        assertNull(GameHost.last("Flurry", "event"));
    }
}
