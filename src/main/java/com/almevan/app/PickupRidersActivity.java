/*
 * Builds a login-gated Android screen for finding nearby pickup riders. onCreate assembles the
 * whole view tree in code and stores the views later methods need in public fields. It then calls
 * loadRiders(0) and starts a second background task. Search switches between a collapsed bar
 * (searchBar) and an inline input row (searchInputBar): startSearch passes the trimmed keyword to
 * a worker thread, and resetSearch restores the collapsed state, clears query, searchDone and
 * resultCount, and reloads. showResults forwards to showRidersDialog, which sorts the riders and
 * shows up to five in a card over a blurred screen snapshot. The view fields are assigned only in
 * onCreate, so the other methods assume onCreate got past the login check.
 */
package com.almevan.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UI state lives in public mutable fields, so the listener and runnable objects built with this
 * activity as an argument can be handed the same instance that owns the views.
 */
public class PickupRidersActivity extends Activity {
    public static final int DEFAULT_MODE = 0;
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread, where views may be
     * touched.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public LinearLayout riderListLayout;
    public TextView nearbyTitle;
    public TextView nearbyHint;
    public LinearLayout searchBar;
    public TextView searchLabel;
    public TextView searchArrow;
    public TextView clearSearchButton;
    public LinearLayout searchInputBar;
    public LinearLayout resultsLayout;
    public TextView searchQuotaText;
    public EditText searchEdit;
    public TextView statusText;
    public LinearLayout phoneVisibilityRow;
    public Switch phoneSwitch;
    /**
     * Guards loadRiders. While it is true, further calls return at once without clearing the list
     * or starting another thread.
     */
    public boolean loading = false;
    /**
     * query, searchDone and resultCount are the search state that resetSearch puts back to an
     * empty string, false and 0.
     */
    public String query = "";
    public boolean searchDone = false;
    public int resultCount = 0;
    public boolean pendingSearch = false;
    public String areaName = "";
    public String districtName = "";
    public String address = "";
    public boolean ready;
    public boolean locked;

    public PickupRidersActivity() {
        new Handler(Looper.getMainLooper());
        ready = false;
        locked = false;
    }

    // 收起输入框，回到默认的「搜索小区」状态并重新加载附近骑手
    public static void resetSearch(PickupRidersActivity activity) {
        // searchEdit, resultsLayout, searchInputBar, searchBar and statusText are dereferenced
        // without null checks, so this must run only after onCreate has built the views. The
        // label, arrow and clear button below are checked one by one.
        activity.searchEdit.setText("");
        activity.resultsLayout.removeAllViews();
        activity.searchInputBar.setVisibility(View.GONE);
        activity.searchBar.setVisibility(View.VISIBLE);
        activity.statusText.setVisibility(View.GONE);
        TextView label = activity.searchLabel;
        if (label != null) {
            label.setText("搜索小区");
            activity.searchLabel.setTextColor(0xFF5E5E70);
        }
        View arrow = activity.searchArrow;
        if (arrow != null) {
            arrow.setVisibility(View.VISIBLE);
        }
        View clearButton = activity.clearSearchButton;
        if (clearButton != null) {
            clearButton.setVisibility(View.GONE);
        }
        // The search state is cleared before the reload is requested, so the list is reloaded with
        // no query held in these fields.
        activity.query = "";
        activity.searchDone = false;
        activity.resultCount = 0;
        // Any failure while getting or using the input method service is swallowed, so the reset
        // and the reload still happen.
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(activity.searchEdit.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
        // Mode 0 is the mode onCreate uses for the first load. If a load is still marked as
        // running, the loading guard turns this call into a no-op and the list is not refreshed.
        activity.loadRiders(0);
    }

    /**
     * Hides the keyboard and starts the background task only for a non-blank keyword. For example,
     * "  abc  " is submitted as "abc", while "   " only empties resultsLayout.
     */
    public static void startSearch(PickupRidersActivity activity) {
        EditText edit = activity.searchEdit;
        // Returns quietly when the search box has not been created, for example when onCreate
        // stopped at the login check.
        if (edit == null) {
            return;
        }
        CharSequence text = edit.getText();
        String keyword;
        if (text == null) {
            keyword = "";
        } else {
            keyword = text.toString().trim();
        }
        activity.hideKeyboard();
        // A blank keyword only empties the result area. query, statusText and the quota line keep
        // their current values.
        if (keyword.length() == 0) {
            activity.resultsLayout.removeAllViews();
            return;
        }
        // The keyword and the code 29 go to a task run on a new thread. Nothing here keeps a
        // reference to it, so each non-blank submit starts its own thread.
        new Thread(new NicknameSubmitTask(activity, keyword, 29)).start();
    }

    // 取骑手距离（米），优先 distance_m，缺失时返回 Double.MAX_VALUE
    public static double distanceOf(JSONObject rider) {
        if (rider == null) {
            return Double.MAX_VALUE;
        }
        // optDouble returns the -1.0 fallback when a key is absent or not numeric, so a negative
        // value means "try the next key". Example: {distance_m: -5, distance: 120} gives 120.
        // {distance: "x"} gives Double.MAX_VALUE, which showRidersDialog prints as "距离远".
        double distance = rider.optDouble("distance_m", -1.0);
        if (distance < 0.0) {
            distance = rider.optDouble("distance", -1.0);
        }
        if (distance < 0.0) {
            return Double.MAX_VALUE;
        }
        return distance;
    }

    /**
     * Hides the soft keyboard for the search box and removes its focus. It does nothing when the
     * search box does not exist, and any exception is swallowed.
     */
    public final void hideKeyboard() {
        try {
            if (searchEdit != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }
                searchEdit.clearFocus();
            }
        } catch (Exception ignored) {
        }
    }

