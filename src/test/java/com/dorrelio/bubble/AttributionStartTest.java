/*
 * Checks that AppsFlyer was initialized with the manifest's key and started tracking before any
 * activity launches, since the Application hands its creation to the provider manager, and that
 * the consent dialog shown inside the EEA names AppsFlyer.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The Application starts AppsFlyer with the manifest's key; the consent dialog lists AppsFlyer. */
@RunWith(RobolectricTestRunner.class)
public class AttributionStartTest {
    @Test
    public void appStartInitializesAppsFlyerAndConsentDialogListsIt() throws Exception {
        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        assertEquals("placeholder-appsflyer-key", appsFlyer.getDevKey());
        assertTrue(appsFlyer.isTracking());
        // At this point exactly init and startTracking have been called, in that order.
        assertEquals(Arrays.asList("init placeholder-appsflyer-key", "startTracking"), appsFlyer.calls());

        GameHost.launch(GameHost.INSIDE_EEA, true);
        GameHost.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("AppsFlyer"));
    }
}
