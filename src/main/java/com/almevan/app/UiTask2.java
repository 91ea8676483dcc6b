package com.almevan.app;

/** The name some callers use for SubmitFinishTask: same (owner, payload, kind) and the same kinds. */
public final class UiTask2 extends SubmitFinishTask {
    public UiTask2(Object onReplySent, Object payload, int kind) {
        super(onReplySent, payload, kind);
    }
}
