/*
 * Button handler for RulesActivity: mode 0 finishes the activity and any other mode calls its
 * showLoading.
 */
package com.almevan.app;

import android.view.View;

/** Back, or reload the rules. */
public final class RulesClickListener implements View.OnClickListener {
    public final int mode;
    public final RulesActivity activity;

    public RulesClickListener(RulesActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override public final void onClick(View v) {
        switch (mode) {
            case 0 -> activity.finish();
            default -> {
                RulesActivity me = activity;
                me.showLoading();
            }
        }
    }
}
