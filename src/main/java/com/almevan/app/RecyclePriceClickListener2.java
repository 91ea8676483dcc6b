/*
 * Handles a tap on a recycle-price picker option. It records the picked text on the activity, then
 * runs activity.pickerHelper if one is set so the activity can react to the new choice.
 */
package com.almevan.app;

import android.app.Dialog;
import android.view.View;

public final class RecyclePriceClickListener2 implements View.OnClickListener {
    public final int action;
    public final RecyclePriceActivity activity;
    public final String text;

    public RecyclePriceClickListener2(RecyclePriceActivity activity, String text, Dialog dialog, int action) {
        this.action = action;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                // Action 0 uses the text directly as the label.
                activity.unitLabel = text;
                ActionRunnable3 callback = activity.pickerHelper;
                if (callback != null) {
                    callback.run();
                }
                return;
            }
            default: {
                // Other actions treat the text as a key, which becomes selectedKey. Its looked-up
                // label replaces unitLabel only when non-empty, so an unknown key keeps the
                // previous label.
                activity.selectedKey = text;
                String label = activity.lookupValue(text);
                if (label.length() > 0) {
                    activity.unitLabel = label;
                }
                ActionRunnable3 callback = activity.pickerHelper;
                if (callback != null) {
                    callback.run();
                }
                return;
            }
        }
    }
}
