// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

/** A collect task whose delay has run out: queues it on its task type. */
public final class DelayedTask implements Runnable {
    private final ScheduledCollector collector;
    private final Runnable task;
    private final TaskType type;

    public DelayedTask(ScheduledCollector collector, Runnable task, TaskType type) {
        this.collector = collector;
        this.task = task;
        this.type = type;
    }

    @Override
    public void run() {
        if (!TaskExecutor.getInstance().submit(task, type)) {
            Logger.warn(collector.getTag(), "delayed submit failed");
        }
    }
}
