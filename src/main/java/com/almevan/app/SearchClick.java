package com.almevan.app;

/** The search screen's buttons under the name the screen uses: 0 back, 1 clear input, 2 search, 3 clear history. */
public final class SearchClick extends SearchClickListener {

    public SearchClick(SearchActivity activity, int mode) {
        super(activity, mode);
    }
}
