/*
 * Click listener that opens the activity's confirmation dialog for the community data it was built
 * with.
 */
package com.almevan.app;

import android.view.View;

import org.json.JSONObject;

public final class CommunityClickListener implements View.OnClickListener {
    public final int mode;
    public final CommunityActivity activity;
    public final JSONObject community;

    public CommunityClickListener(CommunityActivity activity, JSONObject communityData, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.community = communityData;
    }

    @Override
    public final void onClick(View view) {
        // Every mode, 0 included, makes the same call, so the mode value does not change
        // behaviour.
        switch (mode) {
            case 0:
                CommunityActivity.showConfirmDialog(activity, community);
                break;
            default:
                CommunityActivity.showConfirmDialog(activity, community);
                break;
        }
    }
}
