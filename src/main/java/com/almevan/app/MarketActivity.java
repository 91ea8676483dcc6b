/*
 * Builds a screen with a header and a scrolling list area. It then fills the list with a loading
 * card and starts HelpLoadTask on a new thread. Each clickable header item gets a
 * MarketClickListener with its own int index. onCreate assigns listContainer before calling
 * loadMarket, which returns early while that field is null. The loading flag blocks a second load
 * from starting another thread until it is set back to false.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MarketActivity extends Activity {
    public static final int defaultIndex = 0;
    /**
     * Tied to the main looper, so work posted through it runs on the UI thread, the only thread
     * allowed to touch these views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public LinearLayout listContainer;
    /**
     * Guard for loadMarket. It is set to true at the start of a load and nothing in this class
     * resets it.
     */
    public boolean loading = false;

    /**
     * Returns a vertical row holding a label above a value text, with an optional thin line
     * underneath; the caller adds the row to a parent.
     */
    public final LinearLayout buildInfoRow(String label, String value, boolean divider) {
        LinearLayout row = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(row, this, 0, 10, 0, 10);
        row.addView(UiHelper.createMediumTextView(this, label, 13, -12237477));
        TextView text = UiHelper.createTextView(this, value, 11.5f, -10592656, false);
        text.setLineSpacing(UiHelper.dp(this, 3), 1f);
        text.setPadding(0, UiHelper.dp(this, 3), 0, 0);
        row.addView(text);
        if (divider) {
            View line = new View(this);
            line.setBackgroundColor(-1776406);
            // The halved value from UiHelper.dp rounds down, so 1 becomes 0; Math.max keeps the
            // line at least 1 tall.
            row.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, UiHelper.dp(this, 1) / 2)));
        }
        return row;
    }

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        UiHelper.setStatusBarLight(this);
        LinearLayout root = UiHelper.createVerticalLayout(this);
        root.setBackgroundColor(-1052689);

        FrameLayout header = new FrameLayout(this);
        header.setPadding(
                UiHelper.dp(this, 14),
                UiHelper.dp(this, 8),
                UiHelper.dp(this, 14),
                UiHelper.dp(this, 8)
        );
        View back = UiHelper.iconButton(this, R.drawable.ic_back, -12237477);
        // The int passed to MarketClickListener is what tells this button's click apart from the
        // right-hand text, which gets index 0.
        back.setOnClickListener(new MarketClickListener(this, 1));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40));
        bp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        header.addView(back, bp);

        TextView title = UiHelper.createTextView(this, "旧物市集", 18, -12237477, true);
        title.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        tp.gravity = Gravity.CENTER;
        header.addView(title, tp);

        String trigger = "规则";
        // trigger is a non-empty literal, so TextUtils.isEmpty returns false and the right-hand
        // text is always added.
        if (!TextUtils.isEmpty(trigger)) {
            TextView rightText = UiHelper.createTextView(this, trigger, 14, -16022336, false);
            rightText.setPadding(
                    UiHelper.dp(this, 8),
                    UiHelper.dp(this, 8),
                    UiHelper.dp(this, 4),
                    UiHelper.dp(this, 8)
            );
            rightText.setClickable(true);
            rightText.setOnClickListener(new MarketClickListener(this, 0));
            FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            rp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            header.addView(rightText, rp);
        }
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        // Fill viewport stretches the list to the full scroll height when its content is short.
        // Turning off clip to padding lets items scroll through the padding instead of being cut
        // at its edge.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        listContainer = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(listContainer, this, 16, 8, 16, 26);
        scroll.addView(listContainer);
        UiHelper.constrainWidth(listContainer);
        // Height 0 with weight 1 gives the scroll view all the height left below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
        ));

        setContentView(root);
        // Runs after listContainer is assigned, so the null check in loadMarket passes on this
        // first call.
        loadMarket();
    }

    public final void loadMarket() {
        // A call while a load is in flight, or before the layout exists, does nothing.
        if (loading || listContainer == null) return;
        loading = true;
        // Clears earlier rows so each load starts from an empty list holding only the loading
        // card.
        listContainer.removeAllViews();
        LinearLayout loadingCard = UiHelper.createCardLayout(this, 24);
        LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingParams.bottomMargin = UiHelper.dp(this, 9);
        loadingCard.setLayoutParams(loadingParams);
        // This local TextView shadows the field of the same name. The field was already set above,
        // so the later uses of "loading" in this method refer to the view.
        TextView loading = UiHelper.createTextView(this, "正在加载市集…", 13, -7697767, false);
        loading.setGravity(Gravity.CENTER);
        loading.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loadingCard.addView(loading);
        listContainer.addView(loadingCard);
        // The task gets this activity and runs off the UI thread, so onCreate returns without
        // waiting for it.
        new Thread(new HelpLoadTask(22, this)).start();
    }
}
