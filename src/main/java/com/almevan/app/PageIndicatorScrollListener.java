/*
 * Keeps a post's image counter in step with its image RecyclerView, reading the post's view holder
 * from the list's tag.
 */
package com.almevan.app;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class PageIndicatorScrollListener extends RecyclerView.OnScrollListener {
    // Updates the image page counter once scrolling has settled.
    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        PostViewHolder holder;
        // State 0 is SCROLL_STATE_IDLE. Nothing happens while scrolling, without a tagged holder,
        // or without post JSON.
        if (newState == 0 && (holder = (PostViewHolder) recyclerView.getTag()) != null && holder.postJson != null) {
            int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            int total = Math.max(1, holder.imageAdapter.items.size());
            int current = first;
            // Position -1 (nothing visible) counts as the first image. total is at least 1 even
            // for an empty adapter, and the shown index is 1-based: position 2 with 5 images
            // passes 3 and 5.
            if (first < 0) {
                current = 0;
            }
            // The haptic tick fires only when the page actually changes, but the label is
            // rewritten on every settle.
            if (current != holder.counter) {
                holder.counter = current;
                AppUtil.performHaptic(recyclerView, 1);
            }
            holder.timeView.setText(AppUtil.formatIndex(holder.postJson.optInt("number", 0), current + 1, total));
        }
    }
}
