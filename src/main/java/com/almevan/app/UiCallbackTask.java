package com.almevan.app;

/** The name PersonalCenterTask uses for ActivityWrapper (kind 1: the account is deleted). */
public final class UiCallbackTask extends ActivityWrapper {
    public UiCallbackTask(int kind, Object payload) {
        super(kind, payload);
    }
}
