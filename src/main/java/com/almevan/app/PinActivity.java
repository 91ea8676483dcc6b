/*
 * Builds the pin-request screen in code. A header with a back button and a centred title sits
 * above one scroll area, which holds an intro card, the request form, a tip card and the two lists
 * for the user's requests and past pins. onCreate reads post_id and edit_id from the intent, keeps
 * the views it needs later in public fields, and starts background runnables on new threads. The
 * two lists are filled by loadMyPins and loadPastPins. Each has its own loading flag, so only one
 * load per list runs at a time, and onResume reloads both on every return after the first.
 */
package com.almevan.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 「置顶申请」页。
 *
 * <p>结构：居中的页头（左返回 + 标题），下方一个统一的滚动区从上到下依次是：
 * 申请小区置顶卡片 → 申请表单 → 规则提示 → 「我的申请」 → 「过往置顶」。</p>
 */
public class PinActivity extends Activity {
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread. The
     * background runnables receive this activity and can reach it from their worker threads.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned "help" here and again in onCreate; no other value is set anywhere in this class.
     */
    public String pageType = "help";
    public ScrollView scrollView;
    public LinearLayout contentContainer;
    public EditText titleInput;
    public EditText contentInput;
    public TextView positionText;
    public LinearLayout myPinsContainer;
    public TextView applyTitle;
    public TextView applyDesc;
    /**
     * resetSubmitButton sets this back to false when it re-enables the button; nothing in this
     * class sets it to true.
     */
    public boolean submitting = false;
    public TextView submitButton;
    /**
     * Both ids come from intent extras and stay 0 when the extra is absent. A positive editId
     * switches onCreate into edit mode.
     */
    public int postId = 0;
    public int editId = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.setStatusBarLight(this);
        pageType = "help";
        // getIntExtra falls back to 0, so a missing or absent id is treated the same as no id.
        postId = getIntent().getIntExtra("post_id", 0);
        editId = getIntent().getIntExtra("edit_id", 0);

        LinearLayout page = UiHelper.createVerticalLayout(this);
        page.setBackgroundColor(0xFFEFEFEF);

