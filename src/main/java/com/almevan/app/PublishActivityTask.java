/*
 * Runs one step of the publish screen's work, chosen by mode. The modes that call the API hand
 * their results back by posting a UI task to the activity's main handler instead of touching
 * views. Mode 1 posts the merchant quota, mode 2 posts the category list and community name, and
 * mode 3 posts either the post being edited or the error. The remaining modes clear focus and
 * scroll to the top, finish the screen, or scroll to the photo area.
 */
package com.almevan.app;

import android.os.Handler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PublishActivityTask implements Runnable {
    public final int mode;
    public final PublishActivity activity;

    public PublishActivityTask(PublishActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (this.activity.titleInput != null) this.activity.titleInput.clearFocus();
                if (this.activity.descriptionInput != null) this.activity.descriptionInput.clearFocus();
                this.activity.scrollView.scrollTo(0, 0);
                break;
            case 1:
                try {
                    JSONObject json = ApiClient.getInstance(this.activity).get("/api/merchant/status", null);
                    JSONObject quota = json.optJSONObject("quota");
                    // A missing quota object posts nothing, and any request error is ignored.
                    if (quota != null) this.activity.mainHandler.post(new UiTask3(this, quota, 2));
                } catch (Exception ignored) {}
                break;
            case 2:
                PublishActivity activity = this.activity;
                String communityName = "";
                ArrayList<String> categories = new ArrayList<>();
                try {
                    JSONObject json = ApiClient.getInstance(activity).get("/api/posts/meta", null);
                    JSONArray list = json.optJSONArray("categories");
                    // Checking for null in the loop condition means a missing list yields no
                    // categories.
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject item = list.optJSONObject(i);
                        if (item == null) continue;
                        String name = item.optString("name", "").trim();
                        if (name.length() == 0) continue;
                        // Drops the three listed names, plus any name that contains a question
                        // mark or a full-width opening parenthesis.
                        if ("求助".equals(name) || "全部".equals(name) || "推荐".equals(name) || name.indexOf("?") >= 0 || name.indexOf("（") >= 0) continue;
                        // Keeps the server's order and skips duplicates, so for example [A, B, A]
                        // becomes [A, B].
                        if (!categories.contains(name)) categories.add(name);
                    }
                } catch (Exception ignored) {}
                // Each request has its own try block, so a failed category fetch does not stop the
                // community name from loading, and the reverse also holds.
                try {
                    JSONObject json = ApiClient.getInstance(activity).get("/api/auth/me", null);
                    JSONObject community = json.optJSONObject("community");
                    if (community != null) communityName = community.optString("name", "");
                } catch (Exception ignored) {}
                if (communityName.length() == 0) {
                    // Fall back to the locally stored user profile
                    try {
                        JSONObject user = new JSONObject(AppUtil.getUserJson(activity));
                        JSONObject community = user.optJSONObject("community");
                        if (community != null) {
                            String cn = community.optString("name", "");
                            // A blank nested name falls back to the top-level community_name
                            // field.
                            communityName = cn.length() > 0 ? cn : user.optString("community_name", "");
                        } else {
                            communityName = user.optString("community_name", "");
                        }
                    } catch (Exception ignored) {}
                }
                final ArrayList<String> finalCategories = categories;
                final String finalCommunity = communityName;
                // Both values are posted even if every request failed, as an empty list and an
                // empty name.
                activity.mainHandler.post(new BackgroundTask(this, finalCategories, finalCommunity, 18));
                break;
            case 3:
                PublishActivity activity2 = this.activity;
                final Handler h2 = activity2.mainHandler;
                try {
                    JSONObject json = ApiClient.getInstance(activity2).get("/api/posts/" + activity2.editId, null);
                    JSONObject post = json.optJSONObject("post");
                    if (post != null) {
                        h2.post(new UiTask3(this, post, 3));
                    } else {
                        // Throwing here sends a response with no post down the same error path as
                        // a failed request.
                        throw new Exception("这条内容暂时打不开");
                    }
                } catch (Exception exception) {
                    h2.post(new UiTask3(this, exception, 4));
                }
                break;
            case 4:
                this.activity.finish();
                break;
            default:
                try {
                    PublishActivity activity3 = this.activity;
                    // Scrolls to 80dp above the photo area, clamped at 0. For example, a top of
                    // 300px with 80dp as 240px gives 60, while a top of 100px gives 0.
                    activity3.scrollView.smoothScrollTo(0, Math.max(0, activity3.photoContainer.getTop() - AppUtil.dp(activity3, 80)));
                } catch (Throwable ignored) {}
                break;
        }
    }
}
