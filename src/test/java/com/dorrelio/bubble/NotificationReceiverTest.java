/*
 * Follows the reminder from alarm to tap. After enabling the reminder and stopping the activity,
 * the test fires the scheduled alarm's PendingIntent by hand and idles so the receiver runs. It
 * then checks the single posted notification: the channel id built from the package name, the
 * title, the message with the decoration added at scheduling time, the small icon from R.mipmap,
 * and a content intent that starts MainActivity.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dg.dorrelio.bubble.pop.quest.fairy.king.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The fired alarm posts the reminder, whose tap opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    @Test
    public void firedAlarmPostsNotificationThatOpensTheGame() throws Exception {
        ActivityController<MainActivity> controller = GameHost.launch(GameHost.OUTSIDE_EEA, true);
        GameHost.idle();
        Context context = controller.get().getApplicationContext();
        MainActivity.enableLocalNotification("Title", "Come back", 3600);
        controller.pause().stop();

        // send() delivers the alarm's saved intent at once, as the platform would at the trigger
        // time, so the test need not wait an hour of clock time.
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        GameHost.idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(context.getPackageName() + ".notif", notification.getChannelId());
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("\uD83C\uDF81 Come back \uD83C\uDF81", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.local_notif_icon, notification.getSmallIcon().getResId());
        // getSavedIntent reads the intent wrapped by the contentIntent PendingIntent, and
        // isActivityIntent confirms the PendingIntent was made to start an activity rather than to
        // broadcast.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }
}
