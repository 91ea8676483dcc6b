package com.almevan.app;

import android.app.Activity;
import android.view.View;

/**
 * The name the conversation rows use for an ItemLongClickListener long press (same activity,
 * target and mode).
 */
public final class RowLongClickListener implements View.OnLongClickListener {
    public final ItemLongClickListener listener;

    public RowLongClickListener(Activity activity, Object target, int mode) {
        this.listener = new ItemLongClickListener(activity, target, mode);
    }

    @Override
    public final boolean onLongClick(View view) {
        return listener.onLongClick(view);
    }
}
