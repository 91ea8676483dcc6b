/*
 * Spaces the items of the main RecyclerView with 4dp on the left and right and 9dp below each
 * item, with no top offset.
 */
package com.almevan.app;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class MainItemDecoration extends RecyclerView.ItemDecoration {
    public final MainActivity activity;

    public MainItemDecoration(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        // A view with no adapter position, reported as a negative value such as NO_POSITION, gets
        // no spacing at all.
        if (pos < 0) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        // The view type defaults to 0 when there is no adapter, but both branches below set the
        // same offsets, so the view type does not change the spacing.
        int viewType = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemViewType(pos);
        MainActivity activity = this.activity;
        // The dp values are converted through UiHelper.dp on each call, so they follow the
        // activity's display density.
        int side = UiHelper.dp(activity, 4);
        int bottom = UiHelper.dp(activity, 9);
        if (viewType != 0) {
            outRect.set(side, 0, side, bottom);
            return;
        }
        outRect.set(side, 0, side, bottom);
    }
}
