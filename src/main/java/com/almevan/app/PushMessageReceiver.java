/*
 * Handles push SDK callbacks. On registration it starts a background upload of the registration ID
 * for a logged-in user. On arrival it logs the notification and refreshes the badge. On a click
 * with non-blank extras it opens MainActivity with those extras. No state is kept between
 * callbacks.
 */
package com.almevan.app;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/** 极光推送的回调：注册拿 RegistrationID 上传、收到通知后刷红点、点击后拉起 App。 */
public class PushMessageReceiver extends JPushMessageReceiver {

    @Override
    public final void onRegister(Context context, String registrationId) {
        Log.i("PushMsg", "register id=" + registrationId);
        // 已登录时用 App 级 Context 在后台线程上报 RegistrationID
        if (!TextUtils.isEmpty(registrationId) && UiHelper.isLoggedIn(context)) {
            // The thread may outlive this callback, so it is given the application Context rather
            // than the receiver's.
            Context app = context.getApplicationContext();
            new Thread(new PushRegistrationTask(app, registrationId, 0), "push-register-cb").start();
        }
    }

    @Override
    public final void onNotifyMessageArrived(Context context, NotificationMessage message) {
        // 通知到达：刷新一下角标/红点
        String extra = message == null ? "" : String.valueOf(message.notificationExtras);
        Log.i("PushMsg", "arrived title=" + (message == null ? "" : message.notificationTitle)
                + " extras=" + extra);
        UiHelper.updateBadge(context);
    }

    @Override
    public final void onNotifyMessageOpened(Context context, NotificationMessage message) {
        // 用户点了通知：拉起 MainActivity
        String extra = message == null ? null : message.notificationExtras;
        Log.i("PushMsg", "opened extras=" + extra);
        // Null, empty or whitespace-only extras open nothing, so a tap without a payload leaves
        // the app as it is.
        if (extra == null || extra.trim().length() == 0) return;
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is required because this Context is not an Activity. CLEAR_TOP closes any
        // activities above an existing MainActivity in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("cn.jpush.android.EXTRA", extra);
        try {
            context.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }
}
