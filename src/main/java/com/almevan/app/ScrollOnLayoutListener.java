/*
 * One-shot layout listener that scrolls a screen's ScrollView once layout has run and then
 * unregisters itself. Mode 0 scrolls a BoardDetailActivity to the top, mode 1 scrolls a
 * ChatActivity to the bottom and other modes scroll a GroupActivity to the bottom.
 */
package com.almevan.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/** Scrolls the activity's ScrollView once layout is done, then removes itself. */
public final class ScrollOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int mode;
    /**
     * Cast per mode, so it must be the activity type that its mode expects.
     */
    public final Activity activity;

    public ScrollOnLayoutListener(Activity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override public final void onGlobalLayout() {
        switch (mode) {
            case 0 -> {
                BoardDetailActivity a = (BoardDetailActivity) activity;
                // While the scroll view is null, the listener stays registered and runs again on
                // the next layout pass.
                if (a.scrollView != null) {
                    a.scrollView.fullScroll(View.FOCUS_UP);
                    // The observer is fetched fresh and checked with isAlive, because calling a
                    // dead observer throws IllegalStateException.
                    ViewTreeObserver vto = a.scrollView.getViewTreeObserver();
                    if (vto != null && vto.isAlive())
                        vto.removeOnGlobalLayoutListener(this);
                }
            }
            case 1 -> {
                ChatActivity a = (ChatActivity) activity;
                if (a.scrollView != null) {
                    a.scrollView.fullScroll(View.FOCUS_DOWN);
                    ViewTreeObserver vto = a.scrollView.getViewTreeObserver();
                    if (vto != null && vto.isAlive())
                        vto.removeOnGlobalLayoutListener(this);
                }
            }
            default -> {
                GroupActivity a = (GroupActivity) activity;
                if (a.scrollView != null) {
                    a.scrollView.fullScroll(View.FOCUS_DOWN);
                    ViewTreeObserver vto = a.scrollView.getViewTreeObserver();
                    if (vto != null && vto.isAlive())
                        vto.removeOnGlobalLayoutListener(this);
                }
            }
        }
    }
}
