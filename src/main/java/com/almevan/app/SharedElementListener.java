package com.almevan.app;

import android.transition.Transition;

/**
 * Listens to the post feed's shared-element enter transition. When it ends, or is cancelled, the
 * enter phase is over: beginExit restores the source card and goes on to the cached image and the
 * neighbour preload. beginExit runs at most once, so the 600 ms fallback after the transition
 * starts does nothing if this came first.
 */
public final class SharedElementListener implements Transition.TransitionListener {
    public final PostFeedActivity activity;

    public SharedElementListener(PostFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTransitionStart(Transition transition) {
    }

    @Override
    public final void onTransitionEnd(Transition transition) {
        PostFeedActivity.beginExit(activity);
    }

    @Override
    public final void onTransitionCancel(Transition transition) {
        PostFeedActivity.beginExit(activity);
    }

    @Override
    public final void onTransitionPause(Transition transition) {
    }

    @Override
    public final void onTransitionResume(Transition transition) {
    }
}
