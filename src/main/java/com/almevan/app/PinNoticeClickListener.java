/*
 * Handles a tap on one item of the pin notice screen. It carries the item's index, the flag and
 * count arrays, its two text views and a code. Without a saved token the tap only opens login.
 * With a token, an ActionRunnable4 in mode 5 receives this listener and runs on a new thread.
 */
package com.almevan.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

public final class PinNoticeClickListener implements View.OnClickListener {
    public final PinNoticeActivity activity;
    public final int index;
    public final boolean[] flags;
    public final int[] counts;
    public final TextView titleView;
    public final TextView hintView;
    public final int code;

    public PinNoticeClickListener(PinNoticeActivity activity, int index, boolean[] flags, int[] counts, TextView titleView, TextView hintView, int code) {
        this.activity = activity;
        this.index = index;
        this.flags = flags;
        this.counts = counts;
        this.titleView = titleView;
        this.hintView = hintView;
        this.code = code;
    }

    @Override
    public final void onClick(View v) {
        Context context = this.activity;
        if (AppUtil.getToken(context) == null) {
            context.startActivity(new Intent(context, LoginActivity.class));
        } else {
            new Thread(new ActionRunnable4(5, this)).start();
        }
    }
}
