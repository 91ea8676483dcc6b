package com.almevan.app;

/** Load results posted by TaskRunnable; kinds as in NicknameSubmitTask (2/3 market list, 16 mute notice). */
public final class LoadResultRunnable extends NicknameSubmitTask {
    public LoadResultRunnable(Object source, Object data, int kind) {
        super(source, data, kind);
    }
}
