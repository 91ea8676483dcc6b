/*
 * Runs one of several jobs for different screens, chosen by mode when the runnable is built. Modes
 * 1, 2, 3 and 5 make blocking API calls and post the result or the exception to the owning
 * screen's Handler as another runnable, so they must run off the main thread. Modes 0 and 4 and
 * the default touch views and toasts directly, so they must run on the main thread. Each mode
 * casts target to a different type, so the mode and the object passed in must match or run throws
 * ClassCastException. flag carries a per-mode boolean: typing state, refresh success, visibility,
 * or whether a pin was requested.
 */
package com.almevan.app;

import android.content.Intent;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivityTask implements Runnable {
    public final Object target;
    public final boolean flag;
    public final int mode;
    /** target again, under the name the result runnables read it by. */
    public final Object payload;

    public ActivityTask(final Object obj, final boolean z, final int i) {
        this.mode = i;
        this.target = obj;
        this.payload = obj;
        this.flag = z;
    }

    @Override
    public final void run() {
        // mode selects which screen's task this runnable carries out
        switch (this.mode) {
            case 0: {
                // target here is a ChatTaskRunnable, and its activity shows or hides the typing
                // indicator according to flag.
                ChatActivity chatActivity = ((ChatTaskRunnable) this.target).activity;
                boolean typing = this.flag;
                chatActivity.setTypingVisible(typing);
                return;
            }
            case 1: {
                final CommentsActivity commentsActivity = (CommentsActivity) this.target;
                final Handler handler = commentsActivity.mainHandler;
                try {
                    // optJSONArray returns null when the response has no list, so MainThreadTask
                    // code 6 may receive null; code 7 receives any exception from the request.
                    handler.post(new MainThreadTask(this, ApiClient.getInstance(commentsActivity).get("/api/me/comments", null).optJSONArray("list"), 6));
                } catch (Exception e) {
                    handler.post(new MainThreadTask(this, e, 7));
                }
                return;
            }
            case 2: {
                final FavoritesActivity favoritesActivity = (FavoritesActivity) this.target;
                final Handler handler2 = favoritesActivity.handler;
                try {
                    String path;
                    // FavoritesActivity.mode is a string: "likes" loads liked posts, and anything
                    // else loads the user's own posts of every status. Both ask for one page of up
                    // to 200.
                    if ("likes".equals(favoritesActivity.mode)) {
                        path = "/api/me/likes?page=1&page_size=200";
                    } else {
                        path = "/api/me/posts?status=all&page=1&page_size=200";
                    }
                    JSONObject response = ApiClient.getInstance(favoritesActivity).get(path, null);
                    JSONArray list = response.optJSONArray("list");
                    JSONObject counts = response.optJSONObject("counts");
                    JSONArray likes = null;
                    JSONArray pinRequests;
                    // Only the "mine" view makes two extra requests, and each failure is absorbed
                    // on its own. A failed pin-request call leaves pinRequests null, and a failed
                    // likes call leaves likes null and likesCount unchanged. Neither stops the
                    // main list from being posted.
                    if ("mine".equals(favoritesActivity.mode)) {
                        try {
                            pinRequests = ApiClient.getInstance(favoritesActivity).get("/api/pin/requests/mine", null).optJSONArray("list");
                        } catch (Exception e2) {
                            pinRequests = null;
                        }
                        try {
                            JSONObject likesResponse = ApiClient.getInstance(favoritesActivity).get("/api/me/likes", null);
                            likes = likesResponse.optJSONArray("list");
                            // likesCount is written on this worker thread, before the post to the
                            // handler, and becomes -1 when the response has no total.
                            favoritesActivity.likesCount = likesResponse.optInt("total", -1);
                        } catch (Exception e3) {
                        }
                    } else {
                        pinRequests = null;
                    }
                    // All six values reach the main thread in one runnable; counts, list,
                    // pinRequests and likes may each be null.
                    handler2.post(new ActionRunnable3(this, counts, list, response, pinRequests, likes));
                } catch (Exception e4) {
                    // Only a failure of the main request, or of getting the client, lands here as
                    // code 27.
                    handler2.post(new MainThreadTask(this, e4, 27));
                }
                return;
            }
            case 3: {
                final HistoryActivity historyActivity = (HistoryActivity) this.target;
                final Handler handler3 = historyActivity.handler;
                try {
                    // Same shape as mode 1: the history list, possibly null, goes to code 22 and
                    // any exception to code 23.
                    handler3.post(new MainThreadTask2(this, ApiClient.getInstance(historyActivity).get("/api/me/history", null).optJSONArray("list"), 22));
                } catch (Exception e5) {
                    handler3.post(new MainThreadTask2(this, e5, 23));
                }
                return;
            }
            case 4: {
                MainActivity mainActivity = (MainActivity) this.target;
                // The refreshing flag and the hint are reset on both outcomes. Only a failed
                // refresh (flag false) also shows a toast asking the user to tap to retry.
                mainActivity.refreshing = false;
                MainActivity.resetRefreshHint(mainActivity);
                if (!this.flag) {
                    AppUtil.showToast(mainActivity, "刷新失败，点此重试");
                }
                return;
            }
            case 5: {
                final PickupRidersActivity pickupRidersActivity = (PickupRidersActivity) this.target;
                final Handler handler4 = pickupRidersActivity.uiHandler;
                try {
                    JSONObject body = new JSONObject();
                    // Sends the requested visibility as {"visible": flag}. The server's reply goes
                    // to ProfileUpdateTask code 0 and any failure, including building the body, to
                    // code 1.
                    body.put("visible", this.flag);
                    handler4.post(new ProfileUpdateTask(this, ApiClient.getInstance(pickupRidersActivity).post("/api/pickup/visibility", body), 0));
                } catch (Exception e6) {
                    handler4.post(new ProfileUpdateTask(this, e6, 1));
                }
                return;
            }
            default: {
                // In the default mode target is a UiTask3 whose owner is the PublishActivity that
                // has just submitted.
                final PublishActivity source = (PublishActivity) ((UiTask3) this.target).owner;
                source.submitting = false;
                SubmitMorphButton submitMorphButton = source.photoSource;
                // The morph button is taken and its field cleared before use, so a later pass
                // through this path finds null.
                source.photoSource = null;
                String message;
                // flag true means a pin request was submitted and awaits admin review; otherwise
                // the post went straight to the community board.
                if (this.flag) {
                    message = "已提交置顶申请，管理员审核后生效";
                } else {
                    message = "已发到小区留言板";
                }
                AppUtil.showToast(source, message);
                // -1 is Activity.RESULT_OK, set before the screen closes by either route below.
                source.setResult(-1);
                // With a morph button, the remaining step is handed to finishThen as
                // ActionRunnable4 code 10. Without one, the board opens at once and this screen
                // finishes.
                if (submitMorphButton != null) {
                    submitMorphButton.finishThen(new ActionRunnable4(10, this));
                    return;
                }
                source.startActivity(new Intent(source, BoardActivity.class));
                source.finish();
                return;
            }
        }
    }
}
