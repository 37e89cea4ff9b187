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
        RuntimeEnvironment.getApplication().getSharedPreferences("gdpr_consent", Context.MODE_PRIVATE).edit()
                .putString("consent", "NO_CONSENT").putString("location", "IN_EAA").commit();

        AdHarness.launch("Europe/Paris");
        AdHarness.await("Grumpy", "onMediationServerSuccess");

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(MainActivity.isGDPRSubject());
        assertFalse(ProviderManager.getInstance().getUserConsent());
        assertEquals("collection enabled: false", AdHarness.last("Crashlytics", "collection"));

        assertTrue(AdHarness.lines("Ads.ProviderManager").contains("provider flurry(reporting) requires user consent, skipped"));
        assertNull(AdHarness.last("Flurry", "init"));
        MainActivity.reportEvent("levelStart");
        assertNull(AdHarness.last("Flurry", "event"));
        assertEquals("event dropped (collection off): levelStart {}", AdHarness.last("FirebaseAnalytics", "event"));
    }
}
