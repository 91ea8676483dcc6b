/*
 * Drags content sideways and runs onDismiss when it is pulled nearly all the way or tapped. The
 * one-element arrays carry the down position, the starting translation and the down time between
 * events. A down stops every ancestor from intercepting the gesture, and a move clamps the
 * translation and fades fadeTarget. An up or cancel lets the ancestors intercept again and
 * animates both views back over 160 ms.
 */
package com.almevan.app;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class SwipeTouchListener implements View.OnTouchListener {
    public final MeActivity activity;
    public final FrameLayout container;
    public final float[] startX;
    public final float[] startTranslation;
    public final FrameLayout content;
    public final long[] downTime;
    public final TextView fadeTarget;
    public final UiTask onDismiss;

    public SwipeTouchListener(MeActivity activity, FrameLayout container, float[] startX,
                       float[] startTranslation, FrameLayout content, long[] downTime,
                       TextView fadeTarget, UiTask onDismiss) {
        this.activity = activity;
        this.container = container;
        this.startX = startX;
        this.startTranslation = startTranslation;
        this.content = content;
        this.downTime = downTime;
        this.fadeTarget = fadeTarget;
        this.onDismiss = onDismiss;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        int width = container.getWidth();
        // The travel limit is the container width minus 54 dp, and at least 1 px so the divisions
        // below never divide by zero. Example: a width of 400 px at density 1 gives 346.
        float maxTranslation = Math.max(1, width - AppUtil.dp(activity, 44) - AppUtil.dp(activity, 10));
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            ViewParent parent = view.getParent();
            while (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
                parent = parent.getParent();
            }
            startX[0] = event.getRawX();
            startTranslation[0] = content.getTranslationX();
            downTime[0] = System.currentTimeMillis();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Example: starting from translation 0, a 173 px drag to the right gives translation
            // 173 and alpha 0.5. A drag to the left clamps to 0.
            float translation = Math.max(0.0f, Math.min(maxTranslation, event.getRawX() - startX[0] + startTranslation[0]));
            content.setTranslationX(translation);
            fadeTarget.setAlpha(1.0f - translation / maxTranslation);
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            ViewParent parent = view.getParent();
            while (parent != null) {
                parent.requestDisallowInterceptTouchEvent(false);
                parent = parent.getParent();
            }
            float progress = content.getTranslationX() / maxTranslation;
            boolean tap = Math.abs(event.getRawX() - startX[0]) < AppUtil.dp(activity, 8);
            content.animate().translationX(0.0f).setDuration(160).start();
            fadeTarget.animate().alpha(1.0f).setDuration(160).start();
            // Only a real up can dismiss, never a cancel. A drag to 320 of 346 gives progress of
            // about 0.92, which is enough. A tap, meaning less than 8 dp of movement, counts only
            // when the touched view is content itself.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && (progress >= 0.90f || tap && view == content)) {
                onDismiss.run();
            }
            return true;
        }
        return false;
    }
}
