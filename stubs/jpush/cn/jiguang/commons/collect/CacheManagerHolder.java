// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

/** Holds the one CacheManager. */
public final class CacheManagerHolder {
    private static final CacheManager INSTANCE = new CacheManager((byte) 0);

    private CacheManagerHolder() {
    }

    public static CacheManager get() {
        return INSTANCE;
    }
}
