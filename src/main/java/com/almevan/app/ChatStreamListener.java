/*
 * Applies pushed JSON events to an open ChatActivity. A "read" event only updates the badge. A
 * "msg" event for the current conversationId is checked against seen ids, rebuilt into the fields
 * buildMessageBubble reads, and appended as a bubble. If the reader is at the bottom the list
 * scrolls down; otherwise an unread counter on the scroll-to-bottom button grows and the button
 * fades in. String success and error callbacks are posted to the activity's handler as
 * EditTextUpdateTask with modes 0 and 1.
 */
package com.almevan.app;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.PathInterpolator;

import org.json.JSONObject;

/**
 * 聊天页的实时消息监听器。后台长连接收到推送后回调这里。
 *
 * 它负责接收新消息，并决定是否刷新气泡、滚到底部或显示“有新消息”。
 *
 * 主要函数：
 * - onResult(JSONObject msg)：收到新消息 JSON 后把它加到页面。
 */
public class ChatStreamListener implements StringCallback, JsonResultCallback {
    public final ChatActivity activity;
    public ChatStreamListener(ChatActivity activity) { this.activity = activity; }

    @Override public void onResult(JSONObject msg) {
        ChatActivity ca = activity;
        if ("read".equals(msg.optString("t"))) { AppUtil.updateBadge(ca); return; }
        // Any other event type, or a message for another conversation, is dropped; a missing conv
        // field reads as 0.
        if (!"msg".equals(msg.optString("t")) || msg.optInt("conv", 0) != ca.conversationId) return;
        ChatTaskRunnable refresh = ca.refreshTask; Handler handler = ca.handler;

        // A missing id becomes 0, and ids of 0 or less bypass the seenKeys check, so such messages
        // are appended every time they arrive.
        int msgId = msg.optInt("id", 0);
        // 已经见过的消息 id 直接丢弃。
        if (msgId > 0 && !ca.seenKeys.add(msgId)) return;

        int myId = 0;
        // If the stored user JSON cannot be parsed, myId stays 0 and is_mine is false for every
        // message, including the user's own.
        try { JSONObject mine = new JSONObject(AppUtil.getUserJson(ca)); myId = mine.optInt("id", 0); } catch (Exception ignored) {}
        int senderId = msg.optInt("sender", 0);
        JSONObject newMsg = new JSONObject();
        try {
            newMsg.put("id", msgId); newMsg.put("type", msg.optString("type", "text"));
            newMsg.put("content", msg.optString("content", ""));
            newMsg.put("sender_id", senderId); newMsg.put("is_mine", myId > 0 && senderId == myId);
            newMsg.put("time_text", msg.optString("time_text", "刚刚")); newMsg.put("created_at", msg.optString("created_at", ""));
        } catch (Exception ignored) {}
        if (ca.messageList == null) return;
        boolean isMine = newMsg.optBoolean("is_mine"); int index = ca.messageList.getChildCount();
        ca.messageList.addView(ca.buildMessageBubble(newMsg, isMine, index));
        // Only messages from others schedule the refresh task. Removing it first means a burst of
        // arrivals runs it once, 1200 ms after the last one.
        if (!isMine) { handler.removeCallbacks(refresh); handler.postDelayed(refresh, 1200); }
        boolean atBottom = ca.isAtBottom(); long now = SystemClock.uptimeMillis();
        if (atBottom) { if (ca.scrollView != null && ca.messageList != null) ca.scrollView.post(new ChatTaskRunnable(ca, 8)); ca.hideScrollToBottomButton(); }
        else {
            // 未读新消息计数加一
            int count = ca.scrollHintState + 1; ca.scrollHintState = count;
            if (ca.scrollToBottomButton == null) return;
            // The count is capped in the label: 100 shows "99+ 条新消息".
            String label = (count > 99 ? "99+" : String.valueOf(count)) + " 条新消息";
            boolean wasHidden = ca.scrollToBottomButton.getVisibility() != 0;
            ca.scrollToBottomButton.setText(label);
            // The label text is always updated. The fade-in starts only when the button was hidden
            // and at least 300 ms have passed since the previous fade-in, whose start time
            // lastActiveTime holds.
            if (!wasHidden || now - ca.lastActiveTime < 300) return;
            ca.lastActiveTime = now;
            ca.scrollToBottomButton.animate().cancel(); ca.scrollToBottomButton.setVisibility(View.VISIBLE);
            // With animations disabled, the button is snapped to its final alpha and offset
            // instead.
            if (!ViewAnimations.isAnimationEnabled(ca.scrollToBottomButton)) { ca.scrollToBottomButton.setAlpha(1f); ca.scrollToBottomButton.setTranslationY(0); return; }
            // The button starts transparent and 12 dp lower, then over 180 ms rises into place
            // along a cubic Bézier curve.
            ca.scrollToBottomButton.setAlpha(0f); ca.scrollToBottomButton.setTranslationY(AppUtil.dp(ca, 12));
            ca.scrollToBottomButton.animate().alpha(1f).translationY(0).setDuration(180).setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f)).start();
        }
    }
    @Override public void onSuccess(String text) { activity.handler.post(new EditTextUpdateTask(this, text, 0)); }
    @Override public void onError(String t) { activity.handler.post(new EditTextUpdateTask(this, t, 1)); }
}
