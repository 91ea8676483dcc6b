/*
 * Does FavoritesActivity network work selected by mode and hands every outcome back through the
 * activity's mainHandler. Mode 0 posts {"status": arg} to /api/posts/<id>/status and forwards the
 * server's message to a MainThreadTask; when there is no message, it uses a default that depends
 * on whether the status is "closed". Other modes GET the path in arg and pass the "list" array and
 * the whole data object to a BackgroundTask.
 */
package com.almevan.app;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FavoritesTask implements Runnable {
    public final int mode;
    public final FavoritesActivity activity;
    public final String arg;
    public final int id;

    public FavoritesTask(FavoritesActivity favoritesActivity, String str, int i, int i2) {
        this.mode = i2;
        this.activity = favoritesActivity;
        this.arg = str;
        this.id = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                String str = this.arg;
                FavoritesActivity favoritesActivity = this.activity;
                Handler handler = favoritesActivity.mainHandler;
                int i2 = this.id;
                try {
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("status", str);
                    handler.post(new MainThreadTask(this, ApiClient.getInstance(favoritesActivity).post("/api/posts/" + i2 + "/status", jSONObject).optString("message", "closed".equals(str) ? "已下架" : "已重新提交审核"), 24));
                    return;
                } catch (Exception e) {
                    // Any failure, ApiException included, is handed on as the exception object
                    // itself.
                    handler.post(new MainThreadTask(this, e, 25));
                    return;
                }
            default:
                FavoritesActivity favoritesActivity2 = this.activity;
                Handler handler2 = favoritesActivity2.mainHandler;
                try {
                    JSONObject jSONObject2 = ApiClient.getInstance(favoritesActivity2).get(this.arg, null);
                    // optJSONArray returns null when "list" is missing or not an array, and that
                    // null is passed on as is.
                    JSONArray optJSONArray = jSONObject2.optJSONArray("list");
                    handler2.post(new BackgroundTask(this, optJSONArray, jSONObject2, 2));
                    return;
                } catch (Exception e2) {
                    handler2.post(new UiTaskRunnable(27, this));
                    return;
                }
        }
    }
}
