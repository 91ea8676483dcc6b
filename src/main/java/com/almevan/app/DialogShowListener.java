/*
 * Takes over a dialog's positive button in onShow, because the button exists only after the dialog
 * is shown. Setting the button's own click listener replaces the dialog's default close-on-press.
 * From then on, a MultiClickListener whose variant depends on the mode decides what each press
 * does.
 */
package com.almevan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final Activity activity;
    public final AlertDialog dialog;
    public final EditText input;

    public DialogShowListener(Activity activity, AlertDialog dialog, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public final void onShow(DialogInterface d) {
        switch (this.mode) {
            // Mode 0 uses the dialog passed to onShow, while the other modes use the stored dialog
            // field.
            case 0:
                ((AlertDialog) d).getButton(-1).setOnClickListener(new MultiClickListener(1, this));
                break;
            case 1:
                this.dialog.getButton(-1).setOnClickListener(new MultiClickListener(3, this));
                break;
            default:
                this.dialog.getButton(-1).setOnClickListener(new MultiClickListener(9, this));
                break;
        }
    }

    /**
     * This shortcut for DetailActivity always selects mode 0.
     */
    public DialogShowListener(DetailActivity activity, EditText input, AlertDialog dialog) {
        this.mode = 0;
        this.activity = activity;
        this.input = input;
        this.dialog = dialog;
    }
}
