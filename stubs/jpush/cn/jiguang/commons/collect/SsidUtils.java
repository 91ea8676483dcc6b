// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

import java.util.Collection;

/** Checks on collected values and Wi-Fi names. */
public final class SsidUtils {
    private SsidUtils() {
    }

    /** A value worth returning from a cache: not null, not an empty string or collection. */
    public static boolean isValid(Object value) {
        if (value == null) return false;
        if (value instanceof CharSequence) return ((CharSequence) value).length() > 0;
        if (value instanceof Collection) return !((Collection<?>) value).isEmpty();
        return true;
    }

    /** Strips the quotes Android puts around an SSID; null for the unknown SSID. */
    public static String normalize(String ssid) {
        if (ssid == null || "<unknown ssid>".equals(ssid)) return null;
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) return ssid.substring(1, ssid.length() - 1);
        return ssid;
    }
}
