/*
 * Handles the broadcast by reading the package, activity, icon, title and message extras and
 * resolving the activity's component. It then wraps a launcher intent for that activity in a
 * PendingIntent and posts the notification through NotificationManager. Any exception is logged
 * instead of leaving onReceive.
 */
package com.dorrelio.admanager.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.dorrelio.admanager.utils.Log;

/**
 * Receives the alarm LocalNotificationManager schedules and posts its reminder on the channel
 * "<package>.notif". Tapping the notification opens the activity named by "notif_activity".
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "LocalNotificationReceiver";
    /**
     * One fixed id, so each new reminder replaces the one still shown instead of stacking beside
     * it.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String sPackageName = intent.getStringExtra("notif_package");
            String sActivityName = intent.getStringExtra("notif_activity");
            // Both icons default to 0 when the extra is missing; the large icon is skipped at 0,
            // the small one is passed on as it is.
            int smallIcon = intent.getIntExtra("notif_small_iconresource", 0);
            int icon = intent.getIntExtra("notif_iconresource", 0);

            // "notif_activity" is Activity.getLocalClassName(): relative to the package when the
            // class lives in it, fully qualified otherwise.
            ComponentName component = new ComponentName(sPackageName, sActivityName);
            // getActivityInfo throws NameNotFoundException when no activity has that exact
            // component, which selects the relative form, e.g. package "a.b" and "ui.Main" become
            // "a.b.ui.Main".
            try {
                context.getPackageManager().getActivityInfo(component, 0);
            } catch (PackageManager.NameNotFoundException e) {
                component = new ComponentName(sPackageName, sPackageName + "." + sActivityName);
            }

            Intent tapIntent = new Intent(Intent.ACTION_MAIN);
            tapIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            tapIntent.setComponent(component);
            // NEW_TASK is required to start an activity from a receiver's context; SINGLE_TOP
            // reuses the activity when it is already on top instead of stacking another.
            tapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With request code 0 and UPDATE_CURRENT every reminder reuses one PendingIntent,
            // replacing its extras; FLAG_IMMUTABLE only exists from API 23.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, tapIntent, flags);

            Notification.Builder builder;
            // From API 26 a notification is posted on a channel, here the package name plus
            // ".notif"; a channel with that id has to exist for it to appear.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(context, sPackageName + ".notif");
            } else {
                builder = new Notification.Builder(context);
            }
            builder.setSmallIcon(smallIcon)
                    .setContentTitle(intent.getStringExtra("notif_title"))
                    .setContentText(intent.getStringExtra("notif_message"))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
            if (icon != 0) {
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
            }

            // getSystemService may return null, and then nothing is posted.
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(NOTIFICATION_ID, builder.build());
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in onReceive: " + t.toString(), t);
        }
    }
}
