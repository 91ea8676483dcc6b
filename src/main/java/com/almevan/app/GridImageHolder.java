/*
 * Plain holder for the ImageView that ImageGridAdapter creates for each grid cell.
 */
package com.almevan.app;

import android.view.View;

import recycler.BaseViewHolder;

public final class GridImageHolder extends BaseViewHolder {

    public GridImageHolder(View view) {
        super(view);
    }
}
