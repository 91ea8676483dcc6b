/*
 * Besides the feedback image count, kind 2 calls PostFeedActivity.onScheduledRun, kind 3 starts a
 * PushSyncTask of kind 6 on a new thread, and kind 4 flushes EventTracker.
 */
package com.almevan.app;

import android.content.Context;

/**
 * Small scheduled step chosen by kind. Kind 0 shows the feedback form's image count after an
 * upload; kind 1 and any unknown kind do nothing.
 */
public final class SimpleTaskRunnable implements Runnable {
    public final int kind;
    public final Runnable task;

    /**
     * Leaves task null. Kind 0 therefore needs the two-argument constructor, with a MainThreadTask
     * whose owner is a FeedbackActivity.
     */
    public SimpleTaskRunnable(int kind) {
        this.task = null;
        this.kind = kind;
    }

    private final void idle() {
    }

    private final void noOp() {
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((FeedbackActivity) ((MainThreadTask) task).owner).showImageCount();
                return;
            case 1:
                break;
            case 2:
                PostFeedActivity.onScheduledRun();
                break;
            case 3:
                // The sync starts only while AppGlobals.running is set and an application context
                // is stored.
                if (AppGlobals.running) {
                    Context context = AppGlobals.appContext;
                    if (context != null) {
                        new Thread(new PushSyncTask(context, 6)).start();
                    }
                }
                return;
            case 4:
                // The flag is cleared before flush runs, so it already reads false during the
                // flush.
                EventTracker.flushScheduled = false;
                EventTracker.flush();
                return;
            default:
                return;
        }
    }

    public SimpleTaskRunnable(Runnable task, int kind) {
        this.task = task;
        this.kind = kind;
    }
}
