/*
 * Schedules one reminder notification for when the activity stops, and withdraws it when the
 * activity starts again. enableLocalNotification stores the title, message and delay in the shared
 * singleton. The onActivityStop hook turns these into an AlarmManager alarm that broadcasts to
 * LocalNotificationReceiver, carrying the text and icon ids as extras. onActivityStart or
 * disableLocalNotification cancels that alarm. On Android 8.0 and later, the first
 * onActivityCreate also registers a high-importance notification channel.
 */
package com.dorrelio.admanager.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import java.util.Calendar;

public class LocalNotificationManager extends Worker {
    private static final String TAG = "LocalNotificationManager";

    /**
     * Creates the shared instance on the first call and returns that same object afterwards, so
     * settings stored by enableLocalNotification are seen by the lifecycle hooks.
     */
    public static LocalNotificationManager getInstance() {
        if (m_singleton == null) {
            m_singleton = new LocalNotificationManager();
        }
        return m_singleton;
    }

    @Override
    public void onActivityCreate(final Activity activity) {
        if (!m_initialized) {
            m_initialized = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    String sPackageName = activity.getApplicationContext().getPackageName();

                    // The channel id is the package name plus ".notif", for example
                    // "com.example.game.notif". On Android 8.0 and later, a notification is shown
                    // only if it is posted to an id that matches a registered channel.
                    NotificationChannel androidChannel = new NotificationChannel(sPackageName + ".notif", "Notification",
                            NotificationManager.IMPORTANCE_HIGH);

                    androidChannel.setShowBadge(true);
                    androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    androidChannel.enableLights(true);

                    androidChannel.enableVibration(true);

                    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (manager != null) {
                        manager.createNotificationChannel(androidChannel);
                    }

                } catch (Throwable t) {
                    Log.e(TAG, "error in onActivityCreate: " + t.toString(), t);
                }
            }
        }
    }

    @Override
    public void onActivityStart(final Activity activity) {
        // cancel local notifications
        if (m_localNotificationEnabled) {
            // Starting the activity removes the alarm set by the last stop, so the notification
            // fires only if the activity stays stopped longer than the delay.
            cancelLocalNotification(activity);
        }
    }

    @Override
    public void onActivityStop(final Activity activity) {
        // schedule local notification
        if (m_localNotificationEnabled) {
            scheduleLocalNotification(activity, m_localNotificationTitle,
                    m_localNotificationMessage, m_localNotificationDelay,
                    0);
        }
    }

    public void enableLocalNotification(final Activity activity,
                                        final String sTitleText,
                                        final String sMessageText,
                                        final int nDelayInSeconds) {
        m_localNotificationEnabled = true;
        m_localNotificationTitle = sTitleText;
        m_localNotificationMessage = sMessageText;
        m_localNotificationDelay = nDelayInSeconds;
    }

    public void disableLocalNotification(final Activity activity) {

        // Cancels a pending alarm only when one could have been set, then clears the settings so
        // that later stops schedule nothing.
        if (m_localNotificationEnabled) {
            cancelLocalNotification(activity);
        }

        m_localNotificationEnabled = false;
        m_localNotificationTitle = null;
        m_localNotificationMessage = null;
        m_localNotificationDelay = 0;
    }

    private void scheduleLocalNotification(final Activity activity, final String messageTitle, final String messageText, int nDelayInSeconds, int nUserData) {
        try {
            AlarmManager alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

            Calendar cal = Calendar.getInstance();

            activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

            int icon = 0;

            try {
                icon = activity.getApplicationInfo().icon;
            } catch (Exception e) {

            }

            int smallIcon = 0;

            try {
                // getIdentifier returns 0 when there is no mipmap named local_notif_icon, and in
                // that case the app icon is used as the small icon as well.
                smallIcon = activity.getResources().getIdentifier("local_notif_icon", "mipmap", activity.getPackageName());

                if (smallIcon == 0) {
                    smallIcon = icon;
                }
            } catch (Exception e) {
                smallIcon = icon;
            }

            // The fire time is now plus the delay. For example, a delay of 3600 sets the alarm for
            // one hour after the stop, and a negative delay gives a past time, which AlarmManager
            // delivers at once.
            cal.add(Calendar.SECOND, nDelayInSeconds);

            // Extras take no part in PendingIntent matching. This intent and the bare one in
            // cancelLocalNotification both target LocalNotificationReceiver with request code 0,
            // so they refer to the same alarm.
            Intent notificationIntent = new Intent(activity, LocalNotificationReceiver.class);

            notificationIntent.putExtra("notif_title", messageTitle);
            notificationIntent.putExtra("notif_message", messageText);
            notificationIntent.putExtra("notif_package", activity.getApplicationContext().getPackageName());
            notificationIntent.putExtra("notif_activity", activity.getLocalClassName());
            notificationIntent.putExtra("notif_iconresource", icon);
            notificationIntent.putExtra("notif_small_iconresource", smallIcon);
            notificationIntent.putExtra("notif_userdata", nUserData);

            // FLAG_CANCEL_CURRENT replaces any existing PendingIntent so the new extras are used.
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
            PendingIntent contentIntent = PendingIntent.getBroadcast(activity, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Clearing first leaves at most one pending alarm. RTC_WAKEUP then uses wall-clock
            // time and can wake the device.
            alarmMgr.cancel(contentIntent);

            alarmMgr.set(AlarmManager.RTC_WAKEUP,
                    cal.getTimeInMillis(),
                    contentIntent);
        } catch (Throwable t) {
            Log.e(TAG, "error in scheduleLocalNotification: " + t.toString(), t);
        }
    }

    private void cancelLocalNotification(Activity activity) {
        try {
            AlarmManager alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

            Intent notificationIntent = new Intent(activity, LocalNotificationReceiver.class);

            // Rebuilds the same PendingIntent identity used when scheduling, so alarmMgr.cancel
            // removes that alarm.
            PendingIntent contentIntent = PendingIntent.getBroadcast(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            alarmMgr.cancel(contentIntent);
        } catch (Throwable t) {
            Log.e(TAG, "error in cancelLocalNotifications: "
                    + t.toString(), t);
        }
    }

    private static LocalNotificationManager m_singleton;
    private boolean m_initialized;
    /**
     * Set by enableLocalNotification and cleared by disableLocalNotification. The start and stop
     * hooks act only while it is true, and the next three fields hold the values they schedule.
     */
    private boolean m_localNotificationEnabled;
    private String m_localNotificationTitle;
    private String m_localNotificationMessage;
    private int m_localNotificationDelay;
}
