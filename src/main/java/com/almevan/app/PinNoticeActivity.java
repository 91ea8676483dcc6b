/*
 * Shows one pin message on a read-only detail screen built in code from intent extras. The
 * position label, title, body and time text are each trimmed and replaced by a default when blank.
 * For a notice pin with a usable notice_id, the body view and that id are passed to a background
 * runnable. For an activity pin with a positive market_id, a market signup card is added whose
 * join button is handled by PinNoticeClickListener. That listener shares the joined flag and count
 * through one-element arrays. Both the back button and the bottom button just finish the activity.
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
 * PinNoticeActivity 展示一条置顶消息的详情，内容由上一页经 Intent 传入；
 * 活动置顶会附带旧物市集的报名卡片。
 */
public class PinNoticeActivity extends Activity {

    /** buildSignupCountText 生成「已有 N 人报名（上限 M 人）」文案。 */
    public static String buildSignupCountText(int joinedCount, int capacity) {
        // The capacity suffix appears only when capacity is positive. For example, (3, 20) gives
        // "已有 3 人报名（上限 20 人）", while (3, 0) gives "已有 3 人报名".
        StringBuilder builder = new StringBuilder("已有 ").append(joinedCount).append(" 人报名");
        if (capacity > 0) {
            builder.append("（上限 ").append(capacity).append(" 人）");
        }
        return builder.toString();
    }

    /** textOrDefault 对空串/null 用默认兜底，否则返回去掉首尾空白的值。 */
    public static String textOrDefault(String value, String fallback) {
        // Whitespace-only input also falls back. The fallback itself is returned as given, without
        // trimming.
        if (value == null || value.trim().isEmpty()) return fallback;
        return value.trim();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.setStatusBarLight(this);

        Intent intent = getIntent();
        // Each extra is read behind a null check on intent, so a null intent yields all the
        // defaults: "小区置顶", "置顶消息" and two empty strings.
        String positionText = textOrDefault(intent == null ? null : intent.getStringExtra("position_text"),
                "小区置顶");
        String title = textOrDefault(intent == null ? null : intent.getStringExtra("title"), "置顶消息");
        String body = textOrDefault(intent == null ? null : intent.getStringExtra("body"), "");
        String dateText = textOrDefault(intent == null ? null : intent.getStringExtra("time_text"), "");

        LinearLayout page = UiHelper.createVerticalLayout(this);
        page.setBackgroundColor(0xFFEFEFEF);
        // 居中的页头：返回 + 置顶位置标题
        FrameLayout header = new FrameLayout(this);
        UiHelper.setPaddingDp(header, this, 16, 6, 16, 8);
        View backButton = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        backButton.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
                UiHelper.dp(this, 40), UiHelper.dp(this, 40));
        backParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        header.addView(backButton, backParams);
        // The header title and the badge below both show positionText, so both read "小区置顶" when no
        // position_text extra is given.
        TextView headerTitle = UiHelper.createTextView(this, positionText, 17, 0xFF45455B, true);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER;
        header.addView(headerTitle, titleParams);
        page.addView(header);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout content = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(content, this, 18, 8, 18, 32);
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // -- 置顶内容卡：徽标 + 发布时间 + 标题 + 分割线 + 正文 --
        LinearLayout card = UiHelper.createVerticalLayout(this);
        card.setBackground(UiHelper.roundedDrawable(this, Color.WHITE, 14));
        UiHelper.setPaddingDp(card, this, 20, 18, 20, 22);

        LinearLayout metaRow = UiHelper.createHorizontalLayout(this);
        metaRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView channelBadge = UiHelper.createTextView(this, positionText, 10, Color.WHITE, true);
        channelBadge.setBackground(UiHelper.roundedDrawable(this, 0xFFC9A227, 5));
        channelBadge.setPadding(UiHelper.dp(this, 7), UiHelper.dp(this, 3), UiHelper.dp(this, 7), UiHelper.dp(this, 3));
        metaRow.addView(channelBadge);
        View metaGap = new View(this);
        // The zero-width, weight-1 gap pushes the date to the right edge of the row; the date view
        // is added only when dateText is not empty.
        metaRow.addView(metaGap, new LinearLayout.LayoutParams(0, 1, 1));
        if (dateText.length() > 0) {
            TextView date = UiHelper.createTextView(this, dateText, 10.5f, 0xFF8A8A99, false);
            metaRow.addView(date);
        }
        card.addView(metaRow);

