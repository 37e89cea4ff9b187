/*
 * Launches outside the EEA and checks that two kinds of reports reach AppsFlyer as attribution
 * events: an install milestone and a named event carrying an integer value.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.*;

import com.appsflyer.AppsFlyerLib;
import com.dorrelio.admanager.provider.ProviderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** The milestone and events with data are tracked by AppsFlyer. */
@RunWith(RobolectricTestRunner.class)
public class AttributionEventTest {
    @Test
    public void milestoneAndEventWithValueAreTracked() throws Exception {
        MainActivity game = GameHost.launch(GameHost.OUTSIDE_EEA, true).get();
        GameHost.idle();
        // 3LevelsMilestone is tracked as 3_levels_completed with no values.
        MainActivity.reportInstallMilestone("3LevelsMilestone");
        // The integer goes under the key "value", so 12 is tracked as {value=12}.
        ProviderManager.getInstance().reportEventWithDataForAttribution(game, "level_reached", 12);

        List<AppsFlyerLib.Event> events = AppsFlyerLib.getInstance().events();
        assertEquals(2, events.size());
        assertEquals("3_levels_completed", events.get(0).name);
        assertEquals(Collections.emptyMap(), events.get(0).values);
        assertEquals("level_reached", events.get(1).name);
        assertEquals(Collections.singletonMap("value", 12), events.get(1).values);
    }
}
