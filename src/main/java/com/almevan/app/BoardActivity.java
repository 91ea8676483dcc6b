/*
 * Shows a neighbourhood message board: a scrolling column of post cards above a composer bar with
 * an input field and a send button. onCreate builds the views and calls loadPosts, and onResume
 * reloads on each later return to the screen. loadPosts replaces the column's contents with a
 * loading card and starts CommunityLoadTask with mode 7 on a new thread. renderPosts turns the
 * posts list of String arrays into option cards. The loading flag keeps loads from overlapping,
 * and several fields are aliases of one object, so a change made through one name shows through
 * the others.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 小区留言板页面。
 *
 * 主要负责展示当前用户所在小区的留言内容，
 * 以及在这里发布新的留言。
 */
public class BoardActivity extends Activity {
    /**
     * Main-Looper handler, so work posted to it runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public LinearLayout postContainer;
    public LinearLayout postList;
    public EditText inputField;
    public EditText input;
    public TextView sendButton;
    public TextView postButton;
    public LinearLayout inputBar;
    public LinearLayout replyBar;
    public LinearLayout composer;
    public SubmitMorphButton submitProgress;
    /**
     * A raw list whose entries renderPosts casts to String[], with elements 0 and 1 becoming a
     * card's two texts. pendingPosts and pendingItems are this same list object, not copies.
     */
    public final ArrayList posts = new ArrayList();
    public final ArrayList pendingPosts = posts;
    public final ArrayList pendingItems = posts;
    public int replyToId = 0;
    public boolean loading = false;

    /**
     * Stays false through the first onResume, so the load started by onCreate is not repeated.
     */
    public boolean hasResumed = false;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.setStatusBarLight(this);
        LinearLayout page = UiHelper.createVerticalLayout(this);
        page.setBackgroundColor(0xFFEFEFEF);

