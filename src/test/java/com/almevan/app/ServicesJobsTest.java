/*
 * Exercises the local-services screens under Robolectric with native graphics against the stub
 * backend: provider categories and lists, the recycling price board with its report and
 * recommendation sheet, recycling masters, the pickup-rider list and phone switch, the rider
 * application, and the community's on-sale list. Tests create accounts with verifiedUser or
 * approvedRider, build each activity, then click by visible text and wait on screen text, public
 * fields or the latest toast. Outgoing calls are checked through the request bodies StubServer
 * records, and started intents through the Robolectric shadow. Backend reviews are advanced with
 * settleReviews; the stub.review.ms property one test sets is cleared after every test.
 */
package com.almevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import backend.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs of the local-services family: service providers, recycling prices and masters, pickup
 * riders, the rider application and the community's on-sale list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesJobsTest extends AppTestSupport {

    /**
     * Accounts are keyed by phone number; RIDER's number is also what the rider dial intent must
     * carry.
     */
    private static final String ME = "13800000001";
    private static final String NEIGHBOUR = "13800000002";
    private static final String RIDER = "13800000003";

    /**
     * One test sets stub.review.ms to hold back reviews; clearing it here keeps later tests from
     * inheriting that delay.
     */
    @After
    public void releaseReviews() {
        System.clearProperty("stub.review.ms");
    }

    // ---- ProvidersActivity ----

    @Test
    public void providersOverviewShowsRegionAndCategoriesAndOpensOne() throws Exception {
        // The second argument is the directory id, as approvedRider's parameter name shows; tests
        // put users in 1, 2 or 4 to place them in or out of a region.
        verifiedUser(ME, 1);
        ProvidersActivity overview = Robolectric.buildActivity(ProvidersActivity.class).setup().get();
        // The region line and the category grid are awaited one after the other before any text is
        // read.
        waitUntil("the region", () -> screenText(overview).contains("西湖区文新街道"));
        waitUntil("the categories", () -> screenText(overview).contains("开锁换锁"));
        String text = screenText(overview);
        assertTrue(text.contains("家电维修") && text.contains("家政保洁") && text.contains("搬家"));
        // The recycling category is not among the overview's categories.
        assertFalse(text.contains("废品回收"));

        // A category opens another ProvidersActivity, carrying the category key and display name
        // as extras.
        Intent category = openCategory(overview, "家电维修");
        assertEquals("repair", category.getStringExtra("category_key"));
        assertEquals("家电维修", category.getStringExtra("category_name"));
    }

    @Test
    public void categoriesThatFailToLoadCanBeRetried() throws Exception {
        verifiedUser(ME, 1);
        ProvidersActivity overview;
        // Stopping the server before the screen is built makes its first category load fail; the
        // finally restarts the server even if the wait times out, so later tests have one.
        StubServer.stop();
        try {
            overview = Robolectric.buildActivity(ProvidersActivity.class).setup().get();
            waitUntil("the failure", () -> screenText(overview).contains("品类加载失败"));
        } finally {
            StubServer.start();
        }
        // After the restart, retry reloads the categories and the failure text is gone.
        click(overview, "重试");
        waitUntil("the categories", () -> screenText(overview).contains("开锁换锁"));
        assertFalse(screenText(overview).contains("品类加载失败"));
    }

    @Test
    public void categoryListsItsProvidersAndFiltersBySubcategory() throws Exception {
        verifiedUser(ME, 1);
        ProvidersActivity list = openRepairCategory();
        String text = screenText(list);
        assertTrue(text.contains("快修师傅"));
        assertTrue(text.contains("起步价 ¥30"));
        assertTrue(text.contains("全部") && text.contains("冰箱") && text.contains("热水器"));

        // 冰箱 keeps 快修师傅 and drops 老周家电维修; loading must be false so the list is not read
        // mid-reload.
        click(list, "冰箱");
        waitUntil("the filtered list", () -> !list.loading && screenText(list).contains("快修师傅"));
        assertFalse(screenText(list).contains("老周家电维修"));
    }

    @Test
    public void callingAProviderDialsAndRecordsTheCall() throws Exception {
        verifiedUser(ME, 1);
        ProvidersActivity list = openRepairCategory();
        drainStarted(list);
        // clickBeside climbs from the provider's name to the card that also holds a dial button,
        // so this provider's button is tapped and not another card's.
        clickBeside(list, "老周家电维修", "拨打电话");

        Intent dial = shadowOf(list).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer with the number filled in; it places no call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000101", dial.getDataString());
        // The click and the dial outcome are recorded by two threads; either may land first.
        waitUntil("the click and dial records", () -> events("/api/provider-clicks").containsAll(List.of("click", "dialed")));
        // withEvent picks the first recorded body whose event_type matches, whatever order the two
        // records arrived in.
        JSONObject dialed = withEvent("/api/provider-clicks", "dialed");
        assertEquals("service", dialed.getString("provider_type"));
        assertEquals("老周家电维修", dialed.getString("provider_name"));
        assertEquals("13800000101", dialed.getString("phone"));
        assertTrue(events("/api/provider-clicks").contains("click"));
    }

    // ---- RecyclePriceActivity / RecycleProvidersActivity ----

    @Test
    public void priceBoardShowsTheRegionsPrices() throws Exception {
        verifiedUser(ME, 1);
        RecyclePriceActivity board = Robolectric.buildActivity(RecyclePriceActivity.class).setup().get();
        // The region name is awaited as the sign that the board has loaded.
        waitUntil("the board", () -> screenText(board).contains("浙江省杭州市西湖区"));
        String text = screenText(board);
        assertTrue(text.contains("以下为该区域回收参考价 · 更新于 "));
        // Each material shows its name, its reference price and its unit.
        assertTrue(text.contains("纸箱\n0.7\n元/斤"));
        assertTrue(text.contains("铜\n27.5\n元/斤"));
        assertTrue(text.contains("旧家电\n50\n元/台"));
    }

    @Test
    public void priceBoardWithoutACommunityLeadsToVerifyingOne() throws Exception {
        // Signed in but not verified, so there is no community and the board offers verification
        // instead of prices.
        signIn(ME);
        RecyclePriceActivity board = Robolectric.buildActivity(RecyclePriceActivity.class).setup().get();
        waitUntil("the verify button", () -> screenText(board).contains("去认证小区"));
        assertTrue(screenText(board).contains("认证小区后可查看本区域回收价"));
        drainStarted(board);
        click(board, "去认证小区");
        assertEquals(CommunityActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void materialOpensItsRecycleMastersAndOneIsCalled() throws Exception {
        verifiedUser(ME, 1);
        RecyclePriceActivity board = Robolectric.buildActivity(RecyclePriceActivity.class).setup().get();
        waitUntil("the board", () -> screenText(board).contains("纸箱"));
        drainStarted(board);
        // Tapping a material starts RecycleProvidersActivity; that intent is then used to build
        // the masters screen.
        click(board, "纸箱");
        Intent open = shadowOf(board).getNextStartedActivity();
        assertEquals(RecycleProvidersActivity.class.getName(), open.getComponent().getClassName());

        RecycleProvidersActivity masters = Robolectric.buildActivity(RecycleProvidersActivity.class, open).setup().get();
        waitUntil("the masters", () -> screenText(masters).contains("绿色回收站"));
        String text = screenText(masters);
        assertTrue(text.contains("纸箱回收师傅"));
        // The summary line gives the region and the number of verified masters for this material.
        assertTrue(text.contains("浙江省杭州市西湖区共 1 位认证师傅"));
        assertTrue(text.contains("电话：13800000107"));

        drainStarted(masters);
        click(masters, "拨打电话");
        assertEquals("tel:13800000107", shadowOf(masters).getNextStartedActivity().getDataString());
        // Only the dialed record is awaited; category carries the material's key (carton for 纸箱)
        // and region_id the board's region.
        waitUntil("the dial record", () -> events("/api/provider-clicks").contains("dialed"));
        JSONObject dialed = withEvent("/api/provider-clicks", "dialed");
        assertEquals("recycle", dialed.getString("provider_type"));
        assertEquals("carton", dialed.getString("category"));
        assertEquals(1, dialed.getInt("region_id"));
    }

    @Test
    public void reportingASoldPriceSendsItForReview() throws Exception {
        // 600000 ms keeps the report unreviewed, so the board can be checked unchanged before
        // settleReviews applies it.
        System.setProperty("stub.review.ms", "600000");
        verifiedUser(ME, 1);
        RecyclePriceActivity board = openPriceSheet();
        View sheet = board.pickerDialog.getWindow().getDecorView();
        // Material and unit are chips in the sheet; the sheet's first text field is the price and
        // the second the note, in layout order.
        clickIn(sheet, "铜");
        clickIn(sheet, "元/公斤");
        EditText[] fields = editTexts(board.pickerDialog.getWindow().getDecorView());
        fields[0].setText("40");
        fields[1].setText("昨天卖给楼下回收站");
        clickIn(board.pickerDialog.getWindow().getDecorView(), "提交反馈");

        waitUntil("the confirmation", () -> "已提交，等管理员审核".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(board.pickerDialog.isShowing());
        // The report is sent as typed, with the price and its unit in separate fields.
        JSONObject sent = new JSONObject(posted("/api/recycle/feedback").get(0));
        assertEquals(1, sent.getInt("region_id"));
        assertEquals("copper", sent.getString("category"));
        assertEquals(40.0, sent.getDouble("price"), 0.0);
        assertEquals("元/公斤", sent.getString("unit"));
        assertEquals("昨天卖给楼下回收站", sent.getString("note"));
        // Counted once reviewed, per 斤: 20 widens 铜's 25-30 to 20-30.
        RecyclePriceActivity unreviewed = Robolectric.buildActivity(RecyclePriceActivity.class).setup().get();
        // Unreviewed, copper still shows 27.5, the middle of 25-30. 40 元/公斤 is 20 元/斤 (a 公斤 is two
        // 斤), and once reviewed the range 20-30 shows its middle, 25.
        waitUntil("the board", () -> screenText(unreviewed).contains("铜\n27.5\n元/斤"));
        settleReviews();
        RecyclePriceActivity reviewed = Robolectric.buildActivity(RecyclePriceActivity.class).setup().get();
        waitUntil("the reviewed report", () -> screenText(reviewed).contains("铜\n25\n元/斤"));
        // 元/克 too: 0.02 is 10 per 斤 and widens 铝's 6-8 to 6-10.
        RecyclePriceActivity again = openPriceSheet();
        clickIn(again.pickerDialog.getWindow().getDecorView(), "铝");
        clickIn(again.pickerDialog.getWindow().getDecorView(), "元/克");
        editTexts(again.pickerDialog.getWindow().getDecorView())[0].setText("0.02");
        clickIn(again.pickerDialog.getWindow().getDecorView(), "提交反馈");
        // No toast is checked for the second report; the second recorded request is the sign it
        // was sent.
        waitUntil("the second report", () -> posted("/api/recycle/feedback").size() == 2);
        settleReviews();
        RecyclePriceActivity perGram = Robolectric.buildActivity(RecyclePriceActivity.class).setup().get();
        // 0.02 元/克 × 500 克 per 斤 = 10 元/斤, widening 6-8 to 6-10, whose middle, 8, is shown.
        waitUntil("the report per gram", () -> screenText(perGram).contains("铝\n8\n元/斤"));
    }

    @Test
    public void priceReportsWithoutAPriceOrWithARefusedOneStayInTheSheet() throws Exception {
        verifiedUser(ME, 1);
        RecyclePriceActivity board = openPriceSheet();
        View sheet = board.pickerDialog.getWindow().getDecorView();
        // A blank price is stopped before sending: a toast, nothing posted.
        clickIn(sheet, "提交反馈");
        assertEquals("填一下价格", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertTrue(posted("/api/recycle/feedback").isEmpty());

        // A price of 0 passes the local check but the server refuses it; the sheet stays open
        // showing the server's message.
        editTexts(sheet)[0].setText("0");
        clickIn(sheet, "提交反馈");
        waitUntil("the server's refusal", () -> "请填写合理的价格".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(board.pickerDialog.isShowing());
    }

    @Test
    public void recommendingAMasterSendsTheirPhoneForReview() throws Exception {
        verifiedUser(ME, 1);
        RecyclePriceActivity board = openPriceSheet();
        // The recommend tab switches the form inside the same pickerDialog, so the decor view is
        // read again afterwards.
        clickIn(board.pickerDialog.getWindow().getDecorView(), "分享师傅电话");
        View sheet = board.pickerDialog.getWindow().getDecorView();
        assertNotNull(viewWithText(sheet, "提交推荐"));
        // 旧衣服 is sent as category clothes; the two fields are the master's name and then the
        // phone.
        clickIn(sheet, "旧衣服");
        EditText[] fields = editTexts(board.pickerDialog.getWindow().getDecorView());
        fields[0].setText("王阿姨");
        fields[1].setText("13900001111");
        clickIn(board.pickerDialog.getWindow().getDecorView(), "提交推荐");

        waitUntil("the confirmation", () -> "已提交，等运营审核".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(board.pickerDialog.isShowing());
        JSONObject sent = new JSONObject(posted("/api/recycle/masters/apply").get(0));
        assertEquals(1, sent.getInt("region_id"));
        assertEquals("clothes", sent.getString("category"));
        assertEquals("王阿姨", sent.getString("name"));
        assertEquals("13900001111", sent.getString("phone"));
    }

    // ---- PickupRidersActivity ----

    @Test
    public void nearbyRidersAreListedAndCanBeCalled() throws Exception {
        // The rider is in directory 1 and the viewer in directory 2, and the title counts 1 rider
        // for 西湖区.
        approvedRider(RIDER, 1);
        verifiedUser(ME, 2);
        PickupRidersActivity riders = Robolectric.buildActivity(PickupRidersActivity.class).setup().get();
        waitUntil("the riders", () -> screenText(riders).contains("邻居0003"));
        assertEquals("西湖区共 1 位代取骑手", riders.nearbyTitle.getText().toString());
        assertEquals("当前附近小区骑手共 1 位，只展示前 10 位", riders.nearbyHint.getText().toString());

        drainStarted(riders);
        // The dial button is found by its DialPhoneClickListener rather than by any text.
        find(riders.riderListLayout, v -> shadowOf(v).getOnClickListener() instanceof DialPhoneClickListener).performClick();
        Intent dial = shadowOf(riders).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + RIDER, dial.getDataString());
    }

    @Test
    public void noRidersInTheDistrictSaysSo() throws Exception {
        approvedRider(RIDER, 1);
        // From directory 4 the same rider is not listed and the district-empty message shows
        // instead.
        verifiedUser(ME, 4);
        PickupRidersActivity riders = Robolectric.buildActivity(PickupRidersActivity.class).setup().get();
        waitUntil("the empty list", () -> screenText(riders).contains("你所在的区镇还没有代取骑手"));
        assertEquals("当前附近小区暂无骑手", riders.nearbyHint.getText().toString());
        assertFalse(screenText(riders).contains("邻居0003"));
    }

    @Test
    public void ridersThatFailToLoadCanBeRetried() throws Exception {
        approvedRider(RIDER, 1);
        verifiedUser(ME, 1);
        PickupRidersActivity riders;
        // Same stop-and-restart pattern as the category retry: the failure is forced, and the
        // finally restarts the server.
        StubServer.stop();
        try {
            riders = Robolectric.buildActivity(PickupRidersActivity.class).setup().get();
            waitUntil("the failure", () -> screenText(riders).contains("代取骑手加载失败"));
        } finally {
            StubServer.start();
        }
        // A restarted stand-in starts from fresh data: the same neighbours sign in again.
        approvedRider(RIDER, 1);
        // Both accounts are created again before retrying, because the restarted server no longer
        // has them.
        verifiedUser(ME, 1);
        click(riders, "点此重试");
        waitUntil("the riders", () -> screenText(riders).contains("邻居0003"));
        assertFalse(screenText(riders).contains("代取骑手加载失败"));
    }

    @Test
    public void searchingACommunityShowsItsRidersAndClearingReturns() throws Exception {
        approvedRider(RIDER, 1);
        verifiedUser(ME, 1);
        PickupRidersActivity riders = Robolectric.buildActivity(PickupRidersActivity.class).setup().get();
        waitUntil("the riders", () -> screenText(riders).contains("邻居0003"));

        click(riders, "搜索小区");
        assertEquals(View.VISIBLE, riders.searchInputBar.getVisibility());
        riders.searchEdit.setText("翠苑");
        // onEditorAction with IME_ACTION_SEARCH submits the query as the keyboard's search key
        // would.
        riders.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("the search results", () -> textOf(riders.resultsLayout).contains("翠苑一区"));
        assertTrue(textOf(riders.resultsLayout).contains("西湖区翠苑街道"));
        // Each community search uses one of the daily quota, so one search leaves 29.
        assertEquals("今天还可以搜索 29 次", riders.searchQuotaText.getText().toString());
        // A keyboard's Enter key searches once, though it sends a down and an up event.
        int searches = StubServer.requests("/api/community-search").size();
        // Both key events are sent back to back; the quota label changing shows a search landed,
        // and the sleep gives a second search time to be recorded before counting.
        riders.searchEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        riders.searchEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitUntil("the search again", () -> !"今天还可以搜索 29 次".contentEquals(riders.searchQuotaText.getText()));
        Thread.sleep(300);
        // Exactly one more request: the Enter down and up together search once.
        assertEquals(searches + 1, StubServer.requests("/api/community-search").size());

        click(riders, "翠苑一区");
        // Tapping a result opens a dialog of the riders near that community, awaited by its
        // heading.
        waitUntil("the riders popup", () -> ShadowDialog.getLatestDialog() != null
                && textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("当前小区附近的骑手"));
        String popup = textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(popup.contains("翠苑一区"));
        assertTrue(popup.contains("邻居0003"));
        // Measured from the picked community (about 2.1 km away), not from home (the same block).
        assertTrue(popup.contains("2.1km"));
        assertTrue(popup.contains("该小区附近骑手共 1 位，只展示前 5 位"));
        // While a community is picked, its name replaces the search label.
        assertEquals("翠苑一区", riders.searchLabel.getText().toString());

        ShadowDialog.getLatestDialog().dismiss();
        // ✕ resets the label and query and reloads the home list, awaited through the loading
        // flag.
        click(riders, "✕");
        assertEquals("搜索小区", riders.searchLabel.getText().toString());
        assertEquals("", riders.query);
        waitUntil("the riders again", () -> !riders.loading && screenText(riders).contains("邻居0003"));
    }

    @Test
    public void riderHidesAndShowsTheirPhoneWithTheSwitch() throws Exception {
        // ME is the approved rider here, which shows the phone visibility row; the switch starts
        // checked, matching agreed_phone_public true in approvedRider.
        approvedRider(ME, 1);
        PickupRidersActivity riders = Robolectric.buildActivity(PickupRidersActivity.class).setup().get();
        waitUntil("the switch row", () -> riders.phoneVisibilityRow.getVisibility() == View.VISIBLE);
        assertTrue(riders.phoneSwitch.isChecked());

        riders.phoneSwitch.performClick();
        waitUntil("the hidden phone", () -> "已隐藏你的电话".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Each toggle is confirmed against the server's visibility flag, not only the switch
        // state.
        assertFalse(api().get("/api/pickup/visibility", null).getBoolean("visible"));

        riders.phoneSwitch.performClick();
        waitUntil("the shown phone", () -> "已向邻居展示你的电话".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(api().get("/api/pickup/visibility", null).getBoolean("visible"));
    }

    // ---- RiderApplyActivity ----

    @Test
    public void applicationStatusFollowsTheReview() throws Exception {
        verifiedUser(ME, 1);
        // The application goes straight to the server, so the screen opens it as pending with the
        // proof URL in imagePaths[0].
        api().post("/api/pickup/apply", new JSONObject().put("proofs", new JSONArray().put("https://service.example/uploads/proof-1.jpg"))
                .put("agreed_phone_public", true));
        RiderApplyActivity pending = Robolectric.buildActivity(RiderApplyActivity.class).setup().get();
        waitUntil("the pending status", () -> screenText(pending).contains("审核中，通过后会通知你"));
        assertEquals("https://service.example/uploads/proof-1.jpg", pending.imagePaths[0]);
        // The submit button is still shown while pending and hidden once approved.
        assertEquals(View.VISIBLE, pending.submitButton.getVisibility());

        settleReviews();
        RiderApplyActivity approved = Robolectric.buildActivity(RiderApplyActivity.class).setup().get();
        waitUntil("the approved status", () -> screenText(approved).contains("已通过，可在「帮忙代取」里接单"));
        assertEquals(View.GONE, approved.submitButton.getVisibility());
    }

    @Test
    public void applyingWithAProofAndTheAgreementSubmitsForReview() throws Exception {
        verifiedUser(ME, 1);
        RiderApplyActivity apply = Robolectric.buildActivity(RiderApplyActivity.class).setup().get();
        // The agreement version is loaded before submitting, since it is sent as agreed_version.
        waitUntil("the agreement version", () -> "P-2026.1".equals(apply.latestAgreementVersion));

        // The local checks run in order: agreement first, then a proof image; each failure only
        // raises a toast.
        click(apply, "提交审核");
        assertEquals("请先同意《骑手代取服务协议》", String.valueOf(ShadowToast.getTextOfLatestToast()));
        click(apply, "我已阅读并同意");
        click(apply, "提交审核");
        assertEquals("请上传平台证明截图", String.valueOf(ShadowToast.getTextOfLatestToast()));

        click(apply, "美团/饿了么平台证明");
        ShadowActivity.IntentForResult picker = shadowOf(apply).getNextStartedActivityForResult();
        // The picker is started for a result with the screen's request code; receiveResult hands
        // back the PNG from proofImage as the picked image.
        assertEquals(731, picker.requestCode);
        shadowOf(apply).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(proofImage()));
        // The picked image is uploaded at once and imagePaths[0] holds the server's /uploads/ URL,
        // while no application is posted yet.
        waitUntil("the uploaded proof", () -> apply.imagePaths[0] != null);
        assertTrue(apply.imagePaths[0].contains("/uploads/"));
        assertTrue(posted("/api/pickup/apply").isEmpty());

        click(apply, "提交审核");
        waitUntil("the pending status", () -> screenText(apply).contains("审核中，通过后会通知你"));
        // The posted body carries that uploaded URL, the phone-public agreement and the agreement
        // version.
        JSONObject sent = new JSONObject(posted("/api/pickup/apply").get(0));
        assertEquals(apply.imagePaths[0], sent.getJSONArray("proofs").getString(0));
        assertTrue(sent.getBoolean("agreed_phone_public"));
        assertEquals("P-2026.1", sent.getString("agreed_version"));
        assertEquals("pending", api().get("/api/pickup/me", null).getString("status"));
    }

    @Test
    public void riderAgreementOpensToReadAndAcknowledge() throws Exception {
        verifiedUser(ME, 1);
        RiderApplyActivity apply = Robolectric.buildActivity(RiderApplyActivity.class).setup().get();
        drainStarted(apply);
        click(apply, "《骑手代取服务协议》");
        Intent open = shadowOf(apply).getNextStartedActivity();
        assertEquals(DocActivity.class.getName(), open.getComponent().getClassName());
        // Opening the agreement leaves agreed false.
        assertFalse(apply.agreed);

        DocActivity doc = Robolectric.buildActivity(DocActivity.class, open).setup().get();
        waitUntil("the agreement", () -> screenText(doc).contains("版本 P-2026.1 · 2026-01-01 生效"));
        assertTrue(screenText(doc).contains("通过审核后，你的手机号会向同区邻居展示。"));
        // 我知道了 finishes the document screen.
        click(doc, "我知道了");
        assertTrue(doc.isFinishing());
    }

    // ---- FreeActivity ----

    @Test
    public void onSaleListShowsOnlyThisCommunitysPostsAndTabsFilterThem() throws Exception {
        // Two posts come from a neighbour in directory 1 and one from a user in directory 4; ME,
        // verified in directory 1, should see only the first two.
        verifiedUser(NEIGHBOUR, 1);
        api().post("/api/posts", new JSONObject().put("type", "sale").put("title", "九成新电饭煲").put("price", 50));
        api().post("/api/posts", new JSONObject().put("type", "free").put("title", "旧书架送人"));
        verifiedUser("13800000007", 4);
        api().post("/api/posts", new JSONObject().put("type", "sale").put("title", "婴儿推车").put("price", 120));
        verifiedUser(ME, 1);

        FreeActivity free = Robolectric.buildActivity(FreeActivity.class).setup().get();
        waitUntil("the list", () -> screenText(free).contains("九成新电饭煲"));
        assertTrue(screenText(free).contains("旧书架送人"));
        assertFalse(screenText(free).contains("婴儿推车"));

        click(free, "免费送");
        waitUntil("the free list", () -> !screenText(free).contains("九成新电饭煲") && screenText(free).contains("旧书架送人"));
        // The 免费送 tab sets the filter field to free and drops the priced post.
        assertEquals("free", free.filter);

        click(free, "在售商品");
        waitUntil("the full list again", () -> screenText(free).contains("九成新电饭煲"));
    }

    @Test
    public void onSaleListFollowsAChangeOfCommunity() throws Exception {
        verifiedUser(NEIGHBOUR, 4);
        api().post("/api/posts", new JSONObject().put("type", "sale").put("title", "婴儿推车").put("price", 120));
        verifiedUser(ME, 1);
        // The controller is kept so the test can pause, stop, restart and resume this same
        // activity.
        org.robolectric.android.controller.ActivityController<FreeActivity> controller = Robolectric.buildActivity(FreeActivity.class).setup();
        FreeActivity free = controller.get();
        // Waits until lastSeenValue is 1 and the loading text has left the list before checking
        // what it shows.
        waitUntil("the loaded list", () -> free.lastSeenValue == 1 && !textOf(free.listLayout).contains("正在读取"));
        assertFalse(screenText(free).contains("婴儿推车"));

        controller.pause().stop();
        // ME moves to directory 4 while the screen is stopped; on resume the list follows the new
        // community and shows its post.
        verifiedUser(ME, 4);
        controller.restart().resume();
        waitUntil("the other community's list", () -> screenText(free).contains("婴儿推车"));
    }

    // ---- helpers ----

    /** A verified neighbour whose rider application has passed review (phone shown). */
    private static void approvedRider(String phone, int directoryId) throws Exception {
        // Applies through the API with the phone made public, then settleReviews lets the review
        // pass.
        verifiedUser(phone, directoryId);
        api().post("/api/pickup/apply", new JSONObject().put("proofs", new JSONArray().put("https://service.example/uploads/p.jpg"))
                .put("agreed_phone_public", true));
        settleReviews();
    }

    private static Intent openCategory(ProvidersActivity overview, String name) {
        // Clicks the named category and returns the ProvidersActivity intent it starts, failing if
        // another screen was started.
        drainStarted(overview);
        click(overview, name);
        Intent category = shadowOf(overview).getNextStartedActivity();
        assertEquals(ProvidersActivity.class.getName(), category.getComponent().getClassName());
        return category;
    }

    private static ProvidersActivity openRepairCategory() {
        ProvidersActivity overview = Robolectric.buildActivity(ProvidersActivity.class).setup().get();
        waitUntil("the categories", () -> screenText(overview).contains("家电维修"));
        // The list screen is built from the category intent and returned once a known provider
        // shows.
        ProvidersActivity list = Robolectric.buildActivity(ProvidersActivity.class, openCategory(overview, "家电维修")).setup().get();
        waitUntil("the providers", () -> screenText(list).contains("老周家电维修"));
        return list;
    }

    private static RecyclePriceActivity openPriceSheet() {
        RecyclePriceActivity board = Robolectric.buildActivity(RecyclePriceActivity.class).setup().get();
        // The share button's text is awaited as the sign the board has loaded before it is tapped.
        waitUntil("the board", () -> screenText(board).contains("分享回收价"));
        click(board, "分享回收价");
        // pickerDialog holds the sheet; it must exist, be showing and carry the sheet's title.
        Dialog sheet = board.pickerDialog;
        assertNotNull(sheet);
        assertTrue(sheet.isShowing());
        assertTrue(textOf(sheet.getWindow().getDecorView()).contains("分享本区域回收价"));
        return board;
    }

    /** A PNG screenshot in the app's cache, as a picker hands it back. */
    private static Uri proofImage() throws Exception {
        // A 240×320 white image with a coloured rectangle, drawn for real under the NATIVE
        // graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(255, 200, 0));
        canvas.drawRect(20, 20, 220, 120, paint);
        File file = new File(app().getCacheDir(), "proof.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file Uri to the cache copy, as the picker would return in the result intent's data.
        return Uri.fromFile(file);
    }

    private static List<String> events(String path) {
        List<String> out = new ArrayList<>();
        try {
            // Collects the event_type of every recorded body in order; a JSONException becomes an
            // AssertionError so the method can be called inside a waitUntil lambda without a
            // throws clause.
            for (String body : posted(path)) out.add(new JSONObject(body).getString("event_type"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    private static JSONObject withEvent(String path, String event) throws Exception {
        for (String body : posted(path)) {
            JSONObject json = new JSONObject(body);
            if (event.equals(json.getString("event_type"))) return json;
        }
        // No matching record fails the test with the missing event named.
        throw new AssertionError("no " + event + " event");
    }

    /** Clicks the view showing target inside the smallest block that also shows anchor. */
    private static void clickBeside(Activity activity, String anchor, String target) {
        // Climbs from the anchor's view through its parents until one also contains the target,
        // then clicks the target there; if no parent does, the climb stops at the root.
        View v = viewWithText(activity.getWindow().getDecorView(), anchor);
        assertNotNull(anchor, v);
        while (v.getParent() instanceof View && viewWithText(v, target) == null) v = (View) v.getParent();
        clickIn(v, target);
    }

    private static EditText[] editTexts(View root) {
        List<EditText> out = new ArrayList<>();
        collectEditTexts(root, out);
        return out.toArray(new EditText[0]);
    }

    private static void collectEditTexts(View root, List<EditText> out) {
        // Depth-first with a parent before its children, so the array follows layout order and
        // index 0 is the first field on screen.
        if (root instanceof EditText) out.add((EditText) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) collectEditTexts(((ViewGroup) root).getChildAt(i), out);
        }
    }

}
