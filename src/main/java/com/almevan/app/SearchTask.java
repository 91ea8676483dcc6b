/*
 * Performs one of four actions on a single SearchActivity, chosen by type. Type 0 checks the
 * search box before searching, types 1 and 2 scroll the results back to the top, and any other
 * type asks the server for the total post count.
 */
package com.almevan.app;

import android.widget.Toast;

import java.util.HashMap;

public final class SearchTask implements Runnable {
    public final SearchActivity activity;
    public final int type;

    public SearchTask(SearchActivity searchActivity, int i) {
        this.type = i;
        this.activity = searchActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                SearchActivity searchActivity = this.activity;
                // The input is trimmed and a null text counts as empty, so input made only of
                // spaces shows a toast instead of starting a search.
                if ((searchActivity.searchInput.getText() != null ? searchActivity.searchInput.getText().toString().trim() : "").length() > 0) {
                    SearchActivity.doSearch(searchActivity);
                } else {
                    Toast.makeText(searchActivity, "请输入关键词", Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                this.activity.scrollView.scrollTo(0, 0);
                break;
            case 2:
                this.activity.scrollView.scrollTo(0, 0);
                break;
            default:
                SearchActivity searchActivity2 = this.activity;
                try {
                    HashMap map = new HashMap();
                    map.put("page", "1");
                    // A page size of 1 keeps the response small because only "total" is read. A
                    // missing total becomes -1 before it is posted as ActivityActionTask 19.
                    map.put("page_size", "1");
                    searchActivity2.mainHandler.post(new ActivityActionTask(ApiClient.getInstance(searchActivity2).get("/api/posts", map).optInt("total", -1), 19, this));
                } catch (Exception unused) {
                }
                break;
        }
    }
}
