/*
 * Handles the feedback screen's buttons by mode: close, pick a screenshot, or submit after a
 * length check. The upload itself is done by a BackgroundTask on a new thread.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

public final class FeedbackClickListener implements View.OnClickListener {
    public final int mode;
    public final FeedbackActivity activity;

    public FeedbackClickListener(FeedbackActivity activity, int index) {
        mode = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 only closes the screen, mode 2 opens the image picker. Every other mode validates
        // and submits the feedback.
        switch (mode) {
            case 0:
                activity.finish();
                break;
            case 2:
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                // The chosen image comes back to the activity's onActivityResult with request code
                // 93.
                activity.startActivityForResult(pick, 93);
                break;
            default:
                FeedbackActivity act = activity;
                String content = act.contentInput == null ? "" : act.contentInput.getText().toString().trim();
                String contact = act.contactInput == null ? "" : act.contactInput.getText().toString().trim();
                // Text is trimmed first and a missing input counts as empty, so e.g. "  ok  " (2
                // characters) is rejected; contact may be empty.
                if (content.length() < 5) {
                    AppUtil.showToast(act, "把问题写清楚一点，方便我们定位");
                    return;
                }
                (new Thread(new BackgroundTask((Object) act, (Object) content, (Object) contact, 3))).start();
                break;
        }
    }
}
