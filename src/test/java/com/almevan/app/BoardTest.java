/*
 * Tests the message board and the post page through helpers imported from CommunityJobsTest: start
 * builds a screen, tap and click press by text, shows and toast read what is displayed, and
 * lastBody reads the last request body the backend received. Data is set up through the API rather
 * than the screens: neighborPost creates a post as NEIGHBOR and then signs ME in, so each screen
 * opens with ME's session looking at someone else's post. Each test then checks three things: what
 * the screen shows, which requests reached the backend (StubServer.requests, lastBody), and what
 * the board holds afterwards (boardList).
 */
package com.almevan.app;

import static com.almevan.app.CommunityJobsTest.ME;
import static com.almevan.app.CommunityJobsTest.NEIGHBOR;
import static com.almevan.app.CommunityJobsTest.api;
import static com.almevan.app.CommunityJobsTest.confirmLatestDialog;
import static com.almevan.app.CommunityJobsTest.exact;
import static com.almevan.app.CommunityJobsTest.intent;
import static com.almevan.app.CommunityJobsTest.lastBody;
import static com.almevan.app.CommunityJobsTest.shows;
import static com.almevan.app.CommunityJobsTest.start;
import static com.almevan.app.CommunityJobsTest.tap;
import static com.almevan.app.CommunityJobsTest.toast;
import static com.almevan.app.CommunityJobsTest.verifyAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import backend.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The message board's jobs: the community's posts, replying from the list, deleting one's own
 * post and opening one; and the post page: its replies, replying, deleting and writing to the
 * author. The neighbour and I both live in 阳光花园.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardTest extends AppTestSupport {

    /** A post by the neighbour, then me signed in; returns the post's id. */
    static int neighborPost(String body) throws Exception {
        // The order matters: the post is created under NEIGHBOR's session, and ME signs in last,
        // so the screens and any later API calls act as ME.
        signIn(NEIGHBOR);
        verifyAs(1);
        int id = api().post("/api/board", new JSONObject().put("body", body)).getInt("id");
        signIn(ME);
        verifyAs(1);
        return id;
    }

    /**
     * The board as the signed-in user sees it, read straight from the API to check server state.
     */
    static JSONArray boardList() throws Exception {
        return api().get("/api/board", null).getJSONArray("list");
    }

    // ---------------------------------------------------------------- BoardActivity

    @Test
    public void boardLoadsRepliesAndOpensAPost() throws Exception {
        int id = neighborPost("周六上午停水，请提前储水");
        BoardActivity activity = start(BoardActivity.class, intent(BoardActivity.class));
        waitUntil("the posts", () -> shows(activity, "周六上午停水，请提前储水"));
        // The neighbour's posts are shown under 邻居0002; ME's replies appear under 邻居0001.
        assertTrue(shows(activity, "邻居0002"));
        assertTrue(shows(activity, "0 条回复"));
        // The composer stays hidden until a reply is started from a post.
        assertEquals(View.GONE, activity.composer.getVisibility());
        // Only my own posts can be deleted.
        assertNull(exact(activity.postList, "删除"));

        tap(activity, "回复");
        assertEquals(View.VISIBLE, activity.composer.getVisibility());
        // The hint names the author of the post being replied to.
        assertEquals("回复 邻居0002…", activity.inputField.getHint().toString());
        tap(activity, "发送");
        assertEquals("写点什么再发", toast());
        // An empty reply is refused on the device: a toast is shown and no request reaches the
        // backend.
        assertTrue(StubServer.requests("/api/board/" + id + "/replies").isEmpty());

        activity.inputField.setText("收到，谢谢");
        tap(activity, "发送");
        // A reply appears under the post as "name：text", the count goes from 0 to 1, and the
        // composer closes and is cleared.
        waitUntil("my reply under the post", () -> shows(activity, "邻居0001：收到，谢谢"));
        assertEquals("收到，谢谢", lastBody("/api/board/" + id + "/replies").getString("body"));
        assertTrue(shows(activity, "1 条回复"));
        assertEquals(View.GONE, activity.composer.getVisibility());
        assertEquals("", activity.inputField.getText().toString());

        // Clicking the post's text opens the detail page, passing the post id as the board_id
        // extra.
        click(activity, "周六上午停水");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BoardDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getIntExtra("board_id", 0));
    }

    @Test
    public void boardDeletesMyPostOnly() throws Exception {
        neighborPost("谁家的猫在三楼走廊");
        // neighborPost leaves ME signed in, so this second post is ME's own.
        api().post("/api/board", new JSONObject().put("body", "出一辆儿童自行车"));
        BoardActivity activity = start(BoardActivity.class, intent(BoardActivity.class));
        waitUntil("the posts", () -> shows(activity, "出一辆儿童自行车") && shows(activity, "谁家的猫在三楼走廊"));

        // Only ME's post has a delete button, so tapping by this text reaches that one.
        tap(activity, "删除");
        confirmLatestDialog();
        waitUntil("the list without my post", () -> !shows(activity, "出一辆儿童自行车") && shows(activity, "谁家的猫在三楼走廊"));
        assertNull(exact(activity.postList, "删除"));
        // The server keeps just the neighbour's post, confirming that the delete was sent and not
        // only hidden on screen.
        JSONArray left = boardList();
        assertEquals(1, left.length());
        assertEquals("谁家的猫在三楼走廊", left.getJSONObject(0).getString("body"));
    }

    @Test
    public void boardHoldsABlockedReplyForEditing() throws Exception {
        neighborPost("周六上午停水，请提前储水");
        BoardActivity activity = start(BoardActivity.class, intent(BoardActivity.class));
        waitUntil("the posts", () -> shows(activity, "周六上午停水，请提前储水"));
        // Both texts hold a word the backend blocks; each is held on screen as an unsent reply
        // instead of being posted.
        for (String text : new String[] {"来赌博吧", "还去赌博吗"}) {
            tap(activity, "回复");
            activity.inputField.setText(text);
            tap(activity, "发送");
            waitUntil("the held reply", () -> shows(activity, text));
        }
        assertTrue(shows(activity, "未发送 · 内容含违规词（已有 2 次违规记录）"));
        assertEquals(View.GONE, activity.composer.getVisibility());
        assertEquals("", activity.inputField.getText().toString());
        // Splitting with limit -1 keeps trailing empty parts, so parts minus one counts every
        // occurrence: "a赌博b赌博" gives 3 parts, so 2. Here, 2 means each held text appears once.
        assertEquals(2, screenText(activity).split("赌博", -1).length - 1);

        // Tapping one puts its text back for editing, and its card goes.
        click(activity, "来赌博吧");
        assertEquals(View.VISIBLE, activity.composer.getVisibility());
        assertEquals("来赌博吧", activity.inputField.getText().toString());
        // Still 2: one occurrence now in the input field and one in the card that remains.
        assertEquals(2, screenText(activity).split("赌博", -1).length - 1);
    }

    @Test
    public void boardWithoutPostsSaysSo() throws Exception {
        signIn(ME);
        verifyAs(1);
        BoardActivity activity = start(BoardActivity.class, intent(BoardActivity.class));
        // The empty-board text appears once the load returns no posts.
        waitUntil("the empty board", () -> shows(activity, "留言板还是空的"));
    }

    // ---------------------------------------------------------------- BoardDetailActivity

    @Test
    public void boardDetailLoadsAndReplies() throws Exception {
        int id = neighborPost("周六上午停水，请提前储水");
        BoardDetailActivity activity = start(BoardDetailActivity.class,
                intent(BoardDetailActivity.class).putExtra("board_id", id));
        waitUntil("the post", () -> shows(activity, "周六上午停水，请提前储水"));
        assertTrue(shows(activity, "邻居0002"));
        assertTrue(shows(activity, "回复 0"));
        // A post with no replies shows a prompt to write the first one.
        assertTrue(shows(activity, "还没有回复，说第一句吧"));
        assertTrue(shows(activity, "私聊 Ta"));
        // There is no delete button because the post belongs to the neighbour.
        assertNull(exact(activity.detailContainer, "删除"));

        // An empty reply is not sent.
        tap(activity, "发送");
        // Only the fact that a toast appeared is checked here, not its wording.
        assertTrue(ShadowToast.shownToastCount() > 0);
        assertTrue(StubServer.requests("/api/board/" + id + "/replies").isEmpty());

        activity.replyInput.setText("我家也停");
        tap(activity, "发送");
        waitUntil("my reply", () -> shows(activity, "邻居0001：我家也停"));
        assertTrue(shows(activity, "回复 1"));
        assertEquals("我家也停", lastBody("/api/board/" + id + "/replies").getString("body"));
        // The send button is enabled again once the reply has been sent.
        assertTrue(activity.sendButton.isEnabled());
    }

    @Test
    public void boardDetailHoldsABlockedReplyForEditing() throws Exception {
        int id = neighborPost("周六上午停水，请提前储水");
        BoardDetailActivity activity = start(BoardDetailActivity.class,
                intent(BoardDetailActivity.class).putExtra("board_id", id));
        waitUntil("the post", () -> shows(activity, "周六上午停水，请提前储水"));
        for (String text : new String[] {"来赌博吧", "还去赌博吗"}) {
            activity.replyInput.setText(text);
            tap(activity, "发送");
            waitUntil("the held reply", () -> shows(activity, text));
        }
        // After the two blocked attempts on this page, a card shows this count of earlier
        // violations.
        assertTrue(shows(activity, "未发送 · 内容含违规词（已有 1 次违规记录）"));
        assertTrue(activity.sendButton.isEnabled());
        assertEquals(2, screenText(activity).split("赌博", -1).length - 1);

        click(activity, "来赌博吧");
        // The tapped text is back in the reply field for editing.
        assertEquals("来赌博吧", activity.replyInput.getText().toString());
        assertEquals(2, screenText(activity).split("赌博", -1).length - 1);
    }

    @Test
    public void boardDetailChatsWithTheAuthor() throws Exception {
        int id = neighborPost("有人拼车去机场吗");
        BoardDetailActivity activity = start(BoardDetailActivity.class,
                intent(BoardDetailActivity.class).putExtra("board_id", id));
        waitUntil("the post", () -> shows(activity, "私聊 Ta"));
        tap(activity, "私聊 Ta");
        // A one-slot array lets the lambda store the intent, since lambdas can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent as it reads it, so the lambda keeps it in
        // next[0] for the checks below.
        waitUntil("the chat", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ChatActivity.class.getName(), next[0].getComponent().getClassName());
        // Exactly one conversation exists, and the chat screen was opened on it with the author's
        // nickname.
        JSONArray conversations = api().get("/api/chat/conversations", null).getJSONArray("list");
        assertEquals(1, conversations.length());
        assertEquals(conversations.getJSONObject(0).getInt("id"), next[0].getIntExtra("id", 0));
        assertEquals("邻居0002", conversations.getJSONObject(0).getString("nickname"));
    }

    @Test
    public void boardDetailDeletesMyPost() throws Exception {
        signIn(ME);
        verifyAs(1);
        // ME's own post, so the page offers delete, and writing to the author means writing to
        // oneself.
        int id = api().post("/api/board", new JSONObject().put("body", "出一辆儿童自行车")).getInt("id");
        BoardDetailActivity activity = start(BoardDetailActivity.class,
                intent(BoardDetailActivity.class).putExtra("board_id", id));
        waitUntil("the post", () -> shows(activity, "出一辆儿童自行车"));

        // Writing to oneself is refused and said so.
        tap(activity, "私聊 Ta");
        waitUntil("the refusal", () -> "不能和自己聊天".equals(toast()));
        // After the refusal, no chat screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        tap(activity, "删除");
        confirmLatestDialog();
        waitUntil("the page to close", activity::isFinishing);
        // Deleting closes the page with RESULT_OK, and the board is left empty.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, boardList().length());

        // Opened again from an old link, the page says the post is gone.
        BoardDetailActivity again = start(BoardDetailActivity.class,
                intent(BoardDetailActivity.class).putExtra("board_id", id));
        // The same id opened again shows the missing-post message instead of failing.
        waitUntil("the missing post", () -> shows(again, "留言不存在或已删除"));
    }
}
