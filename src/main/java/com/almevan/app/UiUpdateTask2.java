/*
 * Applies one of two UI updates to an activity, chosen by kind. Kind 0 shows or hides a
 * MainActivity banner based on two profile flags, and any other kind sets up a
 * PickupRidersActivity phone-visibility row and switch. The target's type must match kind, or the
 * cast throws ClassCastException.
 */
package com.almevan.app;

import android.view.View;
import android.widget.Switch;

public final class UiUpdateTask2 implements Runnable {

    public final int kind;
    public final Runnable target;
    public final boolean firstFlag;
    public final boolean secondFlag;

    public UiUpdateTask2(Runnable target, boolean firstFlag, boolean secondFlag, int kind) {
        this.kind = kind;
        this.target = target;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }

    @Override
    public void run() {
        // Kind 0 expects a StartupTask target, and every other value expects an ActionRunnable4
        // whose payload is a PickupRidersActivity.
        switch (kind) {
            case 0: {
                MainActivity activity = ((StartupTask) target).activity;
                // Does nothing if either view is still null.
                if (activity.activityBanner == null || activity.activityTitle == null) {
                    return;
                }
                String token = AppUtil.getToken(activity);
                boolean missingProfileItems = firstFlag || secondFlag;
                // The banner hides when there is no token or neither flag is set, so token
                // present, firstFlag true and secondFlag false shows it with the second message.
                if (token == null || !missingProfileItems) {
                    activity.activityBanner.setVisibility(View.GONE);
                    return;
                }
                // Both flags select the combined message, firstFlag alone the second message, and
                // secondFlag alone the third.
                String bannerText = (firstFlag && secondFlag)
                        ? "完善资料后才能发布：绑定小区 + 实名认证"
                        : (firstFlag ? "你还没绑定小区，绑定后才能和邻居交易" : "发布和留言前需要实名认证");
                activity.activityTitle.setText(bannerText);
                activity.activityBanner.setVisibility(View.VISIBLE);
                return;
            }
            default: {
                ActionRunnable4 action = (ActionRunnable4) target;
                PickupRidersActivity activity = (PickupRidersActivity) action.payload;
                if (activity.phoneVisibilityRow == null || activity.phoneSwitch == null) {
                    return;
                }
                // When firstFlag is false the row is hidden and secondFlag is ignored.
                if (!firstFlag) {
                    activity.phoneVisibilityRow.setVisibility(View.GONE);
                    return;
                }
                // locked is true only while setChecked runs, and it is cleared before the row is
                // shown.
                activity.locked = true;
                activity.phoneSwitch.setChecked(secondFlag);
                PickupRidersActivity visibleActivity = (PickupRidersActivity) action.payload;
                visibleActivity.locked = false;
                visibleActivity.phoneVisibilityRow.setVisibility(View.VISIBLE);
                return;
            }
        }
    }
}
