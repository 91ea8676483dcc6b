// Stand-in for the JPush client SDK (no registry serves it): only the members the app calls.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;

/**
 * Stand-in for the JPush SDK's receiver base class. The push service (here JPushInterface and
 * PushDelivery) sends the app a broadcast with action {@link #ACTION}; this turns it into the
 * callback the app overrides.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "cn.jpush.android.intent.RECEIVER_MESSAGE";
    public static final String EXTRA_EVENT = "jpush_event";
    public static final String EXTRA_REGISTRATION_ID = "jpush_registration_id";
    public static final String EXTRA_MSG_ID = "jpush_msg_id";
    public static final String EXTRA_TITLE = "jpush_title";
    public static final String EXTRA_CONTENT = "jpush_content";
    public static final String EXTRA_EXTRAS = "jpush_extras";
    public static final String EVENT_REGISTER = "register";
    public static final String EVENT_ARRIVED = "arrived";
    public static final String EVENT_OPENED = "opened";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || !ACTION.equals(intent.getAction())) return;
        String event = intent.getStringExtra(EXTRA_EVENT);
        if (EVENT_REGISTER.equals(event)) {
            onRegister(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
            return;
        }
        NotificationMessage message = new NotificationMessage(intent.getStringExtra(EXTRA_MSG_ID),
                intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_CONTENT),
                intent.getStringExtra(EXTRA_EXTRAS));
        if (EVENT_ARRIVED.equals(event)) {
            onNotifyMessageArrived(context, message);
        } else if (EVENT_OPENED.equals(event)) {
            onNotifyMessageOpened(context, message);
        }
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }
}
