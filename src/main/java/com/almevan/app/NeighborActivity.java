/*
 * Shows a neighbor's page for the user id passed in the intent, with a header holding back, title
 * and report controls above a scrolling content column. onCreate reads the id, builds the header
 * and scroll area, then calls loadNeighbor. loadNeighbor puts one of three states into
 * contentLayout: an error for a missing id, a sign-in prompt without a token, or a loading
 * placeholder while NeighborLoadTask runs on a new thread. onResume retries the load on later
 * resumes while nothing has been loaded. showMessage, addEmptyCard, addInfoRow and selectTab build
 * views with the same colors and sizing.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public class NeighborActivity extends Activity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays 0 when neither intent extra is present, which loadNeighbor treats as a missing
     * neighbor.
     */
    public int userId = 0;
    /**
     * Read here only by onResume: while it is null, a later resume may start a new load.
     */
    public JSONObject neighborInfo;
    /**
     * Two tab slots; entries may be null, and selectTab skips those.
     */
    public final TextView[] tabViews = new TextView[2];
    public TextView titleView;
    public ScrollView scrollView;
    public LinearLayout contentLayout;
    public LinearLayout sectionLayout;
    public LinearLayout listLayout;
    public boolean loading = false;
    /**
     * False until the first onResume finishes, so the resume right after onCreate does not repeat
     * the load that onCreate already started.
     */
    public boolean resumed = false;

    /**
     * Clears every child of parent first, so the card replaces whatever the parent showed instead
     * of being appended.
     */
    public final void addEmptyCard(LinearLayout parent, String msg) {
        parent.removeAllViews();
        LinearLayout card = UiHelper.createVerticalLayout(this);
        card.setBackground(UiHelper.roundedDrawable(this, 0xFFFFFFFF, 14));
        card.setGravity(Gravity.CENTER);
        UiHelper.setPaddingDp(card, this, 16, 22, 16, 22);
        TextView tv = UiHelper.createTextView(this, msg, 12, 0xFF8A8A99, false);
        tv.setGravity(Gravity.CENTER);
        card.addView(tv);
        parent.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public final void loadNeighbor() {
        if (loading) return;
        // A non-positive id gets a message without the retry link, since a retry would reach this
        // same branch.
        if (userId <= 0) {
            showMessage("邻居不存在", "换个入口再试一次", false);
            return;
        }
        // Token present: loading is set before NeighborLoadTask starts, so a call arriving
        // meanwhile, for example from onResume, returns at the guard above.
        if (UiHelper.getToken(this) != null) {
            loading = true;
            contentLayout.removeAllViews();
            LinearLayout p = UiHelper.createVerticalLayout(this);
            p.setGravity(Gravity.CENTER);
            UiHelper.setPaddingDp(p, this, 20, 60, 20, 40);
            p.addView(UiHelper.createTextView(this, "加载中…", 13, 0xFF8A8A99, false));
            contentLayout.addView(p);
            new Thread(new NeighborLoadTask(this, 0)).start();
            return;
        }
        // No token: a sign-in prompt is shown and loading stays false, so onResume can still load
        // once a token exists.
        contentLayout.removeAllViews();
        LinearLayout p2 = UiHelper.createVerticalLayout(this);
        p2.setGravity(Gravity.CENTER);
        UiHelper.setPaddingDp(p2, this, 20, 60, 20, 40);
        p2.addView(UiHelper.createTextView(this, "登录后查看邻居主页", 15, 0xFF45455B, true));
        TextView s = UiHelper.createTextView(this, "资料、信用与在售内容只对小区邻居可见", 12, 0xFF8A8A99, false);
        s.setGravity(Gravity.CENTER);
        s.setPadding(0, UiHelper.dp(this, 6), 0, 0);
        p2.addView(s);
        View b = UiHelper.createPrimaryButton(this, "去登录");
        b.setOnClickListener(new NavClickListener(this, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UiHelper.dp(this, 180), UiHelper.dp(this, 46));
        lp.topMargin = UiHelper.dp(this, 16);
        p2.addView(b, lp);
        contentLayout.addView(p2);
    }

    /**
     * Replaces all content with a centered title and description; with showRetry true, a tappable
     * retry line is added and wired to NavClickListener action 4.
     */
    public final void showMessage(String title, String desc, boolean showRetry) {
        contentLayout.removeAllViews();
        LinearLayout wrap = UiHelper.createVerticalLayout(this);
        wrap.setGravity(Gravity.CENTER);
        UiHelper.setPaddingDp(wrap, this, 20, 60, 20, 40);
        wrap.addView(UiHelper.createTextView(this, title, 15, 0xFF45455B, true));
        TextView d = UiHelper.createTextView(this, desc, 12, 0xFF8A8A99, false);
        d.setGravity(Gravity.CENTER);
        d.setPadding(0, UiHelper.dp(this, 6), 0, 0);
        wrap.addView(d);
        if (showRetry) {
            TextView retry = UiHelper.createTextView(this, "点此重试", 13, 0xFF0FA7EA, true);
            retry.setGravity(Gravity.CENTER);
            retry.setPadding(0, UiHelper.dp(this, 12), 0, 0);
            retry.setClickable(true);
            retry.setOnClickListener(new NavClickListener(this, 4));
            wrap.addView(retry);
        }
        contentLayout.addView(wrap);
    }

    /**
     * Builds a full-width block with a 14dp top margin: a header row where the label takes all
     * spare width (weight 1 on zero width), pushing the value to the right end, then an empty
     * vertical layout at child index 1. The block is returned unattached, carrying its own layout
     * params so a caller can add it directly.
     */
    public final LinearLayout addInfoRow(String label, String value) {
        LinearLayout rowWrap = UiHelper.createVerticalLayout(this);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wlp.topMargin = UiHelper.dp(this, 14);
        rowWrap.setLayoutParams(wlp);

        LinearLayout h = UiHelper.createHorizontalLayout(this);
        h.setPadding(UiHelper.dp(this, 2), 0, UiHelper.dp(this, 2), UiHelper.dp(this, 8));
        TextView l = UiHelper.createTextView(this, label, 12.5f, 0xFF8A8A99, false);
        h.addView(l, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView v = UiHelper.createTextView(this, value, 11, 0xFF8A8A99, false);
        h.addView(v);
        rowWrap.addView(h);

        // Empty body below the header row
        rowWrap.addView(UiHelper.createVerticalLayout(this));
        return rowWrap;
    }

    /**
     * Tab idx becomes active (white bold text on a blue rounded background, radius 12) and every
     * other non-null tab inactive (grey normal text, white fill with grey stroke, radius 14);
     * style values 1 and 0 are bold and normal, and an idx outside 0..1 leaves both tabs inactive.
     */
    public final void selectTab(int idx) {
        for (int i = 0; i < tabViews.length; i++) {
            if (tabViews[i] == null) continue;
            boolean active = (i == idx);
            tabViews[i].setTextColor(active ? 0xFFFFFFFF : 0xFF8A8A99);
            tabViews[i].setTypeface(tabViews[i].getTypeface(), active ? 1 : 0);
            tabViews[i].setBackground(active
                    ? UiHelper.roundedDrawable(this, 0xFF0FA7EA, 12)
                    : UiHelper.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 14));
        }
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        UiHelper.setStatusBarLight(this);
        // The "user_id" extra wins; "id" is only its default, and 0 results when both are absent.
        userId = getIntent().getIntExtra("user_id", getIntent().getIntExtra("id", 0));

        LinearLayout root = UiHelper.createVerticalLayout(this);
        root.setBackgroundColor(0xFFEFEFEF);
        NavClickListener reportClick = new NavClickListener(this, 1);

        FrameLayout header = new FrameLayout(this);
        header.setBackgroundColor(0xFFEFEFEF);
        header.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 6), UiHelper.dp(this, 14), UiHelper.dp(this, 6));
        View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setOnClickListener(new NavClickListener(this, 2));
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40));
        blp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        header.addView(back, blp);
        titleView = UiHelper.createTextView(this, "邻居", 18, 0xFF45455B, true);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // Gravity 17 is Gravity.CENTER; equal 58dp margins keep the single-line, ellipsized title
        // centered and clear of the back button on the left and the report text on the right.
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 17);
        tlp.leftMargin = UiHelper.dp(this, 58);
        tlp.rightMargin = UiHelper.dp(this, 58);
        header.addView(titleView, tlp);
        TextView report = UiHelper.createTextView(this, "举报", 13.5f, 0xFF5E5E70, false);
        report.setGravity(Gravity.CENTER);
        report.setPadding(UiHelper.dp(this, 6), UiHelper.dp(this, 4), UiHelper.dp(this, 2), UiHelper.dp(this, 4));
        report.setClickable(true);
        report.setOnClickListener(reportClick);
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        header.addView(report, rlp);
        root.addView(header);

        scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);

        contentLayout = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(contentLayout, this, 16, 6, 16, 24);
        scrollView.addView(contentLayout);

        // Zero height plus weight 1 lets the scroll view fill all the space below the header.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        setContentView(root);
        // Called after contentLayout is assigned, because every branch of loadNeighbor writes into
        // it.
        loadNeighbor();
    }

    @Override // android.app.Activity
    public final void onResume() {
        super.onResume();
        // All four checks must pass: not the first resume, nothing loaded, a token now present,
        // and no load running; e.g. a resume after a token was obtained while the sign-in prompt
        // was showing starts the load.
        if (resumed && neighborInfo == null && UiHelper.getToken(this) != null && !loading) loadNeighbor();
        resumed = true;
    }
}
