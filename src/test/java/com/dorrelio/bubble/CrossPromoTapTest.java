package com.dorrelio.bubble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;

import com.dorrelio.admanager.crosspromo.CrossPromoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** A tap opens an installed app, else its store page. */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoTapTest {
    @Test
    public void tapOpensInstalledAppOrStorePage() throws Exception {
        // The shadow package manager is where the test declares which other packages count as
        // installed.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName fairyMatch = new ComponentName("com.example.fairymatch", "com.example.fairymatch.Main");
        pm.addActivityIfNotPresent(fairyMatch);
        // Without an ACTION_MAIN/CATEGORY_LAUNCHER filter, a launch-intent lookup for the package
        // finds no activity, so the Open tap could not resolve to fairyMatch.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(fairyMatch, launcher);
        MainActivity game = GameHost.launch(GameHost.OUTSIDE_EEA, true).get();
        GameHost.idle();
        // Fails the test with "wall ready" if the wall is not ready within about 10 s of looper
        // steps.
        GameHost.until("wall ready", MainActivity::isOfferwallReady);
        MainActivity.showOfferwall();
        // Robolectric only records started activities, so the wall is built by hand from the
        // intent the game started.
        CrossPromoActivity wall = Robolectric.buildActivity(CrossPromoActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // The first ListView found, depth first, under the content view.
        ListView list = GameHost.views(wall.findViewById(android.R.id.content), ListView.class).get(0);

        // rows: King Solitaire, Bubble Garden (not installed), Fairy Match (installed)
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Row 0 (King Solitaire, not installed) is tapped as a whole row through performItemClick,
        // not through its button, and still leads to the store page.
        Intent store = shadowOf(wall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.kingsolitaire", store.getDataString());

        // View id 3 is the row's action button, and row 2 is Fairy Match, which is installed, so
        // its click launches the app itself.
        list.getAdapter().getView(2, null, list).findViewById(3).performClick();
        assertEquals(fairyMatch, shadowOf(wall).getNextStartedActivity().getComponent());

        // The package metadata is changed after the wall was created, so this shows the store
        // choice is read when the tap happens.
        pm.getInternalMutablePackageInfo(wall.getPackageName()).applicationInfo.metaData.putString("dorrelio.store", "amazon");
        View bubbleGardenButton = list.getAdapter().getView(1, null, list).findViewById(3);
        bubbleGardenButton.performClick();
        assertEquals("amzn://apps/android?p=com.example.bubblegarden", shadowOf(wall).getNextStartedActivity().getDataString());
    }
}
