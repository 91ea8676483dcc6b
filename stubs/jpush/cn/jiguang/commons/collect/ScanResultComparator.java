// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

import android.net.wifi.ScanResult;

import java.util.Comparator;

/** Strongest signal first. */
public final class ScanResultComparator implements Comparator<Object> {
    @Override
    public int compare(Object a, Object b) {
        return Integer.compare(((ScanResult) b).level, ((ScanResult) a).level);
    }
}
