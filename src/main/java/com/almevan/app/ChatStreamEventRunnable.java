package com.almevan.app;

/**
 * Mode 0 puts recognized speech into the chat input, moves the cursor to its end and sends it. Any
 * other mode only shows the text as a toast.
 */
public final class ChatStreamEventRunnable implements Runnable {
    public final int mode;
    public final ChatStreamListener listener;
    public final String text;

    public ChatStreamEventRunnable(ChatStreamListener listener, String text, int mode) {
        this.mode = mode;
        this.listener = listener;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ChatActivity activity = this.listener.activity;
                activity.inputEditText.setText(this.text);
                activity.inputEditText.setSelection(activity.inputEditText.getText().length());
                activity.sendMessage();
                return;
            default:
                AppUtil.showToast(this.listener.activity, this.text);
                return;
        }
    }
}
