/*
 * One listener class serves two CommentsActivity buttons, chosen by the constructor's mode: mode 0
 * closes the activity, and any other mode reloads the comments through loadComments(false).
 */
package com.almevan.app;

import android.view.View;

public final class ActivityClickListener3 implements View.OnClickListener {
    public final int mode;
    public final CommentsActivity activity;

    public ActivityClickListener3(CommentsActivity commentsActivity, int i) {
        this.mode = i;
        this.activity = commentsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        CommentsActivity commentsActivity = this.activity;
        switch (this.mode) {
            case 0:
                commentsActivity.finish();
                return;
            default:
                commentsActivity.loadComments(false);
                return;
        }
    }
}
