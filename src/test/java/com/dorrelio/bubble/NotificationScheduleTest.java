/*
 * Follows the reminder alarm's lifecycle: enabling the reminder schedules nothing, stopping the
 * activity sets one RTC_WAKEUP alarm about 3600 s ahead, and starting the activity again clears
 * it. The alarm's PendingIntent must be immutable and must target LocalNotificationReceiver. It
 * carries the title and the decorated message as the notif_title and notif_message extras.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.dorrelio.admanager.notification.LocalNotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Stopping the activity sets the reminder alarm an hour ahead; starting it again cancels it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationScheduleTest {
    @Test
    public void stopSchedulesAlarmAndStartCancelsIt() throws Exception {
        ActivityController<MainActivity> controller = GameHost.launch(GameHost.OUTSIDE_EEA, true);
        GameHost.idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
        MainActivity.enableLocalNotification("Title", "Come back", 3600);
        assertNull(alarms.getNextScheduledAlarm());

        // Taken before the stop, so the expected trigger is before + 3600 * 1000 ms. The 60 s
        // tolerance covers the time between this read and the scheduling call; for example, a
        // trigger at before + 3,600,250 ms passes.
        long before = System.currentTimeMillis();
        controller.pause().stop();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 3600_000L) < 60_000L);
        // targetSdkVersion 34: a PendingIntent without FLAG_IMMUTABLE or FLAG_MUTABLE throws on a device
        assertTrue(shadowOf(alarm.operation).isImmutable());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalNotificationReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("Title", fired.getStringExtra("notif_title"));
        assertEquals("\uD83C\uDF81 Come back \uD83C\uDF81", fired.getStringExtra("notif_message"));

        // start() alone, without resume, is enough to cancel the alarm.
        controller.start();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
