/*
 * Routes taps on the community picker by kind. Kind 0 closes it, 1 opens the missing-community
 * form with the default city, 2 locates nearby, 3 searches from page 1, 4 clears the results, and
 * any other kind asks for the next page. Kinds 3 and 4 also hide the soft keyboard.
 */
package com.almevan.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class CommunityClickListener2 implements View.OnClickListener {
    public final int kind;
    public final CommunityActivity activity;

    public CommunityClickListener2(CommunityActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                activity.finish();
                return;
            case 1: {
                Intent intent = new Intent(activity, MissingCommunityActivity.class);
                intent.putExtra("city", activity.defaultCity);
                activity.startActivity(intent);
                return;
            }
            case 2: {
                activity.locateNearby();
                return;
            }
            case 3:
                // The trimmed text is stored in activity.query before the empty check, so an empty
                // submit still overwrites the previous query.
                activity.query = activity.searchInput.getText().toString().trim();
                try {
                    // Hiding the keyboard sits inside try, so a failure there does not stop the
                    // check and search that follow.
                    InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (manager != null && activity.searchInput != null) {
                        manager.hideSoftInputFromWindow(activity.searchInput.getWindowToken(), 0);
                    }
                } catch (Exception ignored) {
                }
                if (activity.query.length() == 0) {
                    AppUtil.showToast(activity, "先输入小区名称，比如「金城花园」");
                } else {
                    CommunityActivity.startSearch(activity, 1);
                }
                return;
            case 4:
                // Only the results and their views are cleared; query and page keep their values.
                activity.results.clear();
                if (activity.resultContainer != null) {
                    activity.resultContainer.removeAllViews();
                }
                if (activity.resultsFooter != null) {
                    activity.resultsFooter.setVisibility(View.GONE);
                }
                if (activity.loadMoreButton != null) {
                    activity.loadMoreButton.setVisibility(View.GONE);
                }
                try {
                    InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (manager != null && activity.searchInput != null) {
                        manager.hideSoftInputFromWindow(activity.searchInput.getWindowToken(), 0);
                    }
                } catch (Exception ignored) {
                }
                return;
            default:
                // Continues from the current page, so page 2 requests page 3.
                CommunityActivity.startSearch(activity, activity.page + 1);
        }
    }
}
