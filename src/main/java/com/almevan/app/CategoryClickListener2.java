/*
 * Handles a tap on a PublishActivity sub-category chip, hiding the keyboard first. The
 * custom-input chip opens a one-line entry dialog whose confirm button is handled by
 * CustomCategoryConfirm. Any other chip writes its category into the activity's
 * selectedSubCategory and then refreshes the label and rebuilds the chips.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/** Sub-category click: the custom entry opens an input dialog, otherwise the category is selected. */
public final class CategoryClickListener2 implements View.OnClickListener {
    public final PublishActivity activity;
    /**
     * When true, the tap opens the custom-entry dialog and category is never read.
     */
    public final boolean customInput;
    public final String category;

    public CategoryClickListener2(PublishActivity activity, boolean customInput, String category) { this.activity = activity; this.customInput = customInput; this.category = category; }

    @Override public final void onClick(View v) {
        PublishActivity me = activity;
        me.hideKeyboard();
        if (customInput) {
            me.hideKeyboard();
            EditText input = new EditText(me);
            input.setHint("例如：扫地机器人");
            input.setSingleLine(true);
            input.setTextSize(14);
            input.setBackground(AppUtil.strokedRoundDrawable(me, 0xffffffff, 0xffe4e4ea, 14));
            AppUtil.setPaddingDp(input, me, 14, 9, 14, 9);
            ViewGroup body = AppUtil.createVerticalLayout(me);
            AppUtil.setPaddingDp(body, me, 20, 6, 20, 0);
            body.addView(input);
            body.addView(AppUtil.createTextView(me, "最多 10 个字，会显示在商品分类里", 11, 0xff8a8a99, false));
            AlertDialog customDialog = new AlertDialog.Builder(me)
                .setTitle("自定义二级分类")
                .setView(body)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new CustomCategoryConfirm(me, input, 0))
                .create();
            customDialog.show();
            // Effects are attached after show(), because the dialog's window and views are only
            // built by then.
            ViewEffectHelper.attachToDialog(customDialog);
            return;
        }
        String chosen = category;
        // The "其他" chip is stored as an empty sub-category rather than as its own text.
        if ("其他".equals(chosen)) chosen = "";
        me.selectedSubCategory = chosen;
        // Both refresh calls read the field just set, so the assignment has to come before them.
        me.updateCategoryLabel();
        me.populateSubCategoryChips();
    }
}
