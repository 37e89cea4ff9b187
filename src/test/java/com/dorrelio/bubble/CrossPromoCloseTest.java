/*
 * Shows the cross-promo wall before any feed is there and checks it fails without starting an
 * activity. After a connectivity broadcast the wall becomes ready; showing it then opens
 * CrossPromoActivity, built here from the intent MainActivity started, and tapping its first
 * ImageView finishes the wall and reports the close to the game.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorrelio.admanager.crosspromo.CrossPromoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Without a feed the wall fails to show; the close button finishes it and tells MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoCloseTest {
    @Test
    public void noFeedFailsToShowAndCloseButtonReportsClosed() throws Exception {
        MainActivity game = GameHost.launch(GameHost.OUTSIDE_EEA, false).get();
        GameHost.idle();
        MainActivity.showOfferwall();
        assertTrue(GameHost.logged("Grumpy", "onCrossPromoWallFailedToShow"));
        assertNull(shadowOf(game).getNextStartedActivity());

        // After this broadcast the wall becomes ready, which until waits for.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        GameHost.until("wall ready", MainActivity::isOfferwallReady);
        MainActivity.showOfferwall();
        assertTrue(GameHost.logged("Grumpy", "onCrossPromoWallOpened"));
        // The wall is built from the very intent MainActivity started, so it gets the same extras.
        CrossPromoActivity wall = Robolectric.buildActivity(CrossPromoActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();

        // The close button is the first ImageView in the wall's content view.
        GameHost.views(wall.findViewById(android.R.id.content), android.widget.ImageView.class).get(0).performClick();
        assertTrue(wall.isFinishing());
        assertTrue(GameHost.logged("Grumpy", "onCrossPromoWallClosed"));
    }
}
