package com.almevan.app;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Mode 0 sorts rider JSON objects by ascending distance. Other modes sort u.PrefetchTask entries.
 */
public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (mode) {
            case 0:
                double da = PickupRidersActivity.distanceOf((JSONObject) a);
                double db = PickupRidersActivity.distanceOf((JSONObject) b);
                return Double.compare(da, db);
            default:
                u.PrefetchTask left = (u.PrefetchTask) a;
                u.PrefetchTask right = (u.PrefetchTask) b;
                RecyclerView leftView = left.view;
                int pin = (leftView == null ? 1 : 0) - (right.view == null ? 1 : 0);
                // Entries without a RecyclerView sort last
                if (pin != 0) {
                    return leftView == null ? 1 : -1;
                }
                // Within the same flag, a larger viewVelocity comes first, so 5 sorts before 3. Equal
                // viewVelocity falls back to ascending distanceToItem.
                if (left.immediate == right.immediate) {
                    int velocityDiff = right.viewVelocity - left.viewVelocity;
                    if (velocityDiff != 0) return velocityDiff;
                    return left.distanceToItem - right.distanceToItem;
                }
                // Entries with the flag set come first
                return left.immediate ? -1 : 1;
        }
    }
}
