package com.almevan.app;

import android.view.View;

/** The view animation helpers, under the name the feed, chat and profile screens use. */
public abstract class AnimationHelper extends ViewAnimations {
    public static boolean animationsEnabled(View view) {
        return isAnimationEnabled(view);
    }
}
