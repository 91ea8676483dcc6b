package com.almevan.app;

/**
 * The name several screens use to start one UiTaskRunnable step (same type and target). The step
 * posts its results with the UiTaskRunnable as their target, as it does when started directly.
 */
public final class CommunityLoadTask implements Runnable {
    public final UiTaskRunnable task;

    public CommunityLoadTask(int type, Object target) {
        this.task = new UiTaskRunnable(type, target);
    }

    @Override
    public final void run() {
        task.run();
    }
}
