/*
 * Robolectric tests that drive the community screens, the missing-community form, a neighbour's
 * page, announcements, market events and merchant certification against StubServer. Each test
 * signs in, prepares server state through the ApiClient, and starts an activity with
 * Robolectric.buildActivity(...).setup(). It then waits for the asynchronous load and checks the
 * result through several channels: screen text, toasts, the latest AlertDialog, intents the
 * activity started, and request bodies that StubServer recorded. The static helpers locate views
 * by exact visible text or by click listener, tap them, and idle the main looper so posted UI work
 * finishes before each assertion.
 */
package com.almevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import backend.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.function.Predicate;

/**
 * The community family's jobs: community verification (status, nearby, search, verify, report a
 * missing one), the missing-community report, a neighbour's page, announcements, market events and
 * merchant certification. Each test starts from the stand-in's fresh data and sets up what it needs
 * through the app's own ApiClient, signed in as the person concerned.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest extends AppTestSupport {

    /**
     * Phone numbers of two distinct accounts: most tests sign in as ME, while NEIGHBOR only owns
     * the listing built by neighborWithListing.
     */
    static final String ME = "13800000001";
    static final String NEIGHBOR = "13800000002";

    // ---------------------------------------------------------------- shared helpers

    static ApiClient api() {
        // Requests sent through this client reach the same StubServer as the activities' own, so
        // they change its state and show up in StubServer.requests and lastBody.
        return ApiClient.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Verifies the signed-in user as a resident of directory entry dirId through the API. */
    static void verifyAs(int dirId) throws Exception {
        // Each call after the first one in a month uses one change: two calls leave 2 of 3
        // changes, and four calls (1, 2, 3, 4) leave 0.
        api().post("/api/me/community-verify", new JSONObject().put("directory_id", dirId).put("address", "1 栋 101"));
    }

    /**
     * setup() drives the activity through create, start and resume, so its views exist and its
     * first loads have been started when this returns.
     */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /** The first visible TextView whose whole text is the given one (hints share words with buttons). */
    static TextView exact(View root, String text) {
        // EditText is excluded because it is a TextView subclass, so an input whose text equalled
        // a label would otherwise be matched first; contentEquals compares styled CharSequence
        // text without converting it, and null means no match.
        return (TextView) find(root, v -> v instanceof TextView && !(v instanceof EditText)
                && text.contentEquals(((TextView) v).getText()));
    }

    /**
     * Searches depth-first in child order and returns the first match; a view that is not VISIBLE
     * (INVISIBLE or GONE) is skipped together with its whole subtree, so hidden controls are never
     * found.
     */
    static View find(View root, Predicate<View> test) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the control showing exactly this text (or its nearest clickable parent). */
    static void tap(Activity activity, String text) {
        // Only the activity's own window is searched; dialog buttons are pressed through
        // confirmLatestDialog instead.
        View v = exact(activity.getWindow().getDecorView(), text);
        // On failure, the message dumps the whole screen text, which shows what was there in place
        // of the expected label.
        assertNotNull("no view shows \"" + text + "\" in:\n" + screenText(activity), v);
        tapView(v);
    }

    static void tapView(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        // Runs the main-looper tasks the click posted; results that arrive later from network
        // calls are still awaited with waitUntil in the tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shows(Activity activity, String text) {
        // A substring match over the whole screen, unlike exact, so "本月还可更换 2 次" also matches a
        // longer line that contains it.
        return screenText(activity).contains(text);
    }

    static void confirmLatestDialog() {
        // Robolectric tracks the most recently shown AlertDialog, so this presses OK on whatever
        // dialog the last action opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a confirmation dialog", dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last request body sent to a path starting with the given one (GETs have none). */
    static JSONObject lastBody(String path) throws Exception {
        // Bodies come back in request order and GETs record an empty body, so walking backward
        // skips them. For example, the GET of /api/chat/conversations made after the chat opens
        // does not hide the earlier POST carrying user_id.
        List<String> bodies = StubServer.requests(path);
        for (int i = bodies.size() - 1; i >= 0; i--) {
            if (!bodies.get(i).isEmpty()) return new JSONObject(bodies.get(i));
        }
        throw new AssertionError("nothing was sent to " + path);
    }

    static String toast() {
        // Returns null when no toast has been shown in this test.
        return ShadowToast.getTextOfLatestToast();
    }

    // ---------------------------------------------------------------- CommunityActivity

    @Test
    public void communityShowsMyVerificationStatus() throws Exception {
        signIn(ME);
        CommunityActivity fresh = start(CommunityActivity.class, intent(CommunityActivity.class));
        // The status comes from the server, so the first check must wait; the checks after it read
        // the same loaded screen.
        waitUntil("the status", () -> shows(fresh, "小区未认证"));
        assertTrue(shows(fresh, "选择下方小区完成认证"));
        assertTrue(shows(fresh, "本月还可更换 3 次（每月最多 3 次）"));

        verifyAs(1);
        verifyAs(2);
        // A second activity is started because the first one read the status before the two
        // verifications above.
        CommunityActivity verified = start(CommunityActivity.class, intent(CommunityActivity.class));
        waitUntil("the verified status", () -> shows(verified, "已认证 · 翠苑一区"));
        // The screen text is passed as the failure message so a mismatch shows what was displayed.
        assertTrue(screenText(verified), shows(verified, "西湖区 · 翠苑街道"));
        assertTrue(screenText(verified), shows(verified, "小区编号 1002 · 西湖区"));
        // The move from 阳光花园 to 翠苑一区 used one change.
        assertTrue(screenText(verified), shows(verified, "本月还可更换 2 次"));
    }

    @Test
    public void communityWithoutLoginOpensLoginAndCloses() {
        // No user is signed in, so the activity finishes itself and its only started intent
        // targets LoginActivity.
        CommunityActivity activity = start(CommunityActivity.class, intent(CommunityActivity.class));
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void communityNearbyThenVerifyTheTappedOne() throws Exception {
        signIn(ME);
        // Setting up the location fix needs three things: the fine-location permission, the GPS
        // provider enabled, and a last known fix near 翠苑一区.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.2871);
        here.setLongitude(120.1365);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // A fresh process has no cached fix; statics outlive tests in Robolectric's sandbox.
        UiHelper.lastLocation = null;

        CommunityActivity activity = start(CommunityActivity.class, intent(CommunityActivity.class));
        waitUntil("the status", () -> shows(activity, "小区未认证"));
        tap(activity, "定位小区");
        // The nearby list is capped at five cards, as the child count checks.
        waitUntil("nearby communities", () -> shows(activity, "只显示最近的 5 个小区"));
        assertEquals(5, activity.nearbyContainer.getChildCount());
        // The nearest one comes first.
        TextView nearest = exact(activity.nearbyContainer, "翠苑一区");
        assertNotNull(screenText(activity), nearest);
        // Order is checked on the first card's text, because exact alone would find the name
        // anywhere in the list.
        assertTrue(textOf(activity.nearbyContainer.getChildAt(0)).startsWith("翠苑一区"));

        tapView(nearest);
        // Tapping a card only asks for confirmation; nothing is sent until the positive button is
        // pressed.
        assertEquals("认证为「翠苑一区」？", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        confirmLatestDialog();
        waitUntil("the new status", () -> shows(activity, "已认证 · 翠苑一区"));
        JSONObject sent = lastBody("/api/me/community-verify");
        // The body carries the tapped card's directory id 2 and that entry's own address, not the
        // fixed address verifyAs sends.
        assertEquals(2, sent.getInt("directory_id"));
        assertEquals("翠苑路 9 号", sent.getString("address"));
        assertEquals("已认证为「翠苑一区」居民", toast());
        // The saved user now carries the community, as the other screens read it from there.
        assertEquals(2, new JSONObject(UiHelper.getUserJson(activity)).getInt("community_id"));
    }

    @Test
    public void communityNearbyWithoutLocationPermissionAsksForIt() throws Exception {
        // No permission is granted here, so the tap shows the request text right away, with no
        // wait, and the nearby endpoint is never called.
        signIn(ME);
        CommunityActivity activity = start(CommunityActivity.class, intent(CommunityActivity.class));
        tap(activity, "定位小区");
        assertTrue(shows(activity, "请允许「位置」权限后，我再帮你找附近的小区"));
        assertTrue(StubServer.requests("/api/communities/nearby").isEmpty());
    }

    @Test
    public void communitySearchByNameAndLoadMore() throws Exception {
        signIn(ME);
        CommunityActivity activity = start(CommunityActivity.class, intent(CommunityActivity.class));
        // The query "区" matches eight entries. The daily quota starts at 30, so one search leaves
        // 29.
        activity.searchInput.setText("区");
        tap(activity, "搜索");
        waitUntil("search results", () -> shows(activity, "「区」的搜索结果"));
        assertEquals(8, activity.resultContainer.getChildCount());
        assertTrue(shows(activity, "浙江省 · 杭州市 · 西湖区 · 文三西路 118 号"));
        assertTrue(shows(activity, "今天还可以搜索 29 次"));
        // All eight matches fit in one page of 20, so there is nothing more to load.
        assertEquals(View.GONE, activity.loadMoreButton.getVisibility());

        // The stand-in directory holds fewer than one page, so "加载更多" is tapped as shown after
        // a longer result: it asks for the next page and keeps the first page's cards.
        activity.loadMoreButton.performClick();
        // Loading more is itself a search request, so the quota drops from 29 to 28, which signals
        // that the reply arrived.
        waitUntil("the next page", () -> shows(activity, "今天还可以搜索 28 次"));
        // Two recorded searches: the first page and the requested next page.
        assertEquals(2, StubServer.requests("/api/community-search").size());
        // The next page added no cards and the eight first-page cards stayed.
        assertEquals(8, activity.resultContainer.getChildCount());

        // Collapsing clears the cards and hides the results header together.
        tap(activity, "收起 ›");
        assertEquals(0, activity.resultContainer.getChildCount());
        assertFalse(shows(activity, "「区」的搜索结果"));
    }

    @Test
    public void communitySearchRules() throws Exception {
        signIn(ME);
        CommunityActivity activity = start(CommunityActivity.class, intent(CommunityActivity.class));
        // An empty query only hints.
        tap(activity, "搜索");
        // The empty-query check happens before any request, so the toast can be read without
        // waiting and no search is recorded.
        assertEquals("先输入小区名称，比如「金城花园」", toast());
        assertTrue(StubServer.requests("/api/community-search").isEmpty());

        activity.searchInput.setText("金城花园");
        tap(activity, "搜索");
        // This search also counts against the quota, so one of the 30 is used before the loop
        // below.
        waitUntil("no match", () -> shows(activity, "没找到「金城花园」，换个关键词，或点上方「上报」"));

        // With today's quota used up the server's refusal is shown and the quota reads 0.
        for (int i = 0; i < 29; i++) api().get("/api/community-search?q=x&limit=20&page=1", null);
        // The one search above plus the 29 API calls use all 30, so this search is refused and the
        // displayed quota goes to 0.
        activity.searchInput.setText("阳光");
        tap(activity, "搜索");
        waitUntil("the quota refusal", () -> shows(activity, "今天的搜索次数已用完，明天再试"));
        assertTrue(shows(activity, "今天还可以搜索 0 次"));
    }

    @Test
    public void communityVerifyBeyondTheChangeLimitExplains() throws Exception {
        // The first verification uses no change and the next three use all 3; directory 4, 和睦新村,
        // ends up as the current community.
        signIn(ME);
        verifyAs(1);
        verifyAs(2);
        verifyAs(3);
        verifyAs(4);
        CommunityActivity activity = start(CommunityActivity.class, intent(CommunityActivity.class));
        waitUntil("the status", () -> shows(activity, "本月还可更换 0 次"));
        activity.searchInput.setText("阳光花园");
        tap(activity, "搜索");
        waitUntil("the result", () -> shows(activity, "「阳光花园」的搜索结果"));
        // Searching first puts the 阳光花园 card on screen, so it can be tapped and confirmed like a
        // nearby one.
        tapView(exact(activity.resultContainer, "阳光花园"));
        confirmLatestDialog();
        // The refusal comes back from the server asynchronously, so the wait is on the title of
        // the newest dialog rather than on the confirmation dialog.
        waitUntil("the limit dialog", () -> "本月更换次数已用完".contentEquals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("本月更换小区的次数已用完"));
        // After the refusal the status still shows the last successful community.
        assertTrue(shows(activity, "已认证 · 和睦新村"));
    }

    @Test
    public void communityReportMissingOpensTheReportForm() throws Exception {
        signIn(ME);
        CommunityActivity activity = start(CommunityActivity.class, intent(CommunityActivity.class));
        // The form is opened with the city passed in the "city" extra; the next test shows
        // MissingCommunityActivity putting that extra into cityInput.
        click(activity, "上报 ›");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MissingCommunityActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("苏州", next.getStringExtra("city"));
    }

    // ---------------------------------------------------------------- MissingCommunityActivity

    @Test
    public void missingCommunitySubmitsTheReport() throws Exception {
        signIn(ME);
        MissingCommunityActivity activity = start(MissingCommunityActivity.class,
                intent(MissingCommunityActivity.class).putExtra("city", "苏州"));
        // The city extra is copied into the input before anything is typed.
        assertEquals("苏州", activity.cityInput.getText().toString());
        activity.communityNameInput.setText("金城花园");
        activity.detailInput.setText("金城路 8 号");
        activity.contactInput.setText("13800000001");
        activity.submitButton.performClick();
        // Sending is asynchronous, and the activity finishes only after the report went through,
        // setting RESULT_OK.
        waitUntil("the report to be sent", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject sent = lastBody("/api/feedback");
        // The feedback content is a fixed prefix followed by the city, name and detail fields,
        // while category and contact travel as separate fields.
        assertEquals("【小区未收录】城市：苏州；小区名称：金城花园；地址/说明：金城路 8 号", sent.getString("content"));
        assertEquals("community_missing", sent.getString("category"));
        assertEquals("13800000001", sent.getString("contact"));
    }

    @Test
    public void missingCommunityChecksCityAndName() throws Exception {
        signIn(ME);
        MissingCommunityActivity activity = start(MissingCommunityActivity.class, intent(MissingCommunityActivity.class));
        activity.communityNameInput.setText("金城花园");
        // The checks run synchronously on click: a missing city is reported first, then a
        // one-character name.
        activity.submitButton.performClick();
        assertEquals("请填写所在城市", toast());
        activity.cityInput.setText("苏州");
        activity.communityNameInput.setText("金");
        activity.submitButton.performClick();
        assertEquals("请填写完整的小区名称", toast());
        // After a failed check the button stays enabled, the form stays open and no feedback
        // request is recorded.
        assertTrue(activity.submitButton.isEnabled());
        assertFalse(activity.isFinishing());
        assertTrue(StubServer.requests("/api/feedback").isEmpty());
    }

    // ---------------------------------------------------------------- NeighborActivity

    /** The neighbour, verified in 阳光花园 with one approved listing; returns {userId, postId}. */
    static int[] neighborWithListing() throws Exception {
        // Order matters: the listing is posted while NEIGHBOR is signed in, so NEIGHBOR owns it.
        // Signing back in as ME makes the caller's activities run as the viewer. The ids come from
        // the sign-in and post responses.
        JSONObject user = signIn(NEIGHBOR);
        verifyAs(1);
        JSONObject post = api().post("/api/posts", new JSONObject().put("type", "sale").put("title", "九成新台灯")
                .put("price", 30).put("category", "家用电器").put("description", "亮度可调"));
        signIn(ME);
        return new int[] {user.getInt("id"), post.getInt("id")};
    }

    @Test
    public void neighborPageLoadsTabsAndOpensAListing() throws Exception {
        int[] ids = neighborWithListing();
        NeighborActivity activity = start(NeighborActivity.class, intent(NeighborActivity.class).putExtra("user_id", ids[0]));
        // Tab labels carry counts, so "正在卖 1" appearing means the profile and its listings have
        // loaded.
        waitUntil("the profile", () -> shows(activity, "正在卖 1"));
        assertEquals("邻居0002", activity.titleView.getText().toString());
        assertTrue(screenText(activity), shows(activity, "小区：阳光花园"));
        assertTrue(shows(activity, "九成新台灯"));
        assertTrue(shows(activity, "¥30"));

        tap(activity, "互助记录 0");
        // The selected tab's text is white and the other one's is 0xFF8A8A99; switching back
        // restores the first tab's colour.
        assertEquals(Color.WHITE, activity.tabViews[1].getCurrentTextColor());
        assertEquals(0xFF8A8A99, activity.tabViews[0].getCurrentTextColor());
        tap(activity, "正在卖 1");
        assertEquals(Color.WHITE, activity.tabViews[0].getCurrentTextColor());

        tap(activity, "九成新台灯");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        // The listing opens DetailActivity with the post id in the "id" extra.
        assertEquals(ids[1], next.getIntExtra("id", 0));

        tap(activity, "举报");
        assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void neighborPrivateMessageOpensTheConversation() throws Exception {
        int[] ids = neighborWithListing();
        NeighborActivity activity = start(NeighborActivity.class, intent(NeighborActivity.class).putExtra("user_id", ids[0]));
        waitUntil("the profile", () -> shows(activity, "私信"));
        tap(activity, "私信");
        Intent[] next = new Intent[1];
        // The chat opens only after the server creates the conversation, so the started intent is
        // polled; the one-element array lets the lambda store it.
        waitUntil("the chat", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ChatActivity.class.getName(), next[0].getComponent().getClassName());
        JSONArray conversations = api().get("/api/chat/conversations", null).getJSONArray("list");
        assertEquals(1, conversations.length());
        // The intent carries the id of the one conversation now on the server, and the POST that
        // created it named the neighbour as user_id.
        assertEquals(conversations.getJSONObject(0).getInt("id"), next[0].getIntExtra("id", 0));
        assertEquals(ids[0], lastBody("/api/chat/conversations").getInt("user_id"));
    }

    @Test
    public void neighborErrorsAreShown() throws Exception {
        JSONObject me = signIn(ME);
        NeighborActivity missing = start(NeighborActivity.class, intent(NeighborActivity.class).putExtra("user_id", 999));
        // A user id unknown to the server shows the server's error text plus a retry hint.
        waitUntil("the failure", () -> shows(missing, "用户不存在"));
        assertTrue(shows(missing, "点此重试"));

        // "id" is read when "user_id" is absent; writing to oneself is refused by the server.
        NeighborActivity self = start(NeighborActivity.class, intent(NeighborActivity.class).putExtra("id", me.getInt("id")));
        waitUntil("my own page", () -> shows(self, "私信"));
        tap(self, "私信");
        waitUntil("the refusal", () -> "不能和自己聊天".equals(toast()));
        // After the refusal no activity was started.
        assertNull(shadowOf(self).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- AnnouncementActivity

    @Test
    public void announcementShowsFullTextOlderOnesAndOpensOne() throws Exception {
        signIn(ME);
        // The extras mimic a tapped banner: a String id, a title, only the summary, and is_pinned
        // set to true.
        Intent in = intent(AnnouncementActivity.class).putExtra("id", "1").putExtra("title", "欢迎来到邻里市集")
                .putExtra("summary", "闲置转让、免费赠送、邻里互助，都在这里。").putExtra("is_pinned", true);
        AnnouncementActivity activity = start(AnnouncementActivity.class, in);
        // Only the summary came with the banner: the full text is fetched.
        waitUntil("the full text", () -> shows(activity, "认证小区后即可发布"));
        waitUntil("older announcements", () -> shows(activity, "历史公告"));
        assertTrue(shows(activity, "发布规则更新"));
        // Once the full text is in, the summary view is hidden.
        assertEquals(View.GONE, activity.summaryView.getVisibility());

        tap(activity, "发布规则更新");
        // Opening an older announcement replaces the content in the same activity.
        waitUntil("the opened one", () -> shows(activity, "为保持信息新鲜"));
        // The list below now offers the first one and no longer the open one.
        waitUntil("the list without the open one", () -> exact(activity.listContainer, "欢迎来到邻里市集") != null);
        assertNull(exact(activity.listContainer, "发布规则更新"));
        // The pin badge follows the opened announcement, not the is_pinned extra of the first one.
        assertEquals(View.GONE, activity.pinnedBadge.getVisibility());
    }

    @Test
    public void announcementWhoseTextCannotLoadShowsItsSummaryOnce() throws Exception {
        signIn(ME);
        // With the server stopped the full-text fetch fails; the finally block restarts it so
        // later tests still have a server.
        StubServer.stop();
        try {
            AnnouncementActivity activity = start(AnnouncementActivity.class, intent(AnnouncementActivity.class)
                    .putExtra("id", "1").putExtra("title", "欢迎来到邻里市集").putExtra("summary", "闲置转让、免费赠送、邻里互助，都在这里。"));
            // A limit of -1 keeps empty trailing pieces, so the split length is one more than the
            // number of occurrences: showing the summary once gives 2, and showing it twice would
            // give 3.
            assertEquals(2, screenText(activity).split("闲置转让、免费赠送、邻里互助，都在这里。", -1).length);
        } finally {
            StubServer.start();
        }
    }

    // ---------------------------------------------------------------- MarketActivity

    static View marketActionRow(MarketActivity activity, String title) {
        // Returns null until the event's title is on screen, which the tests use as a readiness
        // signal.
        TextView titleView = exact(activity.listContainer, title);
        if (titleView == null) return null;
        // Relies on the title sitting two levels below the event item and on the action row being
        // the item's last child.
        ViewGroup item = (ViewGroup) titleView.getParent().getParent();
        return item.getChildAt(item.getChildCount() - 1);
    }

    static boolean joined(int eventId) throws Exception {
        // Joined state is read back from the server, not from the screen; an id missing from the
        // list fails the test.
        JSONArray list = api().get("/api/market/events", null).getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") == eventId) return list.getJSONObject(i).getBoolean("is_joined");
        }
        throw new AssertionError("no event " + eventId);
    }

    @Test
    public void marketLoadsEventsJoinsAndCancels() throws Exception {
        signIn(ME);
        MarketActivity activity = start(MarketActivity.class, intent(MarketActivity.class));
        waitUntil("the events", () -> marketActionRow(activity, "旧衣回收日") != null);
        assertTrue(shows(activity, "周末邻里跳蚤市集"));
        assertTrue(shows(activity, "阳光花园中心广场"));
        // The unjoined label is recorded so the tests can detect a change without depending on the
        // label's wording.
        String notJoined = textOf(marketActionRow(activity, "周末邻里跳蚤市集"));

        marketActionRow(activity, "周末邻里跳蚤市集").performClick();
        waitUntil("the join", () -> {
            View row = marketActionRow(activity, "周末邻里跳蚤市集");
            return row != null && !textOf(row).equals(notJoined);
        });
        assertTrue(joined(1));
        // Joining event 1 leaves event 2 untouched.
        assertFalse(joined(2));

        marketActionRow(activity, "周末邻里跳蚤市集").performClick();
        waitUntil("the cancel", () -> {
            View row = marketActionRow(activity, "周末邻里跳蚤市集");
            return row != null && textOf(row).equals(notJoined);
        });
        assertFalse(joined(1));
        // Joining and cancelling both post to the same signup path, giving two requests.
        assertEquals(2, StubServer.requests("/api/market/events/1/signup").size());
    }

    // ---------------------------------------------------------------- MerchantActivity

    static View merchantControl(MerchantActivity activity, int action) {
        // Matches on the view's click listener, so a control without text can be found; action 3
        // is the one that starts the image picker in the test below.
        return find(activity.getWindow().getDecorView(), v -> {
            View.OnClickListener l = shadowOf(v).getOnClickListener();
            return l instanceof MerchantClickListener && ((MerchantClickListener) l).action == action;
        });
    }

    /**
     * Native graphics mode lets Bitmap drawing and PNG compression in photo() produce a real
     * image.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void merchantStatusProofImageAndSubmit() throws Exception {
        signIn(ME);
        MerchantActivity activity = start(MerchantActivity.class, intent(MerchantActivity.class));
        waitUntil("the form", () -> shows(activity, "提交认证"));
        assertTrue(shows(activity, "未申请"));

        // Checks run before anything is sent.
        tap(activity, "提交认证");
        assertEquals("店铺名至少 2 个字", toast());
        activity.firstInput.setText("小王日用百货");
        activity.secondInput.setText("王小明");
        // A seven-digit number fails the phone check, while the eleven-digit one below passes.
        activity.thirdInput.setText("1380000");
        activity.fourthInput.setText("日用百货");
        tap(activity, "提交认证");
        assertEquals("联系电话格式不对", toast());
        activity.thirdInput.setText("13900001111");
        tap(activity, "提交认证");
        assertEquals("请上传至少 1 张经营凭证", toast());
        assertTrue(StubServer.requests("/api/merchant/apply").isEmpty());

        // A proof image picked in the gallery is uploaded and shown as a tile.
        tapView(merchantControl(activity, 3));
        // The picker is answered as a gallery would answer it: the content URI is registered to
        // return the PNG bytes, and the result carries that URI.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] png = photo();
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The grid holds the uploaded tile followed by the add control, so two children with an
        // ImageView first means the upload finished.
        waitUntil("the uploaded tile", () -> activity.photoGrid.getChildCount() == 2
                && activity.photoGrid.getChildAt(0) instanceof ImageView);
        assertEquals(1, StubServer.requests("/api/upload/image").size());
        // A long press takes a tile away again; a second pick puts one back.
        activity.photoGrid.getChildAt(0).performLongClick();
        // A long press removes the tile and its stored path, leaving only the add control.
        assertEquals(1, activity.photoGrid.getChildCount());
        assertTrue(activity.photoPaths.isEmpty());
        tapView(merchantControl(activity, 3));
        // The same URI is delivered again; its registered supplier returns a fresh stream on each
        // open.
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        waitUntil("the second upload", () -> activity.photoGrid.getChildCount() == 2);

        tap(activity, "提交认证");
        // Once the application is accepted, the form is replaced by the application's details, so
        // the submit label disappears.
        waitUntil("the application to be shown", () -> shows(activity, "小王日用百货") && !shows(activity, "提交认证"));
        JSONObject sent = lastBody("/api/merchant/apply");
        assertEquals("小王日用百货", sent.getString("shop_name"));
        assertEquals("王小明", sent.getString("contact_name"));
        assertEquals("13900001111", sent.getString("contact_phone"));
        assertEquals("日用百货", sent.getString("business"));
        // The images array carries the path from the second upload, now the only entry in
        // photoPaths.
        assertEquals(activity.photoPaths.get(0), sent.getJSONArray("images").getString(0));
        assertTrue(shows(activity, "王小明 · 13900001111"));
        settleReviews();
        // A fresh activity reads the status after settleReviews and shows the approved merchant's
        // shelf limit.
        MerchantActivity approved = start(MerchantActivity.class, intent(MerchantActivity.class));
        waitUntil("the merchant's shelf", () -> shows(approved, "可同时在架 100 件（当前 0 件）"));
    }

    /** A small picture with detail, as a gallery would hand over. */
    static byte[] photo() {
        // The bitmap is 120×90 and white, with twelve 5-pixel stripes every 10 pixels alternating
        // black and red (the last one spans x 110–115). It is encoded as a lossless PNG, where the
        // quality argument has no effect.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        for (int i = 0; i < 12; i++) {
            paint.setColor(i % 2 == 0 ? Color.BLACK : Color.RED);
            canvas.drawRect(i * 10, 0, i * 10 + 5, 90, paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
