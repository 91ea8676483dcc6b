package com.almevan.app;

/**
 * A main-thread result that keeps the BackgroundTask it answers as host; ActivityWrapper kind 4
 * reads host.activity (the PinActivity) to scroll to 我的申请.
 */
public abstract class ScrollHolder implements Runnable {
    public final BackgroundTask host;

    protected ScrollHolder(BackgroundTask host) {
        this.host = host;
    }
}
