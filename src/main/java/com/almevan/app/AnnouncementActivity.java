/*
 * Shows one announcement's detail card, built from the launching Intent's extras, with a list of
 * other announcements below it. onCreate copies the extras into the announcement JSONObject,
 * builds the title bar and a scroll area, then calls renderDetail. renderDetail rebuilds the card
 * and an empty listContainer, then starts AnnouncementLoader threads. showHistory later fills
 * listContainer from a JSONArray and skips the entry whose id matches the current announcement.
 * The announcement object is the shared state: renderDetail reads it and showHistory compares ids
 * against it, so it must be filled before either of them runs.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnouncementActivity extends Activity {
    /**
     * Holds the keys id, title, summary, content and time_text, plus is_pinned when that extra was
     * sent; it is filled in onCreate and read by renderDetail and showHistory.
     */
    public JSONObject announcement;

    /**
     * These views are created again on each renderDetail call; the earlier instances are dropped
     * by removeAllViews.
     */
    public TextView pinnedBadge;
    public TextView summaryView;
    public TextView contentView;
    public LinearLayout contentLayout;
    public LinearLayout listContainer;

    public ScrollView scrollView;

    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        UiHelper.setStatusBarLight(this);

        // 从Intent构建公告数据
        announcement = new JSONObject();
        Intent intent = getIntent();
        // A failure part-way through leaves only the keys put so far; the exception is swallowed
        // and renderDetail's optString defaults cover the rest.
        try {
            // Each string extra falls back to an empty string when the Intent or the extra is
            // null, so the later optString calls read "" rather than their own defaults.
            announcement.put("id", intent != null ? intent.getStringExtra("id") != null ? intent.getStringExtra("id") : "" : "");
            String titleExtra = intent != null ? intent.getStringExtra("title") : null;
            // A title that is absent or empty is replaced by the same default title text that
            // renderDetail and showHistory use.
            announcement.put("title", titleExtra == null || titleExtra.length() == 0 ? "平台公告" : titleExtra);
            announcement.put("summary", intent != null ? intent.getStringExtra("summary") != null ? intent.getStringExtra("summary") : "" : "");
            announcement.put("content", intent != null ? intent.getStringExtra("content") != null ? intent.getStringExtra("content") : "" : "");
            announcement.put("time_text", intent != null ? intent.getStringExtra("time_text") != null ? intent.getStringExtra("time_text") : "" : "");
            // is_pinned is stored only when the extra exists; when it is absent, renderDetail's
            // optBoolean default makes the announcement count as pinned.
            if (intent != null && intent.hasExtra("is_pinned")) {
                announcement.put("is_pinned", intent.getBooleanExtra("is_pinned", true));
            }
        } catch (Exception ignored) {}

        LinearLayout page = UiHelper.createVerticalLayout(this);
        page.setBackgroundColor(0xFFEFEFEF);

        // 标题栏
        FrameLayout titleBar = new FrameLayout(this);
        UiHelper.setPaddingDp(titleBar, this, 16, 6, 16, 8);

        View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setOnClickListener(new MultiClickListener(0, this));
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40));
        backParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        titleBar.addView(back, backParams);

        TextView title = UiHelper.createTextView(this, "平台公告", 17, 0xFF45455B, true);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER;
        titleBar.addView(title, titleParams);

        page.addView(titleBar);

        scrollView = new ScrollView(this); scrollView.setFillViewport(true);
        contentLayout = UiHelper.createVerticalLayout(this); UiHelper.setPaddingDp(contentLayout, this, 18, 8, 18, 32);
        // Height 0 with weight 1 gives the scroll view all the vertical space left below the title
        // bar.
        scrollView.addView(contentLayout); page.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        // renderDetail needs contentLayout, so it can only run after the layout above is built.
        renderDetail();
    }

    /**
     * Rebuilds the whole scroll content from the announcement object: the detail card, an empty
     * listContainer for history and a footer, then it starts the loader threads. It returns at
     * once if onCreate has not created contentLayout yet. Calling it again discards any history
     * that showHistory drew, because listContainer is replaced.
     */
    public final void renderDetail() {
        if (contentLayout == null) return;
        contentLayout.removeAllViews();
        String title = announcement.optString("title", "平台公告");
        String summary = announcement.optString("summary", "");
        String content = announcement.optString("content", "");
        String timeText = announcement.optString("time_text", "");
        LinearLayout card = UiHelper.createVerticalLayout(this);
        card.setBackground(UiHelper.roundedDrawable(this, 0xFFFFFFFF, 14));
        UiHelper.setPaddingDp(card, this, 20, 20, 20, 26);

        // A missing is_pinned counts as true here, but showHistory treats it as false for history
        // items.
        boolean isPinned = announcement.optBoolean("is_pinned", true);
        LinearLayout META_ROW = UiHelper.createHorizontalLayout(this); META_ROW.setGravity(Gravity.CENTER_VERTICAL);

        // 置顶公告徽章
        pinnedBadge = UiHelper.createTextView(this, "置顶公告", 10, 0xFFFFFFFF, true);
        pinnedBadge.setBackground(UiHelper.roundedDrawable(this, 0xFFC9A227, 5));
        pinnedBadge.setPadding(UiHelper.dp(this, 7), UiHelper.dp(this, 3), UiHelper.dp(this, 7), UiHelper.dp(this, 3));
        // The badge is added to META_ROW in both cases; only its visibility follows isPinned.
        pinnedBadge.setVisibility(isPinned ? View.VISIBLE : View.GONE);
        META_ROW.addView(pinnedBadge);

        // 时间文本
        if (timeText.length() > 0) {
            TextView time = UiHelper.createTextView(this, timeText, 10.5f, 0xFF8A8A99, false);
            LinearLayout.LayoutParams TimeLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            TimeLP.leftMargin = UiHelper.dp(this, 8);
            META_ROW.addView(time, TimeLP);
        }

        if (META_ROW.getChildCount() > 0) card.addView(META_ROW);

        // 标题
        TextView titleView = UiHelper.createSerifTextView(this, title, 18);
        titleView.setLineSpacing(UiHelper.dp(this, 4), 1.0F);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Worked: when the announcement is pinned or has time text, the gap above the title is
        // 14dp; when it has neither, the meta row shows nothing visible and the gap shrinks to
        // 2dp.
        titleParams.topMargin = UiHelper.dp(this, (isPinned || timeText.length() > 0) ? 14 : 2);
        card.addView(titleView, titleParams);

        // 摘要
        summaryView = UiHelper.createTextView(this, summary, 13, 0xFF8A8A99, false);
        summaryView.setLineSpacing(UiHelper.dp(this, 4), 1);
        // The summary line stays hidden: the body below carries the content, or the summary alone
        // when there is none.
        summaryView.setVisibility(View.GONE);
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        summaryParams.topMargin = UiHelper.dp(this, 10); card.addView(summaryView, summaryParams);

        // 分隔线
        View line = new View(this); line.setBackgroundColor(0x1A1F2A24);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, UiHelper.dp(this, 1)));
        lineParams.topMargin = UiHelper.dp(this, 18); card.addView(line, lineParams);

        // 详细区域
        String body = content.length() > 0 ? content : summary;
        contentView = UiHelper.createTextView(this, body.length() == 0 ? "暂无更多内容" : body, 16, 0xFF45455B, false);
        contentView.setLineSpacing(UiHelper.dp(this, 7), 1.0F);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentParams.topMargin = UiHelper.dp(this, 16); card.addView(contentView, contentParams);

        contentLayout.addView(card);

        // 历史列表
        listContainer = UiHelper.createVerticalLayout(this);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        listParams.topMargin = UiHelper.dp(this, 22);
        contentLayout.addView(listContainer, listParams);

        // 底部标签
        TextView footer = UiHelper.createTextView(this, "青禾·邻里闲置", 10.5f, 0xFF8A8A99, false);
        footer.setGravity(Gravity.CENTER); footer.setPadding(0, UiHelper.dp(this, 18), 0, 0);
        contentLayout.addView(footer);

        final String id = announcement.optString("id", "");
        // This loader starts on every render, even when id is empty, and is passed mode 1 along
        // with the id.
        new Thread(new AnnouncementLoader(this, id, 1)).start();

        // 内容为空或与摘要相同时，另起线程加载
        String id2 = announcement.optString("id", "");
        // Worked: content "Notice" and summary " Notice " are equal after trim, so a second loader
        // with mode 0 starts. Content "Full text" with summary "Notice" starts none.
        if (id2.length() != 0) {
            String storedContent = announcement.optString("content", "").trim();
            String storedSummary = announcement.optString("summary", "").trim();
            if (storedContent.length() <= 0 || storedContent.equals(storedSummary)) {
                new Thread(new AnnouncementLoader(this, id2, 0)).start();
            }
        }
    }

    /**
     * Delegates to showHistory with the same arguments.
     */
    public static void showAnnouncements(AnnouncementActivity context, JSONArray history) {
        showHistory(context, history);
    }

    /**
     * Touches views, so it must be called on the UI thread. It returns quietly before renderDetail
     * has created listContainer. Each call clears the earlier rows, so repeated calls replace the
     * list rather than append to it.
     */
    public static void showHistory(AnnouncementActivity context, JSONArray history) {
        if (context.listContainer == null) return;
        context.listContainer.removeAllViews();
        
        // A null or empty history hides the whole section, separator and heading included.
        if (history == null || history.length() == 0) {
            context.listContainer.setVisibility(View.GONE);
            return;
        }
        context.listContainer.setVisibility(View.VISIBLE);

        // 分隔线 - 列表开始
        View sep = new View(context);
        sep.setBackgroundColor(0x1A1F2A24);
        context.listContainer.addView(sep, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, UiHelper.dp(context, 1))));

        // 历史公告标题
        TextView title = UiHelper.createTextView(context, "历史公告", 14, 0xFF45455B, true);
        title.setPadding(0, UiHelper.dp(context, 16), 0, UiHelper.dp(context, 8));
        context.listContainer.addView(title);

        LinearLayout listBox = UiHelper.createVerticalLayout(context);
        listBox.setBackground(UiHelper.roundedDrawable(context, 0xFFFFFFFF, 14));
        // An empty currentId turns off the self-skip below.
        String currentId = context.announcement.optString("id", "");
        int added = 0;
        for (int i = 0; i < history.length(); i++) {
            // Null entries, such as elements that are not objects, are skipped and do not count
            // toward added.
            JSONObject item = history.optJSONObject(i); if (item == null) continue;
            // 如果有當前公告ID，跳過自己
            if (currentId.length() > 0 && currentId.equals(item.optString("id", ""))) continue;
            
            // Separators go only between rows: three kept rows get two separators.
            if (added > 0) {
                View HistorySep = new View(context); HistorySep.setBackgroundColor(0x1A1F2A24);
                listBox.addView(HistorySep, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, UiHelper.dp(context, 1))));
            }
            
            LinearLayout row = UiHelper.createVerticalLayout(context);
            UiHelper.setPaddingDp(row, context, 16, 12, 16, 12);

            // 行顶部：徽章 + 标题 + 时间
            LinearLayout META_ROW = UiHelper.createHorizontalLayout(context); META_ROW.setGravity(Gravity.CENTER_VERTICAL);
            // Unlike the detail card, a missing is_pinned here means the item is not pinned.
            boolean p = item.optBoolean("is_pinned", false);
            if (p) {
                TextView badge = UiHelper.createTextView(context, "置顶公告", 10, 0xFFFFFFFF, true);
                badge.setBackground(UiHelper.roundedDrawable(context, 0xFFC9A227, 5));
                badge.setPadding(UiHelper.dp(context, 7), UiHelper.dp(context, 3), UiHelper.dp(context, 7), UiHelper.dp(context, 3));
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                bp.rightMargin = UiHelper.dp(context, 8); META_ROW.addView(badge, bp);
            }
            TextView titleT = UiHelper.createTextView(context, item.optString("title", "平台公告"), 14, 0xFF45455B, true);
            titleT.setSingleLine(true); titleT.setEllipsize(TextUtils.TruncateAt.END);
            // Width 0 with weight 1 lets the title take whatever space the badge and time leave,
            // ellipsizing at the end when it is too long.
            META_ROW.addView(titleT, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            String tt = item.optString("time_text", "");
            if (tt.length() > 0) {
                TextView time = UiHelper.createTextView(context, tt, 10.5f, 0xFF8A8A99, false);
                time.setSingleLine(true); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tp.leftMargin = UiHelper.dp(context, 8); META_ROW.addView(time, tp);
            }
            row.addView(META_ROW);

            String summary = item.optString("summary", "");
            if (summary.length() > 0) {
                TextView s = UiHelper.createTextView(context, summary, 12, 0xFF8A8A99, false);
                s.setSingleLine(true); s.setEllipsize(TextUtils.TruncateAt.END); s.setPadding(0, UiHelper.dp(context, 4), 0, 0);
                row.addView(s);
            }
            row.setClickable(true);
            // Each row gets an EditClickListener that holds its own item object, with mode 0.
            row.setOnClickListener(new EditClickListener(context, item, 0));
            listBox.addView(row); added++;
        }
        // If every item is skipped, the whole section is hidden.
        if (added == 0) {
            // Worked: a history whose only entry has the current announcement's id adds no rows,
            // so the separator and heading added earlier are removed again.
            context.listContainer.removeAllViews();
            context.listContainer.setVisibility(View.GONE);
            return;
        }
        // listBox is attached only after the loop, once at least one row exists.
        context.listContainer.addView(listBox);
    }
}
