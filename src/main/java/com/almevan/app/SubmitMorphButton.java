/*
 * Turns a submit button into an in-place progress indicator. morph wraps the button in a
 * FrameLayout at the same position, stacks hidden ring and mark views over it, shrinks and fades
 * the button, then schedules a UiTaskRunnable. The instance keeps the button's original
 * background, text, colour and width for the later steps. showMessage and finishThen end the morph
 * no sooner than 1200ms after it started.
 */
package com.almevan.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 提交按钮的原地收缩转场：按钮外包一层 FrameLayout，并在其中叠放圆环与标记视图。
 */
public final class SubmitMorphButton {
    public final TextView button;
    public final FrameLayout container;
    public final SubmitMorph$RingView ring;
    public final SubmitMorph$MarkView mark;
    public final Drawable background;
    public final CharSequence text;
    public final int textColor;
    public final int minWidth;
    /**
     * Set at construction, when morph starts; the minimum display time is measured from here.
     */
    public final long startTime = System.currentTimeMillis();
    public boolean finished;
    /** The button's width before it shrank, the width it grows back to. */
    public int fullWidth;

    public SubmitMorphButton(TextView button, FrameLayout container,
                             SubmitMorph$RingView ring, SubmitMorph$MarkView mark) {
        this.button = button;
        this.container = container;
        this.ring = ring;
        this.mark = mark;
        // Captured before the fade and shrink change the button.
        background = button.getBackground();
        text = button.getText();
        textColor = button.getCurrentTextColor();
        // The shrink target is at least 40dp, or the button's last laid-out height if that is
        // larger, so a tall button narrows to roughly its height.
        minWidth = Math.max(AppUtil.dp(button.getContext(), 40), button.getHeight());
    }

    /** 原地形变：按钮收缩并淡出。按钮为空或父布局不是 ViewGroup 时返回 null。 */
    public static SubmitMorphButton morph(TextView button) {
        if (button == null) return null;
        ViewParent parentObj = button.getParent();
        if (!(parentObj instanceof ViewGroup)) return null;
        ViewGroup parent = (ViewGroup) parentObj;
        // The index and layout params are read before removal so the wrapper takes the button's
        // exact slot and size.
        int index = parent.indexOfChild(button);
        ViewGroup.LayoutParams outerLp = button.getLayoutParams();
        Context ctx = button.getContext();

        FrameLayout box = new FrameLayout(ctx);
        // The button must leave its parent first, because a view cannot be added to a second
        // parent while still attached.
        parent.removeView(button);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bp.gravity = Gravity.CENTER;
        box.addView(button, bp);
        box.setClipChildren(false);
        parent.addView(box, index, outerLp);

        SubmitMorph$RingView ring = new SubmitMorph$RingView(ctx);
        FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(AppUtil.dp(ctx, 22), AppUtil.dp(ctx, 22));
        rp.gravity = Gravity.CENTER;
        ring.setVisibility(View.GONE);
        box.addView(ring, rp);

        SubmitMorph$MarkView mark = new SubmitMorph$MarkView(ctx);
        FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(AppUtil.dp(ctx, 24), AppUtil.dp(ctx, 24));
        mp.gravity = Gravity.CENTER;
        mark.setVisibility(View.GONE);
        box.addView(mark, mp);

        SubmitMorphButton morph = new SubmitMorphButton(button, box, ring, mark);
        final View visual = morph.button;
        visual.setClickable(false);
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) visual.getLayoutParams();
        // Falls back to the container's width when the button reports 0.
        final int startWidth = visual.getWidth() > 0 ? visual.getWidth() : morph.container.getWidth();
        morph.fullWidth = startWidth;
        // min keeps a button already narrower than minWidth from widening; e.g. 300px wide with
        // minWidth 80px animates 300 to 80.
        final int targetWidth = Math.min(startWidth, morph.minWidth);

        ValueAnimator width = ValueAnimator.ofInt(startWidth, targetWidth);
        width.setDuration(300);
        width.setInterpolator(new AccelerateDecelerateInterpolator());
        width.addUpdateListener(new WidthAnimatorListener(morph, lp, 0));
        width.start();

        // 原按钮淡出
        visual.animate().alpha(0f).setDuration(160).start();

        // Fires as the 300ms shrink finishes.
        visual.postDelayed(new UiTaskRunnable(0, morph), 300);
        return morph;
    }

    /** 至少展示 1200ms 后收尾，并带上提示文案。 */
    public final void showMessage(String message) {
        final long minShow = 1200;
        // E.g. called 500ms after start, it waits 700ms; called after 2000ms, the delay is 0 and
        // it runs on the next loop pass.
        long remain = Math.max(0, minShow - (System.currentTimeMillis() - startTime));
        button.postDelayed(new SubmitRunnable(this, false, message, null), remain);
    }

    /** 至少展示 1200ms 后收尾，回调交给收尾任务。 */
    public final void finishThen(Runnable afterToast) {
        final long minShow = 1200;
        long remain = Math.max(0, minShow - (System.currentTimeMillis() - startTime));
        button.postDelayed(new SubmitRunnable(this, true, null, afterToast), remain);
    }
}
