/*
 * Acts on one pending photo of the publish screen. Action 0 moves it to the front of the photo
 * list, which the toast calls the main image, and any other action removes it; both then redraw
 * the grid.
 */
package com.almevan.app;

import android.view.View;

public final class PublishItemClickListener implements View.OnClickListener {

    private static final int ACTION_MAKE_PRIMARY = 0;

    public final int action;
    public final PublishActivity activity;
    public final PendingImage item;

    public PublishItemClickListener(PublishActivity activity, PendingImage item, int action) {
        this.action = action;
        this.activity = activity;
        this.item = item;
    }

    @Override public final void onClick(View clicked) {
        switch (action) {
            case ACTION_MAKE_PRIMARY:
                // Removing before inserting at index 0 leaves a single copy; an item not in the
                // list still ends up at the front.
                activity.photos.remove(item);
                activity.photos.add(0, item);
                activity.refreshPhotoGrid();
                AppUtil.showToast(activity, "已设为商品主图");
                break;
            default:
                activity.photos.remove(item);
                activity.refreshPhotoGrid();
                break;
        }
    }

}
