/*
 * Builds the home screen of a marketplace app in code and runs its product feed, which is a
 * two-column staggered grid with pull to refresh, a load-more footer, a pin and activity banner
 * area, a search bar with an online count, and bottom tabs. On start the feed first shows the
 * page-1 copy saved in shared preferences and then always fetches page 1 on a worker thread.
 * Network results come back to appendFeedItems, which either replaces or extends listData and
 * gives each card a height from a repeating pattern. Feed paging and footer state live in page,
 * noMoreData, loading and footerState, and every caller changes the UI through them. Several
 * public fields repeat other fields under second names, so the adapter, listeners and tasks in
 * other classes can reach the same objects.
 */
package com.almevan.app;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import splash.SplashCompat;
import splash.SplashCompat31;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity holds all feed state in public fields, so listeners, adapter and worker tasks that
 * get it as a constructor argument can read and write that state directly.
 */
public class MainActivity extends Activity {
    public static final int DEFAULT_INDEX = 0;

    private static final int DOT_COLOR = 0xFFB9BCC4;

    public FrameLayout refreshHint;
    public RecyclerView listCopy;
    public FeedAdapter feedAdapter;
    public LinearLayout noticeBox;
    public LinearLayout pinBanner;
    public LinearLayout activityBanner;
    public TextView pinLabel;
    public TextView pinTitle;
    public TextView pinMeta;
    /**
     * Bound to the main looper, so work posted here from worker threads (the online-count poll,
     * banner updates, the delayed loading hide) runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean refreshing = false;
    /**
     * Paired with lastShownTime, this is read and cleared only by scheduleLoadingHide; a hide is
     * scheduled only while it is true.
     */
    public boolean dismissPending = false;
    public long lastShownTime = 0L;
    public final String query = "";

    public int page = 1;
    public boolean noMoreData = false;
    public boolean cacheLoaded = false;
    private final ArrayDeque<Object> activeLoopAnimators = new ArrayDeque<Object>();
    private final ArrayDeque<Object> activeRotationAnimators = new ArrayDeque<Object>();
    private final ArrayList<Object> activeRotatingViews = new ArrayList<Object>();
    private final ArrayList<Object> activeJumpingDots = new ArrayList<Object>();
    /**
     * Each entry is an Object[] of { JSONObject product, Integer card height in dp-like units },
     * as appendFeedItems builds them; items and feedItems refer to this same list.
     */
    public final ArrayList listData = new ArrayList<>();
    public TextView onlineText;
    public boolean pollScheduled = false;
    /**
     * Cleared at the start of every fetch that the user did not start; seenIds refers to the same
     * set.
     */
    public final HashSet prefetchedIds = new HashSet<>();
    public boolean loading = false;
    public TextView activityTitle;
    public LinearLayout footerContainer;
    public TextView loadMoreText;
    public View topDivider;
    public View bottomDivider;
    public LinearLayout loadingDots;
    public boolean resumedOnce = false;
    public boolean skipNextResume = false;
    /**
     * Footer modes used in this class: none while data is shown, empty when the first page came
     * back with no items, and loading while the first fetch runs on an empty list.
     */
    private static final int FOOTER_NONE = 0;
    private static final int FOOTER_EMPTY = 1;
    private static final int FOOTER_LOADING = 3;

