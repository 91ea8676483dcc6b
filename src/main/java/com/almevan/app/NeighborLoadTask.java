package com.almevan.app;

/**
 * The name NeighborActivity uses for FetchTask when it loads the profile.
 */
public final class NeighborLoadTask extends FetchTask {
    public NeighborLoadTask(NeighborActivity activity, int kind) {
        super(activity, kind);
    }
}
