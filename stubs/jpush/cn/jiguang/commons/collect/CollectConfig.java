// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

/** One id's collect config: how long its cached value stays valid (negative = use the default). */
public final class CollectConfig {
    private final long expireTime;

    public CollectConfig(long expireTime) {
        this.expireTime = expireTime;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
