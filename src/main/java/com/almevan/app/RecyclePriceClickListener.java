/*
 * Click handler that sets RecyclePriceActivity.sourceTag to "share" for type 0, or to "feedback"
 * for any other type, and then runs the shared ActionRunnable3. The tag is assigned before run(),
 * so it already holds the new value while the action executes.
 */
package com.almevan.app;

import android.view.View;

public final class RecyclePriceClickListener implements View.OnClickListener {
    public final int type; // 0 = share, otherwise feedback
    public final RecyclePriceActivity activity;
    public final ActionRunnable3 action;

    public RecyclePriceClickListener(RecyclePriceActivity activity, ActionRunnable3 action, int type) {
        this.type = type;
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        switch (this.type) {
            default:
                this.activity.sourceTag = "feedback";
                this.action.run();
                break;
            case 0:
                this.activity.sourceTag = "share";
                this.action.run();
                break;
        }
    }
}
