package com.almevan.app;

import android.content.Context;

/**
 * Small scheduled step chosen by kind. Kinds 0 and 1 and any unknown kind do nothing.
 */
public final class SimpleTaskRunnable implements Runnable {
    public final int kind;

    public SimpleTaskRunnable(int kind) {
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
                int defaultFlag = FeedbackActivity.DEFAULT_MODE;
                return;
            case 1:
                break;
            case 2:
                PostFeedActivity.onScheduledRun();
                break;
            case 3:
                // The push sync starts only when the app globals are ready and a context is set.
                // Otherwise this run is skipped, not retried.
                if (AppGlobals.running) {
                    Context context = AppGlobals.appContext;
                    if (context != null) {
                        new Thread(new PushSyncTask(context, 6)).start();
                    }
                }
                return;
            case 4:
                EventTracker.flushScheduled = false;
                EventTracker.flush();
                return;
            default:
                return;
        }
    }

    public SimpleTaskRunnable(Runnable task, int kind) {
        this.kind = kind;
    }
}
