package com.almevan.app;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/** Clips a view to a rectangle with rounded corners of the given radius in pixels. */
public final class RoundOutlineProvider2 extends ViewOutlineProvider {
    public final int radius;

    public RoundOutlineProvider2(int radius) {
        this.radius = radius;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
