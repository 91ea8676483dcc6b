// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

/** Which tier a collect id is cached in: the list-backed ids (1100, 1110) in bulk (2), others in preferences (1). */
public final class CachePolicy {
    private CachePolicy() {
    }

    public static int getMode(int id) {
        return id == 1100 || id == 1110 ? 2 : 1;
    }
}
