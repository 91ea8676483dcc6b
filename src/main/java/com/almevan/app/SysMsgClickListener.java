package com.almevan.app;

import android.content.Intent;
import android.view.View;

/**
 * Mode 0 marks every notification read when logged in and otherwise opens login. Mode 1 closes the
 * screen, mode 2 refreshes, and any other mode opens login.
 */
public final class SysMsgClickListener implements View.OnClickListener {
    public final SysMsgActivity activity;
    public final int mode;

    public SysMsgClickListener(SysMsgActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int mode = this.mode;
        SysMsgActivity activity = this.activity;
        switch (mode) {
            case 0: {
                // A null token means not logged in. The request runs on a new thread to keep
                // network work off the UI thread.
                if (AppUtils.getToken(activity) != null) {
                    new Thread(new SysMsgLoader(activity, 2)).start();
                    return;
                } else {
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    return;
                }
            }
            case 1:
                activity.finish();
                return;
            case 2: {
                activity.refresh();
                return;
            }
            default:
                activity.startActivity(new Intent(activity, LoginActivity.class));
                return;
        }
    }
}