    public int footerState = FOOTER_NONE;
    public boolean wasStopped = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The splash screen is installed before super.onCreate, with the API 31 variant on Android
        // 12 and later; any failure is swallowed so the screen still builds.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) new SplashCompat31(this).install();
            else new SplashCompat(this).install();
        } catch (Throwable t) {}
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(0xFF0FA7EA);
        getWindow().setNavigationBarColor(0xFFFFFFFF);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        LinearLayout root = UiUtils.vertical(this);
        root.setBackgroundColor(0xFFEFEFEF);

        LinearLayout main = UiUtils.vertical(this);
        GradientDrawable mainDraw = new GradientDrawable();
        mainDraw.setColor(0xFF0FA7EA);
        main.setBackground(mainDraw);
        root.addView(main);

        // The feed list is stored under three fields (feedList, listCopy, recyclerView), and all
        // three refer to one RecyclerView.
        feedList = new RecyclerView(this);
        listCopy = feedList;
        recyclerView = feedList;
        // Two vertical columns; cards of different heights produce the staggered layout that
        // appendFeedItems feeds with its height pattern.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.assertNotInLayoutOrScroll(null);
        if (2 != layoutManager.getSpanCount()) {
            layoutManager.setSpanCount(2);
            layoutManager.requestLayout();
        }
        listCopy.setLayoutManager(layoutManager);
        listCopy.setClipToPadding(false);
        listCopy.setPadding(UiUtils.dp(this, 14), UiUtils.dp(this, 12),
                UiUtils.dp(this, 14), UiUtils.dp(this, 16));
        listCopy.addItemDecoration(new MainItemDecoration(this));
        listCopy.setItemViewCacheSize(20);
        // With no item animator, notifyDataSetChanged and range inserts redraw cards at once
        // rather than fading or sliding them.
        listCopy.setItemAnimator(null);
        listCopy.setHasFixedSize(false);
        this.feedAdapter = new FeedAdapter(this, 0);
        listCopy.setAdapter(this.feedAdapter);
        this.adapter = this.feedAdapter;

        // ---- 包裹 PullRefreshLayout 到 Feed ----
        PullRefreshLayout pullLayout = new PullRefreshLayout(this);
        // The list goes into the pull layout first, so the divider and the refresh hint added
        // after it are drawn on top of it.
        pullLayout.addView(listCopy, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

        // Top divider line
        View topDiv = new View(this);
        topDiv.setBackgroundColor(0xFFE4E4EA);
        FrameLayout.LayoutParams divLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, UiUtils.dp(this, 1)));
        divLp.gravity = Gravity.TOP;
        pullLayout.addView(topDiv, divLp);

        // Refresh hint overlay
        FrameLayout refreshHint = new FrameLayout(this);
        refreshHint.setBackgroundColor(0xF2F4F5F7);
        // The hint overlay is a 44dp strip at the top of the pull layout with a spinner in the
        // centre and the label shifted 56dp to the right of it; it starts hidden, and
        // resetRefreshHint hides it again.
        ProgressBar refreshSpinner = new ProgressBar(this);
        refreshSpinner.setIndeterminate(true);
        refreshHint.addView(refreshSpinner, new FrameLayout.LayoutParams(
                UiUtils.dp(this, 26), UiUtils.dp(this, 26), Gravity.CENTER));
        TextView refreshText = UiUtils.text(this, "正在刷新…", 11, 0xFF8A8A99, false);
        FrameLayout.LayoutParams refreshTextLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        refreshTextLp.gravity = Gravity.CENTER;
        refreshTextLp.leftMargin = UiUtils.dp(this, 56);
        refreshHint.addView(refreshText, refreshTextLp);
        refreshHint.setVisibility(View.GONE);
        FrameLayout.LayoutParams hintLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dp(this, 44));
        hintLp.gravity = Gravity.TOP;
        pullLayout.addView(refreshHint, hintLp);
        this.refreshHint = refreshHint;
        this.refreshHeader = refreshHint;

        // Height 0 with weight 1 lets the feed take all vertical space left under the header and
        // notice area.
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        root.addView(pullLayout, listLp);

        // The pull layout needs both the list, to tell when it is scrolled to the top, and the
        // listener, which it calls when a pull completes.
        MessagesListener refreshListener = new MessagesListener(this);
        pullLayout.recyclerView = listCopy;
        pullLayout.refreshListener = refreshListener;
        listCopy.addOnScrollListener(new RecyclerScrollListener(0, this));

        main.setBackgroundColor(0xFFEFEFEF);

        LinearLayout header = UiUtils.vertical(this);
        GradientDrawable headerDraw = new GradientDrawable();
        headerDraw.setColor(0xFF0FA7EA);
        header.setBackground(headerDraw);
        UiUtils.setPaddingDp(header, this, UiUtils.isSmallScreen(this) ? 14 : 16,
                UiUtils.isSmallScreen(this) ? 8 : 10, UiUtils.isSmallScreen(this) ? 14 : 16, 0);
        LinearLayout headRow = UiUtils.horizontal(this);
        headRow.setGravity(Gravity.CENTER_VERTICAL);
        main.addView(header);

        // ---- 顶部公告区 ----
        LinearLayout noticeArea = UiUtils.vertical(this);
        noticeArea.setBackgroundColor(0xFF0FA7EA);
        UiUtils.setPaddingDp(noticeArea, this, UiUtils.isSmallScreen(this) ? 14 : 16,
                UiUtils.isSmallScreen(this) ? 10 : 12, UiUtils.isSmallScreen(this) ? 14 : 16,
                UiUtils.isSmallScreen(this) ? 14 : 18);
        main.addView(noticeArea);

        // 公告区
        pinBanner = UiUtils.vertical(this);
        pinBanner.setBackground(UiUtils.roundRect(this, 0x33FFFFFF, 16));
        UiUtils.setPaddingDp(pinBanner, this, 14, 12, 14, 12);
        pinLabel = UiUtils.text(this, "平台公告", 11, 0xFF1F2A37, true);
        pinLabel.setVisibility(View.GONE);
        pinTitle = UiUtils.text(this, "", 15, 0xFFFFFFFF, true);
        pinTitle.setSingleLine(false);
        pinTitle.setMaxLines(2);
        pinTitle.setEllipsize(null);
        LinearLayout pinTitleRow = UiUtils.horizontal(this);
        pinTitleRow.setGravity(Gravity.CENTER_VERTICAL);
        pinTitleRow.addView(pinTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ImageView pinChevron = UiUtils.icon(this, R.drawable.ic_w_chev, 0xFFFFFFFF);
        LinearLayout.LayoutParams pinChevLp = new LinearLayout.LayoutParams(UiUtils.dp(this, 14), UiUtils.dp(this, 14));
        pinChevLp.leftMargin = UiUtils.dp(this, 8);
        pinTitleRow.addView(pinChevron, pinChevLp);
        pinBanner.addView(pinTitleRow);
        pinMeta = UiUtils.text(this, "", 11.5f, 0xD9FFFFFF, false);
        pinMeta.setMaxLines(2);
        pinMeta.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams pinMetaLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pinMetaLp.topMargin = UiUtils.dp(this, 4);
        pinBanner.addView(pinMeta, pinMetaLp);
        pinBanner.setVisibility(View.GONE);
        LinearLayout.LayoutParams pinLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pinLp.bottomMargin = UiUtils.dp(this, 10);
        noticeArea.addView(pinBanner, pinLp);

        // 活动长条
        activityBanner = UiUtils.vertical(this);
        activityBanner.setBackground(UiUtils.roundRect(this, 0x33FFFFFF, 16));
        UiUtils.setPaddingDp(activityBanner, this, 14, 12, 14, 12);
        LinearLayout ab = UiUtils.horizontal(this);
        ab.setGravity(Gravity.CENTER_VERTICAL);
        activityTitle = UiUtils.text(this, "", 15, 0xFFFFFFFF, true);
        activityTitle.setSingleLine(false);
        activityTitle.setMaxLines(2);
        ab.addView(activityTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ImageView abChevron = UiUtils.icon(this, R.drawable.ic_w_chev, 0xFFFFFFFF);
        LinearLayout.LayoutParams abChevLp = new LinearLayout.LayoutParams(UiUtils.dp(this, 14), UiUtils.dp(this, 14));
        abChevLp.leftMargin = UiUtils.dp(this, 8);
        ab.addView(abChevron, abChevLp);
        activityBanner.addView(ab);
        activityBanner.setClickable(true);
        activityBanner.setVisibility(View.GONE);
        activityBanner.setOnClickListener(new MainClickListener(this, 1));
        LinearLayout.LayoutParams abLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        abLp.bottomMargin = UiUtils.dp(this, 10);
        noticeArea.addView(activityBanner, abLp);

        // 搜索栏（搜索框 + 在线人数）
        LinearLayout searchBar = UiUtils.horizontal(this);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setBackground(UiUtils.strokeRoundRect(this, 0xFFFFFFFF, 0xFFE4E4EA, 999));
        searchBar.setPadding(UiUtils.dp(this, 12), 0, UiUtils.dp(this, 8), 0);
        searchBar.setClickable(true);
        searchBar.setOnClickListener(new MainClickListener(this, 2));
        ImageView searchIcon = UiUtils.icon(this, R.drawable.ic_w_search, 0xFF8A8A99);
        searchBar.addView(searchIcon, new LinearLayout.LayoutParams(UiUtils.dp(this, 17), UiUtils.dp(this, 17)));
        TextView searchHint = UiUtils.text(this, "搜闲置、互助、商品编号", 12.5f, 0xFF8A8A99, false);
        searchHint.setSingleLine(true);
        searchHint.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams shLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        shLp.leftMargin = UiUtils.dp(this, 8);
        searchBar.addView(searchHint, shLp);
        View onlineDot = new View(this);
        onlineDot.setBackground(UiUtils.roundRect(this, 0xFF2BB673, 999));
        searchBar.addView(onlineDot, new LinearLayout.LayoutParams(UiUtils.dp(this, 5), UiUtils.dp(this, 5)));
        onlineText = UiUtils.text(this, "在线", 11.5f, 0xFF5E5E70, false);
        onlineText.setSingleLine(true);
        LinearLayout.LayoutParams otLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        otLp.leftMargin = UiUtils.dp(this, 5);
        searchBar.addView(onlineText, otLp);
        int searchH = UiUtils.dp(this, 46);
        noticeArea.addView(searchBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, searchH));

        // 安全提示
        LinearLayout notice = UiUtils.horizontal(this);
        notice.setBackground(UiUtils.roundRect(this, 0xFFE8F5FD, 14));
        UiUtils.setPaddingDp(notice, this, 16, 12, 16, 12);
        ImageView noticeShield = UiUtils.icon(this, R.drawable.ic_w_shield, 0xFF0FA7EA);
        notice.addView(noticeShield, new LinearLayout.LayoutParams(UiUtils.dp(this, 18), UiUtils.dp(this, 18)));
        TextView noticeText = UiUtils.text(this, "平台不收取任何费用，也不参与交易。请当面验货、在公共区域交接；遇诈骗、威胁或纠纷，请及时报警并保留证据。", 12, 0xFF5E5E70, false);
        LinearLayout.LayoutParams nt = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        nt.leftMargin = UiUtils.dp(this, 8);
        notice.addView(noticeText, nt);
        LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nLp.leftMargin = UiUtils.dp(this, 16);
        nLp.rightMargin = UiUtils.dp(this, 16);
        nLp.topMargin = UiUtils.dp(this, 14);
        noticeBox = notice;

        // ── "上滑看更多"底部栏 ──
        footerContainer = UiUtils.vertical(this);
        topDivider = new View(this);
        topDivider.setBackgroundColor(0xFFE4E4EA);
        topDivider.setVisibility(View.GONE);
        footerContainer.addView(topDivider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, UiUtils.dp(this, 1))));
        loadMoreText = UiUtils.text(this, "上滑看更多", 12, 0xFF8A8A99, false);
        loadMoreText.setGravity(Gravity.CENTER);
        loadMoreText.setPadding(0, UiUtils.dp(this, 16), 0, UiUtils.dp(this, 12));
        footerContainer.addView(loadMoreText);
        bottomDivider = new View(this);
        bottomDivider.setBackgroundColor(0xFFE4E4EA);
        bottomDivider.setVisibility(View.GONE);
        footerContainer.addView(bottomDivider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, UiUtils.dp(this, 1))));
        // Loading dots (hidden by default, shown when loading)
        LinearLayout dotsRow = new LinearLayout(this);
        dotsRow.setOrientation(LinearLayout.HORIZONTAL);
        dotsRow.setGravity(Gravity.CENTER);
        // Three 5dp round dots, each with a 5dp right margin; startDotsAnimation animates each
        // child of this row.
        for (int i = 0; i < 3; i++) {
            View dot = new View(this);
            GradientDrawable dr = new GradientDrawable();
            dr.setShape(GradientDrawable.OVAL);
            dr.setColor(DOT_COLOR);
            dot.setBackground(dr);
            LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(ViewAnimations.dpToPx(dotsRow, 5), ViewAnimations.dpToPx(dotsRow, 5));
            dLp.rightMargin = ViewAnimations.dpToPx(dotsRow, 5);
            dotsRow.addView(dot, dLp);
        }
        loadingDots = dotsRow;
        dotsRow.setPadding(0, UiUtils.dp(this, 12), 0, UiUtils.dp(this, 12));
        dotsRow.setVisibility(View.GONE);
        footerContainer.addView(dotsRow);

        // The whole tree is set as content before the bottom tabs are attached to root.
        setContentView(root);

        // 底部 Tab
        UiUtils.setupBottomTabs(this, root, "home");

        // Startup work: location permission and a location request, three StartupTask threads with
        // different mode codes, the cached feed plus a live page-1 fetch, and the online count.
        UiUtils.requestLocationPermission(this);
        UiUtils.requestLocation(this, null);
        new Thread(new StartupTask(this, 3)).start();

        loadCachedFeed();
        refreshOnlineCount();
        new Thread(new StartupTask(this, 0)).start();

        UiUtils.handlePushIntent(this, getIntent());
        UiUtils.handleDeepLinkPublish(this, getIntent());
        // The gate task wraps a base task; both it and a main-looper handler go to the
        // version-gate thread, which can then post the task back to the UI thread.
        SimpleTaskRunnable baseTask = new SimpleTaskRunnable(1);
        Handler gateHandler = new Handler(Looper.getMainLooper());
        SimpleTaskRunnable gateTask = new SimpleTaskRunnable(baseTask, 5);
        new Thread(new ActionRunnable5(this, gateHandler, gateTask), "version-gate").start();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this request code triggers the new location request and the page-1 reload; a reload
        // is dropped by fetchFeed if a fetch is still loading.
        if (requestCode == 901) {
            // 定位权限回调后重新定位并刷新列表
            UiUtils.requestLocation(this, null);
            loadCachedFeed();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        UiUtils.updateBadge(this);
        UiUtils.syncPushSettingsIfDirty(this);
        if (UiUtils.getToken(this) != null) new Thread(new StartupTask(this, 3)).start();
        // The first resume only sets resumedOnce, since onCreate has just loaded the feed. Later
        // resumes reload page 1 unless a fetch is running, which avoids starting a second load.
        if (resumedOnce && !loading) {
            // This StartupTask runs on every later resume, even when skipNextResume then stops the
            // page reset.
            new Thread(new StartupTask(this, 0)).start();
            // 跳过一次重置，保留当前分页位置
            if (skipNextResume) { skipNextResume = false; return; }
            // Paging restarts from page 1 and clears the end marker before the cache is shown
            // again and page 1 is fetched.
            page = 1;
            noMoreData = false;
            loadCachedFeed();
        }
        resumedOnce = true;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        UiUtils.handlePushIntent(this, intent);
        UiUtils.handleDeepLinkPublish(this, intent);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // A new location is requested only after a real stop, not on the first start that follows
        // onCreate.
        if (wasStopped) {
            wasStopped = false;
            UiUtils.requestLocation(this, null);
        }
        UiUtils.registerPushIfDue(this);
        AppGlobals.appContext = getApplicationContext();
        // Both branches remove and then post the same task, so exactly one copy of AppGlobals.task
        // is queued whether or not the loop was already running; the second branch also marks it
        // running.
        if (AppGlobals.running) {
            AppGlobals.handler.removeCallbacks(AppGlobals.task);
            AppGlobals.handler.post(AppGlobals.task);
            return;
        }
        AppGlobals.running = true;
        AppGlobals.handler.removeCallbacks(AppGlobals.task);
        AppGlobals.handler.post(AppGlobals.task);
    }

    @Override
    public final void onStop() {
        super.onStop();
        wasStopped = true;
        // Clearing running and removing the queued task stops the shared loop while the activity
        // is not visible.
        AppGlobals.running = false;
        AppGlobals.handler.removeCallbacks(AppGlobals.task);
    }

    public final void fetchFeed(int pageNum, boolean userInitiated) {
        // A call made while loading is true returns at once, so overlapping fetches are dropped;
        // this method sets loading but does not clear it.
        if (loading) return;
        // Requesting the first page clears the no-more-data flag.
        if (pageNum <= 1) noMoreData = false;
        loading = true;

        // A background fetch on an empty list switches the adapter into its loading footer; a
        // fetch that already has cards shows no extra indicator.
        if (!userInitiated && feedAdapter != null && listData.isEmpty()) {
            footerState = FOOTER_LOADING;
            feedAdapter.notifyDataSetChanged();
        }

        // A user-started fetch, such as loading the next page, shows the jumping dots in place of
        // the load-more text.
        if (userInitiated) setLoadingDotsVisible(true);
        // Only background fetches, such as a page-1 reload, forget the prefetched ids; the next
        // page keeps them.
        if (!userInitiated) prefetchedIds.clear();
        new Thread(new UiUpdateTask(this, pageNum, userInitiated, 1)).start();
    }

    public final void refreshOnlineCount() {
        if (onlineText == null) return;
        new Thread(new StartupTask(this, 1)).start();
        // The 30-second poll is queued once only; later calls fetch the count but do not queue a
        // second poll.
        if (!pollScheduled) {
            pollScheduled = true;
            mainHandler.postDelayed(new StartupTask(this, 2), 30000L);
        }
    }

    public final void appendFeedItems(JSONArray items, boolean append) {
        if (feedAdapter == null) return;
        // Make footer visible when data is loaded
        footerState = FOOTER_NONE;
        if (footerContainer != null) footerContainer.setVisibility(View.VISIBLE);

        if (!append) {
            listData.clear();
            footerState = FOOTER_NONE;
        }
        int oldSize = listData.size();
        // An empty first page clears the list and shows the empty footer; an empty appended page
        // returns without notifying, so the cards already shown stay as they are.
        if (items.length() == 0) {
            if (!append) {
                // First page empty: show end-of-list footer
                footerState = FOOTER_EMPTY;
                feedAdapter.notifyDataSetChanged();
            }
            // Don't touch footer on appended empty response
            return;
        }
        // Pages hold 30 items, so the height pattern continues across pages: page 1 starts at
        // index 0, page 2 at 30.
        int baseIdx = (page - 1) * 30;
        int addedCount = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject obj = items.optJSONObject(i);
            if (obj == null) continue;
            int screenWPx = getResources().getDisplayMetrics().widthPixels;
            int listPadPx = UiUtils.dp(this, 28);
            int cardGapPx = UiUtils.dp(this, 8);
            // The card width is the screen width less the list's horizontal padding and one gap
            // between columns, halved. For example, if the screen is 1080px wide at density 3 and
            // UiUtils.dp gives 84px for 28 and 24px for 8, the cell is (1080 - 84 - 24) / 2 =
            // 486px, and density holds 486 / 3 = 162.
            int cellPx = (screenWPx - listPadPx - cardGapPx) / 2;
            int density = Math.round(cellPx / getResources().getDisplayMetrics().density);
            // 卡片高度按位置循环取值，形成错落的瀑布流
            final int[] heights = new int[]{ density + 20, density - 10, density + 5, density + 30, density - 5, density + 10 };
            // With density 162 the six heights are 182, 152, 167, 192, 157 and 172. Null entries
            // are skipped and do not advance addedCount, so the pattern continues with no gap. On
            // page 2 the first card uses index 30 % 6 = 0, which gives 182.
            int h = heights[(baseIdx + addedCount) % heights.length];
            listData.add(new Object[]{ obj, h });
            addedCount++;
        }
        // An appended page is announced as an inserted range starting at the old size; a replaced
        // list is redrawn in full.
        if (append) {
            if (addedCount > 0) {
                feedAdapter.notifyItemRangeInserted(oldSize, addedCount);
            }
        } else {
            feedAdapter.notifyDataSetChanged();
        }
    }

    public final void setLoadingDotsVisible(boolean visible) {
        if (loadingDots == null) return;
        if (visible) {
            loadingDots.setVisibility(View.VISIBLE);
            if (loadMoreText != null) loadMoreText.setVisibility(View.GONE);
            startDotsAnimation(loadingDots);
        } else {
            stopDotsAnimation(loadingDots);
            loadingDots.setVisibility(View.GONE);
            if (loadMoreText != null) loadMoreText.setVisibility(View.VISIBLE);
        }
    }

    private void startDotsAnimation(LinearLayout container) {
        // Nothing runs when animations are turned off for the view; the dots then stay still while
        // visible.
        if (container == null || !ViewAnimations.isAnimationEnabled(container)) return;

        // Any earlier animators on this row are cancelled first, so calling it twice does not
        // leave two sets running.
        stopDotsAnimation(container);
        int count = container.getChildCount();
        ObjectAnimator[] animators = new ObjectAnimator[count];
        for (int i = 0; i < count; i++) {
            View dot = container.getChildAt(i);
            // Each dot moves up by 4dp over 360ms and back without end. Start delays of 0, 120 and
            // 240ms for the three dots give the wave.
            ObjectAnimator jump = ObjectAnimator.ofFloat(dot, "translationY", 0f, -ViewAnimations.dpToPx(dot, 4));
            jump.setDuration(360L);
            jump.setStartDelay(i * 120L);
            jump.setRepeatMode(ObjectAnimator.REVERSE);
            jump.setRepeatCount(ObjectAnimator.INFINITE);
            jump.setInterpolator(new DecelerateInterpolator(1.2f));
            jump.start();
            animators[i] = jump;
        }
        // The animators are stored under the container, so stopDotsAnimation can cancel them
        // through ViewAnimations.cancelLayoutAnimations.
        ViewAnimations.layoutAnimators.put(container, animators);
    }

    private void stopDotsAnimation(LinearLayout container) {
        ViewAnimations.cancelLayoutAnimations(container);
    }

    public final void loadCachedFeed() {
        if (feedAdapter != null) {
            try {
                // The page-1 cache lives in the almevan_native preferences. A missing, empty or
                // unparsable value, or an empty array, leaves the list as it is and cacheLoaded
                // false.
                String raw = getSharedPreferences("almevan_native", MODE_PRIVATE).getString("feed_page1_cache", "");
                if (raw != null && raw.length() != 0) {
                    JSONArray items = new JSONArray(raw);
                    if (items.length() != 0) {
                        appendFeedItems(items, false);
                        cacheLoaded = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        // The live page-1 fetch always follows, even when there is no adapter or the cache failed,
        // so the cached cards are later replaced by fresh data.
        fetchFeed(1, false);
    }

    public static void scheduleLoadingHide(final MainActivity activity, boolean success) {
        // Clearing the flag first means a second call before the next show does nothing, so only
        // one hide is scheduled.
        if (!activity.dismissPending) return;
        activity.dismissPending = false;
        long elapsed = System.currentTimeMillis() - activity.lastShownTime;
        // The loading state stays visible for at least 600ms. For example, if it was shown 250ms
        // ago the hide runs after 350ms; if it was shown 900ms ago it runs at once.
        long remainingMs = Math.max(0L, 600L - elapsed);
        activity.mainHandler.postDelayed(new ActivityTask(activity, success, 4), remainingMs);
    }

    public static void setFullSpan(final MainActivity activity, LinearLayout view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Only grid item params have a full-span setting; a view with any other params is left
        // unchanged, which is why prepareFullWidthRow replaces them first.
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
        }
    }

    public static void resetRefreshHint(final MainActivity activity) {
        if (activity.refreshHint != null) {
            // Alpha is reset to 1 as well, since the overlay may have been faded during a pull and
            // must be opaque the next time it is shown.
            activity.refreshHint.setAlpha(1f);
            activity.refreshHint.setVisibility(View.GONE);
        }
        if (activity.feedList != null) {
            // The list slides back to its resting position over 120ms, undoing any offset the pull
            // left on it.
            activity.feedList.animate().translationY(0).setDuration(120).start();
        }
    }

    public static String pickThumbnailUrl(JSONObject product) {
        // The first non-empty of thumb_webp, then thumb, then the first entry of the images JSON
        // array is used; if none is present or the array fails to parse, the result is an empty
        // string.
        String webp = product.optString("thumb_webp", "");
        if (webp.length() > 0) return webp;
        String thumb = product.optString("thumb", "");
        if (thumb.length() > 0) return thumb;
        String imgs = product.optString("images", "");
        if (imgs.length() != 0) {
            try {
                JSONArray arr = new JSONArray(imgs);
                if (arr.length() > 0) return arr.optString(0, "");
            } catch (Exception e) {
            }
        }
        return "";
    }

    // Loads the home pin; returns true when one is shown.
    public static boolean loadPinnedNotice(final MainActivity activity) {
        try {
            JSONObject resp = ApiClient.getInstance(activity).get("/api/pin/current?position=home", null);
            JSONObject pin = resp.optJSONObject("pin");
            // A missing pin or a title that is blank after trimming counts as no pin, and the
            // banner is not touched here.
            if (pin == null || pin.optString("title", "").trim().length() == 0) return false;
            String title = pin.optString("title", "");
            String reason = pin.optString("reason", "");
            // An explicit pin_type wins; without one, a pin that has a market object is treated as
            // an activity and any other pin as a notice.
            String pinType = pin.optString("pin_type", pin.optJSONObject("market") != null ? "activity" : "notice");
            String reviewedAt = pin.optString("reviewed_at", "");
            // The eleven characters from index 5 to 15 of reviewed_at are kept; a value shorter
            // than 16 characters gives an empty time.
            String reviewTime = reviewedAt.length() >= 16 ? reviewedAt.substring(5, 16) : "";
            // The view changes are posted to the main handler rather than made here, so this may
            // be called from a worker thread; any exception, including a failed request, yields
            // false.
            activity.mainHandler.post(new MainBannerUpdateTask(activity, title, pin, pinType, reason, reviewTime));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hides the pin banner.
     */
    public static void hidePinBanner(final MainActivity activity) {
        // A finishing activity is left alone, since its views are being torn down.
        if (activity.isFinishing()) return;
        if (activity.pinTitle != null && activity.pinBanner != null) {
            if (activity.pinLabel != null) activity.pinLabel.setVisibility(View.GONE);
            activity.pinBanner.setVisibility(View.GONE);
            activity.pinBanner.setOnClickListener(null);
            activity.pinBanner.setClickable(false);
        }
    }

    public static void updateLoadMoreFooter(final MainActivity activity) {
        if (activity.loadMoreText == null) return;
        // The dividers above and below the text are shown only in the end-of-list state. Both
        // states clear the click listener, so the footer text is never tappable.
        if (activity.noMoreData) {
            if (activity.topDivider != null) activity.topDivider.setVisibility(View.VISIBLE);
            if (activity.bottomDivider != null) activity.bottomDivider.setVisibility(View.VISIBLE);
            activity.loadMoreText.setText("没有更多了");
            activity.loadMoreText.setTextColor(0xFF8A8A99);
            activity.loadMoreText.setClickable(false);
            activity.loadMoreText.setOnClickListener(null);
        } else {
            if (activity.topDivider != null) activity.topDivider.setVisibility(View.GONE);
            if (activity.bottomDivider != null) activity.bottomDivider.setVisibility(View.GONE);
            activity.loadMoreText.setText("上滑看更多");
            activity.loadMoreText.setTextColor(0xFF8A8A99);
            activity.loadMoreText.setClickable(false);
            activity.loadMoreText.setOnClickListener(null);
        }
    }

    /**
     * The same RecyclerView as listCopy and recyclerView; resetRefreshHint animates the list
     * through this field.
     */
    public RecyclerView feedList;

    // Names the feed's adapter, holders, scroll listener and banners read these members under.
    public final ArrayList items = listData;
    public final ArrayList feedItems = listData;
    public final HashSet seenIds = prefetchedIds;
    public final String category = query;
    public final String sourceTag = query;
    public RecyclerView recyclerView;
    public FeedAdapter adapter;
    public FrameLayout refreshHeader;
    // Set when a pull starts a refresh; nothing reads them back yet.
    public boolean refreshDone = false;
    public int refreshRetries = 0;
    // The pending cover-prefetch task of the scroll listener, so the next scroll can cancel it.
    public TaskRunnable cardHelper;
    // Set when the pin or announcement banner is tapped (MultiActionClickListener2 12,
    // MultiClickListener 5).
    public boolean bannerOpened = false;
    public boolean announcementOpened = false;

    public static String firstImageUrl(JSONObject product) {
        return pickThumbnailUrl(product);
    }

    public static String getCoverUrl(JSONObject product) {
        return pickThumbnailUrl(product);
    }

    // A footer, end or state row spans both columns: it gets grid item params first, since
    // setFullSpan leaves any other params unchanged.
    public static void prepareFullWidthRow(final MainActivity activity, LinearLayout view) {
        // Grid params are created only when the view lacks them, so params that a layout manager
        // has already set on the view are kept.
        if (!(view.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams)) {
            view.setLayoutParams(new StaggeredGridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setFullSpan(activity, view);
    }

    public static void resetRefreshHeader(final MainActivity activity) {
        resetRefreshHint(activity);
    }

    // Pull to refresh: page 1 again, as a resume does. The fetch's end hides the header through
    // scheduleLoadingHide.
    public final void loadMessages() {
        // fetchFeed never changes page, so the reset happens here; it also clears noMoreData for
        // page 1, and the flag is set here as well so the footer can be updated before the fetch
        // returns.
        page = 1;
        noMoreData = false;
        fetchFeed(1, false);
    }
}
