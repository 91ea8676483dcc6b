/*
 * Handles clicks in the chat screen's block flow: mode 0 listens on a menu and mode 1 on the
 * confirmation dialog that mode 0 opens. Confirming starts a ChatTaskRunnable with code 7 on a new
 * thread.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class ChatBlockDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ChatActivity activity;

    public ChatBlockDialogListener(final ChatActivity chatActivity, final int i) {
        this.mode = i;
        this.activity = chatActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                // First menu entry asks for confirmation before blocking
                if (which == 0) {
                    ChatActivity chatActivity = this.activity;
                    new AlertDialog.Builder(chatActivity).setTitle("拉黑 " + chatActivity.peerName + "？").setMessage("拉黑后你们互相收不到消息，可以随时在「设置 → 我已拉黑的名单」里取消。").setNegativeButton("取消", null).setPositiveButton("拉黑", new ChatBlockDialogListener(chatActivity, 1)).show();
                }
                return;
            // The default mode is the confirm button. which is ignored, and the job starts on its
            // own thread instead of the UI thread.
            default:
                ChatActivity chatActivity2 = this.activity;
                new Thread(new ChatTaskRunnable(chatActivity2, 7)).start();
                return;
        }
    }
}
