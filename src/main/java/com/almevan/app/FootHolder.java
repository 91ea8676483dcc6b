package com.almevan.app;

import android.view.View;

import recycler.BaseViewHolder;

/** Holder for the home feed's full-width rows (footer, end and state rows), built around a view. */
public final class FootHolder extends BaseViewHolder {

    public FootHolder(View view) {
        super(view);
    }
}
