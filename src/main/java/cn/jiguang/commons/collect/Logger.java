/*
 * Thin static wrappers over android.util.Log: log writes at info level, d and debug both at debug
 * level, and warn and logWithThrowable at warning level, the latter with the error's stack trace.
 */
package cn.jiguang.commons.collect;

import android.util.Log;

/** The collector's log lines, one level per method. */
public final class Logger {
    private Logger() {
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logWithThrowable(String tag, String message, Throwable error) {
        Log.w(tag, message, error);
    }
}
