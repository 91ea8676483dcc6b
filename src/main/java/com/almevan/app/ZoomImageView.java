/*
 * Shows an image in matrix mode and refits it, centred, whenever the view size changes, with
 * follow-up work posted after a new drawable is set. Pinch and double-tap go to ZoomScaleListener
 * and ZoomDoubleTapListener, which work on this view's imageMatrix and zoomScale. When zoomed
 * beyond about 2% over the fit scale, drags pan the image within clamped bounds. At fit scale, a
 * clear horizontal swipe moves ImagePreviewActivity one page through the swipe listener's host.
 */
package com.almevan.app;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放、放大后可拖动、并支持左右滑动切换图片的图片视图。
 */
public class ZoomImageView extends ImageView {
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    public float lastTouchX, lastTouchY;
    public float downX, downY;
    public final Matrix imageMatrix = new Matrix();
    /**
     * fitScale is the scale that fits the whole image in the view, and zoomScale is the current
     * scale; panning is enabled only while zoomScale exceeds fitScale * 1.02.
     */
    public float fitScale = 1f, zoomScale = 1f;
    public EmptyMarkerInterface swipeListener;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The override below keeps MATRIX whatever a caller asks, so layout attributes cannot
        // replace the matrix transforms.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener(this));
        gestureDetector = new GestureDetector(context, new ZoomDoubleTapListener(this));
    }

    public void setSwipeListener(EmptyMarkerInterface listener) {
        swipeListener = listener;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Work for the new drawable is posted to run later on the UI thread instead of inside this
        // call.
        post(new DeferredViewTask(this, 0));
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImageToView();
    }

    /** 按视图大小等比缩放图片并居中显示。 */
    public final void fitImageToView() {
        Drawable d = getDrawable();
        // Returns early until a drawable exists and the view has been laid out; onSizeChanged
        // calls this again once a size is known.
        if (d == null || getWidth() == 0 || getHeight() == 0) return;
        float iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();
        // Drawables with no intrinsic size report -1 and are left untouched.
        if (iw <= 0 || ih <= 0) return;
        // For a 1000x500 image in a 500x1000 view, min(0.5, 2) = 0.5, so the image is drawn at
        // 500x250 and shifted down by (1000 - 250) / 2 = 375.
        fitScale = Math.min(getWidth() / iw, getHeight() / ih);
        zoomScale = fitScale;
        imageMatrix.reset();
        imageMatrix.postScale(fitScale, fitScale);
        imageMatrix.postTranslate((getWidth() - iw * fitScale) / 2f, (getHeight() - ih * fitScale) / 2f);
        setImageMatrix(imageMatrix);
    }

    /** 约束平移范围，长图缩放后仍然可以完全滚动到首尾查看。 */
    public final void clampTranslation() {
        Drawable d = getDrawable();
        if (d == null) return;
        float contentW = d.getIntrinsicWidth() * zoomScale;
        float contentH = d.getIntrinsicHeight() * zoomScale;
        float[] values = new float[9];
        imageMatrix.getValues(values);
        float dx = values[Matrix.MTRANS_X], dy = values[Matrix.MTRANS_Y];
        float minX = Math.min(0, getWidth() - contentW);
        float minY = Math.min(0, getHeight() - contentH);
        if (dx > 0) dx = 0;
        if (dx < minX) dx = minX;
        if (dy > 0) dy = 0;
        if (dy < minY) dy = minY;
        values[Matrix.MTRANS_X] = dx;
        values[Matrix.MTRANS_Y] = dy;
        imageMatrix.setValues(values);
    }

    public float getZoomScale() {
        return zoomScale;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before this method's own drag and swipe handling.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
            lastTouchY = event.getY();
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // The swipe is measured from the ACTION_DOWN point, not from the last move.
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;

            // 横向滑动超过视图宽度的 12% 且明显大于纵向位移时切换图片
            if (swipeListener != null
                    && zoomScale <= fitScale * 1.02f
                    && Math.abs(dx) > getWidth() * 0.12f
                    && Math.abs(dx) > Math.abs(dy) * 1.2f) {
                // A leftward swipe (dx < 0) moves forward by one; with a width of 1000, dx = -200
                // and dy = 50 passes (200 > 120 and 200 > 60) and calls shiftPage(+1).
                ImagePreviewActivity.shiftPage(
                        (ImagePreviewActivity) ((MessagesListener) swipeListener).host, dx < 0 ? 1 : -1);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && zoomScale > fitScale * 1.02f) {
            // The last touch point is updated after each move, so every move pans only by the step
            // since the previous event.
            float dx = event.getX() - lastTouchX;
            float dy = event.getY() - lastTouchY;
            imageMatrix.postTranslate(dx, dy);
            clampTranslation();
            setImageMatrix(imageMatrix);
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

}
