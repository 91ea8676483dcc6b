/*
 * Clips child drawing to a rounded rectangle whose corner radius comes from setRadius. setRadius
 * invalidates the layout so the new radius shows on the next draw. dispatchDraw builds the path
 * from the current width and height on every pass, and a radius of zero or less draws children
 * unclipped.
 */
package com.almevan.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RoundFrameLayout extends FrameLayout {
    public float radius;
    public final Path clipPath = new Path();

    public RoundFrameLayout(Context context) {
        super(context);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        if (radius <= 0f) { super.dispatchDraw(canvas); return; }
        // save and restore confine the clip to drawing the children, so later drawing on the same
        // canvas is not cut.
        canvas.save();
        clipPath.reset();
        clipPath.addRoundRect(0f, 0f, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
