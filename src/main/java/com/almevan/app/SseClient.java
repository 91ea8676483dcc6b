package com.almevan.app;

import android.app.Activity;

/**
 * The live event stream client (/api/stream) as its users name it: same constructor, connect and
 * disconnect as ConversationPoller, which does the work. Every screen builds this type, so the
 * network callback and the event hand-off (ActionRunnable5 9) can rely on it.
 */
public final class SseClient extends ConversationPoller {
    public SseClient(Activity activity, String token, JsonResultCallback listener) {
        super(activity, token, listener);
    }
}
