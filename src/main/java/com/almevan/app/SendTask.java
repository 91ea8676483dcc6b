package com.almevan.app;

/** Sends and uploads started by ChatActivity and FeedbackActivity; kinds as in MainThreadTask. */
public final class SendTask extends MainThreadTask {
    public SendTask(Object owner, Object payload, int kind) {
        super(owner, payload, kind);
    }
}
