/*
 * Shows the browsing history list under a bar with back, a centered title and a clear action,
 * which pass codes 1 and 0 to their listener. onCreate makes the first load with refresh=false.
 * onResume reloads with refresh=true only on later resumes. loadHistory rejects calls while the
 * loading flag is set and starts a background thread for the work.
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

public class HistoryActivity extends Activity {
    public static final int NO_FLAGS = 0;
    public LinearLayout listLayout;
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread even when posted
     * from a background thread such as the one loadHistory starts.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The same main-thread handler, under the name the loaders use. */
    public final Handler handler = mainHandler;
    // 防重入：加载进行中为 true
    public boolean loading = false;
    // onCreate 已完成首次加载，之后的 onResume 才刷新
    public boolean resumed = false;
    public boolean pendingReload = false;

    @Override public final void onCreate(Bundle s) {
        super.onCreate(s); UiHelper.setupWindow(this);
        LinearLayout root = UiHelper.verticalLayout(this); root.setBackgroundColor(0xFFEFEFEF);
        // 标题栏：返回 + 居中标题 + 清空
        FrameLayout top = new FrameLayout(this);
        UiHelper.setPaddingDp(top, this, 16, 6, 16, 8);
        View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B); back.setContentDescription("返回"); back.setOnClickListener(new HistoryClickListener(this, 1));
        FrameLayout.LayoutParams bls = new FrameLayout.LayoutParams(UiHelper.dp(this,40), UiHelper.dp(this,40)); bls.gravity = Gravity.CENTER_VERTICAL|Gravity.START; top.addView(back, bls);
        TextView title = UiHelper.createText(this, "浏览足迹", 18, 0xFF45455B, true);
        // The FrameLayout centers the title on the whole bar width, independent of how wide the
        // back and clear views are.
        FrameLayout.LayoutParams tls = new FrameLayout.LayoutParams(-2, -2); tls.gravity = Gravity.CENTER; top.addView(title, tls);
        TextView clear = UiHelper.createText(this, "清空", 14, 0xFF45455B, false);
        clear.setPadding(UiHelper.dp(this,8), UiHelper.dp(this,6), 0, UiHelper.dp(this,6)); clear.setClickable(true); clear.setOnClickListener(new HistoryClickListener(this, 0));
        FrameLayout.LayoutParams cls = new FrameLayout.LayoutParams(-2, -2); cls.gravity = Gravity.CENTER_VERTICAL|Gravity.END; top.addView(clear, cls);
        root.addView(top);
        // Fill-viewport stretches listLayout to at least the visible height even when it holds
        // only a few rows.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        listLayout = UiHelper.verticalLayout(this); UiHelper.setPaddingDp(listLayout, this, 16, 4, 16, 28);
        scroll.addView(listLayout, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The resumed flag is still false here, so the first onResume after creation does not
        // start a second load.
        setContentView(root); loadHistory(false);
    }
    /**
     * Trace: create loads with refresh=false, the first resume only sets resumed, and each later
     * resume calls loadHistory(true), which keeps the current list visible.
     */
    @Override public final void onResume() { super.onResume(); if (resumed) loadHistory(true); resumed=true; } // 首次加载由 onCreate 完成

    // refresh=false 时先清空列表并显示"加载中"占位；refresh=true 时保留旧列表。
    // 加载进行中时忽略后续调用。
    public final void loadHistory(final boolean refresh) {
        // While loading is true every call returns at once; a call made during a load is dropped,
        // not queued.
        if (loading) return;
        // Set before the thread starts so a second call arriving before the work finishes is
        // rejected.
        loading = true;
        if (!refresh) {
            listLayout.removeAllViews();
            ViewAnimations.postToGroup(this, listLayout);
            // Inside this block the local TextView named loading shadows the boolean field.
            TextView loading = UiHelper.createText(this, "加载中…", 13, 0xFF8A8A99, false);
            loading.setGravity(Gravity.CENTER); loading.setPadding(0, UiHelper.dp(this,40), 0, UiHelper.dp(this,40));
            listLayout.addView(loading);
        }
        // The work leaves the UI thread; the task receives the activity, the refresh flag and 3.
        new Thread(new ActivityTask(this, refresh, 3)).start();
    }

    /**
     * Same behaviour and the same guard as loadHistory.
     */
    public final void load(boolean refresh) {
        loadHistory(refresh);
    }

}
