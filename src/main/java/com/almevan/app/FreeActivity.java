/*
 * Builds a neighbourhood listing screen entirely in code: a header with back button and title, two
 * tabs for the sale and free listings, and a scrollable vertical list. Every click goes to one
 * listener class, which gets a code per button: 0 back, 1 sale tab, 2 free tab. loadItems clears
 * the list, shows a loading message that matches the current filter, and starts a background
 * runnable. Views may only change on the main thread, which the main-looper handler reaches.
 * onResume reloads only when the stored community id differs from the current one.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 本小区商品列表页，分「在售商品」与「免费送」两个 tab。
 */
public class FreeActivity extends Activity {

    /**
     * Bound to the main looper so that work posted from the loading thread runs where views may be
     * changed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Any value other than "all" gives the free tab its selected look in updateTabs, while the
     * loading text in loadItems only checks for "free".
     */
    public String filter = "all"; // "free" = 免费送 / "all" = 在售商品

    public LinearLayout listLayout; // 列表流容器

    public final ArrayList items = new ArrayList<>();

    /**
     * Community id of the loaded list. While it stays below zero, onResume never reloads, so the
     * first load comes only from onCreate.
     */
    public int lastSeenValue = -1;
    public TextView saleTab, freeTab;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.setStatusBarLight(this);

        LinearLayout root = AppUtil.createVerticalLayout(this);
        root.setBackgroundColor(-1052689);

        FrameLayout header = new FrameLayout(this);
        AppUtil.setPaddingDp(header, this, 16, 6, 16, 8);
        View back = AppUtil.iconButton(this, R.drawable.ic_back, -12237477);
        back.setOnClickListener(new FilterClickListener3(this, 0));
        FrameLayout.LayoutParams lb = new FrameLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40));
        lb.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        header.addView(back, lb);
        TextView hTitle = AppUtil.createTextView(this, "本小区商品", 17, -12237477, true);
        FrameLayout.LayoutParams tb = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tb.gravity = Gravity.CENTER;
        header.addView(hTitle, tb);
        root.addView(header);

        LinearLayout tabs = AppUtil.createHorizontalLayout(this);
        AppUtil.setPaddingDp(tabs, this, 16, 4, 16, 8);
        saleTab = createTabButton("在售商品");
        freeTab = createTabButton("免费送");
        LinearLayout.LayoutParams tln = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tln.rightMargin = AppUtil.dp(this, 8);
        tabs.addView(saleTab, tln);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tabs.addView(freeTab, tlp);
        saleTab.setOnClickListener(new FilterClickListener3(this, 1));
        freeTab.setOnClickListener(new FilterClickListener3(this, 2));

        root.addView(tabs);
        // Must come after both tabs are created, because updateTabs dereferences each of them.
        updateTabs();

        ScrollView scrollView = new ScrollView(this);
        // Stretches the list container to the viewport height, so a short list or a single hint
        // still fills the area.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        listLayout = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(listLayout, this, 0, 4, 0, 24);
        scrollView.addView(listLayout);
        LinearLayout.LayoutParams scLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        root.addView(scrollView, scLp);

        setContentView(root);
        // Runs after setContentView, when listLayout already exists; loadItems clears it before
        // adding anything.
        loadItems();
    }

    /** 小区切换回来时刷新列表（仅换小区才重拉） */
    @Override
    public final void onResume() {
        super.onResume();
        // For example, lastSeenValue 12 with current id 15 reloads; equal ids, or a value of -1,
        // do nothing.
        if (lastSeenValue >= 0 && AppUtil.getCommunityId(this) != lastSeenValue) loadItems();
    }

    /** 居中的灰色提示文字 */
    public final TextView createHintView(String text) {
        // Same size, colour and padding as the loading message, so hints and loading text look
        // alike.
        TextView tv = AppUtil.createTextView(this, text, 12.5f, -7697767, false);
        tv.setGravity(Gravity.CENTER);
        tv.setLineSpacing(AppUtil.dp(this, 4), 1.0f);
        tv.setPadding(0, AppUtil.dp(this, 40), 0, AppUtil.dp(this, 40));
        return tv;
    }

    public final void loadItems() {
        // Clearing first means repeated calls never stack loading messages on top of old rows.
        listLayout.removeAllViews();
        TextView loading = AppUtil.createTextView(this,
                "free".equals(filter) ? "正在读取本小区的免费送…" : "正在读取本小区在卖的商品…",
                12.5f, -7697767, false);
        loading.setGravity(Gravity.CENTER);
        loading.setPadding(0, AppUtil.dp(this, 40), 0, AppUtil.dp(this, 40));
        listLayout.addView(loading);
        // A new thread is started on every call; the task gets this activity to reach its fields
        // and views.
        new Thread(new TaskRunnable(5, this)).start();
    }

    public final void updateTabs() {
        boolean saleSel = "all".equals(filter);
        saleTab.setTextColor(saleSel ? Color.WHITE : -10592656);
        freeTab.setTextColor(saleSel ? -10592656 : Color.WHITE);
        // The selected tab gets a filled radius-12 drawable and white text, the other a white
        // stroked radius-14 drawable and grey text; both tabs are restyled on every call.
        saleTab.setBackground(saleSel
                ? AppUtil.roundedDrawable(this, -16022336, 12)
                : AppUtil.strokedRoundDrawable(this, Color.WHITE, -1776406, 14));
        freeTab.setBackground(saleSel
                ? AppUtil.strokedRoundDrawable(this, Color.WHITE, -1776406, 14)
                : AppUtil.roundedDrawable(this, -16022336, 12));
    }

    public final TextView createTabButton(String text) {
        TextView tv = AppUtil.createTextView(this, text, 13, -12237477, true);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, AppUtil.dp(this, 9), 0, AppUtil.dp(this, 9));
        tv.setClickable(true);
        return tv;
    }

}
