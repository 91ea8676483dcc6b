package com.almevan.app;

/** Chat message clicks as ChatActivity names them: 0 preview, 1 map, 2 copy, as in MessageActionListener. */
public final class ActionClickListener2 extends MessageActionListener {
    public ActionClickListener2(ChatActivity activity, String text, int action) {
        super(activity, text, action);
    }
}
