/*
 * Builds a feedback form screen. onCreate lays out a header and a scroll area, calls buildForm to
 * fill it, then starts DeferredViewTask in mode 1 on a background thread. buildForm clears the
 * content and rebuilds a card with four feedback-type chips styled from selectedType, a multi-line
 * content box, an optional contact box, an image-count line and a submit button; each click target
 * gets a listener holding this activity. The fields hold the current views plus selectedType and
 * items, whose size appears in the image count. onActivityResult accepts a picked URI and hands it
 * to SendTask on a new thread.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class FeedbackActivity extends Activity {
    public static final int DEFAULT_MODE;
    public TextView titleView;
    public LinearLayout contentLayout;
    public ScrollView scrollView;
    public EditText contentInput;
    public EditText contactInput;
    public TextView imageButton;
    /**
     * Bound to the main looper, so Runnables posted through it run on the UI thread even when
     * posted from a background thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ArrayList items = new ArrayList();
    /**
     * Must equal one of the four type values in buildForm to get a highlighted chip; any other
     * string leaves all four chips in the outlined style.
     */
    public String selectedType = "suggestion";

    static {
        DEFAULT_MODE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.setStatusBarLight(this);
        LinearLayout root = UiHelper.createVerticalLayout(this);
        root.setBackgroundColor(0xFFEFEFEF);

        LinearLayout top = UiHelper.createHorizontalLayout(this);
        top.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 8), UiHelper.dp(this, 14), UiHelper.dp(this, 6));
        View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setOnClickListener(new FeedbackClickListener(this, 0));
        top.addView(back, new LinearLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40)));
        titleView = UiHelper.createTextView(this, "你提我改", 18, 0xFF45455B, true);
        titleView.setGravity(Gravity.CENTER);
        top.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View rightSpacer = new View(this);
        // The 40dp spacer matches the back button's width, so the weighted title is centered
        // across the whole row and not just the space after the arrow.
        top.addView(rightSpacer, new LinearLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 1)));
        root.addView(top);

        scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        contentLayout = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(contentLayout, this, 16, 4, 16, 24);
        scrollView.addView(contentLayout);
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        buildForm();
        new Thread(new DeferredViewTask(this, 1)).start();
    }

    public final void buildForm() {
        titleView.setText("你提我改");
        // Clearing first lets buildForm run again without stacking a second form. A rebuild
        // creates new EditText views and reassigns the fields, so any typed text is lost.
        contentLayout.removeAllViews();
        LinearLayout form = UiHelper.createVerticalLayout(this);
        form.setBackground(UiHelper.roundedDrawable(this, 0xFFFFFFFF, 18));
        UiHelper.setPaddingDp(form, this, 16, 16, 16, 16);
        form.addView(UiHelper.createTextView(this, "反馈类型", 13, 0xFF45455B, true));
        LinearLayout typeRow = UiHelper.createHorizontalLayout(this);
        typeRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams typeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        typeParams.topMargin = UiHelper.dp(this, 8);
        form.addView(typeRow, typeParams);
        String[][] types = new String[][] { {"suggestion", "功能建议"}, {"bug", "功能故障"}, {"report", "违规举报"}, {"other", "其他"} };
        // The final array is shared by every chip listener so a click can restyle all chips. It is
        // filled inside the loop, and clicks can only arrive after onCreate returns, when every
        // slot is set.
        final TextView[] typeViews = new TextView[types.length];
        for (int index = 0; index < types.length; index += 1) {
            final String value = types[index][0];
            TextView option = UiHelper.createTextView(this, types[index][1], 12, 0xFFFFFFFF, true);
            option.setGravity(Gravity.CENTER);
            option.setPadding(UiHelper.dp(this, 12), UiHelper.dp(this, 7), UiHelper.dp(this, 12), UiHelper.dp(this, 7));
            option.setClickable(true);
            option.setOnClickListener(new FeedbackTypeClickListener(this, value, typeViews, index));
            typeViews[index] = option;
            LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (index > 0) optionParams.leftMargin = UiHelper.dp(this, 6);
            typeRow.addView(option, optionParams);
        }
        // Styling runs in a second pass once all chips exist: the chip whose value equals
        // selectedType gets white text on a filled blue pill, and the others get grey text on an
        // outlined pill.
        for (int index = 0; index < types.length; index += 1) {
            boolean active = types[index][0].equals(selectedType);
            typeViews[index].setTextColor(active ? 0xFFFFFFFF : 0xFF8A8A99);
            typeViews[index].setBackground(active ? UiHelper.roundedDrawable(this, 0xFF0FA7EA, 999) : UiHelper.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 999));
        }
        contentInput = createInput("说说你遇到的问题或建议...", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true);
        contentInput.setMinLines(8);
        contentInput.setBackground(UiHelper.roundedDrawable(this, 0xFFF2F7FB, 12));
        // The fixed 170dp height bounds the box, so the eight minimum lines decide only the
        // initial text area, not the outer size.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dp(this, 170));
        contentParams.topMargin = UiHelper.dp(this, 12);
        form.addView(contentInput, contentParams);
        contactInput = createInput("联系方式（选填，便于回复）", InputType.TYPE_CLASS_TEXT, false);
        contactInput.setBackground(UiHelper.roundedDrawable(this, 0xFFF2F7FB, 12));
        LinearLayout.LayoutParams contactParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dp(this, 46));
        contactParams.topMargin = UiHelper.dp(this, 10);
        form.addView(contactInput, contactParams);
        imageButton = UiHelper.createTextView(this, "", 13, 0xFF0B84C0, false);
        showImageCount();
        imageButton.setPadding(0, UiHelper.dp(this, 12), 0, 0);
        imageButton.setOnClickListener(new FeedbackClickListener(this, 2));
        form.addView(imageButton);
        LinearLayout.LayoutParams formParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        formParams.topMargin = UiHelper.dp(this, 6);
        contentLayout.addView(form, formParams);
        View submit = UiHelper.createPrimaryButton(this, "提交反馈");
        submit.setOnClickListener(new FeedbackClickListener(this, 1));
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dp(this, 52));
        submitParams.topMargin = UiHelper.dp(this, 14);
        contentLayout.addView(submit, submitParams);
        // Resets the scroll so a rebuilt form starts at its top.
        scrollView.scrollTo(0, 0);
    }

    /** The image control says how many of the three images are attached. */
    public final void showImageCount() {
        // The count is items.size() and the 3 is literal. With two items the text is 添加图片 2/3, and
        // nothing here stops the count from going past 3.
        imageButton.setText("添加图片 " + items.size() + "/3");
    }

    public final EditText createInput(String hint, int inputType, boolean multiline) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setHintTextColor(0xFF8A8A99);
        input.setTextColor(0xFF45455B);
        input.setTextSize(14);
        input.setInputType(inputType);
        input.setBackground(UiHelper.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 14));
        input.setPadding(UiHelper.dp(this, 13), UiHelper.dp(this, 12), UiHelper.dp(this, 13), UiHelper.dp(this, 12));
        // Multi-line inputs are not single-line and align text to the top, so typing starts at the
        // top of the tall box. Single-line inputs center their text vertically.
        input.setSingleLine(!multiline);
        input.setGravity(multiline ? Gravity.TOP : Gravity.CENTER_VERTICAL);
        return input;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request code 93 with RESULT_OK and a non-null data URI. Anything else,
        // including a cancelled pick, returns without changes.
        if (requestCode != 93 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        final Uri uri = data.getData();
        // The URI and the number 29 go to SendTask on a new thread, keeping this callback on the
        // UI thread short.
        new Thread(new SendTask(this, uri, 29)).start();
    }
}
