/*
 * Handles taps on a feed item, choosing by kind among starting a chat with the post's author,
 * opening the help detail screen and opening the post for editing. The chat path checks for a
 * login token and a valid author id on the main thread, then hands the request to a FeedHolder on
 * a new thread.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

public final class FeedItemClickListener implements View.OnClickListener {
    public final int kind;  // 0 = chat with the author, 1 = help post detail, otherwise edit the post
    /**
     * Its activity field is the context used for every navigation and toast.
     */
    public final FeedAdapter owner;
    /**
     * The feed item's JSON; its id, type and author fields drive the chosen action.
     */
    public final JSONObject item;

    public FeedItemClickListener(FeedAdapter feedAdapter, JSONObject item, int kind) {
        this.kind = kind;
        this.owner = feedAdapter;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                // 与作者建立会话
                PostFeedActivity activity = (PostFeedActivity) owner.activity;
                String token = AppUtil.getToken(activity);
                // Without a stored token the user goes to the login screen and no chat request is
                // made.
                if (token == null) {
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    return;
                }
                JSONObject author = item.optJSONObject("author");
                // A missing author object or a non-positive id blocks the chat with a toast.
                int ownerId = author != null ? author.optInt("id", 0) : 0;
                if (ownerId <= 0) {
                    AppUtil.showToast(activity, "暂时无法建立会话");
                    return;
                }
                // A missing post id is passed as 0.
                int postId = item.optInt("id", 0);
                new Thread(new FeedHolder(activity, ownerId, postId)).start();
                break;
            }
            case 1: {
                // 跳转详情
                Intent intent = new Intent(owner.activity, HelpDetailActivity.class);
                intent.putExtra("id", item.optInt("id", 0));
                owner.activity.startActivity(intent);
                break;
            }
            default: {
                // 编辑帖子
                Intent intent = new Intent(owner.activity, PublishActivity.class);
                intent.putExtra("edit_id", item.optInt("id", 0));
                // Posts without a type field open in the editor as type "sale".
                intent.putExtra("type", item.optString("type", "sale"));
                owner.activity.startActivity(intent);
                break;
            }
        }
    }
}
