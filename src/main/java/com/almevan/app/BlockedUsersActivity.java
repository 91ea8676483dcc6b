/*
 * Shows the list of users the current user has blocked. onCreate returns without building any
 * layout when UiHelper.requireLogin returns false. Otherwise it builds a title bar and a scrolling
 * listContainer, then calls loadBlockedUsers. That method shows a loading text and starts a
 * CommunityLoadTask with mode 3 on a new thread.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 「我已拉黑的名单」页面。
 */
public class BlockedUsersActivity extends Activity {
    /**
     * Bound to the main Looper, so runnables posted to it run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public LinearLayout listContainer;

    /**
     * Guards against overlapping loads; loadBlockedUsers sets it but does not clear it.
     */
    public boolean loading = false;
    public static final int DEFAULT_ID = 0;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the login check fails, nothing below runs, setContentView included.
        if (!UiHelper.requireLogin(this)) return;
        UiHelper.setStatusBarLight(this);
        LinearLayout page = UiHelper.createVerticalLayout(this);
        page.setBackgroundColor(0xFFEFEFEF);

        FrameLayout title = new FrameLayout(this); title.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 8), UiHelper.dp(this, 14), UiHelper.dp(this, 8));
        View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setOnClickListener(new BlockedUsersClickListener(this, 0));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40)); lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL; title.addView(back, lp);
        TextView t = UiHelper.createTextView(this, "我已拉黑的名单", 18, 0xFF45455B, true); t.setGravity(Gravity.CENTER); FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT); tp.gravity = Gravity.CENTER; title.addView(t, tp);
        page.addView(title);

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        LinearLayout content = UiHelper.createVerticalLayout(this); UiHelper.setPaddingDp(content, this, 16, 6, 16, 26);
        scroll.addView(content);
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        listContainer = UiHelper.createVerticalLayout(this); content.addView(listContainer);
        setContentView(page);
        loadBlockedUsers();
    }

    public final void loadBlockedUsers() {
        // While loading is true, calls return at once, so only one load thread starts until the
        // flag is reset.
        if (loading) return;
        loading = true;
        // Old rows are cleared before the loading text is shown.
        listContainer.removeAllViews();
        TextView loadingText = UiHelper.createTextView(this, "正在加载…", 13, 0xFF8A8A99, false);
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setPadding(0, UiHelper.dp(this, 26), 0, UiHelper.dp(this, 26));
        listContainer.addView(loadingText);
        new Thread(new CommunityLoadTask(3, this)).start();
    }

}
