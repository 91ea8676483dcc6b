/*
 * Each row of the certification centre gets one listener with its action code. A click either
 * starts the matching screen on top of the centre or closes the centre.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

/** Rows of the certification centre: 0 back, 1 community, 2 real name, 3 merchant, 4 rider application. */
public final class CertClickListener implements View.OnClickListener {
    public final int action;
    public final CertCenterActivity activity;

    public CertClickListener(CertCenterActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 1:
                // Started screens stack above the centre, which stays open and shows again when
                // the user goes back.
                activity.startActivity(new Intent(activity, CommunityActivity.class));
                return;
            case 2:
                activity.startActivity(new Intent(activity, RealnameActivity.class));
                return;
            case 3:
                activity.startActivity(new Intent(activity, MerchantActivity.class));
                return;
            case 4:
                activity.startActivity(new Intent(activity, RiderApplyActivity.class));
                return;
            // Action 0, and any code other than 1 to 4, finishes the centre and returns to the
            // screen below it.
            default:
                activity.finish();
                return;
        }
    }
}
