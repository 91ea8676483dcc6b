/*
 * Validates the dialog's trimmed text and toasts and returns on an empty or over-long name.
 * Otherwise it stores the name in the publish form and redraws the label and chips that show it.
 */
package com.almevan.app;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * 「确定」 of the publish form's custom-name dialogs. Kind 0 sets a custom sub-category, any other
 * kind a custom brand. The name must be 1 to 10 characters, as the dialogs' hints say.
 */
public final class CustomCategoryConfirm implements DialogInterface.OnClickListener {
    public final int kind;
    public final PublishActivity activity;
    public final EditText input;

    public CustomCategoryConfirm(PublishActivity activity, EditText input, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Trimmed first, so a name of only spaces counts as empty and surrounding spaces don't
        // count toward the limit.
        String name = PublishActivity.textOf(this.input).trim();
        if (name.length() == 0) {
            AppUtil.showToast(this.activity, this.kind == 0 ? "写一个分类名" : "写一个品牌名");
            return;
        }
        // Counts UTF-16 chars: "  好吃的  " trims to 3 and passes, while eleven characters are
        // rejected and nothing is stored.
        if (name.length() > 10) {
            AppUtil.showToast(this.activity, "最多 10 个字");
            return;
        }
        switch (this.kind) {
            case 0:
                this.activity.selectedSubCategory = name;
                this.activity.updateCategoryLabel();
                this.activity.populateSubCategoryChips();
                return;
            default:
                this.activity.selectedBrand = name;
                // brandLabel can be null; then only the brand chips are rebuilt.
                if (this.activity.brandLabel != null) {
                    this.activity.brandLabel.setText(name);
                }
                this.activity.populateBrandChips();
                return;
        }
    }
}
