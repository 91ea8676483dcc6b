// Stand-in for the JPush client SDK (no registry serves it): only the members the app calls.
package cn.jpush.android.api;

/**
 * Stand-in for the JPush SDK's notification message: what a receiver is told about one
 * notification (read as public fields, as the SDK exposes them).
 */
public class NotificationMessage {
    public String msgId = "";
    public String notificationTitle = "";
    public String notificationContent = "";
    /** The JSON payload the server attached to the notification. */
    public String notificationExtras = "";

    public NotificationMessage() {
    }

    public NotificationMessage(String msgId, String title, String content, String extras) {
        this.msgId = msgId;
        this.notificationTitle = title;
        this.notificationContent = content;
        this.notificationExtras = extras;
    }
}
