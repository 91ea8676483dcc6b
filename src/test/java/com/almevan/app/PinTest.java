/*
 * Drives the pin request page, the pin notice page and the account status page under Robolectric,
 * checking screen text, toasts, the latest alert and the request bodies returned by posted().
 * Logged-in tests first create an account with verifiedUser, then open the page through a helper
 * that waits for its loading flags to clear. Results that arrive asynchronously are awaited with
 * waitUntil before asserting. holdReviews sets the stub.review.ms system property and the @After
 * method clears it, so a held review setting never carries into the next test.
 */
package com.almevan.app;

import static com.almevan.app.FavoritesTest.tapIn;
import static com.almevan.app.PublishJobsTest.exactly;
import static com.almevan.app.PublishJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Jobs of the pin request page (PinActivity), the pin notice page with its market signup
 * (PinNoticeActivity) and the account status page (MuteNoticeActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class PinTest extends AppTestSupport {

    /**
     * Phone number passed to verifiedUser in every test that needs a logged-in account.
     */
    static final String ME = "13800000001";

    /**
     * Runs after every test; clearing a property that was never set does nothing, so tests that
     * skip holdReviews are unaffected.
     */
    @After
    public void releaseReviews() {
        System.clearProperty("stub.review.ms");
    }

    /** Keeps the stand-in from settling pin requests while a test looks at them as pending. */
    private static void holdReviews() {
        System.setProperty("stub.review.ms", "600000");
    }

    // ---- PinActivity ----

    @Test
    public void pinRequestIsCheckedSubmittedAndListed() throws Exception {
        // Held before anything is submitted, so the new request can still be asserted as 待审核
        // further down.
        holdReviews();
        verifiedUser(ME, 1);
        PinActivity pin = openPins();
        // The community name fills in after openPins returns, so the label is awaited rather than
        // read at once.
        waitUntil("the community", () -> "小区置顶 · 当前小区「阳光花园」".contentEquals(pin.positionText.getText()));
        assertTrue(textOf(pin.myPinsContainer).contains("还没有提交过置顶申请"));
        assertTrue(textOf(pin.pastPinsContainer).contains("周末邻里跳蚤市集"));
        assertEquals("共 1 条", pin.pastPinsCount.getText().toString());

        // A three-character title fails the four-character minimum; the toast is read straight
        // after the click, with no wait, so this check runs on the tap itself.
        pin.titleInput.setText("猫丢了");
        click(pin, "提交申请");
        assertEquals("标题至少写 4 个字", String.valueOf(ShadowToast.getTextOfLatestToast()));

        // A valid title with an empty reason gets past the length check, so the test waits for
        // submitting to clear before reading the toast; the button label confirms it returned from
        // its busy state.
        pin.titleInput.setText("橘猫走失求助");
        click(pin, "提交申请");
        waitUntil("the server's answer", () -> !pin.submitting);
        assertEquals("请填写申请理由", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertEquals("提交申请", pin.submitButton.getText().toString());

        pin.contentInput.setText("东门附近走失，见到请联系");
        click(pin, "提交申请");
        // Both flags must clear as well as the row appearing, so the wait outlasts both the
        // submission and the reload of the list that follows it.
        waitUntil("the listed request", () -> !pin.submitting && !pin.loadingMy
                && textOf(pin.myPinsContainer).contains("橘猫走失求助"));
        assertEquals("已提交，管理员一般 30 分钟内处理", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertTrue(textOf(pin.myPinsContainer).contains("待审核"));
        assertEquals("", pin.titleInput.getText().toString());
        // The last body is taken because the earlier empty-reason attempt may also have been
        // recorded. The body carries position help even though openPins passes home.
        List<String> sentAll = posted("/api/pin/requests");
        JSONObject sent = new JSONObject(sentAll.get(sentAll.size() - 1));
        assertEquals("橘猫走失求助", sent.getString("title"));
        assertEquals("help", sent.getString("position"));
        assertEquals("东门附近走失，见到请联系", sent.getString("reason"));
    }

    @Test
    public void pendingRequestIsCancelled() throws Exception {
        holdReviews();
        verifiedUser(ME, 1);
        // The request is created through the API rather than the form, so the page opens with
        // exactly one pending request.
        api().post("/api/pin/requests", new JSONObject().put("title", "周六上午停水").put("position", "help").put("reason", "物业通知"));
        PinActivity pin = openPins();
        waitUntil("my request", () -> !pin.loadingMy && textOf(pin.myPinsContainer).contains("周六上午停水"));

        // The cancel control sits inside a list row, so tapIn looks for it within the container;
        // the confirm dialog is then read with latestAlert.
        tapIn(pin.myPinsContainer, "取消");
        AlertDialog confirm = latestAlert();
        assertTrue(textOf(confirm.getWindow().getDecorView()).contains("取消这条置顶？"));
        tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        waitUntil("the cancelled request", () -> "已撤回置顶申请".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
                && !pin.loadingMy && textOf(pin.myPinsContainer).contains("已撤回"));
        assertFalse(textOf(pin.myPinsContainer).contains("取消"));
        // Index 0 is this request because it is the only one submitted so far.
        assertEquals("cancelled", api().get("/api/pin/requests/mine", null).getJSONArray("list").getJSONObject(0).getString("status"));

        // An approved pin, once cancelled, stops showing.
        api().post("/api/pin/requests", new JSONObject().put("title", "周日下午停电").put("position", "help").put("reason", "线路检修"));
        // After settleReviews the new request should be approved; loadMyPins reloads the list
        // explicitly so the 置顶中 status shows up.
        settleReviews();
        pin.loadMyPins(false);
        waitUntil("the approved pin", () -> !pin.loadingMy && textOf(pin.myPinsContainer).contains("置顶中"));
        tapIn(pin.myPinsContainer, "取消");
        tap(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        // Cancelling an approved pin gives a different toast from withdrawing a pending request,
        // which is how the two paths are told apart.
        waitUntil("the cancelled pin", () -> "已取消置顶".equals(String.valueOf(ShadowToast.getTextOfLatestToast())) && !pin.loadingMy);
        assertFalse(textOf(pin.myPinsContainer).contains("置顶中"));
        // With the approved pin cancelled, the current help pin comes back null.
        assertTrue(api().get("/api/pin/current?position=help", null).isNull("pin"));
    }

    // ---- PinNoticeActivity ----

    @Test
    public void pinNoticeShowsThePinAndCloses() {
        // Everything the page shows comes from the intent extras, so no account is set up.
        PinNoticeActivity notice = Robolectric.buildActivity(PinNoticeActivity.class, new Intent(app(), PinNoticeActivity.class)
                .putExtra("position_text", "小区置顶").putExtra("title", "周六上午停水")
                .putExtra("body", "物业通知，请提前储水").putExtra("time_text", "3分钟前")).setup().get();
        String text = screenText(notice);
        assertTrue(text.contains("周六上午停水") && text.contains("物业通知，请提前储水") && text.contains("3分钟前"));
        click(notice, "我知道了");
        assertTrue(notice.isFinishing());
    }

    @Test
    public void marketSignupJoinsAndLeaves() throws Exception {
        verifiedUser(ME, 1);
        // The first market event starts with 0 of 30 joined, as the count text asserts.
        PinNoticeActivity notice = openMarketPin();
        assertTrue(screenText(notice).contains("已有 0 人报名（上限 30 人）"));

        click(notice, "我要报名");
        waitUntil("the signup", () -> screenText(notice).contains("取消报名"));
        assertTrue(screenText(notice).contains("已有 1 人报名（上限 30 人）"));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("报名成功"));

        click(notice, "取消报名");
        waitUntil("the withdrawal", () -> screenText(notice).contains("我要报名"));
        assertTrue(screenText(notice).contains("已有 0 人报名（上限 30 人）"));
        assertEquals("已取消报名", String.valueOf(ShadowToast.getTextOfLatestToast()));
        // Exactly two bodies are recorded under the events path: one for joining and one for
        // leaving.
        assertEquals(2, posted("/api/market/events/").size());
    }

    @Test
    public void marketSignupSendsAGuestToLogIn() throws Exception {
        // No verifiedUser call, so the app acts as a guest: the tap opens LoginActivity and
        // nothing is posted.
        PinNoticeActivity notice = openMarketPin();
        click(notice, "我要报名");
        assertEquals(LoginActivity.class.getName(), shadowOf(notice).getNextStartedActivity().getComponent().getClassName());
        assertTrue(posted("/api/market/events/").isEmpty());
    }

    // ---- MuteNoticeActivity ----

    @Test
    public void normalAccountIsToldSoAndAcknowledges() throws Exception {
        verifiedUser(ME, 1);
        MuteNoticeActivity status = openStatus();
        assertTrue(screenText(status).contains("可正常发言") && screenText(status).contains("阳光花园 · 管理员处理"));
        click(status, "知道了");
        assertTrue(status.isFinishing());
    }

    @Test
    public void mutedAccountShowsTheReasonAndLeadsToAppeal() throws Exception {
        verifiedUser(ME, 1);
        // api().post throws when a post is refused, so each of the three attempts is caught and
        // the loop keeps going.
        for (int i = 0; i < 3; i++) {
            try {
                api().post("/api/board", new JSONObject().put("body", "一起去赌博"));
            } catch (Exception refused) {
                // each refusal counts; the third mutes
            }
        }
        MuteNoticeActivity status = openStatus();
        String text = screenText(status);
        assertTrue(text.contains("你被管理员禁言") && text.contains("禁言中"));
        assertTrue(text.contains("多次发布违规内容（赌博）"));
        assertTrue(text.contains("（到期自动解除）"));

        drainStarted(status);
        click(status, "我要申诉");
        assertEquals(FeedbackActivity.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
        tap(exactly(status, "联系管理员"));
        assertEquals(FeedbackActivity.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guestIsAskedToLogInForTheAccountStatus() {
        // Built directly instead of through openStatus, whose wait looks for 影响范围 on the loaded
        // status.
        MuteNoticeActivity status = Robolectric.buildActivity(MuteNoticeActivity.class).setup().get();
        assertTrue(screenText(status).contains("登录后查看账号状态"));
        click(status, "去登录");
        assertEquals(LoginActivity.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- helpers ----

    /** Opens the page as 我的 page does (its position extra is not read). */
    static PinActivity openPins() {
        // Mirrors how the 我的 page starts it, including the position extra.
        PinActivity pin = Robolectric.buildActivity(PinActivity.class,
                new Intent(app(), PinActivity.class).putExtra("position", "home")).setup().get();
        // Both lists must finish loading before a test looks at or changes them.
        waitUntil("both lists", () -> !pin.loadingMy && !pin.loadingPast);
        return pin;
    }

    /** The home pin's market, handed over as the home banner does. */
    static PinNoticeActivity openMarketPin() throws Exception {
        // The first market event from the API supplies each extra the home banner would pass, so
        // the signup section starts with the server's counts and joined state.
        JSONObject market = api().get("/api/market/events", null).getJSONArray("list").getJSONObject(0);
        Intent intent = new Intent(app(), PinNoticeActivity.class).putExtra("position_text", "首页置顶")
                .putExtra("pin_type", "activity").putExtra("notice_id", "1").putExtra("title", market.getString("title"))
                .putExtra("market_id", market.getInt("id")).putExtra("market_title", market.getString("title"))
                .putExtra("market_start", market.getString("start_at")).putExtra("market_end", market.getString("end_at"))
                .putExtra("market_location", market.getString("location")).putExtra("market_desc", market.getString("description"))
                .putExtra("market_capacity", market.getInt("capacity")).putExtra("market_joined", market.getInt("joined"))
                .putExtra("market_is_joined", market.getBoolean("is_joined"));
        PinNoticeActivity notice = Robolectric.buildActivity(PinNoticeActivity.class, intent).setup().get();
        // Confirms the market signup section rendered before any test taps it.
        assertTrue(screenText(notice).contains("旧物市集 · 活动报名"));
        return notice;
    }

    static MuteNoticeActivity openStatus() {
        MuteNoticeActivity status = Robolectric.buildActivity(MuteNoticeActivity.class).setup().get();
        // Waits until loading is done and the status text has rendered.
        waitUntil("the account status", () -> !status.loading && screenText(status).contains("影响范围"));
        return status;
    }
}
