/*
 * Static wrappers around android.util.Log. Each one passes its arguments straight to the matching
 * Log level, from verbose to error, with no filtering.
 */
package net.dorrilin.common;

import android.util.Log;

/**
 * Logging through android.util.Log. Messages without a tag use "PLLog"; when a caller object is
 * given, the tag is the simple name of its class.
 */
public final class PLLog {
    private static final String TAG = "PLLog";

    /**
     * Private, so the class is never instantiated.
     */
    private PLLog() {
    }

    private static String tagOf(Object caller) {
        // caller must not be null. For an anonymous class getSimpleName returns "", which leaves
        // the tag empty.
        return caller.getClass().getSimpleName();
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void verbose(Object caller, String msg) {
        Log.v(tagOf(caller), msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(Object caller, String msg) {
        Log.d(tagOf(caller), msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    public static void error(Throwable t) {
        // The message is empty, so the entry carries only the throwable and its stack trace.
        Log.e(TAG, "", t);
    }

    public static void printStackTrace(Throwable t) {
        // Logs at error level under "PLLog", the same as error(Throwable), and does not write to
        // stderr.
        Log.e(TAG, "", t);
    }
}
