package com.almevan.app;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background work for NeighborActivity, chosen by kind. 0 loads the neighbour's profile and
 * listings, 1 opens (or creates) the conversation with that neighbour, 2 runs on the main thread
 * and opens ChatActivity for the conversation found by kind 1. Failures go to NicknameSubmitTask
 * 17 (profile) and 19 (conversation) with this task as their source.
 */
public class FetchTask implements Runnable {
    public final int kind;
    public final NeighborActivity activity;
    public final int conversationId;

    public FetchTask(NeighborActivity activity, int kind) {
        this(activity, kind, 0);
    }

    private FetchTask(NeighborActivity activity, int kind, int conversationId) {
        this.kind = kind;
        this.activity = activity;
        this.conversationId = conversationId;
    }

    @Override
    public void run() {
        NeighborActivity activity = this.activity;
        switch (kind) {
            case 0: {
                try {
                    JSONObject reply = ApiClient.getInstance(activity).get("/api/users/" + activity.userId, null);
                    // The reply carries the profile fields, the "posts" count and the neighbour's
                    // listings in "list".
                    JSONArray posts = reply.optJSONArray("list");
                    activity.mainHandler.post(new ActionRunnable(this, reply, reply, posts));
                } catch (Exception e) {
                    activity.mainHandler.post(new UiTask(this, e, 17));
                }
                return;
            }
            case 1: {
                try {
                    JSONObject body = new JSONObject();
                    body.put("user_id", activity.userId);
                    JSONObject reply = ApiClient.getInstance(activity).post("/api/chat/conversations", body);
                    JSONObject conversation = reply.optJSONObject("conversation");
                    int id = conversation != null ? conversation.optInt("id", 0) : reply.optInt("id", 0);
                    if (id <= 0) throw new Exception("\u4f1a\u8bdd\u521b\u5efa\u5931\u8d25");
                    activity.mainHandler.post(new FetchTask(activity, 2, id));
                } catch (Exception e) {
                    activity.mainHandler.post(new UiTask(this, e, 19));
                }
                return;
            }
            default: {
                Intent intent = new Intent(activity, ChatActivity.class);
                intent.putExtra("id", conversationId);
                activity.startActivity(intent);
                return;
            }
        }
    }
}
