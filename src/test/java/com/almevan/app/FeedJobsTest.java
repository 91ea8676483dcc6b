/*
 * Robolectric tests for the home feed, the full-screen post pager and the photo preview, run
 * against the stub server. Most tests seed posts through seed(), which leaves the session signed
 * in as the poster. So they sign in as ME before building the activity they check. They then wait
 * on the activity's loading flags or screen text and inspect started intents, dialogs, toasts and
 * the requests the stub server recorded. Tests that need failing requests stop the stub server and
 * restart it in finally, so later tests still have a backend. The stub.app.minBuild property that
 * the version-gate tests set is cleared after each test.
 */
package com.almevan.app;

import static com.almevan.app.PublishJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import backend.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * Jobs of the home feed (MainActivity), the full-screen post pager (PostFeedActivity) and the
 * photo preview (ImagePreviewActivity). The launch itself is AppStartTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest extends AppTestSupport {

    static final String ME = "13800000001";
    /**
     * Four posters. The paging test posts 8 items as each one, for 32 posts in all.
     */
    static final String[] NEIGHBOURS = {"13800000002", "13800000003", "13800000004", "13800000005"};

    @After
    public void dropVersionGate() {
        // Runs after every test, so a minimum build raised by one test cannot gate the next.
        System.clearProperty("stub.app.minBuild");
    }

    // ---- MainActivity ----

    @Test
    public void homeFeedShowsPostsAndOpensACardInThePager() throws Exception {
        int kettle = seed(NEIGHBOURS[0], "sale", "九成新电水壶", 35);
        int chair = seed(NEIGHBOURS[0], "sale", "宜家折叠椅", 60);
        // A free post is seeded to prove the home feed leaves it out.
        seed(NEIGHBOURS[0], "free", "免费旧纸箱", 0);
        verifiedUser(ME, 1);

        MainActivity main = openHome();
        waitUntil("the feed's cards", () -> screenText(main).contains("九成新电水壶") && screenText(main).contains("宜家折叠椅"));
        assertTrue(screenText(main).contains("¥35"));
        // The home feed leaves free posts out.
        assertFalse(screenText(main).contains("免费旧纸箱"));

        drainStarted(main);
        click(main, "九成新电水壶");
        Intent pager = shadowOf(main).getNextStartedActivity();
        assertEquals(PostFeedActivity.class.getName(), pager.getComponent().getClassName());
        int[] ids = pager.getIntArrayExtra("ids");
        // The pager gets the ids of the two sale cards only, and its index points at the card that
        // was tapped.
        assertEquals(2, ids.length);
        assertEquals(kettle, ids[pager.getIntExtra("index", -1)]);
        // The test does not fix the chair's position among the ids, only that it is one of them.
        assertTrue(ids[0] == chair || ids[1] == chair);
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPage() throws Exception {
        // 4 users times 8 posts gives 32. The test expects a first page of 30 and a second page
        // holding the remaining 2, after which noMoreData is set.
        for (int u = 0; u < 4; u++) {
            verifiedUser(NEIGHBOURS[u], 1);
            for (int i = 0; i < 8; i++) {
                api().post("/api/posts", new JSONObject().put("type", "sale").put("title", "闲置" + u + "-" + i).put("price", 10 + i));
            }
        }
        signIn(ME);
        MainActivity main = openHome();
        waitUntil("page 1", () -> main.listData.size() == 30 && !main.loading);
        assertFalse(main.noMoreData);

        // Scrolling to the adapter's last position brings the list near its end, which starts the
        // next page's load.
        main.feedList.scrollToPosition(main.feedAdapter.getItemCount() - 1);
        waitUntil("page 2", () -> main.listData.size() == 32 && !main.loading);
        assertEquals(2, main.page);
        assertTrue(main.noMoreData);
        assertEquals("没有更多了", main.loadMoreText.getText().toString());
    }

    @Test
    public void feedThatFailsShowsRetryAndAnEmptyFeedSaysSo() throws Exception {
        signIn(ME);
        // With the server stopped, the feed request fails and the error row appears. The restart
        // in finally happens before the retry, so the retry reaches a running server with no posts
        // and shows the empty row.
        StubServer.stop();
        MainActivity main;
        try {
            main = openHome();
            waitUntil("the error row", () -> screenText(main).contains("内容没加载出来") && !main.loading);
        } finally {
            StubServer.start();
        }
        click(main, "点这里重试");
        waitUntil("the empty row", () -> screenText(main).contains("还没有邻居发布") && !main.loading);
        assertFalse(screenText(main).contains("内容没加载出来"));
    }

    @Test
    public void anOfflineStartKeepsTheSavedCommunity() throws Exception {
        verifiedUser(ME, 1);
        StubServer.stop();
        try {
            MainActivity main = openHome();
            // The start's profile sync, run to its end here instead of on its own thread.
            new StartupTask(main, 0).run();
            shadowOf(Looper.getMainLooper()).idle();
            // The saved user JSON still holds its community after the failed sync, so home does
            // not ask the user to bind one.
            assertTrue(new JSONObject(UiHelper.getUserJson(main)).has("community"));
            assertFalse(screenText(main).contains("绑定小区"));
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void pullingTheFeedDownReloadsItAndHidesTheHint() throws Exception {
        seed(NEIGHBOURS[0], "sale", "旧台灯", 15);
        signIn(ME);
        MainActivity main = openHome();
        waitUntil("the first card", () -> screenText(main).contains("旧台灯") && !main.loading);
        // The new post appears only after the first load. seed() left the neighbour signed in, so
        // ME signs in again.
        seed(NEIGHBOURS[0], "sale", "刚发的电饭煲", 40);
        signIn(ME);

        // The pull gesture is sent to the feed list's parent, the view that handles the drag.
        View pull = (View) main.feedList.getParent();
        long t = SystemClock.uptimeMillis();
        float x = 100, y = 60;
        // The finger travels twice dp(main, 72) in two equal moves down from y=60. If dp returns
        // 72 pixels, the moves reach y=132 and then y=204.
        int travel = UiHelper.dp(main, 72) * 2;
        touch(pull, t, MotionEvent.ACTION_DOWN, x, y);
        touch(pull, t, MotionEvent.ACTION_MOVE, x, y + travel / 2f);
        touch(pull, t, MotionEvent.ACTION_MOVE, x, y + travel);
        // The refresh hint must already be visible mid-pull, before the finger lifts.
        assertEquals(View.VISIBLE, main.refreshHint.getVisibility());
        touch(pull, t, MotionEvent.ACTION_UP, x, y + travel);
        assertTrue(main.refreshing);

        // The wait ends only once the new post is shown and refreshing has cleared.
        waitAdvancing("the new post and the hint's end", () -> screenText(main).contains("刚发的电饭煲") && !main.refreshing);
        assertEquals(View.GONE, main.refreshHint.getVisibility());
        // The old post stays listed, so the reload shows both the new and the earlier post.
        assertTrue(screenText(main).contains("旧台灯"));
    }

    @Test
    public void siteActivityPinOpensItsNoticeWithTheMarket() throws Exception {
        signIn(ME);
        MainActivity main = openHome();
        // No pin is seeded here; the banner's site-activity pin comes from the stub server's own
        // data.
        waitUntil("the pin banner", () -> main.pinBanner.getVisibility() == View.VISIBLE);
        assertEquals("周末邻里跳蚤市集", main.pinTitle.getText().toString());

        drainStarted(main);
        click(main, "周末邻里跳蚤市集");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PinNoticeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("activity", open.getStringExtra("pin_type"));
        assertEquals("周末邻里跳蚤市集", open.getStringExtra("title"));
        assertEquals("社区活动报名中", open.getStringExtra("body"));
        assertEquals(1, open.getIntExtra("market_id", 0));
        assertEquals("阳光花园中心广场", open.getStringExtra("market_location"));
    }

    @Test
    public void newerNoticePinOpensTheAnnouncementPage() throws Exception {
        verifiedUser(NEIGHBOURS[0], 1);
        // A neighbour requests a home pin. settleReviews is called before ME opens home, and the
        // test then expects the pin to show.
        api().post("/api/pin/requests", new JSONObject().put("title", "小区停水通知").put("position", "home").put("reason", "周六上午检修水管"));
        settleReviews();
        // A community's pin shows to its residents.
        verifiedUser(ME, 1);
        MainActivity main = openHome();
        waitUntil("the notice pin", () -> "小区停水通知".contentEquals(main.pinTitle.getText())
                && main.pinBanner.getVisibility() == View.VISIBLE);

        drainStarted(main);
        click(main, "小区停水通知");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(AnnouncementActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("is_pinned", false));
        assertEquals("周六上午检修水管", open.getStringExtra("summary"));
        // Builds the announcement screen from the very intent home started. For a pin, the summary
        // view is hidden and the pin's reason becomes the content.
        AnnouncementActivity page = Robolectric.buildActivity(AnnouncementActivity.class, open).setup().get();
        waitUntil("the pin's own text", () -> page.summaryView.getVisibility() == View.GONE);
        assertEquals("周六上午检修水管", page.contentView.getText().toString());
    }

    @Test
    public void bottomTabOpensTheHelpTabAndLeavesHome() throws Exception {
        signIn(ME);
        MainActivity main = openHome();
        drainStarted(main);
        click(main, "小区互助");
        Intent tab = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), tab.getComponent().getClassName());
        // Switching tabs passes push_dir 1 and finishes home, so tabs replace each other rather
        // than piling up.
        assertEquals(1, tab.getIntExtra("push_dir", 0));
        assertTrue(main.isFinishing());
    }

    @Test
    public void unsupportedBuildMustUpdateOrExit() throws Exception {
        // A minimum build of 2 is above the running build 1, as the dialog text below confirms.
        System.setProperty("stub.app.minBuild", "2");
        signIn(ME);
        MainActivity main = openHome();
        waitUntil("the update gate", () -> updateDialog() != null);
        AlertDialog gate = updateDialog();
        // The gate cannot be cancelled, so back cannot get past it.
        assertFalse(shadowOf(gate).isCancelable());
        assertTrue(String.valueOf(shadowOf(gate).getMessage()).contains("当前版本 1 已停止支持，最低需要 2"));

        drainStarted(main);
        // The positive button opens the download address with ACTION_VIEW.
        tap(gate.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://service.example/download/almevan-1.0.apk", browser.getDataString());

        // Forgets earlier kills so the check below reflects only the exit button.
        ShadowProcess.clearKilledProcesses();
        tap(gate.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(main.isFinishing());
        // Exiting both finishes the activity and kills the process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void currentBuildPassesTheGate() throws Exception {
        // A minimum equal to the running build lets the app through.
        System.setProperty("stub.app.minBuild", "1");
        signIn(ME);
        MainActivity main = openHome();
        // Waiting for the version request first means that a missing dialog cannot just be a check
        // that has not run yet.
        waitUntil("the version check", () -> !StubServer.requests("/api/app/version").isEmpty());
        waitUntil("the feed settled", () -> !main.loading);
        assertNull(updateDialog());
    }

    @Test
    public void pushTapOpensTheScreenItsTypeNames() throws Exception {
        signIn(ME);
        // A push tap that creates the activity carries its payload in push_data. A msg type opens
        // the chat with its conv_id.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("push_data", "{\"type\":\"msg\",\"conv_id\":41}")).setup();
        MainActivity main = home.get();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(41, chat.getIntExtra("id", 0));

        // Later taps reach the running activity through newIntent. Payloads under these other
        // extra keys are read as well, and each type maps to its own screen, with reject opening
        // the closed tab.
        Intent detail = pushed(home, "cn.jpush.android.EXTRA", "{\"type\":\"post\",\"post_id\":42}");
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(42, detail.getIntExtra("id", 0));
        Intent closed = pushed(home, "JIGUANG_NOTIFICATION_EXTRA", "{\"type\":\"reject\"}");
        assertEquals(FavoritesActivity.class.getName(), closed.getComponent().getClassName());
        assertEquals("closed", closed.getStringExtra("tab"));
        assertEquals(SysMsgActivity.class.getName(), pushed(home, "push_data", "{\"type\":\"notice\",\"id\":43}").getComponent().getClassName());

        // A switched-off kind opens nothing.
        UiHelper.getPushPrefs(main).edit().putBoolean("sw_chat", false).commit();
        assertNull(pushed(home, "push_data", "{\"type\":\"msg\",\"conv_id\":44}"));
    }

    @Test
    public void publishLinkOpensTheFormOrParksTheDraftUntilLogin() throws Exception {
        // The query values are percent-encoded in the link. The assertions compare the decoded
        // title, price and category.
        Uri link = Uri.parse("almevan://publish?title=%E6%97%A7%E4%B9%A6%E6%9E%B6&price=30&category=%E5%AE%B6%E5%85%B7");
        MainActivity out = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        // While signed out, the link leads to login, and the draft is parked in the
        // almevan_deeplink preferences under pending_publish.
        Intent login = shadowOf(out).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        JSONObject parked = new JSONObject(app().getSharedPreferences("almevan_deeplink", 0).getString("pending_publish", "{}"));
        assertEquals("旧书架", parked.getString("title"));
        assertEquals(30, parked.getInt("price"));

        // Once signed in, the same link opens the publish form directly, with the draft as JSON in
        // dl_publish.
        signIn(ME);
        MainActivity in = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        Intent form = shadowOf(in).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), form.getComponent().getClassName());
        JSONObject draft = new JSONObject(form.getStringExtra("dl_publish"));
        assertEquals("旧书架", draft.getString("title"));
        assertEquals("家具", draft.getString("category"));
    }

    // ---- PostFeedActivity ----

    @Test
    public void pagerShowsEachPostAndPagesOn() throws Exception {
        int first = seed(NEIGHBOURS[0], "sale", "儿童滑板车", 80);
        int second = seed(NEIGHBOURS[0], "sale", "蓝牙音箱", 45);
        signIn(ME);
        PostFeedActivity pager = openPager(first, second);
        waitUntil("the first post", () -> screenText(pager).contains("儿童滑板车"));
        assertTrue(screenText(pager).contains("¥80"));
        assertTrue(screenText(pager).contains("聊一聊"));
        // The location line begins, after a line break, with the community name followed by a
        // separator.
        assertTrue(screenText(pager), screenText(pager).contains("\n阳光花园 · "));

        // Moving the pager to position 1 binds the second post.
        pager.recyclerView.scrollToPosition(1);
        waitUntil("the second post", () -> screenText(pager).contains("蓝牙音箱"));
        assertTrue(screenText(pager).contains("¥45"));

        // The ✕ button closes the pager.
        click(pager, "✕");
        assertTrue(pager.isFinishing());
    }

    @Test
    public void likingInThePagerCountsIt() throws Exception {
        int id = seed(NEIGHBOURS[0], "sale", "九成新电风扇", 50);
        signIn(ME);
        PostFeedActivity pager = openPager(id);
        waitUntil("the like count", () -> screenText(pager).contains("♡ 0"));
        click(pager, "♡ 0");
        waitAdvancing("the liked count", () -> screenText(pager).contains("♥ 1"));
        // Exactly one like request is recorded, and the server's count matches the screen's ♥ 1.
        assertEquals(1, posted("/api/posts/" + id + "/like").size());
        assertEquals(1, api().get("/api/posts/" + id, null).getJSONObject("post").getInt("like_count"));
    }

    @Test
    public void chatInThePagerOpensTheConversationWithTheSeller() throws Exception {
        // verifiedUser returns the account JSON, whose id is the seller the chat must target.
        JSONObject seller = verifiedUser(NEIGHBOURS[0], 1);
        int id = api().post("/api/posts", new JSONObject().put("type", "sale").put("title", "闲置跑步机").put("price", 300)).getInt("id");
        signIn(ME);
        PostFeedActivity pager = openPager(id);
        waitUntil("the chat button", () -> screenText(pager).contains("聊一聊"));
        drainStarted(pager);
        click(pager, "聊一聊");
        assertOpensChatAbout(pager, seller.getInt("id"), id);
    }

    @Test
    public void pagerOffersEditOnOwnPostsAndCommentsOnHelpPosts() throws Exception {
        int help = seed(NEIGHBOURS[0], "help", "求借梯子", 0);
        // Seeding as ME last leaves ME signed in. So the first post is ME's own and shows an edit
        // button instead of chat.
        int mine = seed(ME, "sale", "我的旧显示器", 200);
        PostFeedActivity pager = openPager(mine, help);
        waitUntil("the own post", () -> screenText(pager).contains("我的旧显示器"));
        assertFalse(screenText(pager).contains("聊一聊"));
        drainStarted(pager);
        click(pager, "编辑商品");
        Intent edit = shadowOf(pager).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(mine, edit.getIntExtra("edit_id", 0));

        pager.recyclerView.scrollToPosition(1);
        waitUntil("the help post", () -> screenText(pager).contains("求借梯子"));
        drainStarted(pager);
        click(pager, "去留言");
        Intent comment = shadowOf(pager).getNextStartedActivity();
        assertEquals(HelpDetailActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals(help, comment.getIntExtra("id", 0));
    }

    @Test
    public void reportingFromThePagerSendsTheReason() throws Exception {
        int id = seed(NEIGHBOURS[0], "sale", "来路不明的手机", 99);
        signIn(ME);
        PostFeedActivity pager = openPager(id);
        // The report control has no text to search for, so reportButton looks it up by its
        // listener instead.
        waitUntil("the report button", () -> reportButton(pager) != null);
        tap(reportButton(pager));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View panel = dialog.getWindow().getDecorView();
        // Picks the second reason. The recorded request body must carry exactly that reason.
        clickIn(panel, UiHelper.reportReasons[1]);
        clickIn(panel, "提交投诉");
        waitAdvancing("the report", () -> posted("/api/posts/" + id + "/report").size() == 1 && !dialog.isShowing());
        assertEquals(UiHelper.reportReasons[1], new JSONObject(posted("/api/posts/" + id + "/report").get(0)).getString("reason"));
    }

    // ---- ImagePreviewActivity ----

    @Test
    public void previewCountsPhotosAndArrowsWrapAround() {
        ArrayList<String> images = new ArrayList<>();
        images.add("/uploads/a.png");
        images.add("/uploads/b.png");
        images.add("/uploads/c.png");
        // Index 1 is zero-based, so the counter reads 2 / 3.
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class,
                new Intent(app(), ImagePreviewActivity.class).putStringArrayListExtra("images", images).putExtra("index", 1)).setup().get();
        assertEquals("2 / 3", preview.counterView.getText().toString());
        click(preview, "›");
        assertEquals("3 / 3", preview.counterView.getText().toString());
        // The arrows wrap around: › from 3 / 3 goes to 1 / 3, and ‹ from 1 / 3 goes back to 3 / 3.
        click(preview, "›");
        assertEquals("1 / 3", preview.counterView.getText().toString());
        click(preview, "‹");
        assertEquals("3 / 3", preview.counterView.getText().toString());
        click(preview, "‹");
        assertEquals("2 / 3", preview.counterView.getText().toString());
    }

    // ---- helpers ----

    /** Posts one listing as the phone's verified user; the app's session is that user's afterwards. */
    static int seed(String phone, String type, String title, int price) throws Exception {
        verifiedUser(phone, 1);
        return api().post("/api/posts", new JSONObject().put("type", type).put("title", title).put("price", price)).getInt("id");
    }

    static MainActivity openHome() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
    }

    /** The pager as PostFeedActivity.launch starts it without a zoom source. */
    static PostFeedActivity openPager(int... ids) {
        // Index 0 opens the pager at the first id given.
        return Robolectric.buildActivity(PostFeedActivity.class,
                new Intent(app(), PostFeedActivity.class).putExtra("ids", ids).putExtra("index", 0)).setup().get();
    }

    private static void touch(View target, long downTime, int action, float x, float y) {
        // Every event of one gesture shares the same downTime, while its event time is the current
        // uptime. Each event is recycled after dispatch, and idling the main looper lets work
        // posted by the touch run before the next step or assertion.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog updateDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Matching on the title picks out the update gate among the shown dialogs. The
            // isShowing check skips any that were dismissed.
            if (d instanceof AlertDialog && d.isShowing() && "请更新到最新版本".contentEquals(shadowOf((AlertDialog) d).getTitle())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Hands the home screen a push tap's intent and returns the screen it starts, if any. */
    private static Intent pushed(ActivityController<MainActivity> home, String extra, String payload) {
        // Draining first makes the returned intent come from this push alone. When the push starts
        // nothing, the result is null.
        drainStarted(home.get());
        home.newIntent(new Intent(app(), MainActivity.class).putExtra(extra, payload));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home.get()).getNextStartedActivity();
    }

    static View reportButton(PostFeedActivity pager) {
        // The button is told apart by its visibility, its PostViewHolder tag, and a
        // MultiClickListener whose mode is 8.
        return find(pager.getWindow().getDecorView(), v -> v.getVisibility() == View.VISIBLE && v.getTag() instanceof PostViewHolder
                && shadowOf(v).getOnClickListener() instanceof MultiClickListener
                && ((MultiClickListener) shadowOf(v).getOnClickListener()).mode == 8);
    }

}
