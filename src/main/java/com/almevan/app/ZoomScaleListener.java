package com.almevan.app;

import android.view.ScaleGestureDetector;

/** Pinch zoom for {@link ZoomImageView}, pivoting on the fingers' focus point. */
public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final ZoomImageView view;

    public ZoomScaleListener(ZoomImageView zoomImageView) {
        this.view = zoomImageView;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        ZoomImageView zoomImageView = this.view;
        // The scale stays between the fit scale and four times it.
        float target = Math.max(zoomImageView.fitScale,
                Math.min(zoomImageView.zoomScale * detector.getScaleFactor(), zoomImageView.fitScale * 4f));
        // Relative factor for the matrix, as in the double-tap listener.
        float factor = target / zoomImageView.zoomScale;
        zoomImageView.zoomScale = target;
        zoomImageView.imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        zoomImageView.clampTranslation();
        zoomImageView.setImageMatrix(zoomImageView.imageMatrix);
        return true;
    }
}
