/*
 * Holds the views of one list row for a recycler adapter, together with an ObjectPool kept for
 * that row.
 */
package com.almevan.app;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import recycler.BaseViewHolder;

public final class ItemViewHolder extends BaseViewHolder {
    public final FrameLayout frame;
    public final ImageView icon;
    public final TextView titleView;
    public final TextView priceView;
    public final TextView subtitleView;
    public final TextView timeView;
    /**
     * priceAnimator refers to this same pool object, not a second one.
     */
    public final ObjectPool state = new ObjectPool();
    // The names FeedAdapter and ActionClickListener read these under.
    public final ObjectPool priceAnimator = state;
    public final FrameLayout coverFrame;
    public final TextView nameView;
    public final TextView communityView;

    public ItemViewHolder(LinearLayout row, FrameLayout frame, ImageView icon, TextView title,
            TextView price, TextView subtitle, TextView time) {
        super(row);
        this.frame = frame; this.icon = icon; this.titleView = title;
        this.priceView = price; this.subtitleView = subtitle; this.timeView = time;
        // These aliases point at the same views as frame, subtitle and time. Changing text through
        // nameView therefore changes subtitleView, and communityView is timeView.
        this.coverFrame = frame; this.nameView = subtitle; this.communityView = time;
    }
}
