/*
 * Shows neighbours' actual sale prices for one region. onCreate reads the region ID and name from
 * the launching Intent. It then builds a centred header, a scrolling content area and a report
 * button fixed below it. On the first run it adds a region card and an empty box, which a worker
 * thread is started to fill. Two static arrays pair material keys with their display names by
 * index.
 */
package com.almevan.app;

import android.app.Activity;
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

/** 邻居实卖价列表页。 */
public class RecycleBoardActivity extends Activity {
    /**
     * Concatenated into the region hint, so changing it changes the reward the page promises.
     */
    public final int rewardPoints = 5; // 每条审核通过的报价奖励的积分

    public final Handler handler = new Handler(Looper.getMainLooper());
    public LinearLayout contentLayout;
    /**
     * Stays 0 when the Intent carries no region_id extra.
     */
    public int regionId = 0;
    public String regionName = "";
    public boolean initialized = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.setStatusBarLight(this);
        regionId = getIntent().getIntExtra("region_id", 0);
        regionName = getIntent().getStringExtra("region_name");
        // Normalised from null so later length checks are safe; an empty name makes the region
        // card show a generic current-region label.
        if (regionName == null) regionName = "";

        LinearLayout screen = UiHelper.createVerticalLayout(this);
        screen.setBackgroundColor(0xFFEFEFEF);

        FrameLayout header = new FrameLayout(this);
        header.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 8), UiHelper.dp(this, 14), UiHelper.dp(this, 8));
        View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setOnClickListener(new RecycleBoardClickListener(this, 1));
        FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40));
        backLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        header.addView(back, backLp);
        TextView title = UiHelper.createTextView(this, "邻居实卖价", 18, 0xFF45455B, true);
        title.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        titleLp.gravity = Gravity.CENTER;
        header.addView(title, titleLp);
        screen.addView(header);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        contentLayout = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(contentLayout, this, 16, 6, 16, 30);
        scrollView.addView(contentLayout);
        screen.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        View report = UiHelper.createPrimaryButton(this, "我也报个价");
        report.setOnClickListener(new RecycleBoardClickListener(this, 0));
        LinearLayout.LayoutParams reportLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                UiHelper.dp(this, 46)
        );
        reportLp.leftMargin = UiHelper.dp(this, 14);
        reportLp.rightMargin = UiHelper.dp(this, 14);
        reportLp.bottomMargin = UiHelper.dp(this, 10);
        screen.addView(report, reportLp);

        setContentView(screen);
        // 只加载一次
        if (initialized) return;
        // Set before building, so a second onCreate on the same instance returns above without
        // adding duplicate cards or starting a second worker.
        initialized = true;
        contentLayout.removeAllViews();
        LinearLayout scopeCard = UiHelper.createVerticalLayout(this);
        scopeCard.setBackground(UiHelper.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 14));
        UiHelper.setPaddingDp(scopeCard, this, 16, 12, 16, 12);
        scopeCard.addView(UiHelper.createTextView(this, regionName.length() == 0 ? "当前区域" : regionName, 15, 0xFF45455B, true));
        TextView scopeHint = UiHelper.createTextView(this, "这里是邻居们真实卖过的价格；审核通过每条奖励 " + rewardPoints + " 积分", 11, 0xFF8A8A99, false);
        scopeHint.setPadding(0, UiHelper.dp(this, 5), 0, 0);
        scopeCard.addView(scopeHint);
        contentLayout.addView(scopeCard);

        LinearLayout recognitionBox = UiHelper.createVerticalLayout(this);
        LinearLayout.LayoutParams recognitionLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        recognitionLp.topMargin = UiHelper.dp(this, 10);
        contentLayout.addView(recognitionBox, recognitionLp);
        // recognitionBox is already attached to the layout before the worker starts, so anything
        // it adds appears in place under the region card.
        new Thread(new UiTask3(this, recognitionBox, 20)).start();
    }

    /**
     * Parallel arrays: index i in materialKeys matches index i in materialNames, for example index
     * 3 is carton with its display name. Both hold five entries and must be edited together.
     */
    public static final String[] materialKeys = {"copper", "iron", "aluminum", "carton", "clothes"};
    public static final String[] materialNames = {"铜", "铁", "铝", "纸箱", "旧衣服"};
}
