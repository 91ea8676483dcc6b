/*
 * Listens to a TrendChartView scroll animation. It holds the chart, the scroll target and a
 * TrendAnimatorListener2 to run afterwards; only the end and cancel callbacks do any work.
 */
package com.almevan.app;

import android.animation.Animator;

public final class TrendAnimatorListener implements Animator.AnimatorListener {

    public final TrendChartView chartView;
    public final float endValue;
    public final TrendAnimatorListener2 endAction;
    /**
     * Set by onAnimationCancel. Android also calls onAnimationEnd after a cancel, so this flag is
     * what keeps a cancelled scroll from jumping to its end.
     */
    private boolean canceled;

    public TrendAnimatorListener(TrendChartView chartView, float endValue, TrendAnimatorListener2 endAction) {
        this.chartView = chartView;
        this.endValue = endValue;
        this.endAction = endAction;
    }

    @Override
    public final void onAnimationStart(Animator a) { }

    @Override
    public final void onAnimationEnd(Animator a) {
        // Drop the animator reference; unless canceled, snap to the target
        // value, redraw and run the follow-up action.
        chartView.animator = null;
        if (canceled) {
            return;
        }
        chartView.scrollX = endValue;
        chartView.invalidate();
        endAction.run();
    }

    @Override public final void onAnimationCancel(Animator a) { canceled = true; }
    @Override public final void onAnimationRepeat(Animator a) { }

}
