/*
 * Attaches ViewEffectHelper effects to a dialog's whole view tree once the dialog is shown.
 */
package com.almevan.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

/** Applies view effects to the dialog's decor view once it is shown. */
public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final Dialog dialog;

    public DialogShowListener2(Dialog d) { this.dialog = d; }

    /**
     * Reads the decor view only at show time. A null window, or any error from getWindow, leaves v
     * null and skips the effect.
     */
    @Override public final void onShow(DialogInterface di) {
        View v;
        try {
            Window w = dialog.getWindow();
            v = w != null ? w.getDecorView() : null;
        } catch (Throwable ignored) {
            v = null;
        }
        if (v != null) ViewEffectHelper.attachToTree(v);
    }
}
