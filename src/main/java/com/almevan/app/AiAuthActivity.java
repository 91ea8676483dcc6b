/*
 * Builds, in code, a screen that lists the user's AI-assistant access credentials and shows a
 * freshly created credential once so it can be copied. onCreate builds the header and a scrolling
 * content area, then calls showAuthPanel and loadCredentials in that order. loadCredentials starts
 * a background McpTokenTask and hands it this activity; the activity's public fields (credentials,
 * usedCount, maxCount, expiryOptions, credentialText and the view references) are the state that
 * task and the small listener classes share with it. Each credential becomes a card showing its
 * scope, token prefix, expiry and last use, with times read and shown in Asia/Shanghai time. The
 * overlay, confirmClose and copyCredential together warn the user before the one-time credential
 * is closed without being copied.
 */
package com.almevan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AI 助手授权页。
 */
public class AiAuthActivity extends Activity {

    /**
     * Handler bound to the main thread's looper, so anything posted through it runs on the UI
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * root holds the whole screen; contentLayout is emptied and refilled whenever the page
     * switches, so the list-page fields below point to new views after each showAuthPanel call.
     */
    public FrameLayout root;
    public LinearLayout contentLayout;
    public LinearLayout credentialList;
    public TextView createButton;
    public TextView limitHint;
    public TextView titleView;
    public TextView revokeAllButton;

    /**
     * Overlay views for the one-time credential; onBackPressed treats a visible overlay as the
     * top-most state.
     */
    public FrameLayout overlay;
    public TextView overlayMessage;
    public TextView copyStatus;

    /**
     * True while the scope-picking page is showing; it blocks loadCredentials, hides the
     * revoke-all button, and makes Back return to the list.
     */
    public boolean scopePicking = false;
    /**
     * Guard against overlapping loads: set before the background task starts, and while it stays
     * true further loadCredentials calls return at once.
     */
    public boolean loading = false;
    public boolean ready = false;

    /**
     * Parsed credential list, read by renderCredentials; null or empty shows the empty-state card.
     */
    public JSONArray credentials;
    public JSONArray presetList;
    public JSONArray expiryOptions;
    /**
     * usedCount against maxCount decides whether new credentials may be created, for example 5
     * used of 5 allowed disables the create button.
     */
    public int usedCount = 0;
    public int maxCount = 5;

    public EditText inputField;
    public LinearLayout scopeContainer;
    public TextView scopeHint;
    public TextView hintText;

    /**
     * Full credential text for the overlay; empty or null means there is nothing left to copy, and
     * resetOverlay clears it.
     */
    public String credentialText;
    /**
     * selectedScope indexes the three scope cards (0 read-only, 1 publish, 2 full); selectedDays
     * defaults to 30, which is also one of the fallback expiry choices.
     */
    public int selectedScope = 0;
    public int selectedDays = 30;
    public boolean copied = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the login check fails, onCreate stops here, before any view is built, so
        // showAuthPanel and loadCredentials never run.
        if (!AppUtil.requireLogin(this)) {
            return;
        }

