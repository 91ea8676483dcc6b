// Stand-in for the JPush client SDK (no registry serves it): only the members the app calls.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.jpush.android.service.JPushMessageReceiver;

import java.util.UUID;

/**
 * Stand-in for the JPush client SDK's entry point, with only the calls the app makes. init gives
 * this install a registration id and hands it to the app's JPushMessageReceiver (onRegister) as
 * the push service would; stopPush/resumePush keep a state that delivery honours; the badge
 * number is kept as state.
 */
public final class JPushInterface {
    private static boolean debugMode;
    private static boolean stopped;
    private static int badgeNumber;
    private static String registrationId = "";
    private static final String PREFS = "cn.jpush.android.stub";

    private JPushInterface() {
    }

    public static synchronized void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Registers this install: the id is made once and kept in the stand-in's prefs, so the same
     * install keeps its id across starts; then it is handed to the app's JPushMessageReceiver.
     */
    public static void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id;
        synchronized (JPushInterface.class) {
            id = prefs.getString("registration_id", "");
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
                prefs.edit().putString("registration_id", id).apply();
            }
            registrationId = id;
        }
        Intent intent = new Intent(JPushMessageReceiver.ACTION);
        intent.setPackage(app.getPackageName());
        intent.putExtra(JPushMessageReceiver.EXTRA_EVENT, JPushMessageReceiver.EVENT_REGISTER);
        intent.putExtra(JPushMessageReceiver.EXTRA_REGISTRATION_ID, id);
        app.sendBroadcast(intent);
    }

    public static synchronized void stopPush(Context context) {
        stopped = true;
    }

    public static synchronized void resumePush(Context context) {
        stopped = false;
    }

    /** Whether push is stopped; the stand-in's delivery side checks it. */
    public static synchronized boolean isPushStopped(Context context) {
        return stopped;
    }

    /** "" until init has run, as the SDK returns before registration completes. */
    public static synchronized String getRegistrationID(Context context) {
        return registrationId;
    }

    public static synchronized void setBadgeNumber(Context context, int number) {
        badgeNumber = number;
    }

    /** The badge number last set, as the launcher would show it (stand-in side, for tests). */
    public static synchronized int getBadgeNumber(Context context) {
        return badgeNumber;
    }
}
