package com.almevan.app;

/**
 * The result side of a BackgroundTask: activity, content and kind are the task's owner, first and
 * second inputs. Built on its own, it runs the BackgroundTask branch of the same number.
 */
public class DualResultRunnable implements Runnable {
    public final Object activity;
    public final Object content;
    public final Object kind;
    public final int what;

    public DualResultRunnable(Object owner, Object first, Object second, int what) {
        this.what = what;
        this.activity = owner;
        this.content = first;
        this.kind = second;
    }

    @Override
    public void run() {
        new BackgroundTask(activity, content, kind, what).run();
    }
}
