package com.almevan.app;

import android.view.View;

/**
 * The name the conversation rows use for a MultiActionClickListener2 click (same first, second and
 * mode).
 */
public final class RowClickListener implements View.OnClickListener {
    public final MultiActionClickListener2 listener;

    public RowClickListener(Object first, Object second, int mode) {
        this.listener = new MultiActionClickListener2(first, second, mode);
    }

    @Override
    public final void onClick(View view) {
        listener.onClick(view);
    }
}
