/*
 * Shows a screen with a fixed header above a scrolling column, and loadContent fills that column
 * with either a sign-in prompt or a loading placeholder. onCreate builds the header and scroll
 * area, stores the column in contentLayout, then calls loadContent. loadContent reads the token:
 * without one it shows the prompt; with one it sets loading, shows the placeholder and starts
 * HelpLoadTask on a new thread. formatTime and addNoticeItem are standalone helpers for a time
 * string and a title/value row.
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

public class MuteNoticeActivity extends Activity {
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread, where views may be
     * touched.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The same main-thread handler, under the name the loaders use. */
    public final Handler handler = mainHandler;
    public LinearLayout contentLayout;
    public boolean loading = false;

    /**
     * Shortens an ISO-style timestamp: 'T' becomes a space and anything past 16 characters is
     * dropped, so yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm; null or empty input gives an em
     * dash, and shorter strings only get the 'T' swap.
     */
    public static String formatTime(String iso) {
        if (iso == null || iso.length() == 0) return "—";
        String s = iso.replace('T', ' ');
        if (s.length() > 16) s = s.substring(0, 16);
        return s;
    }

    public final void addNoticeItem(LinearLayout p, String t, String v, boolean div) {
        LinearLayout row = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(row, this, 0, 10, 0, 10);
        TextView tt = UiHelper.createTextView(this, t, 13, 0xFF45455B, true);
        row.addView(tt);
        // A null or empty value shows an em dash, so the row never has a blank second line.
        TextView vv = UiHelper.createTextView(this, (v == null || v.length() == 0) ? "—" : v, 11, 0xFF8A8A99, false);
        vv.setPadding(0, UiHelper.dp(this, 3), 0, 0);
        row.addView(vv);
        p.addView(row);
        if (div) {
            View divider = new View(this);
            divider.setBackgroundColor(0xFFE4E4EA);
            // Math.max keeps the divider at least one pixel tall even if the dp conversion yields
            // zero.
            p.addView(divider, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, UiHelper.dp(this, 1))));
        }
    }

    public final void loadContent() {
        if (loading) return;
        String token = UiHelper.getToken(this);
        // With no token the prompt is shown and loading is left false, so a later call can still
        // start the load.
        if (token == null) {
            contentLayout.removeAllViews();
            LinearLayout p = UiHelper.createVerticalLayout(this);
            p.setGravity(Gravity.CENTER);
            UiHelper.setPaddingDp(p, this, 20, 60, 20, 40);
            p.addView(UiHelper.createTextView(this, "登录后查看账号状态", 15, 0xFF45455B, true));
            TextView s = UiHelper.createTextView(this, "禁言与处理记录只对本人可见", 12, 0xFF8A8A99, false);
            s.setPadding(0, UiHelper.dp(this, 6), 0, 0);
            p.addView(s);
            View b = UiHelper.createPrimaryButton(this, "去登录");
            b.setOnClickListener(new MuteNoticeClickListener(this, 3));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UiHelper.dp(this, 180), UiHelper.dp(this, 46));
            lp.topMargin = UiHelper.dp(this, 16);
            p.addView(b, lp);
            contentLayout.addView(p);
            return;
        }
        // Set before the thread starts, so any call made meanwhile returns at the guard above
        // instead of starting a second HelpLoadTask.
        loading = true;
        contentLayout.removeAllViews();
        LinearLayout p = UiHelper.createVerticalLayout(this);
        p.setGravity(Gravity.CENTER);
        UiHelper.setPaddingDp(p, this, 20, 50, 20, 40);
        p.addView(UiHelper.createTextView(this, "加载中…", 13, 0xFF8A8A99, false));
        contentLayout.addView(p);
        new Thread(new HelpLoadTask(27, this)).start();
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        UiHelper.setStatusBarLight(this);
        LinearLayout root = UiHelper.createVerticalLayout(this);
        root.setBackgroundColor(0xFFEFEFEF);
        FrameLayout header = new FrameLayout(this);
        header.setBackgroundColor(0xFFEFEFEF);
        header.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 6), UiHelper.dp(this, 14), UiHelper.dp(this, 6));
        View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setOnClickListener(new MuteNoticeClickListener(this, 0));
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40));
        bl.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        header.addView(back, bl);
        TextView title = UiHelper.createTextView(this, "禁言通知", 18, 0xFF45455B, true);
        title.setGravity(Gravity.CENTER);
        // Gravity 17 is Gravity.CENTER; the 58dp side margins keep the centered title clear of the
        // 40dp back button plus 14dp header padding (54dp).
        FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 17);
        tl.leftMargin = UiHelper.dp(this, 58);
        tl.rightMargin = UiHelper.dp(this, 58);
        header.addView(title, tl);
        root.addView(header);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        contentLayout = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(contentLayout, this, 16, 6, 16, 24);
        scroll.addView(contentLayout);
        // Zero height with weight 1 makes the scroll view take all the height left under the
        // header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        setContentView(root);
        // Runs last because loadContent writes into contentLayout, which is assigned only a few
        // lines above.
        loadContent();
    }
}
