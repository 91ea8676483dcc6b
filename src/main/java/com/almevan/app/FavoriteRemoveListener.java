/*
 * Handles the confirm button for removing a favourite. It passes the favourite id and key to
 * FavoritesTask mode 0, which runs on a new thread so the network work stays off the UI thread.
 */
package com.almevan.app;

import android.content.DialogInterface;

public final class FavoriteRemoveListener implements DialogInterface.OnClickListener {

    public final FavoritesActivity activity;
    public final int favoriteId;
    public final String key;

    public FavoriteRemoveListener(int favoriteId, FavoritesActivity activity, String key) {
        this.activity = activity;
        this.favoriteId = favoriteId;
        this.key = key;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // 确认后在后台线程执行 FavoritesTask
        new Thread(new FavoritesTask(activity, key, favoriteId, 0)).start();
    }
}
