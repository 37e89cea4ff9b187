/*
 * Thin wrapper over com.dorrelio.grumpy.Log that puts "Ads." in front of the tag. This lets one
 * filter catch all ad manager output. The i, v, d, w and e methods forward the message, and any
 * throwable, unchanged.
 */
package com.dorrelio.admanager.utils;

public class Log {
    /**
     * For example, the tag "LocalNotificationManager" is logged as "Ads.LocalNotificationManager".
     */
    private static final String TAG_PREFIX = "Ads.";

    public static void i(String tag, String msg) {
        com.dorrelio.grumpy.Log.i(TAG_PREFIX + tag, msg);
    }

    public static void v(String tag, String msg) {
        com.dorrelio.grumpy.Log.v(TAG_PREFIX + tag, msg);
    }

    public static void d(String tag, String msg) {
        com.dorrelio.grumpy.Log.d(TAG_PREFIX + tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        com.dorrelio.grumpy.Log.d(TAG_PREFIX + tag, msg, t);
    }

    public static void w(String tag, String msg) {
        com.dorrelio.grumpy.Log.w(TAG_PREFIX + tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        com.dorrelio.grumpy.Log.w(TAG_PREFIX + tag, msg, t);
    }

    public static void e(String tag, String msg) {
        com.dorrelio.grumpy.Log.e(TAG_PREFIX + tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        com.dorrelio.grumpy.Log.e(TAG_PREFIX + tag, msg, t);
    }

    public static void ds(String tag, String msg) {
    }
}
