/*
 * Handles a tap on one screenshot slot of the rider application. Action 0 remembers the slot index
 * and opens an image chooser; any other action clears that slot and re-renders the photos.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

public final class RiderPhotoClickListener implements View.OnClickListener {

    private static final int ACTION_PICK_PHOTO = 0;

    public final int action;
    public final RiderApplyActivity activity;
    public final int index;

    public RiderPhotoClickListener(RiderApplyActivity activity, int index, int action) {
        this.action = action;
        this.activity = activity;
        this.index = index;
    }

    @Override public final void onClick(View clicked) {
        switch (action) {
            case ACTION_PICK_PHOTO:
                // Stored on the activity before launching, because the chooser result is delivered
                // to the activity later, not to this listener.
                activity.pendingPickIndex = index;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                try {
                    activity.startActivityForResult(Intent.createChooser(intent, "选择截图"), 731);
                } catch (Exception ignored) {
                    AppUtil.showToast(activity, "没有可用的图片选择器");
                }
                break;
            default:
                activity.imagePaths[index] = null;
                activity.renderPhotos();
                break;
        }
    }

}
