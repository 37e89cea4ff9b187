/*
 * Checks that a decline stored in gdpr_consent before launch is used as is: no dialog appears, the
 * user is a GDPR subject without consent, Crashlytics collection is off, Flurry is skipped as a
 * provider requiring consent, and Firebase Analytics drops events instead of sending them.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.*;

import android.content.Context;

import com.dorrelio.admanager.provider.ProviderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdStoredConsentTest {
    @Test
    public void aStoredDeclineIsUsedWithoutDialogAndSkipsConsentRequiringProviders() throws Exception {
        // Stored before launch so the location and answer are read at start-up; isGDPRSubject
        // below confirms the location counts as inside the area.
        RuntimeEnvironment.getApplication().getSharedPreferences("gdpr_consent", Context.MODE_PRIVATE).edit()
                .putString("consent", "NO_CONSENT").putString("location", "IN_EAA").commit();

        GameHost.launch("Europe/Paris", true);
        GameHost.await("Grumpy", "onMediationServerSuccess");

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(MainActivity.isGDPRSubject());
        assertFalse(ProviderManager.getInstance().getUserConsent());
        assertEquals("collection enabled: false", GameHost.last("Crashlytics", "collection"));

        assertTrue(GameHost.logged("Ads.ProviderManager", "provider flurry(reporting) requires user consent, skipped"));
        // Flurry is never initialized, so it also logs no event below.
        assertNull(GameHost.last("Flurry", "init"));
        MainActivity.reportEvent("levelStart");
        assertNull(GameHost.last("Flurry", "event"));
        assertEquals("event dropped (collection off): levelStart {}", GameHost.last("FirebaseAnalytics", "event"));
    }
}
