package com.almevan.app;

import android.app.Activity;
import android.view.View;

/** An ID photo slot on the real-name form: MultiActionClickListener kind 1 picks the front (91) or back (92) image. */
public final class ImageViewListener implements View.OnClickListener {
    public final Activity activity;
    public final boolean front;
    public final int kind;

    public ImageViewListener(Activity activity, boolean front, int kind) {
        this.activity = activity;
        this.front = front;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        new MultiActionClickListener(activity, front, kind).onClick(view);
    }
}