        // 页头：左返回 + 居中标题
        FrameLayout header = new FrameLayout(this);
        UiHelper.setPaddingDp(header, this, 16, 6, 16, 8);
        View backButton = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        backButton.setContentDescription("返回");
        backButton.setOnClickListener(view -> finish());
        FrameLayout.LayoutParams backParams =
                new FrameLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40));
        backParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        header.addView(backButton, backParams);
        TextView pageTitle = UiHelper.createTextView(this, "置顶申请", 18,
                0xFF45455B, true);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER;
        header.addView(pageTitle, titleParams);
        // 占位，让右侧留出和返回按钮等宽的空间，标题才真正居中
        FrameLayout.LayoutParams rightSpacer =
                new FrameLayout.LayoutParams(UiHelper.dp(this, 40), 1);
        rightSpacer.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        header.addView(new View(this), rightSpacer);
        page.addView(header);

        // 统一的滚动区：上半部分（申请置顶表单）+ 下半部分（申请进度、过往置顶）
        scrollView = new ScrollView(this);
        // With fillViewport, the content is stretched to at least the visible height, so a short
        // form still fills the screen. Turning off clipToPadding lets content scroll through the
        // bottom padding instead of being cut off at it.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        contentContainer = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(contentContainer, this, 16, 4, 16, 28);
        scrollView.addView(contentContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 gives the scroll area all the height left below the header.
        page.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // -- 上半部分：「申请置顶」介绍卡片 --
        LinearLayout introCard = UiHelper.createHorizontalLayout(this);
        introCard.setBackground(UiHelper.createGradientBackground(this,
                0xFFE8F5FD, 0xFFE4E4EA, 18));
        UiHelper.setPaddingDp(introCard, this, 16, 14, 16, 14);
        LinearLayout introIconWrap = UiHelper.createVerticalLayout(this);
        introIconWrap.setGravity(Gravity.CENTER);
        introIconWrap.setBackground(UiHelper.roundedDrawable(this, Color.WHITE, 14));
        View introIcon = UiHelper.createIconView(this,
                R.drawable.ic_w_pin, 0xFF0FA7EA);
        introIconWrap.addView(introIcon, new LinearLayout.LayoutParams(
                UiHelper.dp(this, 20), UiHelper.dp(this, 20)));
        introCard.addView(introIconWrap, new LinearLayout.LayoutParams(
                UiHelper.dp(this, 46), UiHelper.dp(this, 46)));
        LinearLayout introText = UiHelper.createVerticalLayout(this);
        LinearLayout.LayoutParams introTextParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        introTextParams.leftMargin = UiHelper.dp(this, 12);
        applyTitle = UiHelper.createTextView(this, "申请小区置顶", 16,
                0xFF0B84C0, true);
        introText.addView(applyTitle);
        applyDesc = UiHelper.createTextView(this,
                "通过后会在小区页面的置顶位置展示，管理员一般 30 分钟内处理。",
                12, 0xFF5E5E70, false);
        applyDesc.setPadding(0, UiHelper.dp(this, 4), 0, 0);
        introText.addView(applyDesc);
        introCard.addView(introText, introTextParams);
        contentContainer.addView(introCard);

        // -- 申请表单：置顶标题 + 置顶位置 + 置顶内容 + 提交按钮 --
        LinearLayout formCard = UiHelper.createVerticalLayout(this);
        formCard.setBackground(UiHelper.roundedDrawable(this, Color.WHITE, 14));
        UiHelper.setPaddingDp(formCard, this, 16, 14, 16, 16);

        // 置顶标题
        formCard.addView(createSectionLabel("置顶标题", 0));
        // The title field is single-line and limited to 20 characters by the length filter in
        // createInput.
        titleInput = createInput("例如：橘猫豆豆走失，在小区东门附近", 20, false);
        LinearLayout.LayoutParams titleInputParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dp(this, 46));
        titleInputParams.topMargin = UiHelper.dp(this, 6);
        formCard.addView(titleInput, titleInputParams);

        // 置顶位置：本页是「小区置顶」，位置固定为当前小区，不给用户改
        formCard.addView(createSectionLabel("置顶位置", 14));
        positionText = UiHelper.createTextView(this, "小区置顶 · 当前小区", 12,
                0xFF8A8A99, false);
        positionText.setPadding(0, UiHelper.dp(this, 6), 0, UiHelper.dp(this, 6));
        formCard.addView(positionText);

        // 置顶内容
        formCard.addView(createSectionLabel("置顶内容", 14));
        // The content field is multi-line with a 100-character limit. setMinLines(3) keeps it
        // three lines tall even when it is empty.
        contentInput = createInput("填写要展示的内容，例如：橘猫豆豆在东门附近走失", 100, true);
        contentInput.setMinLines(3);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.topMargin = UiHelper.dp(this, 6);
        formCard.addView(contentInput, contentParams);

        submitButton = UiHelper.createPrimaryButton(this, "提交申请");
        // Submit clicks are handled by PinClickListener, which is given this activity and the
        // argument 3.
        submitButton.setOnClickListener(new PinClickListener(this, 3));
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dp(this, 52));
        submitParams.topMargin = UiHelper.dp(this, 16);
        formCard.addView(submitButton, submitParams);

        // topMarginParams gives each following card the full width and a gap of 10dp above it.
        contentContainer.addView(formCard, topMarginParams(10));

        // -- 填写规则提示 --
        LinearLayout tipCard = UiHelper.createHorizontalLayout(this);
        tipCard.setBackground(UiHelper.roundedDrawable(this, 0xFFE8F5FD, 14));
        UiHelper.setPaddingDp(tipCard, this, 14, 11, 14, 11);
        View tipIcon = UiHelper.createIconView(this, R.drawable.ic_w_info, 0xFF5E5E70);
        tipCard.addView(tipIcon, new LinearLayout.LayoutParams(
                UiHelper.dp(this, 16), UiHelper.dp(this, 16)));
        TextView tipText = UiHelper.createTextView(this,
                "置顶只对小区内邻居生效，由管理员审核",
                12, 0xFF5E5E70, false);
        LinearLayout.LayoutParams tipTextParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tipTextParams.leftMargin = UiHelper.dp(this, 8);
        tipCard.addView(tipText, tipTextParams);
        contentContainer.addView(tipCard, topMarginParams(10));

        // -- 下半部分：我的申请（进度卡片）--
        LinearLayout myPinsCard = UiHelper.createVerticalLayout(this);
        LinearLayout myPinsTitleRow = UiHelper.createHorizontalLayout(this);
        TextView myPinsTitle = UiHelper.createTextView(this, "我的申请", 16,
                0xFF45455B, true);
        myPinsTitleRow.addView(myPinsTitle, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        myPinsCard.addView(myPinsTitleRow);
        TextView myPinsDesc = UiHelper.createTextView(this,
                "提交后在这里看审核进度，通过后会出现在下方「过往置顶」。",
                12, 0xFF8A8A99, false);
        myPinsDesc.setPadding(0, UiHelper.dp(this, 4), 0, UiHelper.dp(this, 10));
        myPinsCard.addView(myPinsDesc);
        // This card holds only the heading and description. The rows go into myPinsContainer,
        // which is added as a separate sibling right after it, so loadMyPins can clear and refill
        // the rows without touching the heading.
        contentContainer.addView(myPinsCard, topMarginParams(18));
        myPinsContainer = UiHelper.createVerticalLayout(this);
        contentContainer.addView(myPinsContainer);

        // -- 下半部分：过往置顶 --
        LinearLayout pastCard = UiHelper.createVerticalLayout(this);
        LinearLayout pastTitleRow = UiHelper.createHorizontalLayout(this);
        TextView pastTitle = UiHelper.createTextView(this, "过往置顶", 16,
                0xFF45455B, true);
        pastTitleRow.addView(pastTitle, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The count label starts empty. Because the title takes weight 1, the label sits at the
        // right end of the title row.
        pastPinsCount = UiHelper.createTextView(this, "", 12, 0xFF8A8A99, false);
        pastTitleRow.addView(pastPinsCount);
        pastCard.addView(pastTitleRow);
        TextView pastDesc = UiHelper.createTextView(this,
                "置顶位有限：仅支持「小区置顶」；管理员审核通过后展示在小区页，未通过会附上原因。",
                12, 0xFF8A8A99, false);
        pastDesc.setPadding(0, UiHelper.dp(this, 4), 0, UiHelper.dp(this, 10));
        pastCard.addView(pastDesc);
        contentContainer.addView(pastCard, topMarginParams(18));
        // This field must be assigned before loadPastPins is called below, because that method
        // returns early when the container is null.
        pastPinsContainer = UiHelper.createVerticalLayout(this);
        contentContainer.addView(pastPinsContainer);

        setContentView(page);
        // The runnable starts only after setContentView, so every view field it might touch is
        // already assigned.
        new Thread(new PinActivityTask(this, 1)).start();
        // In edit mode the button is relabelled and a second runnable is started; without an
        // edit_id neither happens.
        if (editId > 0) {
            if (submitButton != null) {
                submitButton.setText("保存修改");
            }
            new Thread(new PinActivityTask(this, 0)).start();
        }
        // The title extra is used only when the title field is still empty. It is trimmed and then
        // cut to its first 60 characters; for example, a 75-character title keeps characters 0 to
        // 59.
        String title = getIntent().getStringExtra("title");
        if (title != null && titleInput != null) {
            if (titleInput.getText().length() == 0) {
                title = title.trim();
                titleInput.setText(title.length() > 60 ? title.substring(0, 60) : title);
            }
        }
        // Both lists are loaded with resetContent true, so each first shows the centred "加载中…"
        // placeholder. onResume skips its own load on this first pass.
        loadMyPins(true);
        loadPastPins(true);
    }

    /**
     * The LengthFilter caps the text at maxLength characters. The multiline flag picks between a
     * multi-line input whose text starts at the top-left and a single-line input.
     */
    public final EditText createInput(String hint, int maxLength, boolean multiline) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setHintTextColor(0xFF8A8A99);
        input.setTextColor(0xFF45455B);
        input.setTextSize(15);
        input.setBackground(UiHelper.strokedRoundDrawable(this, Color.WHITE,
                0xFFE4E4EA, 14));
        UiHelper.setPaddingDp(input, this, 14, 10, 14, 10);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        if (multiline) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setGravity(Gravity.TOP | Gravity.START);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setSingleLine(true);
        }
        return input;
    }

    public final TextView createSectionLabel(String value, int topDp) {
        TextView label = UiHelper.createTextView(this, value, 13, 0xFF5E5E70, false);
        // With topDp 0 there is no top padding, so the first label sits flush with the top of the
        // form card; the other labels are passed 14, which is converted to pixels.
        label.setPadding(0, topDp > 0 ? UiHelper.dp(this, topDp) : 0, 0, 0);
        return label;
    }

    /**
     * While true, loadPastPins returns immediately, until something sets it back to false.
     */
    public boolean loadingPast = false;

    /** 恢复「提交申请」按钮为可点击状态。 */
    public static void resetSubmitButton(PinActivity activity) {
        // Static, so code holding only the activity reference can call it. The null check covers a
        // call made before onCreate has created the button.
        activity.submitting = false;
        if (activity.submitButton != null) {
            activity.submitButton.setEnabled(true);
            activity.submitButton.setText("提交申请");
        }
    }

    /**
     * 后台加载「过往置顶」列表；resetContent=true 时先清空并显示「加载中…」。
     */
    public final void loadPastPins(final boolean resetContent) {
        // No thread starts if a past-pins load is still flagged as running, or if onCreate has not
        // yet created the container.
        if (loadingPast || pastPinsContainer == null) return;
        // The flag is set before the thread starts, so a second call in between, such as from
        // onResume, is ignored rather than starting another load.
        loadingPast = true;
        // With resetContent false, the rows already on screen stay visible and no placeholder is
        // shown.
        if (resetContent) {
            pastPinsContainer.removeAllViews();
            TextView loading = UiHelper.createTextView(this, "加载中…", 13, 0xFF8A8A99, false);
            loading.setGravity(Gravity.CENTER);
            loading.setPadding(0, UiHelper.dp(this, 26), 0, UiHelper.dp(this, 26));
            pastPinsContainer.addView(loading);
        }
        // PinListLoader gets resetContent and a final argument of 0. loadMyPins passes 1 there, so
        // this one runnable class is used for both lists.
        new Thread(new PinListLoader(this, resetContent, 0)).start();
    }

    /**
     * 后台加载「我的申请」列表；resetContent=true 时先清空并显示「加载中…」。
     */
    public final void loadMyPins(final boolean resetContent) {
        // This is the same guard as in loadPastPins but with its own flag, so the two lists can
        // load at the same time without blocking each other.
        if (loadingMy || myPinsContainer == null) return;
        loadingMy = true;
        if (resetContent) {
            myPinsContainer.removeAllViews();
            TextView loading = UiHelper.createTextView(this, "加载中…", 13, 0xFF8A8A99, false);
            loading.setGravity(Gravity.CENTER);
            loading.setPadding(0, UiHelper.dp(this, 26), 0, UiHelper.dp(this, 26));
            myPinsContainer.addView(loading);
        }
        new Thread(new PinListLoader(this, resetContent, 1)).start();
    }

    public final LinearLayout.LayoutParams topMarginParams(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // UiHelper.dp converts the margin to pixels; every other size is full width and
        // wrap-content height.
        params.topMargin = UiHelper.dp(this, topDp);
        return params;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // 首次进入时 onCreate 里已经加载过，之后每次回到本页再刷新
        if (resumed) {
            loadMyPins(false);
            loadPastPins(false);
        }
        resumed = true;
    }

    public boolean loadingMy = false;
    public boolean resumed = false;
    public TextView pastPinsCount;
    public LinearLayout pastPinsContainer;
}
