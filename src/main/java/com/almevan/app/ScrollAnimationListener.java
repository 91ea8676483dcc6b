/*
 * Drives a ScrollView from each animation frame. It moves linearly from the given offset to the
 * bottom of the view as the animated fraction, which must be a Float, goes from 0 to 1.
 */
package com.almevan.app;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.ScrollView;

public final class ScrollAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;
    public final ScrollView scrollView;
    public final int offset;

    public ScrollAnimationListener(View view, ScrollView scrollView, int offset) {
        this.view = view;
        this.scrollView = scrollView;
        this.offset = offset;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float fraction = (Float) animation.getAnimatedValue();
        int maxY = Math.max(0, this.view.getHeight() - this.scrollView.getHeight());
        int startY = this.offset;
        // For example, offset 100, maxY 500 and fraction 0.5 give a y of 300. maxY is recomputed
        // on every frame.
        int y = Math.round(startY + (maxY - startY) * fraction);
        this.scrollView.scrollTo(0, y);
    }
}
