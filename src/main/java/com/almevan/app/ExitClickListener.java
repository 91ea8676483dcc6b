/*
 * Ends the app at once by killing its own process when the dialog button is pressed.
 */
package com.almevan.app;

import android.content.DialogInterface;
import android.os.Process;

// 退出应用确认对话框的"退出"按钮
public final class ExitClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // 终止当前进程，立即退出应用
        Process.killProcess(Process.myPid());
    }
}
