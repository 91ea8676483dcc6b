/*
 * Builds a rider application screen entirely in code: a usage card, a single-slot screenshot
 * uploader, a review status line, an agreement checkbox row and a submit button. onCreate
 * assembles the views, calls renderPhotos to draw the photo slot from imagePaths, and then starts
 * two RiderApplyLoadTask threads. Fields such as imagePaths, pendingPickIndex, agreed,
 * reviewStatus and latestAgreementVersion are public, and this activity is passed to every
 * listener and task it creates. refreshAgreement and refreshStatusView repaint the screen from
 * those fields. A picked image comes back through onActivityResult, which hands its Uri to a
 * BackgroundTask2 thread.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class RiderApplyActivity extends Activity {

    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread, which is where
     * views may be changed.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A null entry means the slot is empty, and a non-null entry is passed through
     * AppUtil.resolveUrl before display. renderPhotos builds one slot per entry and reads
     * uploadLabels at the same index, so the two arrays must keep the same length.
     */
    public final String[] imagePaths = new String[1];
    public final String[] uploadLabels = {"美团/饿了么平台证明"};
    public LinearLayout photoContainer;

    public View agreeCheckbox;
    /**
     * Starts false and is cleared again by refreshAgreement whenever the saved agreement version
     * no longer matches the latest one.
     */
    public boolean agreed = false;
    public TextView submitButton;
    public TextView statusText;

    /**
     * Empty means the latest version is not known, and refreshAgreement only compares versions
     * when both this value and the saved one are non-empty.
     */
    public String latestAgreementVersion = "";
    public TextView agreeTipText;
    /**
     * Filled in onCreate from the tip's initial text, so that refreshAgreement can restore it
     * after showing the red warning.
     */
    public String agreeTipDefaultText = "";

    /**
     * -1 means no pick is in progress. onActivityResult reads this value when the result arrives,
     * so the slot that gets the upload is whatever index is stored at that moment.
     */
    public int pendingPickIndex = -1;
    /**
     * Any value other than approved, pending or rejected, including the empty default, falls
     * through to the last branch of refreshStatusView.
     */
    public String reviewStatus = "";
    /**
     * Results that carry any other request code are ignored in onActivityResult.
     */
    private static final int REQ_PICK_IMAGE = 731;

    public final void refreshAgreement() {
        // This method does nothing until onCreate has built the tip. For example, if the saved
        // version is "v2" and the latest is "v3", agreed is reset, the checkbox is redrawn empty
        // and the tip turns red naming v3. If either version is empty, or the two match, the tip
        // goes back to grey with its default text.
        if (agreeTipText == null) return;
        SharedPreferences p = AppUtil.getNativePrefs(this);
        String ver = p.getString("rider_agree_ver", "");
        // This guard keeps the length() calls below from failing on null.
        if (ver == null) ver = "";
        // 协议版本发生变化 → 重置同意勾选并提示重新阅读
        if (latestAgreementVersion.length() > 0 && ver.length() > 0
                && !ver.equals(latestAgreementVersion)) {
            agreed = false;
            if (agreeCheckbox != null) {
                agreeCheckbox.setBackground(AppUtil.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 6));
            }
            agreeTipText.setTextColor(0xFFFF3B30);
            agreeTipText.setText("协议已更新到 " + latestAgreementVersion + "，请重新阅读并勾选同意（展示范围改为同城市）");
        } else {
            agreeTipText.setTextColor(0xFF8A8A99);
            agreeTipText.setText(agreeTipDefaultText);
        }
    }

    /** 按审核状态刷新状态文案与「提交审核」按钮。 */
    public static void refreshStatusView(final RiderApplyActivity activity) {
        // The method returns early if onCreate has not built the views, for example when login was
        // required. Only "approved" hides the submit button. Pending and rejected keep it visible
        // so the user can resubmit, and any other status hides the status line.
        if (activity.statusText == null || activity.submitButton == null) return;
        if ("approved".equals(activity.reviewStatus)) {
            activity.statusText.setVisibility(View.VISIBLE);
            activity.statusText.setText("已通过，可在「帮忙代取」里接单");
            activity.submitButton.setVisibility(View.GONE);
        } else if ("pending".equals(activity.reviewStatus)) {
            activity.statusText.setVisibility(View.VISIBLE);
            activity.statusText.setText("审核中，通过后会通知你");
            activity.submitButton.setVisibility(View.VISIBLE);
        } else if ("rejected".equals(activity.reviewStatus)) {
            activity.statusText.setVisibility(View.VISIBLE);
            activity.statusText.setText("上次申请被拒绝，可修改截图后重新提交");
            activity.submitButton.setVisibility(View.VISIBLE);
        } else {
            activity.statusText.setVisibility(View.GONE);
            activity.submitButton.setVisibility(View.VISIBLE);
        }
    }

    public final void renderPhotos() {
        // All children are removed first, so calling this again after an upload or a delete
        // rebuilds the slots instead of adding duplicates.
        photoContainer.removeAllViews();
        for (int i = 0; i < imagePaths.length; i++) {
            // The index is copied to a final local because both the listeners and the label lookup
            // need it.
            final int idx = i;
            FrameLayout slot = new FrameLayout(this);
            // 空位带描边，已上传为纯色圆角底
            slot.setBackground(imagePaths[i] == null
                    ? AppUtil.strokedRoundDrawable(this, 0xFFF2F7FB, 0xFFE4E4EA, 14)
                    : AppUtil.roundedDrawable(this, 0xFFF2F7FB, 14));
            ImageView im = new ImageView(this);
            im.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // -1 by -1 is MATCH_PARENT in both directions, so the cropped image fills the slot.
            slot.addView(im, new FrameLayout.LayoutParams(-1, -1));
            if (imagePaths[i] != null) {
                ImageLoader.getInstance().display(im, AppUtil.resolveUrl(imagePaths[i]),
                        0xFFF2F7FB, 720, false, 180);
            } else {
                // 空位显示加号与文字提示
                LinearLayout box = AppUtil.createVerticalLayout(this);
                box.setGravity(Gravity.CENTER);
                View plus = AppUtil.createIconView(this, R.drawable.ic_w_plus, 0xFF8A8A99);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(AppUtil.dp(this, 20), AppUtil.dp(this, 20));
                box.addView(plus, lp);
                TextView hint = AppUtil.createTextView(this, uploadLabels[idx], 11, 0xFF8A8A99, false);
                hint.setGravity(Gravity.CENTER);
                hint.setPadding(0, AppUtil.dp(this, 4), 0, 0);
                box.addView(hint);
                slot.addView(box, new FrameLayout.LayoutParams(-1, -1));
            }
            // Every slot gets a mode 0 listener, whether it is empty or filled. The delete mark
            // below gets mode 1 for the same index.
            slot.setOnClickListener(new RiderPhotoClickListener(this, idx, 0));
            // 已上传时在 slot 右上角加一个删除 ×
            if (imagePaths[i] != null) {
                // The delete mark is added after the image so it is drawn on top, and because it
                // is clickable it takes its own taps instead of passing them to the slot.
                TextView del = AppUtil.createTextView(this, "×", 14, 0xFFFFFFFF, true);
                del.setGravity(Gravity.CENTER);
                del.setBackground(AppUtil.roundedDrawable(this, 0x99000000, 999));
                del.setClickable(true);
                del.setOnClickListener(new RiderPhotoClickListener(this, idx, 1));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(AppUtil.dp(this, 22), AppUtil.dp(this, 22));
                lp.gravity = Gravity.END | Gravity.TOP;
                lp.topMargin = AppUtil.dp(this, 4);
                lp.rightMargin = AppUtil.dp(this, 4);
                slot.addView(del, lp);
            }
            // Each slot takes the full width and a fixed height of 140.
            LinearLayout.LayoutParams slotLp = new LinearLayout.LayoutParams(-1, AppUtil.dp(this, 140));
            photoContainer.addView(slot, slotLp);
        }
    }

    @Override
    public final void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // Cancelled picks, other request codes and results without a Uri all return before any
        // upload starts.
        if (req != REQ_PICK_IMAGE || result != RESULT_OK || data == null || data.getData() == null) return;
        final Uri uri = data.getData();
        // The index is frozen now so the thread uploads to the slot chosen when this result
        // arrived, even if pendingPickIndex changes later.
        final int idx = pendingPickIndex;
        AppUtil.showToast(this, "正在上传截图…");
        new Thread(new BackgroundTask2(this, uri, idx, 6)).start();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When login is required the method returns before setContentView, so every view field
        // stays null. This is why the refresh methods check those fields for null.
        if (!AppUtil.requireLogin(this)) return;
        AppUtil.setStatusBarLight(this);

        LinearLayout root = AppUtil.createVerticalLayout(this);
        root.setBackgroundColor(0xFFEFEFEF);

        // 自定义标题栏：左返回箭头 + 中标题
        FrameLayout tb = new FrameLayout(this);
        tb.setPadding(AppUtil.dp(this, 14), AppUtil.dp(this, 8), AppUtil.dp(this, 14), AppUtil.dp(this, 8));
        android.view.View backBtn = AppUtil.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        backBtn.setOnClickListener(new RiderApplyClickListener(this, 0));
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40));
        blp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        tb.addView(backBtn, blp);
        TextView tt = AppUtil.createTextView(this, "成为骑手代取送", 18, 0xFF45455B, true);
        tt.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(-2, -2);
        tlp.gravity = Gravity.CENTER;
        tb.addView(tt, tlp);
        root.addView(tb);

        // 可滚动内容区，占满剩余高度
        ScrollView scroll = new ScrollView(this);
        // Fill-viewport stretches the content to at least the visible height, and the layout
        // params below use height 0 with weight 1 so the scroll view takes all the space under the
        // title bar.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout content = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(content, this, 16, 4, 16, 24);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));

        // —— 说明卡 —— 纯白圆角
        LinearLayout usageCard = AppUtil.createVerticalLayout(this);
        usageCard.setBackground(AppUtil.roundedDrawable(this, 0xFFFFFFFF, 14));
        AppUtil.setPaddingDp(usageCard, this, 16, 14, 16, 14);

        TextView usageTitle = AppUtil.createTextView(this, "使用说明", 15, 0xFF45455B, true);
        usageCard.addView(usageTitle);

        String[] usageRows = new String[] {
                "接单方式：邻居在「小区互助 → 骑手代取送」里按距离找到你，直接拨打你展示的电话；费用当面确认，平台不代收。",
                "电话可随时关闭：在「骑手代取送」页面底部有「在代取送列表里展示我的电话」开关，关掉后邻居看不到你的电话，想接单再打开即可。",
                "匹配范围：默认按你认证小区所在的区县 / 镇匹配，不跨区推送。",
                "服务提醒：上门前先电话确认地址与时间，先报价再服务，避免误会。",
                "审核说明：提交后人工审核，通过后你才会出现在骑手名单里。"
        };
        // Each row gets a "· " prefix and an 8 top margin, so consecutive rows are evenly spaced
        // below the title.
        for (String row : usageRows) {
            TextView t = AppUtil.createTextView(this, "· " + row, 12.5f, 0xFF5E5E70, false);
            t.setLineSpacing(AppUtil.dp(this, 3), 1.0f);
            LinearLayout.LayoutParams ltp = new LinearLayout.LayoutParams(-1, -2);
            ltp.topMargin = AppUtil.dp(this, 8);
            usageCard.addView(t, ltp);
        }
        LinearLayout.LayoutParams usageLp = new LinearLayout.LayoutParams(-1, -2);
        usageLp.bottomMargin = AppUtil.dp(this, 12);
        content.addView(usageCard, usageLp);

        // —— 截图卡 —— 纯白圆角卡
        LinearLayout shotCard = AppUtil.createVerticalLayout(this);
        shotCard.setBackground(AppUtil.roundedDrawable(this, 0xFFFFFFFF, 14));
        AppUtil.setPaddingDp(shotCard, this, 16, 14, 16, 14);

        TextView shotTitle = AppUtil.createTextView(this, "上传平台证明", 15, 0xFF45455B, true);
        shotCard.addView(shotTitle);

        TextView shotHint = AppUtil.createTextView(this, "上传你在美团或饿了么的骑手/接单页面截图，一张即可；审核通过后邻居能在「帮忙代取」里找到你。", 11, 0xFF8A8A99, false);
        shotHint.setLineSpacing(AppUtil.dp(this, 3), 1f);
        shotHint.setPadding(0, AppUtil.dp(this, 6), 0, 0);
        shotCard.addView(shotHint);

        photoContainer = AppUtil.createHorizontalLayout(this);
        photoContainer.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams pcp = new LinearLayout.LayoutParams(-1, -2);
        pcp.topMargin = AppUtil.dp(this, 12);
        shotCard.addView(photoContainer, pcp);

        content.addView(shotCard);

        // —— 审核状态提示 —— 三态：pending / rejected / approved（切换时同时更新提交按钮）
        statusText = AppUtil.createTextView(this, "", 12, 0xFF0B84C0, true);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, AppUtil.dp(this, 12), 0, 0);
        statusText.setVisibility(View.GONE);
        content.addView(statusText);

        // —— 同意服务条款 —— 圆角勾选框
        LinearLayout agreeRow = AppUtil.createHorizontalLayout(this);
        agreeRow.setGravity(Gravity.TOP);
        AppUtil.setPaddingDp(agreeRow, this, 2, 16, 2, 0);
        // cb is a plain View drawn as a checkbox, and its background alone shows the state.
        // refreshAgreement restores this same stroked drawable for the unchecked look.
        View cb = new View(this);
        cb.setBackground(AppUtil.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 6));
        LinearLayout cbWrap = AppUtil.createHorizontalLayout(this);
        cbWrap.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams cbLp = new LinearLayout.LayoutParams(AppUtil.dp(this, 18), AppUtil.dp(this, 18));
        cbWrap.addView(cb, cbLp);
        agreeRow.addView(cbWrap, new LinearLayout.LayoutParams(-2, -2));

        LinearLayout agreeText = AppUtil.createVerticalLayout(this);
        // Width 0 with weight 1 lets the text column take the rest of the row beside the checkbox
        // and wrap inside it.
        LinearLayout.LayoutParams alp1 = new LinearLayout.LayoutParams(0, -2, 1.0f);
        alp1.leftMargin = AppUtil.dp(this, 8);
        LinearLayout firstLine = AppUtil.createHorizontalLayout(this);
        firstLine.setGravity(Gravity.CENTER_VERTICAL);
        TextView txt = AppUtil.createTextView(this, "我已阅读并同意", 12, 0xFF5E5E70, false);
        firstLine.addView(txt);
        TextView link = AppUtil.createTextView(this, "《骑手代取服务协议》", 12, 0xFF0FA7EA, false);
        link.setClickable(true);
        // The link has its own listener with mode 1, so tapping it does not reach the row listener
        // with mode 2.
        link.setOnClickListener(new RiderApplyClickListener(this, 1));
        firstLine.addView(link);
        agreeText.addView(firstLine);
        TextView tip = AppUtil.createTextView(this, "同意成为骑手后，姓名与电话会在 App 内展示给同一城市的邻居（按距离由近到远）。", 11, 0xFF8A8A99, false);
        tip.setLineSpacing(AppUtil.dp(this, 2), 1f);
        tip.setPadding(0, AppUtil.dp(this, 3), 0, 0);
        agreeText.addView(tip);
        // 保存 tip 引用以便 refreshAgreement 切换颜色
        agreeTipText = tip;
        agreeRow.addView(agreeText, alp1);
        // The whole row is clickable with mode 2, so a tap on the text or the box is handled the
        // same way.
        agreeRow.setClickable(true);
        agreeRow.setOnClickListener(new RiderApplyClickListener(this, 2));
        content.addView(agreeRow);
        agreeCheckbox = cb;

        // —— 提交 ——
        submitButton = AppUtil.createPrimaryButton(this, "提交审核");
        LinearLayout.LayoutParams submitLp = new LinearLayout.LayoutParams(-1, AppUtil.dp(this, 48));
        submitLp.topMargin = AppUtil.dp(this, 16);
        // The submit button uses mode 3 of the same listener class as the back button, the link
        // and the agreement row.
        submitButton.setOnClickListener(new RiderApplyClickListener(this, 3));
        content.addView(submitButton, submitLp);

        TextView tip2 = AppUtil.createTextView(this, "同一个账号重复提交会覆盖上一次待审记录；审核一般 1 个工作日内完成。", 11, 0xFF8A8A99, false);
        tip2.setPadding(0, AppUtil.dp(this, 12), 0, 0);
        tip2.setLineSpacing(AppUtil.dp(this, 3), 1f);
        content.addView(tip2);

        setContentView(root);
        // This must run after photoContainer is assigned above. Since imagePaths starts all null,
        // the first pass draws one empty slot.
        renderPhotos();
        new Thread(new RiderApplyLoadTask(this, 1)).start();
        // 记录默认文案以便切换回正常状态时恢复
        if (agreeTipText != null) agreeTipDefaultText = agreeTipText.getText().toString();
        new Thread(new RiderApplyLoadTask(this, 0)).start();
    }
}
