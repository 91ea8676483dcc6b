package com.almevan.app;

import android.view.View;

/**
 * Holder for one grid cell; ImageGridAdapter builds it around a bare ImageView.
 */
public final class GridImageHolder extends u.d1 {

    public GridImageHolder(View view) {
        super(view);
    }
}
