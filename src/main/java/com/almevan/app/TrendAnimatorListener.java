package com.almevan.app;

import android.animation.Animator;

/**
 * Completes a TrendChartView scroll animation.
 */
public final class TrendAnimatorListener implements Animator.AnimatorListener {

    public final TrendChartView chartView;
    public final float endValue;
    public final TrendAnimatorListener2 endAction;

    public TrendAnimatorListener(TrendChartView chartView, float endValue, TrendAnimatorListener2 endAction) {
        this.chartView = chartView;
        this.endValue = endValue;
        this.endAction = endAction;
    }

    @Override
    public final void onAnimationStart(Animator a) { }

    @Override
    public final void onAnimationEnd(Animator a) {
        // Snap to the target value, drop the animator reference, redraw
        // and run the follow-up action.
        chartView.animator = null;
        chartView.scrollX = endValue;
        chartView.invalidate();
        endAction.run();
    }

    @Override public final void onAnimationCancel(Animator a) { }
    @Override public final void onAnimationRepeat(Animator a) { }

}
