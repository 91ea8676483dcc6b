/*
 * Drives the submit button's width while a SubmitMorphButton animates. On each frame the animated
 * Integer becomes the layout width and is reapplied to the button, which requests a relayout. Both
 * modes do the same, so the mode value does not change behaviour. The animator must produce
 * Integer values, or the cast throws.
 */
package com.almevan.app;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

public final class WidthAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final SubmitMorphButton morphButton;
    public final FrameLayout.LayoutParams layoutParams;

    public WidthAnimatorListener(final SubmitMorphButton submitMorphButton, final FrameLayout.LayoutParams layoutParams, final int i) {
        this.mode = i;
        this.morphButton = submitMorphButton;
        this.layoutParams = layoutParams;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.mode) {
            case 0:
                this.layoutParams.width = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                this.morphButton.button.setLayoutParams(this.layoutParams);
                return;
            default:
                this.layoutParams.width = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                this.morphButton.button.setLayoutParams(this.layoutParams);
                return;
        }
    }
}
