/*
 * Drives the search and filter screens under Robolectric against the stub backend: each test seeds
 * posts through FeedJobsTest.seed or the api() client, signs in, builds the activity, then sets
 * text, clicks and waits on the activity's public fields (searching, loading, offset, statusView)
 * until background work has settled. Search tests check matches, the running total, the history
 * saved in shared preferences, the price chip's sort order, paging on scroll and the pager intent
 * a result opens. Filter tests check the live count label and the extras handed back when the
 * screen finishes. The helpers find buttons by the mode of their click listener, not by label.
 */
package com.almevan.app;

import static com.almevan.app.FeedJobsTest.ME;
import static com.almevan.app.FeedJobsTest.NEIGHBOURS;
import static com.almevan.app.FeedJobsTest.seed;
import static com.almevan.app.PublishJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;

import backend.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the search screen (SearchActivity) and the filter screen (FilterActivity). */
@RunWith(RobolectricTestRunner.class)
public class SearchFilterTest extends AppTestSupport {

    // ---- SearchActivity ----

    @Test
    public void searchShowsTheMatchesTheTotalAndRemembersTheWord() throws Exception {
        // Two of the three titles contain the keyword, so the total before searching is 3 and
        // after searching it is 2.
        seed(NEIGHBOURS[0], "sale", "九成新电饭煲", 50);
        seed(NEIGHBOURS[0], "sale", "电饭煲内胆", 20);
        seed(NEIGHBOURS[0], "sale", "儿童自行车", 120);
        signIn(ME);
        SearchActivity search = openSearch();
        // Before any search the screen shows the total of everything and an empty history.
        waitUntil("the total", () -> "共 3 件".contentEquals(search.resultCount.getText()));
        assertTrue(screenText(search).contains("还没有搜索记录"));

        search.searchInput.setText("电饭煲");
        tapSearchButton(search);
        // searching is the activity's in-flight flag; the results are read only once it is false
        // again.
        waitUntil("the results", () -> !search.searching);
        String results = textOf(search.resultList);
        assertTrue(results.contains("九成新电饭煲"));
        assertTrue(results.contains("电饭煲内胆"));
        assertFalse(results.contains("儿童自行车"));
        assertEquals("共 2 件", search.resultSubtitle.getText().toString());
        // History is kept as a JSON array string under almevan_search_history in the
        // almevan_native preferences, so one search stores exactly one entry.
        assertEquals("[\"电饭煲\"]", app().getSharedPreferences("almevan_native", 0).getString("almevan_search_history", ""));
    }

    @Test
    public void emptyOrUnmatchedSearchSaysSo() throws Exception {
        seed(NEIGHBOURS[0], "sale", "九成新电饭煲", 50);
        signIn(ME);
        SearchActivity search = openSearch();
        // With an empty input the button only raises a prompt toast and the result section stays
        // hidden.
        tapSearchButton(search);
        PublishJobsTest.waitAdvancing("the prompt", () -> "请输入关键词".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, search.resultSection.getVisibility());

        // A word no seeded title contains gives the no-result header and a hint card instead of
        // results.
        search.searchInput.setText("冰箱");
        tapSearchButton(search);
        waitUntil("the answer", () -> !search.searching);
        assertEquals("没有找到相关商品", search.resultHeader.getText().toString());
        assertTrue(textOf(search.resultList).contains("换个关键词试试"));

        // A keyboard's Enter key searches once, though it sends a down and an up event.
        int searches = StubServer.requests("/api/posts").size();
        // The down event is waited out before the up event is sent, so a second search from the up
        // event would be counted below.
        search.searchInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil("the answer", () -> !search.searching);
        search.searchInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitUntil("the answer", () -> !search.searching);
        assertEquals(searches + 1, StubServer.requests("/api/posts").size());
    }

    @Test
    public void priceChipSortsUpThenDown() throws Exception {
        // Prices 90, 10 and 40 are seeded out of order, so neither sort direction can pass by
        // insertion order alone.
        seed(NEIGHBOURS[0], "sale", "台灯 贵", 90);
        seed(NEIGHBOURS[0], "sale", "台灯 便宜", 10);
        seed(NEIGHBOURS[0], "sale", "台灯 中等", 40);
        signIn(ME);
        SearchActivity search = searched("台灯");

        // The first tap sorts cheapest first and relabels the chip with an up arrow; the second
        // tap, on that new label, reverses the order.
        click(search, "价格");
        waitUntil("the cheap-first order", () -> !search.searching && inOrder(search, "台灯 便宜", "台灯 中等", "台灯 贵"));
        assertTrue(screenText(search).contains("价格 ↑"));
        click(search, "价格 ↑");
        waitUntil("the dear-first order", () -> !search.searching && inOrder(search, "台灯 贵", "台灯 中等", "台灯 便宜"));
        assertTrue(screenText(search).contains("价格 ↓"));
    }

