package com.almevan.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.ScrollView;

/** Keyboard detection via getWindowVisibleDisplayFrame: animates the bottom padding and scrolls when the keyboard opens. */
public final class KeyboardInsetListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View view;
    public final int[] chromeOffset;   // chrome height, measured on first layout
    public final int screenHeight;
    public final int threshold;
    public final Activity activity;
    public final View paddedView;      // view whose bottom padding follows the keyboard
    public final ScrollView scrollView;
    private ValueAnimator paddingAnim;  // padding animation in progress, if any
    private int paddingAnimTarget;

    public KeyboardInsetListener(View decorView, int[] chromeOffset, int screenHeight,
                                  int threshold, Activity a, View paddedView, ScrollView sv) {
        this.view = decorView; this.chromeOffset = chromeOffset;
        this.screenHeight = screenHeight; this.threshold = threshold;
        this.activity = a; this.paddedView = paddedView; this.scrollView = sv;
    }

    /**
     * Runs on every layout pass. Any exception is swallowed, so a bad measurement never disturbs
     * layout.
     */
    @Override public final void onGlobalLayout() {
        try {
            Rect rect = new Rect();
            view.getWindowVisibleDisplayFrame(rect);
            int decorHeight = view.getHeight();
            final int SCREEN_H = screenHeight;
            int decorH = decorHeight;

            // chrome height (status+nav), captured on first layout
            if (chromeOffset[0] < 0) {
                // chromeOffset is a shared one-element array where a negative value means
                // unmeasured. Only the first layout fills it, so the keyboard is assumed closed
                // then. The value is clamped to 0.
                int chromeH = Math.max(0, SCREEN_H - rect.bottom);
                chromeOffset[0] = chromeH;
            }

            // overlap = portion covered by the keyboard
            int overlap = Math.max(0, decorH - rect.bottom);

            // WindowInsets IME inset (API 30+)
            int imeBottom = 0;
            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    WindowInsets insets = view.getRootWindowInsets();
                    if (insets != null) {
                        imeBottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
                    }
                } catch (Exception ignored) {}
            }

            // keyboard visible = (screen_h - visibleDisplayFrame.bottom - chrome_h) > threshold
            // or WindowInsets.ime.bottom > threshold
            int effectiveOverlap = SCREEN_H - rect.bottom - chromeOffset[0];
            // Either test alone marks the keyboard visible, and below API 30 only the frame test
            // applies. With screen 2400, visible bottom 1400 and chrome 150, the result is 850.
            boolean kbVisible = effectiveOverlap > threshold || imeBottom > threshold;

            // debug log line
            String logMsg = String.format(
                "screenH=%d decorH=%d visibleBottom=%d overlap=%d chrome=%d covered=%d ime=%d kb=%s density=%.2f",
                SCREEN_H, decorHeight, rect.bottom,
                overlap, chromeOffset[0], SCREEN_H - rect.bottom, imeBottom, kbVisible,
                activity.getResources().getDisplayMetrics().density);
            // 180ms animation from the current bottom padding to the overlap
            final View pv = paddedView;
            // Padding follows overlap, measured against the decor height, not effectiveOverlap.
            // When the values already match, no animation is started, which avoids restarting one
            // on every pass.
            int currentPb = pv.getPaddingBottom();
            final int targetPb = overlap;
            boolean sameRunning = paddingAnim != null && paddingAnim.isRunning()
                    && paddingAnimTarget == targetPb;
            if (currentPb != targetPb && !sameRunning) {
                if (paddingAnim != null) paddingAnim.cancel();
                ValueAnimator anim = ValueAnimator.ofInt(currentPb, targetPb);
                anim.setDuration(180);
                anim.addUpdateListener(new GlowAnimationUpdateListener(pv, 2));
                paddingAnim = anim;
                paddingAnimTarget = targetPb;
                anim.start();
            }

            // scroll when the keyboard opens
            if (kbVisible && scrollView != null) {
                final ScrollView sv = scrollView;
                // Scrolls once on the next loop pass and again 120 ms later, while the 180 ms
                // padding animation is still running.
                sv.post(new ScrollToBottomTask(this, 0));
                sv.postDelayed(new ScrollToBottomTask(this, 1), 120);
            }
        } catch (Exception ignored) {}
    }
}
