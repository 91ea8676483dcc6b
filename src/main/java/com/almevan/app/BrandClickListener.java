/*
 * Handles taps on the publish screen's category and brand chips. It writes the choice back into
 * PublishActivity's selection fields and asks the activity to redraw the affected labels and chip
 * rows. Action 0 treats the value as a category: the custom entry opens a text-input dialog
 * instead, and any other value becomes the category and clears subcategory and brand. Every other
 * action treats the value as a brand.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class BrandClickListener implements View.OnClickListener {

    private static final int ACTION_PICK_CATEGORY = 0;

    public final int action;
    public final PublishActivity activity;
    public final String value;

    public BrandClickListener(PublishActivity activity, String value, int action) {
        this.action = action;
        this.activity = activity;
        this.value = value;
    }

    @Override public final void onClick(View clicked) {
        switch (action) {
            case ACTION_PICK_CATEGORY:
                activity.hideKeyboard();
                // The custom entry leaves the selection untouched and returns early; the dialog
                // and its input field go to a DialogShowListener built with code 2.
                if ("自定义".equals(value)) {
                    activity.hideKeyboard();
                    ViewGroup panel = AppUtil.createVerticalLayout(activity);
                    AppUtil.setPaddingDp(panel, activity, 20, 6, 20, 0);
                    final EditText input = new EditText(activity);
                    input.setHint("例如：渔具、手作、乐高");
                    input.setTextSize(15);
                    input.setSingleLine(true);
                    input.setHintTextColor(0xFF8A8A99);
                    input.setTextColor(0xFF45455B);
                    input.setBackground(AppUtil.strokedRoundDrawable(activity, 0xFFFFFFFF, 0xFFE4E4EA, 14));
                    AppUtil.setPaddingDp(input, activity, 14, 8, 14, 8);
                    // Only a category that is not one of the preset names is prefilled, so
                    // reopening after a custom entry shows that text, while a preset choice leaves
                    // the field empty.
                    if (activity.selectedCategory.length() > 0 && !activity.categoryNames.contains(activity.selectedCategory)) {
                        input.setText(activity.selectedCategory);
                    }
                    panel.addView(input, new LinearLayout.LayoutParams(-1, -2));
                    TextView hint = AppUtil.createTextView(activity, "最多 10 个字，会显示在商品分类里", 11, 0xFF8A8A99, false);
                    hint.setPadding(0, AppUtil.dp(activity, 6), 0, 0);
                    panel.addView(hint);
                    // Both buttons get null listeners here; the show listener attached below
                    // receives the dialog and the input field.
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle("自定义商品分类")
                            .setView(panel)
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确定", null)
                            .create();
                    dialog.setOnShowListener(new DialogShowListener(activity, dialog, input, 2));
                    dialog.show();
                    ViewEffectHelper.attachToDialog(dialog);
                    return;
                }
                // A new category invalidates the dependent picks, so subcategory and brand reset
                // to empty before every chip row is rebuilt.
                activity.selectedCategory = value;
                activity.selectedSubCategory = "";
                activity.selectedBrand = "";
                activity.updateCategoryLabel();
                activity.populateCategoryChips();
                activity.populateSubCategoryChips();
                activity.populateBrandChips();
                break;
            default:
                activity.hideKeyboard();
                // The no-brand chip is stored as an empty brand, and the label maps an empty brand
                // back to that chip's text, so both read the same.
                activity.selectedBrand = "无品牌".equals(value) ? "" : value;
                activity.brandLabel.setText(activity.selectedBrand.length() == 0 ? "无品牌" : activity.selectedBrand);
                activity.populateBrandChips();
                break;
        }
    }

}
