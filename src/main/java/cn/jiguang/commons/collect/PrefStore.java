/*
 * Lazily created singleton over the private SharedPreferences file "jcommon_collect". getInstance
 * builds it from ContextHolder's context, so ContextHolder.setContext must run before the first
 * call. Every put and remove writes asynchronously through apply.
 */
package cn.jiguang.commons.collect;

import android.content.Context;
import android.content.SharedPreferences;

/** The collector's preferences file: cache entries and collect timestamps. */
public final class PrefStore {
    private static PrefStore instance;
    private final SharedPreferences prefs;

    private PrefStore(Context context) {
        this.prefs = context.getSharedPreferences("jcommon_collect", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent first calls build only one instance; if the held context is still
     * null at that moment, the constructor throws a NullPointerException.
     */
    public static synchronized PrefStore getInstance() {
        if (instance == null) {
            instance = new PrefStore(ContextHolder.getContext());
        }
        return instance;
    }

    public String getString(String key, String fallback) {
        return prefs.getString(key, fallback);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public long getLong(String key, long fallback) {
        return prefs.getLong(key, fallback);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
