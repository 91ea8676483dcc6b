/*
 * Shows one document on a paper-style screen, set up entirely from intent extras: title, path,
 * kind, an ack flag and an eyebrow label. onCreate builds a header with a back arrow and an
 * ellipsized title. Below it is a scrolling area holding a white card with the eyebrow, a serif
 * heading and a loading line. Only when ack is true does a full-width button appear under the
 * scroll area. Last, it passes path, kind and the header title, heading, card and loading views to
 * DocOrFeedbackTask on a background thread; path and kind are read nowhere else in this class.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

public class DocActivity extends Activity {
    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        UiHelper.setStatusBarLight(this);
        // A missing title extra falls back to the fixed default. The same string then feeds both
        // the header and the card heading.
        String title = getIntent().getStringExtra("title") == null ? "法律文件" : getIntent().getStringExtra("title");
        String path = getIntent().getStringExtra("path");
        String kind = getIntent().getStringExtra("kind");
        boolean ack = getIntent().getBooleanExtra("ack", false);
        String eyebrow = getIntent().getStringExtra("eyebrow");
        // Both null and empty eyebrows fall back to the default label. The title only falls back
        // on null, so an empty title extra stays empty.
        if (eyebrow == null || eyebrow.length() == 0) eyebrow = "归仓·邻里闲置 · 法律文件";

        android.widget.LinearLayout root = UiHelper.createVerticalLayout(this);
        root.setBackgroundColor(0xFFEFEFEF);

        // header: back arrow and centered title
        android.widget.FrameLayout head = new android.widget.FrameLayout(this);
        UiHelper.setPaddingDp(head, this, 16, 6, 16, 8);
        android.view.View back = UiHelper.iconButton(this, R.drawable.ic_back, 0xFF45455B);
        // The back arrow and the acknowledge button share DocClickListener and differ only in the
        // mode number passed, 0 here and 1 below.
        back.setOnClickListener(new DocClickListener(this, 0));
        android.widget.FrameLayout.LayoutParams bp =
                new android.widget.FrameLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40));
        bp.gravity = android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL;
        head.addView(back, bp);
        TextView h = UiHelper.createTextView(this, title, 17, 0xFF45455B, true);
        h.setSingleLine(true);
        h.setEllipsize(TextUtils.TruncateAt.END);
        android.widget.FrameLayout.LayoutParams hp =
                new android.widget.FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.gravity = android.view.Gravity.CENTER | android.view.Gravity.CENTER_VERTICAL;
        head.addView(h, hp);
        root.addView(head);

        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches the content to the viewport height when the document is shorter
        // than the screen.
        scroll.setFillViewport(true);
        android.widget.LinearLayout content = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(content, this, 16, 8, 16, 34);
        scroll.addView(content);
        // Zero height with weight 1 gives the scroll view all height left after the header and,
        // when present, the button. This keeps the button pinned below the scrolling text.
        root.addView(scroll, new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        if (ack) {
            android.view.View btn = UiHelper.createPrimaryButton(this, "我知道了");
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dp(this, 48));
            lp.leftMargin = UiHelper.dp(this, 16);
            lp.rightMargin = UiHelper.dp(this, 16);
            lp.topMargin = UiHelper.dp(this, 8);
            lp.bottomMargin = UiHelper.dp(this, 14);
            btn.setOnClickListener(new DocClickListener(this, 1));
            root.addView(btn, lp);
        }
        // The paper card is built after setContentView, but it goes into content, which is already
        // attached, so it shows on the next layout pass.
        setContentView(root);

        // paper card that the loader fills in
        android.widget.LinearLayout paper = UiHelper.createVerticalLayout(this);
        paper.setBackground(UiHelper.roundedDrawable(this, 0xFFFFFFFF, 14));
        UiHelper.setPaddingDp(paper, this, 22, 24, 22, 26);
        TextView tag = UiHelper.createTextView(this, eyebrow, 9.5f, 0xFF8A8A99, false);
        tag.setLetterSpacing(0.14f);
        tag.setGravity(android.view.Gravity.CENTER);
        paper.addView(tag);
        TextView maintitle = UiHelper.createSerifTextView(this, title, 22);
        maintitle.setGravity(android.view.Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams tp = new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = UiHelper.dp(this, 10);
        paper.addView(maintitle, tp);
        TextView loading = UiHelper.createTextView(this, "正在加载…", 13, 0xFF8A8A99, false);
        loading.setGravity(android.view.Gravity.CENTER);
        loading.setPadding(0, UiHelper.dp(this, 30), 0, UiHelper.dp(this, 30));
        paper.addView(loading);
        content.addView(paper);

        // The task runs on a new thread, not the UI thread. It gets the header title, card
        // heading, card and placeholder views, and Android allows view changes only on the main
        // thread.
        new Thread(new DocOrFeedbackTask(this, path, kind, h, maintitle, paper, loading)).start();
    }
}
