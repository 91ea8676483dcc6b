/*
 * Clips an ImageView's drawing to a rectangle with only its top two corners rounded; onSizeChanged
 * rebuilds the clip path for each new size and onDraw wraps the normal image drawing in that clip.
 */
package com.almevan.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

// 顶端圆角的图片容器
public class TopRoundedImageView extends ImageView {

    public final float cornerRadius = 18f;
    public final Path clipPath = new Path();
    public final RectF bounds = new RectF();

    public TopRoundedImageView(Context context) {
        super(context);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // ceil rounds the float up before the int dp conversion, so 18f stays 18 dp and is turned
        // into pixels.
        float radius = AppUtil.dp(getContext(), (int) Math.ceil(cornerRadius));
        bounds.set(0, 0, w, h);
        clipPath.reset();
        // Only the two top corners are rounded; the bottom ones stay square.
        clipPath.addRoundRect(bounds, new float[]{radius, radius, radius, radius, 0, 0, 0, 0}, Path.Direction.CW);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (getWidth() > 0 && getHeight() > 0) {
            // save and restoreToCount confine the clip to the image draw.
            int save = canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.onDraw(canvas);
        }
    }
}
