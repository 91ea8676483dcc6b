/*
 * Runs deferred work on a target whose type must match the mode. Mode 0 fits the image in a
 * ZoomImageView. Other modes read official_site from the app config on the calling thread, then
 * post it to a FeedbackActivity's main handler.
 */
package com.almevan.app;

import android.view.KeyEvent;

import org.json.JSONObject;

public final class DeferredViewTask implements Runnable {
    public final int mode;
    public final KeyEvent.Callback target;

    public DeferredViewTask(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ((ZoomImageView) this.target).fitImageToView();
                break;
            default:
                FeedbackActivity activity = (FeedbackActivity) this.target;
                String site = "";
                try {
                    JSONObject config = ApiClient.getInstance(activity).get("/api/app/config", null);
                    site = config.optString("official_site", "");
                } catch (Exception e) {}
                // Any request error leaves the site empty, but the value is still posted.
                final String finalSite = site;
                activity.mainHandler.post(new UiTaskRunnable(this, finalSite));
                break;
        }
    }
}
