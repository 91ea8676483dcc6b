/*
 * Builds a fixed help screen of neighbourhood guidelines with no data loading and no state kept
 * after onCreate. onCreate lays out a top bar and a scrolling column with a headline and an intro.
 * It then calls addGuideSection once per numbered card, and each call appends one card to the
 * column.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class HelpGuideActivity extends Activity {
    @Override public final void onCreate(Bundle s) {
        super.onCreate(s); UiHelper.setupWindow(this);
        LinearLayout root = UiHelper.verticalLayout(this); root.setBackgroundColor(0xFFEFEFEF);
        // 标题栏：返回 + 标题 + 占位
        LinearLayout top = UiHelper.horizontalLayout(this); top.setPadding(UiHelper.dp(this,14), UiHelper.dp(this,8), UiHelper.dp(this,14), UiHelper.dp(this,6));
        View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setOnClickListener(new MultiClickListener(4, this));
        top.addView(back, new LinearLayout.LayoutParams(UiHelper.dp(this,40), UiHelper.dp(this,40)));
        TextView title = UiHelper.createText(this, "小区互动提示", 18, 0xFF45455B, true); title.setGravity(Gravity.CENTER);
        // Zero width with weight 1 makes the title take all the width left between the two 40dp
        // side views, and center gravity centers the text within that span.
        top.addView(title, new LinearLayout.LayoutParams(0,-2,1));
        View holder = new View(this);
        // This blank view matches the back button's 40dp width so the title's span is symmetric;
        // without it the title would sit right of the screen center.
        top.addView(holder, new LinearLayout.LayoutParams(UiHelper.dp(this,40), 1));
        root.addView(top);
        ScrollView scroll = new ScrollView(this); LinearLayout content = UiHelper.verticalLayout(this);
        // Height 0 with weight 1.0 lets the scroll view fill all height under the top bar, so long
        // content scrolls instead of being cut off.
        UiHelper.setPaddingDp(content, this, 16, 8, 16, 24); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(-1,0,1.0F));
        content.addView(UiHelper.createText(this, "邻里之间，先守边界，再谈方便。", 22, 0xFF45455B, true));
        TextView intro = UiHelper.createText(this, "小区互助不是广告墙。发真实需求，按公约来，邻居才愿意帮你。", 12.5f, 0xFF8A8A99, false); intro.setPadding(0,UiHelper.dp(this,8),0,UiHelper.dp(this,16)); intro.setLineSpacing(UiHelper.dp(this,4), 1); content.addView(intro);
        // Cards appear in the order of these calls, and the number string is shown as given in the
        // badge, so renumbering means editing both.
        addGuideSection(content, "01", "怎么参与小区互动", "先认证自己所在的小区；发布时写清时间、地点、数量和注意事项；能当面交接的，优先在门岗、快递柜等公共区域见面。");
        addGuideSection(content, "02", "怎么遵守社区公约", "不发布商业广告、微商招代理、贷款刷单和违禁品；不泄露邻居门牌、电话、车牌和孩子信息；不冒充物业或客服。");
        addGuideSection(content, "03", "怎么做到不乱发消息", "同一件事只发一次，不刷屏、不重复顶帖；群聊和私信里不群发广告；有分歧先私信沟通，必要时联系管理员。");
        addGuideSection(content, "04", "遇到问题怎么办", "平台不收取任何费用。交易纠纷先保留聊天记录和照片；遇到诈骗、威胁或人身风险，请第一时间报警，再通过举报或「你提我改」反馈。");
        setContentView(root);
    }
    // 渲染一张引导卡片：编号徽标 + 标题 + 正文，添加到 host 中
    public final void addGuideSection(LinearLayout host, String number, String title, String body) {
        // Every card gets the same white rounded background and 15/13dp padding; the
        // badge-and-title row goes above the body text.
        LinearLayout card = UiHelper.verticalLayout(this); card.setBackground(UiHelper.roundedDrawable(this,0xFFFFFFFF,14)); UiHelper.setPaddingDp(card, this, 15, 13, 15, 13);
        LinearLayout head = UiHelper.horizontalLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView badge = UiHelper.createText(this, number, 10, 0xFF0FA7EA, true); badge.setBackground(UiHelper.roundedDrawable(this,0xFFE8F5FD,4)); badge.setPadding(UiHelper.dp(this,5), UiHelper.dp(this,2), UiHelper.dp(this,5), UiHelper.dp(this,2));
        head.addView(badge);
        // The 8dp left margin separates the title from the badge on its left.
        TextView t = UiHelper.createText(this, title, 14, 0xFF45455B, true); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2,-2); tp.leftMargin = UiHelper.dp(this,8); head.addView(t, tp);
        card.addView(head);
        TextView b = UiHelper.createText(this, body, 12, 0xFF5E5E70, false); b.setLineSpacing(UiHelper.dp(this,4), 1); b.setPadding(0, UiHelper.dp(this,8), 0, 0);
        card.addView(b);
        // Full width with a 10dp bottom margin spaces consecutive cards apart.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1,-2); cp.bottomMargin = UiHelper.dp(this,10); host.addView(card, cp);
    }
}
