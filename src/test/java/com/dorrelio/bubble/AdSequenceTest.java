package com.dorrelio.bubble;

import static org.junit.Assert.*;

import android.content.Context;

import com.dorrelio.admanager.provider.ProviderManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdSequenceTest {
    static final String OBJECT = "game-backend.example/mediation/android/com-dg-dorrelio-bubble-pop-quest-fairy-king.json";

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty("storage.dir");
    }

    @Test
    public void theSequenceIsFetchedCachedAndInitializesEnabledProviders() throws Exception {
        File object = new File(m_tmp.getRoot(), OBJECT);
        object.getParentFile().mkdirs();
        Files.copy(new File("stubs/server", OBJECT).toPath(), object.toPath());
        System.setProperty("storage.dir", m_tmp.getRoot().getPath());

        ActivityController<MainActivity> controller = AdHarness.launch("Asia/Tokyo");
        AdHarness.await("Grumpy", "onMediationServerSuccess");
        String sample = new String(Files.readAllBytes(object.toPath()), StandardCharsets.UTF_8);
        assertEquals(sample, controller.get().getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE).getString("sequence", null));

        AdHarness.await("Flurry", "init with key flurry-api-key");
        assertEquals("collection enabled: true", AdHarness.last("FirebaseAnalytics", "collection"));
        assertTrue(AdHarness.lines("Ads.admob").contains("initialize"));
        assertTrue(AdHarness.lines("Ads.ProviderManager").contains("provider unity_backfill(core) isn't enabled"));

        // a reload downloads the changed object, which from then on decides the reporting providers
        String next = "{\"enabled\":{\"firebase\":true},\"ads\":{\"reporting\":{\"default\":[{\"firebase\":100}]}}}";
        Files.write(object.toPath(), next.getBytes(StandardCharsets.UTF_8));
        ProviderManager.getInstance().reloadMediationData(controller.get());
        AdHarness.await("Grumpy", "onMediationServerSuccess", 2);
        assertEquals(next, controller.get().getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE).getString("sequence", null));
        MainActivity.reportEvent("levelStart");
        assertEquals("event: levelStart {}", AdHarness.last("FirebaseAnalytics", "event"));
        assertNull(AdHarness.last("Flurry", "event"));
    }
}
