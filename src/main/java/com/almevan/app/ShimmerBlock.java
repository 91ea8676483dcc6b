/*
 * Draws a light grey placeholder block filled with a horizontal gradient band once the view has a
 * size. onSizeChanged builds the shader and, while no animator exists, either starts an endless
 * 1.1 s linear animator from -1 to 2 feeding a GlowAnimationUpdateListener or just requests a
 * redraw. onDraw paints a flat base colour until the shader exists, and detaching cancels and
 * drops the animator.
 */
package com.almevan.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

// 骨架屏块：浅灰底 + 流动高光（1.1s 循环）
public class ShimmerBlock extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Matrix matrix = new Matrix();
    public LinearGradient shader;       // 懒创建：尺寸未知时 onDraw 只画底色
    public ValueAnimator animator;

    public ShimmerBlock(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);   // 使用硬件层绘制
    }

    @Override public final void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (w <= 0 || h <= 0) return;
        // e.g. w = 200 px gives a 120 px band; the outer stops equal the flat base colour, so with
        // CLAMP everything past the band matches the fallback fill.
        float band = w * 0.6f;   // 高光带宽为视图宽度的 60%
        shader = new LinearGradient(0, 0, band, 0,
                new int[]{0xFFEDEFF2, 0xFFF7F8FA, 0xFFEDEFF2},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // Built only when none exists, so a later resize swaps the shader but keeps the running
        // animator; nulling it on detach lets a later resize build a fresh one.
        if (animator == null && ViewAnimations.isAnimationEnabled(this)) {
            animator = ValueAnimator.ofFloat(-1f, 2f);
            animator.setDuration(1100);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new GlowAnimationUpdateListener(this, 3));
            animator.start();
        } else if (animator == null) {
            invalidate();
        }
    }

    @Override public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) { animator.cancel(); animator = null; }
    }

    @Override public final void onDraw(Canvas canvas) {
        if (shader == null) { canvas.drawColor(0xFFEDEFF2); return; }
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
