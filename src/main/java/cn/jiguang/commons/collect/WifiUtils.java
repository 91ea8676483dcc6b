/*
 * Static helpers that read Wi-Fi and network-interface facts for the device: the current
 * connection's SSID, BSSID, signal bars and network id, DHCP data, saved networks, a deduplicated
 * scan list, the wlan0 hardware address, and IPv4 and IPv6 addresses. A WifiManager is looked up
 * once from the application context and cached in a static field, but getWifiManager hands it out
 * only while ACCESS_WIFI_STATE is held, so every manager-based method inherits that gate. The
 * SSID, BSSID, signal and network-id getters instead read a WifiInfo obtained through
 * HiddenApiInvoker. Most methods wrap their platform calls in catch-all handlers and fall back to
 * null, -1 or an empty value, logging a short tag and, for manager and scan failures, reporting a
 * numeric code to ErrorReporter.
 */
package cn.jiguang.commons.collect;

import android.annotation.SuppressLint;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class WifiUtils {
    /**
     * Filled on the first permitted lookup and never reset; losing the permission later only stops
     * getWifiManager from returning it.
     */
    private static WifiManager wifiManager;

    /**
     * Returns null before touching the manager when the permission is missing or
     * ConnectivityChecker reports no Wi-Fi connection, so a null here does not say which case
     * applied.
     */
    public static WifiInfo getWifiInfo() {
        WifiManager manager = getWifiManager();
        if (manager == null) {
            Logger.warn("WifiUtils", "wifi:null:manager");
            return null;
        } else if (!ConnectivityChecker.isWifiConnected()) {
            Logger.debug("WifiUtils", "wifi:not_connected");
            return null;
        } else {
            try {
                return manager.getConnectionInfo();
            } catch (Throwable e) {
                Log.w("WifiUtils", "wifi:err:info:" + e.getMessage());
                return null;
            }
        }
    }

    // Fetched through the hidden API invoker instead of WifiManager directly
    public static WifiInfo getHiddenWifiInfo() {
        // Skips the permission and connection checks that getWifiInfo makes; any throw from the
        // invoker becomes null.
        try {
            return HiddenApiInvoker.getInstance().fetch(WifiInfo.class, 1615, false);
        } catch (Throwable e) {
            Log.w("WifiUtils", "wifi:err:info:" + e.getMessage());
            return null;
        }
    }

    public static String getSsid() {
        WifiInfo info = getHiddenWifiInfo();
        if (info == null) {
            return null;
        } else {
            try {
                // Null from getHiddenWifiInfo or a throw from SsidUtils.normalize both end as
                // null, so callers cannot tell missing info from a bad SSID.
                return SsidUtils.normalize(info.getSSID());
            } catch (Throwable e) {
                Log.w("WifiUtils", "wifi:err:ssid:" + e.getMessage());
                return null;
            }
        }
    }

    public static String getBssid() {
        WifiInfo info = getHiddenWifiInfo();
        if (info == null) {
            return null;
        } else {
            try {
                // Returned as the platform gives it, with no normalization, unlike the SSID.
                return info.getBSSID();
            } catch (Throwable e) {
                Log.w("WifiUtils", "wifi:err:bssid:" + e.getMessage());
                return null;
            }
        }
    }

    public static int getSignalLevel() {
        WifiInfo info = getHiddenWifiInfo();
        if (info == null) {
            return -1;
        } else {
            try {
                // Maps RSSI in dBm onto the platform's five-level scale, giving 0 to 4 bars; -1
                // stays outside that range so callers can tell "no info" apart from 0 bars.
                return WifiManager.calculateSignalLevel(info.getRssi(), 5);
            } catch (Throwable e) {
                Log.w("WifiUtils", "wifi:err:signal:" + e.getMessage());
                return -1;
            }
        }
    }

    public static int getNetworkId() {
        WifiInfo info = getHiddenWifiInfo();
        if (info == null) {
            return -1;
        } else {
            try {
                // -1 on failure coincides with the platform's own -1 for "no current network", so
                // both read the same to callers.
                return info.getNetworkId();
            } catch (Throwable e) {
                Log.w("WifiUtils", "wifi:err:netid:" + e.getMessage());
                return -1;
            }
        }
    }

    /**
     * Reads the hardware address straight from the interface named wlan0 (matched
     * case-insensitively) rather than from WifiInfo, and formats it as colon-separated uppercase
     * hex.
     */
    public static String getMacAddress() {
        try {
            List interfaces = getNetworkInterfaces();
            if (interfaces != null && !interfaces.isEmpty()) {
                Iterator iterator = interfaces.iterator();

                NetworkInterface networkInterface;
                // Advances to the first interface named wlan0; running out of interfaces ends the
                // method with null.
                do {
                    if (!iterator.hasNext()) {
                        return null;
                    }

                    networkInterface = (NetworkInterface)iterator.next();
                } while (!networkInterface.getName().equalsIgnoreCase("wlan0"));

                byte[] hardwareAddress = networkInterface.getHardwareAddress();
                if (hardwareAddress == null) {
                    return null;
                } else {
                    // An empty hardware address leaves the builder empty, so the result is ""
                    // rather than null.
                    StringBuilder builder = new StringBuilder();
                    byte[] bytes = hardwareAddress;
                    int length = hardwareAddress.length;

                    for(int i = 0; i < length; ++i) {
                        byte b = bytes[i];
                        // Formatter treats a negative byte as unsigned, e.g. bytes 0x02 and (byte)
                        // 0xAB append "02:AB:" before the last colon is removed.
                        builder.append(String.format("%02X:", b));
                    }

                    // Drop the trailing separator
                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }

                    return builder.toString();
                }
            }
        } catch (Throwable e) {
            Log.w("WifiUtils", "mac:err:" + e.getMessage());
        }

        // Reached when the interface list is empty or something above throws.
        return null;
    }

    public static DhcpInfo getDhcpInfo() {
        WifiManager manager = getWifiManager();
        if (manager == null) {
            return null;
        } else {
            try {
                // Plain manager path; null when the permission gate fails or the call throws.
                return manager.getDhcpInfo();
            } catch (Throwable e) {
                Log.w("WifiUtils", "dhcp:err:" + e.getMessage());
                return null;
            }
        }
    }

    public static DhcpInfo getHiddenDhcpInfo() {
        // Needs a usable manager, and so the permission, even though the value itself comes from
        // the hidden invoker rather than the manager.
        WifiManager manager = getWifiManager();
        if (manager == null) {
            return null;
        } else {
            try {
                return HiddenApiInvoker.getInstance().fetch(DhcpInfo.class, 1602, false);
            } catch (Throwable e) {
                Log.w("WifiUtils", "dhcp:err:" + e.getMessage());
                return null;
            }
        }
    }

    /**
     * On API 29+ returns an empty list rather than null, so callers see "no saved networks"; a
     * missing Wi-Fi-state or fine-location permission, a missing manager or a throw all give null.
     */
    @SuppressLint({"MissingPermission"})
    public static List<WifiConfiguration> getConfiguredNetworks() {
        if (Build.VERSION.SDK_INT >= 29) {
            Logger.warn("WifiUtils", "wifi:cfg:deprecated:api29+");
            return Collections.emptyList();
        } else if (!PermissionChecker.hasPermission("android.permission.ACCESS_WIFI_STATE")) {
            Logger.warn("WifiUtils", "perm:denied:wifi_state");
            return null;
        } else if (!PermissionChecker.isPermissionGranted("android.permission.ACCESS_FINE_LOCATION")) {
            Logger.warn("WifiUtils", "perm:denied:fine_location");
            return null;
        } else {
            WifiManager manager = getWifiManager();
            if (manager == null) {
                Logger.warn("WifiUtils", "wifi:null:manager");
                return null;
            } else {
                try {
                    return manager.getConfiguredNetworks();
                } catch (Throwable e) {
                    Log.w("WifiUtils", "wifi:err:cfg:" + e.getMessage());
                    return null;
                }
            }
        }
    }

    public static List<ScanResult> getScanResults() {
        try {
            // Gates run in a fixed order: manager present, Wi-Fi enabled, some location
            // permission, and on API 29+ location services on; each failed gate logs, reports its
            // own code and returns null.
            WifiManager manager = getWifiManager();
            if (manager == null) {
                Logger.warn("WifiUtils", "scan:err:no_manager");
                ErrorReporter.getInstance().report(3022);
                return null;
            }

            if (!isWifiEnabled()) {
                Logger.warn("WifiUtils", "scan:err:wifi_disabled");
                ErrorReporter.getInstance().report(3023);
                return null;
            }

            int sdkInt = Build.VERSION.SDK_INT;
            boolean hasFine = PermissionChecker.isPermissionGranted("android.permission.ACCESS_FINE_LOCATION");
            boolean hasCoarse = PermissionChecker.isPermissionGranted("android.permission.ACCESS_COARSE_LOCATION");
            if (!hasFine && !hasCoarse) {
                Logger.warn("WifiUtils", "perm:denied:location");
                ErrorReporter.getInstance().report(3018);
                return null;
            }

            // Coarse location alone still passes on API 30+; only a recommendation is logged.
            if (sdkInt >= 30 && !hasFine) {
                Logger.warn("WifiUtils", "perm:recommend:fine_location");
            }

            if (sdkInt >= 29) {
                LocationState locationState = LocationState.getInstance();
                if (!locationState.isLocationEnabled()) {
                    Logger.warn("WifiUtils", "scan:err:loc_disabled");
                    ErrorReporter.getInstance().report(3024);
                    return null;
                }
            }

            List scanResults = manager.getScanResults();
            if (scanResults == null) {
                Logger.warn("WifiUtils", "scan:err:null_results");
                return null;
            }

            // An empty platform list is returned as the same instance, while a non-empty one
            // always yields a new filtered list.
            if (scanResults.isEmpty()) {
                Logger.debug("WifiUtils", "scan:empty");
                return scanResults;
            }

            // filtered keeps one result per BSSID; seenBssids mirrors the BSSIDs admitted to
            // filtered, giving a quick test before the linear search for the kept entry.
            ArrayList filtered = new ArrayList();
            HashSet seenBssids = new HashSet();
            Iterator iterator = scanResults.iterator();

            // Runs once and returns; the labelled inner loop lets the duplicate search jump
            // straight to the next scan result.
            while(true) {
                nextResult:
                while(iterator.hasNext()) {
                    ScanResult result = (ScanResult)iterator.next();
                    // Drops null results, empty SSIDs, the platform's "<unknown ssid>" placeholder
                    // and results without a BSSID; these are skipped without logging.
                    if (result != null && !TextUtils.isEmpty(result.SSID) && !result.SSID.equals("<unknown ssid>") && !TextUtils.isEmpty(result.BSSID)) {
                        // Duplicate BSSID: keep only the strongest signal
                        if (seenBssids.contains(result.BSSID)) {
                            int index = 0;

                            while(true) {
                                if (index >= filtered.size()) {
                                    continue nextResult;
                                }

                                ScanResult existing = (ScanResult)filtered.get(index);
                                if (result.BSSID.equals(existing.BSSID)) {
                                    // A duplicate replaces the kept entry only with a stronger
                                    // level that is still at most 0 and a positive frequency, e.g.
                                    // kept -70 is replaced by -60 but not by -80; no -100 floor
                                    // check is needed because the kept level already passed it.
                                    if (result.level > existing.level && result.level <= 0 && result.frequency > 0) {
                                        filtered.set(index, result);
                                    }
                                    continue nextResult;
                                }

                                ++index;
                            }
                        }

                        // First admission needs a level from -100 to 0 dBm and a positive
                        // frequency, e.g. -105 is rejected and -50 at frequency 0 is rejected.
                        if (result.level >= -100 && result.level <= 0 && result.frequency > 0) {
                            filtered.add(result);
                            seenBssids.add(result.BSSID);
                        } else {
                            // A level inside the range means the frequency check is what failed,
                            // so the log tag names frequency; otherwise it names the signal.
                            String reason = result.level >= -100 && result.level <= 0 ? "scan:filter:invalid_freq" : "scan:filter:invalid_signal";
                            Logger.debug("WifiUtils", reason);
                        }
                    }
                }

                if (!filtered.isEmpty()) {
                    try {
                        // If sorting throws, the deduplicated list is returned in scan order.
                        Collections.sort(filtered, new ScanResultComparator());
                    } catch (Throwable e) {
                        Logger.warn("WifiUtils", "scan:err:sort:" + e.getMessage());
                    }
                }

                return filtered;
            }
        } catch (Throwable e) {
            // Any unexpected throw in the gates or filtering reports 3002 and yields null, never a
            // partial list.
            Logger.warn("WifiUtils", "scan:err:" + e.getMessage());
            ErrorReporter.getInstance().report(3002);
            return null;
        }
    }

    /**
     * Collects non-loopback IPv6 addresses from cellular interfaces (names containing rmnet or
     * ccmni) and wlan0, only for transports that are connected, and joins them with "&".
     */
    public static String getIpv6Address() {
        try {
            boolean mobileConnected = ConnectivityChecker.isMobileConnected();
            boolean wifiConnected = ConnectivityChecker.isWifiConnected();
            if (!mobileConnected && !wifiConnected) {
                return null;
            }
            ArrayList mobileAddresses = new ArrayList();
            ArrayList wifiAddresses = new ArrayList();
            ArrayList interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            int size = interfaces.size();

            for(int i = 0; i < size; ++i) {
                NetworkInterface networkInterface = (NetworkInterface)interfaces.get(i);
                String name = networkInterface.getName().toLowerCase();
                // Only cellular (rmnet/ccmni) or wlan0 interfaces of the connected transport
                if ((!mobileConnected || !name.contains("rmnet") && !name.contains("ccmni")) && (!wifiConnected || !name.contains("wlan0"))) {
                    continue;
                }

                List interfaceAddresses = networkInterface.getInterfaceAddresses();
                ArrayList ipv6Addresses = new ArrayList();
                boolean hasIpv4 = false;
                Iterator iterator = interfaceAddresses.iterator();

                while(iterator.hasNext()) {
                    InterfaceAddress interfaceAddress = (InterfaceAddress)iterator.next();
                    InetAddress address = interfaceAddress.getAddress();
                    if (!address.isLoopbackAddress()) {
                        if (address instanceof Inet6Address) {
                            ipv6Addresses.add(address.getHostAddress());
                        } else if (address instanceof Inet4Address) {
                            hasIpv4 = true;
                        }
                    }
                }

                // Interfaces without any IPv4 address contribute nothing, even when they carry
                // IPv6 addresses.
                if (hasIpv4) {
                    // Addresses are sorted by connected transport, not by interface kind: with
                    // both transports up, wlan0 addresses also land in mobileAddresses and
                    // cellular ones in wifiAddresses.
                    if (mobileConnected) {
                        mobileAddresses.addAll(ipv6Addresses);
                    }

                    if (wifiConnected) {
                        wifiAddresses.addAll(ipv6Addresses);
                    }
                }
            }

            if (mobileConnected && !mobileAddresses.isEmpty()) {
                // Mobile results win when present, e.g. addresses 2001:db8::1 and 2001:db8::2 give
                // "2001:db8::1&2001:db8::2"; Wi-Fi results are used only when the mobile list is
                // empty.
                return TextUtils.join("&", mobileAddresses);
            }

            if (wifiConnected && !wifiAddresses.isEmpty()) {
                return TextUtils.join("&", wifiAddresses);
            }
        } catch (Throwable e) {
            Log.w("WifiUtils", "ipv6:err:" + e.getMessage());
        }

        return null;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, whatever the
     * interface or connectivity; "" when none is found or on error, unlike the null of the IPv6
     * lookup.
     */
    public static String getIpv4Address() {
        try {
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();

            while(interfaces.hasMoreElements()) {
                Enumeration addresses = ((NetworkInterface)interfaces.nextElement()).getInetAddresses();

                while(addresses.hasMoreElements()) {
                    InetAddress address = (InetAddress)addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Throwable e) {
            Log.w("WifiUtils", "ip:err:" + e.getMessage());
        }

        return "";
    }

    private static WifiManager getWifiManager() {
        try {
            // Checked on every call, so the cached manager is withheld, with a 3017 report,
            // whenever the permission is absent.
            if (PermissionChecker.hasPermission("android.permission.ACCESS_WIFI_STATE")) {
                if (wifiManager == null) {
                    // Looking it up on the application context keeps the cached manager from
                    // holding a shorter-lived context.
                    wifiManager = (WifiManager)ContextHolder.getContext().getApplicationContext().getSystemService("wifi");
                }

                return wifiManager;
            } else {
                Logger.warn("WifiUtils", "perm:denied:wifi_state");
                ErrorReporter.getInstance().report(3017);
                return null;
            }
        } catch (Throwable e) {
            Log.w("WifiUtils", "wifi:err:manager:" + e.getMessage());
            return null;
        }
    }

    /**
     * Returns false on a missing manager or a throw, which getScanResults treats the same as Wi-Fi
     * being off.
     */
    private static boolean isWifiEnabled() {
        WifiManager manager = getWifiManager();
        if (manager == null) {
            Logger.warn("WifiUtils", "wifi:null:manager");
            return false;
        } else {
            try {
                return manager.isWifiEnabled();
            } catch (Throwable e) {
                Log.w("WifiUtils", "wifi:err:state:" + e.getMessage());
                return false;
            }
        }
    }

    private static List<NetworkInterface> getNetworkInterfaces() {
        try {
            // Any throw, including a null enumeration, becomes an empty list, which getMacAddress
            // treats as "no address".
            return Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (Throwable e) {
            Log.w("WifiUtils", "net:err:interfaces:" + e.getMessage());
            return Collections.emptyList();
        }
    }

    // Converts a little-endian packed IPv4 address to dotted form; "0.0.0.0" becomes ""
    public static String intToIp(int ip) {
        String address = (new StringBuilder(15)).append(ip & 255).append('.').append(ip >> 8 & 255).append('.').append(ip >> 16 & 255).append('.').append(ip >> 24 & 255).toString();
        return TextUtils.equals(address, "0.0.0.0") ? "" : address;
    }
}
