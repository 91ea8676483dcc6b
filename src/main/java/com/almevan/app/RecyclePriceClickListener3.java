/*
 * Handles three buttons of the recycle price screen: code 0 closes it, code 1 opens the community
 * screen, and any other code builds and shows a share dialog. The dialog is built in code and
 * stored on the activity together with its ActionRunnable3 helper, which fills a mount area. Both
 * chips get a RecyclePriceClickListener that holds this same helper. The helper runs once before
 * the dialog is shown.
 */
package com.almevan.app;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public final class RecyclePriceClickListener3 implements View.OnClickListener {
    public final int action;
    public final RecyclePriceActivity activity;

    public RecyclePriceClickListener3(RecyclePriceActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                this.activity.finish();
                break;
            case 1:
                RecyclePriceActivity ctx = this.activity;
                ctx.startActivity(new Intent(ctx, CommunityActivity.class));
                break;
            default:
                ArrayList keys = this.activity.keys;
                // The dialog opens only when selectedIndex is above 0; at 0 or below, the click
                // does nothing.
                if (this.activity.selectedIndex > 0) {
                    ScrollView scroll;
                    Dialog dialog = new Dialog(this.activity);
                    // Feature 1 removes the title bar, and it must be requested before the
                    // setContentView call further down.
                    dialog.requestWindowFeature(1);
                    this.activity.pickerDialog = dialog;
                    this.activity.sourceTag = "feedback";
                    // The unit label always ends up non-empty: it is the first key's looked-up
                    // value when that value is not empty, and the default unit otherwise.
                    if (keys.size() > 0) {
                        this.activity.selectedKey = (String) keys.get(0);
                        String unit = this.activity.lookupValue(this.activity.selectedKey);
                        this.activity.unitLabel = unit.length() > 0 ? unit : "元/斤";
                    } else {
                        this.activity.unitLabel = "元/斤";
                    }
                    LinearLayout root = AppUtil.createVerticalLayout(this.activity);
                    AppUtil.setPaddingDp(root, this.activity, 16, 14, 16, 14);
                    // The card sits in a ScrollView that fills the viewport, so a tall sheet
                    // scrolls inside the dialog.
                    scroll = new ScrollView(this.activity);
                    scroll.setFillViewport(true);
                    LinearLayout card = AppUtil.createVerticalLayout(this.activity);
                    card.setBackground(AppUtil.roundedDrawable(this.activity, -1, 14));
                    AppUtil.setPaddingDp(card, this.activity, 16, 14, 16, 14);
                    scroll.addView(card);
                    root.addView(scroll);
                    dialog.setContentView(root);
                    LinearLayout topBar = AppUtil.createHorizontalLayout(this.activity);
                    topBar.setGravity(Gravity.CENTER_VERTICAL);
                    // Width 0 with weight 1 gives the title all the width left beside the fixed 28
                    // dp close button.
                    topBar.addView(AppUtil.createTextView(this.activity, "分享本区域回收价", 16, -12237477, true), new LinearLayout.LayoutParams(0, -2, 1.0F));
                    TextView close = AppUtil.createTextView(this.activity, "×", 16, -7697767, false);
                    close.setGravity(Gravity.CENTER);
                    close.setBackground(AppUtil.roundedDrawable(this.activity, -1509891, 999));
                    close.setClickable(true);
                    close.setOnClickListener(new DialogDismissListener(dialog, 1));
                    topBar.addView(close, new LinearLayout.LayoutParams(AppUtil.dp(this.activity, 28), AppUtil.dp(this.activity, 28)));
                    card.addView(topBar);
                    LinearLayout btnRow = AppUtil.createHorizontalLayout(this.activity);
                    View poster = this.activity.createChip("分享回收价", true);
                    View phone = this.activity.createChip("分享师傅电话", false);
                    poster.setClickable(true);
                    phone.setClickable(true);
                    // Both chips get weight 1 on width 0, so they split the row evenly, with 6 dp
                    // between them from the left chip's right margin.
                    LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(0, -2, 1);
                    leftLp.rightMargin = AppUtil.dp(this.activity, 6);
                    btnRow.addView(poster, leftLp);
                    btnRow.addView(phone, new LinearLayout.LayoutParams(0, -2, 1));
                    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
                    rowLp.topMargin = AppUtil.dp(this.activity, 8);
                    card.addView(btnRow, rowLp);
                    TextView updated = AppUtil.createTextView(this.activity, this.activity.selectedValue, 9.5f, -7697767, false);
                    updated.setPadding(0, AppUtil.dp(this.activity, 8), 0, AppUtil.dp(this.activity, 2));
                    card.addView(updated);
                    LinearLayout sheetMount = AppUtil.createVerticalLayout(this.activity);
                    sheetMount.setPadding(0, AppUtil.dp(this.activity, 6), 0, 0);
                    card.addView(sheetMount);
                    // refreshSheet gets both chips, the mount and the dialog. The same instance
                    // goes to both chip listeners and to the activity's pickerHelper.
                    ActionRunnable3 refreshSheet = new ActionRunnable3(this.activity, poster, phone, sheetMount, dialog, 6);
                    poster.setOnClickListener(new RecyclePriceClickListener(this.activity, refreshSheet, 1));
                    phone.setOnClickListener(new RecyclePriceClickListener(this.activity, refreshSheet, 0));
                    this.activity.pickerHelper = refreshSheet;
                    // The sheet is filled before show, so it already has content when the dialog
                    // first appears.
                    refreshSheet.run();
                    dialog.show();
                    ViewEffectHelper.attachToDialog(dialog);
                    // The window gets a transparent background so the card's rounded corners show,
                    // and 92% of the screen width, for example 993 px on a 1080 px screen
                    // (truncated from 993.6). It also gets wrap-content height, 40% dim, and flag
                    // 2 to dim what lies behind it.
                    Window w = dialog.getWindow();
                    if (w != null) {
                        w.setBackgroundDrawable(new ColorDrawable(0));
                        w.setLayout((int) (this.activity.getResources().getDisplayMetrics().widthPixels * 0.92d), -2);
                        w.setDimAmount(0.4f);
                        w.addFlags(2);
                    }
                    break;
                }
                break;
        }
    }
}
