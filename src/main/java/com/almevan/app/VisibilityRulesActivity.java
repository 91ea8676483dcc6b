/*
 * Builds a static, scrollable page of listing rules entirely in code, with no data loaded. A
 * header with a back arrow that finishes the activity sits above a scroll view holding several
 * cards in order: numbered rules, ranking factors with a protection rule, a worked example,
 * warnings and a centred footer. buildRow lays out each rule and factor row, and the finished view
 * tree is set as content only at the end of onCreate.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class VisibilityRulesActivity extends Activity {
    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // When this returns false, onCreate returns before any view is built, so no layout is set.
        if (!AppUtil.canProceed(this)) {
            return;
        }
        AppUtil.setupWindow(this);
        // section is the 12dp top margin that separates each card after the first.
        int section = AppUtil.dp(this, 12);
        // Colours are packed ARGB ints, so -1 is opaque white.
        int title = -12237477;
        int body = -7697767;

        LinearLayout root = AppUtil.vertical(this);
        root.setBackgroundColor(-1052689);
        LinearLayout header = AppUtil.horizontal(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(-1);
        AppUtil.padDp(header, this, 16, 12, 16, 12);
        TextView back = AppUtil.label(this, "‹", 26, title, false);
        back.setGravity(Gravity.CENTER);
        back.setPadding(AppUtil.dp(this, 4), 0, AppUtil.dp(this, 12), 0);
        back.setClickable(true);
        back.setOnClickListener(v -> finish());
        header.addView(back);
        // Width 0 with weight 1 lets the title take all header width left after the back arrow; -2
        // is WRAP_CONTENT.
        header.addView(AppUtil.label(this, "商品发布行为准则", 17, title, true), new LinearLayout.LayoutParams(0, -2, 1f));
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        // Fill-viewport stretches the content to the scroll view's height even when the text is
        // short.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout content = AppUtil.vertical(this);
        AppUtil.padDp(content, this, 16, 14, 16, 24);
        scroll.addView(content);
        // Height 0 with weight 1 makes the scroll view fill everything below the header; -1 is
        // MATCH_PARENT.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout rules = AppUtil.vertical(this);
        rules.setBackground(AppUtil.rounded(this, -1, 16));
        rules.addView(AppUtil.label(this, "发布前看一下这几条，能少走弯路。", 13, -10592656, false));
        // Padding goes on the last child added, the intro label, so this must follow its addView.
        AppUtil.padDp(rules.getChildAt(rules.getChildCount() - 1), this, 16, 14, 16, 4);
        // Each entry is {index, title, detail}; a "\n" inside a detail forces a line break.
        String[][] rows = {
                {"1", "发 3 张以上真实照片", "1 张也能发，最多 8 张；3 张以上排序分多 10 分（质量分 +40、质量占 25%），\n2 张多 5 分，排序分满分 100。"},
                {"2", "标题写清楚是什么", "带上品牌、尺寸、成色，例如「宜家木桌 1.2 米 白橡色」。别只写「出个东西」。"},
                {"3", "价格标你真正想卖的价", "明显高于同类均价，曝光会降；想快点出，就把价格定在你能接受的底线附近。"},
                {"4", "完成实名认证", "没做实名认证不能发布商品；做好认证，发布时就不用再卡壳。"},
                {"5", "到期前记得续期", "30 天后自动下架。下架后点「重新上架」，30 天从那一刻重新计算、重新获得曝光。\n重新上架会占一个「同时在架」名额（普通 10 件、认证商家 100 件）。"},
        };
        for (String[] r : rows) rules.addView(buildRow(r[0], r[1], r[2]));
        content.addView(rules);

        LinearLayout scoreCard = AppUtil.vertical(this);
        scoreCard.setBackground(AppUtil.rounded(this, -1, 16));
        // The rules card above is added with default params, so only the following cards get the
        // section top margin.
        LinearLayout.LayoutParams scoreParams = new LinearLayout.LayoutParams(-1, -2);
        scoreParams.topMargin = section;
        scoreCard.addView(AppUtil.emphasisLabel(this, "怎么排的？四个因素", 13, title));
        AppUtil.padDp(scoreCard.getChildAt(scoreCard.getChildCount() - 1), this, 16, 14, 16, 4);
        String[][] scores = {
                {"新鲜度（35%）", "越新越靠前。刚发布 24 小时内最容易被人看到，之后逐步靠后，7 天后基本沉底。"},
                {"距离（30%）", "离你越近的邻居排得越前。距离只影响排序，不影响商品能不能被看到——\n所有小区的用户搜索、浏览时都能看到你的商品。"},
                {"商品本身（25%）", "照片多、描述完整会加分：3 张以上照片满分，描述写清品牌、尺寸、成色再加分。"},
                {"互动（10%）", "有人主动私信问过这件商品，会往上提。"}
        };
        // A null index makes buildRow leave out the round number badge.
        for (String[] s : scores) scoreCard.addView(buildRow(null, s[0], s[1]));
        TextView rule = AppUtil.label(this, "还有一条保护规则：同一个人最多占首页前 20 条里的 2 条，避免一个人刷屏。", 12.5f, -10592656, false);
        rule.setLineSpacing(AppUtil.dp(this, 3), 1f);
        // Side margins of 16dp line this paragraph up with the 16dp padding of the rows above it.
        LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(-1, -2);
        ruleParams.topMargin = AppUtil.dp(this, 4);
        ruleParams.bottomMargin = AppUtil.dp(this, 14);
        ruleParams.leftMargin = AppUtil.dp(this, 16);
        ruleParams.rightMargin = AppUtil.dp(this, 16);
        scoreCard.addView(rule, ruleParams);
        content.addView(scoreCard, scoreParams);

        LinearLayout example = AppUtil.vertical(this);
        // The example card uses its own background colour to stand apart from the white cards
        // around it.
        example.setBackground(AppUtil.rounded(this, -1509891, 16));
        LinearLayout.LayoutParams exampleParams = new LinearLayout.LayoutParams(-1, -2);
        exampleParams.topMargin = section;
        AppUtil.padDp(example, this, 16, 14, 16, 14);
        example.addView(AppUtil.emphasisLabel(this, "举个例子", 13, -16022336));
        TextView intro = AppUtil.label(this, "你发一台「九成新宜家书桌」，3 张照片、描述 40 字、和看到的人同小区：", 12.5f, title, false);
        intro.setLineSpacing(AppUtil.dp(this, 3), 1f);
        intro.setPadding(0, AppUtil.dp(this, 6), 0, 0);
        example.addView(intro);
        String[] lines = {"· 刚发布 —— 新鲜度满分", "· 同小区 —— 距离满分", "· 3 图 + 描述完整 —— 商品分接近满分", "· 还没有人私信问过 —— 互动 0 分"};
        for (String l : lines) {
            TextView line = AppUtil.label(this, l, 12.5f, -10592656, false);
            line.setPadding(0, AppUtil.dp(this, 3), 0, 0);
            example.addView(line);
        }
        TextView result = AppUtil.emphasisLabel(this, "结果：排在同小区最前面；其它小区的邻居搜索时也都能看到。", 12.5f, -16022336);
        result.setLineSpacing(AppUtil.dp(this, 3), 1f);
        result.setPadding(0, AppUtil.dp(this, 8), 0, 0);
        example.addView(result);
        content.addView(example, exampleParams);

        LinearLayout warn = AppUtil.vertical(this);
        warn.setBackground(AppUtil.rounded(this, -1, 16));
        LinearLayout.LayoutParams warnParams = new LinearLayout.LayoutParams(-1, -2);
        warnParams.topMargin = section;
        warn.addView(AppUtil.label(this, "这四件事会让你排得靠后", 13, -50384, true));
        AppUtil.padDp(warn.getChildAt(warn.getChildCount() - 1), this, 16, 14, 16, 4);
        String[] warnings = {
                "同一件东西 24 小时内重复发布（价格相同、标题相似）→ 后发那条排序分减半",
                "一个人最多占首页前 20 条里的 2 条，多出来的排到后面",
                "商品没人私信问过 → 互动分低",
                "只放 1 张图、描述不到 20 字 → 质量分低"
        };
        // The bound 4 matches the number of warnings; a new warning needs the bound raised, and
        // the 14dp bottom margin is kept on index 3 as the last item.
        for (int i = 0; i < 4; i++) {
            TextView item = AppUtil.label(this, "· " + warnings[i], 12.5f, -10592656, false);
            item.setLineSpacing(AppUtil.dp(this, 3), 1f);
            AppUtil.padDp(item, this, 16, 0, 16, 0);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
            p.topMargin = AppUtil.dp(this, 9);
            if (i == 3) p.bottomMargin = AppUtil.dp(this, 14);
            warn.addView(item, p);
        }
        content.addView(warn, warnParams);

        // The footer sits outside any card, directly in the content column, with 4dp extra line
        // spacing.
        TextView footer = AppUtil.label(this, "这套规则对所有人生效，不会给谁特殊照顾。\n规则的任何调整，我们都会在公告里提前说明。", 12, body, false);
        footer.setGravity(Gravity.CENTER);
        footer.setLineSpacing(AppUtil.dp(this, 4), 1f);
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(-1, -2);
        footerParams.topMargin = AppUtil.dp(this, 16);
        content.addView(footer, footerParams);

        // The whole tree is built first and attached in a single call.
        setContentView(root);
    }

    /**
     * Returns one row wrapped in a vertical container: a 20dp badge on the left when an index is
     * given, then a weighted column with a bold title and a multi-line detail.
     */
    public final LinearLayout buildRow(String index, String title, String detail) {
        LinearLayout row = AppUtil.horizontal(this);
        row.setGravity(Gravity.TOP);
        AppUtil.padDp(row, this, 16, 12, 16, 12);
        // 有序号时在左侧显示圆形序号
        if (index != null && index.length() > 0) {
            TextView badge = AppUtil.label(this, index, 12, -16022336, true);
            badge.setGravity(Gravity.CENTER);
            // The 999 corner radius is far larger than the 20dp badge size.
            badge.setBackground(AppUtil.rounded(this, -1509891, 999));
            row.addView(badge, new LinearLayout.LayoutParams(AppUtil.dp(this, 20), AppUtil.dp(this, 20)));
        }
        LinearLayout body = AppUtil.vertical(this);
        body.addView(AppUtil.emphasisLabel(this, title, 14, -12237477));
        TextView text = AppUtil.label(this, detail, 12.5f, -7697767, false);
        text.setLineSpacing(AppUtil.dp(this, 3), 1f);
        text.setPadding(0, AppUtil.dp(this, 4), 0, 0);
        // Detail text is shown in full however many lines it takes, including those with an
        // explicit line break.
        text.setMaxLines(Integer.MAX_VALUE);
        body.addView(text);
        // The body takes the remaining width after the badge, and the 10dp left margin applies
        // even when there is no badge.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1f);
        params.leftMargin = AppUtil.dp(this, 10);
        row.addView(body, params);
        LinearLayout wrap = AppUtil.vertical(this);
        wrap.addView(row);
        return wrap;
    }
}
