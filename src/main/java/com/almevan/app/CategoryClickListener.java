/*
 * Handles taps on provider categories. Mode 0 opens a new ProvidersActivity for the tapped key,
 * passing a display name looked up in the activity's categories list. Any other mode switches the
 * current screen's filter to that key and reloads.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

public final class CategoryClickListener implements View.OnClickListener {
    public final ProvidersActivity activity;
    public final String key;
    public final int mode;

    public CategoryClickListener(ProvidersActivity activity, String key, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                ProvidersActivity activity = this.activity;
                Intent intent = new Intent(activity, ProvidersActivity.class);
                intent.putExtra("category_key", key);
                // If no entry in categories matches, the name falls back to the key itself, or to
                // an empty string when the key is null.
                String categoryName = key != null ? key : "";
                ArrayList<String[]> categories = activity.categories;
                int i = 0;
                int size = categories.size();
                while (true) {
                    if (i >= size) {
                        break;
                    }
                    String[] category = categories.get(i);
                    i++;
                    // Each entry holds the key at index 0 and its display name at index 1, and the
                    // first match wins.
                    if (category[0].equals(key)) {
                        categoryName = category[1];
                        break;
                    }
                }
                intent.putExtra("category_name", categoryName);
                activity.startActivity(intent);
                return;
            }
            default: {
                ProvidersActivity activity = this.activity;
                // The key must be non-null in this mode. Tapping the filter that is already
                // selected does nothing, so no reload starts.
                if (!key.equals(activity.selectedFilter)) {
                    activity.selectedFilter = key;
                    activity.renderFilters();
                    ProvidersActivity.loadProviders(activity);
                }
                return;
            }
        }
    }
}
