/*
 * Runs on a worker thread, and each branch ends by posting an ActivityWrapper or VersionCheckTask
 * to activity.mainHandler or by returning without posting. Kind 0 and the update check always
 * post, the check even after a failed request. Kind 1 posts only when a token is stored and the
 * reply has a user object.
 */
package com.almevan.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.json.JSONObject;

/**
 * Background work of the settings screen, picked by kind: 0 measures the app's cache, 1 refreshes
 * the stored user (so screens reading the saved phone see the current one), 2 checks for an
 * update. Results go back through the activity's main handler.
 */
public class ActionRunnable2 implements Runnable {
    public final int kind;
    public final SettingsActivity activity;
    public final Context context;

    public ActionRunnable2(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.context = activity;
    }

    @Override
    public final void run() {
        SettingsActivity activity = this.activity;
        switch (kind) {
            case 0: {
                // The app's internal and external cache directories are measured separately and
                // added into one size.
                long size = SettingsActivity.fileSize(activity.getCacheDir()) + SettingsActivity.fileSize(activity.getExternalCacheDir());
                activity.mainHandler.post(new ActivityWrapper(this, size));
                return;
            }
            case 1: {
                String token = UiHelper.getToken(activity);
                // No stored token means nobody is signed in, so nothing is fetched or posted.
                if (token == null) return;
                try {
                    JSONObject user = ApiClient.getInstance(activity).get("/api/auth/me", null).optJSONObject("user");
                    if (user == null) return;
                    // The same token is saved again with the fresh user JSON, which replaces the
                    // stored user.
                    UiHelper.saveSession(activity, token, user.toString());
                    activity.mainHandler.post(new ActivityWrapper(this, user.optString("nickname", ""), user.optString("phone", ""),
                            user.optString("realname_status", ""), user.optString("community_status", "")));
                } catch (Exception ignored) {
                    // The stored user stays as it was; the next resume tries again.
                }
                return;
            }
            default: {
                int localBuild = 0;
                try {
                    PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    // getLongVersionCode exists from API 28 (P); below that the versionCode field
                    // is read. The int cast keeps only the low 32 bits of the long code.
                    localBuild = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
                } catch (Exception ignored) {
                }
                int latestBuild = 0;
                String versionName = "";
                String changelog = "";
                // Default link, kept when the request fails or the reply has neither download_url
                // nor url.
                String url = ApiClient.baseUrl + "/download/almevan-1.0.apk";
                try {
                    JSONObject data = ApiClient.getInstance(activity).get("/api/app/version", null);
                    latestBuild = SettingsActivity.firstPositiveInt(data, new String[]{"latest_build", "build", "version_code"});
                    // Nested optString falls back in order: version_name, then version, then an
                    // empty string.
                    versionName = data.optString("version_name", data.optString("version", ""));
                    changelog = data.optString("changelog", data.optString("notes", ""));
                    url = data.optString("download_url", data.optString("url", url));
                } catch (Exception ignored) {
                    // latestBuild stays 0, which VersionCheckTask reports as a failed check.
                }
                // Posted after a failure too, carrying the defaults, so the screen always gets an
                // answer.
                activity.mainHandler.post(new VersionCheckTask(this, latestBuild, localBuild, versionName, changelog, url));
                return;
            }
        }
    }
}
