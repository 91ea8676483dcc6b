/*
 * Opens the group page's report dialog on a long press and returns true so the long press counts
 * as handled.
 */
package com.almevan.app;

import android.view.View;

/** 群聊页的长按处理 */
public final class GroupLongClickListener implements View.OnLongClickListener {

    public final GroupActivity activity;

    public GroupLongClickListener(GroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(final View v) {
        GroupActivity.showReportDialog(activity);
        return true;
    }
}
