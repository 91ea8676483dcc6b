/*
 * Sends a renew or like request for one post id from FavoritesActivity and posts the result to its
 * mainHandler. On success, renew posts UiTaskRunnable type 23 (toast, then reload(true)) and like
 * posts type 26 (toast, then reload(false)). On failure, both post MainThreadTask with the
 * exception. The task is passed as the callback target, so the callback reads the activity from
 * it.
 */
package com.almevan.app;

import android.os.Handler;

import org.json.JSONObject;

public final class PostActionTask2 implements Runnable {
    public final int type; // 0 = renew, otherwise like
    public final FavoritesActivity activity;
    public final int id;

    public PostActionTask2(FavoritesActivity activity, int id, int type) {
        this.type = type;
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void run() {
        switch (this.type) {
            case 0: {
                FavoritesActivity activity = this.activity;
                Handler _h = activity.mainHandler;
                try {
                    // The body is an empty JSON object; the post id in the path is the only input.
                    ApiClient.getInstance(activity).post("/api/posts/" + id + "/renew", new JSONObject());
                    // UiTaskRunnable casts its target back to PostActionTask2 to reach
                    // task.activity.
                    _h.post(new UiTaskRunnable(23, this));
                } catch (Exception _e) {
                    _h.post(new MainThreadTask(this, _e, 22));
                }
                return;
            }
            default: {
                FavoritesActivity activity = this.activity;
                Handler _h = activity.mainHandler;
                try {
                    // Like uses the same request shape as renew, with only the path ending
                    // changed.
                    ApiClient.getInstance(activity).post("/api/posts/" + id + "/like", new JSONObject());
                    _h.post(new UiTaskRunnable(26, this));
                } catch (Exception _e) {
                    _h.post(new MainThreadTask(this, _e, 26));
                }
                return;
            }
        }
    }
}
