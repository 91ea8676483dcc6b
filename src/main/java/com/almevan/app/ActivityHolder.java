package com.almevan.app;

/** The ActivityActionTask the post detail screen starts to open a chat with the author. */
public final class ActivityHolder extends ActivityActionTask {
    public ActivityHolder(int value, int kind, Object activity) {
        super(value, kind, activity);
    }
}
