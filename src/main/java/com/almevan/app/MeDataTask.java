/*
 * Runs the blocking requests for the profile screen and posts each result to activity.handler.
 * Mode 0 loads the current user and community, saves the user into the session, and then tries the
 * stats. Mode 1 counts the user's posts and likes and hands the count and any login-expiry error
 * to BackgroundTask2. Any other mode loads agreement, privacy and app config together.
 */
package com.almevan.app;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MeDataTask implements Runnable {
    public final int mode;
    public final MeActivity activity;

    public MeDataTask(MeActivity activity, int index) {
        mode = index;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Shared by both requests in mode 1 so that the first unauthorized error is kept.
        Exception authError = null;
        switch (mode) {
            default:
                Handler ha = activity.handler;
                JSONObject agreement = null, privacy = null, appConfig = null;
                // Each of the three requests fails on its own: a failure leaves that value null
                // while the others still load, and all three are posted even if null.
                try {
                    agreement = ApiClient.getInstance(activity).get("/api/agreement", null);
                } catch (Exception ignored) {
                }
                try {
                    privacy = ApiClient.getInstance(activity).get("/api/privacy", null);
                } catch (Exception ignored) {
                }
                try {
                    appConfig = ApiClient.getInstance(activity).get("/api/app/config", null);
                } catch (Exception ignored) {
                }
                ha.post(new BackgroundTask(this, appConfig, agreement, privacy));
                break;

            case 0: {
                Handler handler = activity.handler;
                try {
                    JSONObject data = ApiClient.getInstance(activity).get("/api/auth/me", null);
                    JSONObject user = data.optJSONObject("user");
                    JSONObject community = data.optJSONObject("community");
                    JSONObject quota = data.optJSONObject("quota");
                    int used = quota == null ? -1 : quota.optInt("used", -1);
                    int limit = quota == null ? -1 : quota.optInt("limit", -1);
                    boolean isRider = user != null && "approved".equals(user.optString("merchant_status", "none"));
                    // The session is only rewritten when the response has a user, and it reuses
                    // the token already stored.
                    if (user != null)
                        AppUtil.saveSession(this.activity, AppUtil.getToken(this.activity), user.toString());
                    // user or community may be null here.
                    handler.post(new MeStatsUpdater(this, user, community));
                } catch (Exception e) {
                    // On failure the stats request is skipped entirely.
                    handler.post(new UiTask(this, e, 6));
                    return;
                }
                // Stats failures are ignored, and nothing is posted unless a stats object came
                // back.
                try {
                    JSONObject statsData = ApiClient.getInstance(this.activity).get("/api/me/stats", null);
                    JSONObject stats = statsData.optJSONObject("stats");
                    if (stats != null) {
                        handler.post(new MeStatsUpdater(this, stats));
                    }
                } catch (Exception ignored) {
                }
                break;
            }
            case 1: {
                // Stays -1 if the request fails, which BackgroundTask2 treats as keeping the old
                // count.
                int goodsNum = -1;
                try {
                    HashMap params1 = new HashMap();
                    params1.put("status", "all");
                    JSONObject postsData = ApiClient.getInstance(this.activity).get("/api/me/posts", params1);
                    int total = postsData.optInt("total", -1);
                    // The count comes from total, else the list length, else 0, and a counts.goods
                    // value overrides it. E.g. no total and 7 listed items gives 7, but counts
                    // {"goods": 4} gives 4.
                    if (total < 0) {
                        JSONArray list = postsData.optJSONArray("list");
                        total = list == null ? 0 : list.length();
                    }
                    goodsNum = total;
                    JSONObject counts = postsData.optJSONObject("counts");
                    if (counts != null) {
                        goodsNum = counts.optInt("goods", goodsNum);
                    }
                } catch (Exception e) {
                    // 只保留登录失效类错误
                    authError = ApiClient.isUnauthorized(e) ? e : null;
                }

                int likesNum = -1;
                try {
                    JSONObject likesData = ApiClient.getInstance(this.activity).get("/api/me/likes", null);
                    int total = likesData.optInt("total", -1);
                    if (total < 0) {
                        JSONArray list = likesData.optJSONArray("list");
                        total = list == null ? 0 : list.length();
                    }
                    likesNum = total;
                } catch (Exception e) {
                    // An unauthorized error from the posts request wins; this one is only kept
                    // when there was none.
                    if (authError == null && ApiClient.isUnauthorized(e)) {
                        authError = e;
                    }
                }

                // The static types MeDataTask and Exception make this resolve to BackgroundTask2's
                // mode-4 constructor, which stores goodsNum as the count.
                this.activity.handler.post(new BackgroundTask2(this, authError, goodsNum, likesNum));
                break;
            }
        }
    }
}
