/*
 * Runnable for the group chat screen whose mode picks one action: fetch messages, jump to the
 * bottom, send a typing signal, schedule polling, scroll smoothly to the bottom, or hide the
 * back-to-bottom button. Modes 0 and 2 call ApiClient synchronously, and only mode 0 posts its
 * outcome to the main Handler; the other modes act on views directly.
 */
package com.almevan.app;

import android.os.Handler;
import android.view.View;

import org.json.JSONObject;

/** 群聊页任务：拉取消息 / 滚到底部 / 发送输入中 / 轮询 / 平滑滚动 / 隐藏回到底部按钮 */
public final class GroupChatTask implements Runnable {
    public final GroupActivity activity;
    public final int mode;
    public GroupChatTask(GroupActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public final void run() {
        switch (mode) {
            case 0: {
                GroupActivity a = this.activity;
                Handler mainHandler = a.mainHandler;
                try {
                    a.lastSeenVersion = AppUtil.getCommunityId(a);
                    // GET with a 6000 ms timeout; MainThreadTask2 mode 5 receives the reply, and
                    // mode 6 receives the exception.
                    JSONObject resp = ApiClient.getInstance(a).request("GET", "/api/group/messages", null, 6000);
                    mainHandler.post(new MainThreadTask2(this, resp, 5));
                } catch (final Exception e) {
                    mainHandler.post(new MainThreadTask2(this, e, 6));
                }
                break;
            } case 1: {
                GroupActivity a = this.activity; a.scrollView.fullScroll(View.FOCUS_DOWN);
                break;
            } case 2: {
                try {
                    // Failures are swallowed, so a lost typing signal is neither retried nor
                    // reported.
                    ApiClient.getInstance(this.activity).post("/api/group/typing", new JSONObject());
                } catch (Exception ignored) {}
                break;
            } case 3: {
                // The fetch runs on a new thread through TaskRunnable 8, and refreshTask is
                // scheduled 3000 ms later on the main Handler.
                GroupActivity a = this.activity; new Thread(new TaskRunnable(8, this)).start(); a.mainHandler.postDelayed(a.refreshTask, 3000);
                break;
            } case 4: {
                GroupActivity a = this.activity; ViewAnimations.smoothScrollToBottom(a.scrollView, a.messageContainer);
                break;
            } default: {
                // Alpha and translation are reset after hiding, so the next time the button
                // appears it starts from full opacity and its resting position.
                GroupActivity a = this.activity; if (a.scrollDownButton != null) { a.scrollDownButton.setVisibility(View.GONE); a.scrollDownButton.setAlpha(1f); a.scrollDownButton.setTranslationY(0f); }
                break;
            }
        }
    }
}
