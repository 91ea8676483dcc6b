/*
 * Handles a dialog button for AiAuthActivity, with the behaviour picked by a type code fixed at
 * construction so that one class can serve several buttons. The button index passed to onClick is
 * ignored, and only the type decides the action.
 */
package com.almevan.app;

import android.content.DialogInterface;

public final class AiAuthClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final AiAuthActivity activity;

    public AiAuthClickListener(AiAuthActivity aiAuthActivity, int i) {
        this.type = i;
        this.activity = aiAuthActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        AiAuthActivity aiAuthActivity = this.activity;
        switch (this.type) {
            case 0:
                // Type 0 resets the chosen scope to 0 and redraws the step views before restarting
                // the step, so startStep runs with the reset scope.
                aiAuthActivity.selectedScope = 0;
                aiAuthActivity.refreshStepViews();
                aiAuthActivity.startStep();
                break;
            case 1:
                AiAuthActivity.retryStep(aiAuthActivity);
                break;
            case 2:
                aiAuthActivity.exitAuth();
                break;
            default:
                // The default type runs McpTokenTask 0 on a new thread rather than in the click
                // callback.
                new Thread(new McpTokenTask(aiAuthActivity, 0)).start();
                break;
        }
    }
}
