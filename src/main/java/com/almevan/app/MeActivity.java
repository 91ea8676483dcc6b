/*
 * Builds the account screen. It shows an optional login prompt when no token is stored, then a
 * gradient hero card with an item-count pill and a swipe track, then a menu list and a footer
 * text. The count label shows itemCount, falls back to cachedCount, and shows 0 when neither is
 * known. refreshData runs at the end of onCreate and again on each later onResume. It starts
 * MeDataTask threads with the token, or resets both counts without one. Touches on the swipe track
 * and its thumb go to a single SwipeTouchListener, which shares mutable cells and a UiTask created
 * in onCreate.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public class MeActivity extends Activity {
    public static final int defaultIndex = 0;
    /**
     * Bound to the main looper so posted work runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Passed with key 1 to AnimationHelper.updateTextIfChanged alongside the new count text.
     */
    public final ObjectPool stats = new ObjectPool();
    public TextView countView;
    /**
     * -1 means no value yet; updateCount then tries cachedCount.
     */
    public int itemCount = -1;
    public int cachedCount = -1;
    /**
     * Keeps the MeDataTask with index 2 to a single start per activity instance.
     */
    public boolean loadedOnce = false;
    /**
     * Stays false until the first onResume, which follows onCreate; that call is skipped because
     * onCreate already ran refreshData.
     */
    public boolean resumed = false;
    public boolean refreshing = false;

    /**
     * Appends one clickable row with an icon in a rounded square, a label and a trailing chevron.
     * A divider goes before every row except the first: the five calls in onCreate leave 4
     * dividers and 9 children in the menu.
     */
    public final void addMenuItem(LinearLayout parent, int iconRes, String label, View.OnClickListener listener) {
        if (parent.getChildCount() > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(-1776406);
            // Math.max keeps the divider at least 1 tall even if UiHelper.dp yields 0.
            parent.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, UiHelper.dp(this, 1))));
        }

        LinearLayout row = UiHelper.createHorizontalLayout(this);
        row.setMinimumHeight(UiHelper.dp(this, 60));
        row.setGravity(Gravity.CENTER_VERTICAL);
        UiHelper.setPaddingDp(row, this, 16, 0, 16, 0);
        row.setClickable(true);

        LinearLayout iconCircle = UiHelper.createVerticalLayout(this);
        iconCircle.setGravity(Gravity.CENTER);
        iconCircle.setBackground(UiHelper.roundedDrawable(this, -854021, 8));
        ImageView icon = UiHelper.createIconView(this, iconRes, -12237477);
        iconCircle.addView(icon, new LinearLayout.LayoutParams(UiHelper.dp(this, 28), UiHelper.dp(this, 28)));
        row.addView(iconCircle, new LinearLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40)));

        TextView name = UiHelper.createTextView(this, label, 18.5f, -12237477, false);
        name.setSingleLine(true);
        // Width 0 with weight 1 lets the label take all leftover width, which pushes the chevron
        // to the row's end.
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        nameParams.leftMargin = UiHelper.dp(this, 12);
        nameParams.rightMargin = UiHelper.dp(this, 8);
        row.addView(name, nameParams);

        ImageView chev = UiHelper.createIconView(this, R.drawable.ic_w_chev, -7697767);
        LinearLayout.LayoutParams chevParams = new LinearLayout.LayoutParams(UiHelper.dp(this, 16), UiHelper.dp(this, 16));
        chevParams.leftMargin = UiHelper.dp(this, 4);
        row.addView(chev, chevParams);

        row.setOnClickListener(listener);
        parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Returns true after launching LoginActivity when no token is stored, and false when a token
     * exists and nothing is started.
     */
    public static boolean requireLogin(MeActivity activity) {
        if (UiHelper.getToken(activity) == null) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
            return true;
        }
        return false;
    }

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        UiHelper.setStatusBarLight(this);
        LinearLayout root = UiHelper.createVerticalLayout(this);
        root.setBackgroundColor(-1052689);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout body = UiHelper.createVerticalLayout(this);
        UiHelper.setPaddingDp(body, this, 16, 8, 16, 24);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Checked once at creation, so the prompt is not removed or added by later resumes; only
        // refreshData reacts to a token change.
        if (UiHelper.getToken(this) == null) {
            LinearLayout loginTip = UiHelper.createHorizontalLayout(this);
            loginTip.setGravity(Gravity.CENTER_VERTICAL);
            loginTip.setBackground(UiHelper.roundedDrawable(this, -1, 14));
            UiHelper.setPaddingDp(loginTip, this, 16, 12, 16, 12);
            loginTip.setClickable(true);
            loginTip.setOnClickListener(new MeNavigationClickListener(this, 0));
            LinearLayout txt = UiHelper.createVerticalLayout(this);
            TextView title = UiHelper.createTextView(this, "登录 / 注册", 15, -12237477, true);
            txt.addView(title);
            TextView sub = UiHelper.createTextView(this, "登录后才能发布闲置、给邻居留言", 11.5f, -7697767, false);
            sub.setPadding(0, UiHelper.dp(this, 3), 0, 0);
            txt.addView(sub);
            loginTip.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView arrow = UiHelper.createTextView(this, "›", 16, -7697767, true);
            loginTip.addView(arrow);
            body.addView(loginTip);
        }

        LinearLayout hero = UiHelper.createVerticalLayout(this);
        // Top-left to bottom-right gradient between the two opaque colors, behind the rounded hero
        // card.
        GradientDrawable heroBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF0FA7EA, 0xFF0B84C0});
        heroBg.setCornerRadius(UiHelper.dp(this, 24));
        hero.setBackground(heroBg);
        UiHelper.setPaddingDp(hero, this, 14, 14, 14, 14);
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        heroParams.topMargin = UiHelper.dp(this, 8);
        body.addView(hero, heroParams);

        LinearLayout heroTop = UiHelper.createHorizontalLayout(this);
        heroTop.setGravity(Gravity.CENTER_VERTICAL);
        hero.addView(heroTop);

        LinearLayout titleBox = UiHelper.createVerticalLayout(this);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        TextView heroTitle = UiHelper.createTextView(this, "我为人人为我", 20, 0xFFFFFFFF, true);
        titleBox.addView(heroTitle);
        TextView heroSub = UiHelper.createTextView(this, "流动，让每件商品发挥它的价值", 12.5f, 0xCCFFFFFF, false);
        heroSub.setPadding(0, UiHelper.dp(this, 3), 0, 0);
        titleBox.addView(heroSub);
        // The title box has width 0 and weight 1, so the pill keeps its natural width at the right
        // and the titles take the rest.
        heroTop.addView(titleBox, titleParams);

        LinearLayout idlePill = UiHelper.createHorizontalLayout(this);
        idlePill.setGravity(Gravity.CENTER_VERTICAL);
        idlePill.setBackground(UiHelper.roundedDrawable(this, 0x2EFFFFFF, 999));
        UiHelper.setPaddingDp(idlePill, this, 10, 7, 10, 7);
        idlePill.setClickable(true);
        idlePill.setContentDescription("我的闲置");
        idlePill.setOnClickListener(new MeNavigationClickListener(this, 1));

        LinearLayout iconCircle = UiHelper.createVerticalLayout(this);
        iconCircle.setGravity(Gravity.CENTER);
        iconCircle.setBackground(UiHelper.roundedDrawable(this, 0x33FFFFFF, 999));
        ImageView iconBox = UiHelper.createIconView(this, R.drawable.ic_w_box, 0xFFFFFFFF);
        iconCircle.addView(iconBox, new LinearLayout.LayoutParams(UiHelper.dp(this, 18), UiHelper.dp(this, 18)));
        idlePill.addView(iconCircle, new LinearLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40)));

        TextView idleText = UiHelper.createTextView(this, "我的闲置", 13, 0xFFFFFFFF, true);
        idleText.setSingleLine(true);
        // Together with single line, this clips an overlong label instead of showing an ellipsis.
        idleText.setEllipsize(null);
        LinearLayout.LayoutParams idleLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        idleLp.leftMargin = UiHelper.dp(this, 8);
        idlePill.addView(idleText, idleLp);
        // Placeholder text until updateCount writes the real count through AnimationHelper.
        countView = UiHelper.createTextView(this, "0 件", 11, 0xCCFFFFFF, false);
        countView.setSingleLine(true);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.leftMargin = UiHelper.dp(this, 6);
        idlePill.addView(countView, cp);
        ImageView chev = UiHelper.createIconView(this, R.drawable.ic_w_chev, 0xFFFFFFFF);
        LinearLayout.LayoutParams chevLp = new LinearLayout.LayoutParams(UiHelper.dp(this, 10), UiHelper.dp(this, 10));
        chevLp.leftMargin = UiHelper.dp(this, 6);
        idlePill.addView(chev, chevLp);
        LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pillParams.leftMargin = UiHelper.dp(this, 10);
        heroTop.addView(idlePill, pillParams);

        LinearLayout swipeWrap = UiHelper.createVerticalLayout(this);
        swipeWrap.setPadding(0, UiHelper.dp(this, 8), 0, 0);
        hero.addView(swipeWrap);

        FrameLayout track = new FrameLayout(this);
        track.setBackground(UiHelper.roundedDrawable(this, 0x33FFFFFF, 999));
        // The track is 54 tall and the thumb below is 44, so its 5 left margin matches the
        // (54-44)/2 = 5 gap above and below.
        swipeWrap.addView(track, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dp(this, 54)));

        TextView swipeLabel = UiHelper.createTextView(this, "滑动发布商品", 12.5f, 0xF2FFFFFF, true);
        swipeLabel.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // The label fills the whole track, so its text stays centred behind the thumb. The thumb
        // is added later and so draws on top of it.
        track.addView(swipeLabel, labelParams);

        FrameLayout thumb = new FrameLayout(this);
        thumb.setBackground(UiHelper.roundedDrawable(this, -1, 999));
        ImageView chevron = UiHelper.createIconView(this, R.drawable.ic_w_chev, 0xFF0FA7EA);
        thumb.addView(chevron, new FrameLayout.LayoutParams(
                UiHelper.dp(this, 14),
                UiHelper.dp(this, 14),
                Gravity.CENTER
        ));

        FrameLayout.LayoutParams thumbLp = new FrameLayout.LayoutParams(UiHelper.dp(this, 44), UiHelper.dp(this, 44));
        thumbLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        thumbLp.leftMargin = UiHelper.dp(this, 5);
        track.addView(thumb, thumbLp);

        // Handed to the swipe listener below; this class does not run it directly.
        UiTask submitPublish = new UiTask(this, thumb, 7);

        // One-element arrays are mutable cells that the listener receives by reference, so values
        // it writes persist between touch events.
        final float[] downX = new float[]{0f};
        final float[] baseT = new float[]{0f};
        final long[] downAt = new long[]{0L};

        // One listener on both views means a drag starting on either one updates the same cells
        // and thumb.
        View.OnTouchListener slideListener = new SwipeTouchListener(this, track, downX, baseT, thumb, downAt, swipeLabel, submitPublish);
        track.setOnTouchListener(slideListener);
        thumb.setOnTouchListener(slideListener);

        LinearLayout menu = UiHelper.createVerticalLayout(this);
        menu.setBackground(UiHelper.roundedDrawable(this, -1, 14));
        LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        menuParams.topMargin = UiHelper.dp(this, 12);
        body.addView(menu, menuParams);

        addMenuItem(menu, R.drawable.ic_row_profile, "个人中心", new MeNavigationClickListener(this, 2));
        addMenuItem(menu, R.drawable.ic_row_history, "浏览足迹", new MeNavigationClickListener(this, 3));
        addMenuItem(menu, R.drawable.ic_row_pin, "申请置顶", new MeNavigationClickListener(this, 4));
        addMenuItem(menu, R.drawable.ic_row_feedback, "你提我改", new MeNavigationClickListener(this, 5));
        addMenuItem(menu, R.drawable.ic_row_settings, "设置", new MeNavigationClickListener(this, 6));

        TextView brand = UiHelper.createTextView(this, "归仓 · 邻里闲置", 10.5f, -7697767, false);
        brand.setGravity(Gravity.CENTER);
        brand.setLineSpacing(UiHelper.dp(this, 2), 1f);
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        brandParams.topMargin = UiHelper.dp(this, 18);
        body.addView(brand, brandParams);

        // The content view is set before postToGroup and setupBottomTabs, so both see a root that
        // is already attached to the activity.
        setContentView(root);
        AnimationHelper.postToGroup(this, body);
        UiHelper.setupBottomTabs(this, root, "me");
        // Runs last because updateCount writes to countView, which must exist by then.
        refreshData();
    }

    public final void updateCount() {
        // Fallback chain: itemCount 5 gives "5 件"; itemCount -1 with cachedCount 3 gives "3 件";
        // both -1 gives "0 件".
        int n = itemCount >= 0 ? itemCount : (cachedCount >= 0 ? cachedCount : 0);
        AnimationHelper.updateTextIfChanged(countView, stats, 1, n + " 件");
    }

    /**
     * The first resume after onCreate only sets the flag, avoiding a second fetch right after the
     * one onCreate started.
     */
    @Override public final void onResume() { super.onResume(); if (resumed) refreshData(); resumed = true; }

    public final void refreshData() {
        if (UiHelper.getToken(this) != null) {
            try {
                JSONObject user = new JSONObject(UiHelper.getUserJson(this));
            } catch (Exception ignored) {}
            // Two separate threads, index 0 and index 1, run in parallel, and their finishing
            // order is not fixed.
            new Thread(new MeDataTask(this, 0)).start();
            new Thread(new MeDataTask(this, 1)).start();
        } else {
            // Without a token both counts return to unknown, so the label drops back to "0 件".
            itemCount = -1;
            cachedCount = -1;
            updateCount();
        }
        // Runs whether or not a token exists, but only on the first call.
        if (!loadedOnce) {
            loadedOnce = true;
            new Thread(new MeDataTask(this, 2)).start();
        }
    }
}
