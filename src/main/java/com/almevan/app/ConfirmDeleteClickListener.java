/*
 * Confirms a dialog choice by starting an ActivityActionTask on a new thread, so the click returns
 * at once. The mode picks both the expected activity type and the task code.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.DialogInterface;

public final class ConfirmDeleteClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final int itemId;
    public final int mode;

    public ConfirmDeleteClickListener(Activity activity, int id, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.itemId = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int mode = this.mode;
        int id = this.itemId;
        Activity activity = this.activity;
        // Mode 0 expects a BoardActivity with code 2, mode 1 a MessagesActivity with code 14, and
        // any other mode a PinActivity with code 17. An activity of the wrong type throws
        // ClassCastException at the cast.
        switch (mode) {
            case 0: {
                BoardActivity boardActivity = (BoardActivity) activity;
                new Thread(new ActivityActionTask(id, 2, boardActivity)).start();
                return;
            }
            case 1: {
                MessagesActivity messagesActivity = (MessagesActivity) activity;
                new Thread(new ActivityActionTask(id, 14, messagesActivity)).start();
                return;
            }
            default: {
                PinActivity pinActivity = (PinActivity) activity;
                new Thread(new ActivityActionTask(id, 17, pinActivity)).start();
                return;
            }
        }
    }
}
