/*
 * Exercises the chat screens against StubServer with two parties. ME signs in through the app,
 * while a Neighbour logs in over raw HTTP with its own token and posts messages, typing pings,
 * blocks and replies, so the screen under test sees another resident's actions arrive. Screens are
 * built through open(), which records each controller so the @After hook can pause, stop and
 * destroy them and end their stream threads. waitUntil only polls, while waitWhileTimePasses also
 * moves the main looper's clock for delayed work. Checks read StubServer's recorded requests and
 * the SseClient log.
 */
package com.almevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import backend.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/**
 * The messages family as a resident uses it: the community group chat, a one-to-one chat whose
 * new messages arrive over /api/stream, the conversation list and the system notices. The other
 * side of each conversation is a second resident ("邻居0002") acting on the stand-in's API with
 * their own token, as their own phone would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesJobsTest extends AppTestSupport {

    /**
     * ME's number. The app names a resident 邻居 plus the last four digits of their number, as the
     * assertions on 邻居0002 for the neighbour show.
     */
    private static final String ME = "13800000001";
    /**
     * Controllers of every screen built by open() during this test; closeScreens tears each one
     * down afterwards.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @BeforeClass
    public static void frequentKeepAlives() {
        // Under the JDK's TLS, closing a stream (each screen does so on pause) waits for the reader's
        // next line; frequent keep-alive lines keep that wait short.
        System.setProperty("stub.keepalive.ms", "250");
    }

    @After
    public void closeScreens() {
        // Pausing closes each screen's event stream, so no reader thread outlives its test.
        for (ActivityController<?> c : opened) {
            // Each controller goes through pause, stop, then destroy. A failure on one is
            // swallowed, so the remaining screens are still closed.
            try {
                c.pause().stop().destroy();
            } catch (Throwable ignored) {
            }
        }
    }

    // ---- MessagesActivity: the conversation list ----

    @Test
    public void conversationListShowsEachChatWithItsUnreadCountAndOpensIt() throws Exception {
        // The neighbour opens a conversation with ME and sends one message, so the list has one
        // row with one unread message.
        int conv = chatFromNeighbour(signIn(ME), neighbour(), "自行车还在吗");
        MessagesActivity list = open(MessagesActivity.class, null);
        waitUntil("the conversation row", () -> textOf(list.listContainer).contains("自行车还在吗"));
        String rows = textOf(list.listContainer);
        assertTrue(rows, rows.contains("邻居0002\n自行车还在吗\n"));
        // The row reads as name, last message, one more line, then the unread count. The pattern
        // requires that count line to be exactly 1, for example last message, any line, then 1.
        assertTrue("one unread message is counted: " + rows, Pattern.compile("自行车还在吗\n[^\n]*\n1\n").matcher(rows).find());

        click(list, "邻居0002");
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The row opens ChatActivity with the conversation id in the id extra.
        assertEquals(conv, chat.getIntExtra("id", 0));
    }

    @Test
    public void longPressingAConversationDeletesItAfterConfirming() throws Exception {
        chatFromNeighbour(signIn(ME), neighbour(), "自行车还在吗");
        MessagesActivity list = open(MessagesActivity.class, null);
        waitUntil("the conversation row", () -> textOf(list.listContainer).contains("邻居0002"));

        // longPress climbs from the name's text view to the first long-clickable ancestor and
        // long-presses it.
        longPress(list, "邻居0002");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除会话？", String.valueOf(shadowOf(ask).getTitle()));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the deleted toast", () -> "会话已删除".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil("the row to go", () -> !textOf(list.listContainer).contains("邻居0002"));
        // The deletion reached the server: ME's conversation list there is now empty.
        assertEquals(0, myApi("GET", "/api/chat/conversations").getJSONArray("list").length());
    }

    @Test
    public void systemMessagesCardOpensTheNotices() throws Exception {
        signIn(ME);
        MessagesActivity list = open(MessagesActivity.class, null);
        click(list, "系统消息");
        assertEquals(SysMsgActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listRefreshesItselfWhenAMessageArrivesOnTheStream() throws Exception {
        Neighbour n = neighbour();
        int conv = chatFromNeighbour(signIn(ME), n, "自行车还在吗");
        MessagesActivity list = open(MessagesActivity.class, null);
        waitUntil("the conversation row", () -> textOf(list.listContainer).contains("自行车还在吗"));
        // The row is loaded and the stream connected before the neighbour sends, so the new
        // message can only arrive as a stream event, not in the first load.
        waitUntil("the event stream", MessagesJobsTest::streamOpen);

        n.call("POST", "/api/chat/conversations/" + conv + "/messages", text("今晚八点来拿"));
        // The clock is moved while waiting, so the list reload that follows the event gets to run.
        waitWhileTimePasses("the list to reload", () -> textOf(list.listContainer).contains("今晚八点来拿"));
    }

    // ---- SysMsgActivity: system notices ----

    @Test
    public void noticesAreListedAndOpeningOneMarksItReadAndOpensItsTarget() throws Exception {
        // ME posts on the board and the neighbour replies, which leaves ME an unread reply notice.
        neighbourRepliesToMyBoardPost();
        SysMsgActivity notices = open(SysMsgActivity.class, null);
        waitUntil("the notice", () -> textOf(notices.listContainer).contains("留言有新回复"));
        assertTrue(textOf(notices.listContainer).contains("邻居0002：算我一个"));

        click(notices, "留言有新回复");
        waitUntil("the board to open", () -> shadowOf(notices).peekNextStartedActivity() != null);
        assertEquals(BoardActivity.class.getName(), shadowOf(notices).getNextStartedActivity().getComponent().getClassName());
        // Opening the notice also marked it read on the server: the unread notification count is
        // 0.
        assertEquals(0, myApi("GET", "/api/notifications/unread").getInt("unread_notifications"));
    }

    @Test
    public void aMuteNoticeWithoutTargetOpensTheMuteScreen() throws Exception {
        signIn(ME);
        joinCommunity(null);
        // The third refused post mutes the sender and leaves a "mute" notice with no target.
        for (int i = 0; i < 3; i++) {
            try {
                // Each post goes through the app's client as ME. A refusal throws and is caught,
                // so the loop reaches all three attempts.
                ApiClient.getInstance(app()).post("/api/board", new JSONObject().put("body", "代办假证"));
            } catch (Exception refused) {
                // expected: the board refuses the post
            }
        }
        SysMsgActivity notices = open(SysMsgActivity.class, null);
        waitUntil("the mute notice", () -> textOf(notices.listContainer).contains("你已被禁言"));
        // A notice with no target opens MuteNoticeActivity.
        click(notices, "你已被禁言");
        waitUntil("the mute screen to open", () -> shadowOf(notices).peekNextStartedActivity() != null);
        assertEquals(MuteNoticeActivity.class.getName(), shadowOf(notices).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void markAllReadClearsTheUnreadNotices() throws Exception {
        neighbourRepliesToMyBoardPost();
        SysMsgActivity notices = open(SysMsgActivity.class, null);
        waitUntil("the notice", () -> textOf(notices.listContainer).contains("留言有新回复"));

        click(notices, "全部已读");
        waitUntil("the confirmation", () -> "已全部标为已读".equals(ShadowToast.getTextOfLatestToast()));
        // The unread count falls to 0, but the notice stays listed after the list reloads.
        assertEquals(0, myApi("GET", "/api/notifications/unread").getInt("unread_notifications"));
        waitUntil("the list again", () -> textOf(notices.listContainer).contains("留言有新回复"));
    }

    // ---- ChatActivity: one-to-one chat ----

    @Test
    public void openingAChatShowsTheNeighbourAndTheMessagesAndMarksThemRead() throws Exception {
        int conv = chatFromNeighbour(signIn(ME), neighbour(), "你好，自行车还在吗");
        // Before the chat opens, the server counts 1 unread message for ME; opening the chat must
        // bring it to 0.
        assertEquals(1, myApi("GET", "/api/notifications/unread").getInt("unread_messages"));
        ChatActivity chat = openChat(conv);
        assertTrue(screenText(chat).contains("邻居0002"));
        waitUntil("the read mark", () -> unreadMessages() == 0);
    }

    @Test
    public void aStaleSessionMakesTheStreamWaitBeforeTryingAgain() throws Exception {
        ChatActivity chat = openChat(chatFromNeighbour(signIn(ME), neighbour(), "你好，自行车还在吗"));
        // Replacing the saved token with a value the server does not know makes every request from
        // the new SseClient be refused.
        UiHelper.saveSession(chat, "stale-token", UiHelper.getUserJson(chat));
        SseClient refused = new SseClient(chat, UiHelper.getToken(chat), new VoiceCallback(chat));
        // Only stream requests made from here on are counted, so the chat screen's own earlier
        // ones are left out.
        int before = StubServer.requests("/api/stream").size();
        refused.connect();
        Thread.sleep(2500);
        refused.disconnect();
        // Header, ticket and query token are each refused; then the back-off waits 1 s, 2 s...
        assertTrue(StubServer.requests("/api/stream").size() - before <= 6);
    }

    @Test
    public void aChatThatCannotBeOpenedSaysSo() throws Exception {
        signIn(ME);
        // Someone else's (here: no one's) conversation: the server refuses it, and a retry is offered.
        ChatActivity missing = open(ChatActivity.class, new Intent(app(), ChatActivity.class).putExtra("id", 999));
        waitUntil("the error", () -> textOf(missing.messageList).contains("会话打不开"));
        assertTrue(textOf(missing.messageList).contains("会话不存在\n点此重试"));
        // No id at all: nothing to ask the server, and nothing to retry.
        ChatActivity none = open(ChatActivity.class, new Intent(app(), ChatActivity.class));
        // Without an id extra, the list holds exactly the title and the message. The exact match
        // proves there is no retry line.
        assertEquals("会话打不开\n会话不存在\n", textOf(none.messageList));
    }

    @Test
    public void tappingTheNeighboursAvatarOpensTheirPage() throws Exception {
        Neighbour n = neighbour();
        ChatActivity chat = openChat(chatFromNeighbour(signIn(ME), n, "你好，自行车还在吗"));
        View bubble = viewWithText(chat.messageList, "你好，自行车还在吗");
        // The bubble's grandparent is the message row, whose first child is the sender's avatar.
        View row = (View) bubble.getParent().getParent();
        ((ViewGroup) row).getChildAt(0).performClick();
        Intent page = shadowOf(chat).getNextStartedActivity();
        assertEquals(NeighborActivity.class.getName(), page.getComponent().getClassName());
        // The avatar opens NeighborActivity with the neighbour's user id.
        assertEquals(n.id, page.getIntExtra("user_id", 0));
    }

    @Test
    public void sendingTextPostsItAndShowsItInTheChat() throws Exception {
        int conv = chatFromNeighbour(signIn(ME), neighbour(), "你好，自行车还在吗");
        ChatActivity chat = openChat(conv);
        type(chat.inputEditText, "明天下午来拿");
        click(chat, "发送");
        waitUntil("my message in the list", () -> textOf(chat.messageList).contains("明天下午来拿"));
        // After sending, the input is cleared, and the last body on this path is the text with
        // type text.
        assertEquals("", chat.inputEditText.getText().toString());
        JSONObject sent = lastBody("/api/chat/conversations/" + conv + "/messages");
        assertEquals("明天下午来拿", sent.getString("content"));
        assertEquals("text", sent.getString("type"));
    }

    @Test
    public void aMessageArrivingOnTheStreamIsShownAndMarkedRead() throws Exception {
        Neighbour n = neighbour();
        int conv = chatFromNeighbour(signIn(ME), n, "你好，自行车还在吗");
        ChatActivity chat = openChat(conv);
        String reads = "/api/chat/conversations/" + conv + "/read";
        // Opening the chat posts one read mark. The streamed message must cause a second one,
        // which the final assertion checks as 2.
        waitUntil("the read mark on open", () -> StubServer.requests(reads).size() == 1);
        waitUntil("the event stream", MessagesJobsTest::streamOpen);

        n.call("POST", "/api/chat/conversations/" + conv + "/messages", text("我到楼下了"));
        waitUntil("the streamed message", () -> textOf(chat.messageList).contains("我到楼下了"));
        // The clock is moved while waiting, since marking the streamed message read happens later.
        waitWhileTimePasses("the streamed message to be marked read", () -> unreadMessages() == 0);
        assertEquals(2, StubServer.requests(reads).size());
    }

    @Test
    public void aRefusedTextBecomesAnItemThatPutsItBackForEditing() throws Exception {
        ChatActivity chat = openChat(chatFromNeighbour(signIn(ME), neighbour(), "你好，自行车还在吗"));
        type(chat.inputEditText, "一起去赌博吗");
        click(chat, "发送");
        // A banned word gets the text refused. It becomes an item labelled unsent with the
        // banned-word reason, and the input clears.
        waitUntil("the refused item", () -> textOf(chat.messageList).contains("未发送 · 内容含违规词"));
        assertEquals("", chat.inputEditText.getText().toString());

        // Tapping the item puts its text back in the input and removes the item. The wait checks
        // that the neighbour's greeting is still listed and that no unsent item remains.
        click(chat, "一起去赌博吗");
        assertEquals("一起去赌博吗", chat.inputEditText.getText().toString());
        waitUntil("the list without the item", () -> textOf(chat.messageList).contains("你好，自行车还在吗")
                && !textOf(chat.messageList).contains("未发送"));
    }

    @Test
    public void aTextTheServerRejectsGoesBackIntoTheInputWithTheReason() throws Exception {
        JSONObject me = signIn(ME);
        Neighbour n = neighbour();
        ChatActivity chat = openChat(chatFromNeighbour(me, n, "你好，自行车还在吗"));
        // The neighbour blocks ME after the chat is open, so the server refuses the send with the
        // blocked reason.
        n.call("POST", "/api/blocks", new JSONObject().put("user_id", me.getInt("id")));

        type(chat.inputEditText, "还在吗");
        click(chat, "发送");
        waitUntil("the reason", () -> "对方已把你拉黑，消息无法送达".equals(ShadowToast.getTextOfLatestToast()));
        // On a refusal from the server, the text stays in the input and the send button stays
        // enabled, unlike the held items for banned words.
        assertEquals("还在吗", chat.inputEditText.getText().toString());
        assertTrue(chat.sendButton.isEnabled());
    }

    @Test
    public void blockingTheNeighbourFromTheMenuClosesTheChat() throws Exception {
        Neighbour n = neighbour();
        ChatActivity chat = openChat(chatFromNeighbour(signIn(ME), n, "你好，自行车还在吗"));
        click(chat, "···");
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("会话设置", String.valueOf(shadowOf(menu).getTitle()));
        // Item 0 of the settings menu leads to a block confirmation. Confirming posts the
        // neighbour's id to /api/blocks and finishes the chat.
        shadowOf(menu).clickOnItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("拉黑 邻居0002？", String.valueOf(shadowOf(confirm).getTitle()));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitUntil("the chat to close", chat::isFinishing);
        assertEquals(n.id, lastBody("/api/blocks").getInt("user_id"));
        assertEquals("已拉黑，可在设置里取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myTypingIsSentAndTheNeighboursTypingIsShown() throws Exception {
        Neighbour n = neighbour();
        int conv = chatFromNeighbour(signIn(ME), n, "你好，自行车还在吗");
        ChatActivity chat = openChat(conv);
        // Typing one character sends exactly one typing ping for this conversation.
        type(chat.inputEditText, "我");
        waitUntil("my typing ping", () -> StubServer.requests("/api/chat/conversations/" + conv + "/typing").size() == 1);

        n.call("POST", "/api/chat/conversations/" + conv + "/typing", new JSONObject());
        // The neighbour's ping must show the typing hint; the clock is moved while waiting for it.
        waitWhileTimePasses("the typing hint", () -> screenText(chat).contains("对方正在输入…"));
    }

    @Test
    public void aPhotoFromTheAlbumIsUploadedAndSent() throws Exception {
        int conv = chatFromNeighbour(signIn(ME), neighbour(), "你好，自行车还在吗");
        ChatActivity chat = openChat(conv);
        click(chat, "＋");
        click(chat, "照片");
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(albumPhoto()));
        // Size 2 because the neighbour's greeting is the first message body on this path; the
        // image is the second.
        waitUntil("the image message", () -> StubServer.requests("/api/chat/conversations/" + conv + "/messages").size() == 2);
        JSONObject sent = lastBody("/api/chat/conversations/" + conv + "/messages");
        assertEquals("image", sent.getString("type"));
        assertEquals(1, StubServer.requests("/api/upload/image").size());
        // One upload request was made, and the message content is the uploaded image's name,
        // ending in .jpg.
        assertTrue(sent.getString("content"), sent.getString("content").endsWith(".jpg"));
    }

    @Test
    // Native graphics' BitmapFactory.decodeFile needs java.io opened to it (see the group camera).
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void aCameraPhotoIsUploadedAndSentInTheChat() throws Exception {
        int conv = chatFromNeighbour(signIn(ME), neighbour(), "你好，自行车还在吗");
        ChatActivity chat = openChat(conv);
        click(chat, "＋");
        click(chat, "拍照");
        ShadowActivity.IntentForResult capture = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.intent.getAction());
        // The result intent is null, so the screen must read the photo from chat.cameraFile. The
        // test writes a JPEG there before handing back the result.
        try (FileOutputStream out = new FileOutputStream(chat.cameraFile)) {
            out.write(jpeg());
        }

        shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // sent() skips requests without a body, so 2 means the greeting plus the photo.
        waitUntil("the photo message", () -> sent("/api/chat/conversations/" + conv + "/messages").size() == 2);
        assertEquals("image", lastBody("/api/chat/conversations/" + conv + "/messages").getString("type"));
        assertEquals(1, StubServer.requests("/api/upload/image").size());
    }

    @Test
    public void myLocationIsSentAndShownAsAMapCard() throws Exception {
        int conv = chatFromNeighbour(signIn(ME), neighbour(), "你好，自行车还在吗");
        // The permission and GPS's last known fix are set before the chat opens. The sent content
        // is latitude and longitude joined by a comma, 30.2803,120.1162.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.2803);
        here.setLongitude(120.1162);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ChatActivity chat = openChat(conv);

        click(chat, "＋");
        click(chat, "位置");
        waitUntil("the location card", () -> textOf(chat.messageList).contains("点击查看地图"));
        JSONObject sentBody = lastBody("/api/chat/conversations/" + conv + "/messages");
        assertEquals("location", sentBody.getString("type"));
        assertEquals("30.2803,120.1162", sentBody.getString("content"));
    }

    @Test
    public void spokenTextIsSentInTheChat() throws Exception {
        int conv = chatFromNeighbour(signIn(ME), neighbour(), "你好，自行车还在吗");
        ChatActivity chat = openChat(conv);
        // The microphone button sits between "＋" and the input.
        ((ViewGroup) chat.inputEditText.getParent()).getChildAt(1).performClick();
        ShadowActivity.IntentForResult listen = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.intent.getAction());

        // The recogniser result list carries one phrase, which must be sent as the message
        // content.
        ArrayList<String> heard = new ArrayList<>();
        heard.add("我五点下班");
        shadowOf(chat).receiveResult(listen.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        waitUntil("the spoken message", () -> textOf(chat.messageList).contains("我五点下班"));
        assertEquals("我五点下班", lastBody("/api/chat/conversations/" + conv + "/messages").getString("content"));
    }

    // ---- GroupActivity: the community group chat ----

    @Test
    public void openingTheGroupShowsTheCommunityAndItsMessages() throws Exception {
        Neighbour n = groupNeighbour();
        // Posted before the group opens, so it shows up in the first load together with the
        // neighbour's name.
        n.call("POST", "/api/group/messages", text("谁的快递放错门口了"));
        GroupActivity group = openGroup();
        waitUntil("the messages", () -> textOf(group.messageContainer).contains("谁的快递放错门口了"));
        assertTrue(textOf(group.messageContainer).contains("邻居0002"));
        assertTrue(screenText(group).contains("阳光花园群聊"));
    }

    @Test
    public void aGroupThatFailsToLoadSaysWhyAndRetries() throws Exception {
        signIn(ME);
        GroupActivity group = open(GroupActivity.class, null);
        // ME is not verified yet, so the load fails and shows why. After verifying, the retry link
        // loads the empty group.
        waitUntil("the error card", () -> textOf(group.messageContainer).contains("群聊加载失败"));
        assertTrue(textOf(group.messageContainer).contains("认证小区后才能进入群聊"));

        joinCommunity(null);
        click(group, "点此重试");
        waitUntil("the group", () -> textOf(group.messageContainer).contains("群里还没有人说话"));
    }

    @Test
    public void sendingTextPostsItAndShowsItAsMine() throws Exception {
        groupNeighbour();
        GroupActivity group = openGroup();
        waitUntil("the empty group", () -> textOf(group.messageContainer).contains("群里还没有人说话"));
        type(group.inputEdit, "今晚停水吗");
        click(group, "发送");
        // ME's own messages carry the label 我 on its own line.
        waitUntil("my message", () -> textOf(group.messageContainer).contains("我\n"));
        assertTrue(textOf(group.messageContainer).contains("今晚停水吗"));
        assertEquals("", group.inputEdit.getText().toString());
        JSONObject sent = lastBody("/api/group/messages");
        assertEquals("今晚停水吗", sent.getString("content"));
        assertEquals("text", sent.getString("type"));
    }

    @Test
    public void aNeighboursMessageArrivesOverTheStream() throws Exception {
        Neighbour n = groupNeighbour();
        GroupActivity group = openGroup();
        waitUntil("the empty group", () -> textOf(group.messageContainer).contains("群里还没有人说话"));
        waitUntil("the event stream", MessagesJobsTest::streamOpen);

        // With the stream connected, the neighbour's message must arrive on it, shown with the
        // neighbour's name.
        n.call("POST", "/api/group/messages", text("楼下有人挪车吗"));
        waitUntil("the streamed message", () -> textOf(group.messageContainer).contains("楼下有人挪车吗"));
        assertTrue(textOf(group.messageContainer).contains("邻居0002"));
    }

    @Test
    public void newMessagesBelowTheViewShowAButtonThatScrollsDown() throws Exception {
        Neighbour n = groupNeighbour();
        StringBuilder longText = new StringBuilder();
        // Each message is the sentence repeated 12 times. Four of them make the list more than
        // twice as tall as the scroll view, so scrolling to 0 leaves the bottom well out of view.
        for (int i = 0; i < 12; i++) longText.append("周末小区广场有跳蚤市场，欢迎大家带闲置来交换。");
        for (int i = 0; i < 4; i++) n.call("POST", "/api/group/messages", text(longText.toString()));
        GroupActivity group = openGroup();
        waitUntil("the messages", () -> textOf(group.messageContainer).contains("跳蚤市场"));
        waitUntil("the event stream", MessagesJobsTest::streamOpen);
        waitWhileTimePasses("the list to be taller than the screen",
                () -> group.messageContainer.getHeight() > group.scrollView.getHeight() * 2);
        group.scrollView.scrollTo(0, 0);

        // A third resident joins and posts after the scroll. The new message lands below the view
        // and shows a one-message button instead of scrolling.
        Neighbour other = new Neighbour("13800000003");
        joinCommunity(other);
        other.call("POST", "/api/group/messages", text("快递柜满了"));
        waitUntil("the new-messages button", () -> screenText(group).contains("1 条新消息"));
        // Clicking the button removes it, and the view must then reach the bottom, as isNearBottom
        // checks.
        click(group, "1 条新消息");
        assertFalse(screenText(group).contains("条新消息"));
        waitWhileTimePasses("the list to scroll down", group::isNearBottom);
    }

    @Test
    public void myTypingIsSentAndTheNeighboursTypingIsShownInTheGroup() throws Exception {
        Neighbour n = groupNeighbour();
        GroupActivity group = openGroup();
        waitUntil("the empty group", () -> textOf(group.messageContainer).contains("群里还没有人说话"));
        type(group.inputEdit, "有");
        // Typing one character sends one group typing ping. The neighbour's ping must show a hint
        // with their name.
        waitUntil("my typing ping", () -> StubServer.requests("/api/group/typing").size() == 1);

        n.call("POST", "/api/group/typing", new JSONObject());
        waitWhileTimePasses("the typing hint", () -> screenText(group).contains("邻居0002 正在输入…"));
    }

    @Test
    public void aRefusedMessageBecomesAnItemThatPutsItBackForEditing() throws Exception {
        groupNeighbour();
        GroupActivity group = openGroup();
        waitUntil("the empty group", () -> textOf(group.messageContainer).contains("群里还没有人说话"));
        type(group.inputEdit, "出售枪支");
        click(group, "发送");
        // As in the one-to-one chat, a banned text becomes an unsent item, and tapping it puts the
        // text back and removes the item.
        waitUntil("the refused item", () -> textOf(group.messageContainer).contains("未发送 · 内容含违规词"));
        assertEquals("", group.inputEdit.getText().toString());

        click(group, "出售枪支");
        assertEquals("出售枪支", group.inputEdit.getText().toString());
        waitUntil("the list without the item", () -> textOf(group.messageContainer).contains("群里还没有人说话")
                && !textOf(group.messageContainer).contains("未发送"));
    }

    @Test
    public void longPressingAMessageCopiesItOrReportsIt() throws Exception {
        Neighbour n = groupNeighbour();
        n.call("POST", "/api/group/messages", text("低价出售保健品"));
        GroupActivity group = openGroup();
        waitUntil("the message", () -> textOf(group.messageContainer).contains("低价出售保健品"));

        // The long-press menu's item 0 copies the text to the clipboard. Item 1 opens the report
        // dialog, where choice 1 sends the reason 广告刷屏.
        viewWithText(group.messageContainer, "低价出售保健品").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("低价出售保健品", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));

        viewWithText(group.messageContainer, "低价出售保健品").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("举报小区群聊", String.valueOf(shadowOf(report).getTitle()));
        shadowOf(report).clickOnItem(1);
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the report to be taken", () -> "举报已提交，管理员会尽快处理".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("广告刷屏", lastBody("/api/group/report").getString("reason"));
    }

    @Test
    public void aPhotoFromTheAlbumIsSentAndOpensInThePreview() throws Exception {
        groupNeighbour();
        GroupActivity group = openGroup();
        waitUntil("the empty group", () -> textOf(group.messageContainer).contains("群里还没有人说话"));
        click(group, "＋");
        click(group, "照片");
        ShadowActivity.IntentForResult pick = shadowOf(group).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        shadowOf(group).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(albumPhoto()));
        // Waits for a ChatImageView in the list. Clicking it opens the preview, whose first image
        // must be the sent content.
        waitUntil("the image in the group", () -> find(group.messageContainer, ChatImageView.class) != null);
        JSONObject sent = lastBody("/api/group/messages");
        assertEquals("image", sent.getString("type"));

        find(group.messageContainer, ChatImageView.class).performClick();
        Intent preview = shadowOf(group).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(sent.getString("content"), preview.getStringArrayListExtra("images").get(0));
    }

    @Test
    // Native graphics' BitmapFactory.decodeFile needs java.io opened to it (--add-opens
    // java.base/java.io=ALL-UNNAMED), which the surefire argLine does not give yet.
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void aCameraPhotoIsWatermarkedUploadedAndSent() throws Exception {
        groupNeighbour();
        GroupActivity group = openGroup();
        waitUntil("the empty group", () -> textOf(group.messageContainer).contains("群里还没有人说话"));
        click(group, "＋");
        click(group, "拍照");
        ShadowActivity.IntentForResult capture = shadowOf(group).getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.intent.getAction());
        // The camera app writes its photo to the file the screen asked for.
        File photo = group.cameraFile;
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg());
        }

        shadowOf(group).receiveResult(capture.intent, Activity.RESULT_OK, null);
        waitUntil("the photo message", () -> !sent("/api/group/messages").isEmpty());
        assertEquals(1, StubServer.requests("/api/upload/image").size());
        assertEquals("image", lastBody("/api/group/messages").getString("type"));
        // After sending, the screen deletes the camera file it asked for.
        assertFalse("the temporary photo is removed", photo.exists());
    }

    @Test
    public void spokenTextIsSentAsAMessage() throws Exception {
        groupNeighbour();
        GroupActivity group = openGroup();
        waitUntil("the empty group", () -> textOf(group.messageContainer).contains("群里还没有人说话"));
        // The microphone button sits between "＋" and the input.
        ((ViewGroup) group.inputEdit.getParent()).getChildAt(1).performClick();
        ShadowActivity.IntentForResult listen = shadowOf(group).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.intent.getAction());

        ArrayList<String> heard = new ArrayList<>();
        heard.add("电梯又坏了");
        shadowOf(group).receiveResult(listen.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        waitUntil("the spoken message", () -> textOf(group.messageContainer).contains("电梯又坏了"));
        assertEquals("电梯又坏了", lastBody("/api/group/messages").getString("content"));
    }

    // ---- helpers ----

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity through resume. The controller is kept so closeScreens can shut
        // the screen down after the test.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    private ChatActivity openChat(int conv) {
        ChatActivity chat = open(ChatActivity.class, new Intent(app(), ChatActivity.class).putExtra("id", conv));
        // Waits for this text, which the tests treat as the sign that the chat has loaded.
        waitUntil("the chat to load", () -> textOf(chat.messageList).contains("请上门在公共区域交接"));
        return chat;
    }

    private GroupActivity openGroup() throws Exception {
        // Verifies ME before the group screen is built, so it loads the group rather than the
        // error card.
        joinCommunity(null);
        return open(GroupActivity.class, null);
    }

    private static JSONObject text(String content) throws Exception {
        // Body of a text message, as the neighbour posts it.
        return new JSONObject().put("content", content).put("type", "text");
    }

    private static void type(EditText input, String text) {
        input.setText(text);
        // Idling the main looper runs work posted by the input's listeners, such as the typing
        // ping.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void longPress(Activity activity, String text) {
        View v = viewWithText(activity.getWindow().getDecorView(), text);
        while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <V extends View> V find(View root, Class<V> type) {
        // Depth-first search that checks a view before its children; returns the first match, or
        // null.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper's clock on while waiting, for work the screens post with a delay. */
    private static void waitWhileTimePasses(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            // Each poll moves the clock 100 ms before checking, so work posted with a delay comes
            // due while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The open screen's event stream has its answer from the server, so new events reach it. */
    private static boolean streamOpen() {
        // The stream counts as open once any log line under tag SseClient starts with connected.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SseClient")) {
            if (item.msg.startsWith("connected")) return true;
        }
        return false;
    }

    private static JSONObject myApi(String method, String path) {
        // Uses the app's own ApiClient, so the request goes out with ME's signed-in session.
        return ApiClient.getInstance(app()).request(method, path, null, 15000);
    }

    private static int unreadMessages() {
        // Returns -1 when the field is missing, so a wait for 0 cannot pass on a reply without it.
        return myApi("GET", "/api/notifications/unread").optInt("unread_messages", -1);
    }

    /** Bodies sent to paths starting with path, oldest first (GETs, which have none, left out). */
    private static List<JSONObject> sent(String path) {
        List<JSONObject> out = new ArrayList<>();
        try {
            // Requests recorded with an empty body, such as GETs, are skipped. A JSONException
            // becomes an AssertionError, so sent() can be used inside lambdas, which cannot throw
            // checked exceptions.
            for (String body : StubServer.requests(path)) if (!body.isEmpty()) out.add(new JSONObject(body));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    private static JSONObject lastBody(String path) throws Exception {
        List<JSONObject> bodies = sent(path);
        // Fails with the path named when nothing was sent there, rather than with an index error.
        assertFalse("nothing reached " + path, bodies.isEmpty());
        return bodies.get(bodies.size() - 1);
    }

    /** Verifies me (neighbour null) or the neighbour as a resident of the first community. */
    private static void joinCommunity(Neighbour n) throws Exception {
        // Both sides verify with directory 1 and the same address, which puts them in the same
        // community.
        JSONObject body = new JSONObject().put("directory_id", 1).put("address", "3幢201");
        if (n == null) ApiClient.getInstance(app()).post("/api/me/community-verify", body);
        else n.call("POST", "/api/me/community-verify", body);
    }

    private static Neighbour neighbour() throws Exception {
        return new Neighbour("13800000002");
    }

    private static Neighbour groupNeighbour() throws Exception {
        signIn(ME);
        Neighbour n = neighbour();
        joinCommunity(n);
        return n;
    }

    /** The neighbour opens a chat with me and says something; returns the conversation id. */
    private static int chatFromNeighbour(JSONObject me, Neighbour n, String hello) throws Exception {
        // The neighbour creates the conversation with ME's id and posts the greeting, so each
        // conversation starts with one message body.
        int conv = n.call("POST", "/api/chat/conversations", new JSONObject().put("user_id", me.getInt("id"))).getInt("id");
        n.call("POST", "/api/chat/conversations/" + conv + "/messages", text(hello));
        return conv;
    }

    private static void neighbourRepliesToMyBoardPost() throws Exception {
        signIn(ME);
        joinCommunity(null);
        // ME's board post id, which the neighbour's reply is sent to.
        int post = ApiClient.getInstance(app()).post("/api/board", new JSONObject().put("body", "周六一起打球吗")).getInt("id");
        neighbour().call("POST", "/api/board/" + post + "/replies", new JSONObject().put("body", "算我一个"));
    }

    static Uri albumPhoto() {
        // Registers a content URI whose supplier builds fresh JPEG bytes each time it is opened;
        // HelpJobsTest uses it too.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg()));
        return uri;
    }

    private static byte[] jpeg() {
        // A 640 by 480 bitmap filled with one colour, compressed to JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(90, 140, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A second resident on their own phone: signs in and calls the API with their own token. */
    static final class Neighbour {
        /**
         * The token comes from the login reply and the id from its user object.
         */
        final String token;
        final int id;

        Neighbour(String phone) throws Exception {
            // The send-code reply carries dev_code, which the login request then passes as the
            // code.
            JSONObject code = call(null, "POST", "/api/auth/send-code", new JSONObject().put("phone", phone).put("purpose", "login"));
            JSONObject login = call(null, "POST", "/api/auth/login",
                    new JSONObject().put("phone", phone).put("code", code.getString("dev_code")));
            token = login.getString("token");
            id = login.getJSONObject("user").getInt("id");
        }

        JSONObject call(String method, String path, JSONObject body) throws Exception {
            return call(token, method, path, body);
        }

        static JSONObject call(String token, String method, String path, JSONObject body) throws Exception {
            // Goes over raw HTTP to ApiClient.BASE_URL rather than through ApiClient, so the
            // neighbour's calls carry only the token given here.
            HttpURLConnection c = (HttpURLConnection) new URL(ApiClient.BASE_URL + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            // Replies with status 400 or above are read from the error stream, since their JSON is
            // there.
            try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
                String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                JSONObject json = new JSONObject(reply);
                // Any reply without ok set to true fails with the method, the path and the raw
                // reply.
                if (!json.optBoolean("ok")) throw new AssertionError(method + " " + path + " -> " + reply);
                JSONObject data = json.optJSONObject("data");
                // Returns an empty object when there is no data, so callers can read from the
                // result without a null check.
                return data == null ? new JSONObject() : data;
            } finally {
                c.disconnect();
            }
        }
    }
}
