/*
 * Drives each screen of the help family through Robolectric against StubServer. A test first seeds
 * data through api() as one or more verified users, then signs in as ME, builds the activity and
 * polls with waitUntil until the background load is on screen. Navigation is checked by reading
 * the intent the screen started, after drainStarted has emptied the earlier ones. Request bodies
 * that reached the server are read back through posted(). Tests that need a failing network stop
 * StubServer and restart it in a finally block, so later tests find it running.
 */
package com.almevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import backend.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Jobs of the help family: the help tab (status, pinned card, on-sale count, board, posting,
 * shortcuts), a help post's comments, documents, the community rules, feedback and the complaint
 * dialog of a post.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest extends AppTestSupport {

    /**
     * Phone numbers the tests sign in with. Every test that seeds data as NEIGHBOUR switches back
     * to ME before building a screen, so the screen shows the neighbour's data as ME sees it.
     */
    private static final String ME = "13800000001";
    private static final String NEIGHBOUR = "13800000002";

    // ---- HelpActivity ----

    @Test
    public void helpTabShowsCommunityStatusAndOpensThePinnedNotice() throws Exception {
        // The neighbour files a pin request for the help position, and settleReviews runs before
        // ME signs in. The test then expects the pinned card to carry the request's title and
        // reason.
        verifiedUser(NEIGHBOUR, 1);
        api().post("/api/pin/requests", new JSONObject().put("title", "周六上午停水").put("position", "help").put("reason", "物业通知，请提前储水"));
        settleReviews();
        verifiedUser(ME, 1);

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        waitUntil("the community header", () -> screenText(help).contains("阳光花园"));
        // The count line is expected to read 2 registered and 1 online, with NEIGHBOUR and ME both
        // verified with 1.
        waitUntil("the online count", () -> screenText(help).contains("注册 2 · 在线 1"));
        waitUntil("the pinned notice", () -> screenText(help).contains("周六上午停水"));
        assertTrue(screenText(help).contains("物业通知，请提前储水"));

        // Empties the intents started so far, so the getNextStartedActivity call after the click
        // reads the one this click started.
        drainStarted(help);
        click(help, "周六上午停水");
        // The pinned card passes its title and body to PinNoticeActivity as extras holding the
        // same text as the pin request's fields.
        Intent pin = shadowOf(help).getNextStartedActivity();
        assertEquals(PinNoticeActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals("周六上午停水", pin.getStringExtra("title"));
        assertEquals("物业通知，请提前储水", pin.getStringExtra("body"));
    }

    @Test
    public void helpTabAsksAnUnverifiedNeighbourToVerifyFirst() throws Exception {
        // signIn without verifiedUser leaves ME unverified. The tab then shows the verify prompt
        // and the unverified label and hides cardContainer, and its button leads to
        // CertCenterActivity.
        signIn(ME);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        waitUntil("the verify prompt", () -> screenText(help).contains("先完成小区认证，才能看到本小区邻居的互助"));
        assertTrue(screenText(help).contains("小区未认证"));
        assertEquals(View.GONE, help.cardContainer.getVisibility());

        drainStarted(help);
        click(help, "去认证");
        assertEquals(CertCenterActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onSaleCountSaysWhetherNeighboursSellAnything() throws Exception {
        verifiedUser(ME, 1);
        // The first screen is built before anyone sells anything and must say so. The second is
        // built after NEIGHBOUR has posted a sale item, and must show the prompt to look instead.
        HelpActivity empty = Robolectric.buildActivity(HelpActivity.class).setup().get();
        waitUntil("the empty count", () -> screenText(empty).contains("还没有人在卖"));

        verifiedUser(NEIGHBOUR, 1);
        api().post("/api/posts", new JSONObject().put("type", "sale").put("title", "九成新电饭煲").put("price", 50));
        verifiedUser(ME, 1);
        HelpActivity selling = Robolectric.buildActivity(HelpActivity.class).setup().get();
        waitUntil("the count prompt", () -> screenText(selling).contains("点进去看看"));
        assertFalse(screenText(selling).contains("还没有人在卖"));
    }

    @Test
    public void boardListShowsNeighboursMessagesAndOpensOne() throws Exception {
        verifiedUser(NEIGHBOUR, 1);
        int boardId = api().post("/api/board", new JSONObject().put("body", "谁家有梯子借用一下")).getInt("id");
        // A user verified with 4 instead of 1 also posts. The assertion that its text is missing
        // shows the board lists only messages from ME's own community.
        verifiedUser("13800000007", 4);
        api().post("/api/board", new JSONObject().put("body", "别的小区的留言"));
        verifiedUser(ME, 1);

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        waitUntil("the board row", () -> screenText(help).contains("谁家有梯子借用一下"));
        // The row names the author as 邻居 plus the last four digits of NEIGHBOUR's number, with a
        // reply count of 0 because nobody has replied.
        assertTrue(screenText(help).contains("邻居0002"));
        assertTrue(screenText(help).contains("0 条回复"));
        assertFalse(screenText(help).contains("别的小区的留言"));

        drainStarted(help);
        click(help, "谁家有梯子借用一下");
        Intent open = shadowOf(help).getNextStartedActivity();
        assertEquals(BoardDetailActivity.class.getName(), open.getComponent().getClassName());
        // The row opens BoardDetailActivity with the id the server returned for this message, read
        // from the board_id extra. The 0 default only shows up if the extra is missing.
        assertEquals(boardId, open.getIntExtra("board_id", 0));
    }

    @Test
    public void postingTheFirstBoardMessageReachesTheBoard() throws Exception {
        verifiedUser(ME, 1);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // On an empty board, messageContainer holds one clickable child: the prompt that opens the
        // posting dialog. Waiting also for chatLoading to be false makes sure the load has
        // finished before the click.
        waitUntil("the empty board", () -> !help.chatLoading && help.messageContainer.getChildCount() == 1
                && help.messageContainer.getChildAt(0).hasOnClickListeners());
        help.messageContainer.getChildAt(0).performClick();
        AlertDialog dialog = latestAlert();
        editTextIn(dialog.getWindow().getDecorView()).setText("明早八点小区门口集合去买菜");
        // On success the dialog closes, a toast confirms, and the new row shows up on the same
        // screen without reopening it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitUntil("the new row", () -> screenText(help).contains("明早八点小区门口集合去买菜"));
        assertFalse(dialog.isShowing());
        assertEquals("已发到小区留言板", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertTrue(posted("/api/board").get(0).contains("明早八点"));
    }

    @Test
    public void refusedBoardMessageKeepsTheDialogOpenForAnotherTry() throws Exception {
        verifiedUser(ME, 1);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        waitUntil("the empty board", () -> !help.chatLoading && help.messageContainer.getChildCount() == 1
                && help.messageContainer.getChildAt(0).hasOnClickListeners());
        help.messageContainer.getChildAt(0).performClick();
        AlertDialog dialog = latestAlert();
        View send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // Nothing typed: the dialog refuses locally and sends nothing.
        send.performClick();
        // The posted list for /api/board stays empty, so the empty text was refused before any
        // request was made.
        assertTrue(posted("/api/board").isEmpty());

        // This text contains a word the server refuses. The reply surfaces as a toast about banned
        // words, while the dialog stays open and the send button stays enabled for another try.
        editTextIn(dialog.getWindow().getDecorView()).setText("周末一起去赌博吗");
        send.performClick();
        waitUntil("the server's refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("违规词"));
        assertTrue(dialog.isShowing());
        assertTrue(send.isEnabled());
    }

    @Test
    public void shortcutsOpenTheirScreens() throws Exception {
        verifiedUser(ME, 1);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        waitUntil("the community header", () -> screenText(help).contains("阳光花园"));
        // Each pair is a shortcut's label and the activity class its click must start. The loop
        // drains started intents before each click, so one shortcut's intent is never read as the
        // next one's.
        String[][] shortcuts = {
            {"骑手代取送", PickupRidersActivity.class.getName()},
            {"找师傅帮忙", ProvidersActivity.class.getName()},
            {"废旧资源回收", RecyclePriceActivity.class.getName()},
            {"小区群聊", GroupActivity.class.getName()},
            {"本小区在卖", FreeActivity.class.getName()},
            {"规则", HelpGuideActivity.class.getName()},
            {"发互助", PublishActivity.class.getName()},
        };
        for (String[] s : shortcuts) {
            drainStarted(help);
            click(help, s[0]);
            Intent started = shadowOf(help).getNextStartedActivity();
            assertNotNull(s[0], started);
            assertEquals(s[0], s[1], started.getComponent().getClassName());
            // The publish shortcut must also pass type help, so PublishActivity opens for a help
            // post.
            if (s[0].equals("发互助")) assertEquals("help", started.getStringExtra("type"));
        }
    }

    // ---- HelpDetailActivity ----

    @Test
    public void helpPostShowsItsComments() throws Exception {
        // The neighbour's help post already has one comment, so the detail is expected to show the
        // count 1 and that comment's text.
        int id = neighbourHelpPostWithComment();
        signIn(ME);
        HelpDetailActivity detail = openHelpPost(id);
        String text = screenText(detail);
        assertTrue(text.contains("装个挂钩，用半小时"));
        assertTrue(text.contains("邻居0002 · "));
        // The author line must end with a separator followed by the community name and a line
        // break. Passing text as the message prints the whole screen if the check fails.
        assertTrue(text, text.contains(" · 阳光花园\n"));
        assertTrue(text.contains("留言 1"));
        assertTrue(text.contains("我家有，下午来拿"));
    }

    @Test
    public void sendingACommentAddsItToThePost() throws Exception {
        int id = neighbourHelpPostWithComment();
        signIn(ME);
        HelpDetailActivity detail = openHelpPost(id);
        detail.replyInput.setText("谢谢，我三点过去");
        click(detail, "发送");

        // After sending, the comments come back from the server: the count moves from 1 to 2, the
        // new text is shown and the input is cleared.
        waitUntil("the reloaded comments", () -> screenText(detail).contains("留言 2"));
        assertTrue(screenText(detail).contains("谢谢，我三点过去"));
        assertEquals("", detail.replyInput.getText().toString());
        // Index 1 because index 0 is the neighbour's seeded comment, which was posted to the same
        // path.
        assertTrue(posted("/api/posts/" + id + "/comments").get(1).contains("谢谢，我三点过去"));
    }

    @Test
    public void refusedCommentsStayOnThisPhone() throws Exception {
        int id = neighbourHelpPostWithComment();
        signIn(ME);
        HelpDetailActivity detail = openHelpPost(id);
        // Counts the bodies already posted to this path, here the seeded comment, so the last
        // checks can compare against it.
        int sentBefore = posted("/api/posts/" + id + "/comments").size();

        // A one-character comment is refused on the phone with a toast and nothing is posted.
        detail.replyInput.setText("好");
        click(detail, "发送");
        assertEquals("写一句留言", String.valueOf(ShadowToast.getTextOfLatestToast()));

        // Texts with a banned word are sent, refused by the server and then kept as cards in
        // listContainer. The input clears and sending is false again.
        detail.replyInput.setText("来赌博吧");
        click(detail, "发送");
        waitUntil("the blocked card", () -> textOf(detail.listContainer).contains("来赌博吧"));
        assertEquals("", detail.replyInput.getText().toString());
        assertFalse(detail.sending);
        // Waits, with the clock advancing, until the send button is clickable again before the
        // second banned text is sent.
        waitAdvancing("the send button back", detail.sendBtn::isClickable);
        detail.replyInput.setText("还去赌博吗");
        CommunityJobsTest.tap(detail, "发送");
        waitUntil("the second blocked card", () -> textOf(detail.listContainer).contains("还去赌博吗"));
        // Each held comment shows once; tapping one puts its text back for editing and drops it.
        assertEquals(2, textOf(detail.listContainer).split("赌博", -1).length - 1);
        click(detail, "来赌博吧");
        assertEquals("来赌博吧", detail.replyInput.getText().toString());
        assertFalse(textOf(detail.listContainer).contains("来赌博吧"));
        assertTrue(textOf(detail.listContainer).contains("还去赌博吗"));
        // Two more bodies than before: both banned texts reached the server, while the
        // one-character text never left the phone. The server's list still holds only the seeded
        // comment, so neither refused text was stored.
        assertEquals(sentBefore + 2, posted("/api/posts/" + id + "/comments").size());
        assertEquals(1, api().get("/api/posts/" + id + "/comments", null).getJSONArray("list").length());
    }

    // ---- DocActivity ----

    @Test
    public void privacyPolicyOpensFromSettingsAndReads() throws Exception {
        signIn(ME);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The intent Settings starts is later passed straight to buildActivity, so DocActivity
        // receives the same title and path extras.
        drainStarted(settings);
        click(settings, "隐私政策");
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(DocActivity.class.getName(), open.getComponent().getClassName());

        DocActivity doc = Robolectric.buildActivity(DocActivity.class, open).setup().get();
        // Waits for the version line, which only appears once the document has loaded. The checks
        // that follow also need the loading placeholder to be gone.
        waitUntil("the document", () -> screenText(doc).contains("版本 2026.1 · 2026-01-01 生效"));
        String text = screenText(doc);
        assertTrue(text.contains("【一、我们收集的信息】"));
        assertTrue(text.contains("位置信息仅用于计算与小区的距离。"));
        assertFalse(text.contains("正在加载…"));
    }

    @Test
    public void documentThatCannotBeReadSaysSo() throws Exception {
        // The intent names a path the server has no document for. The screen must replace the
        // loading text with a failure message and show no version line.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocActivity.class)
                .putExtra("title", "发布规则").putExtra("path", "/api/docs/none");
        DocActivity doc = Robolectric.buildActivity(DocActivity.class, intent).setup().get();
        waitUntil("the failure text", () -> screenText(doc).contains("内容加载失败，请检查网络后重试"));
        assertFalse(screenText(doc).contains("正在加载…"));
        assertFalse(screenText(doc).contains("生效"));
    }

    // ---- RulesActivity / RuleDetailActivity ----

    @Test
    public void rulesOpenFromSettingsAndARuleOpensInFull() throws Exception {
        signIn(ME);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        drainStarted(settings);
        click(settings, "社区公约");
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(RulesActivity.class.getName(), open.getComponent().getClassName());

        RulesActivity rules = Robolectric.buildActivity(RulesActivity.class, open).setup().get();
        // Waits for the fourth rule's heading, then checks the first heading and the version line.
        waitUntil("the rules", () -> screenText(rules).contains("四、信息有效期"));
        assertTrue(screenText(rules).contains("一、真实描述"));
        assertTrue(screenText(rules).contains("版本 2026.1 · 2026-01-01 生效"));

        drainStarted(rules);
        click(rules, "三、安全交易");
        Intent rule = shadowOf(rules).getNextStartedActivity();
        assertEquals(RuleDetailActivity.class.getName(), rule.getComponent().getClassName());
        // The rule screen is read right after setup, with no waitUntil, so its number, title and
        // points are on screen as soon as the activity is set up.
        RuleDetailActivity detail = Robolectric.buildActivity(RuleDetailActivity.class, rule).setup().get();
        String text = screenText(detail);
        assertTrue(text.contains("第 三 条"));
        assertTrue(text.contains("安全交易"));
        assertTrue(text.contains("建议当面交易"));
        assertTrue(text.contains("不要提前转账"));
        assertTrue(text.contains("贵重物品当面验货"));
        // The confirm button finishes the activity.
        click(detail, "我知道了");
        assertTrue(detail.isFinishing());
    }

    @Test
    public void rulesThatFailToLoadCanBeRetried() throws Exception {
        signIn(ME);
        RulesActivity rules;
        // The server is down while the screen first loads, which produces the failure card. The
        // finally block restarts it even if the wait fails. rules is assigned inside the try and
        // used after it; this compiles because any failure there throws out of the method.
        StubServer.stop();
        try {
            rules = Robolectric.buildActivity(RulesActivity.class).setup().get();
            waitUntil("the failure card", () -> screenText(rules).contains("公约读取失败"));
        } finally {
            StubServer.start();
        }
        // With the server back, the retry link reloads the rules and the failure card goes away.
        click(rules, "点这里重试");
        waitUntil("the rules", () -> screenText(rules).contains("一、真实描述"));
        assertFalse(screenText(rules).contains("公约读取失败"));
    }

    // ---- FeedbackActivity / FeedbackDetailActivity ----

    @Test
    public void submittedFeedbackReachesTheTeamAndClearsTheForm() throws Exception {
        signIn(ME);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Choosing this category makes the body carry category bug.
        click(feedback, "功能故障");
        feedback.contentInput.setText("发布页上传第二张图片时会闪退");
        feedback.contactInput.setText("微信 lin_2026");
        // The label counts attached images out of 3. The click starts a picker for result with
        // request code 93, and returning the album photo uploads it and moves the label to 1/3.
        click(feedback, "添加图片 0/3");
        ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(93, pick.requestCode);
        shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(MessagesJobsTest.albumPhoto()));
        waitUntil("the attached image", () -> screenText(feedback).contains("添加图片 1/3"));
        click(feedback, "提交反馈");

        // An emptied content field shows the submit finished. The contact field and the image
        // label must also be reset, to empty and to 0/3.
        waitUntil("the form reset", () -> feedback.contentInput.getText().length() == 0);
        JSONObject sent = new JSONObject(posted("/api/feedback").get(0));
        assertEquals("发布页上传第二张图片时会闪退", sent.getString("content"));
        assertEquals("bug", sent.getString("category"));
        assertEquals("微信 lin_2026", sent.getString("contact"));
        assertEquals(1, sent.getJSONArray("images").length());
        assertEquals("", feedback.contactInput.getText().toString());
        assertTrue(screenText(feedback).contains("添加图片 0/3"));

        // The server then leaves a receipt notice quoting the content. Tapping it starts
        // FeedbackDetailActivity; the test polls for that start rather than reading it at once,
        // since it comes after the tap has returned.
        SysMsgActivity notices = Robolectric.buildActivity(SysMsgActivity.class).setup().get();
        waitUntil("the receipt", () -> screenText(notices).contains("「发布页上传第二张图片时会闪退」我们会尽快处理"));
        drainStarted(notices);
        click(notices, "反馈已收到");
        waitUntil("the feedback to open", () -> shadowOf(notices).peekNextStartedActivity() != null);
        Intent open = shadowOf(notices).getNextStartedActivity();
        assertEquals(FeedbackDetailActivity.class.getName(), open.getComponent().getClassName());
        FeedbackDetailActivity detail = Robolectric.buildActivity(FeedbackDetailActivity.class, open).setup().get();
        waitUntil("the feedback's page", () -> screenText(detail).contains("发布页上传第二张图片时会闪退"));
    }

    @Test
    public void anImageThatCannotBeUploadedSaysSo() throws Exception {
        signIn(ME);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        click(feedback, "添加图片 0/3");
        ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
        // The server stops after the picker starts but before the result is handed back, so the
        // upload itself fails. A toast reports it and the label stays at 0/3.
        StubServer.stop();
        try {
            shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(MessagesJobsTest.albumPhoto()));
            waitUntil("the failure", () -> ShadowToast.showedToast("图片上传失败，检查网络"));
        } finally {
            StubServer.start();
        }
        assertTrue(screenText(feedback).contains("添加图片 0/3"));
    }

    @Test
    public void tooShortFeedbackIsNotSent() throws Exception {
        signIn(ME);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // A two-character text is refused on the phone with a toast. Nothing is posted and the
        // text stays in the field for editing.
        feedback.contentInput.setText("闪退");
        click(feedback, "提交反馈");
        assertEquals("把问题写清楚一点，方便我们定位", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertTrue(posted("/api/feedback").isEmpty());
        assertEquals("闪退", feedback.contentInput.getText().toString());
    }

    @Test
    public void feedbackDetailShowsTheFeedbackAwaitingAReply() throws Exception {
        signIn(ME);
        // ME creates the feedback directly through api(), and its id opens the detail screen. With
        // no reply yet, the screen shows it as awaiting a reply, together with the contact.
        int id = api().post("/api/feedback", new JSONObject().put("content", "希望增加夜间模式").put("category", "suggestion")
                .put("contact", "13800000001").put("images", new JSONArray())).getInt("id");
        FeedbackDetailActivity detail = Robolectric.buildActivity(FeedbackDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FeedbackDetailActivity.class).putExtra("id", id)).setup().get();
        waitUntil("the feedback", () -> screenText(detail).contains("希望增加夜间模式"));
        String text = screenText(detail);
        assertTrue(text.contains("待回复"));
        assertTrue(text.contains("联系方式：13800000001"));
        click(detail, "我知道了");
        assertTrue(detail.isFinishing());
    }

    @Test
    public void someoneElsesFeedbackShowsTheServersAnswer() throws Exception {
        signIn(NEIGHBOUR);
        // The feedback belongs to NEIGHBOUR, so ME's request for it is refused. The screen shows
        // an error card with the server's message and none of the content.
        int id = api().post("/api/feedback", new JSONObject().put("content", "别人的反馈内容").put("images", new JSONArray())).getInt("id");
        signIn(ME);
        FeedbackDetailActivity detail = Robolectric.buildActivity(FeedbackDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FeedbackDetailActivity.class).putExtra("id", id)).setup().get();
        waitUntil("the error card", () -> screenText(detail).contains("反馈读取失败"));
        assertTrue(screenText(detail).contains("反馈不存在"));
        assertFalse(screenText(detail).contains("别人的反馈内容"));
    }

    // ---- complaint dialog ----

    @Test
    public void reportingAPostSendsTheChosenReasonOnce() throws Exception {
        verifiedUser(NEIGHBOUR, 1);
        int id = api().post("/api/posts", new JSONObject().put("type", "sale").put("title", "全新蓝牙耳机").put("price", 99)).getInt("id");
        verifiedUser(ME, 1);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("id", id)).setup().get();
        // Polls until the post has loaded, which is when its report button exists.
        waitUntil("the post", () -> reportButton(detail) != null);

        reportButton(detail).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View panel = dialog.getWindow().getDecorView();
        assertNotNull(viewWithText(panel, "投诉该商品"));
        // Submitting without a reason sends nothing.
        clickIn(panel, "提交投诉");
        assertTrue(dialog.isShowing());

        // reportReasons[1] is the reason whose text the body must carry, 虚假信息. The optional detail
        // goes into the dialog's edit text.
        clickIn(panel, UiHelper.reportReasons[1]);
        editTextIn(panel).setText("图片是网上找的");
        clickIn(panel, "提交投诉");
        // Waits with the clock advancing, since the submission completes later. Then the success
        // toast must be the latest one and the dialog must be closed.
        waitAdvancing("the report", () -> "已提交投诉，管理员会尽快核实处理".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(dialog.isShowing());
        List<String> sent = posted("/api/posts/" + id + "/report");
        // Exactly one body reached this post's report path.
        assertEquals(1, sent.size());
        JSONObject body = new JSONObject(sent.get(0));
        assertEquals("虚假信息", body.getString("reason"));
        assertEquals("图片是网上找的", body.getString("detail"));

        // A second tap on the same post is answered on the phone with an already-reported toast.
        reportButton(detail).performClick();
        assertEquals("已经提交过这条投诉了", String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    // ---- helpers ----

    private static int neighbourHelpPostWithComment() throws Exception {
        // NEIGHBOUR creates a help post with a description and adds one comment to it. The callers
        // sign in as ME afterwards. Returns the post id.
        verifiedUser(NEIGHBOUR, 1);
        int id = api().post("/api/posts", new JSONObject().put("type", "help").put("title", "求借电钻")
                .put("description", "装个挂钩，用半小时")).getInt("id");
        api().post("/api/posts/" + id + "/comments", new JSONObject().put("content", "我家有，下午来拿"));
        return id;
    }

    private static HelpDetailActivity openHelpPost(int id) {
        // Waits until both the title and the comment count label are shown, so callers start from
        // a loaded screen.
        HelpDetailActivity detail = Robolectric.buildActivity(HelpDetailActivity.class,
                new Intent(app(), HelpDetailActivity.class).putExtra("id", id)).setup().get();
        waitUntil("the help post", () -> screenText(detail).contains("求借电钻") && screenText(detail).contains("留言 "));
        return detail;
    }

    /** The post's report button: the one view whose click runs DetailClickListener's report mode. */
    private static View reportButton(Activity activity) {
        // Walks the window's views and returns the first one whose click listener is a
        // DetailClickListener with mode 2. It returns null until the post has drawn that view,
        // which the report test polls for.
        return find(activity.getWindow().getDecorView(), v -> {
            View.OnClickListener l = shadowOf(v).getOnClickListener();
            return l instanceof DetailClickListener && ((DetailClickListener) l).mode == 2;
        });
    }

}
