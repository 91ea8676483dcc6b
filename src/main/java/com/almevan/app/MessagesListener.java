/*
 * Receives JSON push events and location updates for the messages screen. A "read" event also
 * refreshes the unread badge. "read", "msg" and "group" events all reschedule the screen's refresh
 * task 600 ms out, replacing any pending run, so a burst of events causes one refresh; other types
 * are ignored. Location updates fall back to the last known location and post the coordinates on a
 * new thread.
 */
package com.almevan.app;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import org.json.JSONObject;

public final class MessagesListener implements EmptyMarkerInterface, JsonResultCallback {

    public final Object hostRef;
    public final Object host;

    public MessagesListener(Object hostRef) {
        this.hostRef = hostRef;
        this.host = hostRef;
    }

    @Override
    public void onResult(JSONObject data) {
        // hostRef must be a MessagesActivity, and reportLocation also uses it as a Context; any
        // other object fails the cast.
        MessagesActivity host = (MessagesActivity) hostRef;
        final Runnable refresh = host.refreshTask;
        final Handler ui = host.mainHandler;
        String t = data.optString("t");
        if ("read".equals(t)) {
            AppUtil.updateBadge(host);
            ui.removeCallbacks(refresh);
            ui.postDelayed(refresh, 600L);
            return;
        }
        if (!"msg".equals(t) && !"group".equals(t)) return;
        ui.removeCallbacks(refresh);
        ui.postDelayed(refresh, 600L);
    }

    public void onLocation(Location loc) {
        reportLocation(loc);
    }

    public void reportLocation(Location loc) {
        if (loc == null) loc = AppUtil.getLastLocation((Context) hostRef);
        if (loc == null) return;
        final double lat = loc.getLatitude();
        final double lng = loc.getLongitude();
        new Thread(new CommunityLocationTask(this, lat, lng, 1)).start();
    }

}
