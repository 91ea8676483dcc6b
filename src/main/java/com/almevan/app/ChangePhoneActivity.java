/*
 * Builds a phone-change form in code. A card shows the masked current number, an input for the new
 * number (at most 11 characters), an input for the code (at most 6) with a send-code button beside
 * it, and a hidden error label. A submit button and a tip follow the card. Clicks go to
 * ChangePhoneClickListener instances built with this activity and an index: 0 on the send button,
 * 1 on submit, 2 on back. The public fields hold the inputs, buttons, timer and busy flags that
 * this code shares with other code, and mainHandler runs posted work on the UI thread.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public class ChangePhoneActivity extends Activity {
    // 修改手机号：给新手机号下发验证码完成换绑，换绑后旧号不能再登录。
    public EditText newPhoneInput;
    public EditText codeInput;
    public TextView sendCodeButton;
    public TextView submitButton;
    public TextView currentPhoneView;
    public TextView errorView;
    /**
     * Stays null until assigned elsewhere; onDestroy cancels it only when set.
     */
    public SmsCountDownTimer countDownTimer;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both flags start false and are not changed anywhere in this class.
     */
    public boolean isSendingCode = false;
    public boolean isSubmitting = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.setStatusBarLight(this);

        LinearLayout root = UiHelper.createVerticalLayout(this);
        root.setBackgroundColor(0xFFEFEFEF);

        // Header
        LinearLayout header = UiHelper.createHorizontalLayout(this);
        header.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 8), UiHelper.dp(this, 14), UiHelper.dp(this, 6));
        View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setOnClickListener(new ChangePhoneClickListener(this, 2));
        header.addView(back, new LinearLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40)));
        TextView title = UiHelper.createTextView(this, "修改手机号", 18, 0xFF45455B, true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // This 40dp spacer mirrors the back button, so the weight-1 title is centred on the
        // screen.
        header.addView(new View(this), new LinearLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 1)));
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(content, this, 16, 8, 16, 24);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // 表单卡片
        LinearLayout form = UiHelper.createVerticalLayout(this);
        form.setBackground(UiHelper.roundedDrawable(this, 0xFFFFFFFF, 16));
        UiHelper.setPaddingDp(form, this, 16, 14, 16, 14);

        currentPhoneView = UiHelper.createTextView(this, "当前手机号 —", 12.5f, 0xFF8A8A99, false);
        form.addView(currentPhoneView);

        // LengthFilter also truncates pasted text, so a longer paste keeps only the first 11
        // characters.
        newPhoneInput = addInputRow(form, "新手机号", InputType.TYPE_CLASS_PHONE, 11);
        codeInput = addInputRow(form, "新手机号验证码", InputType.TYPE_CLASS_NUMBER, 6);

        // "获取验证码"按钮放在验证码输入框右侧
        ChangePhoneClickListener sendClick = new ChangePhoneClickListener(this, 0);
        // This works only because addInputRow has just appended the code row as the form's last
        // child. Adding any view to the form between the two calls would attach the button
        // elsewhere or break the cast.
        LinearLayout codeRow = (LinearLayout) form.getChildAt(form.getChildCount() - 1);
        TextView send = UiHelper.createTextView(this, "获取验证码", 12.5f, 0xFF0B84C0, true);
        send.setGravity(Gravity.CENTER);
        send.setBackground(UiHelper.roundedDrawable(this, 0xFFE8F5FD, 999));
        send.setPadding(UiHelper.dp(this, 12), UiHelper.dp(this, 7), UiHelper.dp(this, 12), UiHelper.dp(this, 7));
        send.setClickable(true);
        send.setOnClickListener(sendClick);
        codeRow.addView(send);
        sendCodeButton = send;

        errorView = UiHelper.createTextView(this, "", 11.5f, 0xFFFF3B30, false);
        // Stays hidden until showError reveals it.
        errorView.setVisibility(View.GONE);
        errorView.setPadding(UiHelper.dp(this, 4), UiHelper.dp(this, 8), 0, 0);
        form.addView(errorView);
        content.addView(form);

        // 提交按钮
        submitButton = UiHelper.createPrimaryButton(this, "确认修改");
        submitButton.setOnClickListener(new ChangePhoneClickListener(this, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dp(this, 48));
        lp.topMargin = UiHelper.dp(this, 16);
        content.addView(submitButton, lp);

        // 提示
        TextView tip = UiHelper.createTextView(this,
                "给新手机号发一条验证码即可完成换绑。换绑后旧号不能再登录，系统会给你发一条站内通知。",
                11.5f, 0xFF8A8A99, false);
        tip.setLineSpacing(UiHelper.dp(this, 3), 1.0f);
        tip.setPadding(UiHelper.dp(this, 4), UiHelper.dp(this, 12), UiHelper.dp(this, 4), 0);
        content.addView(tip);

        setContentView(root);
        // 显示当前手机号（脱敏）
        String cur = "";
        try {
            // If the stored user JSON is missing or fails to parse, the number stays "" and is
            // shown as "未绑定".
            JSONObject user = new JSONObject(UiHelper.getUserJson(this));
            cur = user.optString("phone", "");
        } catch (Exception ignored) {}
        if (cur == null) cur = "";
        String masked = cur;
        // Eleven digits such as 13812345678 become 138****5678 (the first three plus the last
        // four). Values of 1 to 6 characters are shown unchanged.
        if (masked.length() >= 7) {
            masked = masked.substring(0, 3) + "****" + masked.substring(masked.length() - 4);
        } else if (masked.length() == 0) {
            masked = "未绑定";
        }
        currentPhoneView.setText("当前手机号 " + masked);
    }

    /**
     * Appends a rounded row holding one single-line EditText as the form's last child, with a 10dp
     * top margin, and returns the EditText. The row's right padding is 6dp against 14dp on the
     * left, which leaves a narrow edge for a control appended after the input.
     */
    public final EditText addInputRow(LinearLayout form, String hint, int inputType, int maxLen) {
        LinearLayout row = UiHelper.createHorizontalLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(UiHelper.roundedDrawable(this, 0xFFF2F7FB, 999));
        UiHelper.setPaddingDp(row, this, 14, 0, 6, 0);

        EditText input = new EditText(this);
        input.setHint(hint);
        input.setHintTextColor(0xFF8A8A99);
        input.setTextColor(0xFF45455B);
        input.setTextSize(15);
        input.setSingleLine(true);
        // A null background removes the default EditText underline, so only the rounded row shows.
        input.setBackground(null);
        input.setInputType(inputType);
        input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLen) });
        // Zero width with weight 1 lets the input fill the row, leaving room for a button added
        // later.
        row.addView(input, new LinearLayout.LayoutParams(0, UiHelper.dp(this, 48), 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = UiHelper.dp(this, 10);
        form.addView(row, lp);
        return input;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps a running countdown from acting after the screen is gone.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    /**
     * Nothing in this class hides the label again once it is shown.
     */
    public final void showError(String msg) {
        errorView.setText(msg);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns "" for a null field or text so callers can compare without null checks; inputText
     * just delegates here.
     */
    public static String getTextOf(EditText e) {
        return (e == null || e.getText() == null) ? "" : e.getText().toString();
    }

    public static String inputText(EditText e) {
        return getTextOf(e);
    }
}
