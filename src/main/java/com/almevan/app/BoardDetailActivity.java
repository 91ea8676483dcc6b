/*
 * Shows one board post and its replies, with a composer bar for writing a reply. The post id comes
 * from the board_id Intent extra. onCreate builds the title row, a scrolling detailContainer and
 * the composer, then calls loadReplies. loadReplies shows a loading text and starts
 * BoardDetailTask with mode 1 on a new thread. renderReplies redraws reply cards from the replies
 * list into replyListContainer, and does nothing while that container is null. Several fields are
 * aliases of one object.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * 小区留言详情页面。
 *
 * 除了查看留言正文以外，
 * 还负责展示和发布该留言下的回复内容。
 */
public class BoardDetailActivity extends Activity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * handler and mainHandler are the same main-Looper Handler.
     */
    public final Handler handler = mainHandler;
    /**
     * replies holds String[] entries whose elements 0 and 1 appear on each card; pendingReplies is
     * this same list object.
     */
    public final ArrayList replies = new ArrayList(); public LinearLayout detailContainer;
    public final ArrayList pendingReplies = replies;
    public LinearLayout replyListContainer;
    public EditText replyInput;
    public EditText input;
    public TextView sendButton;
    public ScrollView scrollView; public int boardId = 0; public boolean sending = false;
    public int postId = 0;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the login check fails, the method returns before any layout is set.
        if (!UiHelper.requireLogin(this)) return;
        UiHelper.setStatusBarLight(this);
        // boardId and postId hold the same value; a missing extra gives 0, which loadReplies
        // treats as a post that does not exist.
        postId = boardId = getIntent().getIntExtra("board_id", 0);
        LinearLayout page = UiHelper.createVerticalLayout(this); page.setBackgroundColor(0xFFEFEFEF);
        LinearLayout titleRow = UiHelper.createHorizontalLayout(this); titleRow.setGravity(Gravity.CENTER_VERTICAL); UiHelper.setPaddingDp(titleRow, this, 12, 8, 16, 8);
        View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setOnClickListener(new BoardDetailClickListener(this, 0));
        titleRow.addView(back, new LinearLayout.LayoutParams(UiHelper.dp(this, 38), UiHelper.dp(this, 38)));
        TextView title = UiHelper.createTextView(this, "留言详情", 18, 0xFF45455B, true); title.setGravity(Gravity.CENTER);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        page.addView(titleRow);

        scrollView = new ScrollView(this); scrollView.setFillViewport(true); scrollView.setClipToPadding(false);
        detailContainer = UiHelper.createVerticalLayout(this); UiHelper.setPaddingDp(detailContainer, this, 16, 4, 16, 20);
        scrollView.addView(detailContainer); page.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout composer = UiHelper.createVerticalLayout(this); composer.setBackgroundColor(0xFFFFFFFF);
        View line = new View(this); line.setBackgroundColor(0xFFE4E4EA); composer.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, UiHelper.dp(this, 1))));
        LinearLayout input = UiHelper.createHorizontalLayout(this); input.setGravity(Gravity.CENTER_VERTICAL); UiHelper.setPaddingDp(input, this, 16, 9, 16, 12);
        // input and replyInput name the same EditText.
        this.input = replyInput = new EditText(this); replyInput.setHint("回复这条留言…"); replyInput.setTextSize(13.5f); replyInput.setSingleLine(true);
        replyInput.setHintTextColor(0xFF8A8A99); replyInput.setTextColor(0xFF45455B);
        replyInput.setBackground(UiHelper.roundedDrawable(this, 0xFFF2F7FB, 999)); UiHelper.setPaddingDp(replyInput, this, 16, 0, 16, 0);
        input.addView(replyInput, new LinearLayout.LayoutParams(0, UiHelper.dp(this, 44), 1));
        sendButton = UiHelper.createTextView(this, "发送", 13, 0xFFFFFFFF, true); sendButton.setGravity(Gravity.CENTER);
        sendButton.setBackground(UiHelper.roundedDrawable(this, 0xFF0FA7EA, 999)); sendButton.setPadding(UiHelper.dp(this, 16), UiHelper.dp(this, 9), UiHelper.dp(this, 16), UiHelper.dp(this, 9));
        sendButton.setClickable(true);
        // BoardDetailClickListener codes used in this class: 0 for back, 1 for send.
        sendButton.setOnClickListener(new BoardDetailClickListener(this, 1));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); sp.leftMargin = UiHelper.dp(this, 8); input.addView(sendButton, sp);
        composer.addView(input); page.addView(composer);
        UiHelper.adjustForKeyboard(this, scrollView);
        setContentView(page);
        loadReplies();
    }

    /**
     * showMessage delegates here; a Toast has to be shown from the UI thread.
     */
    public final void showToast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
    public final void showMessage(String message) { showToast(message); }
    public final void loadReplies() {
        // Worked: with board_id absent, boardId is 0, so a toast appears, the activity finishes
        // and no load thread starts.
        if (boardId <= 0) { showToast("留言不存在"); finish(); return; }
        // Clears earlier content, including any reply views, before showing the loading text.
        detailContainer.removeAllViews(); TextView loading = UiHelper.createTextView(this, "加载中…", 13, 0xFF8A8A99, false);
        loading.setGravity(Gravity.CENTER); loading.setPadding(0, UiHelper.dp(this, 30), 0, UiHelper.dp(this, 30));
        detailContainer.addView(loading);
        // BoardDetailTask gets mode 1 and runs off the UI thread.
        new Thread(new BoardDetailTask(this, 1)).start();
    }

    public final void renderReplies() {
        // Does nothing while replyListContainer is null. The held cards drawn before are removed,
        // then appended again in list order.
        if (replyListContainer == null) return;
        UiHelper.removeHeldCards(replyListContainer);
        for (int i = 0; i < replies.size(); i++) {
            // Each entry must be a String[] with at least two elements; the card is tagged with
            // its array, and its listener gets the same array with mode 3.
            String[] reply = (String[]) replies.get(i);
            LinearLayout card = UiHelper.createOptionCard(this, reply[0], reply[1], new EditClickListener(this, reply, 3)); card.setTag(reply);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cp.bottomMargin = UiHelper.dp(this, 8); replyListContainer.addView(card, cp);
        }
    }

}
