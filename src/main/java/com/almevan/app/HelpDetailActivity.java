/*
 * Shows one help thread. onCreate builds a header with a back button, a scroll area that starts
 * with a loading line, and a bottom reply bar, then starts TaskRunnable with code 11 on a new
 * thread. renderItems rebuilds the cards from helpItems and touches views, so it has to run on the
 * main thread, for example through handler. Back and send taps go to HelpDetailClickListener with
 * codes 0 and 1.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class HelpDetailActivity extends Activity {

    public int helpId;
    public LinearLayout listContainer;
    public EditText replyInput;
    public SubmitMorphButton replySender;
    public TextView sendBtn;
    public ScrollView contentScroll;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean sending = false;
    // 已解析的互助列表数据，每项为 {标题, 内容}
    public final ArrayList helpItems = new ArrayList<>();

    // 渲染列表：每项一张卡片
    public static void renderItems(HelpDetailActivity activity) {
        // Removes the cards it drew before, then appends one card per item, where index 0 is the
        // title and index 1 is the body, with click code 10. It returns when listContainer is null.
        ArrayList list = activity.helpItems;
        if (activity.listContainer == null) return;
        // Clearing before the loop means the method can be called again whenever helpItems changes
        // without duplicating cards.
        AppUtil.removeHeldCards(activity.listContainer);
        for (int i = 0; i < list.size(); i++) {
            // Every entry must be a String[] with at least two elements; the same array is stored
            // as the card's tag and handed to its click listener.
            String[] it = (String[]) list.get(i);
            LinearLayout hc = AppUtil.createOptionCard(activity, it[0], it[1], new MultiActionClickListener2(activity, it, 10)); hc.setTag(it);
            LinearLayout.LayoutParams hplp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hplp.bottomMargin = AppUtil.dp(activity, 8);
            activity.listContainer.addView(hc, hplp);
        }
    }

    /**
     * Added once in onCreate as the first child of the scroll content.
     */
    public final LinearLayout createLoadingView() {
        LinearLayout lc = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(lc, this, 16, 20, 16, 20);
        TextView tvLoading = AppUtil.createTextView(this, "正在读取互助内容…", 13, 0xff8a8a99, false);
        tvLoading.setGravity(Gravity.CENTER);
        lc.addView(tvLoading);
        return lc;
    }

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        AppUtil.setStatusBarLight(this);
        // Falls back to 0 when the intent carries no "id" extra.
        helpId = getIntent().getIntExtra("id", 0);

        LinearLayout root = AppUtil.createVerticalLayout(this);
        root.setBackgroundColor(0xffefefef);

        LinearLayout header = AppUtil.createHorizontalLayout(this);
        header.setPadding(AppUtil.dp(this, 14), AppUtil.dp(this, 6), AppUtil.dp(this, 14), AppUtil.dp(this, 6));
        View back = AppUtil.iconButton(this, R.drawable.ic_back, 0xff45455b);
        back.setOnClickListener(new HelpDetailClickListener(this, 0));
        header.addView(back, new LinearLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40)));
        TextView title = AppUtil.createTextView(this, "互助留言", 18, 0xff45455b, true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View hSpacer = new View(this);
        // A blank 40 dp spacer matches the back button's width, so the weighted title sits centred
        // between them.
        header.addView(hSpacer, new LinearLayout.LayoutParams(AppUtil.dp(this, 40), 1));
        root.addView(header);

        contentScroll = new ScrollView(this);
        contentScroll.setFillViewport(true);
        contentScroll.setClipToPadding(false);
        LinearLayout lc = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(lc, this, 16, 4, 16, 18);
        contentScroll.addView(lc);

        lc.addView(createLoadingView());

        // Height 0 with weight 1 lets the scroll area fill the space between header and reply bar,
        // which keeps the bar at the bottom.
        root.addView(contentScroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // 底部回复栏
        LinearLayout replyBar = AppUtil.createHorizontalLayout(this);
        replyBar.setBackgroundColor(0xffffffff);
        AppUtil.setPaddingDp(replyBar, this, 14, 8, 14, 10);

        replyInput = new EditText(this);
        replyInput.setHint("写一句留言…");
        replyInput.setTextSize(14);
        replyInput.setSingleLine(true);
        replyInput.setTextColor(0xff45455b);
        replyInput.setHintTextColor(0xff8a8a99);
        replyInput.setBackground(AppUtil.roundedDrawable(this, 0xfff2f7fb, 999));
        replyInput.setPadding(AppUtil.dp(this, 14), 0, AppUtil.dp(this, 14), 0);
        replyBar.addView(replyInput, new LinearLayout.LayoutParams(
            0, AppUtil.dp(this, 44), 1));

        sendBtn = AppUtil.createTextView(this, "发送", 13, 0xffffffff, true);
        sendBtn.setGravity(Gravity.CENTER);
        sendBtn.setBackground(AppUtil.roundedDrawable(this, 0xff0fa7ea, 999));
        sendBtn.setPadding(AppUtil.dp(this, 16), AppUtil.dp(this, 9), AppUtil.dp(this, 16), AppUtil.dp(this, 9));
        sendBtn.setClickable(true);
        sendBtn.setOnClickListener(new HelpDetailClickListener(this, 1));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.leftMargin = AppUtil.dp(this, 8);
        replyBar.addView(sendBtn, slp);

        root.addView(replyBar);
        // Receives contentScroll before setContentView, while root is not yet attached to the
        // window.
        AppUtil.adjustForKeyboard(this, contentScroll);
        setContentView(root);

        // Started last, after every view field this method assigns already exists.
        new Thread(new TaskRunnable(11, this)).start();
    }
}
