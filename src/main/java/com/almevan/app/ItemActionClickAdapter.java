package com.almevan.app;

import android.widget.TextView;

import org.json.JSONObject;

/**
 * The name the favorites cards use for FavoritesItemClickListener: same constructors and actions
 * (0 relist, 1/3 take down or put back, 2/5 delete, 4 edit, 6 unlike, other values open the item).
 */
public final class ItemActionClickAdapter extends FavoritesItemClickListener {
    public ItemActionClickAdapter(FavoritesActivity activity, JSONObject item, int mode) {
        super(activity, item, mode);
    }

    public ItemActionClickAdapter(FavoritesActivity activity, JSONObject item, TextView view, int mode) {
        super(activity, item, view, mode);
    }
}
