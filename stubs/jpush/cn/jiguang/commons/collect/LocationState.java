// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

import android.content.Context;
import android.location.LocationManager;

/** Whether location is switched on for the device (Wi-Fi scans need it from Android 10). */
public final class LocationState {
    private static final LocationState INSTANCE = new LocationState();

    public static LocationState getInstance() {
        return INSTANCE;
    }

    public boolean isLocationEnabled() {
        try {
            LocationManager lm = (LocationManager) ContextHolder.getContext().getSystemService(Context.LOCATION_SERVICE);
            return lm != null && lm.isLocationEnabled();
        } catch (Throwable t) {
            return false;
        }
    }
}
