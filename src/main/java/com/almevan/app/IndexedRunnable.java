package com.almevan.app;

/** An ActivityActionTask that a trend chart snap can run when it ends (kind 20). */
public final class IndexedRunnable extends ActivityActionTask implements TrendAnimatorListener2 {
    public IndexedRunnable(int value, int kind, Object activity) {
        super(value, kind, activity);
    }
}
