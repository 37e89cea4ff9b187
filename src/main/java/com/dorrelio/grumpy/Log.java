/*
 * Static logging facade that mirrors android.util.Log's method names and levels and forwards every
 * call to one replaceable Logger, a GrumpyLogger by default.
 */
package com.dorrelio.grumpy;

public class Log {
    /**
     * Shared by every caller on every thread; it starts as a GrumpyLogger, so logging works before
     * any setLogger call.
     */
    private static Logger m_logger = new GrumpyLogger();

    /**
     * Swaps the target for all later calls from every class; a null logger makes each later call
     * throw NullPointerException.
     */
    public static void setLogger( Logger logger ) {
        m_logger = logger;
    }

    public static void i( String tag, String msg ) {
        m_logger.i( tag, msg );
    }

    public static void i( String tag, String msg, Throwable tr ) {
        m_logger.i( tag, msg, tr );
    }

    public static void v( String tag, String msg ) {
        m_logger.v( tag, msg );
    }

    public static void v( String tag, String msg, Throwable tr ) {
        m_logger.v( tag, msg, tr );
    }

    public static void w( String tag, String msg ) {
        m_logger.w( tag, msg );
    }

    public static void w( String tag, Throwable tr ) {
        m_logger.w( tag, tr );
    }

    public static void w( String tag, String msg, Throwable tr ) {
        m_logger.w( tag, msg, tr );
    }

    public static void d( String tag, String msg ) {
        m_logger.d( tag, msg );
    }

    public static void d( String tag, String msg, Throwable tr ) {
        m_logger.d( tag, msg, tr );
    }

    public static void e( String tag, String msg ) {
        m_logger.e( tag, msg );
    }

    public static void e( String tag, String msg, Throwable tr ) {
        m_logger.e( tag, msg, tr );
    }

    public static void wtf( String tag, String msg ) {
        m_logger.wtf( tag, msg );
    }

    public static void wtf( String tag, Throwable tr ) {
        m_logger.wtf( tag, tr );
    }

    public static void wtf( String tag, String msg, Throwable tr ) {
        m_logger.wtf( tag, msg, tr );
    }
}
