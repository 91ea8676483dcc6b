/*
 * Starts map navigation to fixed coordinates with a label. It uses either a DetailActivity (mode
 * 0) or, for other modes, the PostFeedActivity behind a FeedAdapter as the context.
 */
package com.almevan.app;

import android.view.View;

/** Opens map navigation to the given coordinates. */
public final class NavigateClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * Holds a DetailActivity or a FeedAdapter depending on mode, and is cast accordingly.
     */
    public final Object target;
    public final double latitude;
    public final double longitude;
    public final String label;

    public NavigateClickListener(Object target, double latitude, double longitude, String label, int mode) {
        this.mode = mode; this.target = target;
        this.latitude = latitude; this.longitude = longitude; this.label = label;
    }

    @Override public final void onClick(View v) {
        switch (mode) {
            case 0 -> {
                DetailActivity a = (DetailActivity) target;
                AppUtil.openMapNavigation(a, latitude, longitude, label, false);
            }
            default -> {
                // The adapter's activity field is cast, so it must hold a PostFeedActivity.
                PostFeedActivity a = (PostFeedActivity) ((FeedAdapter) target).activity;
                AppUtil.openMapNavigation(a, latitude, longitude, label, false);
            }
        }
    }
}
