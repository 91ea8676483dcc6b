/*
 * Click handler for filter chips on FavoritesActivity. It stores its value in tabFilter or
 * categoryFilter, rebuilds the matching bar so the selection shows, then re-renders the list.
 * Every branch rebuilds the bar before it renders.
 */
package com.almevan.app;

import android.view.View;

public final class FilterClickListener implements View.OnClickListener {
    public final int type; // 0 = tab filter, 1 = category filter, otherwise category filter on the tab bar
    public final FavoritesActivity activity;
    public final String value;

    public FilterClickListener(int type, FavoritesActivity activity, String value) {
        this.type = type;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void onClick(View v) {
        // Only type 0 changes tabFilter; type 1 and the default both change categoryFilter but
        // differ in which bar they rebuild and which render method they call.
        switch (this.type) {
            default:
                // For types other than 0 and 1, the category value is stored, but the tab bar is
                // rebuilt and the list is drawn by renderMineItems.
                this.activity.categoryFilter = this.value;
                this.activity.buildTabBar();
                this.activity.renderMineItems();
                break;
            case 1:
                this.activity.categoryFilter = this.value;
                this.activity.buildCategoryBar();
                this.activity.renderByCategory();
                break;
            case 0:
                this.activity.tabFilter = this.value;
                this.activity.buildTabBar();
                this.activity.renderTabContent();
                break;
        }
    }
}
