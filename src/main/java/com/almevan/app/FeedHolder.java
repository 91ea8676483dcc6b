/*
 * Runs on a worker thread: it builds the request body, posts it to /api/chat/conversations and
 * reads the conversation id. Only the screen switch is handed to the main thread through
 * activity.mainHandler.
 */
package com.almevan.app;

import android.content.Intent;
import android.os.Handler;

import org.json.JSONObject;

/**
 * "联系" on a post in the post feed: creates (or reuses) the conversation with the post's author
 * off the main thread, then opens ChatActivity. Failures go to ProfileUpdateTask 16.
 */
public final class FeedHolder implements Runnable {
    public final PostFeedActivity activity;
    public final int ownerId;
    public final int postId;

    public FeedHolder(PostFeedActivity activity, int ownerId, int postId) {
        this.activity = activity;
        this.ownerId = ownerId;
        this.postId = postId;
    }

    @Override
    public final void run() {
        // Final so the anonymous Runnable below can capture the screen.
        final PostFeedActivity activity = this.activity;
        Handler handler = activity.mainHandler;
        try {
            JSONObject body = new JSONObject();
            body.put("user_id", ownerId);
            // post_id is sent only for a positive id, so a postId of 0 leaves the key out of the
            // body.
            if (postId > 0) body.put("post_id", postId);
            JSONObject reply = ApiClient.getInstance(activity).post("/api/chat/conversations", body);
            JSONObject conversation = reply.optJSONObject("conversation");
            // The id may sit inside a "conversation" object or at the top level of the reply; a
            // missing id reads as 0.
            final int id = conversation != null ? conversation.optInt("id", 0) : reply.optInt("id", 0);
            // Throwing here sends a reply without a usable id down the same failure path as a
            // network error.
            if (id <= 0) throw new Exception("会话创建失败");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, ChatActivity.class);
                    intent.putExtra("id", id);
                    activity.startActivity(intent);
                }
            });
        } catch (Exception e) {
            handler.post(new ProfileUpdateTask(this, e, 16));
        }
    }
}
