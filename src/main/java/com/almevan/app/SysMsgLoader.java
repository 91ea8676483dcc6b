/*
 * Makes one notification request per kind and reports back through activity.mainHandler as an
 * ActionRunnable5. Kind 0 fetches a page of 30 notifications (result kind 10, error kind 11), and
 * kind 1 fetches the unread count (kind 12). Any other kind marks all as read, then posts an
 * ActivityWrapper of kind 28, or error kind 13.
 */
package com.almevan.app;

import android.os.Handler;

import org.json.JSONObject;

public final class SysMsgLoader implements Runnable {
    public final int kind;
    public final SysMsgActivity activity;

    public SysMsgLoader(SysMsgActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Handler callback = activity.mainHandler;
                try {
                    ApiClient apiClient = ApiClient.getInstance(activity);
                    JSONObject data = apiClient.get("/api/notifications?page_size=30", null);
                    callback.post(new ActionRunnable5(this, data, 10));
                    return;
                } catch (Exception error) {
                    callback.post(new ActionRunnable5(this, error, 11));
                    return;
                }
            case 1:
                // A failure here is dropped and nothing is posted, so unreadCount keeps its
                // previous value.
                try {
                    ApiClient apiClient = ApiClient.getInstance(activity);
                    JSONObject data = apiClient.get("/api/notifications/unread", null);
                    activity.mainHandler.post(new ActionRunnable5(this, data, 12));
                } catch (Exception ignored) {
                }
                return;
            default:
                Handler mainHandler = activity.mainHandler;
                try {
                    ApiClient apiClient = ApiClient.getInstance(activity);
                    apiClient.post("/api/notifications/read-all", new JSONObject());
                    mainHandler.post(new ActivityWrapper(28, this));
                } catch (Exception error) {
                    mainHandler.post(new ActionRunnable5(this, error, 13));
                }
        }
    }
}
