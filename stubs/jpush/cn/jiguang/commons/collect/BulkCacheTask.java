// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

import java.util.Collection;

/** Writes a list value into ListCache off the calling thread; CacheManager keeps its metadata. */
public final class BulkCacheTask implements Runnable {
    private int id;
    private Object value;

    public BulkCacheTask(byte marker) {
    }

    public void set(int id, Object value, long expireTime, long updateTime) {
        this.id = id;
        this.value = value;
    }

    @Override
    public void run() {
        ListCache.put(id, value instanceof Collection ? (Collection<?>) value : null);
    }
}
