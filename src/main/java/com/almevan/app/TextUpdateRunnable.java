/*
 * Acts for a GroupMessageHandler on its group screen. Mode 0 puts text in the input, moves the
 * cursor to the end and sends it through the screen's normal send path. Any other mode shows text
 * as a toast. Both touch views, so it must run on the main thread.
 */
package com.almevan.app;

public final class TextUpdateRunnable implements Runnable {
    public final int mode;
    public final GroupMessageHandler handler;
    public final String text;

    public TextUpdateRunnable(final GroupMessageHandler groupMessageHandler, final String str, final int i) {
        this.mode = i;
        this.handler = groupMessageHandler;
        this.text = str;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                GroupMessageHandler groupMessageHandler = this.handler;
                groupMessageHandler.activity.inputEdit.setText(this.text);
                groupMessageHandler.activity.inputEdit.setSelection(groupMessageHandler.activity.inputEdit.getText().length());
                groupMessageHandler.activity.sendText();
                return;
            default:
                AppUtil.showToast(this.handler.activity, this.text);
                return;
        }
    }
}
