package com.almevan.app;

/** The nickname save started by PersonalCenterActivity.saveNickname: NicknameSubmitTask kind 25. */
public final class TextTask extends NicknameSubmitTask {
    public TextTask(Object source, Object data, int kind) {
        super(source, data, kind);
    }
}
