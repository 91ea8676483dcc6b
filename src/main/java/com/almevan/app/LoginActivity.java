/*
 * Builds a phone-number login screen entirely in code and holds the finished login in one static
 * step. onCreate lays out a phone field, a code row, a password row that starts hidden, a login
 * button and an agreement row over a grid background. Each clickable view gets its own
 * LoginClickListener index, and the handlers reach the form through the public view fields.
 * completeLogin stores the session, starts push sync threads, resumes a pending publish request
 * saved within 30 minutes and records a login event. Back presses and finishing while logged out
 * both clear the pending publish request.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    public static final int defaultFlag = 0;

    public EditText phoneInput;

    public EditText codeInput;

    public EditText passwordInput;

    public TextView sendCodeButton;

    public TextView loginButton;

    public TextView statusText;

    public TextView showPasswordButton;

    public TextView passwordLoginLink;

    public LinearLayout codeRow;

    /**
     * Bound to the main looper, so work on other threads can post UI updates through it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CheckBox agreeCheckBox;

    public int counter = 0;

    public LinearLayout passwordRow;

    public boolean loading = false;

    public boolean submitted = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The FrameLayout stacks its children in the order added, so PaperBackground is drawn
        // first and the scrolling form sits over it.
        FrameLayout root = new FrameLayout(this);
        root.addView(new PaperBackground(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ScrollView scrollView = new ScrollView(this);
        // Stretches the content to at least the viewport height, so a short form still fills the
        // screen.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        LinearLayout layout = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(layout, this, 26, 8, 26, 24);
        scrollView.addView(layout);
        root.addView(scrollView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout topRow = AppUtil.createHorizontalLayout(this);
        View closeButton = AppUtil.iconButton(this, R.drawable.ic_w_close, 0xFF45455B);
        closeButton.setBackground(AppUtil.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 999));
        // Every clickable view here shares LoginClickListener, told apart by the index passed with
        // this activity: 0 here, then 1 for the code text, 2 for the show text, 3 for login, 4 for
        // the password link, and 5 and 6 for the two agreement texts.
        closeButton.setOnClickListener(new LoginClickListener(this, 0));
        topRow.addView(closeButton, new LinearLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40)));
        View spacer = new View(this);
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 1, 1f);
        topRow.addView(spacer, spacerParams);

        TextView debugBadge = AppUtil.createTextView(this, "内测版", 10.5f, 0xFF0FA7EA, true);
        debugBadge.setBackground(AppUtil.strokedRoundDrawable(this, 0x00FFFFFF, 0xFF0FA7EA, 4));
        debugBadge.setPadding(AppUtil.dp(this, 7), AppUtil.dp(this, 3), AppUtil.dp(this, 7), AppUtil.dp(this, 3));
        topRow.addView(debugBadge);
        layout.addView(topRow);

        AppUtil.addSpacer(layout, this, 18);

        LinearLayout brandRow = AppUtil.createHorizontalLayout(this);
        // Centres the logo and text vertically.
        brandRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logoView = new ImageView(this);
        logoView.setImageResource(R.mipmap.ic_launcher);
        logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        brandRow.addView(logoView, new LinearLayout.LayoutParams(AppUtil.dp(this, 56), AppUtil.dp(this, 56)));
        LinearLayout brandTextColumn = AppUtil.createVerticalLayout(this);
        LinearLayout.LayoutParams brandTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        brandTextParams.leftMargin = AppUtil.dp(this, 12);
        TextView brandName = AppUtil.createTextView(this, "归仓", 26f, 0xFF45455B, true);
        brandName.setLetterSpacing(0.02f);
        brandTextColumn.addView(brandName);
        TextView brandSubtitle = AppUtil.createTextView(this, "邻里闲置", 11.5f, 0xFF8A8A99, false);
        brandSubtitle.setLetterSpacing(0.08f);
        brandSubtitle.setPadding(0, AppUtil.dp(this, 2), 0, 0);
        brandTextColumn.addView(brandSubtitle);
        brandRow.addView(brandTextColumn, brandTextParams);
        layout.addView(brandRow);

        AppUtil.addSpacer(layout, this, 18);

        TextView sloganText = AppUtil.createSerifTextView(this, "流动，让每件商品发挥它的价值", 21f);
        sloganText.setMaxLines(2);
        sloganText.setLineSpacing(AppUtil.dp(this, 3), 1f);
        layout.addView(sloganText);

        AppUtil.addSpacer(layout, this, 20);

        LinearLayout formCard = AppUtil.createVerticalLayout(this);
        formCard.setBackground(AppUtil.roundedDrawable(this, 0xFFFFFFFF, 20));
        AppUtil.setPaddingDp(formCard, this, 18, 16, 18, 14);
        formCard.addView(createLabel("手机号"));
        this.phoneInput = new EditText(this);
        this.phoneInput.setHint("请输入 11 位手机号");
        this.phoneInput.setTextSize(17f);
        this.phoneInput.setTextColor(0xFF45455B);
        this.phoneInput.setHintTextColor(0xFF8A8A99);
        this.phoneInput.setBackgroundColor(0);
        // Selects the phone keypad.
        this.phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        this.phoneInput.setSingleLine(true);
        // setMaxEms bounds the field's width in ems, not the number of characters typed.
        this.phoneInput.setMaxEms(11);
        AppUtil.setPaddingDp(this.phoneInput, this, 0, 2, 0, 8);
        formCard.addView(this.phoneInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dp(this, 42)));
        formCard.addView(createDivider());
        AppUtil.addSpacer(formCard, this, 10);

        LinearLayout codeBlock = AppUtil.createVerticalLayout(this);
        // codeRow points at the whole block (label, input row, divider), so changing its
        // visibility shows or hides all three together.
        this.codeRow = codeBlock;
        codeBlock.addView(createLabel("验证码"));
        LinearLayout codeRowLayout = AppUtil.createHorizontalLayout(this);
        this.codeInput = new EditText(this);
        this.codeInput.setHint("6 位验证码");
        this.codeInput.setTextSize(17f);
        this.codeInput.setTextColor(0xFF45455B);
        this.codeInput.setHintTextColor(0xFF8A8A99);
        this.codeInput.setBackgroundColor(0);
        // Selects a digits-only keyboard.
        this.codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.codeInput.setSingleLine(true);
        this.codeInput.setMaxEms(6);
        AppUtil.setPaddingDp(this.codeInput, this, 0, 2, 0, 8);
        codeRowLayout.addView(this.codeInput, new LinearLayout.LayoutParams(0, AppUtil.dp(this, 44), 1f));
        View codeDividerVertical = new View(this);
        codeDividerVertical.setBackgroundColor(0xFFE4E4EA);
        // The max keeps the divider at least one pixel wide even if the dp conversion rounds to
        // zero.
        LinearLayout.LayoutParams vDividerParams = new LinearLayout.LayoutParams(Math.max(1, AppUtil.dp(this, 1)), AppUtil.dp(this, 16));
        vDividerParams.rightMargin = AppUtil.dp(this, 12);
        codeRowLayout.addView(codeDividerVertical, vDividerParams);
        this.sendCodeButton = AppUtil.createTextView(this, "获取验证码", 13f, 0xFF0FA7EA, true);
        this.sendCodeButton.setPadding(AppUtil.dp(this, 4), AppUtil.dp(this, 12), 0, AppUtil.dp(this, 12));
        this.sendCodeButton.setClickable(true);
        this.sendCodeButton.setOnClickListener(new LoginClickListener(this, 1));
        codeRowLayout.addView(this.sendCodeButton);
        codeBlock.addView(codeRowLayout);
        codeBlock.addView(createDivider());
        formCard.addView(codeBlock);

        LinearLayout passwordBlock = AppUtil.createVerticalLayout(this);
        // passwordRow likewise covers label, input row and divider, so toggling it swaps the whole
        // password block.
        this.passwordRow = passwordBlock;
        passwordBlock.addView(createLabel("密码"));
        LinearLayout passwordRowLayout = AppUtil.createHorizontalLayout(this);
        this.passwordInput = new EditText(this);
        this.passwordInput.setHint("6–64 位登录密码");
        this.passwordInput.setTextSize(17f);
        this.passwordInput.setTextColor(0xFF45455B);
        this.passwordInput.setHintTextColor(0xFF8A8A99);
        this.passwordInput.setBackgroundColor(0);
        // Input is masked.
        this.passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.passwordInput.setSingleLine(true);
        // With saving off, the typed password is not kept in the instance state, so it comes back
        // empty after the activity is recreated.
        this.passwordInput.setSaveEnabled(false);
        if (Build.VERSION.SDK_INT >= 26) {
            // setImportantForAutofill only exists from API 26, hence the version check.
            this.passwordInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        AppUtil.setPaddingDp(this.passwordInput, this, 0, 2, 0, 8);
        passwordRowLayout.addView(this.passwordInput, new LinearLayout.LayoutParams(0, AppUtil.dp(this, 44), 1f));

        this.showPasswordButton = AppUtil.createTextView(this, "显示", 13f, 0xFF0FA7EA, true);
        this.showPasswordButton.setPadding(AppUtil.dp(this, 8), AppUtil.dp(this, 12), 0, AppUtil.dp(this, 12));
        this.showPasswordButton.setClickable(true);
        this.showPasswordButton.setOnClickListener(new LoginClickListener(this, 2));
        passwordRowLayout.addView(this.showPasswordButton);

        passwordBlock.addView(passwordRowLayout);
        passwordBlock.addView(createDivider());
        // Password login is hidden until the user switches to it
        passwordBlock.setVisibility(View.GONE);
        formCard.addView(passwordBlock);

        // The two spacers stack into a 26dp gap above the login button.
        AppUtil.addSpacer(formCard, this, 12);
        AppUtil.addSpacer(formCard, this, 14);

        this.loginButton = AppUtil.createTextView(this, "登录", 16f, 0xFFFFFFFF, true);
        this.loginButton.setGravity(Gravity.CENTER);
        this.loginButton.setBackground(AppUtil.roundedDrawable(this, 0xFF0FA7EA, 14));
        this.loginButton.setClickable(true);
        this.loginButton.setOnClickListener(new LoginClickListener(this, 3));
        formCard.addView(this.loginButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dp(this, 50)));
        this.passwordLoginLink = AppUtil.createTextView(this, "使用密码登录 ›", 13f, 0xFF0FA7EA, true);
        this.passwordLoginLink.setGravity(Gravity.CENTER);
        this.passwordLoginLink.setPadding(0, AppUtil.dp(this, 8), 0, AppUtil.dp(this, 8));
        this.passwordLoginLink.setClickable(true);
        this.passwordLoginLink.setOnClickListener(new LoginClickListener(this, 4));
        // Password login is only offered over HTTPS
        this.passwordLoginLink.setVisibility(ApiClient.baseUrl == null || !AppUtil.isHttps(ApiClient.baseUrl) ? View.GONE : View.VISIBLE);
        formCard.addView(this.passwordLoginLink);
        AppUtil.addSpacer(formCard, this, 10);

        // Starts empty, so it takes no visible space until a handler sets a message.
        this.statusText = AppUtil.createTextView(this, "", 12f, 0xFF8A8A99, false);
        this.statusText.setGravity(Gravity.CENTER);
        formCard.addView(this.statusText);

        layout.addView(formCard);

        AppUtil.addSpacer(layout, this, 12);

        LinearLayout agreementRow = AppUtil.createHorizontalLayout(this);
        this.agreeCheckBox = new CheckBox(this);
        this.agreeCheckBox.setButtonTintList(ColorStateList.valueOf(0xFF0FA7EA));
        // The agreement box starts checked.
        this.agreeCheckBox.setChecked(true);
        agreementRow.addView(this.agreeCheckBox);
        agreementRow.addView(AppUtil.createTextView(this, "我已阅读并同意", 12.5f, 0xFF5E5E70, false));
        TextView termsOfService = AppUtil.createTextView(this, "《用户协议》", 12.5f, 0xFF0FA7EA, false);
        termsOfService.setOnClickListener(new LoginClickListener(this, 5));
        agreementRow.addView(termsOfService);
        agreementRow.addView(AppUtil.createTextView(this, "和", 12.5f, 0xFF5E5E70, false));
        TextView privacyPolicy = AppUtil.createTextView(this, "《隐私政策》", 12.5f, 0xFF0FA7EA, false);
        privacyPolicy.setOnClickListener(new LoginClickListener(this, 6));
        agreementRow.addView(privacyPolicy);
        layout.addView(agreementRow);

        setContentView(root);
        // Both bars use the same colour that PaperBackground fills with, so the bars blend into
        // the page.
        getWindow().setStatusBarColor(0xFFEFEFEF);
        getWindow().setNavigationBarColor(0xFFEFEFEF);
        if (Build.VERSION.SDK_INT >= 26) {
            // 8208 is SYSTEM_UI_FLAG_LIGHT_STATUS_BAR plus SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR,
            // giving dark icons on the light bars; the navigation flag needs API 26, so older
            // versions get only the status bar flag, 8192.
            getWindow().getDecorView().setSystemUiVisibility(8208);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(8192);
        }
    }

    /**
     * Gives a full-width line at least one pixel thick in the form's divider colour; its layout
     * params are set here, so callers add it without params.
     */
    public final View createDivider() {
        View divider = new View(this);
        divider.setBackgroundColor(0xFFE4E4EA);
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, AppUtil.dp(this, 1))));
        return divider;
    }

    /**
     * Builds the small grey caption shown above each input, with 2dp of padding above and 3dp
     * below.
     */
    public final TextView createLabel(String text) {
        TextView label = AppUtil.createTextView(this, text, 11.0f, 0xFF8A8A99, false);
        label.setPadding(0, AppUtil.dp(this, 2), 0, AppUtil.dp(this, 3));
        return label;
    }

    /**
     * Trims surrounding whitespace, so " 123 " becomes "123", and returns an empty string instead
     * of null when the field has no text.
     */
    public final String getPhoneNumber() {
        if (this.phoneInput.getText() == null) {
            return "";
        }
        return this.phoneInput.getText().toString().trim();
    }

    /**
     * A new MainActivity is started only when this activity is the task root, that is, when
     * nothing sits below it to return to. 67108864 is FLAG_ACTIVITY_CLEAR_TOP, so an existing
     * MainActivity in the task is reused rather than stacked. Any exception from starting it is
     * swallowed, and finish() runs in every case.
     */
    public final void goToMain() {
        try {
            if (isTaskRoot()) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(67108864);
                startActivity(intent);
            }
        } catch (Exception ignored) {
        }
        finish();
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onDestroy() {
        boolean loggedIn;
        try {
            loggedIn = (AppUtil.getToken(this) != null);
            if (!loggedIn && isFinishing()) {
                AppUtil.clearPendingPublish(this);
            }
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        AppUtil.clearPendingPublish(this);
        goToMain();
    }

    /**
     * Paints the page behind the login form: a flat fill, a square grid and one outlined circle
     * near the top right.
     */
    public static class PaperBackground extends View {
        /**
         * Flag 1 is Paint.ANTI_ALIAS_FLAG; the same holds for circlePaint.
         */
        public final Paint gridPaint = new Paint(1);

        public final Paint circlePaint = new Paint(1);

        public PaperBackground(LoginActivity activity) {
            super(activity);
            this.gridPaint.setColor(0xFFE4E4EA);
            this.gridPaint.setStrokeWidth(1.0f);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            canvas.drawColor(0xFFEFEFEF);
            // Grid cells are 28dp apart
            int spacing = (int) (getResources().getDisplayMetrics().density * 28.0f);
            int width = getWidth();
            int height = getHeight();
            for (int x = spacing; x < width; x += spacing) {
                canvas.drawLine(x, 0.0f, x, height, this.gridPaint);
            }
            for (int y = spacing; y < height; y += spacing) {
                canvas.drawLine(0.0f, y, width, y, this.gridPaint);
            }
            // The circle's style, width and colour are set on every draw; its 90 px radius and 40
            // px inset are raw pixels, not dp, so it looks smaller on denser screens.
            this.circlePaint.setStyle(Paint.Style.STROKE);
            this.circlePaint.setStrokeWidth(2.0f);
            this.circlePaint.setColor(0xFFE4E4EA);
            canvas.drawCircle(width - 40, height * 0.18f, 90.0f, this.circlePaint);
        }
    }

    /**
     * Requires a non-empty "token" in data, else throws ApiException NO_TOKEN with code 0 before
     * anything is saved. A missing "user" object is stored as "{}". Push work is started on new
     * threads that get only the application context, so they do not hold the activity.
     */
    public static void completeLogin(LoginActivity activity, final JSONObject data) throws ApiException {
        String token = data.optString("token", "");
        if (token.length() == 0) {
            throw new ApiException("NO_TOKEN", "登录失败：未获取到凭证", 0);
        }
        JSONObject user = data.optJSONObject("user");
        AppUtil.saveSession(activity, token, user == null ? "{}" : user.toString());
        if (AppUtil.getToken(activity) != null) {
            final Context appContext = activity.getApplicationContext();
            // Starts PushSyncTask with mode 1 only if the token just saved reads back as non-null.
            new Thread(new PushSyncTask(appContext, 1)).start();
        }
        if (AppUtil.isLoggedIn(activity.getApplicationContext())) {
            final Context appCtx2 = activity.getApplicationContext();
            // A second PushSyncTask, with mode 3, runs on a thread named "push-register" when
            // AppUtil.isLoggedIn reports true.
            new Thread(new PushSyncTask(appCtx2, 3), "push-register").start();
        }
        AppUtil.syncPushSettingsIfDirty(activity);
        if (AppUtil.getToken(activity) != null) {
            // Mode 0 is MODE_PRIVATE; the pending publish JSON and its save time are read from the
            // "almevan_deeplink" store.
            SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("almevan_deeplink", 0);
            String pendingJson = prefs.getString("pending_publish", "");
            long pendingAt = prefs.getLong("pending_publish_at", 0L);
            if (!TextUtils.isEmpty(pendingJson)) {
                // The request is cleared before the age check, so it is used at most once, even
                // when it is stale or PublishActivity fails to start.
                AppUtil.clearPendingPublish(activity);
                // A pending publish request is resumed only within 30 minutes
                long maxStaleMs = 1800000L;
                // A request saved 10 minutes ago (600000 ms) opens PublishActivity with the JSON
                // in "dl_publish"; one saved 40 minutes ago, or with no saved time (0), is
                // dropped.
                if (pendingAt > 0 && System.currentTimeMillis() - pendingAt <= maxStaleMs) {
                    try {
                        Intent publishIntent = new Intent(activity, PublishActivity.class);
                        publishIntent.putExtra("dl_publish", pendingJson);
                        activity.startActivity(publishIntent);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        // Recorded only after the session is saved, since a missing token throws earlier.
        EventTracker.track("login", null);
    }
}
