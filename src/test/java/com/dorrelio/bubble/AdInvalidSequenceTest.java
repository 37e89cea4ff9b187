package com.dorrelio.bubble;

import static org.junit.Assert.*;

import android.content.Context;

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
public class AdInvalidSequenceTest {
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty("storage.dir");
    }

    @Test
    public void invalidJsonIsAnErrorAndTheBuiltInDefaultIsUsed() throws Exception {
        File object = new File(m_tmp.getRoot(), AdSequenceTest.OBJECT);
        object.getParentFile().mkdirs();
        Files.write(object.toPath(), "{\"enabled\": {".getBytes(StandardCharsets.UTF_8));
        System.setProperty("storage.dir", m_tmp.getRoot().getPath());

        ActivityController<MainActivity> controller = AdHarness.launch("UTC");
        AdHarness.await("Grumpy", "onMediationServerError: parseRemoteJSON");
        assertFalse(controller.get().getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE).contains("sequence"));
        assertTrue(AdHarness.lines("Ads.admob").contains("initialize"));
        assertTrue(AdHarness.lines("Ads.ProviderManager").contains("provider firebase(reporting) isn't enabled"));
        assertNull(AdHarness.last("Flurry", "init"));
    }
}
