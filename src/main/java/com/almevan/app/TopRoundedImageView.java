package com.almevan.app;

import android.graphics.Canvas;
import android.widget.ImageView;

// 顶端圆角的图片容器
public class TopRoundedImageView extends ImageView {

    protected TopRoundedImageView() {
        super(null);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        AppUtil.dp(getContext(), (int) Math.ceil(0.0F));
        throw null;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (getWidth() > 0 && getHeight() > 0) {
            // The clip sits between save and restoreToCount, so it affects only the image drawing.
            int save = canvas.save();
            canvas.clipPath(null);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        } else {
            // At zero size the image is drawn unclipped.
            super.onDraw(canvas);
        }
    }
}
