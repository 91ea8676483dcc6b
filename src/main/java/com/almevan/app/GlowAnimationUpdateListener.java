/*
 * Feeds each animation frame's value into a view, and the action code picks the type the target is
 * cast to. The value can set a mark's progress, a glowing avatar's progress, the target's bottom
 * padding, a shimmer's shader offset or a chart's horizontal scroll. Each branch reads the
 * animated value with the type its animator must supply: Integer for the padding case and Float
 * for the others. Every branch that changes custom-view state calls invalidate.
 */
package com.almevan.app;

import android.animation.ValueAnimator;
import android.os.PowerManager;
import android.view.View;

public final class GlowAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int action;
    public final View target;

    public GlowAnimationUpdateListener(View target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        Object animatedValue;
        SubmitMorph$MarkView markView;
        switch (action) {
            case 0:
                markView = (SubmitMorph$MarkView) this.target;
                markView.progress = ((Float) animator.getAnimatedValue()).floatValue();
                markView.invalidate();
                break;
            case 1:
                long now = System.currentTimeMillis();
                GlowAvatarView view = (GlowAvatarView) this.target;
                view.getClass();
                boolean lowPower = false;
                try {
                    PowerManager pm = (PowerManager) view.getContext().getSystemService("power");
                    lowPower = pm != null && pm.isPowerSaveMode();
                } catch (Throwable ignored) {
                }
                // In power save mode, skip frames closer than 33 ms apart
                if (lowPower && now - view.startTime < 33) {
                    return;
                }
                // startTime holds the time of the last frame actually applied, not the start of
                // the animation. In power save mode, frames must therefore be at least 33 ms
                // apart, which lets through about 30 frames per second at most.
                view.startTime = now;
                view.progress = ((Float) animator.getAnimatedValue()).floatValue();
                view.invalidate();
                break;
            case 2:
                int value = ((Integer) animator.getAnimatedValue()).intValue();
                // Only the bottom padding follows the animator; the left, top and right padding
                // are read back and kept.
                this.target.setPadding(this.target.getPaddingLeft(), this.target.getPaddingTop(), this.target.getPaddingRight(), value);
                break;
            case 3:
                float progress = ((Float) animator.getAnimatedValue()).floatValue();
                ShimmerBlock block = (ShimmerBlock) this.target;
                // The shader's local matrix shifts by progress times the view width. For example,
                // progress 0.5 on a 200 px wide block moves it 100 px to the right.
                block.matrix.setTranslate(block.getWidth() * progress, 0.0f);
                if (block.shader != null) {
                    block.shader.setLocalMatrix(block.matrix);
                }
                block.invalidate();
                break;
            default:
                animatedValue = animator.getAnimatedValue();
                float scrollX = 0.0f;
                TrendChartView view2 = (TrendChartView) this.target;
                if (animatedValue != null) {
                    scrollX = ((Float) animatedValue).floatValue();
                }
                view2.scrollX = scrollX;
                view2.invalidate();
                break;
        }
    }
}
