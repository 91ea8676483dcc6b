package com.almevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;

/**
 * Shared set-up of the app's tests: the stand-in backend runs on this machine (service.example is
 * pointed at it by the hosts file and trust store in surefire's argLine), each test starts from
 * fresh server data, and helpers wait for the app's background threads the way a person would wait
 * for the screen.
 */
public abstract class AppTestSupport {

    @BeforeClass
    public static void startBackend() {
        StubServer.start();
        // Android's default hostname verifier checks the certificate's names; the JDK's, which
        // Robolectric leaves in place, refuses every name, and ApiClient.patch asks it directly.
        HttpsURLConnection.setDefaultHostnameVerifier(StubServer.hostnameVerifier());
    }

    @Before
    public void freshBackend() {
        StubServer.reset();
        // The client is a process-wide singleton holding the first test's application, whose stored
        // session would outlive that test; each test gets one bound to its own application.
        ApiClient.instance = null;
        // Each test is a fresh start of the app, whose integrity check runs once per process.
        SecurityCheck.done = false;
    }

    @After
    public void dropCrashHandlers() {
        // AlmevanApp installs its crash handler over the previous default on every start; in one
        // JVM the chain would grow with each test.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Runs the main looper until the condition holds; the app's network work runs on threads. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every text shown under the view, in layout order. */
    public static String textOf(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) sb.append(t).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    public static String screenText(Activity activity) {
        return textOf(activity.getWindow().getDecorView());
    }

    /** The first visible view under root whose text contains the given text. */
    public static View viewWithText(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && String.valueOf(((TextView) root).getText()).contains(text)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = viewWithText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view showing the text, or the nearest clickable parent of it. */
    public static void click(Activity activity, String text) {
        View v = viewWithText(activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no view shows \"" + text + "\" in:\n" + screenText(activity));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs in through the app's own API client and session store, as LoginActivity does after a
     * code login: the code comes back from the stand-in's dev-code path.
     */
    public static JSONObject signIn(String phone) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ApiClient api = ApiClient.getInstance(ctx);
        JSONObject sent = api.post("/api/auth/send-code", new JSONObject().put("phone", phone).put("purpose", "login"));
        JSONObject login = api.post("/api/auth/login",
                new JSONObject().put("phone", phone).put("code", sent.optString("dev_code")));
        UiHelper.saveSession(ctx, login.getString("token"), login.getJSONObject("user").toString());
        return login.getJSONObject("user");
    }

    // Helpers below are package-private so that a test class may still declare its own of the same
    // name (a hiding method may not narrow the access).

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static ApiClient api() {
        return ApiClient.getInstance(app());
    }

    /** Signs in and verifies the user as a resident of the directory community, as the app stores it. */
    static JSONObject verifiedUser(String phone, int directoryId) throws Exception {
        signIn(phone);
        JSONObject r = api().post("/api/me/community-verify", new JSONObject().put("directory_id", directoryId).put("address", "3幢201"));
        UiHelper.saveSession(app(), AppUtil.getToken(app()), r.getJSONObject("user").toString());
        return r.getJSONObject("user");
    }

    /** Lets the stand-in settle its review queue now instead of after its review delay. */
    static void settleReviews() throws Exception {
        String old = System.getProperty("stub.review.ms");
        System.setProperty("stub.review.ms", "0");
        try {
            api().get("/api/app/config", null);
        } finally {
            if (old == null) System.clearProperty("stub.review.ms");
            else System.setProperty("stub.review.ms", old);
        }
    }

    /** Bodies of the requests sent to the path (GETs, which carry none, left out). */
    static List<String> posted(String path) {
        List<String> out = new ArrayList<>();
        for (String body : StubServer.requests(path)) if (!body.isEmpty()) out.add(body);
        return out;
    }

    static void drainStarted(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // dropped: only what the next click starts matters
        }
    }

    static AlertDialog latestAlert() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Clicks the view under root showing the text, or the nearest clickable parent of it. */
    static void clickIn(View root, String text) {
        View v = viewWithText(root, text);
        if (v == null) throw new AssertionError("no view shows \"" + text + "\" in:\n" + textOf(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EditText editTextIn(View root) {
        return (EditText) find(root, v -> v instanceof EditText);
    }

    /** The first view under root, in layout order, that passes the test. */
    static View find(View root, Predicate<View> test) {
        if (root == null) return null;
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

    /** Like waitUntil, but also lets the main looper's clock run, for animations' end actions. */
    static void waitAdvancing(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Waits for the screen to open ChatActivity on the conversation it asked for with the user about the post. */
    static void assertOpensChatAbout(Activity from, int userId, int postId) throws Exception {
        waitUntil("the chat screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent chat = shadowOf(from).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getIntExtra("id", 0) > 0);
        JSONObject sent = new JSONObject(posted("/api/chat/conversations").get(0));
        assertEquals(userId, sent.getInt("user_id"));
        assertEquals(postId, sent.getInt("post_id"));
    }
}
