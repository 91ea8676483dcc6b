/*
 * Handles taps on the board screen by kind. Kind 0 opens the rules page, 1 checks and sends the
 * typed text, 2 closes the activity, and any other kind reloads the posts.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

public final class BoardClickListener implements View.OnClickListener {
    public final int kind;
    public final BoardActivity activity;

    public BoardClickListener(BoardActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                activity.startActivity(new Intent(activity, RulesActivity.class));
                return;
            case 1:
                if (activity.inputField != null) {
                    String content = activity.inputField.getText().toString().trim();
                    // Empty text is always rejected. The two-character minimum applies only when
                    // replyToId is 0.
                    if (content.length() == 0) {
                        AppUtil.showToast(activity, "写点什么再发");
                    } else if (activity.replyToId == 0 && content.length() < 2) {
                        AppUtil.showToast(activity, "再多写几个字吧");
                    } else if (AppUtil.getToken(activity) == null) {
                        AppUtil.showToast(activity, "请先登录");
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                    } else {
                        int topicId = activity.replyToId;
                        // The button is disabled and turned into its progress state before the
                        // thread starts. The thread gets the text, with replyToId as topicId, in a
                        // BackgroundTask2 of kind 1.
                        activity.sendButton.setEnabled(false);
                        activity.submitProgress = SubmitMorphButton.morph(activity.sendButton);
                        new Thread(new BackgroundTask2(activity, content, topicId, 1)).start();
                    }
                }
                return;
            case 2:
                activity.finish();
                return;
            default:
                activity.loadPosts();
        }
    }
}
