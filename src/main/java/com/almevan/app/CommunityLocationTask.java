/*
 * Runs a location-based network call off the calling thread, and the action code picks which call.
 * Code 0 treats the target as a CommunityActivity, fetches up to five nearby communities and posts
 * either the result or a failure task back to the UI thread. Any other code treats the target as a
 * MessagesListener and uploads the coordinates. Neither branch rethrows a failure it catches.
 */
package com.almevan.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommunityLocationTask implements Runnable {
    public final double lat;
    public final double lng;
    public final int action;
    public final Object target;
    public final Object context;

    public CommunityLocationTask(Object target, double lat, double lng, int action) {
        this.action = action;
        this.target = target;
        this.context = target;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                CommunityActivity host = (CommunityActivity) this.target;
                try {
                    // The lat and lng doubles are joined into the query as they are. A response
                    // without a list array yields null, and that null is still handed to the UI
                    // task.
                    final JSONArray allCommunities = ApiClient.getInstance(host).get("/api/communities/nearby?lat=" + lat + "&lng=" + lng + "&limit=5", null).optJSONArray("list");
                    host.runOnUiThread(new MainThreadTask(this, allCommunities, 8));
                    break;
                } catch (Exception e) {
                    // On failure the searching flag is cleared here on the worker thread, and then
                    // the failure task is posted to the UI thread.
                    host.searching = false;
                    host.runOnUiThread(new UiTaskRunnable(16, this));
                    break;
                }
            default:
                final MessagesListener messagesListener = (MessagesListener) this.target;
                final JSONObject locBody = new JSONObject();
                // Both put calls and both posts sit inside this try, so a failure of the fallback
                // post is swallowed and run simply returns.
                try {
                    locBody.put("lat", this.lat);
                    locBody.put("lng", this.lng);
                    // Fall back to the pickup endpoint when the general one fails
                    try {
                        ApiClient.getInstance((Context) messagesListener.host).post("/api/location", locBody);
                        return;
                    } catch (Throwable t) {
                        ApiClient.getInstance((Context) messagesListener.host).post("/api/pickup/location", locBody);
                        return;
                    }
                } catch (Throwable e) {
                    return;
                }
        }
    }
}
