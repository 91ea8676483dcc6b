/*
 * Clips the image to a centred circle whose diameter equals the shorter side. The path is rebuilt
 * on each size change and applied in onDraw.
 */
package com.almevan.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {

    public final Path clipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Without a reset, circles from earlier sizes would pile up in the path.
        clipPath.reset();
        float radius = Math.min(w, h) / 2f;
        clipPath.addCircle(w / 2f, h / 2f, radius, Path.Direction.CW);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // save and restore confine the clip to the image drawing alone.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
