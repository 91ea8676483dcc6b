// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** The list-valued caches, by collect id. */
public final class ListCache {
    private static final ConcurrentHashMap<String, List<Object>> LISTS = new ConcurrentHashMap<>();

    private ListCache() {
    }

    public static List get(int id) {
        return LISTS.get(String.valueOf(id));
    }

    public static void put(int id, Collection<?> values) {
        if (values == null) {
            clear(String.valueOf(id));
        } else {
            LISTS.put(String.valueOf(id), new ArrayList<Object>(values));
        }
    }

    public static void clear(String id) {
        LISTS.remove(id);
    }
}
