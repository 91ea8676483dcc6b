/*
 * Handles a confirm dialog button for the publish screen and reaches the PublishActivity through
 * the task owner, which must be a PublishActivityTask. Mode 0 reloads the post being edited on a
 * new thread, and any other mode closes the screen.
 */
package com.almevan.app;

import android.content.DialogInterface;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final DeferredTask task;

    public ConfirmDialogListener(DeferredTask task, int mode) {
        this.mode = mode;
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.mode == 0) {
            PublishActivity activity = ((PublishActivityTask) this.task.owner).activity;
            new Thread(new PublishActivityTask(activity, 3)).start();
        } else {
            ((PublishActivityTask) this.task.owner).activity.finish();
        }
    }
}
