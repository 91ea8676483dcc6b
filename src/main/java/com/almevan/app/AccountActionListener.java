/*
 * Runs the choice confirmed in a personal-center dialog. Action 0 logs out locally, opens the
 * login screen and finishes the activity. Any other action starts PersonalCenterTask mode 1 on a
 * new thread; the account-deletion dialog in PersonalCenterClickListener uses action 1.
 */
package com.almevan.app;

import android.content.DialogInterface;
import android.content.Intent;

public final class AccountActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final PersonalCenterActivity activity;

    public AccountActionListener(PersonalCenterActivity personalCenterActivity, int action) {
        this.action = action;
        this.activity = personalCenterActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Intent intent;
        // The dialog's button index is ignored, so only the action fixed at construction picks the
        // branch.
        switch (this.action) {
            case 0:
                AppUtil.logout(this.activity);
                intent = new Intent(this.activity, LoginActivity.class);
                this.activity.startActivity(intent);
                // Finishing after starting login takes the personal center off the back stack.
                this.activity.finish();
                return;
            default:
                new Thread(new PersonalCenterTask(this.activity, 1)).start();
                return;
        }
    }
}
