/*
 * One click listener class serves several controls of NeighborActivity. The action code fixed at
 * construction decides what a click does: open login, open feedback, close the screen, start a
 * FetchTask when signed in, or reload the neighbor data.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

public final class NavClickListener implements View.OnClickListener {

    public final int action;
    public final NeighborActivity activity;

    public NavClickListener(NeighborActivity neighborActivity, int i) {
        this.action = i;
        this.activity = neighborActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        NeighborActivity neighborActivity = this.activity;
        // Codes 0 to 3 are fixed actions. Any other value, negatives included, falls to default
        // and calls loadNeighbor.
        switch (i) {
            case 0:
                neighborActivity.startActivity(new Intent(neighborActivity, LoginActivity.class));
                return;
            case 1:
                neighborActivity.startActivity(new Intent(neighborActivity, FeedbackActivity.class));
                return;
            case 2:
                neighborActivity.finish();
                return;
            case 3:
                // Without a stored token the user is sent to login, and the background FetchTask
                // with argument 1 is not started.
                if (AppUtil.getToken(neighborActivity) != null) {
                    new Thread(new FetchTask(neighborActivity, 1)).start();
                    return;
                } else {
                    neighborActivity.startActivity(new Intent(neighborActivity, LoginActivity.class));
                    return;
                }
            default:
                neighborActivity.loadNeighbor();
                return;
        }
    }
}