        TextView noticeTitle = UiHelper.createSerifTextView(this, title, 23);
        noticeTitle.setLineSpacing(UiHelper.dp(this, 4), 1);
        LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleTextParams.topMargin = UiHelper.dp(this, 14);
        card.addView(noticeTitle, titleTextParams);

        View divider = new View(this);
        divider.setBackgroundColor(0xFFE4E4EA);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, UiHelper.dp(this, 1)));
        dividerParams.topMargin = UiHelper.dp(this, 14);
        dividerParams.bottomMargin = UiHelper.dp(this, 14);
        card.addView(divider, dividerParams);

        // body has already been trimmed by textOrDefault, so an empty body means no usable extra.
        // In that case a fixed approval message is shown instead.
        final TextView bodyText = UiHelper.createTextView(this,
                body.trim().length() == 0 ? "管理员已通过这条置顶申请，小区里的邻居打开 App 就能在置顶位看到。" : body.trim(),
                14, 0xFF5E5E70, false);
        bodyText.setLineSpacing(UiHelper.dp(this, 6), 1);
        card.addView(bodyText);

        // 公告置顶：有 notice_id 时在后台按它加载内容到正文
        final String pinID = intent == null ? "" : intent.getStringExtra("notice_id");
        boolean isNotice = "notice".equals(
                intent == null ? "notice" : intent.getStringExtra("pin_type"));
        // The thread starts only for pin_type "notice" and a notice_id that is non-empty and not
        // "0"; for example "42" starts it, while "0" or a missing id does not. bodyText is final
        // so it can be handed to the runnable.
        if (isNotice && pinID != null && pinID.length() > 0 && !"0".equals(pinID)) {
            new Thread(new BackgroundTask(this, pinID, bodyText, 15)).start();
        }

        // pin_type is read again here. A null intent gives "notice", so the activity branch is
        // skipped.
        String pinType = intent == null ? "notice" : intent.getStringExtra("pin_type");
        int marketId = intent == null ? 0 : intent.getIntExtra("market_id", 0);
        // A positive marketId is only possible when intent is non-null, which is why the reads
        // inside this block have no null check.
        if ("activity".equals(pinType) && marketId > 0) {
            String marketTitle = textOrDefault(intent.getStringExtra("market_title"), "旧物市集");
            String marketStart = textOrDefault(intent.getStringExtra("market_start"), "");
            String marketEnd = textOrDefault(intent.getStringExtra("market_end"), "");
            String marketLocation = textOrDefault(intent.getStringExtra("market_location"), "");
            String marketDesc = textOrDefault(intent.getStringExtra("market_desc"), "");
            int marketCapacity = intent.getIntExtra("market_capacity", 0);
            // One-element arrays let PinNoticeClickListener get the same mutable holders for the
            // joined flag and the count.
            boolean[] isJoined = new boolean[]{intent.getBooleanExtra("market_is_joined", false)};
            int[] joinedCount = new int[]{intent.getIntExtra("market_joined", 0)};

            // --- 活动报名卡片 ---
            LinearLayout signupCard = UiHelper.createVerticalLayout(this);
            signupCard.setBackground(UiHelper.strokedRoundDrawable(this, Color.WHITE, 0xFFC9A227, 14));
            UiHelper.setPaddingDp(signupCard, this, 16, 12, 16, 12);
            TextView activityBadge = UiHelper.createTextView(this, "旧物市集 · 活动报名", 10, Color.WHITE, true);
            activityBadge.setBackground(UiHelper.roundedDrawable(this, 0xFFC9A227, 4));
            activityBadge.setPadding(UiHelper.dp(this, 6), UiHelper.dp(this, 2), UiHelper.dp(this, 6), UiHelper.dp(this, 2));
            signupCard.addView(activityBadge);
            TextView marketTitleView = UiHelper.createTextView(this, marketTitle, 17, 0xFF45455B, true);
            marketTitleView.setPadding(0, UiHelper.dp(this, 8), 0, 0);
            signupCard.addView(marketTitleView);
            String timeText = marketStart;
            // A start string of 16 or more characters keeps characters 5 to 15, with 'T' replaced
            // by a space. For an ISO-style date-time this drops the year and seconds. Shorter
            // strings are shown unchanged.
            if (timeText.length() >= 16) timeText = timeText.substring(5, 16).replace('T', ' ');
            // An end string of 16 or more characters adds " ~ " and its characters 11 to 15, which
            // is the time part of an ISO-style value. If the start is empty, the text begins with
            // " ~ ".
            if (marketEnd.length() >= 16) timeText = timeText + " ~ " + marketEnd.substring(11, 16);
            // The location is appended after " · " only when it is not empty, so no dangling
            // separator appears.
            String infoText = timeText + (marketLocation.length() > 0 ? " · " + marketLocation : "");
            TextView marketInfoView = UiHelper.createTextView(this, infoText, 12, 0xFF8A8A99, false);
            marketInfoView.setPadding(0, UiHelper.dp(this, 4), 0, 0);
            signupCard.addView(marketInfoView);
            final TextView signupCountView = UiHelper.createTextView(this, buildSignupCountText(joinedCount[0], marketCapacity), 12, 0xFF8A8A99, false);
            signupCountView.setPadding(0, UiHelper.dp(this, 2), 0, 0);
            signupCard.addView(signupCountView);
            if (marketDesc.length() > 0) {
                TextView descView = UiHelper.createTextView(this, marketDesc, 12.5f, 0xFF5E5E70, false);
                descView.setLineSpacing(UiHelper.dp(this, 4), 1);
                descView.setPadding(0, UiHelper.dp(this, 6), 0, 0);
                signupCard.addView(descView);
            }
            // The initial label depends on the intent's market_is_joined extra: "取消报名" when
            // already joined, "我要报名" otherwise.
            final TextView joinButton = UiHelper.createTextView(this, isJoined[0] ? "取消报名" : "我要报名", 14, Color.WHITE, true);
            joinButton.setGravity(Gravity.CENTER);
            joinButton.setBackground(UiHelper.roundedDrawable(this, 0xFF0FA7EA, 12));
            joinButton.setPadding(0, UiHelper.dp(this, 10), 0, UiHelper.dp(this, 10));
            LinearLayout.LayoutParams joinParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            joinParams.topMargin = UiHelper.dp(this, 12);
            signupCard.addView(joinButton, joinParams);
            joinButton.setClickable(true);
            // The listener receives the id, the two shared arrays, both views it may relabel, and
            // the capacity, which buildSignupCountText needs.
            joinButton.setOnClickListener(new PinNoticeClickListener(this, marketId, isJoined, joinedCount,
                    joinButton, signupCountView, marketCapacity));
            LinearLayout.LayoutParams activityCardParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            activityCardParams.topMargin = UiHelper.dp(this, 12);
            // The signup card is added to content before the notice card, which is added further
            // down, so it appears above the notice card on screen.
            content.addView(signupCard, activityCardParams);
        }

        // -- 底部说明 --
        TextView footnote = UiHelper.createTextView(this,
                "置顶位由管理员审核，位置有限，到期后会自动取消。",
                11.5f, 0xFF8A8A99, false);
        footnote.setLineSpacing(UiHelper.dp(this, 3), 1);
        LinearLayout.LayoutParams footnoteParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footnoteParams.topMargin = UiHelper.dp(this, 18);
        // The footnote goes inside the notice card, below the body text, not directly into
        // content.
        card.addView(footnote, footnoteParams);

        content.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView okButton = UiHelper.createPrimaryButton(this, "我知道了");
        // Like the back button, this button only finishes the activity and returns no result.
        okButton.setOnClickListener(view -> finish());
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        okParams.topMargin = UiHelper.dp(this, 18);
        content.addView(okButton, okParams);

        setContentView(page);
    }
}
