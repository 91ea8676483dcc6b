/*
 * Robolectric tests of push handling drive JPushInterface and PushDelivery from the cn.jpush
 * packages and read the requests that StubServer records. Registration is checked through the body
 * of /api/push/register, and the master switch through JPushInterface's stopped state and the
 * bodies posted to /api/push/settings. An arriving notification is checked through the badge
 * number and the unread-count request, and an opened one through the intents MainActivity starts.
 * routed builds MainActivity with a payload in the cn.jpush.android.EXTRA extra and returns the
 * routed intent.
 */
package com.almevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Switch;

import backend.StubServer;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.PushDelivery;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Push as the JPush stand-in (stubs/jpush) delivers it: the registration id reaches the server,
 * the notification switches stop and resume push and are synced, an arriving notification
 * refreshes the badge from the server, and an opened one is routed by MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushJobsTest extends AppTestSupport {

    /**
     * routed keeps only started activities of the classes in ROUTES, so other screens MainActivity
     * starts are ignored.
     */
    private static final String ME = "13800000001";
    /** The screens a push payload can name. */
    private static final java.util.Set<String> ROUTES = java.util.Set.of(ChatActivity.class.getName(),
            GroupActivity.class.getName(), DetailActivity.class.getName(), FavoritesActivity.class.getName(),
            SysMsgActivity.class.getName());

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Because the user is signed in before init, the register call is made; its body must carry
     * the token, the vendor jpush and this device's id.
     */
    @Test
    public void registrationIdReachesTheServerWhenSignedIn() throws Exception {
        signIn(ME);
        // The push service hands the install its registration id (again) once the user is in.
        JPushInterface.init(app());
        String id = JPushInterface.getRegistrationID(app());
        assertFalse(id.isEmpty());
        waitUntil("the register call", () -> !StubServer.requests("/api/push/register").isEmpty());
        JSONObject sent = new JSONObject(StubServer.requests("/api/push/register").get(0));
        assertEquals(id, sent.getString("token"));
        assertEquals("jpush", sent.getString("vendor"));
        assertEquals(UiHelper.getDeviceId(app()), sent.getString("device_id"));
    }

    @Test
    public void theMasterSwitchStopsAndResumesPushAndSyncsTheSettings() throws Exception {
        signIn(ME);
        // The stand-in's push state lives for the whole JVM; each test starts with push on.
        JPushInterface.resumePush(app());
        NotificationSettingsActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        Switch total = null;
        // switchKeys maps each Switch to its settings key, and the master switch is the one mapped
        // to sw_total.
        for (Object sw : screen.switchKeys.keySet()) {
            if ("sw_total".equals(screen.switchKeys.get(sw))) total = (Switch) sw;
        }
        assertNotNull(total);

        // performClick toggles the switch; turning it off stops push and posts a body with enabled
        // false.
        total.performClick();
        assertTrue(JPushInterface.isPushStopped(app()));
        waitUntil("the settings sync (enabled=false)", () -> sentSettings("\"enabled\":false"));
        // While push is stopped the service hands nothing to the app.
        assertFalse(PushDelivery.arrive(app(), new NotificationMessage("1", "t", "c", "{}")));

        // A second click turns push back on, and a body with enabled true is posted.
        total.performClick();
        assertFalse(JPushInterface.isPushStopped(app()));
        waitUntil("the settings sync (enabled=true)", () -> sentSettings("\"enabled\":true"));
        // The read defaults to true, so the wait ends only once false has actually been stored
        // under settings_dirty.
        waitUntil("the dirty mark to clear",
                () -> !UiHelper.getPushPrefs(app()).getBoolean("settings_dirty", true));
    }

    /** Whether a POST /api/push/settings body (the screen's GET has none) holds the text. */
    private static boolean sentSettings(String text) {
        // Any recorded body may match, so after the first toggle the enabled false body stays on
        // record while the check looks for enabled true.
        for (String body : StubServer.requests("/api/push/settings")) {
            if (body != null && body.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void anArrivingNotificationRefreshesTheBadgeFromTheServer() throws Exception {
        JSONObject me = signIn(ME);
        // A second user opens a conversation with the signed-in user and sends one message,
        // leaving one unread message for the badge.
        MessagesJobsTest.Neighbour n = new MessagesJobsTest.Neighbour("13800000002");
        int conv = n.call("POST", "/api/chat/conversations", new JSONObject().put("user_id", me.getInt("id"))).getInt("id");
        n.call("POST", "/api/chat/conversations/" + conv + "/messages", new JSONObject().put("type", "text").put("content", "在吗"));
        // The stand-in's push state lives for the whole JVM; each test starts with push on.
        JPushInterface.resumePush(app());
        // The badge starts at 0, so the later value of 1 comes from the refresh after arrival.
        JPushInterface.setBadgeNumber(app(), 0);

        // arrive returns whether the notification reached the app; the extras carry type msg and
        // the conversation id.
        assertTrue(PushDelivery.arrive(app(), new NotificationMessage("7", "邻居0002", "在吗",
                new JSONObject().put("type", "msg").put("conv_id", conv).toString())));
        waitUntil("the badge", () -> JPushInterface.getBadgeNumber(app()) == 1);
        assertFalse(StubServer.requests("/api/push/unread-count").isEmpty());
    }

    @Test
    public void anOpenedNotificationStartsMainWhichRoutesItsPayload() throws Exception {
        signIn(ME);
        JPushInterface.resumePush(app());
        String extras = new JSONObject().put("type", "msg").put("conv_id", 42).toString();
        // open acts as a user opening the notification, which launches MainActivity with the
        // extras under cn.jpush.android.EXTRA.
        assertTrue(PushDelivery.open(app(), new NotificationMessage("8", "新私信", "你好", extras)));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent launch = shadowOf(app()).getNextStartedActivity();
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(extras, launch.getStringExtra("cn.jpush.android.EXTRA"));

        // MainActivity is built from that launch intent; every started activity is drained and the
        // ChatActivity one kept, whose id extra carries conv_id 42.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next;
        String target = null;
        int id = 0;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && ChatActivity.class.getName().equals(next.getComponent().getClassName())) {
                target = next.getComponent().getClassName();
                id = next.getIntExtra("id", 0);
            }
        }
        assertEquals(ChatActivity.class.getName(), target);
        assertEquals(42, id);
    }

    @Test
    public void eachKindOfPayloadOpensItsScreen() throws Exception {
        signIn(ME);
        // Routing by type: system opens SysMsgActivity, group with cid opens GroupActivity, post
        // with post_id opens DetailActivity as id, reject opens FavoritesActivity on the closed
        // tab, and expiry opens it in mine mode.
        assertEquals(SysMsgActivity.class.getName(), routed(new JSONObject().put("type", "system")).getComponent().getClassName());
        Intent group = routed(new JSONObject().put("type", "group").put("cid", 5));
        assertEquals(GroupActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(5, group.getIntExtra("cid", 0));
        Intent detail = routed(new JSONObject().put("type", "post").put("post_id", 9));
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(9, detail.getIntExtra("id", 0));
        Intent closed = routed(new JSONObject().put("type", "reject"));
        assertEquals(FavoritesActivity.class.getName(), closed.getComponent().getClassName());
        assertEquals("closed", closed.getStringExtra("tab"));
        Intent mine = routed(new JSONObject().put("type", "expiry"));
        assertEquals(FavoritesActivity.class.getName(), mine.getComponent().getClassName());
        assertEquals("mine", mine.getStringExtra("mode"));
    }

    /** Starts MainActivity as an opened notification does and returns the screen it routes to. */
    private static Intent routed(JSONObject payload) {
        // Each call builds a fresh MainActivity, and the last started activity whose class is in
        // ROUTES is returned.
        Intent launch = new Intent(app(), MainActivity.class).putExtra("cn.jpush.android.EXTRA", payload.toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next;
        Intent found = null;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && ROUTES.contains(next.getComponent().getClassName())) found = next;
        }
        assertNotNull("nothing routed for " + payload, found);
        return found;
    }
}
