/*
 * Closes the PinNoticeActivity it was built with when its view is clicked. Both type branches call
 * finish, so the type value does not change the outcome.
 */
package com.almevan.app;

import android.view.View;

public final class FinishClickListener implements View.OnClickListener {
    public final PinNoticeActivity activity;
    public final int type;

    public FinishClickListener(PinNoticeActivity pinNoticeActivity, int i) {
        this.type = i;
        this.activity = pinNoticeActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                this.activity.finish();
                break;
            default:
                this.activity.finish();
                break;
        }
    }
}
