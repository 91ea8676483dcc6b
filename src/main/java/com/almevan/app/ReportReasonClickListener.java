/*
 * Confirms a report in GroupActivity. selectedIndex is a one-element array, so any holder of the
 * same array can change the choice after this listener is built; a negative value means nothing
 * was picked.
 */
package com.almevan.app;

import android.content.DialogInterface;

public final class ReportReasonClickListener implements DialogInterface.OnClickListener {

    public final GroupActivity activity;
    public final int[] selectedIndex;
    public final String[] reasons;

    public ReportReasonClickListener(GroupActivity activity, int[] selectedIndex, String[] reasons) {
        this.activity = activity;
        this.selectedIndex = selectedIndex;
        this.reasons = reasons;
    }

    @Override public final void onClick(DialogInterface d, int which) {
        GroupActivity a = activity;
        if (selectedIndex[0] < 0) { AppUtil.showToast(a, "请先选择举报原因"); return; }
        // The chosen reason string goes to MainThreadTask2, which runs on a new thread rather than
        // the UI thread.
        new Thread(new MainThreadTask2(a, reasons[selectedIndex[0]], 10)).start();
    }
}
