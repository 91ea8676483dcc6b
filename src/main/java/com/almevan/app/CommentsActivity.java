/*
 * Lists the user's comments in a scroll view below a header with a centred title. Each load runs
 * on a new thread through ActivityTask, which is given this activity, the silent flag and 1. The
 * first load comes from onCreate and shows a loading placeholder; every later resume reloads
 * silently and keeps the current views. isLoading blocks overlapping loads, and nothing in this
 * class clears it, so the finishing code must reset it or no further load can start.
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

public class CommentsActivity extends Activity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public LinearLayout listContainer;
    public boolean isLoading = false;
    /**
     * False until the first onResume, which lets that resume skip the reload onCreate has already
     * started.
     */
    public boolean hasResumed = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.setStatusBarLight(this);

        LinearLayout root = UiHelper.createVerticalLayout(this);
        root.setBackgroundColor(0xFFEFEFEF);

        // Top bar
        FrameLayout header = new FrameLayout(this);
        UiHelper.setPaddingDp(header, this, 16, 6, 16, 8);
        View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setContentDescription("返回");
        back.setOnClickListener(new ActivityClickListener3(this, 0));
        FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40));
        btnLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        header.addView(back, btnLp);

        TextView title = UiHelper.createTextView(this, "我的评论", 18, 0xFF45455B, true);
        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.gravity = Gravity.CENTER;
        header.addView(title, titleLp);
        // A 40dp-wide, 1px-high spacer on the right that balances the back button's width.
        FrameLayout.LayoutParams rightLp = new FrameLayout.LayoutParams(UiHelper.dp(this, 40), 1);
        rightLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        header.addView(new View(this), rightLp);
        root.addView(header);

        // Scroll body
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        listContainer = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(listContainer, this, 16, 4, 16, 28);
        // ScrollView is a FrameLayout, so it takes FrameLayout parameters.
        FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scroll.addView(listContainer, scrollLp);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        loadComments(false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // 第二次及之后恢复时自动刷新
        if (hasResumed) {
            loadComments(true);
        }
        hasResumed = true;
    }

    public final void loadComments(boolean silent) {
        // A call made during a load is dropped, not queued.
        if (isLoading) return;
        isLoading = true;
        // A visible load clears the list and shows a "加载中…" placeholder; a silent load leaves the
        // old content until the task replaces it.
        if (!silent) {
            listContainer.removeAllViews();
            TextView loadingTip = UiHelper.createTextView(this, "加载中…", 13, 0xFF8A8A99, false);
            loadingTip.setGravity(Gravity.CENTER);
            loadingTip.setPadding(0, UiHelper.dp(this, 40), 0, UiHelper.dp(this, 40));
            listContainer.addView(loadingTip);
        }
        new Thread(new ActivityTask(this, silent, 1)).start();
    }
}
