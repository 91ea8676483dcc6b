/*
 * Runs the chat screen's small jobs, each picked by the task code given at construction. Tasks 0
 * and 5 start new threads for the network tasks 1 and 6. Every network task makes a blocking
 * ApiClient call and passes any result or error back by posting another runnable to the activity's
 * handler. The view tasks touch the scroll view and the scroll-down button directly. Task 5 keeps
 * itself going by re-posting to the handler every three seconds until the activity is finishing.
 */
package com.almevan.app;

import android.os.Handler;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/** 聊天页中的各个 Runnable 任务，按编号区分。 */
public class ChatTaskRunnable implements Runnable
{
    /**
     * Codes outside 0 to 8 fall into the default branch and behave like task 9.
     */
    public final int action;
    public final ChatActivity activity;

    /** 所有任务变体的编号，与 case 对应 */
    private static final int TASK_POLL = 0;                // 启动后台线程标记已读
    private static final int TASK_MARK_READ = 1;            // 标记已读
    private static final int TASK_LOAD_MESSAGES = 2;        // 加载历史消息
    private static final int TASK_SCROLL_TO_END = 3;        // 滚到底部
    private static final int TASK_SEND_TYPING = 4;          // 发送输入中
    private static final int TASK_POLL_LOOP = 5;            // 轮询循环体
    private static final int TASK_POLL_PEER_TYPING = 6;     // 轮询对方输入中
    private static final int TASK_BLOCK_USER = 7;           // 拉黑用户
    private static final int TASK_SCROLL_TO_BOTTOM = 8;     // 滚到底部
    private static final int TASK_HIDE_SCROLL_DOWN = 9;     // 隐藏滚到底按钮

    public ChatTaskRunnable(ChatActivity host, int index) {
        this.action = index;
        this.activity = host;
    }

    @Override
    public final void run() {
        switch (action) {
            // This only spawns a thread for task 1, so the mark-read network call never runs on
            // the caller's thread.
            case TASK_POLL: {
                // 在后台线程标记已读
                Thread thread = new Thread(new ChatTaskRunnable(activity, TASK_MARK_READ));
                thread.start();
                break;
            }
            case TASK_MARK_READ: {
                // 后台线程调用标记已读 API
                try {
                    // Failures are dropped silently; a missed read mark shows the user nothing.
                    ApiClient.getInstance(activity).post(
                            "/api/chat/conversations/" + activity.conversationId + "/read",
                            new JSONObject());
                } catch (Exception ignored) {
                }
                break;
            }
            case TASK_LOAD_MESSAGES: {
                // 加载该对话的历史消息
                Handler handler = activity.handler;
                try {
                    // The list and conversation fields may be null when absent. Both, together
                    // with the whole response, go to the runnable posted on the handler.
                    final JSONObject response = ApiClient.getInstance(activity).request("GET",
                            "/api/chat/conversations/" + activity.conversationId,
                            null, 6000);
                    final JSONArray messages = response.optJSONArray("list");
                    final JSONObject conversation = response.optJSONObject("conversation");
                    handler.post(new ActionRunnable(this, messages, conversation, response, 0));
                } catch (final Exception exception) {
                    // Errors are also posted to the handler, so the failure is reported from the
                    // handler's thread rather than from this one.
                    handler.post(new UiTask2(this, exception, 27));
                }
                break;
            }
            case TASK_SCROLL_TO_END: {
                // 直接滚动到消息列表底部
                activity.scrollView.fullScroll(View.FOCUS_DOWN);
                break;
            }
            case TASK_SEND_TYPING: {
                // 通知对方"我正在输入"
                try {
                    ApiClient.getInstance(activity).post(
                            "/api/chat/conversations/" + activity.conversationId + "/typing",
                            new JSONObject());
                } catch (Exception ignored) {
                }
                break;
            }
            case TASK_POLL_LOOP: {
                // 每 3 秒轮询一次对方输入状态
                if (activity.conversationId > 0) {
                    // Skip the typing check until a positive conversation id is known; the loop
                    // itself keeps running either way.
                    Thread thread = new Thread(new ChatTaskRunnable(activity, TASK_POLL_PEER_TYPING));
                    thread.start();
                }
                // Re-posting this same runnable forms a loop with a three-second period. Without
                // the finishing check it would keep polling after the screen closes.
                if (!activity.isFinishing()) {
                    activity.handler.postDelayed(this, 3_000L);
                }
                break;
            }
            case TASK_POLL_PEER_TYPING: {
                // 检查对方是否正在输入
                try {
                    final JSONObject peerTyping = ApiClient.getInstance(activity).get(
                            "/api/chat/conversations/" + activity.conversationId + "/typing", null);
                    // The typing decision is made here on the background thread, and only the
                    // resulting boolean is posted to the handler.
                    final boolean typing = ChatActivity.isPeerTyping(activity, peerTyping);
                    activity.handler.post(new ActivityTask(this, typing, 0));
                } catch (Exception ignored) {
                }
                break;
            }
            case TASK_BLOCK_USER: {
                // 拉黑当前聊天用户
                Handler handler = activity.handler;
                try {
                    final JSONObject body = new JSONObject();
                    body.put("user_id", activity.loadedCount);
                    ApiClient.getInstance(activity).post("/api/blocks", body);
                    handler.post(new UiTaskRunnable(14, this));
                } catch (Exception ex) {
                    // Success and failure post different runnables, so the screen can react to
                    // each outcome on the handler's thread.
                    handler.post(new MainThreadTask(this, ex, 3));
                }
                break;
            }
            // Unlike task 3's instant fullScroll, this goes through ViewAnimations and also passes
            // the message list.
            case TASK_SCROLL_TO_BOTTOM: {
                // 滚动到底部
                ViewAnimations.smoothScrollToBottom(activity.scrollView, activity.messageList);
                break;
            }
            case TASK_HIDE_SCROLL_DOWN:
            default: {
                // 隐藏"回到底部"按钮并复位其动画属性
                if (activity.scrollToBottomButton != null) {
                    // Restoring alpha and translation makes the next showing of the button start
                    // unfaded and in its normal place.
                    activity.scrollToBottomButton.setVisibility(View.GONE);
                    activity.scrollToBottomButton.setAlpha(1f);
                    activity.scrollToBottomButton.setTranslationY(0f);
                }
                break;
            }
        }
    }
}
