/*
 * Shows the signed-in user's own listings or liked items as scrollable card lists, with a tab row
 * for published, off-shelf and liked entries and a chip row for categories. onCreate picks the
 * mode and starting tab from intent extras, builds the fixed chrome and calls loadData, which
 * shows a loading hint and starts ActivityTask on a new thread. The render methods then rebuild
 * listContainer from the items and likedItems arrays, filtered by the shared tabFilter and
 * categoryFilter fields. The bar builders read the same arrays and the count fields, so a filter
 * or data change needs the bars and the list rebuilt together. Two static helpers confirm a status
 * toggle or a delete in a dialog and pass the item id on to a listener.
 */
package com.almevan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoritesActivity extends Activity {
    /**
     * Holds the cards, empty views, loading hint and footer; every render method empties it before
     * adding new content.
     */
    public LinearLayout listContainer;
    /**
     * Either "mine" or "likes"; only onCreate changes it, from the "mode" intent extra, and any
     * other extra value keeps "mine".
     */
    public String mode = "mine";
    /**
     * onCreate recomputes this from mode before building the header, so the initial value only
     * matters before that point.
     */
    public String title = "我的闲置";
    /**
     * Listing array that the bar builders and renderMineItems iterate; buildTabBar and
     * renderMineItems read it without a null check, so it must be set before they run.
     */
    public JSONArray items;
    public static final int NONE;
    /**
     * Category chip key: "all" passes every item, "求助" selects items whose type is help, and any
     * other value must equal the item's category string exactly.
     */
    public String categoryFilter = "all";
    /**
     * Active tab key, one of "published", "closed" or "likes"; matchesFilter treats every value
     * other than "closed" as the not-closed side.
     */
    public String tabFilter = "published";
    public JSONArray likedItems = new JSONArray();
    /**
     * Counts start at -1, meaning not yet known; buildTabBar then falls back to the array length
     * for likes and published, and to 0 for closed.
     */
    public int likesCount = -1;
    public int closedCount = -1;
    /**
     * Set when a load starts; while it is true, loadData returns at once, so a second load cannot
     * start on top of a running one.
     */
    public boolean loading = false;
    /**
     * Stays false until the first onResume, so the resume that directly follows onCreate does not
     * trigger a second load.
     */
    public boolean resumed = false;
    public LinearLayout filterContainer;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread where views
     * may be touched.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The same main-thread handler, under the name the loaders use. */
    public final Handler handler = mainHandler;
    public int publishedCount = -1;
    /**
     * Created once by updateFooter and moved back to the end of the list after each rebuild.
     */
    public TextView footerView;
    /**
     * Picks the footer text in updateFooter: true shows the scroll-for-more hint, false the
     * end-of-list text.
     */
    public boolean hasMore = false;
    public int pageSize = 2;
    public boolean needsRefresh = false;
    public final HashSet<Integer> seenIds = new HashSet<Integer>();

    static {
        NONE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When requireLogin returns false, setup stops here, so no views are built and no load is
        // started.
        if (!AppUtil.requireLogin(this)) return;
        AppUtil.setStatusBarLight(this);
        String navMode = getIntent().getStringExtra("mode");
        // Only the exact strings "likes" and "mine" change mode; a missing or unknown extra leaves
        // the default "mine".
        if ("likes".equals(navMode)) mode = "likes";
        if ("mine".equals(navMode)) mode = "mine";
        String navTab = getIntent().getStringExtra("tab");
        // The starting tab is taken from the intent only in mine mode and only when it is one of
        // the three known keys; anything else keeps "published".
        if ("mine".equals(mode) && navTab != null && ("published".equals(navTab) || "closed".equals(navTab) || "likes".equals(navTab))) {
            tabFilter = navTab;
        }
        title = "likes".equals(mode) ? "我喜欢的" : "我的闲置";

        LinearLayout root = AppUtil.createVerticalLayout(this);
        root.setBackgroundColor(0xFFEFEFEF);

        // Header: back button on the left, centered title, spacer on the right
        FrameLayout header = new FrameLayout(this);
        AppUtil.setPaddingDp(header, this, 16, 6, 16, 8);
        View back = AppUtil.createIconButton(this, R.drawable.ic_back, 0xFF45455B);
        back.setContentDescription("返回");
        back.setOnClickListener(new PageActionClickListener(this, 3));
        FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(AppUtil.dp(this, 40), AppUtil.dp(this, 40));
        backLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        header.addView(back, backLp);
        TextView titleView = AppUtil.createTextView(this, title, 19f, 0xFF45455B, true);
        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.gravity = Gravity.CENTER;
        header.addView(titleView, titleLp);
        // A 40dp box with 1px height at the end, matching the back button's width on the other
        // side.
        FrameLayout.LayoutParams spacerLp = new FrameLayout.LayoutParams(AppUtil.dp(this, 40), 1);
        spacerLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        header.addView(new View(this), spacerLp);
        root.addView(header);

        if ("mine".equals(mode) || "likes".equals(mode)) {
            // Overlay the round publishing-rules button onto the right end of the header.
            View headerTop = root.getChildAt(root.getChildCount() - 1);
            if (headerTop instanceof FrameLayout) {
                FrameLayout headerFrame = (FrameLayout) headerTop;
                GradientDrawable db = new GradientDrawable();
                db.setShape(GradientDrawable.OVAL);
                db.setColor(0xFFE8F5FD);
                GradientDrawable dbp = new GradientDrawable();
                dbp.setShape(GradientDrawable.OVAL);
                dbp.setColor(0xFFD6ECFA);
                // The pressed entry must come before the empty state set, because
                // StateListDrawable uses the first entry that matches and an empty set matches
                // every state.
                StateListDrawable book = new StateListDrawable();
                book.addState(new int[]{android.R.attr.state_pressed}, dbp);
                book.addState(new int[]{}, db);

                FrameLayout bookBtn = new FrameLayout(this);
                bookBtn.setBackground(book);
                bookBtn.setClickable(true);
                bookBtn.setContentDescription("发布商品准则");
                bookBtn.setOnClickListener(new PageActionClickListener(this, 2));
                bookBtn.addView(AppUtil.createIconView(this, R.drawable.ic_w_book, 0xFF0B84C0),
                        new FrameLayout.LayoutParams(AppUtil.dp(this, 18), AppUtil.dp(this, 18), Gravity.CENTER));

                // Added after the spacer with end gravity, so the 36dp round button draws on top
                // of it at the header's right edge.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(AppUtil.dp(this, 36), AppUtil.dp(this, 36));
                lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                headerFrame.addView(bookBtn, lp);
            }
        }

        filterContainer = AppUtil.createVerticalLayout(this);
        // The filter area is shown for both modes; buildTabBar or buildCategoryBar fill it in
        // later, after data arrives.
        filterContainer.setVisibility(("mine".equals(mode) || "likes".equals(mode)) ? View.VISIBLE : View.GONE);
        root.addView(filterContainer);

        if ("mine".equals(mode)) {
            TextView subtitle = AppUtil.createTextView(this, "这里是你发布过的商品。平台只做展示与上下架管理，不参与交易与收款。", 12.5f, 0xFF8A8A99, false);
            AppUtil.setPaddingDp(subtitle, this, 16, 10, 16, 12);
            root.addView(subtitle);

            // Entry row to the publishing rules.
            LinearLayout ruleRow = AppUtil.createHorizontalLayout(this);
            ruleRow.setGravity(Gravity.CENTER_VERTICAL);
            ruleRow.setBackground(AppUtil.roundedDrawable(this, 0xFFE8F5FD, 14));
            AppUtil.setPaddingDp(ruleRow, this, 14, 0, 14, 0);
            ruleRow.setMinimumHeight(AppUtil.dp(this, 40));

            TextView ruleText = AppUtil.createMediumTextView(this, "商品发布行为准则", 14f, 0xFF0B84C0);
            ruleText.setSingleLine(true);
            ruleRow.addView(ruleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            View chevron = AppUtil.createIconView(this, R.drawable.ic_w_chev, 0xFF0B84C0);
            ruleRow.addView(chevron, new LinearLayout.LayoutParams(AppUtil.dp(this, 16), AppUtil.dp(this, 16)));

            ruleRow.setClickable(true);
            ruleRow.setOnClickListener(new PageActionClickListener(this, 1));

            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.leftMargin = AppUtil.dp(this, 16);
            rp.rightMargin = AppUtil.dp(this, 16);
            rp.topMargin = 0;
            rp.bottomMargin = AppUtil.dp(this, 14);
            ruleRow.setLayoutParams(rp);
            root.addView(ruleRow);
        }

        // Only the list scrolls; the header, filter area and rule row above it stay fixed because
        // the ScrollView takes the remaining height by weight 1.
        ScrollView scrollView = new ScrollView(this);
        // Fill-viewport stretches short content, such as the loading hint or an empty view, to the
        // visible height.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.setClipChildren(false);
        scrollView.setOnScrollChangeListener(new ChatScrollListener(this, 1));
        listContainer = AppUtil.createVerticalLayout(this);
        // With child clipping off, the elevated cards can draw their shadows outside their own
        // bounds.
        listContainer.setClipChildren(false);
        AppUtil.setPaddingDp(listContainer, this, 16, 8, 16, 24);
        scrollView.addView(listContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        // The first load is not silent, so the list shows the loading hint until data arrives.
        loadData(false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Later resumes reload silently, keeping the current cards on screen while fresh data is
        // fetched.
        if (resumed) loadData(true);
        resumed = true;
    }

    public final void reload(boolean silent) {
        loadData(silent);
    }

    public final void loadData(boolean silent) {
        // A load already in progress makes this call a no-op; this method only sets the flag and
        // never clears it.
        if (loading) return;
        loading = true;
        // A silent reload leaves the current cards in place; a normal one replaces the list with a
        // centred loading hint.
        if (!silent) {
            listContainer.removeAllViews();
            ViewAnimations.postToGroup(this, listContainer);
            TextView hint = AppUtil.createTextView(this, "加载中…", 13f, 0xFF8A8A99, false);
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, AppUtil.dp(this, 40), 0, AppUtil.dp(this, 40));
            listContainer.addView(hint);
        }
        // ActivityTask runs on a fresh background thread, so any view updates from its results
        // have to be posted to the main thread, for example through mainHandler.
        new Thread(new ActivityTask(this, silent, 2)).start();
    }

    /**
     * Counts entries whose closed side matches the flag, where "closed" and "rejected" count as
     * closed and any other or missing status does not. For statuses approved, closed, rejected and
     * pending, closed=true gives 2 and closed=false also gives 2. A null array gives 0 and null
     * entries are skipped.
     */
    public static int countByClosed(FavoritesActivity activity, JSONArray array, boolean closed) {
        if (array == null) return 0;
        int n = 0;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            String status = item.optString("status", "");
            boolean isClosed = "closed".equals(status) || "rejected".equals(status);
            if (isClosed == closed) n++;
        }
        return n;
    }

    /**
     * Applies the tab first, then the category. With tabFilter "published" and categoryFilter
     * "求助", an item with status approved and type help passes, while the same item with status
     * rejected fails at the tab check because it sits on the closed side.
     */
    public final boolean matchesFilter(JSONObject item) {
        String status = item.optString("status", "");
        boolean isClosed = "closed".equals(status) || "rejected".equals(status);
        // Passes only when the item's closed side matches the tab: the closed tab wants closed or
        // rejected items, every other tab wants the rest.
        if ("closed".equals(tabFilter) != isClosed) return false;
        if ("all".equals(categoryFilter)) return true;
        if ("求助".equals(categoryFilter)) return "help".equals(item.optString("type"));
        return categoryFilter.equals(item.optString("category", ""));
    }

    public final void buildTabBar() {
        // Rebuilds both rows from scratch, so it can be called after any data change or tab switch
        // without leaving old chips behind.
        filterContainer.removeAllViews();
        LinearLayout bar = AppUtil.createHorizontalLayout(this);
        bar.setPadding(AppUtil.dp(this, 16), AppUtil.dp(this, 10), AppUtil.dp(this, 16), 0);
        bar.setGravity(Gravity.TOP);

        // Tabs: published / closed / liked, with counts.
        LinearLayout tabRow = AppUtil.createHorizontalLayout(this);
        tabRow.setGravity(Gravity.CENTER_VERTICAL);
        tabRow.setPadding(0, 0, 0, 0);
        // A known published count wins; otherwise the length of items is shown, so before counts
        // arrive the tab still shows a number.
        int pubCount = publishedCount >= 0 ? publishedCount : (items == null ? 0 : items.length());
        addTabChip(tabRow, "published", appendCount("已发布", pubCount));
        // An unknown closed count is shown as 0, which appendCount then leaves off the label.
        addTabChip(tabRow, "closed", appendCount("已下架", closedCount < 0 ? 0 : closedCount));
        int likeCount = likesCount >= 0 ? likesCount : (likedItems == null ? 0 : likedItems.length());
        addTabChip(tabRow, "likes", appendCount("我喜欢", likeCount));
        HorizontalScrollView tabScroll = new HorizontalScrollView(this);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabScroll.addView(tabRow);
        bar.addView(tabScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        filterContainer.addView(bar);

        // Categories: separate row, horizontally scrollable chip bar.
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chipRow = AppUtil.createHorizontalLayout(this);
        chipRow.setPadding(AppUtil.dp(this, 16), AppUtil.dp(this, 8), AppUtil.dp(this, 16), AppUtil.dp(this, 10));
        chipRow.addView(makeFilterChip("all", "全部分类"));
        // Dynamic: derive categories from data, help first, then the rest
        LinkedHashSet<String> cats = new LinkedHashSet<String>();
        boolean hasHelp = false;
        // items is read here without a null check, so this must run only after data has been
        // loaded.
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            // Help items set the flag and are skipped, so they add one help chip and never add a
            // category chip of their own.
            if ("help".equals(it.optString("type"))) { hasHelp = true; continue; }
            String c = it.optString("category", "").trim();
            // Trimmed, non-empty categories go into a LinkedHashSet, which drops repeats and keeps
            // first-seen order: items in A, B, A give chips A then B, after "all" and the optional
            // help chip.
            if (c.length() > 0) cats.add(c);
        }
        if (hasHelp) chipRow.addView(makeFilterChip("求助", "求助"));
        for (String cat : cats) chipRow.addView(makeFilterChip(cat, cat));
        scroll.addView(chipRow);
        filterContainer.addView(scroll);
    }

    public final void addTabChip(LinearLayout parent, String key, String name) {
        // The active chip gets white medium-weight text on a filled blue pill; the rest get grey
        // text on a white pill with a light outline.
        boolean active = key.equals(tabFilter);
        TextView tab = AppUtil.createTextView(this, name, 12.5f, active ? 0xFFFFFFFF : 0xFF45455B, false);
        if (active) tab.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tab.setGravity(Gravity.CENTER);
        tab.setBackground(active ? AppUtil.roundedDrawable(this, 0xFF0B84C0, 999) : AppUtil.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 999));
        tab.setPadding(AppUtil.dp(this, 13), 0, AppUtil.dp(this, 13), 0);
        tab.setClickable(true);
        // The chip's key is handed to FilterClickListener, which receives kind 0 for tab chips.
        tab.setOnClickListener(new FilterClickListener(0, this, key));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUtil.dp(this, 30));
        lp.rightMargin = AppUtil.dp(this, 8);
        parent.addView(tab, lp);
    }

    /**
     * Appends the count after a space only when it is positive: ("已发布", 3) gives "已发布 3", and 0 or
     * -1 gives the bare label.
     */
    public static String appendCount(String label, int count) {
        return count > 0 ? label + " " + count : label;
    }

    /**
     * Styled like a tab chip, but returns the view with its layout params already set instead of
     * adding it, so the caller decides where it goes.
     */
    public final TextView makeFilterChip(String key, String name) {
        final boolean active = key.equals(categoryFilter);
        TextView chip = AppUtil.createTextView(this, name, 12.5f,
                active ? 0xFFFFFFFF : 0xFF45455B, false);
        if (active) chip.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        chip.setGravity(Gravity.CENTER);
        chip.setBackground(active ? AppUtil.roundedDrawable(this, 0xFF0B84C0, 999) : AppUtil.strokedRoundDrawable(this, 0xFFFFFFFF, 0xFFE4E4EA, 999));
        chip.setPadding(AppUtil.dp(this, 13), 0, AppUtil.dp(this, 13), 0);
        chip.setClickable(true);
        // Category chips reach FilterClickListener with kind 2, unlike tab chips with kind 0.
        chip.setOnClickListener(new FilterClickListener(2, this, key));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUtil.dp(this, 30));
        lp.rightMargin = AppUtil.dp(this, 8);
        chip.setLayoutParams(lp);
        return chip;
    }

    /**
     * Builds a single category row from items. Each chip is tagged with its key, and a category is
     * added only when no chip already in the bar carries that tag, so the chips appear once each
     * in first-seen order.
     */
    public final void buildCategoryBar() {
        filterContainer.removeAllViews();
        LinearLayout bar = AppUtil.createHorizontalLayout(this);
        bar.setPadding(AppUtil.dp(this, 16), AppUtil.dp(this, 4), AppUtil.dp(this, 16), AppUtil.dp(this, 4));

        addCategoryChip(bar, "all", "全部品类");

        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String cat = item.optString("category", "");
                // An empty category becomes "其他" both here and in renderByCategory, so this chip
                // matches the items it was built from.
                if (cat.length() == 0) cat = "其他";
                boolean exists = false;
                // A linear scan over the chips added so far; it compares against every child, the
                // "all" chip included.
                for (int c = 0; c < bar.getChildCount(); c++) {
                    if (cat.equals(bar.getChildAt(c).getTag())) { exists = true; break; }
                }
                if (!exists) addCategoryChip(bar, cat, cat);
            }
        }

        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(bar);
        filterContainer.addView(hs);
    }

    public final void addCategoryChip(LinearLayout parent, String key, String name) {
        TextView btn = AppUtil.createTextView(this, name, 12f,
                key.equals(categoryFilter) ? 0xFF0B84C0 : 0xFF8A8A99, key.equals(categoryFilter));
        // The tag is the key that buildCategoryBar checks to avoid adding duplicate chips.
        btn.setTag(key);
        btn.setBackground(AppUtil.strokedRoundDrawable(this,
                key.equals(categoryFilter) ? 0xFFE8F5FD : 0xFFFFFFFF, key.equals(categoryFilter) ? 0xFF0FA7EA : 0xFFE4E4EA, 999));
        btn.setPadding(AppUtil.dp(this, 13), AppUtil.dp(this, 7), AppUtil.dp(this, 13), AppUtil.dp(this, 7));
        btn.setClickable(true);
        btn.setOnClickListener(new FilterClickListener(1, this, key));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = AppUtil.dp(this, 6);
        parent.addView(btn, lp);
    }

    public final void renderTabContent() {
        // The likes tab lists likedItems as compact cards; every other tab goes to the filtered
        // listing view.
        if ("likes".equals(tabFilter)) {
            listContainer.removeAllViews();
            ViewAnimations.postToGroup(this, listContainer);
            // A null or empty likes array shows the empty message instead of cards.
            if (likedItems == null || likedItems.length() == 0) {
                LinearLayout empty = makeEmptyView("还没点过喜欢", "看到喜欢的点个心，就会出现在这里");
                listContainer.addView(empty);
            } else {
                for (int i = 0; i < likedItems.length(); i++) {
                    JSONObject item = likedItems.optJSONObject(i);
                    if (item == null) continue;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.bottomMargin = AppUtil.dp(this, 10);
                    listContainer.addView(buildLikeCard(item), lp);
                }
            }
        } else {
            renderMineItems();
        }
    }

    public final void renderMineItems() {
        listContainer.removeAllViews();
        ViewAnimations.postToGroup(this, listContainer);
        int n = 0;
        // items is read without a null check; n counts only the cards that pass matchesFilter.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !matchesFilter(item)) continue;
            addItemCard(item);
            n++;
        }
        // The empty message depends on the tab: the closed tab explains expiry and rejection, any
        // other tab points to publishing.
        if (n == 0) {
            boolean isClosed = "closed".equals(tabFilter);
            String title = isClosed ? "还没有下架的商品" : "还没有发布";
            String desc = isClosed ? "到期自动下架、审核未通过的商品都会出现在这里；到期的点「重新上架」可以再挂 30 天"
                    : "回首页点右下角「+」发一件闲置";
            listContainer.addView(makeEmptyView(title, desc));
        } else {
            // The footer is added only when at least one card was shown, so an empty view never
            // gets a footer under it.
            updateFooter();
        }
    }

    /**
     * Lists items as compact cards filtered only by category, using the same "其他" mapping as
     * buildCategoryBar. A null items array skips the loop and shows the empty message.
     */
    public final void renderByCategory() {
        listContainer.removeAllViews();
        ViewAnimations.postToGroup(this, listContainer);
        int n = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String cat = item.optString("category", "");
            if (cat.length() == 0) cat = "其他";
            if ("all".equals(categoryFilter) || categoryFilter.equals(cat)) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = AppUtil.dp(this, 10);
                listContainer.addView(buildLikeCard(item), lp);
                n++;
            }
        }
        if (n == 0) {
            TextView empty = AppUtil.createTextView(this, "这个分类下还没有喜欢的商品", 13f, 0xFF8A8A99, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, AppUtil.dp(this, 50), 0, AppUtil.dp(this, 50));
            listContainer.addView(empty);
        }
    }

    public final void updateFooter() {
        if (listContainer == null) return;
        // The footer view is created once and reused on every rebuild.
        if (footerView == null) {
            footerView = AppUtil.createTextView(this, "", 12f, 0xFF8A8A99, false);
            footerView.setGravity(Gravity.CENTER);
            footerView.setPadding(0, AppUtil.dp(this, 14), 0, AppUtil.dp(this, 10));
        }
        // A View can have only one parent and addView throws if it is still attached, so the
        // footer is detached first; after removeAllViews it already has no parent.
        if (footerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) footerView.getParent()).removeView(footerView);
        }
        footerView.setText(hasMore ? "上滑看更多" : "没有更多了");
        // Added last, so it always ends up below the cards that are already in the list.
        listContainer.addView(footerView);
    }

    public final LinearLayout makeEmptyView(String title, String desc) {
        LinearLayout empty = AppUtil.createVerticalLayout(this);
        empty.setGravity(Gravity.CENTER);
        AppUtil.setPaddingDp(empty, this, 20, 96, 20, 40);
        // The title goes into the first, medium-weight line; the description line below it is
        // optional.
        TextView icon = AppUtil.createMediumTextView(this, title, 15f, 0xFF45455B);
        icon.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = AppUtil.dp(this, 8);
        empty.addView(icon, lp);
        // An empty description adds no second line; desc itself must be non-null here.
        if (desc.length() > 0) {
            TextView d = AppUtil.createTextView(this, desc, 12.5f, 0xFF8A8A99, false);
            d.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dl.topMargin = AppUtil.dp(this, 6);
            empty.addView(d, dl);
        }
        return empty;
    }

    // -- "我的发布"(mine) only --
    public final void addItemCard(final JSONObject item) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = AppUtil.dp(this, 10);
        // Items without an id get 0, which is then used for the placeholder colour and passed to
        // the click listeners.
        final int itemId = item.optInt("id", 0);

        // Whole-card tap; the action buttons added later handle their own clicks.
        LinearLayout card = AppUtil.createVerticalLayout(this);
        card.setClickable(true);
        // The whole card opens the item through kind 1; the action buttons below take their own
        // taps.
        card.setOnClickListener(new ItemCardClickListener(this, itemId, item, 1));
        card.setBackground(AppUtil.roundedDrawable(this, 0xFFFFFFFF, 16));
        card.setClipToOutline(true);
        card.setElevation(AppUtil.dp(this, 2));
        card.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        AppUtil.setPaddingDp(card, this, 11, 10, 11, 10);

        LinearLayout top = AppUtil.createHorizontalLayout(this);
        top.setGravity(Gravity.TOP);

        FrameLayout thumbFrame = new FrameLayout(this);
        // The placeholder background comes from avatarColors keyed by id, so each item keeps the
        // same colour on every rebuild.
        thumbFrame.setBackground(AppUtil.roundedDrawable(this, AppUtil.avatarColors(itemId)[0], 12));
        thumbFrame.setClipToOutline(true);
        thumbFrame.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        // Uses the first URL that getThumbUrl finds; an empty result shows a category emoji
        // instead of an image.
        String thumbUrl = getThumbUrl(item);
        if (thumbUrl.length() > 0) {
            ImageView thumbView = new ImageView(this);
            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbFrame.addView(thumbView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageLoader.getInstance().display(thumbView, AppUtil.resolveUrl(thumbUrl), 0xFFF2F7FB, 720, false, 180);
        } else {
            TextView emoji = AppUtil.createTextView(this, AppUtil.categoryEmoji(item.optString("category", ""), item.optString("type", "")), 40f, 0xFF45455B, false);
            emoji.setGravity(Gravity.CENTER);
            thumbFrame.addView(emoji, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        top.addView(thumbFrame, new LinearLayout.LayoutParams(AppUtil.dp(this, 84), AppUtil.dp(this, 84)));

        LinearLayout info = AppUtil.createVerticalLayout(this);
        // Zero width with weight 1 lets the text column take all the space left after the fixed
        // 84dp thumbnail.
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ip.leftMargin = AppUtil.dp(this, 10);
        top.addView(info, ip);

        // Title + status + inline views count on one row
        LinearLayout titleRow = AppUtil.createHorizontalLayout(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView itemTitle = AppUtil.createMediumTextView(this, item.optString("title", "未命名"), 17f, 0xFF45455B);
        itemTitle.setSingleLine(true);
        itemTitle.setEllipsize(TextUtils.TruncateAt.END);
        titleRow.addView(itemTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        final String status = item.optString("status", "");
        final boolean isRejected = "rejected".equals(status);
        // Rejected items count as off-shelf along with closed ones; this flag drives the hint, the
        // toggle label and the delete button.
        final boolean isOffShelf = "closed".equals(status) || isRejected;
        // Checked in order: approved, pending, rejected, then closed with offline_reason
        // "expired". Every other status, including missing, falls to the generic off-shelf label.
        String statusName = "approved".equals(status) ? "在架" : ("pending".equals(status) ? "审核中" : (isRejected ? "未通过" : ("closed".equals(status) && "expired".equals(item.optString("offline_reason", ""))) ? "自动下架" : "已下架"));
        // Colours follow the status: grey for closed, amber for pending, red for rejected, and
        // green for every other status.
        int statusFg = "closed".equals(status) ? 0xFF8A8A99 : ("pending".equals(status) ? 0xFFC9821F : (isRejected ? 0xFFFF3B30 : 0xFF1D9E75));
        int statusBg = "closed".equals(status) ? 0xFFF2F7FB : ("pending".equals(status) ? 0xFFE8F5FD : (isRejected ? 0xFFFDECEC : 0xFFE9F7F1));
        // The reason is added to info before the title row, so it shows above the title.
        if (isRejected) {
            // Rejected items show the reason in red above the title row.
            String reason = ProductTextFormatter.formatRejectReason(item);
            // The re-list hint is appended only when the formatter returned text, so an empty
            // reason adds no view at all.
            if (reason.length() > 0) reason = reason + "，改完可以重新上架";
            if (reason.length() > 0) {
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rp.topMargin = AppUtil.dp(this, 3);
                TextView reasonTop = AppUtil.createTextView(this, reason, 11.5f, 0xFFFF3B30, false);
                reasonTop.setSingleLine(true);
                reasonTop.setEllipsize(TextUtils.TruncateAt.END);
                info.addView(reasonTop, rp);
            }
        }
        TextView statusBadge = AppUtil.createTextView(this, statusName, 10.5f, statusFg, true);
        statusBadge.setBackground(AppUtil.roundedDrawable(this, statusBg, 4));
        statusBadge.setPadding(AppUtil.dp(this, 6), AppUtil.dp(this, 2), AppUtil.dp(this, 6), AppUtil.dp(this, 2));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.leftMargin = AppUtil.dp(this, 6);
        titleRow.addView(statusBadge, sp);

        // Views count inline with title — no grey background
        TextView vc = AppUtil.createTextView(this, item.optInt("view_count", item.optInt("views", 0)) + " 浏览", 13f, 0xFF8A8A99, false);
        vc.setSingleLine(true);
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vp.leftMargin = AppUtil.dp(this, 8);
        titleRow.addView(vc, vp);

        info.addView(titleRow);

        // Off-shelf hint: when it was taken down, and whether by expiry or by hand.
        if ("mine".equals(mode) && isOffShelf) {
            String offline = ProductTextFormatter.formatOfflineStatus(item);
            String hint;
            // With no formatted offline text there is no hint; otherwise a second line tells
            // expiry apart from a manual take-down.
            if (offline.length() == 0) {
                hint = "";
            } else if ("expired".equals(item.optString("offline_reason", ""))) {
                hint = offline + "\n已到期，可重新上架";
            } else {
                hint = offline + "\n你手动下架";
            }
            if (hint.length() > 0) {
                // Expired items use amber for the hint and manual take-downs use grey, matching
                // the reason chosen above.
                TextView hintView = AppUtil.createTextView(this, hint, 11f, "expired".equals(item.optString("offline_reason", "")) ? 0xFFC9821F : 0xFF8A8A99, false);
                hintView.setLineSpacing(AppUtil.dp(this, 3), 1.0f);
                LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                hp.topMargin = AppUtil.dp(this, 4);
                info.addView(hintView, hp);
            }
        }

        // Meta row: price · time
        LinearLayout meta = AppUtil.createHorizontalLayout(this);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mp.topMargin = AppUtil.dp(this, 5);
        meta.setLayoutParams(mp);

        TextView priceText = AppUtil.createTextView(this, ProductTextFormatter.formatPrice(item), 13.5f, getTypeColor(item), true);
        meta.addView(priceText);

        StringBuilder sub = new StringBuilder();
        String timeText = item.optString("time_text", "");
        // The separator goes before the time because it follows the price on the same row; without
        // a time the text view is empty.
        if (timeText.length() > 0) { sub.append(" · "); sub.append(timeText); }
        TextView subText = AppUtil.createTextView(this, sub.toString(), 11f, 0xFF8A8A99, false);
        subText.setSingleLine(true);
        subText.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(subText);

        info.addView(meta);
        card.addView(top);

        // Action row
        LinearLayout actionRow = AppUtil.createHorizontalLayout(this);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams arp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        arp.topMargin = AppUtil.dp(this, 8);
        card.addView(actionRow, arp);

        // A closed item gets a re-list button instead of the toggle; rejected and on-shelf items
        // get the toggle, labelled to put it back on or take it off.
        if ("closed".equals(status)) {
            TextView repost = makeActionButton("重新上架", 0xFFFFFFFF, 0xFF0B84C0, 0xFF0B84C0);
            repost.setOnClickListener(new ItemActionClickAdapter(this, item, 0));
            actionRow.addView(repost, createWeightParams(0, 4));
        }
        if (!"closed".equals(status)) {
            TextView toggle = makeActionButton(isOffShelf ? "上架" : "下架",
                    isOffShelf ? 0xFF0B84C0 : 0xFF8A8A99,
                    isOffShelf ? 0xFFF2F7FB : 0xFFFFFFFF,
                    isOffShelf ? 0xFFE3F3F1 : 0xFFE4E4EA);
            // The toggle is passed into its own listener along with the item, so the handler can
            // reach the button it came from.
            toggle.setOnClickListener(new ItemActionClickAdapter(this, item, toggle, 1));
            actionRow.addView(toggle, createWeightParams(0, 4));
        }
        TextView edit = makeActionButton("编辑", 0xFF0B84C0, 0xFFE8F5FD, 0xFFCBE6F7);
        edit.setOnClickListener(new ItemCardClickListener(this, itemId, item, 0));
        // Margins leave 4dp between neighbours: with a delete button the edit button has 4dp on
        // both sides, and without one it has 4dp on the left only.
        actionRow.addView(edit, createWeightParams(4, isOffShelf ? 4 : 0));
        // Delete is offered only for closed or rejected items, never while an item is on the
        // shelf.
        if (isOffShelf) {
            TextView del = makeActionButton("删除", 0xFFFF3B30, 0xFFFFF1F1, 0xFFF3C7C7);
            del.setOnClickListener(new ItemActionClickAdapter(this, item, 2));
            actionRow.addView(del, createWeightParams(4, 0));
        }
        listContainer.addView(card, lp);
    }

    /**
     * Tries thumb_webp, then thumb, then the first entry of an images array, then the images field
     * read as a string, then image. It returns an empty string when none of them has a value.
     */
    public static String getThumbUrl(JSONObject item) {
        String webp = item.optString("thumb_webp", "");
        if (webp.length() > 0) return webp;
        String thumb = item.optString("thumb", "");
        if (thumb.length() > 0) return thumb;
        try {
            // optJSONArray gives null when images is missing or is not an array, so that case
            // falls through to the string form below.
            JSONArray arr = item.optJSONArray("images");
            if (arr != null && arr.length() > 0) {
                String first = arr.optString(0, "");
                if (first != null && first.length() > 0) return first;
            }
        } catch (Exception ignored) {}
        // A string starting with "[" is parsed as a JSON array and its first entry returned; a
        // parse failure or an empty array falls through to image. Any other non-empty string is
        // used directly as the URL.
        String raw = item.optString("images", "");
        if (raw.startsWith("[")) {
            try {
                JSONArray arr = new JSONArray(raw);
                if (arr.length() > 0) return arr.optString(0, "");
            } catch (Exception ignored) {}
        } else if (raw.length() > 0) {
            return raw;
        }
        return item.optString("image", "");
    }

    public static int getTypeColor(JSONObject item) {
        // Help items are blue, free items green, and every other type, including missing, uses the
        // orange-red price colour.
        if ("help".equals(item.optString("type"))) return 0xFF0FA7EA;
        if ("free".equals(item.optString("type"))) return 0xFF1D9E75;
        return 0xFFD9552F;
    }

    public final TextView makeActionButton(String label, int fg, int bg, int border) {
        TextView btn = AppUtil.createTextView(this, label, 13.5f, fg, true);
        btn.setGravity(Gravity.CENTER);
        // A border of 0 gives a plain filled pill; any other value draws that colour as an
        // outline.
        btn.setBackground(border == 0 ? AppUtil.roundedDrawable(this, bg, 999) : AppUtil.strokedRoundDrawable(this, bg, border, 999));
        btn.setPadding(0, AppUtil.dp(this, 9), 0, AppUtil.dp(this, 9));
        btn.setClickable(true);
        return btn;
    }

    public final LinearLayout.LayoutParams createWeightParams(int leftDp, int rightDp) {
        // Zero width with weight 1 makes every button in the row an equal share of its width after
        // margins.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = AppUtil.dp(this, leftDp);
        lp.rightMargin = AppUtil.dp(this, rightDp);
        return lp;
    }

    // -- "我喜欢"(likes tab / likes mode) only --
    // Compact row card: square thumbnail + title/community/price + trailing actions.
    public final LinearLayout buildLikeCard(final JSONObject item) {
        final int itemId = item.optInt("id", 0);
        LinearLayout card = AppUtil.createHorizontalLayout(this);
        card.setBackground(AppUtil.roundedDrawable(this, 0xFFFFFFFF, 22));
        card.setClipToOutline(true);
        card.setClickable(true);
        AppUtil.setPaddingDp(card, this, 14, 10, 14, 10);

        // Thumbnail, or a category emoji when there is no image
        FrameLayout thumbFrame = new FrameLayout(this);
        thumbFrame.setBackground(AppUtil.roundedDrawable(this, AppUtil.avatarColors(itemId)[0], 10));
        thumbFrame.setClipToOutline(true);
        thumbFrame.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        String thumbUrl = getThumbUrl(item);
        if (thumbUrl.length() > 0) {
            ImageView img = new ImageView(this);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbFrame.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageLoader.getInstance().display(img, AppUtil.resolveUrl(thumbUrl), 0xFFF2F7FB, 720, false, 180);
        } else {
            TextView emoji = AppUtil.createTextView(this, AppUtil.categoryEmoji(item.optString("category", ""), item.optString("type", "")), 24f, 0xFF45455B, false);
            emoji.setGravity(Gravity.CENTER);
            thumbFrame.addView(emoji, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(AppUtil.dp(this, 56), AppUtil.dp(this, 56));
        card.addView(thumbFrame, tp);

        LinearLayout info = AppUtil.createVerticalLayout(this);

        TextView title = AppUtil.createTextView(this, item.optString("title", "未命名"), 14f, 0xFF45455B, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title);

        LinearLayout meta = AppUtil.createHorizontalLayout(this);
        meta.setPadding(0, AppUtil.dp(this, 4), 0, 0);
        TextView price = AppUtil.createTextView(this, ProductTextFormatter.formatPrice(item), 13f, getTypeColor(item), true);
        meta.addView(price);
        StringBuilder sub = new StringBuilder();
        String community = item.optString("community", "");
        if (community.length() > 0) sub.append(community);
        String timeText = item.optString("time_text", "");
        // Community and time are joined with " · " only when both exist; if neither exists the sub
        // line is left out entirely.
        if (timeText.length() > 0) { if (sub.length() > 0) sub.append(" · "); sub.append(timeText); }
        String subText = sub.toString();
        if (subText.length() > 0) {
            TextView sub_view = AppUtil.createTextView(this, subText, 11f, 0xFF8A8A99, false);
            sub_view.setSingleLine(true);
            sub_view.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            sp.leftMargin = AppUtil.dp(this, 6);
            meta.addView(sub_view, sp);
        }
        info.addView(meta);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ip.leftMargin = AppUtil.dp(this, 10);
        ip.rightMargin = AppUtil.dp(this, 6);
        card.addView(info, ip);

        if ("mine".equals(mode)) {
            String likeStatus = item.optString("status", "");
            // Here approved and pending count as on the shelf, and every other status counts as
            // off it.
            boolean likeOnShelf = "approved".equals(likeStatus) || "pending".equals(likeStatus);
            // "上架"/"下架" status badge
            TextView statusBadge = AppUtil.createTextView(this, likeOnShelf ? "已上架" : "已下架", 11.5f,
                    likeOnShelf ? 0xFF1D9E75 : 0xFFFF3B30, true);
            statusBadge.setBackground(AppUtil.strokedRoundDrawable(this, likeOnShelf ? 0xFFE9F7F1 : 0xFFFDECEC,
                    likeOnShelf ? 0xFF1D9E75 : 0xFFFF3B30, 999));
            statusBadge.setPadding(AppUtil.dp(this, 12), 0, AppUtil.dp(this, 12), 0);
            statusBadge.setGravity(Gravity.CENTER);
            statusBadge.setMinHeight(AppUtil.dp(this, 34));
            statusBadge.setClickable(true);
            // The badge passes itself to its listener, as the toggle button does in addItemCard,
            // using kind 3.
            statusBadge.setOnClickListener(new ItemActionClickAdapter(this, item, statusBadge, 3));

            // Edit button
            TextView editBtn = AppUtil.createTextView(this, "编辑", 11.5f, 0xFF0FA7EA, true);
            editBtn.setBackground(AppUtil.strokedRoundDrawable(this, 0xFFE8F5FD, 0xFFE4E4EA, 999));
            editBtn.setPadding(AppUtil.dp(this, 12), 0, AppUtil.dp(this, 12), 0);
            editBtn.setGravity(Gravity.CENTER);
            editBtn.setMinHeight(AppUtil.dp(this, 34));
            editBtn.setClickable(true);
            editBtn.setOnClickListener(new ItemActionClickAdapter(this, item, 4));
            LinearLayout.LayoutParams editLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            editLp.rightMargin = AppUtil.dp(this, 6);
            // Edit and the optional delete are added first and the status badge last, so the
            // status always sits at the card's trailing end.
            card.addView(editBtn, editLp);

            // Delete button
            if (!likeOnShelf) {
                TextView delBtn = AppUtil.createTextView(this, "删除", 11.5f, 0xFFFF3B30, true);
                delBtn.setBackground(AppUtil.strokedRoundDrawable(this, 0xFFFDECEC, 0xFFFF3B30, 999));
                delBtn.setPadding(AppUtil.dp(this, 12), 0, AppUtil.dp(this, 12), 0);
                delBtn.setGravity(Gravity.CENTER);
                delBtn.setMinHeight(AppUtil.dp(this, 34));
                delBtn.setClickable(true);
                delBtn.setOnClickListener(new ItemActionClickAdapter(this, item, 5));
                LinearLayout.LayoutParams delLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                delLp.rightMargin = AppUtil.dp(this, 6);
                card.addView(delBtn, delLp);
            }

            card.addView(statusBadge);
        } else {
            // Heart button: tap to unfavorite
            View heart = AppUtil.createIconView(this, R.drawable.ic_w_heart, 0xFF0FA7EA);
            heart.setBackground(AppUtil.roundedDrawable(this, 0xFFE8F5FD, 999));
            heart.setPadding(AppUtil.dp(this, 8), AppUtil.dp(this, 8), AppUtil.dp(this, 8), AppUtil.dp(this, 8));
            heart.setClickable(true);
            heart.setContentDescription("取消喜欢");
            // Tapping the heart goes through kind 6, separate from the card tap.
            heart.setOnClickListener(new ItemActionClickAdapter(this, item, 6));
            card.addView(heart, new LinearLayout.LayoutParams(AppUtil.dp(this, 36), AppUtil.dp(this, 36)));
        }

        // The card tap is set last; the clickable buttons inside take their own touches, so only
        // taps elsewhere on the card reach this listener.
        card.setOnClickListener(new ItemActionClickAdapter(this, item, 7));
        return card;
    }

    /**
     * Asks whether to take an item off the shelf or put it back on, then applies the new status.
     */
    public static void confirmToggle(final FavoritesActivity activity, final JSONObject item) {
        // Items without a valid id return without any message; confirmDelete shows a toast in the
        // same case.
        final int id = item.optInt("id", 0);
        if (id <= 0) return;
        String status = item.optString("status", "");
        final boolean isOn = "approved".equals(status) || "pending".equals(status);
        // Taking an item off sets it to closed, while putting it back sets it to pending rather
        // than approved.
        final String newStatus = isOn ? "closed" : "pending";
        String offDate = ProductTextFormatter.formatMonthDay(item.optString("offline_at", ""));
        boolean auto = "expired".equals(item.optString("offline_reason", ""));
        StringBuilder msg = new StringBuilder();
        // The expiry note is added only for items that went off shelf by expiry; the offline date
        // in brackets appears only when formatMonthDay returns text.
        if (auto) {
            msg.append("这件是超 30 天自动下架");
            if (offDate.length() != 0) msg.append("（").append(offDate).append("）");
            msg.append("，接着挂就重新计 30 天。\n");
        }
        msg.append("下架期间没有修改过，重新上架无需审核；改过内容则需要重新审核。");
        // The built message is used only when putting an item back; taking one off shows a fixed
        // message instead.
        new AlertDialog.Builder(activity)
                .setTitle(isOn ? "下架这件闲置？" : "重新上架？")
                .setMessage(isOn ? "下架后不再在首页和小区里展示，随时可以再上架。" : msg.toString())
                .setNegativeButton("取消", null)
                .setPositiveButton(isOn ? "下架" : "上架", new FavoriteRemoveListener(id, activity, newStatus))
                .show();
    }

    // Asks for confirmation before deleting an item.
    public static void confirmDelete(final FavoritesActivity activity, final JSONObject item) {
        final int id = item.optInt("id", 0);
        // An id of 0 or below cannot be deleted, so the user is told to refresh and no dialog
        // opens.
        if (id <= 0) {
            AppUtil.showToast(activity, "商品编号丢失，刷新后再试");
            return;
        }
        // The haptic pulse fires before the dialog opens, as a warning before a step that cannot
        // be undone.
        AppUtil.performHaptic(activity.getWindow().getDecorView(), 2);
        new AlertDialog.Builder(activity)
                .setTitle("删除这件商品？")
                .setMessage("删除后不可恢复，图片也会一起删掉。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new FavoritesDialogClickListener(activity, id, 1))
                .show();
    }
}
