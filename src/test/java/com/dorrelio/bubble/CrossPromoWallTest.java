/*
 * Opens the offerwall and checks what it shows. The title must be the first TextView and the close
 * button the first ImageView, with a drawable. Rows must carry only the valid apps, with the
 * not-installed ones first. Each row is inflated through the adapter and read by child ids: 1 is
 * the icon, 2 the title, 3 the button. Installed apps are labelled "Open" and the others
 * "Install". The test then waits until every icon holds a real bitmap.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrelio.admanager.crosspromo.CrossPromoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** showOfferwall() opens the "More Games" list of the sample feed, icons through the Glide stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoWallTest {
    @Test
    public void wallListsValidAppsNotInstalledFirstThenByPriority() throws Exception {
        // Registering just an activity for the package is enough for the wall to label Fairy Match
        // "Open" and move it to the end.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.example.fairymatch", "com.example.fairymatch.Main"));
        MainActivity game = GameHost.launch(GameHost.OUTSIDE_EEA, true).get();
        GameHost.idle();
        GameHost.until("wall ready", MainActivity::isOfferwallReady);

        MainActivity.showOfferwall();
        Intent intent = shadowOf(game).getNextStartedActivity();
        // The game must have started CrossPromoActivity itself, not some other screen.
        assertEquals(CrossPromoActivity.class.getName(), intent.getComponent().getClassName());
        CrossPromoActivity wall = Robolectric.buildActivity(CrossPromoActivity.class, intent).setup().get();
        android.view.View root = wall.findViewById(android.R.id.content);

        assertEquals("More Games", GameHost.views(root, TextView.class).get(0).getText().toString());
        // The message names the assertion, since the first ImageView found in tree order is the
        // close button.
        assertNotNull("close button image", GameHost.views(root, ImageView.class).get(0).getDrawable());

        ListView list = GameHost.views(root, ListView.class).get(0);
        List<String> rows = new ArrayList<>();
        final List<ImageView> icons = new ArrayList<>();
        // getView with a null convertView inflates each row fresh, so all rows can be read without
        // scrolling or laying out the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(2)).getText() + " " + ((Button) row.findViewById(3)).getText());
            // The icon views are kept so the wait below can watch their drawables change.
            icons.add((ImageView) row.findViewById(1));
        }
        // the game's own package and the entry without an icon are left out
        assertEquals(Arrays.asList("King Solitaire Install", "Bubble Garden Install", "Fairy Match Open"), rows);

        // the list clears each icon (an empty BitmapDrawable) before Glide sets the fetched one
        GameHost.until("icons loaded", () -> icons.stream().allMatch(icon -> ((BitmapDrawable) icon.getDrawable()).getBitmap() != null));
        // Index 0 is King Solitaire's row, whose fetched bitmap must be 48 pixels wide.
        assertEquals(48, ((BitmapDrawable) icons.get(0).getDrawable()).getBitmap().getWidth());
    }
}
