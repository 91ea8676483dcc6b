/*
 * Opens the phone dialer filled in with a rider's number, or shows a toast when there is no number
 * or the dial intent cannot start.
 */
package com.almevan.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class DialPhoneClickListener implements View.OnClickListener {
    public final PickupRidersActivity activity;
    public final String phone;
    public final int mode;

    public DialPhoneClickListener(PickupRidersActivity activity, String phone, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.phone = phone;
    }

    @Override
    public final void onClick(View v) {
        int mode = this.mode;
        String phone = this.phone;
        PickupRidersActivity activity = this.activity;

        switch (mode) {
            // The mode does not change the behaviour, because case 0 and default share one path.
            case 0:
            default:
                // The phone must be non-null, and an empty string stops here before any intent is
                // built.
                if (phone.length() == 0) {
                    AppUtils.showToast(activity, "\u8fd9\u4f4d\u9a91\u624b\u8fd8\u6ca1\u7559\u7535\u8bdd");
                    return;
                }
                try {
                    // ACTION_DIAL only fills in the dialer and does not place the call. A device
                    // with no dialer throws ActivityNotFoundException, which is caught below.
                    activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
                } catch (Exception e) {
                    AppUtils.showToast(activity, "\u5f53\u524d\u8bbe\u5907\u65e0\u6cd5\u62e8\u53f7");
                }
                return;
        }
    }
}
