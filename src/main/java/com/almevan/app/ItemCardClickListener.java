package com.almevan.app;

import org.json.JSONObject;

/**
 * The name the favorites cards use for FavoriteItemClickListener: mode 0 edits the item, any other
 * mode opens its detail page.
 */
public final class ItemCardClickListener extends FavoriteItemClickListener {
    public ItemCardClickListener(FavoritesActivity activity, int id, JSONObject item, int mode) {
        super(activity, id, item, mode);
    }
}
