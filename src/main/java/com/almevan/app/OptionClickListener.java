package com.almevan.app;

import android.app.Dialog;
import android.view.View;

/**
 * An option chip's click, under the name the filter and recycling price screens use: on the
 * filter screen it is {@link ActionClickListener} (kind 1 stores the value under its key and
 * rebuilds the filters), on the recycling price screen {@link RecyclePriceClickListener2} (kind 1
 * selects the category key).
 */
public final class OptionClickListener implements View.OnClickListener {
    public final View.OnClickListener action;

    public OptionClickListener(FilterActivity activity, String key, String value, int kind) {
        this.action = new ActionClickListener(activity, key, value, kind);
    }

    public OptionClickListener(RecyclePriceActivity activity, String key, Dialog dialog, int kind) {
        this.action = new RecyclePriceClickListener2(activity, key, dialog, kind);
    }

    @Override
    public final void onClick(View view) {
        action.onClick(view);
    }
}
