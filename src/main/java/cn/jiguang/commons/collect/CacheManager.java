/*
 * Keeps cached values keyed by an integer id in three tiers: an in-memory map of CacheEntry
 * objects, a preference store holding each entry as a string under the id's decimal text, and
 * cache files read through CacheFiles. Readers call getMemory, getSpValue and getFileValue
 * separately. Each one checks CacheEntry.isValid, evicts stale data from the tier it reads, and on
 * a preference or file hit copies the entry into memory. updateCache picks the write path from
 * CachePolicy.getMode: mode 2 hands the value to a BulkCacheTask, modes 3 and 4 write memory only,
 * and other modes write memory plus preferences. Ids 1100 and 1110 keep their payload in
 * ListCache, so their entries carry only timing metadata.
 */
package cn.jiguang.commons.collect;

import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheManager {
    /**
     * Memory tier keyed by cache id. getMemory removes entries that fail isValid, and the
     * preference and file readers and the writers fill it.
     */
    private final ConcurrentHashMap<Integer, CacheEntry> memCache = new ConcurrentHashMap<>();
    /**
     * Only its defaultExpireTime is read here, as the fallback lifetime passed to getExpireTime.
     */
    private CacheSettings store = new CacheSettings();

    /**
     * Returns the object held by CacheManagerHolder rather than building a new one.
     */
    public static CacheManager getInstance() {
        return CacheManagerHolder.get();
    }

    private CacheManager() {
    }

    /**
     * The byte argument is ignored; this constructor only gives a non-private way to reach the
     * private one.
     */
    public CacheManager(byte marker) {
        this();
    }

    /**
     * Returns the manager's live memory map, not a copy, so changes made through it are seen by
     * getMemory and the other readers.
     */
    public static ConcurrentHashMap getMemCache(CacheManager manager) {
        return manager.memCache;
    }

    /**
     * Returns the raw memory entry with no validity check, unlike getMemory, so the result may be
     * expired or null.
     */
    public final CacheEntry getEntry(int i) {
        return this.memCache.get(Integer.valueOf(i));
    }

    /**
     * Uses the configured expire time for the id when a config exists and its value is zero or
     * more. A missing config, a negative value or any exception falls back to j. Example: a config
     * value of -1 with j = 600000 returns 600000.
     */
    private static long getExpireTime(int i, long j) {
        try {
            CollectConfig config = ConfigManager.getInstance().getConfig(i);
            if (config != null) {
                long expire = config.getExpireTime();
                if (expire >= 0) {
                    return expire;
                }
            }
            return j;
        } catch (Throwable th) {
            Logger.logWithThrowable("CacheManager", "exp err:" + i, th);
            return j;
        }
    }

    /**
     * Answers from memory only. A valid entry yields its value, or the ListCache list for ids 1100
     * and 1110, if SsidUtils.isValid accepts it. An invalid entry is removed, and the list is
     * cleared for those two ids. A missing entry, a rejected value or an exception returns null.
     */
    public final Object getMemory(int i) {
        try {
            CacheEntry cacheEntry = this.memCache.get(Integer.valueOf(i));
            if (cacheEntry != null && cacheEntry.isValid()) {
                Object value;
                // For these ids the memory entry holds only metadata, so the payload comes from
                // ListCache.
                if (1100 == i || 1110 == i) {
                    value = ListCache.get(i);
                    if (!SsidUtils.isValid(value)) {
                        return null;
                    }
                    StringBuilder sb = new StringBuilder("get:");
                    sb.append(i);
                    sb.append(":mem");
                    Logger.log("CacheManager", sb.toString());
                    return value;
                } else {
                    value = cacheEntry.getValue();
                    if (!SsidUtils.isValid(value)) {
                        return null;
                    }
                    StringBuilder sb2 = new StringBuilder("get:");
                    sb2.append(i);
                    sb2.append(":mem");
                    Logger.log("CacheManager", sb2.toString());
                    return value;
                }
            } else if (cacheEntry != null && !cacheEntry.isValid()) {
                // After eviction the next call finds no entry and returns null without checking
                // validity again.
                this.memCache.remove(Integer.valueOf(i));
                if (1100 == i || 1110 == i) {
                    ListCache.clear(String.valueOf(i));
                }
            }
        } catch (Throwable th) {
            Log.e("CacheManager", "mem err:" + i + ":" + th.getMessage());
        }
        return null;
    }

    /**
     * Reads the serialized entry from preferences. An absent, unparsable or expired entry is
     * deleted from preferences and null is returned. A valid value accepted by SsidUtils.isValid
     * is also put into memory, so later getMemory calls hit. A value the check rejects stays in
     * preferences and is not cached.
     */
    public final Object getSpValue(int i) {
        try {
            CacheEntry entry = readEntry(String.valueOf(i));
            if (entry == null || !entry.isValid()) {
                PrefStore.getInstance().remove(String.valueOf(i));
            } else {
                Object value = entry.getValue();
                if (SsidUtils.isValid(value)) {
                    this.memCache.put(Integer.valueOf(i), entry);
                    StringBuilder sb = new StringBuilder("get:");
                    sb.append(i);
                    sb.append(":sp");
                    Logger.log("CacheManager", sb.toString());
                    return value;
                }
            }
        } catch (Throwable th) {
            Log.e("CacheManager", "sp err:" + i + ":" + th.getMessage());
        }
        return null;
    }

    /**
     * Reads the file tier. Most ids go through readFile. Ids 1100 and 1110 use the preference
     * entry for expiry and the ListCache list for data. On a non-empty list they refresh the
     * memory entry with metadata only, so getMemory can later read from ListCache. Returns the
     * content or list after logging a hit or miss, and returns null on any exception.
     */
    public final Object getFileValue(int i) {
        StringBuilder sb = new StringBuilder();
        String str = ":";
        sb.append("get:");
        sb.append(i);
        sb.append(str);
        String hitPrefix = sb.toString();
        Object obj = null;
        String str2 = "al valid:";
        String str3 = "CacheManager";
        String str4 = "al expired:";
        String str5 = "file err:";
        try {
            if (i != 1100 && i != 1110) {
                obj = readFile(i);
            } else {
                CacheEntry entry = readEntry(String.valueOf(i));
                // Expired or absent metadata marks the list as stale, so ListCache is cleared for
                // this id.
                if (entry == null || !entry.isValid()) {
                    Logger.d(str3, str4 + i);
                    ListCache.clear(String.valueOf(i));
                } else {
                    List list = ListCache.get(i);
                    // Valid metadata with no list data counts as a miss, and obj stays null.
                    if (list == null || list.isEmpty()) {
                        String str6 = "c:";
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append(str6);
                        sb3.append(i);
                        String str7 = ", al=";
                        sb3.append(str7);
                        sb3.append(list == null ? "null" : "empty");
                        Logger.d(str3, sb3.toString());
                    } else {
                        CacheEntry cacheEntry = this.memCache.get(Integer.valueOf(i));
                        if (cacheEntry != null) {
                            // With a null value, memory keeps only the expiry and update time,
                            // matching the bulk-mode layout written by updateCache.
                            cacheEntry.update(null, entry.expireTime, entry.updateTime);
                        } else {
                            this.memCache.put(Integer.valueOf(i), new CacheEntry(null, entry.expireTime, entry.updateTime));
                        }
                        StringBuilder sb4 = new StringBuilder();
                        sb4.append(str2);
                        sb4.append(i);
                        sb4.append(str);
                        sb4.append(list.size());
                        Logger.log(str3, sb4.toString());
                        obj = list;
                    }
                }
            }
            if (obj != null) {
                sb = new StringBuilder();
                sb.append(hitPrefix);
                sb.append("file");
                Logger.log(str3, sb.toString());
            } else {
                sb = new StringBuilder();
                sb.append("miss:");
                sb.append(i);
                sb.append(":file");
                Logger.log(str3, sb.toString());
            }
            return obj;
        } catch (Throwable th) {
            Log.e(str3, str5 + i + str + th.getMessage());
            return null;
        }
    }

    /**
     * File content is returned only while the matching preference entry is valid. An empty file
     * returns null. An invalid or absent entry deletes both the file and the preference key. On
     * success the file text becomes the memory value, with the preference entry's timing.
     */
    private Object readFile(int i) {
        try {
            String path = CacheFiles.getPath(i);
            String content = CacheFiles.read(path);
            if (TextUtils.isEmpty(content)) {
                StringBuilder sb = new StringBuilder("file empty:");
                sb.append(i);
                Logger.log("CacheManager", sb.toString());
                return null;
            }
            CacheEntry readEntry = readEntry(String.valueOf(i));
            if (readEntry == null || !readEntry.isValid()) {
                CacheFiles.delete(path);
                PrefStore.getInstance().remove(String.valueOf(i));
                StringBuilder sb2 = new StringBuilder("file expired:");
                sb2.append(i);
                Logger.log("CacheManager", sb2.toString());
                return null;
            }
            CacheEntry cacheEntry = this.memCache.get(Integer.valueOf(i));
            if (cacheEntry != null) {
                cacheEntry.update(content, readEntry.expireTime, readEntry.updateTime);
            } else {
                this.memCache.put(Integer.valueOf(i), new CacheEntry(content, readEntry.expireTime, readEntry.updateTime));
            }
            StringBuilder sb3 = new StringBuilder("file valid:");
            sb3.append(i);
            Logger.log("CacheManager", sb3.toString());
            return content;
        } catch (Throwable th) {
            Log.e("CacheManager", "file cache err:" + i + ":" + th.getMessage());
            return null;
        }
    }

    /**
     * Parses the entry stored under the id's string key. An empty or missing string, or a parse
     * error, gives null.
     */
    private static CacheEntry readEntry(String str) {
        try {
            String value = PrefStore.getInstance().getString(str, null);
            if (!TextUtils.isEmpty(value)) {
                return CacheEntry.parse(value);
            }
        } catch (Throwable th) {
            Log.e("CacheManager", "read sp err:" + str + ":" + th.getMessage());
        }
        return null;
    }

    /**
     * Writes a value using the expiry from getExpireTime and the current time, choosing the path
     * by CachePolicy.getMode. A failure in the first block returns before any write path runs, so
     * mode and expire are set whenever they are used below.
     */
    public final void updateCache(int i, Object obj) {
        long now;
        long expire;
        int mode;
        try {
            now = System.currentTimeMillis();
            mode = CachePolicy.getMode(i);
            expire = getExpireTime(i, this.store.defaultExpireTime);
            // In bulk mode the list-backed caches keep only their metadata in memory and preferences
            if ((i == 1100 || i == 1110) && mode == 2) {
                CacheEntry cacheEntry = this.memCache.get(Integer.valueOf(i));
                if (cacheEntry != null) {
                    cacheEntry.update(null, expire, now);
                } else {
                    this.memCache.put(Integer.valueOf(i), new CacheEntry(null, expire, now));
                }
                // Preferences get only the metadata JSON of a fresh entry with the same timing as
                // the memory one.
                PrefStore.getInstance().putString(String.valueOf(i), new CacheEntry(null, expire, now).toMetaJson());
            }
        } catch (Throwable th) {
            Log.e("CacheManager", "update cache err:" + i + ":" + th.getMessage());
            return;
        }
        if (mode == 2) {
            try {
                // The bulk write runs asynchronously on the DEVICE_INFO executor. A rejected
                // submit is only logged.
                BulkCacheTask task = new BulkCacheTask((byte) 0);
                task.set(i, obj, expire, now);
                if (!TaskExecutor.getInstance().submit(task, TaskType.DEVICE_INFO)) {
                    Logger.d("CacheManager", "set bulk submit failed: cid=" + i);
                }
            } catch (Throwable th) {
                try {
                    Logger.d("CacheManager", "set bulk err: cid=" + i + ":" + th.getMessage());
                } catch (Throwable th2) {
                    Log.e("CacheManager", "update cache err:" + i + ":" + th2.getMessage());
                }
            }
            return;
        }
        // Modes 3 and 4 keep the value in memory only, so it is gone once the process ends.
        if (mode == 3 || mode == 4) {
            try {
                updateMemory(i, obj, expire, now);
            } catch (Throwable th) {
                Log.e("CacheManager", "update cache err:" + i + ":" + th.getMessage());
            }
            return;
        }
        // Any other mode value persists to both memory and preferences.
        try {
            updateSpCache(i, obj, expire, now);
        } catch (Throwable th) {
            Log.e("CacheManager", "update cache err:" + i + ":" + th.getMessage());
        }
    }

    /**
     * Updates the existing entry in place or inserts a new one. Errors are logged, not thrown.
     */
    private void updateMemory(int i, Object obj, long expire, long time) {
        try {
            CacheEntry cacheEntry = this.memCache.get(Integer.valueOf(i));
            if (cacheEntry != null) {
                cacheEntry.update(obj, expire, time);
            } else {
                this.memCache.put(Integer.valueOf(i), new CacheEntry(obj, expire, time));
            }
        } catch (Throwable th) {
            Log.e("CacheManager", "mem update err:" + i + ":" + th.getMessage());
        }
    }

    /**
     * Does the same memory update as updateMemory, then stores the entry's full toJson form under
     * the id's string key. readEntry parses that form back on the preference and file read paths.
     */
    private void updateSpCache(int i, Object obj, long expire, long time) {
        try {
            CacheEntry cacheEntry = this.memCache.get(Integer.valueOf(i));
            if (cacheEntry != null) {
                cacheEntry.update(obj, expire, time);
            } else {
                cacheEntry = new CacheEntry(obj, expire, time);
                this.memCache.put(Integer.valueOf(i), cacheEntry);
            }
            PrefStore.getInstance().putString(String.valueOf(i), cacheEntry.toJson());
        } catch (Throwable th) {
            Log.e("CacheManager", "sp+mem update err:" + i + ":" + th.getMessage());
        }
    }

}
