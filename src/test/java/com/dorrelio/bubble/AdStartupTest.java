/*
 * Launches outside the EEA and checks start-up without a consent dialog: consent counts as given,
 * Crashlytics collects and receives lines written through grumpy.Log, the network monitor sees the
 * activity's start, and Flurry sessions follow the activity's stop and start.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.*;

import com.dorrelio.admanager.network.NetworkMonitor;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.grumpy.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdStartupTest {
    @Test
    public void outsideTheEeaStartUpInstallsCrashlyticsAndDrivesTheWorkers() throws Exception {
        ActivityController<MainActivity> controller = GameHost.launch("America/New_York", true);
        GameHost.await("Grumpy", "onInitialize");

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(MainActivity.isGDPRSubject());
        assertTrue(ProviderManager.getInstance().getUserConsent());
        assertEquals("collection enabled: true", GameHost.last("Crashlytics", "collection"));
        Log.d("Bubble", "level 3 started");
        // Log lines reach Crashlytics as level, tag and message, here D/Bubble: level 3 started.
        assertEquals("log: D/Bubble: level 3 started", GameHost.last("Crashlytics", "log: D/Bubble"));

        // the workers came after the activity had started: its start still reached NetworkMonitor
        assertTrue(NetworkMonitor.getInstance().isNetworkConnected());
        GameHost.await("Flurry", "init with key flurry-api-key");
        // Stopping the activity ends the Flurry session and starting it again begins a new one.
        controller.pause().stop();
        assertEquals("session end", GameHost.last("Flurry", "session"));
        controller.start().resume();
        assertEquals("session start", GameHost.last("Flurry", "session"));
    }
}
