/*
 * Market-screen tap handler. Action 0 opens the rules screen, action 1 closes the activity, and
 * every other action reloads the market.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

public final class MarketClickListener implements View.OnClickListener {
    public final int action;
    public final MarketActivity activity;

    public MarketClickListener(MarketActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                Intent intent = new Intent(activity, RulesActivity.class);
                activity.startActivity(intent);
                return;
            }
            case 1: {
                activity.finish();
                return;
            }
            default: {
                // Any action other than 0 or 1 lands here, so an unexpected value reloads instead
                // of failing.
                activity.loadMarket();
                return;
            }
        }
    }
}
