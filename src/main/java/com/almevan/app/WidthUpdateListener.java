package com.almevan.app;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

/**
 * Applies an animated width to a morphing submit button: mode 0 while it shrinks into the ring,
 * mode 1 while it grows back to the container's width after the result mark.
 */
public final class WidthUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final SubmitMorphButton progress;
    public final FrameLayout.LayoutParams layoutParams;
    public final int mode;

    public WidthUpdateListener(SubmitMorphButton progress, FrameLayout.LayoutParams layoutParams, int mode) {
        this.progress = progress;
        this.layoutParams = layoutParams;
        this.mode = mode;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // Both directions set the button's explicit width; the surrounding box keeps its size.
        layoutParams.width = (Integer) animation.getAnimatedValue();
        progress.button.setLayoutParams(layoutParams);
    }
}