        FrameLayout title = new FrameLayout(this); title.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 8), UiHelper.dp(this, 14), UiHelper.dp(this, 8));
        View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setOnClickListener(new BoardClickListener(this, 2));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40)); lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL; title.addView(back, lp);
        TextView t = UiHelper.createTextView(this, "小区留言板", 18, 0xFF45455B, true); t.setGravity(Gravity.CENTER); FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT); tp.gravity = Gravity.CENTER; title.addView(t, tp);
        if (!TextUtils.isEmpty("规则")) {
            View rules = UiHelper.createTextView(this, "规则", 14, 0xFF0B84C0, false);
            rules.setPadding(UiHelper.dp(this, 8), UiHelper.dp(this, 8), UiHelper.dp(this, 4), UiHelper.dp(this, 8));
            rules.setClickable(true);
            rules.setOnClickListener(new BoardClickListener(this, 0));
            FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT); rp.gravity = Gravity.END | Gravity.CENTER_VERTICAL; title.addView(rules, rp);
        }
        page.addView(title);

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        // postList and postContainer name the same layout.
        postList = postContainer = UiHelper.createVerticalLayout(this); UiHelper.setPaddingDp(postContainer, this, 16, 8, 16, 24);
        TextView hint = UiHelper.createHintTextView(this, "留言板只对本小区邻居可见。平台只提供展示，不介入你们之间的交易与纠纷。");
        UiHelper.setPaddingDp(hint, this, 0, 2, 0, 10); postContainer.addView(hint);
        scroll.addView(postContainer);
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));

        LinearLayout composer = UiHelper.createVerticalLayout(this); composer.setBackgroundColor(0xFFFFFFFF);
        View line = new View(this); line.setBackgroundColor(0xFFE4E4EA); composer.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, UiHelper.dp(this, 1))));
        LinearLayout input = UiHelper.createHorizontalLayout(this); UiHelper.setPaddingDp(input, this, 16, 9, 16, 12);
        // input and inputField name the same EditText.
        this.input = inputField = new EditText(this); inputField.setHint("说点什么给邻居…"); inputField.setTextSize(13.5f); inputField.setSingleLine(true);
        inputField.setHintTextColor(0xFF8A8A99); inputField.setTextColor(0xFF45455B);
        inputField.setBackground(UiHelper.roundedDrawable(this, 0xFFF2F7FB, 999));
        UiHelper.setPaddingDp(inputField, this, 16, 0, 16, 0); input.addView(inputField, new LinearLayout.LayoutParams(0, UiHelper.dp(this, 44), 1));
        // postButton and sendButton name the same view.
        postButton = sendButton = UiHelper.createTextView(this, "发送", 13, 0xFFFFFFFF, true); sendButton.setGravity(Gravity.CENTER);
        sendButton.setBackground(UiHelper.roundedDrawable(this, 0xFF0FA7EA, 999)); sendButton.setPadding(UiHelper.dp(this, 16), UiHelper.dp(this, 9), UiHelper.dp(this, 16), UiHelper.dp(this, 9));
        sendButton.setClickable(true);
        // BoardClickListener codes used in this class: 2 for back, 0 for the rules link, 1 for
        // send.
        sendButton.setOnClickListener(new BoardClickListener(this, 1));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); slp.leftMargin = UiHelper.dp(this, 8); input.addView(sendButton, slp);
        composer.addView(input); page.addView(composer);

        // input bar is hidden initially
        composer.setVisibility(View.GONE);
        // composer, replyBar and inputBar all refer to this one bar, which starts hidden as GONE.
        this.composer = replyBar = inputBar = composer;
        UiHelper.adjustForKeyboard(this, scroll);
        setContentView(page);
        loadPosts();
    }

    /**
     * onCreate has already loaded once, so the first resume only sets the flag and each later
     * resume reloads. Worked: opening the screen loads once; leaving for another screen and coming
     * back loads a second time.
     */
    @Override public final void onResume() { super.onResume(); if (hasResumed) loadPosts(); hasResumed = true; }


    public final void loadPosts() {
        // Returns while a load is in progress, or before onCreate has built postContainer.
        if (loading || postContainer == null) return;
        // removeAllViews also removes the hint text added in onCreate, and this method does not
        // add it back.
        loading = true; postContainer.removeAllViews();
        LinearLayout loadingCard = UiHelper.createCardLayout(this, 24);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.bottomMargin = UiHelper.dp(this, 9); loadingCard.setLayoutParams(cp);
        TextView loadText = UiHelper.createTextView(this, "正在加载留言…", 13, 0xFF8A8A99, false);
        loadText.setGravity(Gravity.CENTER);
        loadText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        loadingCard.addView(loadText); postContainer.addView(loadingCard);
        // The load runs on a new thread with mode 7; the loading flag is set here but not cleared.
        new Thread(new CommunityLoadTask(7, this)).start();
    }

    /**
     * Removes the held cards drawn before, then adds one card per post. Inserting at index 0
     * reverses the order: posts A, B, C appear as C, B, A. All of them sit above views already
     * present, such as the loading card.
     */
    public final void renderPosts() {
        if (postContainer == null) return;
        UiHelper.removeHeldCards(postContainer);
        for (int i = 0; i < posts.size(); i++) {
            // Each entry must be a String[] with at least two elements, or the cast or the index
            // throws.
            String[] post = (String[]) posts.get(i);
            // The card is tagged with its own array, and its EditClickListener gets the same array
            // with mode 1.
            LinearLayout card = UiHelper.createOptionCard(this, post[0], post[1], new EditClickListener(this, post, 1)); card.setTag(post);
            LinearLayout.LayoutParams CP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            CP.bottomMargin = UiHelper.dp(this, 10);
            postContainer.addView(card, 0, CP);
        }
    }

    /**
     * Alias of renderPosts.
     */
    public final void renderPendingPosts() {
        renderPosts();
    }

    /**
     * Alias of loadPosts, with the same in-progress guard.
     */
    public final void load() {
        loadPosts();
    }

}
