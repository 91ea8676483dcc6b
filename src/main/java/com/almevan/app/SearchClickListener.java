/*
 * Routes taps on the search screen by mode: close it, clear the query, run the search, or wipe the
 * stored history for any mode above 2.
 */
package com.almevan.app;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class SearchClickListener implements View.OnClickListener {
    public final int mode;
    public final SearchActivity activity;

    public SearchClickListener(SearchActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        SearchActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                activity.finish();
                break;
            case 1:
                activity.searchInput.setText("");
                activity.resultSection.setVisibility(View.GONE);
                // Clearing the query takes the screen from the results back to the history list.
                activity.historySection.setVisibility(View.VISIBLE);
                try {
                    InputMethodManager manager = (InputMethodManager) activity.getSystemService("input_method");
                    // Hides the keyboard on a best-effort basis, and failures are ignored.
                    if (manager != null) manager.hideSoftInputFromWindow(activity.searchInput.getWindowToken(), 0);
                } catch (Exception ignored) {}
                // The task is posted so SearchTask mode 2 runs on a later main-thread pass, after
                // these visibility changes.
                activity.scrollView.post(new SearchTask(activity, 2));
                break;
            case 2:
                SearchActivity.doSearch(activity);
                break;
            default:
                // Removes only the history key from the almevan_native preferences, then redraws
                // the now empty history.
                activity.getSharedPreferences("almevan_native", 0).edit().remove("almevan_search_history").apply();
                activity.renderHistory();
                Toast.makeText(activity, "搜索历史已清空", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
