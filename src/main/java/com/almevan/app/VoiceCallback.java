package com.almevan.app;

/** ChatActivity's callback for speech results and stream events; the work is ChatStreamListener's. */
public final class VoiceCallback extends ChatStreamListener {
    public VoiceCallback(ChatActivity activity) {
        super(activity);
    }
}
