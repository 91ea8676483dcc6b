/*
 * Fetches one page of search results for a keyword and posts the outcome to the SearchActivity's
 * main handler. On success it posts a ResultRunnable with the list and a has-more flag. On any
 * failure it posts an ActionRunnable4 in mode 22.
 */
package com.almevan.app;

import android.os.Handler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SearchPageTask implements Runnable {
    public final SearchActivity activity;
    public final String keyword;
    public final int page;
    public final String sort;
    public final int pageSize;

    public SearchPageTask(SearchActivity activity, String keyword, int page, String sort, int pageSize) {
        this.activity = activity;
        this.keyword = keyword;
        this.page = page;
        this.sort = sort;
        this.pageSize = pageSize;
    }

    @Override
    public final void run() {
        final String keyword = this.keyword;
        final String sort = this.sort;
        final SearchActivity activity = this.activity;
        final Handler h = activity.mainHandler;
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("keyword", keyword);
            // Every request asks for 30 results.
            params.put("page_size", "30");
            params.put("page", String.valueOf(this.page));
            // An empty sort leaves the parameter out of the request.
            if (sort.length() > 0) params.put("sort", sort);
            JSONObject json = ApiClient.getInstance(activity).get("/api/posts", params);
            final JSONArray list = json.optJSONArray("list");
            // The server's has_more wins when it is present. Otherwise a full page of 30 or more
            // means more results may follow, so 30 items give true and 12 give false.
            final boolean hasMore = json.has("has_more") ? json.optBoolean("has_more", true) : (list != null && list.length() >= 30);
            h.post(new ResultRunnable(this, list, hasMore, 6));
        } catch (Exception exception) {
            h.post(new ActionRunnable4(22, this));
        }
    }
}
