/*
 * Serves truncated JSON as the sequence and checks the fallback: the parse failure reaches the
 * game as a mediation server error, nothing is cached under "sequence", and the built-in default
 * decides the providers, so AdMob initializes, Firebase reporting is disabled and Flurry never
 * starts.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdInvalidSequenceTest {
    @Rule
    public GameHost.Storage m_tmp = new GameHost.Storage();

    @Test
    public void invalidJsonIsAnErrorAndTheBuiltInDefaultIsUsed() throws Exception {
        m_tmp.serveSequence("{\"enabled\": {");

        ActivityController<MainActivity> controller = GameHost.launch("UTC", true);
        GameHost.await("Grumpy", "onMediationServerError: parseRemoteJSON");
        assertFalse(controller.get().getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE).contains("sequence"));
        assertTrue(GameHost.logged("Ads.admob", "initialize"));
        assertTrue(GameHost.logged("Ads.ProviderManager", "provider firebase(reporting) isn't enabled"));
        assertNull(GameHost.last("Flurry", "init"));
    }
}
