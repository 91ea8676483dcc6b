/*
 * Robolectric tests for the 我的闲置 and 我喜欢的 modes of FavoritesActivity and for HistoryActivity, run
 * against the backend reached through api(). Each test first builds server state: it signs in test
 * users with verifiedUser and posts, closes, likes or views items over the API. It then opens the
 * screen with an Intent carrying mode and tab extras and waits until loading clears. Next it taps
 * views found by their text or content description. Finally it checks both the rendered text and
 * what the server reports afterwards. The helpers at the end post items, read a post's status, and
 * locate views, failing with the screen's text when nothing matches.
 */
package com.almevan.app;

import static com.almevan.app.PublishJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs of 我的闲置 / 我喜欢的 (FavoritesActivity) and of 浏览足迹 (HistoryActivity): the tabs and
 * filters, opening and editing an item, taking it down, relisting, deleting, unliking, the rules,
 * and the browsing history with its clearing.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends AppTestSupport {

    /**
     * Phone numbers of the two test accounts. ME owns the items in myItems, and NEIGHBOUR posts
     * the items that ME only likes or views.
     */
    static final String ME = "13800000001";
    static final String NEIGHBOUR = "13800000002";

    /**
     * Ids returned by post() in myItems, kept so assertions can compare intent extras and server
     * statuses against them.
     */
    private int cooker, racket, bike;

    /** Three items of mine: a cooker and a racket on sale, a bike taken down by hand. */
    private void myItems() throws Exception {
        // Signing in as ME first makes the three posts below ME's own.
        verifiedUser(ME, 1);
        cooker = post("九成新电饭煲", "家用电器", 50);
        racket = post("羽毛球拍一对", "运动户外", 60);
        bike = post("儿童自行车", "运动户外", 120);
        // Closing the bike through the status endpoint leaves two items on sale and one closed,
        // which gives the tab labels 已发布 2 and 已下架 1 that the tests expect.
        api().post("/api/posts/" + bike + "/status", new JSONObject().put("status", "closed"));
    }

    @Test
    public void myPostsShowTabsWithCountsAndFilterByCategory() throws Exception {
        myItems();
        FavoritesActivity mine = openMine("published");
        assertTrue(shows(mine, "已发布 2") && shows(mine, "已下架 1"));
        assertTrue(inList(mine, "羽毛球拍一对") && inList(mine, "九成新电饭煲"));
        assertFalse(inList(mine, "儿童自行车"));

        // The category chip narrows the published list to the racket, the only 运动户外 item still on
        // sale.
        tapIn(mine.filterContainer, "运动户外");
        assertTrue(inList(mine, "羽毛球拍一对"));
        assertFalse(inList(mine, "九成新电饭煲"));

        // The 已下架 1 label in the same filter row switches tabs. A closed card shows the manual
        // take-down note and a relist button.
        tapIn(mine.filterContainer, "已下架 1");
        assertTrue(inList(mine, "儿童自行车") && inList(mine, "你手动下架") && inList(mine, "重新上架"));
        assertFalse(inList(mine, "羽毛球拍一对"));
    }

    @Test
    public void cardOpensTheItemAndEditOpensTheForm() throws Exception {
        myItems();
        FavoritesActivity mine = openMine("published");
        // Clears intents started while opening, so the next getNextStartedActivity reads the one
        // the card tap starts.
        drainStarted(mine);
        tapIn(mine.listContainer, "九成新电饭煲");
        Intent open = shadowOf(mine).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(cooker, open.getIntExtra("id", 0));

        // The edit_id check shows this 编辑 button belongs to the racket's card. The edit intent
        // carries the post's id and its sale type.
        tapIn(mine.listContainer, "编辑");
        Intent edit = shadowOf(mine).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(racket, edit.getIntExtra("edit_id", 0));
        assertEquals("sale", edit.getStringExtra("type"));
    }

    @Test
    public void takingAnItemDownMovesItToClosed() throws Exception {
        myItems();
        FavoritesActivity mine = openMine("published");
        tapIn(mine.listContainer, "下架");
        AlertDialog confirm = latestAlert();
        assertTrue(textOf(confirm.getWindow().getDecorView()).contains("下架这件闲置？"));
        tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        // The wait covers three things: the toast, the reload finishing, and the closed count
        // rising from 1 to 2 (bike plus racket).
        waitUntil("the reloaded list", () -> "已下架".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
                && !mine.loading && shows(mine, "已下架 2"));
        assertFalse(inList(mine, "羽毛球拍一对"));
        // The server must agree with the screen, not only the list.
        assertEquals("closed", status(racket));
    }

    @Test
    public void closedItemIsRelistedForThirtyDays() throws Exception {
        myItems();
        FavoritesActivity mine = openMine("closed");
        tapIn(mine.listContainer, "重新上架");
        AlertDialog confirm = latestAlert();
        assertTrue(textOf(confirm.getWindow().getDecorView()).contains("确认重新上架？"));
        tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        // Relisting the bike raises the published count from 2 to 3 and moves it out of the closed
        // tab. On the server its status becomes approved.
        waitUntil("the relisted item", () -> "已重新上架 30 天".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
                && !mine.loading && shows(mine, "已发布 3"));
        assertEquals("approved", status(bike));
        assertFalse(inList(mine, "儿童自行车"));
    }

    @Test
    public void closedItemIsDeleted() throws Exception {
        myItems();
        FavoritesActivity mine = openMine("closed");
        tapIn(mine.listContainer, "删除");
        AlertDialog confirm = latestAlert();
        assertTrue(textOf(confirm.getWindow().getDecorView()).contains("删除这件商品？"));
        tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        // The bike is the only closed item, so deleting it leaves the closed tab's empty text.
        waitUntil("the emptied tab", () -> "已删除".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
                && !mine.loading && inList(mine, "还没有下架的商品"));
        // Of the three posts only the cooker and racket remain, even when all statuses are
        // requested.
        assertEquals(2, api().get("/api/me/posts?status=all", null).getJSONArray("list").length());
    }

    @Test
    public void likedItemIsUnliked() throws Exception {
        // The lamp must belong to another user so that ME can like it. Signing in as ME afterwards
        // switches the session.
        verifiedUser(NEIGHBOUR, 1);
        int lamp = post("宜家落地灯", "家居", 40);
        verifiedUser(ME, 1);
        api().post("/api/posts/" + lamp + "/like", new JSONObject());
        FavoritesActivity likes = Robolectric.buildActivity(FavoritesActivity.class,
                new Intent(app(), FavoritesActivity.class).putExtra("mode", "likes")).setup().get();
        waitUntil("the liked item", () -> !likes.loading && inList(likes, "宜家落地灯"));
        assertTrue(shows(likes, "我喜欢的") && shows(likes, "全部品类"));

        // The unlike control is found by its content description rather than by shown text.
        tap(find(likes.listContainer, v -> "取消喜欢".contentEquals(String.valueOf(v.getContentDescription()))));
        waitUntil("the emptied list", () -> "已取消喜欢".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
                && !likes.loading && inList(likes, "这个分类下还没有喜欢的商品"));
        // The server-side liked flag is read back to confirm the unlike reached the backend.
        assertFalse(api().get("/api/posts/" + lamp, null).getJSONObject("post").getBoolean("liked"));
    }

    @Test
    public void rulesOpenFromTheRowAndTheBookAndBackCloses() throws Exception {
        myItems();
        FavoritesActivity mine = openMine("published");
        drainStarted(mine);
        click(mine, "商品发布行为准则");
        assertEquals(VisibilityRulesActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());

        tap(described(mine, "发布商品准则"));
        Intent doc = shadowOf(mine).getNextStartedActivity();
        assertEquals(DocActivity.class.getName(), doc.getComponent().getClassName());
        assertEquals("/api/docs/publish-rules", doc.getStringExtra("path"));

        // The back arrow finishes the screen instead of starting another one.
        tap(described(mine, "返回"));
        assertTrue(mine.isFinishing());
    }

    // ---- HistoryActivity ----

    @Test
    public void historyListsViewedItemsAndOpensOne() throws Exception {
        verifiedUser(NEIGHBOUR, 1);
        int chair = post("办公椅八成新", "家具", 90);
        int kettle = post("电热水壶", "家用电器", 20);
        verifiedUser(ME, 1);
        // ME reads each post through the API, which is what puts it into ME's history. The kettle
        // is read last.
        api().get("/api/posts/" + chair, null);
        api().get("/api/posts/" + kettle, null);

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitUntil("the history rows", () -> !history.loading && textOf(history.listLayout).contains("办公椅八成新"));
        String rows = textOf(history.listLayout);
        // The most recently viewed item, the kettle, comes before the chair.
        assertTrue(rows.indexOf("电热水壶") < rows.indexOf("办公椅八成新"));
        // Rows carry the community name 阳光花园.
        assertTrue(rows.contains("阳光花园"));

        drainStarted(history);
        tapIn(history.listLayout, "办公椅八成新");
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(chair, open.getIntExtra("id", 0));
        // The title travels with the id, along with the DetailActivity class.
        assertEquals("办公椅八成新", open.getStringExtra("title"));
    }

    @Test
    public void clearingHistoryEmptiesItAndPointsHome() throws Exception {
        verifiedUser(NEIGHBOUR, 1);
        int chair = post("办公椅八成新", "家具", 90);
        verifiedUser(ME, 1);
        api().get("/api/posts/" + chair, null);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitUntil("the history row", () -> !history.loading && textOf(history.listLayout).contains("办公椅八成新"));

        click(history, "清空");
        // Confirms the clear dialog with its positive button.
        tap(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        waitUntil("the empty history", () -> "足迹已清空".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
                && !history.loading && textOf(history.listLayout).contains("还没有浏览记录"));
        // Clearing also empties the server's history, not just the screen.
        assertEquals(0, api().get("/api/me/history", null).getJSONArray("list").length());

        drainStarted(history);
        click(history, "去首页看看");
        Intent home = shadowOf(history).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Going home brings an existing MainActivity forward rather than stacking a new one, and
        // the history screen finishes.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(history.isFinishing());
    }

    // ---- helpers ----

    static int post(String title, String category, int price) throws Exception {
        // Posts a sale listing as whichever user is signed in and returns the new id from the
        // response.
        return api().post("/api/posts", new JSONObject().put("type", "sale").put("title", title)
                .put("category", category).put("price", price)).getInt("id");
    }

    static String status(int id) throws Exception {
        // Reads the status string from the post's detail response.
        return api().get("/api/posts/" + id, null).getJSONObject("post").getString("status");
    }

    /** Opens 我的闲置 on the tab, as 我的 page and the push route do, and waits for the list. */
    static FavoritesActivity openMine(String tab) {
        FavoritesActivity mine = Robolectric.buildActivity(FavoritesActivity.class,
                new Intent(app(), FavoritesActivity.class).putExtra("mode", "mine").putExtra("tab", tab)).setup().get();
        // Waiting for items to be non-null as well as loading to clear means the first load has
        // delivered its list before tests read it.
        waitUntil("my items", () -> !mine.loading && mine.items != null);
        return mine;
    }

    static boolean shows(Activity activity, String text) {
        return screenText(activity).contains(text);
    }

    static boolean inList(FavoritesActivity activity, String text) {
        return textOf(activity.listContainer).contains(text);
    }

    /** Taps the view under root showing the text, or its nearest parent that handles taps. */
    static void tapIn(View root, String text) {
        View v = viewWithText(root, text);
        assertNotNull("no view shows \"" + text + "\" in:\n" + textOf(root), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        tap(v);
    }

    static View described(Activity activity, String description) {
        // String.valueOf turns a null description into the text "null", so views without one are
        // skipped rather than throwing.
        View v = find(activity.getWindow().getDecorView(), x -> description.contentEquals(String.valueOf(x.getContentDescription())));
        assertNotNull(description, v);
        return v;
    }
}
