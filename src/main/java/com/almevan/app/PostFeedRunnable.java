/*
 * Runs one of four steps on PostFeedActivity, chosen by action. 0 scrolls the list to startIndex,
 * 1 starts the enter transition and 2 begins the exit. Any other value shows the cached image,
 * retrying later if that fails, then marks the page fully loaded and preloads the neighbouring
 * items.
 */
package com.almevan.app;

/** PostFeedActivity 中按 action 分派的延迟任务。 */
public final class PostFeedRunnable implements Runnable {

    public final int action;
    public final PostFeedActivity activity;

    public PostFeedRunnable(PostFeedActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                activity.recyclerView.scrollToPosition(activity.startIndex);
                break;
            }
            case 1: {
                activity.startEnterTransition();
                break;
            }
            case 2: {
                PostFeedActivity.beginExit(activity);
                break;
            }
            default:
                // 缓存图未能显示时稍后重试
                if (!PostFeedActivity.showCachedImage(activity)) {
                    // Retries through an ActionRunnable4 after 300 ms; fullyLoaded is still set below
                    // whether or not the image showed.
                    activity.mainHandler.postDelayed(new ActionRunnable4(6, this), 300L);
                }
                activity.fullyLoaded = true;
                // Preloading runs at once, even while the cached image is still waiting for its
                // retry.
                PostFeedActivity.preloadNeighbors(activity);
                break;
        }
    }
}
