/*
 * Button handler for FreeActivity. Mode 0 closes the screen, mode 1 selects the "all" filter and
 * any other mode selects "free".
 */
package com.almevan.app;

import android.view.View;

/** Back, or switch the filter to "all" or "free" and reload. */
public final class FilterClickListener3 implements View.OnClickListener {
    public final int mode;
    public final FreeActivity activity;

    public FilterClickListener3(FreeActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override public final void onClick(View v) {
        switch (mode) {
            case 0 -> activity.finish();
            case 1 -> {
                FreeActivity me = activity;
                // Tapping the tab that is already selected does nothing, so no redundant reload
                // starts.
                if (!"all".equals(me.filter)) {
                    // The filter is set before updateTabs and loadItems so that both see the new
                    // value.
                    me.filter = "all";
                    me.updateTabs();
                    me.loadItems();
                }
            }
            default -> {
                FreeActivity me = activity;
                if (!"free".equals(me.filter)) {
                    me.filter = "free";
                    me.updateTabs();
                    me.loadItems();
                }
            }
        }
    }
}
