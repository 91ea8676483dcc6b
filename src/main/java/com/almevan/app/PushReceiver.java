/*
 * Handles notification broadcasts by action: an opened notification launches MainActivity carrying
 * the broadcast's extras, a received one refreshes the badge, and every other action is ignored.
 */
package com.almevan.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 极光通知广播的兜底接收：通知被点开时拉起 MainActivity，通知到达时刷新角标。 */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        String action = intent.getAction();
        if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(action)) {
            Intent launch = new Intent(context, MainActivity.class);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                // Copying extras and starting the activity each swallow failures separately, so a
                // bad payload still lets the launch be attempted.
                launch.putExtras(intent);
            } catch (Throwable ignored) {
            }
            try {
                context.startActivity(launch);
            } catch (Throwable ignored) {
            }
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(action)) {
            UiHelper.updateBadge(context);
        }
    }
}
