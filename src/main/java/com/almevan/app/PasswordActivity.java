/*
 * Builds a screen for setting a login password from a new password, a confirmation and an SMS
 * code, entirely in code without a layout file. onCreate first checks UiHelper.canShow and that
 * ApiClient.baseUrl is usable, then builds a header, a scrolling tip card and a form card. The
 * input fields, the buttons and the status line are kept in public fields, so code outside this
 * class can reach them. Clicks on back, send-code and save all go to PasswordClickListener
 * instances, told apart by the integer each is given. showMessage reports a result both in the
 * status line and as a toast.
 */
package com.almevan.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class PasswordActivity extends Activity {

    public EditText newPasswordInput;
    public EditText confirmPasswordInput;
    public EditText codeInput;
    public TextView sendCodeButton;
    public TextView saveButton;
    public TextView statusView;

    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread, where the views
     * above may be changed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int retryCount = 0;
    public boolean verifying = false;

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // When canShow refuses, onCreate returns before any content view is set, leaving the
        // activity without UI.
        if (!UiHelper.canShow(this)) return;

        UiHelper.setupWindow(this);
        // The null test comes first so isUsableUrl is never handed null; without a usable base URL
        // the screen shows a toast and closes straight away.
        if (ApiClient.baseUrl == null || !UiHelper.isUsableUrl(ApiClient.baseUrl)) {
            Toast.makeText(this, "密码登录暂不可用", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        LinearLayout root = UiHelper.verticalLayout(this);
        root.setBackgroundColor(-1052689);

        LinearLayout header = UiHelper.horizontalLayout(this);
        header.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 8), UiHelper.dp(this, 14), UiHelper.dp(this, 6));
        View back = UiHelper.iconButton(this, R.drawable.ic_back, -12237477);
        back.setOnClickListener(new PasswordClickListener(this, 2));
        header.addView(back, new LinearLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40)));
        TextView title = UiHelper.createTextView(this, "登录密码", 18, -12237477, true);
        title.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 lets the title take all the space left in the header.
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // An invisible view as wide as the back button balances it, so the centred title sits in
        // the middle of the screen rather than in the middle of the leftover space.
        header.addView(new View(this), new LinearLayout.LayoutParams(UiHelper.dp(this, 40),
                UiHelper.dp(this, 1)));
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout page = UiHelper.verticalLayout(this);
        UiHelper.setPaddingDp(page, this, 16, 6, 16, 26);
        scroll.addView(page);
        // Height 0 with weight 1 gives the scroll view whatever height the header leaves;
        // fillViewport stretches the page to at least that height.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout tipCard = UiHelper.verticalLayout(this);
        tipCard.setBackground(UiHelper.roundedBackground(this, -1, 14));
        UiHelper.setPaddingDp(tipCard, this, 16, 14, 16, 14);
        tipCard.addView(UiHelper.createTextView(this, "设置后可以用「手机号 + 密码」登录，验证码登录仍然可用。",
                13, -12237477, false));
        TextView tipRules = UiHelper.createTextView(this, "至少 6 位、最长 64 位，两次要一致；保存后旧密码立即失效。密码只以加密形式存在服务端，本机不保存。",
                11.5f, -7697767, false);
        tipRules.setLineSpacing(UiHelper.dp(this, 3), 1f);
        tipRules.setPadding(0, UiHelper.dp(this, 6), 0, 0);
        tipCard.addView(tipRules);
        page.addView(tipCard);

        LinearLayout formCard = UiHelper.verticalLayout(this);
        formCard.setBackground(UiHelper.roundedBackground(this, -1, 14));
        UiHelper.setPaddingDp(formCard, this, 16, 10, 16, 16);
        LinearLayout.LayoutParams formLayout = new LinearLayout.LayoutParams(-1, -2);
        // The 12dp top margin spaces the form card from the tip card above it.
        formLayout.topMargin = UiHelper.dp(this, 12);

        formCard.addView(createLabel("新密码"));
        newPasswordInput = createInputField("6–64 位");
        formCard.addView(newPasswordInput, new LinearLayout.LayoutParams(-1, UiHelper.dp(this, 44)));
        formCard.addView(createDivider());
        UiHelper.addSpacer(formCard, this, 10);

        formCard.addView(createLabel("确认密码"));
        confirmPasswordInput = createInputField("再输一次");
        formCard.addView(confirmPasswordInput, new LinearLayout.LayoutParams(-1, UiHelper.dp(this, 44)));
        formCard.addView(createDivider());
        UiHelper.addSpacer(formCard, this, 10);

        formCard.addView(createLabel("短信验证码"));
        LinearLayout codeRow = UiHelper.horizontalLayout(this);
        codeInput = new EditText(this);
        codeInput.setHint("6 位验证码");
        codeInput.setTextSize(17);
        codeInput.setTextColor(-12237477);
        codeInput.setHintTextColor(-7697767);
        codeInput.setBackgroundColor(Color.TRANSPARENT);
        // Digits-only keyboard; setMaxEms(6) below only limits the field's width in ems, not how
        // many digits can be typed.
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setSingleLine(true);
        codeInput.setMaxEms(6);
        UiHelper.setPaddingDp(codeInput, this, 0, 2, 0, 8);
        codeRow.addView(codeInput, new LinearLayout.LayoutParams(0, UiHelper.dp(this, 44), 1));
        sendCodeButton = UiHelper.createTextView(this, "获取验证码", 13,
                -15751190, true);
        sendCodeButton.setPadding(UiHelper.dp(this, 4), UiHelper.dp(this, 12), 0, UiHelper.dp(this, 12));
        sendCodeButton.setClickable(true);
        // The integer tells the shared listener class which control fired: 0 here, 1 for save, 2
        // for back.
        sendCodeButton.setOnClickListener(new PasswordClickListener(this, 0));
        codeRow.addView(sendCodeButton);
        formCard.addView(codeRow);
        formCard.addView(createDivider());
        UiHelper.addSpacer(formCard, this, 16);

        saveButton = UiHelper.createTextView(this, "保存", 16, Color.WHITE, true);
        saveButton.setGravity(Gravity.CENTER);
        saveButton.setBackground(UiHelper.roundedBackground(this, -15751190, 14));
        saveButton.setClickable(true);
        saveButton.setOnClickListener(new PasswordClickListener(this, 1));
        formCard.addView(saveButton, new LinearLayout.LayoutParams(-1, UiHelper.dp(this, 50)));
        UiHelper.addSpacer(formCard, this, 8);

        // Starts empty and is filled in by showMessage.
        statusView = UiHelper.createTextView(this, "", 12, -7697767, false);
        statusView.setGravity(Gravity.CENTER);
        formCard.addView(statusView);
        page.addView(formCard, formLayout);

        setContentView(root);
    }

    /**
     * Small grey caption placed above each input, with a little space above and below it.
     */
    public final TextView createLabel(String text) {
        TextView tv = UiHelper.createTextView(this, text, 11, -7697767, false);
        tv.setPadding(0, UiHelper.dp(this, 6), 0, UiHelper.dp(this, 3));
        return tv;
    }

    /**
     * The password variation masks the text; setSaveEnabled(false) keeps the typed value out of
     * the saved instance state, so it is not restored after the activity is recreated.
     */
    public final EditText createInputField(String hint) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setTextSize(17);
        et.setTextColor(-12237477);
        et.setHintTextColor(-7697767);
        et.setBackgroundColor(Color.TRANSPARENT);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et.setSingleLine(true);
        et.setSaveEnabled(false);
        // setImportantForAutofill exists only from API 26, hence the version check; on older
        // devices the field is left as it is.
        if (Build.VERSION.SDK_INT >= 26) {
            et.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        UiHelper.setPaddingDp(et, this, 0, 2, 0, 8);
        return et;
    }

    public final View createDivider() {
        View view = new View(this);
        view.setBackgroundColor(-1776406);
        // Math.max keeps the line at least one pixel tall on screens where 1dp rounds down to 0.
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(1, UiHelper.dp(this, 1))));
        return view;
    }

    /**
     * This changes a view, so it must be called on the main thread, for instance through handler
     * when work finishes on another thread.
     */
    public final void showMessage(String message) {
        statusView.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
