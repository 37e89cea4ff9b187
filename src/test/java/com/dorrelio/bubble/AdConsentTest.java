/*
 * Drives the consent flow inside the EEA: a Berlin time zone makes the dialog appear before the
 * provider manager is created, accepting creates the providers and turns analytics collection on,
 * and reopening the dialog to decline pushes consent false to Firebase Analytics, Unity ads and
 * AppsFlyer while the user remains a GDPR subject.
 */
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
        // Europe/Berlin lies inside the EEA, which is what makes the consent dialog appear.
        GameHost.launch("Europe/Berlin", true);
        GameHost.idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(GameHost.last("GDPR", "show dialog: ").contains(": AdMob, AppsFlyer, Crashlytics, Firebase Database, Firebase Crash, Firebase Analytics, Flurry, Unity."));
        // Provider creation waits for the answer, so nothing is created while the dialog is open.
        assertFalse(ProviderManager.getInstance().isCreated());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameHost.await("Flurry", "init with key flurry-api-key");
        assertTrue(ProviderManager.getInstance().getUserConsent());
        assertTrue(MainActivity.isGDPRSubject());
        assertEquals("collection enabled: true", GameHost.last("FirebaseAnalytics", "collection"));

        MainActivity.showGDPRConsentDialog();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Reopening builds a new dialog rather than reshowing the earlier one.
        assertNotSame(dialog, again);
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the work started by the decline run on the looper before the asserts read
        // the logs.
        GameHost.idle();

        assertFalse(ProviderManager.getInstance().getUserConsent());
        assertTrue(MainActivity.isGDPRSubject());
        assertEquals("collection enabled: false", GameHost.last("FirebaseAnalytics", "collection"));
        assertEquals("set user consent: false", GameHost.last("Ads.unity", "set user consent"));
        assertEquals("stopTracking true (tracking: false)", GameHost.last("AppsFlyer", "stopTracking"));
    }
}
