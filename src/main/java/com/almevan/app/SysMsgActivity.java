/*
 * Shows the signed-in user's system notices in a scrolling list under a header with back, title
 * and mark-all-read controls. onCreate builds the fixed chrome and calls refresh, which fills
 * listContainer with either a login prompt or a loading placeholder and, when a token exists,
 * starts two SysMsgLoader threads. renderList replaces that placeholder with one tappable row per
 * notice or an empty-state message. listContainer is the single slot every state is drawn into,
 * each state clearing it first; the loading flag keeps refresh from stacking loads, and later
 * resumes re-run refresh while signed in.
 */
package com.almevan.app;

import android.app.Activity;
import android.graphics.Color;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class SysMsgActivity extends Activity {
    public static final int DEFAULT_STATE;
    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public LinearLayout scrollContent;
    public LinearLayout listContainer;
    public TextView markAllButton;
    /**
     * Last list handed to renderList; starts empty and is never set to null.
     */
    public JSONArray notices = new JSONArray();
    /**
     * True from the moment refresh starts a load; while set, refresh returns without touching the
     * list.
     */
    public boolean loading = false;
    /**
     * False until the first onResume, which follows onCreate's own refresh, so that first resume
     * does not load a second time.
     */
    public boolean resumed = false;
    public int unreadCount = 0;

    static {
        DEFAULT_STATE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.setStatusBarLight(this);
        LinearLayout root = AppUtil.createVerticalLayout(this);
        root.setBackgroundColor(Color.rgb(239, 239, 239));
        // One listener instance with action code 0 serves the mark-all-read button; the back and
        // login buttons get separate instances with codes 1 and 3.
        SysMsgClickListener markAllOnClickListener = new SysMsgClickListener(this, 0);

        // 顶栏：返回按钮 / 居中标题 / 右侧「全部已读」
        FrameLayout header = new FrameLayout(this);
        header.setBackgroundColor(Color.rgb(239, 239, 239));
        header.setPadding(AppUtil.dp(this, 14), AppUtil.dp(this, 6), AppUtil.dp(this, 14), AppUtil.dp(this, 6));
        View back = AppUtil.iconButton(this, R.drawable.ic_back, Color.rgb(69, 69, 91));
        back.setOnClickListener(new SysMsgClickListener(this, 1));
        FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40));
        backLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        header.addView(back, backLp);
        TextView title = AppUtil.createTextView(this, "系统通知", 19, Color.rgb(69, 69, 91), true);
        title.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // 58 dp side margins keep a long centred title from running under the 40 dp back button
        // plus 14 dp header padding (54 dp); the same margin on the right keeps the text centred.
        titleLp.leftMargin = AppUtil.dp(this, 58);
        titleLp.rightMargin = AppUtil.dp(this, 58);
        header.addView(title, titleLp);
        markAllButton = AppUtil.createTextView(this, "全部已读", 12, Color.rgb(69, 69, 91), false);
        markAllButton.setGravity(Gravity.CENTER);
        markAllButton.setBackground(AppUtil.strokedRoundDrawable(this, Color.WHITE, Color.rgb(228, 228, 234), 999));
        markAllButton.setPadding(AppUtil.dp(this, 12), AppUtil.dp(this, 7), AppUtil.dp(this, 12), AppUtil.dp(this, 7));
        markAllButton.setClickable(true);
        markAllButton.setOnClickListener(markAllOnClickListener);
        FrameLayout.LayoutParams markAllLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        markAllLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        header.addView(markAllButton, markAllLp);
        root.addView(header);

        ScrollView scrollView = new ScrollView(this);
        // fillViewport makes the content at least as tall as the visible area even when the list
        // is short.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollContent = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(scrollContent, this, 16, 4, 16, 24);
        scrollView.addView(scrollContent);
        // Height 0 with weight 1 gives the scroll view all vertical space left below the header.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // listContainer is the only child of scrollContent, so clearing it swaps list, loading or
        // prompt without losing the padding set on scrollContent.
        listContainer = AppUtil.createVerticalLayout(this);
        scrollContent.addView(listContainer);

        setContentView(root);
        // The first load happens here; the resumed flag makes the first onResume skip it.
        refresh();
    }

    @Override
    public final void onResume() {
        super.onResume();
        AppUtil.updateBadge(this);
        // Only later resumes reload, and only while a token exists; a signed-out user keeps
        // whatever is already shown.
        if (resumed && AppUtil.getToken(this) != null) refresh();
        resumed = true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        AppUtil.updateBadge(this);
    }

    // 未登录显示登录引导；已登录显示加载中并启动后台加载
    public final void refresh() {
        // The signed-out branch below never sets loading, so the login prompt can be rebuilt on
        // any call.
        if (loading) return;
        String token = AppUtil.getToken(this);
        // No token: a login prompt replaces the list and no loader is started.
        if (token == null) {
            listContainer.removeAllViews();
            LinearLayout empty = AppUtil.createVerticalLayout(this);
            empty.setGravity(Gravity.CENTER);
            AppUtil.setPaddingDp(empty, this, 20, 60, 20, 40);
            empty.addView(AppUtil.createTextView(this, "登录后查看通知", 15, Color.rgb(69, 69, 91), true));
            TextView emptyDesc = AppUtil.createTextView(this, "发布审核结果、禁言通知、互助提醒都会发到这里", 12, Color.rgb(138, 138, 153), false);
            emptyDesc.setGravity(Gravity.CENTER);
            emptyDesc.setPadding(0, AppUtil.dp(this, 6), 0, 0);
            empty.addView(emptyDesc);
            View loginBtn = AppUtil.createPrimaryButton(this, "去登录");
            loginBtn.setOnClickListener(new SysMsgClickListener(this, 3));
            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(AppUtil.dp(this, 180), AppUtil.dp(this, 46));
            btnLp.topMargin = AppUtil.dp(this, 16);
            empty.addView(loginBtn, btnLp);
            listContainer.addView(empty);
            return;
        }
        // Set before the threads start so a refresh arriving mid-load, e.g. from onResume, returns
        // early.
        loading = true;
        listContainer.removeAllViews();
        LinearLayout loadingBox = AppUtil.createVerticalLayout(this);
        loadingBox.setGravity(Gravity.CENTER);
        AppUtil.setPaddingDp(loadingBox, this, 20, 40, 20, 40);
        loadingBox.addView(AppUtil.createTextView(this, "正在加载通知…", 13, Color.rgb(138, 138, 153), false));
        listContainer.addView(loadingBox);
        // Two loaders with codes 0 and 1 run on plain background threads; any view change they
        // lead to has to reach the UI thread, since Android views may only be touched there.
        new Thread(new SysMsgLoader(this, 0)).start();
        new Thread(new SysMsgLoader(this, 1)).start();
    }

    // 渲染通知列表：按 type 选择图标，未读条目带红点，点击整行打开通知
    public final void renderList(JSONArray list) {
        listContainer.removeAllViews();
        // A null list is stored as a fresh empty array, so the length check below is always safe.
        notices = list != null ? list : new JSONArray();
        if (notices.length() == 0) {
            LinearLayout empty = AppUtil.createVerticalLayout(this);
            empty.setGravity(Gravity.CENTER);
            AppUtil.setPaddingDp(empty, this, 20, 60, 20, 40);
            empty.addView(AppUtil.createTextView(this, "暂时没有通知", 15, Color.rgb(69, 69, 91), true));
            TextView emptyDesc = AppUtil.createTextView(this, "发布审核结果、有人回复你时会出现", 12, Color.rgb(138, 138, 153), false);
            emptyDesc.setGravity(Gravity.CENTER);
            emptyDesc.setPadding(0, AppUtil.dp(this, 6), 0, 0);
            empty.addView(emptyDesc);
            listContainer.addView(empty);
            return;
        }
        for (int i = 0; i < notices.length(); i++) {
            JSONObject n = notices.optJSONObject(i);
            // Entries that are not JSON objects are skipped without leaving a gap.
            if (n == null) continue;
            final JSONObject notice = n;
            // A missing type falls back to "system", which gets the bell; a missing read flag
            // counts as unread, so such a notice shows the red dot.
            final String type = notice.optString("type", "system");
            final boolean read = notice.optBoolean("read", false);
            LinearLayout row = AppUtil.createHorizontalLayout(this);
            row.setBackground(AppUtil.roundedDrawable(this, Color.WHITE, 999));
            row.setClickable(true);
            AppUtil.setPaddingDp(row, this, 20, 9, 20, 9);
            LinearLayout pill = AppUtil.createVerticalLayout(this);
            pill.setGravity(Gravity.CENTER);
            pill.setBackground(AppUtil.roundedDrawable(this, 0xFFE8F5FD, 999));
            int iconRes = R.drawable.ic_w_shield;
            // Approved and mute share the shield, pending the bell, rejected the close mark, like
            // the heart, and comment or board_reply the hand.
            if ("approved".equals(type)) iconRes = R.drawable.ic_w_shield;
            else if ("pending".equals(type)) iconRes = R.drawable.ic_w_bell;
            else if ("rejected".equals(type)) iconRes = R.drawable.ic_w_close;
            else if ("mute".equals(type)) iconRes = R.drawable.ic_w_shield;
            else if ("like".equals(type)) iconRes = R.drawable.ic_w_heart;
            else if ("comment".equals(type) || "board_reply".equals(type)) iconRes = R.drawable.ic_w_hand;
            else iconRes = R.drawable.ic_w_bell; // review_queue、system 及其他类型
            pill.addView(AppUtil.createIconView(this, iconRes, 0xFF0B84C0),
                    new LinearLayout.LayoutParams(AppUtil.dp(this, 18), AppUtil.dp(this, 18)));
            // The 34 dp circle holds an 18 dp icon, leaving 8 dp on each side.
            row.addView(pill, new LinearLayout.LayoutParams(AppUtil.dp(this, 34), AppUtil.dp(this, 34)));
            ViewGroup content = AppUtil.createVerticalLayout(this);
            // Width 0 with weight 1 lets the text column take all width left after the pill and
            // its 9 dp gap.
            LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            contentLp.leftMargin = AppUtil.dp(this, 9);
            // 未读条目在标题左侧多一个红色小圆点
            LinearLayout titleLine = AppUtil.createHorizontalLayout(this);
            if (!read) {
                View dot = new View(this);
                dot.setBackground(AppUtil.roundedDrawable(this, 0xFFFF3B30, 999));
                LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(AppUtil.dp(this, 6), AppUtil.dp(this, 6));
                dotLp.rightMargin = AppUtil.dp(this, 5);
                titleLine.addView(dot, dotLp);
            }
            TextView nTitle = AppUtil.createTextView(this, notice.optString("title", "通知"), 14.5f, Color.rgb(69, 69, 91), true);
            nTitle.setSingleLine(true);
            nTitle.setEllipsize(TextUtils.TruncateAt.END);
            // The weighted title takes whatever the time label leaves, so long titles end in an
            // ellipsis while the time stays visible at the right.
            titleLine.addView(nTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView timeText = AppUtil.createTextView(this, notice.optString("time_text", ""), 10.5f, Color.rgb(138, 138, 153), false);
            LinearLayout.LayoutParams timeLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            timeLp.leftMargin = AppUtil.dp(this, 6);
            titleLine.addView(timeText, timeLp);
            content.addView(titleLine);
            String bodyText = notice.optString("content", "");
            // The body line is added only for non-empty content and capped at three lines.
            if (bodyText.length() > 0) {
                TextView body = AppUtil.createTextView(this, bodyText, 12, Color.rgb(138, 138, 153), false);
                body.setMaxLines(3);
                body.setEllipsize(TextUtils.TruncateAt.END);
                body.setPadding(0, AppUtil.dp(this, 3), 0, 0);
                content.addView(body);
            }
            row.addView(content, contentLp);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.bottomMargin = AppUtil.dp(this, 10);
            // Params set on the row itself are kept by the plain addView below, giving a 10 dp gap
            // between rows.
            row.setLayoutParams(rowLp);
            // Each row's click handler receives that row's notice object.
            row.setOnClickListener(new MultiActionClickListener2(this, notice, 19));
            listContainer.addView(row);
        }
    }

}
