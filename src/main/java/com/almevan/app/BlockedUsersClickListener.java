/*
 * Routes a click on a blocked-users screen view to one of two actions, chosen by the action code
 * given at construction: code 0 closes the activity, and any other code reloads the blocked-user
 * list.
 */
package com.almevan.app;

import android.view.View;

public final class BlockedUsersClickListener implements View.OnClickListener {
    public final int action;
    public final BlockedUsersActivity activity;

    public BlockedUsersClickListener(BlockedUsersActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int loadType;
        switch (action) {
            case 0:
                this.activity.finish();
                break;
            default:
                loadType = BlockedUsersActivity.DEFAULT_ID;
                this.activity.loadBlockedUsers();
                break;
        }
    }
}
