/*
 * Lays out a scrolling form in code: a header with a back button, a hint card with an icon, a card
 * holding four labeled inputs and a submit button, and a centered footer. The city input is
 * prefilled from the launching intent's city extra, and the back and submit buttons are wired to
 * MissingCommunityClickListener with codes 0 and 1. The four inputs and the submit button are kept
 * in public fields, and the two helpers at the end only build the styled inputs and labels.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 反馈未收录小区页：填写城市、小区名称、详细地址与联系方式后提交。 */
public class MissingCommunityActivity extends Activity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public EditText cityInput;
    public EditText communityNameInput;
    public EditText detailInput;
    public EditText contactInput;
    public TextView submitButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setStatusBarLight(this);
        // Without a token the page opens LoginActivity and finishes itself before any view is
        // built, so none of the input fields are assigned.
        if (AppUtils.getToken(this) == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // city becomes an empty string when there is no intent or no city extra, so setText below
        // never receives null.
        String city = getIntent() == null ? "" : getIntent().getStringExtra("city");
        if (city == null) {
            city = "";
        }
        LinearLayout root = AppUtils.createVerticalLayout(this);
        root.setBackgroundColor(-1052689);

        LinearLayout headerLayout = AppUtils.createHorizontalLayout(this);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        AppUtils.setPaddingDp(headerLayout, this, 12, 8, 16, 8);
        View backButton = AppUtils.iconButton(this, R.drawable.ic_back, -12237477);
        backButton.setOnClickListener(new MissingCommunityClickListener(this, 0));
        headerLayout.addView(backButton, new LinearLayout.LayoutParams(AppUtils.dp(this, 38), AppUtils.dp(this, 38)));
        TextView titleView =
                AppUtils.createTextView(this, "\u53cd\u9988\u672a\u6536\u5f55\u5c0f\u533a", 18.0F, -12237477, true);
        titleView.setPadding(AppUtils.dp(this, 10), 0, 0, 0);
        // The weighted title takes the rest of the row and sits left-aligned after the 38dp back
        // button and its own 10dp padding.
        headerLayout.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1.0F));
        root.addView(headerLayout);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        LinearLayout content = AppUtils.createVerticalLayout(this);
        AppUtils.setPaddingDp(content, this, 16, 4, 16, 28);
        scrollView.addView(content);
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0F));

        LinearLayout hintCard = AppUtils.createHorizontalLayout(this);
        hintCard.setGravity(Gravity.CENTER_VERTICAL);
        hintCard.setBackground(AppUtils.strokedRoundDrawable(this, -1, -1776406, 14));
        AppUtils.setPaddingDp(hintCard, this, 16, 14, 16, 14);

        View infoIcon = AppUtils.createIconView(this, R.drawable.ic_w_info, -16022336);
        hintCard.addView(infoIcon, new LinearLayout.LayoutParams(AppUtils.dp(this, 18), AppUtils.dp(this, 18)));

        TextView hint = AppUtils.createTextView(this,
                "\u6ca1\u627e\u5230\u4f60\u8981\u7684\u5c0f\u533a\uff1f\u628a\u540d\u79f0\u548c\u5730\u5740\u586b\u4e00\u4e0b\uff0c\u5ba2\u670d\u6838\u5b9e\u540e\u4f1a\u8865\u5145\u5230\u5c0f\u533a\u540d\u5f55\uff0c\u8865\u5145\u540e\u5c31\u80fd\u8ba4\u8bc1\u3002",
                12.0F, -10592656, false);
        // Adds dp(2) of extra space between wrapped lines and keeps the line-height multiplier at
        // 1.0.
        hint.setLineSpacing(AppUtils.dp(this, 2), 1.0F);
        LinearLayout.LayoutParams hintParams =
                new LinearLayout.LayoutParams(0, -2, 1.0F);
        hintParams.leftMargin = AppUtils.dp(this, 9);
        hintCard.addView(hint, hintParams);
        content.addView(hintCard);

        ViewGroup formCard = AppUtils.createCardLayout(this, 18);
        content.addView(formCard);

        formCard.addView(createFieldLabel("\u6240\u5728\u57ce\u5e02"));
        cityInput = createInputField("\u5982\uff1a\u4e0a\u6d77 / \u82cf\u5dde / \u5357\u4eac", false);
        cityInput.setText(city);
        // The single-line inputs get plain match-width params because createInputField sets none;
        // their spacing comes from the labels' padding.
        formCard.addView(cityInput, new LinearLayout.LayoutParams(-1, -2));

        formCard.addView(createFieldLabel("\u5c0f\u533a\u540d\u79f0\uff08\u5fc5\u586b\uff09"));
        communityNameInput = createInputField("\u4f8b\u5982\uff1a\u91d1\u57ce\u82b1\u56ed", false);
        formCard.addView(communityNameInput, new LinearLayout.LayoutParams(-1, -2));

        formCard.addView(createFieldLabel("\u8be6\u7ec6\u5730\u5740 / \u8bf4\u660e"));
        detailInput = createInputField(
                "\u697c\u680b\u3001\u95e8\u724c\u3001\u9644\u8fd1\u8def\u540d\uff0c\u6216\u7269\u4e1a\u540d\u79f0\u90fd\u53ef\u4ee5", true);
        // Only the multi-line details field gets extra space above it: a 10dp top margin on top of
        // its label's 6dp bottom padding.
        LinearLayout.LayoutParams detailParams =
                new LinearLayout.LayoutParams(-1, -2);
        detailParams.topMargin = AppUtils.dp(this, 10);
        detailParams.bottomMargin = 0;
        formCard.addView(detailInput, detailParams);

        formCard.addView(createFieldLabel("\u8054\u7cfb\u65b9\u5f0f\uff08\u9009\u586b\uff09"));
        contactInput = createInputField("\u624b\u673a\u53f7\u6216\u5fae\u4fe1\uff0c\u65b9\u4fbf\u5ba2\u670d\u8054\u7cfb\u4f60", false);
        formCard.addView(contactInput, new LinearLayout.LayoutParams(-1, -2));

        submitButton = AppUtils.createPrimaryButton(this, "\u63d0\u4ea4\u53cd\u9988");
        LinearLayout.LayoutParams submitParams =
                new LinearLayout.LayoutParams(-1, AppUtils.dp(this, 50));
        submitParams.topMargin = AppUtils.dp(this, 20);
        formCard.addView(submitButton, submitParams);

        TextView footer = AppUtils.createTextView(this,
                "\u63d0\u4ea4\u540e\u5ba2\u670d\u4f1a\u6838\u5b9e\u5e76\u5728\u300c\u7cfb\u7edf\u6d88\u606f\u300d\u91cc\u56de\u590d\u4f60\u3002", 10.5F, -7697767, false);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, AppUtils.dp(this, 10), 0, 0);
        content.addView(footer);

        // The listener is set after all four inputs are assigned, so a handler that reads those
        // fields does not find them null.
        submitButton.setOnClickListener(new MissingCommunityClickListener(this, 1));
        // Lets the root itself take focus in touch mode, so focus does not have to start in the
        // city field when the page opens.
        root.setFocusableInTouchMode(true);
        setContentView(root);
    }

    /**
     * With multiline true the field shows 3 to 6 lines and its text starts at the top left;
     * otherwise it stays on one line. No layout params are set, so the caller supplies them when
     * adding it.
     */
    public final EditText createInputField(String hint, boolean multiline) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setHintTextColor(-7697767);
        editText.setTextSize(14.0F);
        editText.setTextColor(-12237477);
        editText.setBackground(AppUtils.strokedRoundDrawable(this, -1052689, -1776406, 12));
        AppUtils.setPaddingDp(editText, this, 14, 9, 14, 9);
        if (multiline) {
            editText.setMinLines(3);
            editText.setGravity(Gravity.START | Gravity.TOP);
            editText.setMaxLines(6);
        } else {
            editText.setSingleLine(true);
        }
        return editText;
    }

    /**
     * Bold small label whose 12dp top and 6dp bottom padding separate it from the input before it
     * and the input it introduces.
     */
    public final TextView createFieldLabel(String text) {
        TextView label = AppUtils.createTextView(this, text, 12.5F, -10592656, true);
        label.setPadding(0, AppUtils.dp(this, 12), 0, AppUtils.dp(this, 6));
        return label;
    }
}
