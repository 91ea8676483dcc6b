package androidx.lifecycle;

import android.util.Log;

/** Log lines built from a prefix, a value and a suffix. */
public final class LogUtil {
    private LogUtil() {
    }

    public static void logError(Throwable error, StringBuilder message, String tag) {
        message.append(error.getMessage());
        Log.e(tag, message.toString());
    }

    public static void logFailure(Throwable error, StringBuilder message, String tag) {
        message.append(error);
        Log.w(tag, message.toString());
    }

    public static StringBuilder builderOfInt(int value, String prefix, String suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value);
        sb.append(suffix);
        return sb;
    }

    public static StringBuilder builderOf(String prefix, String value, String suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value);
        sb.append(suffix);
        return sb;
    }

    public static String joinInt(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }
}
