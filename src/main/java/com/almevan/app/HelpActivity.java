/*
 * Builds the neighbourhood help tab in code and fills it from background loaders. onCreate lays
 * out a header whose title view also serves as the status text, then a scrolling body with two
 * sibling containers. vContainer is shown only for the verify or login prompt. cardContainer holds
 * the pinned community card, the quick actions, the group chat entry, a message board with its own
 * fixed-height scroller, and the for-sale entry. Background work runs on plain threads through
 * HelpDataLoader, and the flags needVerify, chatLoading and firstResumeDone decide whether
 * loadChat and onResume start more. Taps go through HelpItemClickListener instances told apart by
 * an integer code.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Fields are public, and the activity itself is handed to every listener and loader it creates, so
 * those objects can read or write this state.
 */
public class HelpActivity extends Activity {
    /**
     * Not a separate view: onCreate points it at tvTitle, so status text replaces the header
     * title.
     */
    public TextView tvStatus;
    public TextView statsView;
    public TextView tvTitle;
    public LinearLayout ncCard;
    public TextView pinnedName;
    public TextView ncAddr;
    public LinearLayout cardContainer;
    public LinearLayout vContainer;
    public LinearLayout pinRow;
    public TextView chatActive;
    public TextView helpCountView;
    public LinearLayout messageContainer;
    public ScrollView messageScroll;
    public TextView sellCount;
    /**
     * Bound to the main looper, so code on background threads can post view updates through it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public int scrollPosition = 0;
    /**
     * Set by showVerifyPrompt; while true, loadChat returns at once and onResume only restarts
     * loader 1. Nothing in this class sets it back to false.
     */
    public boolean needVerify = false;
    public String lastName = "";
    public boolean messagesLoaded = false;
    public String lastAddress = "";
    public int pageIndex = 0;
    public int pageSize = 0;
    public boolean listLoaded = false;
    public boolean pendingRefresh = false;
    public String cachedBody = "";
    public String cachedText = "";
    /**
     * Guards loadChat against overlapping loads; this class sets it to true but never clears it,
     * so later calls do nothing until something else resets it.
     */
    public boolean chatLoading = false;
    /**
     * Lets onResume tell the resume that directly follows onCreate from later returns to the
     * screen.
     */
    public boolean firstResumeDone = false;
    public int loadCounter = 0;

    /** 显示认证/登录提示，隐藏卡片区 */
    public static void showVerifyPrompt(HelpActivity activity, boolean cached) {
        // Set before any null checks, so loadChat refuses to load the board even when the prompt
        // cannot be drawn.
        activity.needVerify = true;
        View cards = activity.cardContainer;
        if (cards != null) cards.setVisibility(View.GONE);
        ViewGroup prompt = activity.vContainer;
        // Before onCreate has built the layout there is nowhere to draw, but the flag above is
        // already set.
        if (prompt == null) return;
        // Cleared so that repeated calls replace the prompt instead of stacking copies.
        prompt.removeAllViews();
        activity.vContainer.setVisibility(View.VISIBLE);

        LinearLayout lc = AppUtil.createVerticalLayout(activity);
        lc.setBackground(AppUtil.roundedDrawable(activity, 0xffffffff, 14));
        lc.setGravity(Gravity.CENTER_HORIZONTAL);
        AppUtil.setPaddingDp(lc, activity, 18, 24, 18, 22);

        ImageView lock = AppUtil.createIconView(activity, R.drawable.ic_w_shield, 0xff0fa7ea);
        LinearLayout.LayoutParams lockLp = new LinearLayout.LayoutParams(AppUtil.dp(activity, 26), AppUtil.dp(activity, 26));
        lockLp.gravity = Gravity.CENTER_HORIZONTAL;
        lc.addView(lock, lockLp);

        // When cached is true the text asks only for community verification; when false it asks
        // the user to log in first. The same flag picks the subtext and the button label.
        TextView txt = AppUtil.createTextView(activity,
            cached ? "先完成小区认证，才能看到本小区邻居的互助"
                   : "登录并完成小区认证，才能看到本小区邻居的互助",
            15, 0xff45455b, true);
        txt.setGravity(Gravity.CENTER);
        txt.setLineSpacing(AppUtil.dp(activity, 3), 1.0F);
        LinearLayout.LayoutParams txtLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        txtLp.topMargin = AppUtil.dp(activity, 12);
        lc.addView(txt, txtLp);

        TextView sub = AppUtil.createTextView(activity,
            cached ? "认证你所在的小区，才能看到同小区邻居的互助留言和闲置。"
                   : "登录后认证你所在的小区，就能看到同小区邻居的互助。",
            12, 0xff8a8a99, false);
        sub.setGravity(Gravity.CENTER);
        sub.setLineSpacing(AppUtil.dp(activity, 3), 1.0F);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = AppUtil.dp(activity, 6);
        lc.addView(sub, subLp);

        View btn = AppUtil.primaryButton(activity, cached ? "去认证" : "去登录");
        // Both button labels use listener code 6, so the click handling does not depend on cached
        // here.
        btn.setOnClickListener(new HelpItemClickListener(activity, 6));
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp(activity, 48));
        btnLp.topMargin = AppUtil.dp(activity, 16);
        lc.addView(btn, btnLp);

