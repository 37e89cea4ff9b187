/*
 * Exercises the rating prompt that takes the place of an interstitial when the num_interstitials
 * count in admanager_prefs reaches the tenth request. The count is seeded at 8 so that one real
 * interstitial comes first. After that, each prompt is reached by putting the count back at 9 and
 * requesting again. The rate button opens a store page whose URI depends on the dorrelio.store
 * metadata. Declining and pressing back both close the prompt, and each reports
 * onInterstitialClosed. The event list must end with two accepts and two declines.
 */
package com.dorrelio.bubble;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Every tenth interstitial request asks for a rating until the user rates. */
@RunWith(RobolectricTestRunner.class)
public class RatingDialogTest {
    private static final String PACKAGE = "com.dg.dorrelio.bubble.pop.quest.fairy.king";

    private GameHost m_host;

    @Test
    public void tenthRequestAsksForARating() throws Exception {
        m_host = new GameHost().start();
        GameHost.waitForAds();
        MainActivity activity = m_host.controller.get();
        SharedPreferences prefs = activity.getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("num_interstitials", 8).commit();

        MainActivity.showInterstitialAd(); // the ninth: an ad
        GameHost.settle(500);
        assertEquals(1, m_host.events("onInterstitialClosed").size());

        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("market://details?id=" + PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).applicationInfo.metaData.putString("dorrelio.store", "amazon");
        // app_rated is cleared and the count put back at 9, so the next request is again the tenth
        // and shows the prompt.
        prefs.edit().putInt("num_interstitials", 9).putBoolean("app_rated", false).commit();
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("amzn://apps/android?p=" + PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());
        // Accepting does not report onInterstitialClosed; the decline and the back press below
        // raise the total from 1 to 3.
        assertEquals(1, m_host.events("onInterstitialClosed").size());

        prefs.edit().putInt("num_interstitials", 9).putBoolean("app_rated", false).commit();
        click(DialogInterface.BUTTON_NEGATIVE);
        GameHost.settle(500);
        // Only the count is reset here, and the prompt still appears after the decline.
        prefs.edit().putInt("num_interstitials", 9).commit();
        rateDialog().onBackPressed();
        GameHost.settle(500);

        assertEquals(asList("onAppRatingAccepted", "onAppRatingAccepted", "onAppRatingDeclined", "onAppRatingDeclined"),
                m_host.events("onAppRating"));
        assertEquals(3, m_host.events("onInterstitialClosed").size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void click(int button) throws Exception {
        rateDialog().getButton(button).performClick();
        GameHost.settle(100);
    }

    /** Makes the next (tenth) interstitial request, which shows the rating dialog. */
    private AlertDialog rateDialog() throws Exception {
        GameHost.waitForNextRequest();
        MainActivity.showInterstitialAd();
        GameHost.settle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate this game", shadowOf(dialog).getTitle());
        return dialog;
    }
}
