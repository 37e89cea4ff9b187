/*
 * Checks that ProviderManager.disableLocalNotification both removes a reminder alarm that is
 * already set and keeps later stops from setting another. The reminder is enabled, then the
 * activity is paused and stopped so that exactly one alarm exists before disabling. After that, a
 * full restart, resume, pause and stop cycle must still leave the AlarmManager with no scheduled
 * alarms.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.dorrelio.admanager.provider.ProviderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Disabling cancels the pending reminder and stops later scheduling. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDisableTest {
    @Test
    public void disableCancelsPendingAlarmAndStopsScheduling() throws Exception {
        ActivityController<MainActivity> controller = GameHost.launch(GameHost.OUTSIDE_EEA, true);
        GameHost.idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
        MainActivity.enableLocalNotification("Title", "Come back", 3600);
        // The alarm is set when the activity stops, not when the reminder is enabled, so the count
        // of 1 is checked only after the stop.
        controller.pause().stop();
        assertEquals(1, alarms.getScheduledAlarms().size());

        ProviderManager.getInstance().disableLocalNotification(controller.get());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        controller.restart().resume().pause().stop();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