        activity.vContainer.addView(lc);
    }

    /** 横排中的一个快捷操作项：居中标题，点击带水波纹 */
    public final void addActionItem(LinearLayout row, String title, View.OnClickListener click) {
        // The item gets width 0 and weight 1 when added, so the items in a row share its width
        // equally; three items and two 1 px dividers each take a third of what is left.
        LinearLayout item = AppUtil.createHorizontalLayout(this);
        item.setGravity(Gravity.CENTER);
        item.setMinimumHeight(AppUtil.dp(this, 46));
        TextView t = AppUtil.createTextView(this, title, 14, 0xff45455b, true);
        t.setSingleLine(true);
        t.setGravity(Gravity.CENTER);
        item.addView(t, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        item.setClickable(true);
        item.setOnClickListener(click);
        // If the theme lookup throws, the item has no ripple background but still handles clicks.
        try {
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
            item.setBackgroundResource(tv.resourceId);
        } catch (Throwable ignored) {}
        row.addView(item, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    public final void loadChat() {
        // Unverified users never load the board, so the verify prompt stays in place.
        if (needVerify) return;
        // messageContainer is null before onCreate finishes, and chatLoading blocks a second load
        // while one is flagged as running.
        if (messageContainer == null || chatLoading) return;
        chatLoading = true;
        // Old messages are removed first, so only the loading line shows while the new load runs.
        messageContainer.removeAllViews();
        TextView loadingView = AppUtil.createTextView(this, "正在读取留言板…", 13, 0xff8a8a99, false);
        loadingView.setGravity(Gravity.CENTER);
        loadingView.setPadding(0, AppUtil.dp(this, 26), 0, AppUtil.dp(this, 26));
        messageContainer.addView(loadingView);
        // Loader code 2 runs off the main thread; any view changes it makes have to reach the main
        // thread, for example through mainHandler.
        new Thread(new HelpDataLoader(this, 2)).start();
    }

    public final void showUnverifiedStatus() {
        // Returns quietly before onCreate has assigned the title view.
        if (tvStatus == null) return;
        tvStatus.setText("小区未认证");
        tvStatus.setTextColor(0xff8a8a99);
        tvStatus.setClickable(true);
        // Makes the title a tap target with listener code 4; nothing in this class removes the
        // listener again.
        tvStatus.setOnClickListener(new HelpItemClickListener(this, 4));
    }

    /** Puts the header title back to its default text when no community name is known. */
    public final void showDefaultName() {
        // Has no null check, so it relies on onCreate having assigned tvStatus. Because tvStatus
        // is tvTitle, this resets the large header title and leaves any click listener from
        // showUnverifiedStatus in place.
        tvStatus.setText("小区位置");
    }

    /** 横排分隔线：1dp宽 × 32dp高，居中，浅灰 */
    public final View createDivider() {
        View d = new View(this);
        d.setBackgroundColor(0xffe4e4ea);
        // Math.max keeps the divider at least 1 px wide even if dp(1) rounds to 0 on a low-density
        // screen.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Math.max(1, AppUtil.dp(this, 1)), AppUtil.dp(this, 32));
        lp.gravity = Gravity.CENTER_VERTICAL;
        d.setLayoutParams(lp);
        return d;
    }

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        AppUtil.setStatusBarLight(this);
        // When requireLogin returns false, the method stops before any layout or setContentView
        // and every view field stays null; the null checks in loadChat and showUnverifiedStatus
        // cover that case.
        if (!AppUtil.requireLogin(this)) return;

        LinearLayout root = AppUtil.createVerticalLayout(this);
        root.setBackgroundColor(0xffefefef);

        // 头部
        LinearLayout header = AppUtil.createHorizontalLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(0xffefefef);
        // Small screens get 12 dp side padding instead of 16; the title size drops from 28 to 24
        // the same way.
        AppUtil.setPaddingDp(header, this, AppUtil.isSmallScreen(this) ? 12 : 16, 6, AppUtil.isSmallScreen(this) ? 12 : 16, 8);

        View dot = new View(this);
        dot.setBackground(AppUtil.roundedDrawable(this, 0xffb8f5d8, 999));
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(AppUtil.dp(this, 8), AppUtil.dp(this, 8));
        dotLp.rightMargin = AppUtil.dp(this, 8);
        header.addView(dot, dotLp);

        tvTitle = AppUtil.createTextView(this, "小区位置", AppUtil.isSmallScreen(this) ? 24 : 28, 0xff1a1a1a, true);
        tvTitle.setLetterSpacing(-0.02f);
        tvTitle.setSingleLine(true);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        // 标题同时用作认证状态文字
        tvStatus = tvTitle;
        // Because of this alias, showUnverifiedStatus and showDefaultName overwrite the title
        // itself rather than a second line.
        header.addView(tvStatus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        statsView = AppUtil.createTextView(this, "注册 0 · 在线 0", 12, 0xff8a8a99, false);
        LinearLayout.LayoutParams statsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statsLp.leftMargin = AppUtil.dp(this, 9);
        header.addView(statsView, statsLp);

        View rightSpacer = new View(this);
        // A weighted spacer with width 0 and weight 1 pushes the rule button to the right edge.
        header.addView(rightSpacer, new LinearLayout.LayoutParams(0, 1, 1));

        TextView ruleBtn = AppUtil.createTextView(this, "规则", 12.5f, 0xff45455b, true);
        AppUtil.setPaddingDp(ruleBtn, this, 10, 6, 10, 6);
        ruleBtn.setBackground(AppUtil.roundedDrawable(this, 0xffe8f5fd, 999));
        ruleBtn.setClickable(true);
        ruleBtn.setOnClickListener(new HelpItemClickListener(this, 7));
        header.addView(ruleBtn);
        root.addView(header);

        // 主体
        ScrollView sv = new ScrollView(this);
        // fillViewport stretches short content to the full scroll height.
        sv.setFillViewport(true);
        sv.setClipToPadding(false);
        LinearLayout content = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(content, this, AppUtil.isSmallScreen(this) ? 12 : 14, 4, AppUtil.isSmallScreen(this) ? 12 : 14, 20);
        sv.addView(content);
        // Height 0 with weight 1 gives the scroll area all the vertical space the header leaves.
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));

        // 认证提示容器（未认证时显示）
        vContainer = AppUtil.createVerticalLayout(this);
        // Hidden until showVerifyPrompt fills and shows it. Because it is a sibling of
        // cardContainer, the prompt and the cards can be shown or hidden separately.
        vContainer.setVisibility(View.GONE);
        content.addView(vContainer);

        // 卡片容器（认证通过时显示）
        cardContainer = AppUtil.createVerticalLayout(this);
        AppUtil.addSpacer(cardContainer, this, 8);

        // 小区置顶卡片
        ncCard = AppUtil.createVerticalLayout(this);
        ncCard.setBackground(AppUtil.roundedDrawable(this, 0xff0fa7ea, 999));
        AppUtil.setPaddingDp(ncCard, this, 16, 11, 16, 11);
        pinRow = AppUtil.createHorizontalLayout(this); pinRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView ncTag = AppUtil.createTextView(this, "小区置顶", 12.5f, 0xff3a2a00, true);
        ncTag.setBackground(AppUtil.roundedDrawable(this, 0xffffc61a, 7));
        // Computed from density directly to allow a fractional 3.5 dp: at density 2.0 this gives 7
        // px, and at 3.0 it gives 10.5, rounded to 11 px.
        int padV = Math.round(getResources().getDisplayMetrics().density * 3.5f);
        ncTag.setPadding(AppUtil.dp(this, 10), padV, AppUtil.dp(this, 10), padV);
        ncTag.setSingleLine(true);
        LinearLayout.LayoutParams tagLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagLp.rightMargin = AppUtil.dp(this, 6);
        pinRow.addView(ncTag, tagLp);
        pinnedName = AppUtil.createTextView(this, "", 15, 0xffffffff, true);
        pinnedName.setSingleLine(true); pinnedName.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        nameLp.leftMargin = 0;
        pinRow.addView(pinnedName, nameLp);
        pinRow.addView(AppUtil.createTextView(this, "›", 16, 0xe6ffffff, true));
        ncCard.addView(pinRow);
        ncAddr = AppUtil.createTextView(this, "", 11.5f, 0xe6ffffff, false);
        ncAddr.setSingleLine(true); ncAddr.setEllipsize(TextUtils.TruncateAt.END);
        ncAddr.setPadding(0, AppUtil.dp(this, 6), 0, 0);
        ncCard.addView(ncAddr);
        // The whole pinned card, not just its name row, is the tap target for code 9.
        HelpItemClickListener ncClick = new HelpItemClickListener(this, 9);
        ncCard.setClickable(true); ncCard.setOnClickListener(ncClick);
        cardContainer.addView(ncCard);

        AppUtil.addSpacer(cardContainer, this, 10);

        // 快捷操作：三列横排
        {
            LinearLayout rg = AppUtil.createHorizontalLayout(this);
            rg.setGravity(Gravity.CENTER_VERTICAL);
            rg.setBackground(AppUtil.divLineBg(this, 0xffffffff, 0xffe4e4ea, 999));
            AppUtil.setPaddingDp(rg, this, 6, 0, 6, 0);
            rg.setMinimumHeight(AppUtil.dp(this, 58));
            addActionItem(rg, "骑手代取送", new HelpItemClickListener(this, 10));
            rg.addView(createDivider());
            addActionItem(rg, "找师傅帮忙", new HelpItemClickListener(this, 0));

            // 废旧资源回收——看开关，默认显示
            boolean recyclePanelVisible = true;
            try {
                JSONObject fg = AppUtil.getFlags(this);
                // optBoolean returns true when the key is missing, and any exception from getFlags
                // is swallowed, so the panel appears unless the flag is explicitly false.
                if (fg != null) recyclePanelVisible = fg.optBoolean("recycle_panel", true);
            } catch (Throwable ignored) {}
            // The second divider is added only together with the third item, so a two-item row has
            // exactly one divider between its halves.
            if (recyclePanelVisible) {
                rg.addView(createDivider());
                addActionItem(rg, "废旧资源回收", new HelpItemClickListener(this, 1));
            }
            cardContainer.addView(rg);
        }

        AppUtil.addSpacer(cardContainer, this, 10);

        // 小区群聊入口
        LinearLayout groupChatCard = AppUtil.createVerticalLayout(this);
        groupChatCard.setBackground(AppUtil.divLineBg(this, 0xffffffff, 0xffe4e4ea, 999));
        AppUtil.setPaddingDp(groupChatCard, this, 16, 9, 16, 9);
        LinearLayout groupChatRow = AppUtil.createHorizontalLayout(this);
        groupChatRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout groupIconBox = AppUtil.createVerticalLayout(this);
        groupIconBox.setGravity(Gravity.CENTER);
        groupIconBox.setBackground(AppUtil.roundedDrawable(this, 0xffe8f5fd, 12));
        groupIconBox.addView(
                AppUtil.createIconView(this, R.drawable.ic_w_chat, 0xff0b84c0),
                new LinearLayout.LayoutParams(AppUtil.dp(this, 18), AppUtil.dp(this, 18))
        );
        groupChatRow.addView(groupIconBox, new LinearLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40)));
        LinearLayout groupChatText = AppUtil.createVerticalLayout(this);
        LinearLayout.LayoutParams groupTextLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        groupTextLp.leftMargin = AppUtil.dp(this, 10);
        groupChatText.addView(AppUtil.createTextView(this, "小区群聊", 13.5f, 0xff45455b, true));
        chatActive = AppUtil.createTextView(this, "看看邻居在聊什么", 10.5f, 0xff8a8a99, false);
        chatActive.setPadding(0, AppUtil.dp(this, 2), 0, 0);
        groupChatText.addView(chatActive);
        groupChatRow.addView(groupChatText, groupTextLp);
        TextView intoBtn = AppUtil.createTextView(this, "进入", 10.5f, 0xff0b84c0, true);
        intoBtn.setBackground(AppUtil.roundedDrawable(this, 0xffe8f5fd, 999));
        intoBtn.setPadding(AppUtil.dp(this, 11), AppUtil.dp(this, 4), AppUtil.dp(this, 11), AppUtil.dp(this, 4));
        groupChatRow.addView(intoBtn);
        groupChatRow.setClickable(true);
        // The listener sits on the inner row, not the card, so the card's padding is not tappable;
        // the 进入 label is plain text inside that row.
        groupChatRow.setOnClickListener(new HelpItemClickListener(this, 8));
        groupChatCard.addView(groupChatRow);
        cardContainer.addView(groupChatCard);

        AppUtil.addSpacer(cardContainer, this, 10);

        // 小区互助留言板
        LinearLayout helpEntryCard = AppUtil.createVerticalLayout(this);
        helpEntryCard.setBackground(AppUtil.divLineBg(this, 0xffffffff, 0xffe4e4ea, 14));
        AppUtil.setPaddingDp(helpEntryCard, this, 16, 12, 16, 10);
        LinearLayout chatHeader = AppUtil.createHorizontalLayout(this);
        chatHeader.setGravity(Gravity.CENTER_VERTICAL);
        chatHeader.addView(AppUtil.createTextView(this, "小区互助留言板", 15, 0xff45455b, true));
        helpCountView = AppUtil.createTextView(this, "", 11.5f, 0xff8a8a99, false);
        LinearLayout.LayoutParams chatCountLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chatCountLp.leftMargin = AppUtil.dp(this, 6);
        chatHeader.addView(helpCountView, chatCountLp);
        chatHeader.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        TextView postHelp = AppUtil.createTextView(this, "发互助", 11.5f, 0xff0b84c0, true);
        postHelp.setBackground(AppUtil.roundedDrawable(this, 0xffe8f5fd, 999));
        postHelp.setPadding(AppUtil.dp(this, 11), AppUtil.dp(this, 5), AppUtil.dp(this, 11), AppUtil.dp(this, 5));
        postHelp.setClickable(true);
        postHelp.setOnClickListener(new HelpItemClickListener(this, 2));
        chatHeader.addView(postHelp);
        helpEntryCard.addView(chatHeader);
        // Messages go into this container, which loadChat clears and refills.
        messageContainer = AppUtil.createVerticalLayout(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setScrollbarFadingEnabled(false);
        scroll.setOnTouchListener(new TouchFeedbackListener(1));
        scroll.addView(messageContainer);
        messageScroll = scroll;
        // A fixed 190 dp height keeps the board a bounded inner scroller inside the page's outer
        // ScrollView instead of letting it grow with the number of messages.
        LinearLayout.LayoutParams chatScrollLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp(this, 190));
        chatScrollLp.topMargin = AppUtil.dp(this, 6);
        helpEntryCard.addView(scroll, chatScrollLp);
        cardContainer.addView(helpEntryCard);

        AppUtil.addSpacer(cardContainer, this, 10);

        // 本小区在卖入口
        LinearLayout sellCard = AppUtil.createHorizontalLayout(this);
        sellCard.setGravity(Gravity.CENTER_VERTICAL);
        sellCard.setBackground(AppUtil.divLineBg(this, 0xffffffff, 0xffe4e4ea, 999));
        AppUtil.setPaddingDp(sellCard, this, 16, 9, 16, 9);
        sellCard.setClickable(true); sellCard.setOnClickListener(new HelpItemClickListener(this, 3));

        LinearLayout sIconBox = AppUtil.createVerticalLayout(this);
        sIconBox.setGravity(Gravity.CENTER);
        sIconBox.setBackground(AppUtil.roundedDrawable(this, 0xffe8f5fd, 12));
        sIconBox.addView(
                AppUtil.createIconView(this, R.drawable.ic_w_box, 0xff0b84c0),
                new LinearLayout.LayoutParams(AppUtil.dp(this, 18), AppUtil.dp(this, 18))
        );
        sellCard.addView(sIconBox, new LinearLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40)));

        LinearLayout sText = AppUtil.createVerticalLayout(this);
        LinearLayout.LayoutParams sTextLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        sTextLp.leftMargin = AppUtil.dp(this, 10);
        sText.addView(AppUtil.createTextView(this, "本小区在卖", 13.5f, 0xff45455b, true));
        // Starts with a counting placeholder; nothing in this class replaces that text.
        sellCount = AppUtil.createTextView(this, "正在统计…", 11.5f, 0xff8a8a99, false);
        LinearLayout.LayoutParams sCountLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sCountLp.topMargin = AppUtil.dp(this, 2);
        sText.addView(sellCount, sCountLp);
        sellCard.addView(sText, sTextLp);
        sellCard.addView(AppUtil.createTextView(this, "›", 16, 0xff8a8a99, true));
        cardContainer.addView(sellCard);
        content.addView(cardContainer);

        setContentView(root);
        // Called after setContentView, with root and the tab key "help".
        AppUtil.setupBottomTabs(this, root, "help");

        // Only loader 1 starts here; the board is loaded only through loadChat, and the first
        // onResume skips loading because this call has already run.
        new Thread(new HelpDataLoader(this, 1)).start();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // 第二次及之后 resume 才刷新（第一次已在 onCreate 中加载）
        if (!firstResumeDone) {
            // The first resume comes right after onCreate, so it only records that it happened.
            firstResumeDone = true;
        } else if (needVerify) {
            // 未认证：只刷新状态，不读留言板
            new Thread(new HelpDataLoader(this, 1)).start();
        } else {
            // The verified path restarts loader 1 and reloads the board; loadChat still returns
            // early while chatLoading remains set from an earlier call.
            new Thread(new HelpDataLoader(this, 1)).start();
            loadChat();
        }
    }
}
