package com.dorrelio.bubble;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dorrelio.admanager.provider.ProviderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdConsentTest {
    @Test
    public void insideTheEeaTheAnswerInitializesAndAChangedAnswerReachesProviders() throws Exception {
        AdHarness.launch("Europe/Berlin");
        AdHarness.idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AdHarness.last("GDPR", "show dialog: ").contains(": AdMob, AppsFlyer, Crashlytics, Firebase Database, Firebase Crash, Firebase Analytics, Flurry, Unity."));
        assertFalse(ProviderManager.getInstance().isCreated());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AdHarness.await("Flurry", "init with key flurry-api-key");
        assertTrue(ProviderManager.getInstance().getUserConsent());
        assertTrue(MainActivity.isGDPRSubject());
        assertEquals("collection enabled: true", AdHarness.last("FirebaseAnalytics", "collection"));

        MainActivity.showGDPRConsentDialog();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AdHarness.idle();

        assertFalse(ProviderManager.getInstance().getUserConsent());
        assertTrue(MainActivity.isGDPRSubject());
        assertEquals("collection enabled: false", AdHarness.last("FirebaseAnalytics", "collection"));
        assertEquals("set user consent: false", AdHarness.last("Ads.unity", "set user consent"));
        assertEquals("stopTracking true (tracking: false)", AdHarness.last("AppsFlyer", "stopTracking"));
    }
}
