/*
 * Image view that clips its image to rounded corners with a fixed 18 radius. onSizeChanged
 * rebuilds the clip path whenever the size changes, and onDraw clips to that path before the
 * normal image drawing.
 */
package com.almevan.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

    public final float cornerRadius;
    public final Path clipPath = new Path();
    public final RectF bounds = new RectF();

    public RoundedImageView(Context context) {
        // The one-argument constructor delegates to the variant constructor with 0.
        this(context, 0);
    }

    // XML 属性与样式会传给父类
    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cornerRadius = 18f;
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cornerRadius = 18f;
    }

    /**
     * variant is ignored. Every constructor uses the same 18f radius.
     */
    public RoundedImageView(Context context, int variant) {
        super(context);
        cornerRadius = 18f;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The radius is rounded up with ceil before AppUtil.dp because dp takes an int, so 18f
        // becomes 18.
        float radius = AppUtil.dp(getContext(), (int) Math.ceil(cornerRadius));
        bounds.set(0, 0, w, h);
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Before the first layout the path is still empty, so a zero-sized view draws without any
        // clip.
        if (getWidth() <= 0 || getHeight() <= 0) {
            super.onDraw(canvas);
            return;
        }
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
