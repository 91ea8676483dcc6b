package com.almevan.app;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Rounded outline by kind: 0 a home feed card (22dp corners, as its background), 1 a post's photo
 * frame, which sits at the top of its 28dp card, so only its top corners are rounded.
 */
public final class RoundOutlineProvider extends ViewOutlineProvider {
    public final int kind;

    public RoundOutlineProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        switch (kind) {
            case 0:
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UiHelper.dp(view.getContext(), 22));
                return;
            default: {
                // The rect runs one radius past the bottom edge, so the bottom corners stay square.
                int radius = UiHelper.dp(view.getContext(), 28);
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + radius, radius);
                return;
            }
        }
    }
}
