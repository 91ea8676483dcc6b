/*
 * Receives a Location that may be null and stores any non-null one in AppUtil.lastLocation. If a
 * listener was given, it passes a location on to it.
 */
package com.almevan.app;

import android.location.Location;

import java.util.function.Consumer;

public final class LocationConsumer implements Consumer {
    public final MessagesListener callback;

    public LocationConsumer(MessagesListener messagesListener) {
        this.callback = messagesListener;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        Location location = (Location) obj;
        if (location != null) {
            AppUtil.lastLocation = location;
        }
        MessagesListener messagesListener = this.callback;
        if (messagesListener != null) {
            if (location == null) {
                // A null result falls back to the last cached location, and that cached value may
                // itself still be null.
                location = AppUtil.lastLocation;
            }
            messagesListener.reportLocation(location);
        }
    }
}
