/*
 * Handles the providers screen's buttons: code 0 closes it and code 1 starts loading. Any other
 * code first clears loadFailed and then starts loading, so a retry begins with the failure flag
 * cleared.
 */
package com.almevan.app;

import android.view.View;

public final class ProvidersActionClickListener implements View.OnClickListener {
    public final int action;
    public final ProvidersActivity activity;

    public ProvidersActionClickListener(ProvidersActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                this.activity.finish();
                break;
            case 1:
                this.activity.startLoading();
                break;
            default:
                this.activity.loadFailed = false;
                this.activity.startLoading();
                break;
        }
    }
}
