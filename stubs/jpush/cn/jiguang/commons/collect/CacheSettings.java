// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

/** Cache defaults: entries live one day unless their collect config says otherwise. */
public final class CacheSettings {
    public final long defaultExpireTime = 24L * 60 * 60 * 1000;
}
