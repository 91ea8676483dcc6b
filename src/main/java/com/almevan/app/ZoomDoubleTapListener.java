/*
 * Toggles zoom on a ZoomImageView when it is double-tapped. It scales the image matrix about the
 * tap point, then clamps the translation and applies the matrix again.
 */
package com.almevan.app;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class ZoomDoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    public final ZoomImageView view;

    public ZoomDoubleTapListener(ZoomImageView zoomImageView) {
        this.view = zoomImageView;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnDoubleTapListener
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        ZoomImageView zoomImageView = this.view;
        float f = zoomImageView.zoomScale;
        float f2 = zoomImageView.fitScale;
        // Zoomed in: go back to the fit scale; otherwise zoom to twice the fit scale.
        if (!(f > 1.4f * f2)) {
            f2 *= 2.0f;
        }
        // The matrix is scaled by target ÷ current. For example, with a fit of 1.0 and a current
        // scale of 1.0 the target is 2.0 and the factor 2.0, and from 3.0 it returns to 1.0 with a
        // factor of about 0.33.
        float f3 = f2 / f;
        zoomImageView.zoomScale = f2;
        zoomImageView.imageMatrix.postScale(f3, f3, motionEvent.getX(), motionEvent.getY());
        zoomImageView.clampTranslation();
        zoomImageView.setImageMatrix(zoomImageView.imageMatrix);
        return true;
    }
}
