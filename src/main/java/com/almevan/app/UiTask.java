package com.almevan.app;

/** The name most callers use for NicknameSubmitTask: same (source, data, kind) and the same kinds. */
public final class UiTask extends NicknameSubmitTask {
    public UiTask(Object source, Object data, int kind) {
        super(source, data, kind);
    }
}
