/*
 * Logs how far an avatar fade got once its animator ends, then sets the avatarView fully opaque,
 * but only while the holder's selectedIndex still equals the id captured at construction. Cancel,
 * repeat and start callbacks do nothing.
 */
package com.almevan.app;

import android.animation.Animator;
import android.os.SystemClock;
import android.util.Log;

/**
 * 背景淡入动画的监听器。
 *
 * 主要函数：
 * - {@link #onAnimationEnd(Animator)}：记录结束时的 alpha 和耗时；若仍是当前这次动画，把 alpha 设为 1。
 */
public final class BgFadeAnimatorListener implements Animator.AnimatorListener {
    public final PostViewHolder fader; public final long startTime; public final int id;

    public BgFadeAnimatorListener(PostViewHolder fader, long startTime, int id) {
        this.fader = fader; this.startTime = startTime; this.id = id;
    }

    @Override public final void onAnimationCancel(Animator a) { }
    @Override public final void onAnimationEnd(Animator a) {
        PostViewHolder p = fader;
        float alpha = p.avatarView.getAlpha();
        long elapsed = SystemClock.uptimeMillis() - startTime;
        Log.d("BgFade", "END alpha=" + alpha + " elapsed=" + elapsed + "ms id=" + id);
        // Android also calls onAnimationEnd after a cancel, so a cancelled fade reaches this check
        // too. If selectedIndex has changed since the listener was built, the view keeps whatever
        // alpha it had reached.
        if (p.selectedIndex == id) p.avatarView.setAlpha(1f);
    }
    @Override public final void onAnimationRepeat(Animator a) { }
    @Override public final void onAnimationStart(Animator a) { }
}
