/*
 * Selects a feedback type: it stores the type in the activity's selectedType and restyles every
 * type label so only the one at selectedIndex looks chosen.
 */
package com.almevan.app;

import android.view.View;
import android.widget.TextView;

public final class FeedbackTypeClickListener implements View.OnClickListener {
    public final FeedbackActivity activity;
    public final TextView[] labels;
    public final int selectedIndex;
    public final String text;

    public FeedbackTypeClickListener(FeedbackActivity activity, String type, TextView[] labels, int selectedIndex) {
        this.activity = activity;
        this.text = type;
        this.labels = labels;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public final void onClick(View v) {
        String type = this.text;
        FeedbackActivity activity = this.activity;
        activity.selectedType = type;
        TextView[] labels = this.labels;
        // Each listener carries its own index, and the whole shared labels array is repainted on
        // every tap. With three labels and selectedIndex 1, label 1 gets the filled drawable while
        // labels 0 and 2 get outlined ones.
        for (int i = 0; i < labels.length; i++) {
            boolean selected = i == selectedIndex;
            labels[i].setTextColor(selected ? -1 : -7697767);
            labels[i].setBackground(selected
                    ? AppUtils.roundedDrawable(activity, -15751190, 999)
                    : AppUtils.strokedRoundDrawable(activity, -1, -1776406, 999));
        }
    }
}
