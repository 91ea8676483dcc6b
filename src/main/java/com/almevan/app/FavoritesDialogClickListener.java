/*
 * Dialog click handler for FavoritesActivity that starts one of two background jobs on a new
 * thread, chosen by mode. Mode 0 passes targetId to PostActionTask2. The other mode hands this
 * listener to UiTaskRunnable code 25, exposing activity and targetId as public fields. The
 * constructor takes the id before the mode.
 */
package com.almevan.app;

import android.content.DialogInterface;

public final class FavoritesDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final FavoritesActivity activity;
    public final int targetId;

    public FavoritesDialogClickListener(final FavoritesActivity favoritesActivity, final int i, final int i2) {
        this.mode = i2;
        this.activity = favoritesActivity;
        this.targetId = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                new Thread(new PostActionTask2(this.activity, this.targetId, 0)).start();
                return;
            default:
                new Thread(new UiTaskRunnable(25, this)).start();
                return;
        }
    }
}
