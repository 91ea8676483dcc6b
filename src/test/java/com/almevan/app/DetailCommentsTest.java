/*
 * Robolectric tests for the post detail and the "我的评论" list, reusing accounts, seeding and tap
 * helpers from FeedJobsTest and PublishJobsTest. Each test creates its posts through the API as
 * their owner, then opens DetailActivity through openDetail, which returns once the post has
 * loaded. It checks the label on contactButton for the viewer's role, along with toasts, recorded
 * POSTs and the post's state read back from the server.
 */
package com.almevan.app;

import static com.almevan.app.FeedJobsTest.ME;
import static com.almevan.app.FeedJobsTest.NEIGHBOURS;
import static com.almevan.app.FeedJobsTest.seed;
import static com.almevan.app.PublishJobsTest.exactly;
import static com.almevan.app.PublishJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs of the post detail (DetailActivity) and "我的评论" (CommentsActivity). The detail's report
 * dialog is HelpJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailCommentsTest extends AppTestSupport {

    // ---- DetailActivity ----

    @Test
    public void detailShowsThePostAndALikeCountsIt() throws Exception {
        verifiedUser(NEIGHBOURS[0], 1);
        // The post is created while the verified neighbour is signed in, so the neighbour is its
        // seller.
        int id = api().post("/api/posts", new JSONObject().put("type", "sale").put("title", "九成新空气炸锅")
                .put("price", 120).put("description", "用过三次，配件齐全").put("express_ok", true)).getInt("id");
        UiHelper.logout(app());
        DetailActivity detail = openDetail(id);
        drainStarted(detail);
        // Logged out, a like opens login; back from it signed in, the next like counts.
        click(detail, "喜欢");
        // While signed out, a like starts LoginActivity instead of sending anything.
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // The same detail instance is kept, so the next like runs with the new sign-in.
        signIn(ME);
        String text = screenText(detail);
        assertTrue(text.contains("¥120"));
        assertTrue(text.contains("用过三次，配件齐全"));
        assertTrue(text.contains("支持快递"));
        assertTrue(text.contains("阳光花园"));
        assertEquals("联系卖家", detail.contactButton.getText().toString());

        click(detail, "喜欢");
        waitUntil("the like", () -> "已喜欢".contentEquals(detail.likeLabel.getText()));
        assertEquals("1", detail.likeCountText.getText().toString());
        // The like is counted once on the screen, once in recorded POSTs and once in the server's
        // like_count.
        assertEquals(1, posted("/api/posts/" + id + "/like").size());
        assertTrue(api().get("/api/posts/" + id, null).getJSONObject("post").getInt("like_count") == 1);
    }

    @Test
    public void missingPostSaysSoAndCloses() throws Exception {
        // No post has id 9999, so the detail shows a toast and closes.
        signIn(ME);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app(), DetailActivity.class).putExtra("id", 9999)).setup().get();
        waitUntil("the closing", detail::isFinishing);
        assertEquals("商品不存在或已删除", String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void contactSellerOpensTheConversationAboutThePost() throws Exception {
        // The seller's id from the sign-in response is what the chat must be about, together with
        // the post id.
        JSONObject seller = verifiedUser(NEIGHBOURS[0], 1);
        int id = api().post("/api/posts", new JSONObject().put("type", "sale").put("title", "闲置婴儿车").put("price", 200)).getInt("id");
        signIn(ME);
        DetailActivity detail = openDetail(id);
        drainStarted(detail);
        click(detail, "联系卖家");
        assertOpensChatAbout(detail, seller.getInt("id"), id);
    }

    @Test
    public void ownOpenPostOffersEditing() throws Exception {
        int id = seed(ME, "sale", "我的旧吉他", 260);
        DetailActivity detail = openDetail(id);
        // Shown to the owner of an open post, the contact button turns into an edit button.
        assertEquals("编辑商品", detail.contactButton.getText().toString());
        drainStarted(detail);
        click(detail, "编辑商品");
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the post id as edit_id.
        assertEquals(id, edit.getIntExtra("edit_id", 0));
    }

    @Test
    public void ownClosedPostIsRelistedForThirtyDays() throws Exception {
        int id = seed(ME, "sale", "下架的电暖器", 90);
        api().post("/api/posts/" + id + "/status", new JSONObject().put("status", "closed"));
        DetailActivity detail = openDetail(id);
        // For the owner's closed post the button offers relisting instead.
        assertEquals("重新上架", detail.contactButton.getText().toString());

        click(detail, "重新上架");
        AlertDialog confirm = latestAlert();
        tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        waitUntil("the relist", () -> "已重新上架 30 天".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, posted("/api/posts/" + id + "/renew").size());
        waitUntil("the reloaded detail", () -> "编辑商品".contentEquals(detail.contactButton.getText()));
        assertEquals("approved", api().get("/api/posts/" + id, null).getJSONObject("post").getString("status"));
    }

    @Test
    public void closedBoxPutsThePostBackUp() throws Exception {
        int id = seed(ME, "sale", "下架的书柜", 150);
        api().post("/api/posts/" + id + "/status", new JSONObject().put("status", "closed"));
        DetailActivity detail = openDetail(id);
        tap(exactly(detail, "上架"));
        waitUntil("the status change", () -> posted("/api/posts/" + id + "/status").size() == 2);
        // Index 1 is the tap's request; index 0 is the test's own "closed" POST. The box asks for
        // "pending", and the loop below waits for the server to report "approved".
        assertEquals("pending", new JSONObject(posted("/api/posts/" + id + "/status").get(1)).getString("status"));
        waitUntil("the server's state", () -> {
            try {
                // An API failure counts as not yet, so waitUntil keeps polling instead of failing.
                return "approved".equals(api().get("/api/posts/" + id, null).getJSONObject("post").getString("status"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    // ---- CommentsActivity ----

    @Test
    public void myCommentsListTheirPostsAndOpenOne() throws Exception {
        seed(NEIGHBOURS[0], "sale", "旧鱼缸架", 20);
        int id = seed(NEIGHBOURS[0], "sale", "旧鱼缸", 30);
        verifiedUser(ME, 1);
        // The comment goes on the second seeded post only, so the list must show one entry naming
        // that post.
        api().post("/api/posts/" + id + "/comments", new JSONObject().put("content", "还在吗？周末来拿"));
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, new Intent(app(), CommentsActivity.class)).setup().get();
        waitUntil("my comment", () -> screenText(comments).contains("还在吗？周末来拿"));
        assertTrue(screenText(comments).contains("评论了「旧鱼缸」"));
        assertTrue(screenText(comments).contains("共 1 条"));

        drainStarted(comments);
        click(comments, "还在吗？周末来拿");
        Intent open = shadowOf(comments).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        // The opened detail carries the commented post's id, not the other seeded post's.
        assertEquals(id, open.getIntExtra("id", 0));
    }

    @Test
    public void noCommentsShowTheEmptyNote() throws Exception {
        signIn(ME);
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, new Intent(app(), CommentsActivity.class)).setup().get();
        // A user who has commented on nothing gets the empty note.
        waitUntil("the empty note", () -> screenText(comments).contains("还没评论过"));
    }

    // ---- helpers ----

    static DetailActivity openDetail(int id) {
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app(), DetailActivity.class).putExtra("id", id)).setup().get();
        // Waits for both the loaded data and the rendered "描述" section, so callers can read
        // contactButton and screen text right away.
        waitUntil("the post", () -> detail.postData != null && screenText(detail).contains("描述"));
        return detail;
    }
}
