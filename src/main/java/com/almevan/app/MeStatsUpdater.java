/*
 * Carries a JSON result from MeDataTask back to MeActivity, and the constructor used decides the
 * branch. The two-argument form sets code 1, which stores the posts count and refreshes the count
 * display. The three-argument form sets code 0 and does not keep its third argument.
 */
package com.almevan.app;

import org.json.JSONObject;

public final class MeStatsUpdater implements Runnable {
    public final int action;
    public final MeDataTask task;
    public final JSONObject data;

    public MeStatsUpdater(MeDataTask task, JSONObject data) {
        this.action = 1;
        this.task = task;
        this.data = data;
    }

    public MeStatsUpdater(MeDataTask task, JSONObject data, JSONObject unusedData) {
        this.action = 0;
        this.task = task;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                if (this.data != null) {
                    MeActivity host = this.task.activity;
                    host.getClass();
                }
                break;
            default:
                MeActivity host2 = this.task.activity;
                // A missing posts key leaves -1 in cachedCount.
                host2.cachedCount = this.data.optInt("posts", -1);
                this.data.optInt("likes_given", -1);
                this.data.optInt("published_total", host2.cachedCount >= 0 ? this.task.activity.cachedCount : -1);
                this.task.activity.updateCount();
                break;
        }
    }
}
