/*
 * Implements Logger by forwarding each call unchanged, with the same tag, message and throwable,
 * to the android.util.Log method of the same name and level, so every line ends up in logcat.
 */
package com.dorrelio.grumpy;

/**
 * The default Logger: writes every line to android.util.Log.
 */
public class GrumpyLogger implements Logger {
    public void i( String tag, String msg ) {
        android.util.Log.i( tag, msg );
    }

    public void i( String tag, String msg, Throwable tr ) {
        android.util.Log.i( tag, msg, tr );
    }

    public void v( String tag, String msg ) {
        android.util.Log.v( tag, msg );
    }

    public void v( String tag, String msg, Throwable tr ) {
        android.util.Log.v( tag, msg, tr );
    }

    public void w( String tag, String msg ) {
        android.util.Log.w( tag, msg );
    }

    /**
     * The tag-and-throwable overloads carry no message, so android.util.Log writes the throwable's
     * stack trace as the whole entry.
     */
    public void w( String tag, Throwable tr ) {
        android.util.Log.w( tag, tr );
    }

    public void w( String tag, String msg, Throwable tr ) {
        android.util.Log.w( tag, msg, tr );
    }

    public void d( String tag, String msg ) {
        android.util.Log.d( tag, msg );
    }

    public void d( String tag, String msg, Throwable tr ) {
        android.util.Log.d( tag, msg, tr );
    }

    public void e( String tag, String msg ) {
        android.util.Log.e( tag, msg );
    }

    public void e( String tag, String msg, Throwable tr ) {
        android.util.Log.e( tag, msg, tr );
    }

    /**
     * wtf reports a condition that should never happen, and depending on system settings Android
     * may treat it as fatal rather than only logging it.
     */
    public void wtf( String tag, String msg ) {
        android.util.Log.wtf( tag, msg );
    }

    public void wtf( String tag, Throwable tr ) {
        android.util.Log.wtf( tag, tr );
    }

    public void wtf( String tag, String msg, Throwable tr ) {
        android.util.Log.wtf( tag, msg, tr );
    }
}