    // 「正在找附近的代取骑手…」作为 riderListLayout 内的临时占位，后台线程加载完成后替换
    public final void loadRiders(int mode) {
        // The flag is set before the list is cleared and the thread started. A second call made
        // while it is still set returns early and leaves the current list or placeholder as it is.
        if (loading) {
            return;
        }
        loading = true;
        // Old rows are removed, so the placeholder is the only child while the background work
        // runs.
        riderListLayout.removeAllViews();
        TextView loadingView = AppUtil.createTextView(this, "正在找附近的代取骑手…", 13f, 0xFF8A8A99, false);
        loadingView.setGravity(Gravity.CENTER);
        loadingView.setPadding(0, AppUtil.dp(this, 26), 0, AppUtil.dp(this, 26));
        riderListLayout.addView(loadingView);
        // The mode is passed on together with 16 and this activity. loadRiders itself never reads
        // mode.
        new Thread(new IndexedRunnable(mode, 16, this)).start();
    }

    // 今天还可以搜索 N 次；负数表示不显示
    public final void updateQuota(int remaining) {
        // Does nothing until onCreate has created the quota line.
        View quotaView = this.searchQuotaText;
        if (quotaView == null) {
            return;
        }
        if (remaining < 0) {
            quotaView.setVisibility(View.GONE);
            return;
        }
        quotaView.setVisibility(View.VISIBLE);
        this.searchQuotaText.setText("今天还可以搜索 " + remaining + " 次");
        // A count of zero or less switches to the orange warning color. Example: 3 shows "今天还可以搜索
        // 3 次" in grey, and 0 shows the same text with 0 in orange.
        this.searchQuotaText.setTextColor(remaining <= 0 ? 0xFFC9821F : 0xFF8A8A99);
    }

    /**
     * Thin entry point. All four arguments pass unchanged to showRidersDialog.
     */
    public final void showResults(String areaTitle, JSONArray riders, int total, int status) {
        showRidersDialog(areaTitle, riders, total, status);
    }

