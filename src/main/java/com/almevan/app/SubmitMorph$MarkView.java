/*
 * Strokes a white, round-capped tick along a Path filled in by its owner, showing only the leading
 * fraction given by progress so the mark can be revealed gradually.
 */
package com.almevan.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.View;

// 白色描边对勾视图：按进度画出「✓」路径。
final class SubmitMorph$MarkView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public float progress = 0f; // 0..1：画出对勾的进度

    public SubmitMorph$MarkView(Context ctx) {
        super(ctx);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AppUtil.dp(ctx, 3));
        paint.setColor(Color.WHITE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress <= 0f) { return; }
        PathMeasure measure = new PathMeasure(path, false);
        float length = measure.getLength();
        if (length <= 0f) { return; }
        Path drawn = new Path();
        // The path is measured on every draw and its first length × progress pixels copied, e.g. a
        // 60 px path at progress 0.5 yields the 0–30 px piece; startWithMoveTo keeps the copy a
        // standalone path.
        measure.getSegment(0f, length * progress, drawn, true);
        canvas.drawPath(drawn, paint);
    }
}
