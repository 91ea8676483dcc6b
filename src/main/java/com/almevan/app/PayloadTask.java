package com.almevan.app;

/** The name ProfileEditActivity uses for ProfileUpdateTask: 19 uploads the avatar, 23 saves the nickname. */
public final class PayloadTask extends ProfileUpdateTask {
    public PayloadTask(Object target, Object payload, int code) {
        super(target, payload, code);
    }
}
