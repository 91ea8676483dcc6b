/*
 * Applies a chosen rider suggestion on the pickup riders screen. It records the name as the query,
 * swaps the text input bar for the collapsed search bar showing that name, hides the keyboard and
 * the status text, and reloads riders for the given position.
 */
package com.almevan.app;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class RiderSelectListener implements View.OnClickListener {

    public final PickupRidersActivity activity;
    public final int position;
    public final String name;
    public final boolean isComplete;

    public RiderSelectListener(PickupRidersActivity activity, int position, String name, boolean isComplete) {
        this.activity = activity;
        this.position = position;
        this.name = name;
        this.isComplete = isComplete;
    }

    @Override
    public final void onClick(View v) {
        activity.query = name;
        activity.searchDone = isComplete;
        // A complete suggestion resets the count to 0; otherwise the count takes the position,
        // which loadRiders also receives below.
        activity.resultCount = isComplete ? 0 : position;
        activity.pendingSearch = true;
        activity.searchEdit.setText("");
        activity.resultsLayout.removeAllViews();
        activity.searchInputBar.setVisibility(View.GONE);
        activity.searchBar.setVisibility(View.VISIBLE);
        try {
            // The system service may be missing or the call may throw; either case is ignored, and
            // the rest of the update still runs.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(activity.searchEdit.getWindowToken(), 0);
        } catch (Exception ignored) { }
        if (activity.searchLabel != null) {
            activity.searchLabel.setText(name);
            activity.searchLabel.setTextColor(0xFF45455B);
        }
        if (activity.searchArrow != null) activity.searchArrow.setVisibility(View.GONE);
        if (activity.clearSearchButton != null) activity.clearSearchButton.setVisibility(View.VISIBLE);
        activity.statusText.setVisibility(View.GONE);
        activity.loadRiders(position);
    }

}
