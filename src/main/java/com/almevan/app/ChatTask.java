package com.almevan.app;

/** The chat screen's tasks as ChatActivity names them; kinds as in ChatTaskRunnable. */
public final class ChatTask extends ChatTaskRunnable {
    public ChatTask(ChatActivity host, int index) {
        super(host, index);
    }
}
