/*
 * Keeps one process-wide Context, always stored as the application context so holding it never
 * pins an activity.
 */
package cn.jiguang.commons.collect;

import android.content.Context;

/** The application context the collector works with. */
public final class ContextHolder {
    private static Context context;

    private ContextHolder() {
    }

    public static void setContext(Context value) {
        // Null clears the holder instead of calling getApplicationContext on it.
        context = value == null ? null : value.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
