// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/** The transport of the active network. */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    public static boolean isWifiConnected() {
        return has(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean isMobileConnected() {
        return has(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    private static boolean has(int transport) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return caps != null && caps.hasTransport(transport);
        } catch (Throwable t) {
            return false;
        }
    }
}
