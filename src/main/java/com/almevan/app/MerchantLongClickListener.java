/*
 * Removes one proof photo from the merchant screen when its thumbnail is long-pressed, then
 * redraws the grid. Returning true consumes the press, so no click fires after it.
 */
package com.almevan.app;

import android.view.View;

public final class MerchantLongClickListener implements View.OnLongClickListener {

    public final MerchantActivity activity;
    public final int target;

    public MerchantLongClickListener(MerchantActivity activity, int target) {
        this.activity = activity;
        this.target = target;
    }

    @Override public final boolean onLongClick(View clicked) {
        activity.photoPaths.remove(target);
        activity.refreshPhotoGrid();
        return true;
    }

}
