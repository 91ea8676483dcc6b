/*
 * Runnable whose taskType picks one of four startup jobs for MainActivity. Type 0 fetches the
 * latest announcement unless loadPinnedNotice reports true. Type 1 sends a presence ping with a
 * stored client id and passes back an online count. Type 2 either clears pollScheduled or
 * refreshes the count. Any other value syncs the signed-in user's community and real-name state.
 * Network work in types 0, 1 and the default case runs on the calling thread, and results go to
 * mainActivity.mainHandler. Errors there are swallowed, so nothing is posted.
 */
package com.almevan.app;

import android.content.SharedPreferences;
import android.os.Handler;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StartupTask implements Runnable {

    public final int taskType;
    public final MainActivity activity;

    public StartupTask(MainActivity mainActivity, int i) {
        this.taskType = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        int i = this.taskType;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                Handler handler = mainActivity.mainHandler;
                try {
                    // When loadPinnedNotice returns true, no request is made.
                    if (!MainActivity.loadPinnedNotice(mainActivity)) {
                        JSONArray optJSONArray = ApiClient.getInstance(mainActivity).get("/api/announcements?limit=1", null).optJSONArray("list");
                        // An empty or missing list posts TaskRunnable with code 20. If the list's
                        // first item is not an object, nothing is posted.
                        if (optJSONArray != null && optJSONArray.length() != 0) {
                            JSONObject optJSONObject = optJSONArray.optJSONObject(0);
                            if (optJSONObject != null) {
                                handler.post(new UiTask(this, optJSONObject, 0));
                            }
                        } else {
                            handler.post(new TaskRunnable(20, this));
                        }
                    }
                } catch (Exception unused) {
                }
                break;
            case 1:
                try {
                    SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("almevan_presence", 0);
                    String string = sharedPreferences.getString("client_id", "");
                    // A stored id shorter than 8 characters, including the empty default, is
                    // replaced and saved. The replacement is a random UUID with its hyphens
                    // removed, 32 hex characters, so later pings reuse it.
                    if (string.length() < 8) {
                        string = UUID.randomUUID().toString().replace("-", "");
                        sharedPreferences.edit().putString("client_id", string).apply();
                    }
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("client_id", string);
                    try {
                        // community_id is added only when the stored user JSON holds a positive
                        // value. Unreadable user JSON is ignored and the ping is still sent.
                        int optInt = new JSONObject(AppUtil.getUserJson(mainActivity)).optInt("community_id", 0);
                        if (optInt > 0) {
                            jSONObject.put("community_id", optInt);
                        }
                    } catch (Exception unused2) {
                    }
                    JSONObject post = ApiClient.getInstance(mainActivity).post("/api/presence/ping", jSONObject);
                    int optInt2 = post.optInt("community_online", 0);
                    // The community count is preferred, and zero or a missing value falls back to
                    // online. For example, community_online 0 with online 35 reports 35, which is
                    // posted through ActivityActionTask with code 12.
                    int optInt3 = optInt2 > 0 ? optInt2 : post.optInt("online", 0);
                    mainActivity.mainHandler.post(new ActivityActionTask(optInt3, 12, this));
                } catch (Exception unused3) {
                }
                break;
            case 2:
                // A finishing activity only clears pollScheduled and skips the refresh.
                if (mainActivity.isFinishing()) {
                    mainActivity.pollScheduled = false;
                } else {
                    mainActivity.refreshOnlineCount();
                }
                break;
            default:
                try {
                    JSONObject jSONObject2 = null;
                    // /api/auth/me is called only when a token is stored. Its failure ends the
                    // sync without changing the saved session or the UI.
                    if (AppUtil.getToken(mainActivity) != null) {
                        try {
                            jSONObject2 = ApiClient.getInstance(mainActivity).get("/api/auth/me", null);
                        } catch (Exception unused4) {
                            return;
                        }
                    }
                    try {
                        // The community is taken from the /api/auth/me response if it has one.
                        // Otherwise the first entry of /api/communities is used, and a failure of
                        // that request is ignored.
                        JSONObject optJSONObject2 = jSONObject2 != null ? jSONObject2.optJSONObject("community") : null;
                        if (optJSONObject2 == null) {
                            try {
                                JSONArray optJSONArray2 = ApiClient.getInstance(mainActivity).get("/api/communities", null).optJSONArray("list");
                                if (optJSONArray2 != null && optJSONArray2.length() > 0) {
                                    optJSONObject2 = optJSONArray2.optJSONObject(0);
                                }
                            } catch (Exception unused5) {
                            }
                        }
                        // The token is read again here. optJSONObject3 repeats the /api/auth/me
                        // lookup without the list fallback, so a signed-in user never gets the
                        // public list's first community saved.
                        boolean z = AppUtil.getToken(mainActivity) != null;
                        JSONObject optJSONObject3 = jSONObject2 != null ? jSONObject2.optJSONObject("community") : null;
                        if (z) {
                            // A signed-in user with no community id above 0 has community and
                            // community_id removed from the stored user, and the session is saved
                            // again with the same token.
                            if (optJSONObject3 == null || optJSONObject3.optInt("id", 0) <= 0) {
                                try {
                                    JSONObject jSONObject3 = new JSONObject(AppUtil.getUserJson(mainActivity));
                                    jSONObject3.remove("community");
                                    jSONObject3.remove("community_id");
                                    String token = AppUtil.getToken(mainActivity);
                                    if (token != null) {
                                        AppUtil.saveSession(mainActivity, token, jSONObject3.toString());
                                    }
                                } catch (Exception unused6) {
                                }
                            } else {
                                AppUtil.saveCommunity(mainActivity, optJSONObject3);
                            }
                        } else if (optJSONObject2 != null) {
                            AppUtil.saveCommunity(mainActivity, optJSONObject2);
                        }
                        // z2 is true unless the user is signed in with a community id above 0. The
                        // second flag is true unless realname_status is exactly "approved", which
                        // includes being signed out. For example, signed in with id 5 and status
                        // "pending" gives false and true.
                        boolean z2 = !z || optJSONObject3 == null || optJSONObject3.optInt("id", 0) <= 0;
                        JSONObject userObject = jSONObject2 != null ? jSONObject2.optJSONObject("user") : null;
                        String optString = userObject != null ? userObject.optString("realname_status", "") : "";
                        mainActivity.mainHandler.post(new UiUpdateTask2(this, z2, !"approved".equals(optString), 0));
                    } catch (Exception unused7) {
                    }
                } catch (Exception unused8) {
                }
                break;
        }
    }
}
