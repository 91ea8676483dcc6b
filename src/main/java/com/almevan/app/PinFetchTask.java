/*
 * Fetches one of two pin lists for PinActivity. Type 0 loads the history, and any other type loads
 * the user's own requests, each read from the response's "list" array. Each result or exception is
 * posted back through the activity's main handler as a ProfileUpdateTask, using codes 6/7 or 8/9.
 */
package com.almevan.app;

import android.os.Handler;

public class PinFetchTask implements Runnable {
    public final PinActivity activity;
    public final boolean refresh;
    public final int type;

    public PinFetchTask(PinActivity pinActivity, boolean z, int i) {
        this.type = i;
        this.activity = pinActivity;
        this.refresh = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                PinActivity pinActivity = this.activity;
                Handler handler = pinActivity.mainHandler;
                try {
                    // optJSONArray returns null when "list" is missing or is not an array, so the
                    // posted task can receive null.
                    handler.post(new ProfileUpdateTask(this, ApiClient.getInstance(pinActivity).get("/api/pin/history", null).optJSONArray("list"), 6));
                    break;
                } catch (Exception e) {
                    handler.post(new ProfileUpdateTask(this, e, 7));
                    break;
                }
            default:
                PinActivity pinActivity2 = this.activity;
                Handler handler2 = pinActivity2.mainHandler;
                try {
                    handler2.post(new ProfileUpdateTask(this, ApiClient.getInstance(pinActivity2).get("/api/pin/requests/mine", null).optJSONArray("list"), 8));
                    break;
                } catch (Exception e2) {
                    handler2.post(new ProfileUpdateTask(this, e2, 9));
                    break;
                }
        }
    }
}
