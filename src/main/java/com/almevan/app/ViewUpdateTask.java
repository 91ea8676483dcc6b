/*
 * Combines three jobs in one Runnable, and each constructor fixes the type and what the generic
 * fields mean. Type 0 finishes a text-swap animation, type 1 loads a bitmap for ImageLoader, and
 * type 2 toggles a post's like on the server. The Object fields are cast according to the type, so
 * each constructor's arguments must match the branch that reads them.
 */
package com.almevan.app;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class ViewUpdateTask implements Runnable {
    public final Object arg;
    public final int amount;
    public final Object data;
    public final Object target;
    public final int type;

    public ViewUpdateTask(TextView textView, Object obj, String str, int i) {
        this.type = 0;
        this.target = textView;
        this.data = obj;
        this.arg = str;
        this.amount = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                WeakHashMap weakHashMap = ViewAnimations.pendingTextTokens;
                TextView textView = (TextView) this.target;
                // Compares identity against pendingTextTokens, so if a newer text change has
                // replaced the token, this stale update does nothing.
                if (weakHashMap.get(textView) == this.data) {
                    textView.setText((String) this.arg);
                    // The new text starts offset by half of amount and settles over 130 ms, after
                    // which TaskRunnable 6 runs.
                    textView.setTranslationY(this.amount * 0.5f);
                    textView.animate().translationY(0.0f).alpha(1.0f).setDuration(130L).setInterpolator(ViewAnimations.interpolator).withEndAction(new TaskRunnable(6, this)).start();
                    break;
                }
                break;
            case 1:
                Bitmap bitmap = null;
                // Load failures are ignored; the waiting views are released either way.
                try {
                    // arg is the cache key, and target and amount are passed to downloadBitmap.
                    // Only a non-null download is cached.
                    bitmap = (Bitmap) ((ImageLoader) this.data).memoryCache.get(this.arg);
                    if (bitmap == null) {
                        bitmap = ImageLoader.downloadBitmap((ImageLoader) this.data, (String) this.target, this.amount);
                        if (bitmap != null) {
                            ((ImageLoader) this.data).memoryCache.put(this.arg, bitmap);
                        }
                    }
                } catch (Throwable th) {
                }
                ArrayList list;
                // The list of waiting views is removed under the map's lock, so two tasks for the
                // same key cannot both take it.
                synchronized (((ImageLoader) this.data).loadingViews) {
                    list = ((ImageLoader) this.data).loadingViews.remove(this.arg);
                }
                // Views are updated on the main thread through BackgroundTask 6, and only when a
                // bitmap exists and at least one view is waiting.
                if (bitmap != null && list != null && !list.isEmpty()) {
                    ((ImageLoader) this.data).mainHandler.post(new BackgroundTask(this, list, bitmap, 6));
                }
                break;
            default:
                JSONObject jSONObject = (JSONObject) this.data;
                int i = this.amount;
                PostFeedActivity postFeedActivity = (PostFeedActivity) this.arg;
                Handler handler = postFeedActivity.mainHandler;
                try {
                    JSONObject jSONObjectPost = ApiClient.getInstance(postFeedActivity).post("/api/posts/" + i + "/like", new JSONObject());
                    Log.d("PostFeedLike", "like id=" + i + " resp=" + jSONObjectPost.toString());
                    // If the response has no "liked", the new state is taken as the opposite of
                    // the post's current liked flag.
                    boolean z = !jSONObjectPost.has("liked") ? !jSONObject.optBoolean("liked", false) : jSONObjectPost.optBoolean("liked", false);
                    // Without "like_count" the count is worked out locally. For example, 5 likes
                    // becoming liked gives 6, and 0 likes after unliking stays 0 because of the
                    // clamp.
                    handler.post(new UiUpdateTask(this, jSONObjectPost.has("like_count") ? jSONObjectPost.optInt("like_count", 0) : Math.max(0, jSONObject.optInt("like_count", 0) + (z ? 1 : -1)), z, 4));
                    break;
                } catch (Exception e) {
                    // A failure posts ProfileUpdateTask 15 instead of UiUpdateTask 4, so this task
                    // leaves the post JSON and the label unchanged.
                    handler.post(new ProfileUpdateTask(this, e, 15));
                }
                break;
        }
    }

    public ViewUpdateTask(ImageLoader imageLoader, String str, String str2, int i) {
        this.type = 1;
        this.data = imageLoader;
        this.arg = str;
        this.target = str2;
        this.amount = i;
    }

    public ViewUpdateTask(PostFeedActivity postFeedActivity, int i, JSONObject jSONObject, TextView textView) {
        this.type = 2;
        this.arg = postFeedActivity;
        this.amount = i;
        this.data = jSONObject;
        this.target = textView;
    }
}
