/*
 * An ImageView for chat images that sizes itself from the image's aspect ratio and the screen
 * width W instead of the parent's measure specs. It never exceeds 30% of the screen height, and
 * its outline clips it to 12dp rounded corners. Very thin or very wide images get a fixed box and
 * are centre-cropped.
 */
package com.almevan.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ChatImageView extends ImageView {
    public final int maxHeight;

    public final int screenWidth;

    public ChatImageView(Context context) {
        this(context, null);
    }

    public ChatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
        // Screen width and the height cap are read once, at construction.
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        maxHeight = Math.round(context.getResources().getDisplayMetrics().heightPixels * 0.30f);
        int cornerPx = Math.round(12 * context.getResources().getDisplayMetrics().density);
        setOutlineProvider(new RoundOutlineProvider2(cornerPx));
        setClipToOutline(true);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The max(1) guard keeps all sizes positive even if the reported width is 0.
        float base = Math.max(1, screenWidth);
        float targetWidth = base * 0.36f;
        float minimumWidth = base * 0.18f;
        float fallbackSize = base * 0.45f;
        Drawable drawable = getDrawable();
        // Without a usable drawable, the view falls back to a 0.36W square.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            setMeasuredDimension(Math.round(targetWidth), Math.round(targetWidth));
            return;
        }
        float ratio = (float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
        float width;
        float height;
        boolean crop;
        // With W=1080, ratio 0.3 gives 194×486 cropped, 0.45 gives 194×432, 0.75 gives 292×389,
        // 1.5 gives 389×259, 2.2 gives 428×194, and 3.0 gives 486×194 cropped.
        if (ratio < 0.40f) {
            width = minimumWidth;
            height = fallbackSize;
            crop = true;
        } else if (ratio <= 0.50f) {
            width = minimumWidth;
            height = minimumWidth / ratio;
            crop = false;
        } else if (ratio < 1.0f) {
            height = targetWidth;
            width = targetWidth * ratio;
            crop = false;
        } else if (ratio < 2.0f) {
            width = targetWidth;
            height = targetWidth / ratio;
            crop = false;
        } else if (ratio <= 2.50f) {
            height = minimumWidth;
            width = minimumWidth * ratio;
            crop = false;
        } else {
            width = fallbackSize;
            height = minimumWidth;
            crop = true;
        }
        // When the cap applies, a fitted image shrinks its width by the same scale to keep its
        // ratio, while a cropped one keeps its width.
        if (maxHeight > 0 && height > maxHeight) {
            float scale = maxHeight / height;
            height = maxHeight;
            if (!crop) {
                width = width * scale;
            }
        }
        // The scale type is chosen here because crop versus fit is known only once the ratio is
        // measured.
        setScaleType(crop ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
        setMeasuredDimension(Math.max(1, Math.round(width)), Math.max(1, Math.round(height)));
    }
}
