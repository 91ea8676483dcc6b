/*
 * Builds a certification screen in code. It has a header with a back button, a scrollable card
 * with four rows (community, real name, merchant and courier application) and a tip underneath. If
 * UiHelper.requireLogin returns false, onCreate stops before any content view is set. Each
 * clickable view gets a CertClickListener with this activity and an index: 0 for back and 1 to 4
 * for the rows in order. The status labels of the first three rows are kept in fields for later
 * updates. A CommunityLoadTask then runs on a new thread, and mainHandler runs posted work on the
 * UI thread.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class CertCenterActivity extends Activity {
    /**
     * Passed to CommunityLoadTask on every onCreate; its meaning is decided inside that task.
     */
    private static final int REQ_COMMUNITY = 10;
    /**
     * These labels stay null if the login check ends onCreate early; otherwise they start as
     * "未认证".
     */
    public TextView communityStatusText;
    public TextView realnameStatusText;
    public TextView merchantStatusText;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips setContentView and the background load, so nothing else on this
        // screen exists.
        if (!UiHelper.requireLogin(this)) {
            return;
        }
        UiHelper.setStatusBarLight(this);

        LinearLayout root = UiHelper.createVerticalLayout(this);
        root.setBackgroundColor(0xFFEFEFEF);

        LinearLayout hero = UiHelper.createHorizontalLayout(this);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        UiHelper.setPaddingDp(hero, this, 16, 8, 16, 8);
        View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setOnClickListener(new CertClickListener(this, 0));
        hero.addView(back, new LinearLayout.LayoutParams(UiHelper.dp(this, 38), UiHelper.dp(this, 38)));
        TextView heroTitle = UiHelper.createTextView(this, "认证中心", 18, 0xFF45455B, true);
        heroTitle.setGravity(Gravity.CENTER);
        hero.addView(heroTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // This empty 38dp spacer matches the back button's width, so the weight-1 title sits
        // centred on the screen.
        hero.addView(new View(this), new LinearLayout.LayoutParams(UiHelper.dp(this, 38), UiHelper.dp(this, 1)));
        root.addView(hero);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        LinearLayout content = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(content, this, 16, 8, 16, 24);
        scrollView.addView(content);
        // A height of 0 with weight 1 lets the scroll view take all the height left below the
        // header.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout card = UiHelper.createVerticalLayout(this);
        card.setBackground(UiHelper.roundedDrawable(this, 0xFFFFFFFF, 14));
        communityStatusText = addCertItem(card, R.drawable.ic_w_pin, "小区认证", "认证后只看本小区内容", "未认证", new CertClickListener(this, 1));
        realnameStatusText = addCertItem(card, R.drawable.ic_w_shield, "实名认证", "上传身份证，认证后更容易被信任", "未认证", new CertClickListener(this, 2));
        merchantStatusText = addCertItem(card, R.drawable.ic_w_box, "商家认证", "认证商家可同时上架 100 件商品", "未认证", new CertClickListener(this, 3));
        // The courier row's returned label is discarded because no field keeps it; its text stays
        // "去申请".
        addCertItem(card, R.drawable.ic_w_hand, "成为骑手代取送", "上传美团/饿了么截图，审核后接单", "去申请", new CertClickListener(this, 4));
        content.addView(card);

        TextView tip = UiHelper.createTextView(this, "完成认证后，邻居会更放心和你交易，也能解锁更多发布额度。", 11.5f, 0xFF8A8A99, false);
        tip.setLineSpacing(UiHelper.dp(this, 3), 1.0f);
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipLp.topMargin = UiHelper.dp(this, 12);
        tipLp.leftMargin = UiHelper.dp(this, 4);
        content.addView(tip, tipLp);

        setContentView(root);
        // The load starts only after setContentView, so the status labels already exist. It runs
        // again whenever onCreate runs again, for example after the activity is recreated.
        new Thread(new CommunityLoadTask(REQ_COMMUNITY, this)).start();
    }

    public final TextView addCertItem(LinearLayout root, int icon, String title, String desc, String state, View.OnClickListener click) {
        // Dividers go only before rows after the first one, so four rows get three dividers.
        // Dividers count as children too, so this check stays correct.
        if (root.getChildCount() > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(0xFFE4E4EA);
            root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dp(this, 1)));
        }
        LinearLayout row = UiHelper.createHorizontalLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        UiHelper.setPaddingDp(row, this, 16, 12, 16, 12);
        row.setClickable(true);
        // The listener sits on the whole row, so a tap anywhere on it, including the icon and
        // chevron, triggers the action.
        row.setOnClickListener(click);

        LinearLayout iconBox = UiHelper.createVerticalLayout(this);
        iconBox.setGravity(Gravity.CENTER);
        iconBox.setBackground(UiHelper.roundedDrawable(this, 0xFFF2F7FB, 10));
        iconBox.addView(UiHelper.createIconView(this, icon, 0xFF0B84C0), new LinearLayout.LayoutParams(UiHelper.dp(this, 18), UiHelper.dp(this, 18)));
        row.addView(iconBox, new LinearLayout.LayoutParams(UiHelper.dp(this, 38), UiHelper.dp(this, 38)));

        LinearLayout text = UiHelper.createVerticalLayout(this);
        // Zero width with weight 1 makes the text block absorb spare width, which pushes the
        // status label and chevron to the right edge.
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textLp.leftMargin = UiHelper.dp(this, 10);
        text.addView(UiHelper.createTextView(this, title, 14, 0xFF45455B, true));
        TextView descView = UiHelper.createTextView(this, desc, 10.5f, 0xFF8A8A99, false);
        descView.setPadding(0, UiHelper.dp(this, 2), 0, 0);
        text.addView(descView);
        row.addView(text, textLp);

        TextView status = UiHelper.createTextView(this, state, 11.5f, 0xFF8A8A99, false);
        row.addView(status);
        row.addView(UiHelper.createIconView(this, R.drawable.ic_w_chev, 0xFF8A8A99), new LinearLayout.LayoutParams(UiHelper.dp(this, 14), UiHelper.dp(this, 14)));
        root.addView(row);
        // The status label is returned instead of the row, so callers can change the state text
        // later.
        return status;
    }
}
