/*
 * Handles a tap on an event's join button. A limited event with no places left only shows a toast.
 * A logged-in user gets a background ActivityActionTask with code 13 for the event id. A user
 * without a token gets a toast and the login screen.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

public final class MarketJoinClickListener implements View.OnClickListener {
    public final boolean limited;
    public final MarketActivity activity;
    public final boolean available;
    public final JSONObject event;

    public MarketJoinClickListener(MarketActivity activity, boolean limited, boolean available, JSONObject event) {
        this.activity = activity;
        this.limited = limited;
        this.available = available;
        this.event = event;
    }

    @Override
    public final void onClick(View v) {
        if (limited && !available) {
            AppUtil.showToast(this.activity, "名额已满，下次早点来");
            return;
        }
        // A missing id reads as 0 and is passed on unchanged.
        int eventId = event.optInt("id", 0);
        MarketActivity ctx = this.activity;
        if (AppUtil.getToken(ctx) != null) {
            new Thread(new ActivityActionTask(eventId, 13, ctx)).start();
            return;
        }
        AppUtil.showToast(ctx, "请先登录");
        ctx.startActivity(new Intent(ctx, LoginActivity.class));
    }
}
