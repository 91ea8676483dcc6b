/*
 * A scroll listener whose kind decides both its target and what it does. Kind 1 pauses image
 * loading on PostFeedActivity while the list moves and resumes it, with neighbour preloading, once
 * the list is idle. Kind 0 pauses loading on each scroll of MainActivity's staggered grid,
 * schedules TaskRunnable 21 for 120 ms after the last scroll and fetches the next page near the
 * end. Kind 2 recomputes the ScrollbarController's thumb sizes and state. Other kinds ignore
 * events.
 */
package com.almevan.app;

import android.os.Handler;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import recycler.ScrollCallback;
import recycler.ScrollbarController;

/** 首页瀑布流、帖子流和滚动条共用的滚动监听 */
public final class RecyclerScrollListener extends ScrollCallback {

    public final int kind;
    public final Object target;

    public RecyclerScrollListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onScrollStateChanged(RecyclerView rv, int state) {
        switch (kind) {
            case 1:
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    ImageLoader.getInstance().setPaused(false);
                    PostFeedActivity.preloadNeighbors((PostFeedActivity) target);
                } else {
                    ImageLoader.getInstance().setPaused(true);
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onScrolled(RecyclerView rv, int dx, int dy) {
        switch (kind) {
            case 0: {
                ImageLoader.getInstance().setPaused(true);
                final MainActivity targetActivity = (MainActivity) target;
                Handler mainHandler = targetActivity.mainHandler;
                // Removing the previous runnable before posting a new one debounces: a burst of
                // scrolls leaves only the last 120 ms timer, which is stored back in cardHelper.
                TaskRunnable pending = targetActivity.cardHelper;
                if (pending != null) {
                    mainHandler.removeCallbacks(pending);
                }
                mainHandler.postDelayed(targetActivity.cardHelper = new TaskRunnable(21, this), 120L);
                // 接近列表末尾时加载下一页
                if (!targetActivity.loading && !targetActivity.noMoreData) {
                    StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) rv.getLayoutManager();
                    if (layoutManager != null) {
                        // Each span reports its own last visible position and the largest is used.
                        // With spans at 37 and 40 and 46 items, 46 − 40 = 6 is at most 8, so page
                        // + 1 is fetched.
                        int[] lastPositions = layoutManager.findLastVisibleItemPositions(null);
                        int last = 0;
                        for (int position : lastPositions) {
                            last = Math.max(last, position);
                        }
                        if (rv.getAdapter() != null && rv.getAdapter().getItemCount() - last <= 8) {
                            targetActivity.fetchFeed(targetActivity.page + 1, true);
                        }
                    }
                }
                return;
            }
            case 2: {
                ScrollbarController helper = (ScrollbarController) target;
                int offsetX = rv.computeHorizontalScrollOffset();
                int offsetY = rv.computeVerticalScrollOffset();
                final int minRange = helper.minRange;
                int scrollRange = helper.recyclerView.computeVerticalScrollRange();
                int height = helper.viewHeight;
                // A bar is needed only when the content is longer than the view in that direction
                // and the view is at least minRange long. For example, a range of 3000, a height
                // of 1000 and a minRange of 100 need a vertical bar.
                helper.needVertical = scrollRange - height > 0 && height >= minRange;
                int scrollRange2 = helper.recyclerView.computeHorizontalScrollRange();
                int width = helper.viewWidth;
                boolean thumbVisible = true;
                if (!(scrollRange2 - width > 0 && width >= minRange)) {
                    thumbVisible = false;
                }
                helper.needHorizontal = thumbVisible;
                boolean vertical = helper.needVertical;
                if (vertical || thumbVisible) {
                    if (vertical) {
                        float trackLength = height;
                        // The centre maps the middle of the visible window onto the track: with
                        // offset 500, (500 + 500) × 1000 / 3000 = 333. The thumb height is height²
                        // / range, which also gives 333 here, capped at the height.
                        helper.verticalThumbCenterY = (int) ((trackLength / 2f + offsetY) * trackLength / scrollRange);
                        helper.verticalThumbHeight = Math.min(height, height * height / scrollRange);
                    }
                    if (helper.needHorizontal) {
                        float trackLength = width;
                        helper.horizontalThumbCenterX = (int) ((trackLength / 2f + offsetX) * trackLength / scrollRange2);
                        helper.horizontalThumbWidth = Math.min(width, width * width / scrollRange2);
                    }
                    // Only states 0 and 1 move to 1 and other states are left as they are; when no
                    // bar is needed, any non-zero state drops back to 0.
                    int state1 = helper.state;
                    if (state1 == 0 || state1 == 1) {
                        helper.setState(1);
                    }
                } else if (helper.state != 0) {
                    helper.setState(0);
                }
                return;
            }
            default:
                return;
        }
    }
}
