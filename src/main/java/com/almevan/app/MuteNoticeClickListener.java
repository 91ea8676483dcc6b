/*
 * Maps taps on the mute notice screen to actions by mode: close the screen, open feedback, reload
 * the content in place, or open login for any mode above 2.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

public final class MuteNoticeClickListener implements View.OnClickListener {
    public final int mode;
    public final MuteNoticeActivity activity;

    public MuteNoticeClickListener(MuteNoticeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MuteNoticeActivity context = this.activity;
        switch (this.mode) {
            case 0:
                context.finish();
                break;
            case 1:
                context.startActivity(new Intent(context, FeedbackActivity.class));
                break;
            case 2:
                // Reloads the content without leaving the screen.
                context.loadContent();
                break;
            default:
                context.startActivity(new Intent(context, LoginActivity.class));
                break;
        }
    }
}
