// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

import android.content.Context;
import android.net.wifi.WifiManager;

/** Reads platform objects by call code: 1615 is the Wi-Fi connection info, 1602 the DHCP info. */
public final class HiddenApiInvoker {
    private static final HiddenApiInvoker INSTANCE = new HiddenApiInvoker();

    public static HiddenApiInvoker getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public <T> T fetch(Class<T> type, int code, boolean quiet) {
        Context ctx = ContextHolder.getContext();
        WifiManager wifi = ctx == null ? null : (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) return null;
        Object value = code == 1615 ? wifi.getConnectionInfo() : code == 1602 ? wifi.getDhcpInfo() : null;
        if (value == null && !quiet) Logger.debug("HiddenApiInvoker", "no value for " + code);
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