        AppUtil.setStatusBarLight(this);

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFFEFEFEF);

        LinearLayout contentRoot = AppUtil.createVerticalLayout(this);

        // 顶栏
        FrameLayout header = new FrameLayout(this);
        header.setPadding(AppUtil.dp(this, 16), AppUtil.dp(this, 8),
                AppUtil.dp(this, 16), AppUtil.dp(this, 6));
        View backBtn = AppUtil.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        // The listener gets the activity plus a numeric code (2 here, 3 for revoke-all, 4 for
        // create) and acts on that code.
        backBtn.setOnClickListener(new AiAuthActionListener(this, 2));
        FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40));
        backLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        header.addView(backBtn, backLp);

        titleView = AppUtil.createMediumTextView(this, "AI 助手授权", 18, 0xFF45455B);
        titleView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.gravity = Gravity.CENTER;
        header.addView(titleView, titleLp);

        // 全部撤销, 只在授权列表页显示
        revokeAllButton = AppUtil.createTextView(this, "全部撤销", 13, 0xFFFF3B30, true);
        revokeAllButton.setGravity(Gravity.CENTER);
        revokeAllButton.setPadding(AppUtil.dp(this, 8), AppUtil.dp(this, 6),
                AppUtil.dp(this, 2), AppUtil.dp(this, 6));
        // Starts hidden; updateButtons shows it only on the list page and only when usedCount is
        // above zero.
        revokeAllButton.setVisibility(View.GONE);
        revokeAllButton.setOnClickListener(new AiAuthActionListener(this, 3));
        FrameLayout.LayoutParams revokeLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, AppUtil.dp(this, 36));
        revokeLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        header.addView(revokeAllButton, revokeLp);

        contentRoot.addView(header);

        // 内容滚动区
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        contentLayout = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(contentLayout, this, 16, 8, 16, 24);
        scrollView.addView(contentLayout);
        // Height 0 with weight 1 lets the scroll view take whatever height the header leaves.
        contentRoot.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        root.addView(contentRoot, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);

        // The list page must be built first, because loadCredentials writes its loading text into
        // the credentialList view that showAuthPanel creates.
        showAuthPanel();
        loadCredentials();
    }

    @Override
    public final void onBackPressed() {
        // Order matters: an open overlay goes through confirmClose so an uncopied credential is
        // not lost, the scope page returns to the list and reloads it, and only otherwise does the
        // activity finish.
        if (overlay != null && overlay.getVisibility() == View.VISIBLE) confirmClose();
        else if (scopePicking) { showAuthPanel(); loadCredentials(); }
        else super.onBackPressed();
    }

    // 授权列表页
    public final void showAuthPanel() {
        // Rebuilds the list page from scratch, replacing credentialList, limitHint and
        // createButton with new views; updateButtons and renderCredentials then apply the current
        // counts and data to those new views.
        scopePicking = false;
        titleView.setText("AI 助手授权");

        contentLayout.removeAllViews();

        LinearLayout intro = AppUtil.createCardLayout(this, 16);
        TextView introText = AppUtil.createMediumTextView(this,
                "授权后，第三方 AI 可以代你查看商品和消息，并按你的授权发布或回复。",
                13, 0xFF45455B);
        introText.setLineSpacing(AppUtil.dp(this, 3), 1.0f);
        intro.addView(introText);
        TextView introHint = AppUtil.createTextView(this,
                "随时可以撤销，撤销后立即失效。", 12, 0xFF8A8A99, false);
        introHint.setPadding(0, AppUtil.dp(this, 6), 0, 0);
        intro.addView(introHint);
        contentLayout.addView(intro);

        credentialList = AppUtil.createVerticalLayout(this);
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listLp.topMargin = AppUtil.dp(this, 12);
        contentLayout.addView(credentialList, listLp);

        // The limit text takes maxCount at build time; a later change to maxCount appears only
        // after the next rebuild.
        limitHint = AppUtil.createTextView(this,
                "最多 " + maxCount + " 个有效凭据，请先撤销旧的", 12, 0xFFC9821F, false);
        limitHint.setGravity(Gravity.CENTER);
        limitHint.setVisibility(View.GONE);
        LinearLayout.LayoutParams limitLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        limitLp.topMargin = AppUtil.dp(this, 14);
        contentLayout.addView(limitHint, limitLp);

        createButton = AppUtil.createPrimaryButton(this, "＋ 新建授权");
        createButton.setOnClickListener(new AiAuthActionListener(this, 4));
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLp.topMargin = AppUtil.dp(this, 18);
        contentLayout.addView(createButton, btnLp);

        updateButtons();
        renderCredentials();
    }

    // 网络
    public final void loadCredentials() {
        // Skipped while picking a scope, because credentialList then belongs to a page that is not
        // on screen, and skipped while a load is running.
        if (loading || scopePicking) return;
        loading = true;
        if (credentialList != null) {
            credentialList.removeAllViews();
            TextView loadingText = AppUtil.createTextView(this, "正在加载…", 13, 0xFF8A8A99, false);
            loadingText.setGravity(Gravity.CENTER);
            loadingText.setPadding(0, AppUtil.dp(this, 30), 0, AppUtil.dp(this, 30));
            credentialList.addView(loadingText);
        }
        // Network work runs on a plain thread; McpTokenTask receives this activity and code 1.
        new Thread(new McpTokenTask(this, 1)).start();
    }

    /**
     * Fills the row with one chip per expiry length, clearing it first so a repeat call replaces
     * the chips rather than adding more.
     */
    public final void addExpiryChoices(LinearLayout row) {
        row.removeAllViews();
        int[] days;
        // Uses the server-provided choices when present; a non-numeric entry becomes 0 through
        // optInt. With no choices the fixed list 7, 30, 90, 180 is used.
        if (expiryOptions != null && expiryOptions.length() > 0) {
            days = new int[expiryOptions.length()];
            for (int i = 0; i < days.length; i++) days[i] = expiryOptions.optInt(i, 0);
        } else {
            days = new int[]{7, 30, 90, 180};
        }
        for (int i = 0; i < days.length; i++) {
            final int value = days[i];
            // The chip whose value equals selectedDays is drawn highlighted; if no value matches,
            // none is highlighted.
            boolean selected = value == selectedDays;
            TextView choice = AppUtil.createChipView(this, value + " 天",
                    selected ? 0xFF0B84C0 : 0xFFF2F7FB,
                    selected ? 0xFFFFFFFF : 0xFF5E5E70,
                    14, 8);
            choice.setMinHeight(AppUtil.dp(this, 36));
            choice.setClickable(true);
            // The listener receives the chip's day value and the row, so it can act on that value
            // and rebuild the chips.
            choice.setOnClickListener(new AiAuthValueClickListener(this, value, row, 0));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) lp.leftMargin = AppUtil.dp(this, 8);
            row.addView(choice, lp);
        }
    }

    public final void renderCredentials() {
        // Does nothing until showAuthPanel has created the list container.
        if (credentialList == null) return;
        credentialList.removeAllViews();
        JSONArray list = credentials;
        // A null or empty list shows a guidance card instead of cards.
        if (list == null || list.length() == 0) {
            LinearLayout empty = AppUtil.createVerticalLayout(this);
            empty.setGravity(Gravity.CENTER);
            AppUtil.setPaddingDp(empty, this, 20, 40, 20, 40);
            TextView emptyTitle = AppUtil.createMediumTextView(this, "还没有授权任何 AI 助手",
                    14, 0xFF45455B);
            empty.addView(emptyTitle);
            TextView emptyHint = AppUtil.createTextView(this,
                    "添加后，ChatGPT、Claude 这类 AI 才能帮你查看和操作归仓；\n不授权，它们用不到你的账号。",
                    12, 0xFF8A8A99, false);
            emptyHint.setGravity(Gravity.CENTER);
            emptyHint.setLineSpacing(AppUtil.dp(this, 3), 1.0f);
            emptyHint.setPadding(0, AppUtil.dp(this, 8), 0, 0);
            empty.addView(emptyHint);
            credentialList.addView(empty);
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.optJSONObject(i);
            // Entries that are not JSON objects are skipped rather than drawn.
            if (obj == null) continue;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = AppUtil.dp(this, 10);
            // A blank or missing name shows as "AI 助手"; a missing id becomes 0, which later
            // suppresses the revoke button; only status "revoked" counts as revoked, and a missing
            // status counts as active.
            credentialList.addView(
                    buildCredentialCard(obj, obj.optInt("id", 0),
                            obj.optString("name", "").trim().isEmpty() ? "AI 助手" : obj.optString("name", ""),
                            "revoked".equals(obj.optString("status", "active"))),
                    lp);
        }
    }

    /**
     * Builds one card in four rows: name with scope chips, token prefix, expiry or revocation
     * line, then last use with an optional revoke button.
     */
    private View buildCredentialCard(JSONObject item, final int id, String displayName, final boolean revoked) {
        LinearLayout card = AppUtil.createCardLayout(this, 16);

        // 第一行：名字 + 权限/已撤销 chips
        LinearLayout topRow = AppUtil.createHorizontalLayout(this);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView nameView = AppUtil.createMediumTextView(this, displayName, 15, 0xFF45455B);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        topRow.addView(nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout chipRow = AppUtil.createHorizontalLayout(this);
        chipRow.setGravity(Gravity.CENTER_VERTICAL);

        boolean canPublish = false;
        boolean canReply = false;
        JSONArray scopes = item.optJSONArray("scopes");
        // Scope label precedence: "messages:write" wins over "posts:write", so a credential
        // holding both shows "完全授权"; with neither, or with no scopes array, it shows "只读".
        if (scopes != null) {
            for (int i = 0; i < scopes.length(); i++) {
                String s = scopes.optString(i);
                if ("posts:write".equals(s)) canPublish = true;
                if ("messages:write".equals(s)) canReply = true;
            }
        }
        if (canReply) chipRow.addView(AppUtil.createChipView(this, "完全授权", 0xFFFDECEC, 0xFFFF3B30, 8, 3));
        else if (canPublish) chipRow.addView(AppUtil.createChipView(this, "可发布·改价", 0xFFFDECEC, 0xFFFF3B30, 8, 3));
        else chipRow.addView(AppUtil.createChipView(this, "只读", 0xFFF2F7FB, 0xFF8A8A99, 8, 3));

        // The revoked chip is added beside the scope chip, not instead of it.
        if (revoked) chipRow.addView(AppUtil.createChipView(this, "已撤销", 0xFFF2F7FB, 0xFF8A8A99, 8, 3));
        topRow.addView(chipRow);
        card.addView(topRow);

        // 第二行：凭据前缀
        LinearLayout tokenRow = AppUtil.createHorizontalLayout(this);
        tokenRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView tokenText = AppUtil.createTextView(this,
                item.optString("token_prefix", "") + "……", 12, 0xFF8A8A99, false);
        tokenText.setTypeface(Typeface.MONOSPACE);
        tokenRow.addView(tokenText);

        if (item.optBoolean("device_bound", false)) {
            TextView boundText = AppUtil.createTextView(this, "· 已绑定本机", 11.5f, 0xFF8A8A99, false);
            boundText.setPadding(AppUtil.dp(this, 6), 0, 0, 0);
            tokenRow.addView(boundText);
        }
        LinearLayout.LayoutParams tokenLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tokenLp.topMargin = AppUtil.dp(this, 8);
        card.addView(tokenRow, tokenLp);

        // 第三行：到期/撤销信息
        String status = item.optString("status", "active");
        String expiresDate = item.optString("expires_at", "");
        // Keeps the first ten characters, the yyyy-MM-dd part of a "yyyy-MM-dd HH:mm:ss" value;
        // shorter values are kept as they are.
        if (expiresDate.length() >= 10) expiresDate = expiresDate.substring(0, 10);

        String expiryText;
        if ("revoked".equals(status)) {
            String revokedAt = item.optString("revoked_at", "");
            // A revoked time shorter than ten characters is dropped and the plain "已撤销" text is
            // shown.
            String revokedDate = (revokedAt.length() >= 10) ? revokedAt.substring(0, 10) : "";
            expiryText = revokedDate.length() != 0 ? ("已于 " + revokedDate + " 撤销") : "已撤销";
        } else {
            long expMs = parseTimestamp(item.optString("expires_at", ""));
            // parseTimestamp returns 0 for a missing or unparsable time, so this branch runs only
            // for a real instant.
            if (expMs > 0L) {
                long nowMs = System.currentTimeMillis();
                if (expMs <= nowMs) {
                    expiryText = "已于 " + expiresDate + " 过期";
                } else {
                    // Rounds up to whole days: 36 hours left is 1.5 days, shown as 2; a single
                    // minute left still shows 1.
                    long daysLeft = (long) Math.ceil((expMs - nowMs) / (24.0 * 60 * 60 * 1000));
                    expiryText = expiresDate + " 到期 · 还剩 " + daysLeft + " 天";
                }
            } else {
                // The expiry could not be parsed, so the raw date prefix is shown without a
                // countdown, or "到期时间未知" when it is empty.
                expiryText = expiresDate.length() == 0 ? "到期时间未知" : (expiresDate + " 到期");
            }
        }
        // Grey by default; only an active credential whose parsed expiry is already past turns
        // orange.
        int expiryColor = 0xFF5E5E70;
        if (!"revoked".equals(item.optString("status", "active"))) {
            long expMs = parseTimestamp(item.optString("expires_at", ""));
            if (expMs > 0L && expMs <= System.currentTimeMillis()) expiryColor = 0xFFC9821F;
        }
        TextView expiryView = AppUtil.createTextView(this, expiryText, 12, expiryColor, false);
        LinearLayout.LayoutParams expiryLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        expiryLp.topMargin = AppUtil.dp(this, 5);
        card.addView(expiryView, expiryLp);

        // 第四行：上次使用时间 + 撤销按钮
        LinearLayout bottomRow = AppUtil.createHorizontalLayout(this);
        bottomRow.setGravity(Gravity.CENTER_VERTICAL);

        StringBuilder usage = new StringBuilder("上次使用：");
        long lastMs = parseTimestamp(item.optString("last_used_at", ""));
        String usageText;
        // A missing or unparsable last-use time counts as never used.
        if (lastMs <= 0L) {
            usageText = "从未使用";
        } else {
            // Dates are compared as yyyy-MM-dd strings in Shanghai time, so "today" follows that
            // calendar day rather than the device's time zone.
            String todayKey = shanghaiFormat("yyyy-MM-dd").format(new Date());
            String lastKey = shanghaiFormat("yyyy-MM-dd").format(new Date(lastMs));
            if (todayKey.equals(lastKey)) {
                usageText = "今天 " + shanghaiFormat("HH:mm").format(new Date(lastMs));
            } else {
                // Adding 24 hours to the last use and getting today's date means it was the
                // previous day; for example, a use at 23:30 yesterday plus 24 hours gives 23:30
                // today, which matches.
                String yesterdayKey = shanghaiFormat("yyyy-MM-dd").format(new Date(lastMs + 24L * 60 * 60 * 1000));
                if (todayKey.equals(yesterdayKey)) {
                    usageText = "昨天 " + shanghaiFormat("HH:mm").format(new Date(lastMs));
                } else {
                    usageText = shanghaiFormat("MM-dd HH:mm").format(new Date(lastMs));
                }
            }
        }
        usage.append(usageText);
        bottomRow.addView(AppUtil.createTextView(this, usage.toString(), 12, 0xFF8A8A99, false),
                AppUtil.createWeightLayoutParams());

        // A revoke button is shown only for a credential that is not yet revoked and has a
        // positive id.
        if (!revoked && id > 0) {
            TextView revokeBtn = AppUtil.createTextView(this, "撤销", 12.5f, 0xFFFF3B30, true);
            revokeBtn.setGravity(Gravity.CENTER);
            revokeBtn.setPadding(AppUtil.dp(this, 10), AppUtil.dp(this, 6), AppUtil.dp(this, 2), AppUtil.dp(this, 6));
            revokeBtn.setClickable(true);
            // The listener receives the id, the whole item and code 1.
            revokeBtn.setOnClickListener(new AiAuthValueClickListener(this, id, item, 1));
            bottomRow.addView(revokeBtn);
        }

        LinearLayout.LayoutParams bottomLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomLp.topMargin = AppUtil.dp(this, 8);
        card.addView(bottomRow, bottomLp);

        // Revoked cards are drawn at 60% opacity.
        if (revoked) card.setAlpha(0.6f);
        return card;
    }

    // 范围选择
    public final void renderScopeOptions() {
        // Does nothing until scopeContainer has been assigned.
        if (scopeContainer == null) return;
        scopeContainer.removeAllViews();

        // Three fixed levels; the positions match selectedScope 0, 1 and 2.
        String[][] items = new String[][] {
                {"只读", "查看我的资料、商品和消息，不能代为操作"},
                {"可以发布和改价", "在只读基础上，允许发布商品、改价、下架"},
                {"完全授权", "在上面基础上，允许代我回复消息"},
        };
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            final boolean selected = selectedScope == index;
            // 完全授权用浅红底，其余白底
            int bgFill = index == 2 ? 0xFFFDECEC : 0xFFFFFFFF;
            FrameLayout card = new FrameLayout(this);

            int cardStroke = 0xFFE4E4EA;
            if (selected) {
                GradientDrawable bg = AppUtil.roundedDrawable(this, bgFill, 12);
                // The selected border is 1.5dp in pixels, rounded, and never thinner than 1 pixel.
                bg.setStroke(Math.max(1, Math.round(AppUtil.dp(this, 1) * 1.5f)), 0xFF0B84C0);
                card.setBackground(bg);
            } else {
                card.setBackground(AppUtil.strokedRoundDrawable(this, bgFill, cardStroke, 12));
            }
            card.setClickable(true);
            // The listener receives the card's index and code 0.
            card.setOnClickListener(new AiAuthIndexClickListener(this, index, 0));

            LinearLayout layout = AppUtil.createHorizontalLayout(this);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(AppUtil.dp(this, 16), AppUtil.dp(this, 14), AppUtil.dp(this, 16), AppUtil.dp(this, 14));

            FrameLayout dot = new FrameLayout(this);
            // Radio-style dot: a filled blue circle with an 8dp inner dot when selected, otherwise
            // a white circle with a grey ring.
            if (selected) dot.setBackground(AppUtil.strokedRoundDrawable(this, 0xFF0B84C0, 0xFF0B84C0, 999));
            else dot.setBackground(AppUtil.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFF8A8A99, 999));
            if (selected) {
                View innerDot = new View(this);
                innerDot.setBackground(AppUtil.roundedDrawable(this, 0xFF0B84C0, 999));
                FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(AppUtil.dp(this, 8), AppUtil.dp(this, 8));
                dotLp.gravity = Gravity.CENTER;
                dot.addView(innerDot, dotLp);
            }
            layout.addView(dot, new LinearLayout.LayoutParams(AppUtil.dp(this, 18), AppUtil.dp(this, 18)));

            LinearLayout textCol = AppUtil.createVerticalLayout(this);
            TextView title = AppUtil.createMediumTextView(this, items[i][0], 14,
                    selected ? 0xFF0B84C0 : 0xFF45455B);
            title.setGravity(Gravity.CENTER_VERTICAL);
            title.setSingleLine(true);
            // Fixed heights for title and description keep every card the same size inside its
            // fixed 68dp height; the description is cut to one line with an ellipsis.
            textCol.addView(title, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, AppUtil.dp(this, 20)));
            TextView desc = AppUtil.createTextView(this, items[i][1], 11.5f, 0xFF8A8A99, false);
            desc.setSingleLine(true);
            desc.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, AppUtil.dp(this, 16));
            descLp.topMargin = AppUtil.dp(this, 4);
            textCol.addView(desc, descLp);
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textLp.leftMargin = AppUtil.dp(this, 12);
            layout.addView(textCol, textLp);

            card.addView(layout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // 选中时右上角标 ✓ 提示
            if (selected) {
                TextView checkBadge = AppUtil.createTextView(this, "✓", 14, 0xFF0B84C0, true);
                checkBadge.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(AppUtil.dp(this, 20), AppUtil.dp(this, 20));
                badgeLp.gravity = Gravity.END | Gravity.TOP;
                badgeLp.topMargin = AppUtil.dp(this, 12);
                badgeLp.rightMargin = AppUtil.dp(this, 12);
                card.addView(checkBadge, badgeLp);
            }

            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp(this, 68));
            if (i > 0) cardLp.topMargin = AppUtil.dp(this, 8);
            scopeContainer.addView(card, cardLp);
        }
    }

    public final void updateScopeHint() {
        if (scopeHint == null) return;
        // The hint is hidden only for the read-only scope (0) and shown for either write scope.
        scopeHint.setVisibility(selectedScope == 0 ? View.GONE : View.VISIBLE);
    }

    // 工具
    public final TextView createSectionLabel(String text, boolean first) {
        TextView label = AppUtil.createMediumTextView(this, text, 13, 0xFF45455B);
        label.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp(this, 20));
        lp.topMargin = first ? AppUtil.dp(this, 0) : AppUtil.dp(this, 24);
        lp.bottomMargin = AppUtil.dp(this, 10);
        label.setLayoutParams(lp);
        return label;
    }

    /**
     * Hides and clears the overlay, forgets the credential and its copied flag, then rebuilds the
     * list page and reloads it.
     */
    public final void resetOverlay() {
        if (overlay != null) overlay.setVisibility(View.GONE);
        if (overlayMessage != null) overlayMessage.setText("");
        credentialText = null;
        copied = false;
        showAuthPanel();
        loadCredentials();
    }

    public final void refreshStepViews() {
        // Each of these thin wrappers forwards to a single method, so changing the target changes
        // every caller that goes through the wrapper.
        renderScopeOptions();
    }

    public final void startStep() {
        updateScopeHint();
    }

    public static void retryStep(AiAuthActivity activity) {
        copyCredential(activity);
    }

    public final void exitAuth() {
        resetOverlay();
    }

    public final void confirmBackIfPicking() {
        confirmClose();
    }

    public final void resetCreateForm() {
        showAuthPanel();
    }

    /**
     * Closes at once when the credential was copied or there is nothing to show; otherwise it asks
     * first, since the text cannot be shown again once closed.
     */
    public final void confirmClose() {
        if (copied || credentialText == null || credentialText.length() == 0) {
            resetOverlay();
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("还没复制？");
        b.setMessage("关闭后无法再次查看这串凭证，只能撤销后重新创建。");
        // Both buttons use AiAuthClickListener with different codes (1 and 2).
        b.setNegativeButton("去复制", new AiAuthClickListener(this, 1));
        b.setPositiveButton("仍然关闭", new AiAuthClickListener(this, 2));
        b.show();
    }

    /**
     * Does nothing when there is no credential text.
     */
    public static void copyCredential(AiAuthActivity activity) {
        if (activity.credentialText == null || activity.credentialText.length() == 0) return;
        try {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("归仓 AI 授权", activity.credentialText));
            // Setting copied lets a later confirmClose skip its warning dialog.
            activity.copied = true;
            activity.copyStatus.setText("已复制 ✓");
            AppUtil.showToast(activity, "已复制，请粘贴到你的 AI 工具里");
        } catch (Throwable ignore) {
            AppUtil.showToast(activity, "复制失败，请长按上面的凭证手动复制");
        }
    }

    public final void updateButtons() {
        // At or above the limit the create button is disabled and dimmed to 45% and the limit hint
        // appears; each view is updated only if it exists.
        boolean atLimit = usedCount >= maxCount;
        if (createButton != null) {
            createButton.setEnabled(!atLimit);
            createButton.setAlpha(atLimit ? 0.45f : 1.0f);
        }
        if (limitHint != null) limitHint.setVisibility(atLimit ? View.VISIBLE : View.GONE);
        if (revokeAllButton != null) {
            revokeAllButton.setVisibility(scopePicking || usedCount <= 0 ? View.GONE : View.VISIBLE);
        }
    }

    public static SimpleDateFormat shanghaiFormat(String pattern) {
        // Each call returns a new formatter set to Asia/Shanghai with the Chinese locale, so no
        // formatter is shared between callers or threads.
        SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.CHINA);
        fmt.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return fmt;
    }

    public static long parseTimestamp(String value) {
        // Anything shorter than the 19 characters of "yyyy-MM-dd HH:mm:ss", including null,
        // returns 0 without trying to parse.
        if (value == null || value.length() < 19) return 0L;
        try {
            // Characters after a parsed "yyyy-MM-dd HH:mm:ss" prefix are ignored; the value is
            // read as Shanghai local time.
            Date d = shanghaiFormat("yyyy-MM-dd HH:mm:ss").parse(value);
            return d != null ? d.getTime() : 0L;
        } catch (Exception ignore) {
            return 0L;
        }
    }
}
