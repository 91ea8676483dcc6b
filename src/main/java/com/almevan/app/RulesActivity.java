/*
 * Shows the community rules screen. onCreate builds a header and an empty scrolling container,
 * then calls showLoading, which fills that container with a loading card and starts a background
 * thread running ActionRunnable4 with code 21 and this activity. container and mainHandler are
 * public fields, so code outside this class can reach them. mainHandler is bound to the main
 * Looper, the thread on which views may be changed. buildRuleCard makes a titled card with a retry
 * link wired to RulesClickListener code 1, and the back button uses code 0.
 */
package com.almevan.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 社区公约页。先显示加载中卡片，再在后台线程读取公约。
 */
public class RulesActivity extends Activity {
    /**
     * Created at field initialization on the main Looper, so any Runnable posted to it runs on the
     * UI thread, even when it is posted from the thread started in showLoading.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public LinearLayout container;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.setStatusBarLight(this);

        LinearLayout root = AppUtil.createVerticalLayout(this);
        root.setBackgroundColor(-1052689);

        LinearLayout header = AppUtil.createHorizontalLayout(this);
        header.setPadding(AppUtil.dp(this, 14), AppUtil.dp(this, 8), AppUtil.dp(this, 14), AppUtil.dp(this, 6));
        View back = AppUtil.iconButton(this, R.drawable.ic_back, -12237477);
        back.setOnClickListener(new RulesClickListener(this, 0));
        header.addView(back, new LinearLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40)));
        TextView title = AppUtil.createTextView(this, "社区公约", 18, -12237477, true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        View rightSpacer = new View(this);
        // The empty 40dp spacer matches the back button's width, so the weighted title stays
        // centered on screen.
        header.addView(rightSpacer, new LinearLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 1)));
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        container = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(container, 16, 4, 16, 24);
        scroll.addView(container);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f));

        setContentView(root);
        // showLoading must come after container is assigned above, because it dereferences
        // container immediately.
        showLoading();
    }

    public final void showLoading() {
        // Clearing first means repeated calls replace the content instead of appending to it, but
        // each call still starts one more background thread.
        container.removeAllViews();
        LinearLayout card = AppUtil.createVerticalLayout(this);
        card.setBackground(AppUtil.roundedDrawable(this, Color.WHITE, 14));
        LinearLayout inner = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(inner, 16, 14, 16, 14);
        inner.addView(AppUtil.createTextView(this, "加载中…", 16, -12237477, true));
        TextView body = AppUtil.createTextView(this, "正在读取最新社区公约。", 14, -10592656, false);
        body.setPadding(0, AppUtil.dp(this, 6), 0, 0);
        inner.addView(body);
        card.addView(inner);
        container.addView(card);
        new Thread(new ActionRunnable4(21, this)).start();
    }

    /**
     * Returns a detached card and does not touch container, so the caller must add it. Every card
     * built here carries the retry link.
     */
    public final LinearLayout buildRuleCard(String titleText, String bodyText) {
        LinearLayout card = AppUtil.createVerticalLayout(this);
        card.setBackground(AppUtil.roundedDrawable(this, Color.WHITE, 14));
        LinearLayout inner = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(inner, 16, 14, 16, 14);
        TextView title = AppUtil.createTextView(this, titleText, 16, -12237477, true);
        inner.addView(title);
        TextView body = AppUtil.createTextView(this, bodyText, 14, -10592656, false);
        body.setPadding(0, AppUtil.dp(this, 6), 0, 0);
        body.setLineSpacing(AppUtil.dp(this, 4), 1.0f);
        inner.addView(body);
        TextView retry = AppUtil.createTextView(this, "点这里重试", 14, -15751190, true);
        retry.setPadding(0, AppUtil.dp(this, 10), 0, 0);
        retry.setClickable(true);
        retry.setOnClickListener(new RulesClickListener(this, 1));
        inner.addView(retry);
        card.addView(inner);
        return card;
    }

    /**
     * Index i holds the numeral for i+1, so index 0 is "一" and index 19 is "二十". With only twenty
     * entries, index 20 or higher throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] chineseNumerals = {
            "一","二","三","四","五","六","七","八","九","十","十一","十二","十三","十四","十五","十六","十七","十八","十九","二十"
    };
}
