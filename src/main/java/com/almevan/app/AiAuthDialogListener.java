/*
 * Handles a press on a dialog button for the AI authorization screen, with the action chosen by
 * the mode fixed at construction. Mode 0 records a scope choice, and any other mode starts an
 * ActivityActionTask on a new thread that carries the stored value.
 */
package com.almevan.app;

import android.content.DialogInterface;

public final class AiAuthDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final AiAuthActivity activity;
    public final int value;

    public AiAuthDialogListener(AiAuthActivity activity, int value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                // The scope is stored first so that the re-rendered options and the hint both read
                // the new choice.
                this.activity.selectedScope = this.value;
                this.activity.renderScopeOptions();
                this.activity.updateScopeHint();
                break;
            default:
                new Thread(new ActivityActionTask(this.value, 0, this.activity)).start();
                break;
        }
    }
}
