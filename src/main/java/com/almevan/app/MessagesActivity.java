/*
 * Shows the messages tab. onCreate builds a header holding a clickable system-message card, then a
 * scrolling listContainer and the bottom tabs, and calls loadConversations, which starts
 * MessagesLoadTask on a new thread. The loading flag prevents overlapping loads, and hasResumed
 * limits onResume's reload to returns after the first. A live subscription exists only between
 * onResume and onPause: each resume rebuilds it with the current token, and pause and destroy tear
 * it down.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MessagesActivity extends Activity {
    public static final int DEFAULT_CODE = 0;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public LinearLayout listContainer;
    public ConversationPoller conversationSubscription;
    /**
     * While this is true, loadConversations returns at once, so the flag has to be cleared when a
     * load finishes or no later load will start.
     */
    public boolean loading = false;
    /**
     * Skips the reload on the first onResume, because onCreate has just called loadConversations.
     */
    public boolean hasResumed = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppUtils.requireLogin(this)) {
            return;
        }
        AppUtils.setStatusBarLight(this);
        LinearLayout root = AppUtils.createVerticalLayout(this);
        root.setBackgroundColor(-1052689);

        LinearLayout headerLayout = AppUtils.createVerticalLayout(this);
        AppUtils.setPaddingDp(headerLayout, this, 16, 8, 16, 0);
        root.addView(headerLayout);
        TextView titleView =
                AppUtils.createTextView(this, "\u6d88\u606f", 30.0F, -12237477, true);
        titleView.setLetterSpacing(-0.02F);
        headerLayout.addView(titleView);
        AppUtils.addSpacer(headerLayout, this, 12);

        MessagesClickListener clickListener = new MessagesClickListener(this, 0);
        LinearLayout systemCard = AppUtils.createHorizontalLayout(this);
        systemCard.setGravity(Gravity.CENTER_VERTICAL);
        systemCard.setBackground(AppUtils.roundedDrawable(this, -1, 999));
        AppUtils.setPaddingDp(systemCard, this, 14, 9, 14, 9);
        systemCard.setMinimumHeight(AppUtils.dp(this, 56));
        systemCard.setClickable(true);
        systemCard.setOnClickListener(clickListener);

        LinearLayout iconWrap = AppUtils.createVerticalLayout(this);
        iconWrap.setGravity(Gravity.CENTER);
        iconWrap.setBackground(AppUtils.roundedDrawable(this, -1509891, 999));
        iconWrap.addView(AppUtils.createIconView(this, R.drawable.ic_w_bell, -15751190),
                new LinearLayout.LayoutParams(AppUtils.dp(this, 17), AppUtils.dp(this, 17)));
        // The 34dp round wrapper centers the 17dp icon, leaving a ring of background around it.
        systemCard.addView(iconWrap, new LinearLayout.LayoutParams(AppUtils.dp(this, 34), AppUtils.dp(this, 34)));

        LinearLayout textWrap = AppUtils.createVerticalLayout(this);
        LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(0, -2, 1.0F);
        textParams.leftMargin = AppUtils.dp(this, 8);
        TextView systemTitle =
                AppUtils.createTextView(this, "\u7cfb\u7edf\u6d88\u606f", 13.5F, -12237477, true);
        systemTitle.setSingleLine(true);
        TextView systemSub =
                AppUtils.createTextView(this, "\u5ba1\u6838\u4e0e\u5e73\u53f0\u901a\u77e5", 10.5F, -7697767, false);
        systemSub.setSingleLine(true);
        systemSub.setEllipsize(TextUtils.TruncateAt.END);
        systemSub.setPadding(0, AppUtils.dp(this, 2), 0, 0);
        textWrap.addView(systemTitle);
        textWrap.addView(systemSub);
        systemCard.addView(textWrap, textParams);

        LinearLayout.LayoutParams systemCardParams =
                new LinearLayout.LayoutParams(-1, -2);
        systemCardParams.bottomMargin = AppUtils.dp(this, 10);
        headerLayout.addView(systemCard, systemCardParams);

        TextView hint = AppUtils.createHintTextView(this,
                "\u8fd9\u91cc\u662f\u4f60\u548c\u90bb\u5c45\u7684\u79c1\u4fe1\u4e0e\u7cfb\u7edf\u901a\u77e5\u3002\u5e73\u53f0\u53ea\u63d0\u4f9b\u6d88\u606f\u901a\u9053\uff0c\u4e0d\u5bf9\u4f60\u4eec\u4e4b\u95f4\u7684\u7ea6\u5b9a\u8d1f\u8d23\u3002");
        AppUtils.setPaddingDp(hint, this, 16, 2, 16, 8);
        headerLayout.addView(hint);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setScrollbarFadingEnabled(false);
        listContainer = AppUtils.createVerticalLayout(this);
        AppUtils.setPaddingDp(listContainer, this, 16, 0, 16, 24);
        scrollView.addView(listContainer);
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        setContentView(root);
        AppUtils.setupBottomTabs(this, root, "messages");
        loadConversations();
    }

    public final void loadConversations() {
        // listContainer is null when the login check ended onCreate early, so this guard also
        // covers later onResume calls in that state.
        if (loading || listContainer == null) {
            return;
        }
        // With no token the list is emptied and no thread starts; loading stays false, so a later
        // call can load once a token exists.
        if (AppUtils.getToken(this) == null) {
            listContainer.removeAllViews();
            return;
        }
        loading = true;
        // The placeholder is added only to an empty list, so a refresh keeps the existing rows on
        // screen instead of swapping them for the loading text.
        if (listContainer.getChildCount() == 0) {
            TextView loadingText =
                    AppUtils.createTextView(this, "\u52a0\u8f7d\u4e2d\u2026", 13.0F, -7697767, false);
            loadingText.setGravity(Gravity.CENTER);
            loadingText.setPadding(0, AppUtils.dp(this, 30), 0, AppUtils.dp(this, 30));
            listContainer.addView(loadingText);
        }
        new Thread(new MessagesLoadTask(this, 1)).start();
    }

    /**
     * Held in a field so onDestroy can remove it from mainHandler and no queued run happens after
     * the activity is gone; as a field initializer it is created during construction, before
     * onCreate.
     */
    public final MessagesLoadTask refreshTask = new MessagesLoadTask(this, 0);

    @Override
    public final void onResume() {
        super.onResume();
        if (AppUtils.getToken(this) == null) {
            // With no token, any open subscription is closed and none is started.
            if (conversationSubscription != null) {
                conversationSubscription.disconnect();
                conversationSubscription = null;
            }
        } else {
            // 每次回到前台都重新建立连接
            if (conversationSubscription != null) {
                conversationSubscription.disconnect();
                conversationSubscription = null;
            }
            // An SseClient is stored in a ConversationPoller field, so it must be that type or a
            // subtype; the token is read again here so the connection uses the current one.
            conversationSubscription = new SseClient(
                    this, AppUtils.getToken(this), new MessagesListener(this));
            conversationSubscription.connect();
        }
        AppUtils.updateBadge(this);
        if (hasResumed) {
            loadConversations();
        }
        hasResumed = true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Closing on pause leaves no connection open in the background; onResume builds a new one.
        if (conversationSubscription == null) {
            return;
        }
        conversationSubscription.disconnect();
        conversationSubscription = null;
    }

    @Override
    public final void onDestroy() {
        if (conversationSubscription != null) {
            conversationSubscription.disconnect();
            conversationSubscription = null;
        }
        // The call is wrapped so that nothing it throws can skip super.onDestroy, which must still
        // run.
        try { mainHandler.removeCallbacks(refreshTask); } catch (Throwable ignore) {}
        super.onDestroy();
    }
}