    @Test
    public void historyChipSearchesAgainAndClearingEmptiesIt() throws Exception {
        seed(NEIGHBOURS[0], "sale", "瑜伽垫", 25);
        signIn(ME);
        // searched waits for the first page, so the history already holds 瑜伽 at this point.
        SearchActivity search = searched("瑜伽");

        // The clear-input button brings the history back.
        tapClearInput(search);
        assertEquals("", search.searchInput.getText().toString());
        assertEquals(View.VISIBLE, search.historySection.getVisibility());
        assertEquals(View.GONE, search.resultSection.getVisibility());

        // A history chip fills the input and searches again by itself, with no tap on the search
        // button.
        click(search, "瑜伽");
        assertEquals("瑜伽", search.searchInput.getText().toString());
        waitUntil("the results again", () -> !search.searching && textOf(search.resultList).contains("瑜伽垫"));

        tapClearInput(search);
        // With the history cleared, the history list falls back to its empty-state text.
        click(search, "清空");
        assertEquals("搜索历史已清空", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertTrue(textOf(search.historyList).contains("还没有搜索记录"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOfResults() throws Exception {
        // 4 neighbours each post 8 titles starting 书架, giving 32 matches; the subtitle counts the
        // loaded items, 30 after page 1 and 32 after page 2.
        for (int u = 0; u < 4; u++) {
            verifiedUser(NEIGHBOURS[u], 1);
            for (int i = 0; i < 8; i++) {
                api().post("/api/posts", new JSONObject().put("type", "sale").put("title", "书架" + u + i).put("price", 10 + i));
            }
        }
        signIn(ME);
        SearchActivity search = searched("书架");
        assertEquals("共 30 件", search.resultSubtitle.getText().toString());

        ScrollView scroll = search.scrollView;
        // scrollTo can only reach the end once the list is laid out taller than the scroll view,
        // so layout is awaited first.
        waitUntil("the laid-out results", () -> search.resultList.getHeight() > scroll.getHeight());
        // Scrolling to the list's full height reaches its end, which should start the next page.
        scroll.scrollTo(0, search.resultList.getHeight());
        waitUntil("page 2", () -> !search.loading && "共 32 件".contentEquals(search.resultSubtitle.getText()));
        assertEquals(2, search.page);
        assertEquals(32, search.items.size());
        // With all 32 matches loaded, noMoreResults is set and the footer shows the end-of-list
        // text.
        assertTrue(search.noMoreResults);
        assertEquals("没有更多了", search.footerView.getText().toString());
    }

    @Test
    public void tappingAResultOpensThePagerAtIt() throws Exception {
        seed(NEIGHBOURS[0], "sale", "木质书桌", 150);
        // seed returns the new post's id, kept to check where the pager opens.
        int chair = seed(NEIGHBOURS[0], "sale", "木质椅子", 70);
        signIn(ME);
        SearchActivity search = searched("木质");
        drainStarted(search);
        click(search, "木质椅子");
        Intent pager = shadowOf(search).getNextStartedActivity();
        assertEquals(PostFeedActivity.class.getName(), pager.getComponent().getClassName());
        // The pager receives every result's id plus an index into them; both matches are passed
        // and ids[index] must be the tapped post.
        int[] ids = pager.getIntArrayExtra("ids");
        assertEquals(2, ids.length);
        assertEquals(chair, ids[pager.getIntExtra("index", -1)]);
    }

    // ---- FilterActivity ----

    @Test
    public void filterCountsMatchesLiveAndHandsTheChoiceBack() throws Exception {
        // Prices 300, 100, 0 and 80, with only the last post carrying a condition level; the
        // counts below follow from these four.
        seed(NEIGHBOURS[0], "sale", "旧沙发", 300);
        seed(NEIGHBOURS[0], "sale", "旧茶几", 100);
        seed(NEIGHBOURS[0], "free", "旧花盆", 0);
        api().post("/api/posts", new JSONObject().put("type", "sale").put("title", "旧衣柜").put("price", 80).put("condition_level", "几乎全新"));
        signIn(ME);
        // Opened with no extras, so nothing is picked and the count covers all 4 posts.
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, new Intent(app(), FilterActivity.class)).setup().get();
        waitUntil("the conditions and the count", () -> screenText(filter).contains("几乎全新")
                && "查看 4 件".contentEquals(filter.statusView.getText()));
        // 有价格, 100 元内 and a condition each narrow the count: 3, then 2, then 1.
        click(filter, "有价格");
        // 有价格 drops the free post (4 to 3), 100 元内 drops the 300 sofa (100 and 80 remain, 2), and
        // 几乎全新 keeps only the wardrobe (1).
        waitUntil("the priced count", () -> "查看 3 件".contentEquals(filter.statusView.getText()));
        click(filter, "100 元内");
        waitUntil("the count within 100", () -> "查看 2 件".contentEquals(filter.statusView.getText()));
        click(filter, "几乎全新");
        waitUntil("the nearly-new count", () -> "查看 1 件".contentEquals(filter.statusView.getText()));
        click(filter, "重置");

        // After the reset, 0 元 counts only the free post.
        click(filter, "0 元");
        waitUntil("the free count", () -> "查看 1 件".contentEquals(filter.statusView.getText()));
        click(filter, "几乎全新");
        click(filter, "价格从低到高");
        // The count after adding a condition and a sort is not pinned; only the label's prefix is
        // waited for.
        waitUntil("the count after the picks", () -> filter.statusView.getText().toString().startsWith("查看 "));

        // Tapping the 查看 button finishes with RESULT_OK and the picks as string extras: free comes
        // back as "1", and the unpicked price cap as an empty string.
        click(filter, "查看 ");
        assertTrue(filter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        Intent chosen = shadowOf(filter).getResultIntent();
        assertEquals("1", chosen.getStringExtra("free"));
        assertEquals("几乎全新", chosen.getStringExtra("condition"));
        assertEquals("", chosen.getStringExtra("price_max"));
        assertEquals("price_asc", chosen.getStringExtra("sort"));
    }

    @Test
    public void resetClearsThePicksAndBackHandsNothingBack() throws Exception {
        seed(NEIGHBOURS[0], "sale", "旧书桌", 80);
        seed(NEIGHBOURS[0], "free", "旧衣架", 0);
        signIn(ME);
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class,
                new Intent(app(), FilterActivity.class).putExtra("free", "1").putExtra("sort", "price_desc")).setup().get();
        waitUntil("the free count", () -> "查看 1 件".contentEquals(filter.statusView.getText()));

        click(filter, "重置");
        waitUntil("the full count", () -> "查看 2 件".contentEquals(filter.statusView.getText()));
        // Reset leaves empty strings in the selections map for the cleared keys.
        assertEquals("", filter.selections.get("free"));
        assertEquals("", filter.selections.get("sort"));

        // The back control is the FilterClickListener2 with mode 2; leaving through it gives
        // RESULT_CANCELED.
        tap(find(filter.getWindow().getDecorView(), v -> shadowOf(v).getOnClickListener() instanceof FilterClickListener2
                && ((FilterClickListener2) shadowOf(v).getOnClickListener()).mode == 2));
        assertTrue(filter.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).getResultCode());
    }

    // ---- helpers ----

    static SearchActivity openSearch() {
        // setup() takes the activity through create, start and resume, so its views are live when
        // returned.
        return Robolectric.buildActivity(SearchActivity.class, new Intent(app(), SearchActivity.class)).setup().get();
    }

    /** Opens the search screen, types the word, taps 搜索 and waits for the first page. */
    static SearchActivity searched(String word) {
        SearchActivity search = openSearch();
        search.searchInput.setText(word);
        tapSearchButton(search);
        // The offset check waits for the first page to have arrived, not only for the in-flight
        // flag to be clear.
        waitUntil("the results for " + word, () -> !search.searching && search.offset > 0);
        return search;
    }

    static void tapClearInput(SearchActivity search) {
        // Mode 1 of SearchClickListener is the clear-input control, as the emptied input in the
        // history test shows.
        tap(find(search.getWindow().getDecorView(), v -> shadowOf(v).getOnClickListener() instanceof SearchClickListener
                && ((SearchClickListener) shadowOf(v).getOnClickListener()).mode == 1));
    }

    /** The 搜索 button beside the input (the page title says 搜索 too). */
    static void tapSearchButton(SearchActivity search) {
        // Mode 2 of SearchClickListener is the search button.
        tap(find(search.getWindow().getDecorView(), v -> shadowOf(v).getOnClickListener() instanceof SearchClickListener
                && ((SearchClickListener) shadowOf(v).getOnClickListener()).mode == 2));
    }

    /** Whether the result cards show the titles in this order. */
    static boolean inOrder(SearchActivity search, String... titles) {
        String text = textOf(search.resultList);
        // at starts at -1 so the first title may sit at index 0; each later title must be found
        // strictly after the previous one.
        int at = -1;
        for (String t : titles) {
            int i = text.indexOf(t);
            // A missing title gives -1, which is never above at, so it fails too. Example: text "A
            // C B" with titles A, B, C finds A at 0 and B at 4, then C at 2, which is not above 4,
            // so false.
            if (i <= at) return false;
            at = i;
        }
        return true;
    }
}
