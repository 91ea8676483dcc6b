/*
 * Background loader for the help screen, with the job chosen by mode. Mode 0 counts recent posts.
 * Mode 1 works out the user's community and verification status, then looks for pinned content.
 * Any other mode fetches up to five board messages. Every mode swallows network and JSON errors
 * and always posts exactly one result runnable to activity.mainHandler. Mode 1 stores the
 * community id in activity.scrollPosition, and the board load reads it back from there, so the
 * board is filtered by community only after mode 1 has stored a positive id.
 */
package com.almevan.app;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HelpDataLoader implements Runnable {
    public final int mode;
    public final HelpActivity activity;

    public HelpDataLoader(HelpActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                HelpActivity activity = this.activity;
                // 获取发帖小区 ID
                int communityId = 0;
                // The array wrapper lets the posted runnable read the count. The -1 survives any
                // failure, which keeps it distinct from a real total of 0 (the optInt default when
                // "total" is missing).
                int[] total = {-1};
                try {
                    // If the user JSON is missing or cannot be parsed, communityId stays 0 and the
                    // community filter below is dropped.
                    JSONObject user = new JSONObject(AppUtil.getUserJson(activity));
                    communityId = user.optInt("community_id", 0);
                } catch (Exception ignored) { }
                try {
                    // page_size=1 because only the response's total field is used, not the posts
                    // themselves.
                    String url = communityId > 0
                            ? "/api/posts?page=1&page_size=1&sort=new&community_id=" + communityId
                            : "/api/posts?page=1&page_size=1&sort=new";
                    JSONObject result = ApiClient.getInstance(activity).get(url, null);
                    total[0] = result.optInt("total", 0);
                } catch (Exception ignored) { }
                // 主线程更新 UI
                activity.mainHandler.post(new MainThreadTask2(this, total, 16));
            }
            break;
            case 1: {
                HelpActivity activity = this.activity;
                boolean loggedIn = false;
                boolean isVerified = false;
                JSONObject defaultCommunity = null;
                int communityId = 0;
                JSONObject pinAdapter = null;
                JSONObject pinItem = null;
                JSONObject pinPost = null;

                try {
                    // With no token the user is treated as logged out. The /api/auth/me call is
                    // skipped and the user counts as unverified.
                    loggedIn = AppUtil.getToken(activity) != null;
                    if (!loggedIn) {
                        isVerified = false;
                        defaultCommunity = null;
                    } else {
                        ApiClient ac = ApiClient.getInstance(activity);
                        JSONObject meResult = ac.get("/api/auth/me", null);
                        // verified_community takes precedence over community when the response has
                        // both.
                        defaultCommunity = meResult.optJSONObject("verified_community");
                        if (defaultCommunity == null) {
                            defaultCommunity = meResult.optJSONObject("community");
                        }
                        JSONObject userObj = meResult.optJSONObject("user");
                        // Verified if either the top-level flag or the nested user flag is true.
                        // Otherwise a community_status of "approved" also counts; it is read from
                        // user when present, else from the top level.
                        boolean verified = meResult.optBoolean("community_verified", false)
                                || (userObj != null && userObj.optBoolean("community_verified", false));
                        if (!verified) {
                            String status = userObj != null
                                    ? userObj.optString("community_status", "")
                                    : meResult.optString("community_status", "");
                            verified = "approved".equals(status);
                        }
                        isVerified = verified;
                        // 未命中时走 /api/me/community-status
                        if (isVerified && defaultCommunity == null) {
                            JSONObject statusResult = ac.get("/api/me/community-status", null);
                            JSONObject community = statusResult.optJSONObject("community");
                            if (community != null) {
                                defaultCommunity = community;
                            }
                        }
                    }
                } catch (Exception ignored) {
                }

                // A community of {"id": 42} gives 42. No community, or one without an id, gives 0,
                // which means unscoped queries below.
                communityId = defaultCommunity == null ? 0 : defaultCommunity.optInt("id", 0);
                // Saved on the activity so the default mode can filter the board by it later.
                activity.scrollPosition = communityId;
                // Unverified users get no pin lookup at all. TaskRunnable 10 is posted instead,
                // and HelpDataUpdater is not posted.
                if (!isVerified) {
                    activity.mainHandler.post(new TaskRunnable(10, this));
                } else {
                    // 帖子置顶
                    try {
                        // First tier is the first pinned post for the help position. A hit here
                        // skips both later tiers.
                        HashMap<String, String> params = new HashMap<>();
                        params.put("pinned", "1");
                        params.put("pin_position", "help");
                        params.put("page_size", "1");
                        if (communityId > 0) params.put("community_id", String.valueOf(communityId));
                        org.json.JSONObject pinResult = ApiClient.getInstance(activity).get("/api/posts", params);
                        org.json.JSONArray pinList = pinResult.optJSONArray("list");
                        if (pinList != null && pinList.length() > 0) {
                            pinAdapter = pinList.optJSONObject(0);
                        }
                    } catch (Exception ignored) { }

                    // 留言板置顶
                    if (pinAdapter == null) {
                        // Runs only when no pinned post was found. It scans up to five recent
                        // messages and keeps the first whose is_pinned is true.
                        try {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("page_size", "5");
                            if (communityId > 0) params.put("community_id", String.valueOf(communityId));
                            org.json.JSONObject boardResult = ApiClient.getInstance(activity).get("/api/board", params);
                            org.json.JSONArray boardList = boardResult.optJSONArray("list");
                            if (boardList != null) {
                                for (int j = 0; j < boardList.length(); j++) {
                                    org.json.JSONObject m = boardList.optJSONObject(j);
                                    if (m != null && m.optBoolean("is_pinned", false)) { pinItem = m; break; }
                                }
                            }
                        } catch (Exception ignored) { }
                    }

                    // 文本置顶
                    if (pinAdapter == null) {
                        // Gated only on pinAdapter, so it also runs when a pinned board message
                        // was found; pinItem and pinPost can both end up set.
                        try {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("position", "help");
                            if (communityId > 0) params.put("community_id", String.valueOf(communityId));
                            org.json.JSONObject pinState = ApiClient.getInstance(activity).get("/api/pin/current", params);
                            org.json.JSONObject pinObj = pinState.optJSONObject("pin");
                            // A pin counts only if its title is non-blank after trimming.
                            if (pinObj != null && pinObj.optString("title", "").trim().length() > 0) {
                                pinPost = pinObj;
                                // 提取审核时间
                                try {
                                    String ra = pinObj.optString("reviewed_at", "");
                                    // The length check makes substring(5, 16) in range. For a
                                    // value shaped YYYY-MM-DD HH:MM… this drops the year and keeps
                                    // MM-DD HH:MM.
                                    if (ra.length() >= 16) activity.lastAddress = ra.substring(5, 16);
                                } catch (Exception ignored3) { }
                            }
                        } catch (Exception ignored2) { }
                    }

                    // Copied into final locals for the runnable. HelpDataUpdater receives the
                    // result of all three tiers, and any of them may be null.
                    final boolean fv = isVerified;
                    final JSONObject fc = defaultCommunity;
                    final JSONObject fp = pinAdapter;
                    final JSONObject fi = pinItem;
                    final JSONObject fpin = pinPost;
                    activity.mainHandler.post(new HelpDataUpdater(this, fv, fc, fp, fi, fpin));
                }
                break;
            }
            default: {
                HelpActivity activity = this.activity;
                org.json.JSONArray list = null;
                int total = 0;
                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("page_size", "5");
                    // Reads the community id saved by mode 1. A value of 0 or less fetches the
                    // board without a community filter.
                    int pos = activity.scrollPosition;
                    if (pos > 0) {
                        params.put("community_id", String.valueOf(pos));
                    }
                    JSONObject result = ApiClient.getInstance(activity).get("/api/board", params);
                    list = result.optJSONArray("list");
                    // When total is absent, the list length stands in for it. With no list either,
                    // total is 0.
                    total = result.optInt("total", list == null ? 0 : list.length());
                } catch (Exception ignored) { }
                // list may be null after a failure; BackgroundTask2 is posted regardless.
                activity.mainHandler.post(new BackgroundTask2(this, list, total, 3));
            }
        }
    }
}
