/*
 * Adds touch behavior chosen by mode and always returns false, so the view still gets its normal
 * touch and click handling. Mode 0 does nothing. Mode 1 stops ancestor views from intercepting the
 * gesture while a finger is down. Other modes give press feedback: a quick shrink and a haptic tap
 * on down, then a frame-by-frame spring back on up or cancel.
 */
package com.almevan.app;

import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public final class TouchFeedbackListener implements View.OnTouchListener {
    public final int mode;

    public TouchFeedbackListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (this.mode) {
            case 0:
                return false;

            case 1:
                // Keep parents from stealing the gesture while the finger is down
                if (event.getAction() == 0) {
                    // Walks every ancestor, not just the direct parent, so no enclosing scroller
                    // can take over the gesture.
                    for (ViewParent parent = v.getParent(); parent != null; parent = parent.getParent()) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                } else if (event.getAction() == 1 || event.getAction() == 3) {
                    // On up or cancel the hold is released, so scrolling works again.
                    for (ViewParent parent2 = v.getParent(); parent2 != null; parent2 = parent2.getParent()) {
                        parent2.requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;

            default:
                int action = event.getActionMasked();
                if (action == 0) {
                    // Cancelling first, then resetting alpha and translation, clears anything a
                    // previous animation left half done.
                    v.animate().cancel();
                    v.setAlpha(1.0f);
                    v.setTranslationY(0.0f);
                    if (ViewAnimations.isAnimationEnabled(v)) {
                        // Shrinks the view to 96% over 90 ms, but only when animations are enabled
                        // for it.
                        v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90L).setInterpolator(null).start();
                    }
                    try {
                        v.performHapticFeedback(3);
                    } catch (Exception ignored) {}
                } else if (action == 1 || action == 3) {
                    // Spring the view back to its normal scale frame by frame
                    v.animate().cancel();
                    float startScale = v.getScaleX();
                    MessagesListener endCallback = new MessagesListener(v);
                    // The spring starts from the current scale, which may be partway through the
                    // cancelled shrink.
                    v.setTag(R.id.spring_tag, true);
                    Choreographer choreographer = Choreographer.getInstance();
                    // Damping is 1.64 times the square root of 260, which is about 26.44.
                    float damping = 1.64f * ((float) Math.sqrt(260.0f));
                    long startTime = System.nanoTime();
                    choreographer.postFrameCallback(new SpringFrameCallback(new float[]{startScale, 0.0f}, damping, endCallback, startTime, v, choreographer));
                }
                return false;
        }
    }
}
