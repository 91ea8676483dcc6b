package com.almevan.app;

import android.animation.ValueAnimator;

/**
 * Feeds an animator's 0..1 value into a drawing progress: mode 0 the submit mark (tick or cross
 * drawn stroke by stroke), mode 1 the scan head of a GlowAvatarView.
 */
public final class MarkAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final Object target;
    public final int mode;

    public MarkAnimListener(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        switch (mode) {
            case 0: {
                SubmitMorph$MarkView mark = (SubmitMorph$MarkView) target;
                mark.progress = value;
                mark.invalidate();
                return;
            }
            default: {
                GlowAvatarView avatar = (GlowAvatarView) target;
                avatar.progress = value;
                avatar.invalidate();
                return;
            }
        }
    }
}
