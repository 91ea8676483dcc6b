package com.almevan.app;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Mode 0 sorts rider JSON objects by ascending distance. Other modes sort u.q_2 entries.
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
                u.q_2 left = (u.q_2) a;
                u.q_2 right = (u.q_2) b;
                RecyclerView leftView = left.d;
                int pin = (leftView == null ? 1 : 0) - (right.d == null ? 1 : 0);
                // Entries without a RecyclerView sort last
                if (pin != 0) {
                    return leftView == null ? 1 : -1;
                }
                // Within the same flag, a larger b comes first, so 5 sorts before 3. Equal b falls
                // back to ascending c.
                if (left.a == right.a) {
                    int days = right.b - left.b;
                    if (days != 0) return days;
                    return left.c - right.c;
                }
                // Entries with the flag set come first
                return left.a ? -1 : 1;
        }
    }
}
