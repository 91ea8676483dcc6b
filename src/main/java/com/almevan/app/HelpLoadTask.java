package com.almevan.app;

/**
 * The name several screens use to start one TaskRunnable job (same taskId and target). The job
 * posts its results with the TaskRunnable as their source, as it does when started directly.
 */
public final class HelpLoadTask implements Runnable {
    public final TaskRunnable task;

    public HelpLoadTask(int taskId, Object target) {
        this.task = new TaskRunnable(taskId, target);
    }

    @Override
    public final void run() {
        task.run();
    }
}
