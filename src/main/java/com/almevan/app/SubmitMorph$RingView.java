/*
 * Draws a white open arc as a spinner ring and holds an endless 800 ms linear animator that turns
 * the whole view's rotation property from 0 to 360; the constructor only configures that animator,
 * and nothing in this class starts or cancels it.
 */
package com.almevan.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class SubmitMorph$RingView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final ObjectAnimator spinAnimator;

    public SubmitMorph$RingView(Context ctx) {
        super(ctx);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AppUtil.dp(ctx, 2));
        paint.setColor(Color.WHITE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        spinAnimator = ObjectAnimator.ofFloat(this, "rotation", new float[]{0f, 360f});
        spinAnimator.setDuration(800);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setInterpolator(new LinearInterpolator());
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by the full stroke width keeps the round-capped stroke inside the view, e.g. a
        // 2 px stroke on a 40 px view gives a 2..38 box; the arc starts at -90°, the top.
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // 画 280°，留约 80° 缺口
        canvas.drawArc(bounds, -90f, 280f, false, paint);
    }
}
