package com.almevan.app;

/** The name most callers use for ActivityWrapper: same (kind, payload) and the same kinds. */
public final class ActionRunnable4 extends ActivityWrapper {
    public ActionRunnable4(int i, Object obj) {
        super(i, obj);
    }
}
