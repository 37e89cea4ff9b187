/*
 * Checks that AppsFlyer tracking follows consent answers without repeated calls: declining stops
 * it, accepting twice starts it once, and declining again stops it once more. AppsFlyerLib records
 * every call, so the final list shows one start and one stop per change after the init and start
 * made at process start.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Tracking stops once while consent is missing and starts once when it is given. */
@RunWith(RobolectricTestRunner.class)
public class AttributionConsentTest {
    /**
     * Clicks the given button on the latest dialog and idles the looper so the answer is applied
     * before the next assert.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        GameHost.idle();
    }

    @Test
    public void consentWithdrawnStopsOnceAndGivenStartsOnce() throws Exception {
        ActivityController<MainActivity> controller = GameHost.launch(GameHost.INSIDE_EEA, true);
        GameHost.idle();
        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(appsFlyer.isTracking());
        // A pause and resume between answers must add no tracking calls, as the final list shows.
        controller.pause().resume();

        MainActivity.showGDPRConsentDialog();
        answer(DialogInterface.BUTTON_POSITIVE);
        MainActivity.showGDPRConsentDialog();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(appsFlyer.isTracking());

        MainActivity.showGDPRConsentDialog();
        answer(DialogInterface.BUTTON_NEGATIVE);
        controller.pause().resume();
        assertFalse(appsFlyer.isTracking());

        assertEquals(Arrays.asList("init placeholder-appsflyer-key", "startTracking", "stopTracking true",
                "startTracking", "stopTracking true"), appsFlyer.calls());
    }
}
