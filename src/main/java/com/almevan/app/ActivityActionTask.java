package com.almevan.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One action with an int value (an id, a page, a count or an index) for one screen, chosen by
 * kind. Kinds that call the backend run off the main thread and hand their result to the screen's
 * result runnable on the main thread; kinds 1, 12, 19 and 20 are posted to the main thread with a
 * value that is already known. The screen object is readable as activity, target and source.
 */
public class ActivityActionTask implements Runnable {
    public final int value;
    public final int kind;
    public final Object activity;
    public final Object target;
    public final Object source;
    /** The search page this task loads (kind 5). */
    public final int page;

    public ActivityActionTask(int value, int kind, Object activity) {
        this.value = value;
        this.kind = kind;
        this.activity = activity;
        this.target = activity;
        this.source = activity;
        this.page = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Revokes one AI assistant token.
                AiAuthActivity auth = (AiAuthActivity) activity;
                try {
                    ApiClient.getInstance(auth).post("/api/me/mcp/tokens/" + value + "/revoke", new JSONObject());
                    auth.mainHandler.post(new UiTaskRunnable(1, this));
                } catch (Exception e) {
                    auth.mainHandler.post(new SubmitFinishTask(this, e, 4));
                }
                return;
            }
            case 1: {
                // Main thread: every token was revoked; value is how many.
                AiAuthActivity auth = ((McpTokenTask) activity).activity;
                UiHelper.showToast(auth, "已撤销 " + value + " 个授权");
                auth.loadCredentials();
                return;
            }
            case 2: {
                // Deletes one of the user's own board posts.
                BoardActivity board = (BoardActivity) activity;
                try {
                    ApiClient.getInstance(board).delete("/api/board/" + value);
                    board.mainHandler.post(new UiTaskRunnable(6, this));
                } catch (Exception e) {
                    board.mainHandler.post(new SubmitFinishTask(this, e, 13));
                }
                return;
            }
            case 4: {
                // Opens (or creates) the conversation with a board post's author.
                BoardDetailActivity detail = (BoardDetailActivity) activity;
                try {
                    JSONObject body = new JSONObject();
                    body.put("user_id", value);
                    openConversation(detail, ApiClient.getInstance(detail).post("/api/chat/conversations", body));
                } catch (Exception e) {
                    detail.mainHandler.post(new SubmitFinishTask(this, e, 21));
                }
                return;
            }
            case 5: {
                // Loads one page of community search results for the current query.
                CommunityActivity community = (CommunityActivity) activity;
                try {
                    String url = "/api/community-search?q=" + URLEncoder.encode(community.query, "UTF-8")
                            + "&limit=20&page=" + page;
                    JSONObject result = ApiClient.getInstance(community).get(url, null);
                    JSONArray list = result.optJSONArray("list");
                    // The match count: once this many results are shown, "load more" hides.
                    int total = result.optInt("total", list == null ? 0 : list.length());
                    community.runOnUiThread(new CommunitySearchResultsUpdater(this, total,
                            result.optBoolean("out_of_scope", false), result.optJSONObject("quota"), list));
                } catch (Exception e) {
                    // SEARCH_LIMIT means today's search quota is used up.
                    boolean exhausted = e instanceof ApiException && "SEARCH_LIMIT".equals(((ApiException) e).errorCode);
                    community.searching = false;
                    community.runOnUiThread(new ResultRunnable(this, e, exhausted, 1));
                }
                return;
            }
            case 7: {
                // Opens (or creates) the conversation with a post's author about that post.
                DetailActivity detail = (DetailActivity) activity;
                try {
                    JSONObject body = new JSONObject();
                    body.put("user_id", value);
                    if (detail.postId > 0) {
                        body.put("post_id", detail.postId);
                    }
                    openConversation(detail, ApiClient.getInstance(detail).post("/api/chat/conversations", body));
                } catch (Exception e) {
                    detail.handler.post(new MainThreadTask(this, e, 16));
                }
                return;
            }
            case 11: {
                // Help screen header: how many neighbours of the community are online now.
                final HelpActivity host = (HelpActivity) activity;
                try {
                    final int online = pingPresence(host, value);
                    host.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (host.statsView != null) {
                                host.statsView.setText("注册 " + host.loadCounter + " · 在线 " + online);
                            }
                        }
                    });
                } catch (Exception ignored) {
                    // The header keeps its last count.
                }
                return;
            }
            case 12: {
                // Main thread: the home search bar's online count.
                MainActivity main = ((StartupTask) activity).activity;
                if (main.onlineText != null) {
                    main.onlineText.setText("在线 " + value);
                }
                return;
            }
            case 13: {
                // Joins a market event, or leaves it when already joined.
                MarketActivity market = (MarketActivity) activity;
                try {
                    JSONObject result = ApiClient.getInstance(market).post("/api/market/events/" + value + "/signup", new JSONObject());
                    market.handler.post(new NicknameSubmitTask(this, result, 4));
                } catch (Exception e) {
                    market.handler.post(new NicknameSubmitTask(this, e, 5));
                }
                return;
            }
            case 14: {
                // Deletes a conversation from the message list.
                MessagesActivity messages = (MessagesActivity) activity;
                try {
                    ApiClient.getInstance(messages).delete("/api/chat/conversations/" + value);
                    messages.mainHandler.post(new TaskRunnable(25, this));
                } catch (Exception e) {
                    messages.mainHandler.post(new NicknameSubmitTask(this, e, 14));
                }
                return;
            }
            case 16: {
                // Loads the pickup riders near the picked community (value), or near the user when
                // value is 0. A picked directory entry is not a verified community.
                PickupRidersActivity pickup = (PickupRidersActivity) activity;
                try {
                    HashMap map = new HashMap();
                    if (value > 0) map.put("community_id", String.valueOf(value));
                    if (pickup.searchDone) map.put("directory", "1");
                    JSONObject result = ApiClient.getInstance(pickup).get("/api/pickup/riders", map);
                    pickup.uiHandler.post(new ProfileUpdateTask(this, result, 2));
                } catch (Exception e) {
                    pickup.uiHandler.post(new ProfileUpdateTask(this, e, 3));
                }
                return;
            }
            case 17: {
                // Cancels one of the user's pending pin requests.
                PinActivity pin = (PinActivity) activity;
                try {
                    JSONObject result = ApiClient.getInstance(pin).post("/api/pin/requests/" + value + "/cancel", new JSONObject());
                    pin.mainHandler.post(new ProfileUpdateTask(this, result, 10));
                } catch (Exception e) {
                    pin.mainHandler.post(new ProfileUpdateTask(this, e, 11));
                }
                return;
            }
            case 19: {
                // Main thread: how many posts there are in all, shown beside the search title.
                SearchActivity search = ((SearchTask) activity).activity;
                if (value >= 0 && search.resultCount != null) {
                    search.resultCount.setText("共 " + value + " 件");
                    search.resultCount.setVisibility(android.view.View.VISIBLE);
                }
                return;
            }
            default: {
                // Kind 20, main thread: the trend chart point that was snapped to becomes selected.
                TrendChartView chart = (TrendChartView) activity;
                chart.selectedIndex = value;
                chart.invalidate();
                return;
            }
        }
    }

    /**
     * Reads the conversation id from the reply and opens ChatActivity for it on the main thread.
     */
    private static void openConversation(final Activity screen, JSONObject reply) throws Exception {
        JSONObject conversation = reply.optJSONObject("conversation");
        final int id = conversation != null ? conversation.optInt("id", 0) : reply.optInt("id", 0);
        if (id <= 0) throw new Exception("会话创建失败");
        screen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(screen, ChatActivity.class);
                intent.putExtra("id", id);
                screen.startActivity(intent);
            }
        });
    }

    /**
     * Pings presence for the community, as the home screen does, and returns the community's
     * online count, or the global one when the community has none.
     */
    private static int pingPresence(Activity screen, int communityId) throws Exception {
        SharedPreferences prefs = screen.getSharedPreferences("almevan_presence", 0);
        String clientId = prefs.getString("client_id", "");
        if (clientId.length() < 8) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("client_id", clientId).apply();
        }
        JSONObject body = new JSONObject();
        body.put("client_id", clientId);
        body.put("community_id", communityId);
        JSONObject reply = ApiClient.getInstance(screen).post("/api/presence/ping", body);
        int communityOnline = reply.optInt("community_online", 0);
        return communityOnline > 0 ? communityOnline : reply.optInt("online", 0);
    }
}
