/*
 * Launches MainActivity with GameHost.OUTSIDE_EEA and true, idles the looper, then looks up the
 * reminder's notification channel by its fixed id and checks that it exists at IMPORTANCE_HIGH.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.*;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reminder channel exists after launch. */
@RunWith(RobolectricTestRunner.class)
public class NotificationChannelTest {
    @Test
    public void channelExistsAfterLaunch() throws Exception {
        MainActivity game = GameHost.launch(GameHost.OUTSIDE_EEA, true).get();
        GameHost.idle();
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the application package name with ".notif" appended, the same channel id the
        // posted reminder carries in NotificationReceiverTest.
        NotificationChannel channel = manager.getNotificationChannel("com.dg.dorrelio.bubble.pop.quest.fairy.king.notif");
        assertNotNull(channel);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }
}
