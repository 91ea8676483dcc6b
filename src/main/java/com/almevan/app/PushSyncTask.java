/*
 * Network and push jobs selected by mode. Mode 0 fetches feature flags into a shared cache and
 * into preferences. Mode 1 stores the user's community. Mode 2 deletes this device's push token.
 * Mode 3 polls for the push registration id and registers it. Mode 4 uploads the push switches
 * with retries. Mode 5 sets the launcher badge from unread counts. Any other mode requests a
 * location report and reschedules itself through LocationUploader. Errors are swallowed, so
 * callers never get a failure signal.
 */
package com.almevan.app;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Background tasks: fetch server flags, sync community, unregister and register the push token,
 *  sync push settings, refresh the badge count and report the location. */
public final class PushSyncTask implements Runnable {
    public final int mode;
    public final Context context;

    public PushSyncTask(Context context, int mode) { this.mode = mode; this.context = context; }

    @Override public final void run() {
        switch (mode) {
            case 0 -> {
                // conn is declared outside the try so that finally can disconnect it on every
                // path.
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(ApiClient.baseUrl + "/api/config/flags");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(4000);
                    conn.setRequestProperty("X-Platform", "android");
                    String token = AppUtil.getToken(context);
                    // Authorization is sent only when a token exists, so flags are still fetched
                    // while logged out.
                    if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
                    int code = conn.getResponseCode();
                    // Status codes of 400 and above read the error stream, which can be null, in
                    // which case body stays empty.
                    InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    String body = "";
                    if (is != null) {
                        try {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                            StringBuilder sb = new StringBuilder();
                            String ln;
                            while ((ln = reader.readLine()) != null) sb.append(ln);
                            reader.close();
                            body = sb.toString();
                        } catch (Throwable ignored) {}
                    }
                    if (body != null && body.length() > 0) {
                        JSONObject root = new JSONObject(body);
                        JSONObject data = root.optJSONObject("data");
                        // Flags are applied only when the body reports ok and carries a data
                        // object. Otherwise the previous cache stays.
                        if (root.optBoolean("ok", false) && data != null) {
                            // The in-memory cache is swapped under AppUtil.lock, the same lock
                            // that guards the syncing flag.
                            synchronized (AppUtil.lock) {
                                AppUtil.cachedFlags = data;
                            }
                            // The flags are also saved with a timestamp in the gc_flags
                            // preferences.
                            context.getSharedPreferences("gc_flags", Context.MODE_PRIVATE).edit()
                                .putString("json", data.toString())
                                .putLong("ts", System.currentTimeMillis())
                                .apply();
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    if (conn != null) conn.disconnect();
                    // syncing is cleared in finally, so it is reset after a success and after
                    // every failure alike.
                    synchronized (AppUtil.lock) { AppUtil.syncing = false; }
                }
            }
            case 1 -> {
                try {
                    JSONObject resp = ApiClient.getInstance(context).get("/api/auth/me", null);
                    JSONObject communityInfo = resp.optJSONObject("community");
                    if (communityInfo != null) AppUtil.saveCommunity(context, communityInfo);
                } catch (Throwable e) {}
            }
            case 2 -> {
                try {
                    JSONObject body = new JSONObject();
                    body.put("device_id", AppUtil.getDeviceId(context));
                    // Sends a DELETE with the device id as its body and a 15000 timeout.
                    ApiClient.getInstance(context).request("DELETE", "/api/push/token", body.toString(), 15000);
                } catch (Throwable e) {}
            }
            case 3 -> {
                String regId = null;
                try {
                    // Polls at most 8 times, sleeping 500 ms after each empty result, so it waits
                    // about 4 seconds before giving up.
                    for (int i = 0; i < 8 && regId == null; i++) {
                        try {
                            // When badgeEnabled is false no id is ever read, so the loop just
                            // sleeps 8 times and nothing is registered.
                            if (AppUtil.badgeEnabled) {
                                try {
                                    regId = JPushInterface.getRegistrationID(context.getApplicationContext());
                                    if (TextUtils.isEmpty(regId)) regId = null;
                                } catch (Throwable e) { regId = null; }
                            }
                            if (regId == null) {
                                // An interrupt ends the wait early, and registration is skipped
                                // because regId is still null.
                                try { Thread.sleep(500); } catch (InterruptedException ie) { break; }
                            }
                        } catch (Throwable e) { break; }
                    }
                    if (regId != null) {
                        JSONObject payload = new JSONObject();
                        payload.put("device_id", AppUtil.getDeviceId(context));
                        payload.put("platform", "android");
                        payload.put("vendor", "jpush");
                        payload.put("token", regId);
                        // The app version is sent as the string "1510".
                        payload.put("app_version", String.valueOf(1510));
                        ApiClient.getInstance(context).post("/api/push/register", payload);
                    }
                } catch (Throwable e) {}
            }
            case 4 -> {
                // If building the payload fails partway, the fields already added are still
                // posted.
                JSONObject payload = new JSONObject();
                try {
                    payload.put("device_id", AppUtil.getDeviceId(context));
                    payload.put("platform", "android");
                    payload.put("enabled", AppUtil.getPushPrefs(context).getBoolean("sw_total", true));
                    payload.put("private_msg", AppUtil.getPushPrefs(context).getBoolean("sw_chat", true));
                    payload.put("group_msg", AppUtil.getPushPrefs(context).getBoolean("sw_group", true));
                    payload.put("system", AppUtil.getPushPrefs(context).getBoolean("sw_notice", true));
                } catch (Throwable e) {}
                boolean ok = false;
                // Makes up to 3 attempts, waiting 700 ms after the first failure and 1400 ms after
                // the second, with no wait after the third.
                for (int retry = 0; retry < 3 && !ok; retry++) {
                    try {
                        ApiClient.getInstance(context).post("/api/push/settings", payload);
                        // settings_dirty is cleared only after a successful post, and it is set to
                        // true when all three attempts fail.
                        AppUtil.getPushPrefs(context).edit().putBoolean("settings_dirty", false).apply();
                        ok = true;
                    } catch (Throwable e) {
                        if (retry < 2) {
                            // An interrupt during a wait returns at once and leaves settings_dirty
                            // unchanged.
                            try { Thread.sleep(700 * (retry + 1)); } catch (InterruptedException ie) { return; }
                        }
                    }
                }
                if (!ok) AppUtil.getPushPrefs(context).edit().putBoolean("settings_dirty", true).apply();
            }
            case 5 -> {
                try {
                    JSONObject resp = ApiClient.getInstance(context).post("/api/push/unread-count", new JSONObject());
                    int badge = resp.optInt("badge", -1);
                    // A negative or missing badge falls back to unread messages plus unread
                    // notifications, for example 3 + 2 gives 5.
                    if (badge < 0) badge = resp.optInt("unread_messages", 0) + resp.optInt("unread_notifications", 0);
                    AppUtil.setBadgeNumber(context, badge);
                } catch (Throwable e) {}
            }
            default -> {
                try {
                    boolean loggedIn = AppUtil.getToken(context) != null;
                    // When logged out, clearing LocationUploader.running stops reporting, and no
                    // further run is scheduled.
                    if (!loggedIn) {
                        LocationUploader.running = false;
                        return;
                    }
                    boolean reportEnabled = true;
                    try {
                        JSONObject flags = AppUtil.getFlags(context);
                        // Missing flags, or a missing location_report key, default to reporting
                        // enabled.
                        if (flags != null) reportEnabled = flags.optBoolean("location_report", true);
                    } catch (Throwable ignored) {}
                    if (!reportEnabled) {
                        // When the flags disable reporting, no location is requested, but the
                        // 60-second check is still rescheduled while the uploader runs.
                        if (LocationUploader.running) {
                            LocationUploader.mainHandler.removeCallbacks(LocationUploader.taskQueue);
                            LocationUploader.mainHandler.postDelayed(LocationUploader.taskQueue, 60_000L);
                        }
                        return;
                    }
                    AppUtil.requestLocation(context, new MessagesListener(context));
                } catch (Throwable e) {}
                // removeCallbacks before postDelayed leaves exactly one pending run of taskQueue,
                // due 60 seconds later. This is also reached when the location request throws.
                if (LocationUploader.running) {
                    LocationUploader.mainHandler.removeCallbacks(LocationUploader.taskQueue);
                    LocationUploader.mainHandler.postDelayed(LocationUploader.taskQueue, 60_000L);
                }
            }
        }
    }
}
