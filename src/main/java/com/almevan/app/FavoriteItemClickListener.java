/*
 * Handles taps on a favorites entry. Mode 0 opens PublishActivity to edit it, passing edit_id and
 * type, which defaults to "sale". Any other mode opens DetailActivity with the id and title
 * through a scale animation, and only when id is positive; otherwise the tap does nothing.
 */
package com.almevan.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

public class FavoriteItemClickListener implements View.OnClickListener {
    public final int mode;
    public final FavoritesActivity activity;
    public final int id;
    public final JSONObject item;
    public FavoriteItemClickListener(FavoritesActivity activity, int id, JSONObject item, int mode) { this.mode = mode; this.activity = activity; this.id = id; this.item = item; }
    @Override public final void onClick(View v) {
        switch (mode) {
            case 0 -> { Context cx = activity; Intent i = new Intent(cx, PublishActivity.class); i.putExtra("edit_id", id); i.putExtra("type", item.optString("type", "sale")); cx.startActivity(i); }
            default -> { if (id > 0) { FavoritesActivity cx2 = activity; Intent i2 = new Intent(cx2, DetailActivity.class); i2.putExtra("id", id); i2.putExtra("title", item.optString("title", "")); AppUtil.startWithScaleAnimation(cx2, i2, v); } }
        }
    }
}
