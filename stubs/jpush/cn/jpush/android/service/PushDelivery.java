// Stand-in for the JPush push service's delivery side (no registry serves the JPush client SDK); for tests.
package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

/**
 * Stand-in for the JPush push service's delivery side (not an SDK member the app calls): hands a
 * notification to the app's receivers as the service would — the JPushMessageReceiver broadcast
 * plus the NOTIFICATION_RECEIVED / NOTIFICATION_OPENED broadcasts. Nothing is delivered while push
 * is stopped.
 */
public final class PushDelivery {
    public static final String ACTION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA = "cn.jpush.android.EXTRA";

    private PushDelivery() {
    }

    /** A notification arrives on the device. Returns false when push is stopped. */
    public static boolean arrive(Context context, NotificationMessage message) {
        return deliver(context, message, JPushMessageReceiver.EVENT_ARRIVED, ACTION_RECEIVED);
    }

    /** The user opens a notification. Returns false when push is stopped. */
    public static boolean open(Context context, NotificationMessage message) {
        return deliver(context, message, JPushMessageReceiver.EVENT_OPENED, ACTION_OPENED);
    }

    private static boolean deliver(Context context, NotificationMessage message, String event, String action) {
        if (JPushInterface.isPushStopped(context)) return false;
        Intent callback = new Intent(JPushMessageReceiver.ACTION);
        callback.setPackage(context.getPackageName());
        callback.putExtra(JPushMessageReceiver.EXTRA_EVENT, event);
        callback.putExtra(JPushMessageReceiver.EXTRA_MSG_ID, message.msgId);
        callback.putExtra(JPushMessageReceiver.EXTRA_TITLE, message.notificationTitle);
        callback.putExtra(JPushMessageReceiver.EXTRA_CONTENT, message.notificationContent);
        callback.putExtra(JPushMessageReceiver.EXTRA_EXTRAS, message.notificationExtras);
        context.sendBroadcast(callback);
        Intent broadcast = new Intent(action);
        broadcast.setPackage(context.getPackageName());
        broadcast.putExtra(EXTRA, message.notificationExtras);
        context.sendBroadcast(broadcast);
        return true;
    }
}
