package com.almevan.app;

/**
 * The name the community search uses to post a ResultRunnable step (same target, flag, payload
 * and what).
 */
public final class AvatarUploadTask implements Runnable {
    public final ResultRunnable task;

    public AvatarUploadTask(Runnable target, boolean flag, Object payload, int what) {
        this.task = new ResultRunnable(target, flag, payload, what);
    }

    @Override
    public final void run() {
        task.run();
    }
}
