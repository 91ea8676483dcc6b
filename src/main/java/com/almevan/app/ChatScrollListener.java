/*
 * Handles scrolling for five screens, with type choosing the branch and the activity cast to its
 * class: 0 ChatActivity, 1 FavoritesActivity, 2 GroupActivity, 3 PickupRidersActivity, any other
 * value SearchActivity. A type that does not match the activity's class fails at the cast with a
 * ClassCastException. On the chat and group screens, reaching the bottom fades out a visible hint
 * view. On the favorites and search screens, nearing the end of the content starts a thread that
 * fetches another page. The loading flag is set before the thread starts so later scroll events
 * skip the fetch; UiTaskRunnable type 27 clears the favorites flag.
 */
package com.almevan.app;

import android.app.Activity;
import android.view.View;
import android.view.animation.PathInterpolator;

public final class ChatScrollListener implements View.OnScrollChangeListener {
    public final int type;
    public final Activity activity;

    public ChatScrollListener(Activity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void onScrollChange(View v, int sx, int sy, int ox, int oy) {
        int t = this.type;
        Activity act = this.activity;
        switch (t) {
            case 0: {
                ChatActivity ca = (ChatActivity) act;
                // The hint state is reset whenever the list is at the bottom, even when the button
                // is already hidden.
                if (ca.isAtBottom()) {
                    ca.scrollHintState = 0;
                    View btn = ca.scrollToBottomButton;
                    // A visibility of 0 is View.VISIBLE, so only a button that is showing gets
                    // animated out.
                    if (btn != null && btn.getVisibility() == 0) {
                        // Any running animation is cancelled first, so an earlier show animation
                        // cannot fight the fade.
                        ca.scrollToBottomButton.animate().cancel();
                        // With animations off the button is hidden at once; otherwise it fades to
                        // transparent and slides 8dp down over 120 ms, and ChatTaskRunnable type 9
                        // runs when the fade ends.
                        if (!AnimationHelper.isAnimationEnabled(ca.scrollToBottomButton)) {
                            ca.hideScrollToBottomButton();
                        } else {
                            ca.scrollToBottomButton.animate().alpha(0.0f).translationY(UiHelper.dp(ca, 8)).setDuration(120L)
                                    .setInterpolator(new PathInterpolator(0.4f, 0.0f, 1.0f, 1.0f))
                                    .withEndAction(new ChatTaskRunnable(ca, 9)).start();
                        }
                    }
                }
                return;
            }
            case 1: {
                FavoritesActivity fa = (FavoritesActivity) act;
                View container = fa.listContainer;
                // Load the next page once the end of the list is within 240dp
                if (container != null && fa.hasMore && !fa.loading
                        && container.getHeight() - (v.getHeight() + sy) < UiHelper.dp(fa, 240) && !fa.loading
                        && fa.hasMore && !fa.needsRefresh) {
                    // Example at a density of 1: content 3000 px, viewport 1000 px, scrollY 1800
                    // gives 3000 - 2800 = 200, which is less than 240, so the flag is set and a
                    // page is requested.
                    fa.loading = true;
                    // The value sent as the page query comes from fa.pageSize, and the same value
                    // is passed to FavoritesTask along with the path.
                    int page = fa.pageSize;
                    // Mode "likes" requests liked posts; every other mode requests the user's own
                    // posts with status=all.
                    String path = "likes".equals(fa.mode)
                            ? "/api/me/likes?page=" + page + "&page_size=200"
                            : "/api/me/posts?status=all&page=" + page + "&page_size=200";
                    new Thread(new FavoritesTask(fa, path, page, 1)).start();
                }
                return;
            }
            case 2: {
                GroupActivity ga = (GroupActivity) act;
                // This is the same pattern as the chat branch, with GroupActivity.isNearBottom
                // deciding and GroupChatTask type 5 running when the fade ends.
                if (ga.isNearBottom()) {
                    ga.scrollHintCount = 0;
                    View hint = ga.scrollHintView;
                    if (hint != null && hint.getVisibility() == 0) {
                        ga.scrollHintView.animate().cancel();
                        if (!AnimationHelper.isAnimationEnabled(ga.scrollHintView)) {
                            ga.hideScrollHint();
                        } else {
                            ga.scrollHintView.animate().alpha(0.0f).translationY(UiHelper.dp(ga, 8)).setDuration(120L)
                                    .setInterpolator(new PathInterpolator(0.4f, 0.0f, 1.0f, 1.0f))
                                    .withEndAction(new GroupChatTask(ga, 5)).start();
                        }
                    }
                }
                return;
            }
            case 3:
                // The keyboard is hidden only when the vertical position changed, so a purely
                // horizontal scroll leaves it open.
                if (sy != oy) {
                    PickupRidersActivity pa = (PickupRidersActivity) act;
                    pa.hideKeyboard();
                }
                return;
            default: {
                SearchActivity sa = (SearchActivity) act;
                // A fetch needs a non-empty keyword and no fetch, search or end of results already
                // in effect.
                if (!sa.loading && !sa.noMoreResults && !sa.searching && sa.keyword.length() != 0) {
                    View content = sa.resultList;
                    // Fetch the next page when less than one screen of results remains
                    if (content != null && content.getHeight() - (sa.scrollView.getHeight() + sy) < sa.scrollView.getHeight()
                            && !sa.loading && !sa.noMoreResults && !sa.searching && sa.keyword.length() != 0) {
                        // Example: results 5000 px, viewport 1200 px, scrollY 2900 gives 5000 -
                        // 4100 = 900, which is less than 1200, so the next page is requested.
                        sa.loading = true;
                        // The footer is shown before the thread starts, so it appears while the
                        // request is still pending.
                        sa.showFooter();
                        // The page is computed as current + 1 here, but sa.page itself is left
                        // unchanged.
                        int nextPage = sa.page + 1;
                        // Query, sort and request id are read now, so the request matches the
                        // search in place when the scroll happened.
                        String query = sa.keyword;
                        String sort = sa.sortParam;
                        int requestId = sa.requestId;
                        new Thread(new SearchPageTask(sa, query, nextPage, sort, requestId)).start();
                    }
                }
                return;
            }
        }
    }
}
