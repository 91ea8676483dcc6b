/*
 * Backs a complaint form in two modes chosen by the constructor. Tile listeners (mode 0) mark one
 * of six complaint types, and a submit listener (mode 1) goes on only once a type is chosen. Both
 * take the same kind of one-element int array, so an index a tile writes is visible to a submit
 * listener built with the same array; a negative value means nothing is chosen. The Object fields
 * hold the tile, label and hint arrays in mode 0, and an EditText, Dialog and Runnable in mode 1,
 * where this listener is handed to ActionRunnable5.
 */
package com.almevan.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class ComplaintTypeClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int defaultIndex;
    public final Object hintViews;
    public final Object labels;
    public final int[] selection;
    public final Object tiles;
    public final int mode;

    public ComplaintTypeClickListener(int[] selection, Activity activity, EditText editRadius,
                                      Dialog sheet, int radiusM, Runnable afterPublished) {
        this.mode = 1;
        this.selection = selection;
        this.activity = activity;
        this.tiles = editRadius;
        this.labels = sheet;
        this.defaultIndex = radiusM;
        this.hintViews = afterPublished;
    }

    public ComplaintTypeClickListener(int[] selectedIndex, int index, LinearLayout[] tiles, Activity activity,
                                      TextView[] labels, TextView[] hints) {
        this.mode = 0;
        this.selection = selectedIndex;
        this.defaultIndex = index;
        this.tiles = tiles;
        this.activity = activity;
        this.labels = labels;
        this.hintViews = hints;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                TextView[] hints = (TextView[]) hintViews;
                TextView[] labels = (TextView[]) this.labels;
                int i = defaultIndex;
                int[] selectedIndex = selection;
                selectedIndex[0] = i;
                Activity activity = this.activity;
                // Every tap restyles all six tiles, not just the old and new ones, so tiles and
                // labels must each have at least six entries.
                for (int j = 0; j < 6; j++) {
                    boolean selected = j == selectedIndex[0];
                    GradientDrawable drawable;
                    if (selected) {
                        // Selected tile: tinted fill with a slightly thicker accent border
                        drawable = AppUtils.roundedDrawable(activity, 437233642, 12);
                        // The border is 1.4 dp rounded and at least 1 px: if dp(activity, 1) is 3,
                        // then 3 × 1.4 = 4.2, which gives 4.
                        drawable.setStroke(Math.max(1, Math.round(AppUtils.dp(activity, 1) * 1.4f)), -15751190);
                    } else {
                        drawable = AppUtils.strokedRoundDrawable(activity, -263171, -1776406, 12);
                    }
                    ((LinearLayout[]) tiles)[j].setBackground(drawable);
                    labels[j].setTextColor(selected ? -16022336 : -12237477);
                    // Style 1 is Typeface.BOLD and 0 is Typeface.NORMAL.
                    labels[j].setTypeface(Typeface.DEFAULT, selected ? 1 : 0);
                }
                // Brief press shrink, with ViewAnimRunnable run when the 80 ms animation ends.
                v.animate().scaleX(0.94f).scaleY(0.94f).setDuration(80L)
                        .withEndAction(new ViewAnimRunnable(v, 6)).start();
                View selectedHint = hints[0];
                if (selectedHint != null) {
                    selectedHint.setAlpha(1.0f);
                    hints[0].setBackground(AppUtils.roundedDrawable(activity, -15751190, 14));
                    return;
                }
                return;
            }
            default: {
                // A negative index means no tile has been tapped yet, so only a toast is shown.
                if (selection[0] < 0) {
                    Toast.makeText(activity, "\u5148\u9009\u4e00\u4e2a\u6295\u8bc9\u7c7b\u578b", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The next step runs only as the end action of this 90 ms press animation.
                v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(90L)
                        .withEndAction(new ActionRunnable5(this, v, 0)).start();
                return;
            }
        }
    }
}
