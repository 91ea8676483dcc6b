package cn.jpush.android.api;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the JPush client SDK's entry point: only the calls the app makes. init gives the
 * device a registration id; stopPush/resumePush and the badge number are kept as state.
 */
public final class JPushInterface {
    private static boolean debugMode;
    private static boolean initialized;
    private static boolean stopped;
    private static int badgeNumber;
    private static String registrationId = "";

    private JPushInterface() {
    }

    public static synchronized void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static synchronized void init(Context context) {
        if (initialized) return;
        initialized = true;
        registrationId = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
    }

    public static synchronized void stopPush(Context context) {
        stopped = true;
    }

    public static synchronized void resumePush(Context context) {
        stopped = false;
    }

    /** "" until init has run, as the SDK returns before registration completes. */
    public static synchronized String getRegistrationID(Context context) {
        return registrationId;
    }

    public static synchronized void setBadgeNumber(Context context, int number) {
        badgeNumber = number;
    }
}