    // 弹出小区附近骑手卡片：最多取 10 位按距离排序，展示前 5 位，不足 5 位用空行补齐
    public final void showRidersDialog(String areaTitle, JSONArray riders, int total, int status) {
        // A finishing activity should not host a new dialog, so the call is dropped.
        if (isFinishing()) {
            return;
        }
        ArrayList<JSONObject> riderList = new ArrayList<>();
        if (riders != null) {
            // Only array indexes 0 to 9 are read, before sorting, so a rider at index 10 or later
            // never appears. Non-object entries are skipped but still use up one of the 10 slots.
            for (int i = 0; i < riders.length() && i < 10; i++) {
                JSONObject rider = riders.optJSONObject(i);
                if (rider != null) {
                    riderList.add(rider);
                }
            }
        }
        // Sorted with SortComparator(0) before the first five are taken, so the rows follow that
        // comparator's order.
        Collections.sort(riderList, new SortComparator(0));
        // Example: 7 valid riders give shown = 5. 3 valid riders give shown = 3, and the padding
        // loop later adds two blank rows.
        int shown = Math.min(5, riderList.size());
        LinearLayout card = AppUtil.createVerticalLayout(this);
        card.setBackground(AppUtil.roundedDrawable(this, 0xFFFFFFFF, 20));
        AppUtil.setPaddingDp(card, this, 14, 14, 14, 10);
        card.setClickable(true);
        card.addView(AppUtil.createTextView(this, "当前小区附近的骑手", 15f, 0xFF45455B, true));
        String subtitle;
        if (areaTitle == null) {
            subtitle = "";
        } else {
            subtitle = areaTitle.trim();
        }
        if (subtitle.length() > 0) {
            TextView subtitleText = AppUtil.createTextView(this, subtitle, 11f, 0xFF8A8A99, false);
            subtitleText.setPadding(0, AppUtil.dp(this, 2), 0, 0);
            card.addView(subtitleText);
        }
        // Rider rows appear only when status is 0 and there is at least one valid rider. Every
        // other case shows the empty block: status 2 picks the region-not-open text, and any other
        // value picks the no-riders text.
        boolean hasRiders = status == 0 && shown > 0;
        if (hasRiders) {
            // Prints the caller's total, not riderList.size(), so the stated count can be larger
            // than the number of rows shown.
            TextView countText = AppUtil.createTextView(this,
                    "该小区附近骑手共 " + total + " 位，只展示前 5 位",
                    11f, 0xFF8A8A99, false);
            countText.setPadding(0, AppUtil.dp(this, 2), 0, AppUtil.dp(this, 6));
            card.addView(countText);
        } else {
            boolean regionClosed = status == 2;
            TextView emptyTitle = AppUtil.createTextView(this,
                    regionClosed ? "该区域暂未开放" : "该小区附近暂无骑手", 13.5f, 0xFF45455B, true);
            emptyTitle.setPadding(0, AppUtil.dp(this, 10), 0, 0);
            card.addView(emptyTitle);
            TextView emptyHint = AppUtil.createTextView(this,
                    regionClosed
                            ? "目前只开放江苏、上海地区，其他区域陆续开放"
                            : "到「我的 → 认证中心」申请成为骑手，审核通过后邻居就能找到你",
                    11.5f, 0xFF8A8A99, false);
            emptyHint.setPadding(0, AppUtil.dp(this, 4), 0, AppUtil.dp(this, 8));
            card.addView(emptyHint);
        }
        for (int i = 0; hasRiders && i < shown; i++) {
            if (i > 0) {
                View divider = new View(this);
                divider.setBackgroundColor(0xFFE4E4EA);
                // Math.max keeps the divider at least 1 pixel high, whatever AppUtil.dp returns
                // for 1dp.
                card.addView(divider, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, AppUtil.dp(this, 1))));
            }
            JSONObject rider = riderList.get(i);
            // A missing phone still gets a clickable call button. It is grey instead of green, and
            // its listener receives the empty string.
            String phone = rider.optString("phone", "");
            LinearLayout row = AppUtil.createHorizontalLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, AppUtil.dp(this, 6), 0, AppUtil.dp(this, 6));
            row.setMinimumHeight(AppUtil.dp(this, 54));
            String name = rider.optString("name", "代取骑手");
            // The avatar shows the first character of the name, or "骑" when the name is an empty
            // string. A missing name key falls back to "代取骑手", which gives "代".
            TextView avatar = AppUtil.createTextView(this, name.length() == 0 ? "骑" : name.substring(0, 1),
                    14f, 0xFF45455B, true);
            avatar.setGravity(Gravity.CENTER);
            // The avatar color depends on the row position i, not on the rider, so a given rider's
            // color changes when the order changes.
            avatar.setBackground(AppUtil.roundedDrawable(this, AppUtil.avatarColors(i)[0], 999));
            row.addView(avatar, new LinearLayout.LayoutParams(AppUtil.dp(this, 32), AppUtil.dp(this, 32)));
            LinearLayout infoColumn = AppUtil.createVerticalLayout(this);
            LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            infoLp.leftMargin = AppUtil.dp(this, 10);
            TextView nameText = AppUtil.createPlainTextView(this, name, 14f, 0xFF45455B);
            nameText.setSingleLine(true);
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            infoColumn.addView(nameText);
            double distance = distanceOf(rider);
            String distanceLabel;
            // Double.MAX_VALUE is the value distanceOf returns when neither key holds a usable
            // distance.
            if (distance == Double.MAX_VALUE) {
                distanceLabel = "距离远";
            } else {
                distanceLabel = AppUtil.formatDistance((float) distance);
            }
            // The distance line is added only when the label text is non-empty. "距离远" always
            // passes, so only an empty result from formatDistance skips the line.
            if (distanceLabel.length() > 0) {
                TextView distanceText = AppUtil.createTextView(this, distanceLabel, 11f, 0xFF0FA7EA, false);
                distanceText.setPadding(0, AppUtil.dp(this, 1), 0, 0);
                infoColumn.addView(distanceText);
            }
            row.addView(infoColumn, infoLp);
            ImageView phoneIcon = AppUtil.createIconView(this, R.drawable.ic_w_phone, 0xFFFFFFFF);
            FrameLayout callButton = new FrameLayout(this);
            callButton.setBackground(AppUtil.roundedDrawable(this, phone.length() > 0 ? 0xFF1D9E75 : 0xFF8A8A99, 999));
            FrameLayout.LayoutParams phoneIconLp = new FrameLayout.LayoutParams(AppUtil.dp(this, 18), AppUtil.dp(this, 18));
            phoneIconLp.gravity = Gravity.CENTER;
            callButton.addView(phoneIcon, phoneIconLp);
            callButton.setClickable(true);
            callButton.setOnClickListener(new DialPhoneClickListener(this, phone, 0));
            row.addView(callButton, new LinearLayout.LayoutParams(AppUtil.dp(this, 36), AppUtil.dp(this, 36)));
            card.addView(row);
        }
        // Carries shown on up to 5 and adds a blank 54dp row for each missing rider, so the card
        // always has five row heights. Example: shown = 2 adds rows at slots 2, 3 and 4, each
        // after a divider because shown > 0.
        for (; hasRiders && shown < 5; shown++) {
            if (shown > 0) {
                View divider = new View(this);
                divider.setBackgroundColor(0xFFE4E4EA);
                card.addView(divider, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, AppUtil.dp(this, 1))));
            }
            card.addView(new View(this), new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dp(this, 54)));
        }
        // A translucent, title-less theme lets the overlay below act as the whole visible dialog.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout overlay = new FrameLayout(this);
        // Any failure while taking the snapshot is caught, including errors such as running out of
        // memory, because Throwable is caught. That leaves blurred null and falls back to a plain
        // dim fill.
        Bitmap blurred = null;
        try {
            View decor;
            if (getWindow() == null) {
                decor = null;
            } else {
                decor = getWindow().getDecorView();
            }
            if (decor != null) {
                int width = decor.getWidth();
                int height = decor.getHeight();
                // A decor view that has not been laid out has zero width or height, and
                // createBitmap rejects zero sizes, so the blur is skipped.
                if (width > 0 && height > 0) {
                    Bitmap snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    decor.draw(new Canvas(snapshot));
                    // 反复缩小再放大，得到简易模糊背景
                    for (int pass = 0; pass < 3; pass++) {
                        // Each pass shrinks both sides to 1/18, keeping at least 1 pixel, then
                        // scales back with filtering. Example: 1080x2340 goes to 60x130 and back,
                        // three times over.
                        snapshot = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(snapshot, Math.max(1, width / 18),
                                Math.max(1, height / 18), true), width, height, true);
                    }
                    blurred = snapshot;
                }
            }
        } catch (Throwable ignored) {
        }
        if (blurred != null) {
            // The blurred snapshot sits under a light 0x38 black tint. Without a snapshot, a
            // darker 0x99 black fill is used instead.
            Drawable[] layers = {new BitmapDrawable(getResources(), blurred), new ColorDrawable(0x38000000)};
            overlay.setBackground(new LayerDrawable(layers));
        } else {
            overlay.setBackgroundColor(0x99000000);
        }
        // Tapping the overlay dismisses the dialog. The card was made clickable, so taps on it are
        // consumed and do not reach the overlay.
        overlay.setOnClickListener(new DialogDismissListener(dialog, 0));
        // The card width is the screen width minus 56dp, which leaves a 28dp gap on each side once
        // the card is centered.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels
                - AppUtil.dp(this, 56), FrameLayout.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        overlay.addView(card, cardLp);
        dialog.setContentView(overlay);
        dialog.show();
        // The window is adjusted after show(). A transparent window background and a MATCH_PARENT
        // layout let the overlay cover the whole screen.
        try {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(0));
                window.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            }
        } catch (Throwable ignored) {
        }
        // The entry animation starts at 94% scale and fully transparent, then reaches full size
        // and opacity in 180 ms.
        card.setScaleX(0.94f);
        card.setScaleY(0.94f);
        card.setAlpha(0f);
        card.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(180L)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a login the method returns before any view is built or setContentView is called,
        // so every view field stays null.
        if (!AppUtil.requireLogin(this)) {
            return;
        }
        AppUtil.setStatusBarLight(this);

        // 外层：顶部导航（返回 + 标题），下方 ScrollView 包含全部内容
        LinearLayout root = AppUtil.createVerticalLayout(this);
        root.setBackgroundColor(0xFFEFEFEF);
        FrameLayout navBar = new FrameLayout(this);
        navBar.setPadding(AppUtil.dp(this, 14), AppUtil.dp(this, 8), AppUtil.dp(this, 14), AppUtil.dp(this, 8));
        View backButton = AppUtil.createIconButton(this, R.drawable.ic_back, 0xFF45455B);
        // ClickListener is constructed with a different integer for each control: 2 for back, and
        // later 3 for the search bar, 4 for the bar's clear mark, 5 for the input row's clear mark
        // and 6 for the input row's search icon.
        backButton.setOnClickListener(new ClickListener(this, 2));
        FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40));
        backLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        navBar.addView(backButton, backLp);
        TextView navTitle = AppUtil.createTextView(this, "骑手代取送", 18f, 0xFF45455B, true);
        navTitle.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams navTitleLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        navTitleLp.gravity = Gravity.CENTER;
        navBar.addView(navTitle, navTitleLp);
        root.addView(navBar);

        ScrollView scrollView = new ScrollView(this);
        // fillViewport stretches the content to at least the viewport height. Together with the
        // 0-height, weight-1 params below, the scroll view takes all the space under the nav bar.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.setOnScrollChangeListener(new ChatScrollListener(this, 3));

        LinearLayout content = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(content, this, 16, 4, 16, 20);
        scrollView.addView(content);
        root.addView(scrollView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // 主行：定位图标 + 「附近的代取骑手」；副行：nearbyHint（下方小灰字）
        LinearLayout nearbyTitleRow = AppUtil.createHorizontalLayout(this);
        nearbyTitleRow.setGravity(Gravity.CENTER_VERTICAL);
        AppUtil.setPaddingDp(nearbyTitleRow, this, 2, 0, 2, 10);
        ImageView nearbyIcon = AppUtil.createIconView(this, R.drawable.ic_w_pin, 0xFF8A8A99);
        nearbyTitleRow.addView(nearbyIcon, new LinearLayout.LayoutParams(AppUtil.dp(this, 13), AppUtil.dp(this, 13)));
        nearbyTitle = AppUtil.createTextView(this, "附近的代取骑手", 12.5f, 0xFF5E5E70, false);
        nearbyTitle.setSingleLine(true);
        nearbyTitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nearbyTitleLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        nearbyTitleLp.leftMargin = AppUtil.dp(this, 6);
        nearbyTitleRow.addView(nearbyTitle, nearbyTitleLp);
        nearbyHint = AppUtil.createTextView(this, "", 11.5f, 0xFF8A8A99, false);
        LinearLayout.LayoutParams nearbyHintLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nearbyHintLp.topMargin = AppUtil.dp(this, 2);
        nearbyHintLp.bottomMargin = AppUtil.dp(this, 6);
        // 给 hint 一点内边距，避免长文本贴边
        nearbyHint.setPadding(AppUtil.dp(this, 2), 0, AppUtil.dp(this, 2), 0);
        content.addView(nearbyTitleRow);
        content.addView(nearbyHint, nearbyHintLp);

        // 说明卡片：标题 + 同区县标签 + 3 条规则
        LinearLayout heroContent = AppUtil.createVerticalLayout(this);
        heroContent.setBackground(AppUtil.roundedDrawable(this, 0xFFE8F5FD, 14));
        AppUtil.setPaddingDp(heroContent, this, 14, 12, 14, 12);

        LinearLayout heroHeader = AppUtil.createHorizontalLayout(this);
        heroHeader.setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout heroIconBg = new FrameLayout(this);
        heroIconBg.setBackground(AppUtil.roundedDrawable(this, 0xFF0FA7EA, 999));
        TextView heroIconInfo = AppUtil.createTextView(this, "i", 10, 0xFFFFFFFF, true);
        heroIconInfo.setGravity(Gravity.CENTER);
        heroIconBg.addView(heroIconInfo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        heroHeader.addView(heroIconBg, new LinearLayout.LayoutParams(AppUtil.dp(this, 16), AppUtil.dp(this, 16)));

        TextView heroTitle = AppUtil.createTextView(this, "代取怎么找", 13, 0xFF45455B, true);
        LinearLayout.LayoutParams heroTitleLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        heroTitleLp.leftMargin = AppUtil.dp(this, 6);
        heroHeader.addView(heroTitle, heroTitleLp);

        TextView heroScopeTag = AppUtil.createTextView(this, "同区县 · 同镇街", 10.5f, 0xFF0B84C0, false);
        heroScopeTag.setBackground(AppUtil.roundedDrawable(this, 0xFFFFFFFF, 999));
        heroScopeTag.setPadding(AppUtil.dp(this, 10), AppUtil.dp(this, 4), AppUtil.dp(this, 10), AppUtil.dp(this, 4));
        heroHeader.addView(heroScopeTag);

        heroContent.addView(heroHeader);

        // Zero in ruleIcons means "no icon". The loop is bounded by ruleTitles.length and indexes
        // ruleIcons in parallel, so both arrays must keep the same length.
        int[] ruleIcons = { R.drawable.ic_w_sort, 0, R.drawable.ic_w_warn };
        String[] ruleTitles = {
                "按离你的距离由近到远排列，排在前面的更顺路",
                "平台只负责让邻居找到你，不参与交接、不收费、不担保",
                "当面验货、当面付款，别提前转账；有纠纷先协商，必要时报警"
        };
        for (int i = 0; i < ruleTitles.length; i++) {
            LinearLayout ruleRow = AppUtil.createHorizontalLayout(this);
            ruleRow.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams ruleRowLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The first rule row gets 8dp of space below the header, and later rows get 6dp.
            ruleRowLp.topMargin = AppUtil.dp(this, i == 0 ? 8 : 6);

            if (ruleIcons[i] != 0) {
                ImageView ruleIcon = AppUtil.createIconView(this, ruleIcons[i], 0xFF0B84C0);
                ruleRow.addView(ruleIcon, new LinearLayout.LayoutParams(AppUtil.dp(this, 14), AppUtil.dp(this, 14)));
            } else {
                // 没有图标的条目用占位保持对齐
                View spacer = new View(this);
                ruleRow.addView(spacer, new LinearLayout.LayoutParams(AppUtil.dp(this, 14), AppUtil.dp(this, 14)));
            }

            TextView ruleText = AppUtil.createTextView(this, ruleTitles[i], 12f, 0xFF5E5E70, false);
            ruleText.setLineSpacing(AppUtil.dp(this, 3), 1f);
            LinearLayout.LayoutParams ruleTextLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            ruleTextLp.leftMargin = AppUtil.dp(this, 6);
            ruleRow.addView(ruleText, ruleTextLp);
            heroContent.addView(ruleRow, ruleRowLp);
        }

        LinearLayout.LayoutParams heroLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        heroLp.bottomMargin = AppUtil.dp(this, 12);
        content.addView(heroContent, heroLp);

        // ─── 搜索区（默认只显示一条「搜索小区」）
        searchBar = AppUtil.createHorizontalLayout(this);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setBackground(AppUtil.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 999));
        AppUtil.setPaddingDp(searchBar, this, 14, 0, 14, 0);
        searchBar.setMinimumHeight(AppUtil.dp(this, 56));
        searchBar.setClickable(true);
        ImageView searchIcon = AppUtil.createIconView(this, R.drawable.ic_w_search, 0xFF8A8A99);
        searchBar.addView(searchIcon, new LinearLayout.LayoutParams(AppUtil.dp(this, 18), AppUtil.dp(this, 18)));
        searchLabel = AppUtil.createTextView(this, "搜索小区", 15, 0xFF5E5E70, false);
        searchLabel.setSingleLine(true);
        searchLabel.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        labelLp.leftMargin = AppUtil.dp(this, 10);
        searchBar.addView(searchLabel, labelLp);
        searchArrow = AppUtil.createTextView(this, "›", 18, 0xFF8A8A99, true);
        searchBar.addView(searchArrow);
        // ✕ 清除搜索（首次加载时为 GONE）
        clearSearchButton = AppUtil.createTextView(this, "✕", 18, 0xFF8A8A99, true);
        clearSearchButton.setGravity(Gravity.CENTER);
        clearSearchButton.setPadding(AppUtil.dp(this, 10), 0, AppUtil.dp(this, 4), 0);
        clearSearchButton.setVisibility(View.GONE);
        searchBar.addView(clearSearchButton);
        LinearLayout.LayoutParams searchBarLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dp(this, 56));
        searchBarLp.bottomMargin = AppUtil.dp(this, 10);
        content.addView(searchBar, searchBarLp);

        // ─── 搜索输入框（编辑态原地展开）
        searchInputBar = AppUtil.createHorizontalLayout(this);
        searchInputBar.setGravity(Gravity.CENTER_VERTICAL);
        searchInputBar.setBackground(AppUtil.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 999));
        AppUtil.setPaddingDp(searchInputBar, this, 14, 0, 6, 0);
        searchInputBar.setMinimumHeight(AppUtil.dp(this, 46));
        searchInputBar.setVisibility(View.GONE);
        ImageView iconInput = AppUtil.createIconView(this, R.drawable.ic_w_search, 0xFF8A8A99);
        iconInput.setClickable(true);
        iconInput.setContentDescription("搜索小区");
        searchInputBar.addView(iconInput, new LinearLayout.LayoutParams(AppUtil.dp(this, 18), AppUtil.dp(this, 18)));
        searchEdit = new EditText(this);
        searchEdit.setHint("输入小区名称");
        searchEdit.setHintTextColor(0xFF8A8A99);
        searchEdit.setTextColor(0xFF45455B);
        searchEdit.setTextSize(15);
        searchEdit.setSingleLine(true);
        searchEdit.setBackground(null);
        LinearLayout.LayoutParams editLp = new LinearLayout.LayoutParams(0, AppUtil.dp(this, 46), 1);
        editLp.leftMargin = AppUtil.dp(this, 8);
        searchInputBar.addView(searchEdit, editLp);
        TextView clearBtn = AppUtil.createTextView(this, "✕", 14, 0xFF8A8A99, true);
        clearBtn.setGravity(Gravity.CENTER);
        clearBtn.setPadding(AppUtil.dp(this, 10), AppUtil.dp(this, 8), AppUtil.dp(this, 10), AppUtil.dp(this, 8));
        clearBtn.setClickable(true);
        searchInputBar.addView(clearBtn);
        // The input row reuses searchBarLp, so it has the same 56dp height and 10dp bottom margin
        // as the collapsed bar it replaces, even though its own minimum height is 46dp.
        content.addView(searchInputBar, searchBarLp);

        // 今天还可以搜索 N 次（搜索小区按钮下方显示）
        searchQuotaText = AppUtil.createTextView(this, "", 11.5f, 0xFF8A8A99, false);
        searchQuotaText.setVisibility(View.GONE);
        LinearLayout.LayoutParams quotaLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        quotaLp.topMargin = AppUtil.dp(this, 2);
        quotaLp.bottomMargin = AppUtil.dp(this, 6);
        content.addView(searchQuotaText, quotaLp);

        // ─── 结果区（空，搜索后出现）
        resultsLayout = AppUtil.createVerticalLayout(this);
        content.addView(resultsLayout);

        // 空结果/状态提示
        statusText = AppUtil.createTextView(this, "", 12.5f, 0xFF0B84C0, true);
        statusText.setPadding(AppUtil.dp(this, 4), AppUtil.dp(this, 2), 0, AppUtil.dp(this, 8));
        statusText.setVisibility(View.GONE);
        content.addView(statusText);

        TextView popupHint = AppUtil.createTextView(this, "搜索到小区完整后，下方为该搜索小区附近的骑手", 14, 0xFF5E5E70, false);
        popupHint.setLineSpacing(AppUtil.dp(this, 3), 1);
        TextView topDistanceHint = AppUtil.createTextView(this, "只展示前 10 位距离最近的骑手", 14, 0xFF5E5E70, false);
        topDistanceHint.setLineSpacing(AppUtil.dp(this, 3), 1);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = AppUtil.dp(this, 2);
        content.addView(popupHint, hintLp);
        LinearLayout.LayoutParams topDistanceLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        topDistanceLp.topMargin = AppUtil.dp(this, 2);
        topDistanceLp.bottomMargin = AppUtil.dp(this, 10);
        content.addView(topDistanceHint, topDistanceLp);

        searchBar.setOnClickListener(new ClickListener(this, 3));
        clearSearchButton.setOnClickListener(new ClickListener(this, 4));
        clearBtn.setOnClickListener(new ClickListener(this, 5));

        iconInput.setOnClickListener(new ClickListener(this, 6));
        // The keyboard shows a search action key. Editor actions go to the listener constructed
        // with code 1.
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TitleEditorActionListener(this, 1));

        phoneVisibilityRow = AppUtil.createHorizontalLayout(this);
        phoneVisibilityRow.setGravity(Gravity.CENTER_VERTICAL);
        phoneVisibilityRow.setBackground(AppUtil.roundedDrawable(this, 0xFFFFFFFF, 14));
        AppUtil.setPaddingDp(phoneVisibilityRow, this, 14, 12, 14, 12);
        LinearLayout phoneText = AppUtil.createVerticalLayout(this);
        phoneText.addView(AppUtil.createTextView(this, "在代取送列表里展示我的电话", 13.5f, 0xFF45455B, true));
        phoneText.addView(AppUtil.createTextView(this, "关掉后邻居看不到你的电话，想接单随时再打开", 11, 0xFF8A8A99, false));
        phoneVisibilityRow.addView(phoneText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        phoneSwitch = new Switch(this);
        phoneVisibilityRow.addView(phoneSwitch);
        LinearLayout.LayoutParams switchLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        switchLp.bottomMargin = AppUtil.dp(this, 10);
        // The phone-visibility row starts hidden, so it stays out of the layout until some handler
        // makes it visible.
        phoneVisibilityRow.setVisibility(View.GONE);
        content.addView(phoneVisibilityRow, switchLp);
        // No checked state is set before the listener is attached, so the switch starts unchecked
        // and this setup fires no change callback.
        phoneSwitch.setOnCheckedChangeListener(new SwitchChangeListener(this, 0));

        // ─── 附近骑手列表，由 loadRiders 异步填充
        riderListLayout = AppUtil.createVerticalLayout(this);
        content.addView(riderListLayout);

        // The view tree is installed first. Then the initial load (mode 0) and a separate task
        // built with code 3 are each started on their own thread.
        setContentView(root);
        loadRiders(0);
        new Thread(new ActionRunnable4(3, this)).start();
    }

}
