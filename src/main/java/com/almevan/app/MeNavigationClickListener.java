/*
 * Routes taps on the profile screen to other screens by mode: login (0), the user's published
 * items in FavoritesActivity (1), personal center (2), history (3), home pins (4), feedback (5),
 * and settings for any other mode. Modes 1 to 4 are gated on MeActivity.requireLogin, while 0, 5
 * and the rest open directly.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

public final class MeNavigationClickListener implements View.OnClickListener {
    public final MeActivity activity;
    public final int mode;

    public MeNavigationClickListener(MeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MeActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.startActivity(new Intent(activity, LoginActivity.class));
                return;
            case 1:
                // Navigation happens only when requireLogin returns false; when it returns true,
                // this listener does nothing further.
                if (!MeActivity.requireLogin(activity)) {
                    Intent intent = new Intent(activity, FavoritesActivity.class);
                    intent.putExtra("mode", "mine");
                    intent.putExtra("tab", "published");
                    activity.startActivity(intent);
                    return;
                }
                return;
            case 2:
                if (!MeActivity.requireLogin(activity)) {
                    activity.startActivity(new Intent(activity, PersonalCenterActivity.class));
                    return;
                }
                return;
            case 3:
                if (!MeActivity.requireLogin(activity)) {
                    activity.startActivity(new Intent(activity, HistoryActivity.class));
                    return;
                }
                return;
            case 4:
                if (!MeActivity.requireLogin(activity)) {
                    Intent intent2 = new Intent(activity, PinActivity.class);
                    // As in mode 1, the target screen is told what to show only through a string
                    // extra on the intent.
                    intent2.putExtra("position", "home");
                    activity.startActivity(intent2);
                    return;
                }
                return;
            case 5:
                activity.startActivity(new Intent(activity, FeedbackActivity.class));
                return;
            // Any mode above 5, or any negative mode, lands here.
            default:
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                return;
        }
    }
}
