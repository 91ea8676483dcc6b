/*
 * Handles realtime events for the group chat screen. A "read" event updates the badge. A "group"
 * event is turned into the row format buildMessageRow takes and appended to messageContainer at
 * most once per positive id. If the user is near the bottom, the new row triggers a scroll through
 * GroupChatTask 4; otherwise it raises the count on the new-messages button. onSuccess and onError
 * only forward their strings to the main handler.
 */
package com.almevan.app;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import org.json.JSONObject;

/** 群聊实时消息的处理 */
public final class GroupMessageHandler implements JsonResultCallback, StringCallback {

    public final GroupActivity activity;

    public GroupMessageHandler(GroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(JSONObject data) {
        if ("read".equals(data.optString("t"))) {
            AppUtil.updateBadge(activity);
            return;
        }
        if (!"group".equals(data.optString("t"))) return;
        com.almevan.app.GroupActivity activity = this.activity;
        // pendingCount works as a cid filter here: at zero or below every group event is accepted,
        // otherwise only events whose cid equals it.
        if (activity.pendingCount <= 0 || data.optInt("cid", 0) == activity.pendingCount) {
            int messageId = data.optInt("id", 0);
            // seenIds.add returning false drops a repeat of an id already shown; ids of zero or
            // less skip the check and are always added.
            if (messageId <= 0 || activity.seenIds.add(messageId)) {
                JSONObject message = new JSONObject();
                int senderId = data.optInt("sender", 0);
                // The stored user is read only when the event names a sender. A missing or
                // unparsable record leaves myId at 0, so the message counts as someone else's.
                int myId = 0;
                if (senderId > 0)
                try {
                    JSONObject user = new JSONObject(AppUtil.getUserJson(activity));
                    myId = user.optInt("id", 0);
                } catch (Exception ignored) {
                }
                boolean mine = senderId > 0 && senderId == myId;
                try {
                    message.put("id", messageId);
                    message.put("type", data.optString("type", "text"));
                    message.put("content", data.optString("content", ""));
                    message.put("sender_id", senderId);
                    message.put("nickname", data.optString("nickname", "邻居"));
                    message.put("mine", mine);
                    message.put("is_mine", mine);
                    message.put("time_text", data.optString("time_text", "刚刚"));
                    message.put("created_at", data.optString("created_at", ""));
                } catch (Exception ignored) {
                }
                ViewGroup messages = activity.messageContainer;
                if (messages != null) {
                    // The current child count is passed as the new row's index.
                    messages.addView(activity.buildMessageRow(messages.getChildCount(), message));
                    activity.attachTypingView();
                    if (activity.isNearBottom()) {
                        View scroll = activity.scrollView;
                        if (scroll != null && activity.messageContainer != null) {
                            scroll.post(new GroupChatTask(activity, 4));
                        }
                        activity.hideScrollHint();
                    } else {
                        // Away from the bottom the unread count grows and the label caps at 99+,
                        // so the 100th pending message shows "99+ 条新消息".
                        int pending = activity.scrollHintCount + 1;
                        activity.scrollHintCount = pending;
                        TextView button = activity.scrollDownButton;
                        // Without a button the count is still kept but nothing is shown.
                        if (button == null) return;
                        String text = (pending > 99 ? "99+" : String.valueOf(pending)) + " 条新消息";
                        boolean wasVisible = button.getVisibility() == View.VISIBLE;
                        button.setText(text);
                        long now = SystemClock.uptimeMillis();
                        // The button appears only if it was hidden and at least 300 ms have passed
                        // since lastTypingTime, which this also updates. Otherwise only its text
                        // changes, so within that window a hidden button stays hidden.
                        if (!wasVisible && now - activity.lastTypingTime >= 300) {
                            activity.lastTypingTime = now;
                            com.almevan.app.GroupActivity hit = activity;
                            button.animate().cancel();
                            button.setVisibility(View.VISIBLE);
                            // With animations off the button shows at once; otherwise it fades in
                            // and slides up from 12 dp below over 180 ms.
                            if (!ViewAnimations.isAnimationEnabled(button)) {
                                button.setAlpha(1f);
                                button.setTranslationY(0f);
                            } else {
                                button.setAlpha(0f);
                                button.setTranslationY(AppUtil.dp(hit, 12));
                                button.animate()
                                        .alpha(1f)
                                        .translationY(0f)
                                        .setDuration(180)
                                        .setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f))
                                        .start();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onSuccess(String token) {
        // Both callbacks switch to the main thread, and the final int tells TextUpdateRunnable
        // whether the string is a success value (0) or an error (1).
        activity.mainHandler.post(new TextUpdateRunnable(this, token, 0));
    }

    @Override
    public final void onError(String message) {
        activity.mainHandler.post(new TextUpdateRunnable(this, message, 1));
    }
}
