package com.almevan.app;

import android.view.View;

/**
 * Click handler named by ChatActivity and PickupRidersActivity: each constructor hands the mode to
 * that screen's own click dispatcher.
 */
public final class ClickListener implements View.OnClickListener {
    public final View.OnClickListener target;

    public ClickListener(ChatActivity activity, int mode) {
        this.target = new ChatClickListener(activity, mode);
    }

    public ClickListener(PickupRidersActivity activity, int action) {
        this.target = new PickupRidersClickListener(activity, action);
    }

    @Override
    public final void onClick(View v) {
        target.onClick(v);
    }
}
