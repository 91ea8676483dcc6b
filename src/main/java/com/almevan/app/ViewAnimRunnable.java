/*
 * Runs small follow-up actions on one view, chosen by type. These restore alpha and position,
 * clear leftover translation, detach the view from its parent, connect the view's tree to
 * ViewEffectHelper once, or spring the view's scale back to 1 with one of three timings.
 */
package com.almevan.app;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

public final class ViewAnimRunnable implements Runnable {
    public final int type;
    public final View view;

    public ViewAnimRunnable(View view, int i) {
        this.type = i;
        this.view = view;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.type;
        View view = this.view;
        switch (i) {
            case 0:
                view.setAlpha(1.0f);
                view.setTranslationY(0.0f);
                break;
            case 1:
                view.setTranslationY(0.0f);
                view.setTranslationX(0.0f);
                break;
            case 2:
                // Type 2 cancels and resets only when some translation remains, and leaves a view
                // at rest untouched.
                if (view.getTranslationY() != 0.0f || view.getTranslationX() != 0.0f) {
                    view.animate().cancel();
                    view.setTranslationY(0.0f);
                    view.setTranslationX(0.0f);
                }
                break;
            case 3:
                view.setAlpha(1.0f);
                view.setTranslationY(0.0f);
                break;
            case 4:
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                break;
            case 5:
                // Type 5 is the only branch that checks for null. hierarchyViews keeps the same
                // root from being attached twice.
                if (view != null && !ViewEffectHelper.hierarchyViews.containsKey(view)) {
                    ViewEffectHelper.hierarchyViews.put(view, Boolean.TRUE);
                    ViewEffectHelper.attachToTree(view);
                }
                break;
            case 6:
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120L).start();
                break;
            case 7:
                // Types 6 and 7 and the default differ only in duration and overshoot: 120 ms with
                // no interpolator set, 240 ms with tension 2.0, and 220 ms with tension 1.6.
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(240L).setInterpolator(new OvershootInterpolator(2.0f)).start();
                break;
            default:
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(220L).setInterpolator(new OvershootInterpolator(1.6f)).start();
                break;
        }
    }
}
