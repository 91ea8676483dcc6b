/*
 * Handles the first location fix of a request. It saves any non-null fix into
 * AppUtil.lastLocation, removes the listener held in listeners[0] from the manager, and reports
 * the last known location to MessagesListener.
 */
package com.almevan.app;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/** One-shot LocationListener: stores the fix, stops updates and reports the last location. */
public final class SingleLocationListener implements LocationListener {
    public final LocationManager manager;
    /**
     * A one-element holder read only when a fix arrives, so its slot can be filled after this
     * object is built.
     */
    public final LocationListener[] listeners;
    public final MessagesListener callback;

    public SingleLocationListener(LocationManager manager, LocationListener[] ref, MessagesListener callback) {
        this.manager = manager; this.listeners = ref; this.callback = callback;
    }

    @Override public final void onLocationChanged(Location location) {
        // A null fix keeps the earlier lastLocation, and that older value is still reported.
        if (location != null) AppUtil.lastLocation = location;
        // Errors while removing updates are ignored so that the callback still runs.
        try { manager.removeUpdates(listeners[0]); } catch (Throwable ignored) {}
        if (callback != null) callback.reportLocation(AppUtil.lastLocation);
    }
    @Override public final void onProviderDisabled(String p) {}
    @Override public final void onProviderEnabled(String p) {}
    @Override public final void onStatusChanged(String p, int s, Bundle e) {}
}
