package com.almevan.app;

/**
 * The name the favorites header uses for FavoritesClickListener: 1 opens the visibility rules, 2
 * the publish-rules doc, 3 closes the screen.
 */
public final class PageActionClickListener extends FavoritesClickListener {
    public PageActionClickListener(FavoritesActivity activity, int action) {
        super(activity, action);
    }
}
