/*
 * Builds a single rule's detail screen entirely in code from four string extras on the launching
 * Intent: an index, a title, a description and a JSON array of detail lines. Each extra passes
 * through trimOrDefault, so a missing or blank extra becomes empty, except the title, which falls
 * back to a fixed heading. The views are stacked as a header with a back button, a scrolling
 * column holding one white rounded card, and a primary button below that card. Both buttons get a
 * RuleDetailCloseListener with this activity and differ only by the code 0 or 1.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 单条社区公约详情页。规则条目由调用方通过 Intent 传入。
 */
public class RuleDetailActivity extends Activity {

    /**
     * Reads the extras once and assembles the whole view tree before calling setContentView, so
     * the window receives the finished layout in one step; the saved bundle is only handed to
     * super.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.setStatusBarLight(this);

        // Every read checks for a null Intent first, so a missing Intent yields the defaults
        // instead of throwing a NullPointerException.
        Intent in = getIntent();
        String index = trimOrDefault(in == null ? null : in.getStringExtra("index"), "");
        String title = trimOrDefault(in == null ? null : in.getStringExtra("title"), "社区公约");
        String desc = trimOrDefault(in == null ? null : in.getStringExtra("desc"), "");
        String detailsJson = trimOrDefault(in == null ? null : in.getStringExtra("details"), "");

        LinearLayout root = AppUtil.createVerticalLayout(this);
        root.setBackgroundColor(-1052689);

        // Header
        FrameLayout header = new FrameLayout(this);
        AppUtil.setPaddingDp(header, 16, 6, 16, 8);
        View back = AppUtil.iconButton(this, R.drawable.ic_back, -12237477);
        back.setOnClickListener(new RuleDetailCloseListener(this, 0));
        // The back button is a fixed 40dp square pinned to the start edge, while the title is
        // centered across the full FrameLayout width, so the button's size never shifts the title
        // off center.
        FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40));
        backLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        header.addView(back, backLp);
        TextView headerTitle = AppUtil.createTextView(this, "社区公约", 17, -12237477, true);
        FrameLayout.LayoutParams htLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        htLp.gravity = Gravity.CENTER;
        header.addView(headerTitle, htLp);
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout content = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(content, 18, 8, 18, 32);
        scroll.addView(content);
        // A zero height with weight 1 makes the scroll view take all the space left under the
        // header, and fillViewport stretches the content to at least the visible height.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1.0f));

        // 卡片
        LinearLayout card = AppUtil.createVerticalLayout(this);
        card.setBackground(AppUtil.roundedDrawable(this, Color.WHITE, 14));
        AppUtil.setPaddingDp(card, 20, 18, 20, 22);

        // 顶部：第 N 条 + 公约名称
        LinearLayout kicker = AppUtil.createHorizontalLayout(this);
        kicker.setGravity(Gravity.CENTER_VERTICAL);
        // For example, index "3" gives "第 3 条". An empty index gives an empty label, but the badge
        // still gets its background and padding below.
        String idxLabel = index.length() == 0 ? "" : "第 " + index + " 条";
        TextView idxBadge = AppUtil.createTextView(this, idxLabel, 10, Color.WHITE, true);
        idxBadge.setBackground(AppUtil.roundedDrawable(this, -15751190, 5));
        idxBadge.setPadding(AppUtil.dp(this, 7), AppUtil.dp(this, 3), AppUtil.dp(this, 7), AppUtil.dp(this, 3));
        kicker.addView(idxBadge);
        View kSpacer = new View(this);
        // The weighted spacer pushes the category text to the end edge of the row.
        kicker.addView(kSpacer, new LinearLayout.LayoutParams(0, 1, 1f));
        TextView catText = AppUtil.createTextView(this, "归仓·邻里闲置社区公约", 10.5f, -7697767, false);
        kicker.addView(catText);
        card.addView(kicker);

        TextView t = AppUtil.createSerifTextView(this, title, 22);
        t.setLineSpacing(AppUtil.dp(this, 4),1f);
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tLp.topMargin = AppUtil.dp(this, 12);
        card.addView(t, tLp);

        // The description view is left out entirely when the trimmed text is empty.
        if (desc.length() > 0) {
            TextView d = AppUtil.createTextView(this, desc, 13, -7697767, false);
            d.setLineSpacing(AppUtil.dp(this, 4),1f);
            LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dLp.topMargin = AppUtil.dp(this, 8);
            card.addView(d, dLp);
        }

        // 细分割
        View ruler = new View(this);
        ruler.setBackgroundColor(-1776406);
        // Math.max keeps the divider at least one pixel tall even if the dp conversion rounds down
        // to zero.
        LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, AppUtil.dp(this, 1)));
        rLp.topMargin = AppUtil.dp(this, 14);
        rLp.bottomMargin = AppUtil.dp(this, 14);
        card.addView(ruler, rLp);

        // "具体说明"小标题
        TextView bodyLabel = AppUtil.createTextView(this, "具体说明", 13, -12237477, true);
        card.addView(bodyLabel);

        // 解析 detailsJson
        org.json.JSONArray details = null;
        // Any parse failure is swallowed and leaves details null, so malformed JSON is treated the
        // same as no details at all.
        try {
            if (detailsJson.length() > 0) {
                details = new org.json.JSONArray(detailsJson);
            }
        } catch (Exception e) { }
        // dn is 0 for a missing, blank or malformed extra and also for an empty array "[]". All of
        // these cases show the fallback text.
        int dn = details == null ? 0 : details.length();
        if (dn == 0) {
            // 兜底：没有细则时显示平台公示提示
            TextView fallback = AppUtil.createTextView(this, "这一条的细则以平台最新公示为准。", 13.5f, -10592656, false);
            fallback.setPadding(0, AppUtil.dp(this, 8), 0, 0);
            card.addView(fallback);
        }
        for (int i = 0; i < dn; i++) {
            // optString with an empty default, plus the check below, skips blank entries. Because
            // the fallback depends only on dn, an array whose entries are all blank shows the
            // label with no lines and no fallback.
            String line = details.optString(i, "");
            if (line.length() == 0) continue;
            LinearLayout row = AppUtil.createHorizontalLayout(this);
            row.setGravity(Gravity.TOP);
            TextView dot = AppUtil.createTextView(this, "·", 16, -15751190, true);
            // The bullet column is a fixed 12dp. The text takes the remaining width with weight 1,
            // so long lines wrap beside the bullet, and TOP gravity keeps the bullet level with
            // the first line.
            row.addView(dot, new LinearLayout.LayoutParams(AppUtil.dp(this, 12), ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView lineView = AppUtil.createTextView(this, line, 13.5f, -10592656, false);
            lineView.setLineSpacing(AppUtil.dp(this, 5), 1.0f);
            row.addView(lineView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lineLp.topMargin = AppUtil.dp(this, 8);
            card.addView(row, lineLp);
        }

        TextView note = AppUtil.createTextView(this, "违反公约可能被提醒、删帖、禁言或封号；对处理有异议可通过「帮助与客服」申诉。", 11.5f, -7697767, false);
        note.setLineSpacing(AppUtil.dp(this, 3), 1f);
        LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nLp.topMargin = AppUtil.dp(this, 18);
        card.addView(note, nLp);

        content.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 底部按钮
        View okBtn = AppUtil.createPrimaryButton(this, "我知道了");
        // The same listener class as the back button, distinguished only by code 1.
        okBtn.setOnClickListener(new RuleDetailCloseListener(this, 1));
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        okLp.topMargin = AppUtil.dp(this, 18);
        content.addView(okBtn, okLp);

        setContentView(root);
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or only whitespace. For
     * example, "  5 " gives "5", and "   " gives the fallback.
     */
    public static String trimOrDefault(String v, String fallback) {
        return v == null || v.trim().length() == 0 ? fallback : v.trim();
    }
}
