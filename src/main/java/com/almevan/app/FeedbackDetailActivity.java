/*
 * Shows one feedback entry picked by the int extra id. onCreate builds a header and a scroll area.
 * It then either adds a not-found card or adds a loading card and starts HelpLoadTask in mode 1 on
 * a background thread. createCard builds a rounded card with a centered title and an optional grey
 * body, and the main-looper handler is there for posting work back to the UI thread.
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

public class FeedbackDetailActivity extends Activity {
    public LinearLayout contentLayout;
    /**
     * Runnables posted here run on the UI thread, the only thread allowed to touch contentLayout.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public int feedbackId = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.setStatusBarLight(this);
        // A missing extra reads as 0, which the check below treats as not found.
        feedbackId = getIntent().getIntExtra("id", 0);
        LinearLayout root = UiHelper.createVerticalLayout(this);
        root.setBackgroundColor(0xFFEFEFEF);

        FrameLayout top = new FrameLayout(this);
        UiHelper.setPaddingDp(top, this, 16, 6, 16, 8);
        View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setOnClickListener(new FeedbackDetailCloseListener(this, 0));
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40));
        backParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        top.addView(back, backParams);
        TextView title = UiHelper.createTextView(this, "反馈详情", 17, 0xFF45455B, true);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER;
        top.addView(title, titleParams);
        root.addView(top);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        contentLayout = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(contentLayout, this, 18, 8, 18, 32);
        scroll.addView(contentLayout);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        // Zero and negative ids skip loading and show the fixed not-found message straight away.
        if (feedbackId <= 0) {
            contentLayout.addView(createCard("这条反馈找不到了", "返回系统消息再点一次试试。"));
        } else {
            // The empty body makes createCard add only the title line.
            contentLayout.addView(createCard("正在读取反馈…", ""));
            new Thread(new HelpLoadTask(1, this)).start();
        }
    }

    public final LinearLayout createCard(String title, String body) {
        LinearLayout card = UiHelper.createVerticalLayout(this);
        card.setBackground(UiHelper.roundedDrawable(this, 0xFFFFFFFF, 14));
        UiHelper.setPaddingDp(card, this, 20, 22, 20, 22);
        TextView titleView = UiHelper.createTextView(this, title, 15, 0xFF45455B, true);
        titleView.setGravity(Gravity.CENTER);
        card.addView(titleView);
        // Null and empty bodies both leave the card with just its title.
        if (body != null && body.length() > 0) {
            TextView bodyView = UiHelper.createTextView(this, body, 12.5f, 0xFF8A8A99, false);
            bodyView.setGravity(Gravity.CENTER);
            bodyView.setPadding(0, UiHelper.dp(this, 8), 0, 0);
            card.addView(bodyView);
        }
        return card;
    }
}
