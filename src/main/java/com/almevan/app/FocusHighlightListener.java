/*
 * Reacts to focus changes in one of two ways chosen by action. With 0 it redraws the wrapping
 * LinearLayout with a stroke colour that depends on whether the field has focus; with any other
 * value it schedules ActionRunnable4 8 to run 120 ms after the field gains focus.
 */
package com.almevan.app;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** 输入框获得焦点时的高亮与延迟处理 */
public final class FocusHighlightListener implements View.OnFocusChangeListener {

    public final int action;
    public final Activity activity;
    public final View view;

    public FocusHighlightListener(Activity activity, View view, int action) {
        this.action = action;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onFocusChange(final View v, boolean hasFocus) {
        switch (action) {
            case 0: {
                LinearLayout box = (LinearLayout) view;
                int strokeColor = hasFocus ? -16022336 : -1776406;
                box.setBackground(AppUtil.strokedRoundDrawable(activity, -1, strokeColor, 20));
                return;
            }
            default:
                if (hasFocus) {
                    // Losing focus does nothing in this branch. The task is posted on the view, so
                    // it runs on the UI thread.
                    view.postDelayed(new ActionRunnable4(8, this), 120L);
                }
                return;
        }
    }
}
