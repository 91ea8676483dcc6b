/*
 * Packs a mode code and four untyped slots so that one Runnable class can carry several deferred
 * jobs. run() casts host, first, second and third back to the types that mode expects and passes
 * them to one private routine. Modes 0 and 3 rebuild a chat screen or a neighbor profile screen
 * from server JSON. Mode 1 posts a client log report over HTTP, and mode 5 copies fields into a
 * realname form. Mode 2 and the default adjust layout from measured view sizes, and mode 4 polls
 * by reposting itself. Each constructor must put each argument in the slot its mode reads, or the
 * casts in run() fail.
 */
package com.almevan.app;

import static com.almevan.app.AppUtil.addSpacer;
import static com.almevan.app.AppUtil.avatarColors;
import static com.almevan.app.AppUtil.categoryEmoji;
import static com.almevan.app.AppUtil.createGradientBackground;
import static com.almevan.app.AppUtil.createHorizontalLayout;
import static com.almevan.app.AppUtil.createIconView;
import static com.almevan.app.AppUtil.createTextView;
import static com.almevan.app.AppUtil.createVerticalLayout;
import static com.almevan.app.AppUtil.dp;
import static com.almevan.app.AppUtil.getUserJson;
import static com.almevan.app.AppUtil.resolveUrl;
import static com.almevan.app.AppUtil.roundedDrawable;
import static com.almevan.app.AppUtil.setPaddingDp;
import static com.almevan.app.AppUtil.strokedRoundDrawable;
import static com.almevan.app.ProductTextFormatter.formatPrice;

import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable that performs one of several deferred UI or reporting tasks, selected by {@code mode}.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Picks the routine in run(). Values 0 to 5 select a named case, and any other value falls
     * through to indicatorPosition.
     */
    public final int mode;
    /**
     * Untyped argument slots whose meaning depends on mode, as the casts in run() show. For mode
     * 4, host is the PostFeedActivity and first is the shared int[] retry counter.
     */
    public final Object host;
    public final Object second;
    public final Object third;
    public final Object first;

    /**
     * The slot order differs from the parameter order: kind goes to first, page to second, error
     * to third and stack to host. With mode 1, run() passes stack as the text logged under "stack"
     * and error as the Throwable described under "message", so stack must actually be a String.
     */
    public ActionRunnable(Serializable kind, Object page, Object error, Serializable stack, int mode) {
        this.mode = mode;
        this.first = kind;
        this.second = page;
        this.third = error;
        this.host = stack;
    }

    /**
     * Stores each argument in the slot of the same name, for modes whose routine reads host as the
     * owning object.
     */
    public ActionRunnable(Object host, Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.host = host;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Fixes mode to 3 and places posts, data and payload in the slots that loadProfile's casts in
     * run() expect.
     */
    public ActionRunnable(FetchTask task, JSONObject data, JSONObject payload, JSONArray posts) {
        this.mode = 3;
        this.host = task;
        this.second = data;
        this.third = payload;
        this.first = posts;
    }

    @Override
    public final void run() {
        // Casting happens only here, so a slot of the wrong type throws ClassCastException when
        // the runnable executes, not when it is built.
        switch (mode) {
            case 0: loadChatData((ChatTaskRunnable) host, (JSONArray) first, (JSONObject) second, (JSONObject) third); break;
            case 1: uploadClientLog((String) first, (String) second, (String) host, (Throwable) third); break;
            case 2: applyHeaderOffset((LinearLayout) first, (GroupActivity) host, (LinearLayout.LayoutParams) second, (TextView) third); break;
            case 3: loadProfile((FetchTask) host, (JSONArray) first, (JSONObject) second, (JSONObject) third); break;
            case 4: verifyTransition((PostFeedActivity) host, (int[]) first, (LinearLayout) second, (RecyclerView) third); break;
            case 5: fillProfile((ResultRunnable) host, (String) first, (String) second, (String) third); break;
            default: indicatorPosition((LinearLayout) second, (int[]) host, (View) third, (ArrayList) first); break;
        }
    }

    /**
     * Rebuilds the whole chat list from one response. It clears loading state and old views, then
     * appends, in order, an optional post card, a day label, the safety notice, and either an
     * empty hint or one bubble per message. It then refreshes quick items, scrolling and the
     * typing indicator. data and messages may be null.
     */
    private static void loadChatData(ChatTaskRunnable task, final JSONArray messages, JSONObject data, final JSONObject conv) {
        final ChatActivity act = task.activity;
        // Clearing the loading flag and retry count lets the next load start and restarts its
        // retry budget.
        act.loading = false;
        act.retryCount = 0;
        // The list is cleared first, so running this twice replaces the views instead of
        // duplicating them.
        act.messageList.removeAllViews();
        JSONObject other = data != null ? data.optJSONObject("other") : null;
        if (other != null) {
            act.loadedCount = other.optInt("id", 0);
            String otherName = other.optString("nickname", "");
            // An empty nickname keeps the earlier peerName and title unchanged.
            if (otherName.length() > 0) {
                act.peerName = otherName;
                if (act.titleView != null) act.titleView.setText(otherName);
            }
        }
        JSONObject post = data != null ? data.optJSONObject("post") : null;
        if (post != null) {
            LinearLayout contextCard = createHorizontalLayout(act);
            contextCard.setGravity(Gravity.CENTER_VERTICAL);
            contextCard.setBackground(strokedRoundDrawable(act, Color.WHITE, 0xFFE4E4EA, 999));
            contextCard.setClickable(true);
            setPaddingDp(contextCard, act, 14, 9, 14, 9);
            FrameLayout thumbBox = new FrameLayout(act);
            // The tile colour is keyed on the post id and shows behind the image or under the
            // emoji fallback.
            int crossTone = avatarColors(post.optInt("id", 0))[0];
            thumbBox.setBackground(roundedDrawable(act, crossTone, 10));
            // The thumbnail source is chosen in order: thumb_webp, then thumb, then the first
            // entry of images. images may be a JSONArray or a JSON-encoded string; if parsing
            // fails the exception is swallowed and the emoji is shown instead.
            String thumb = post.optString("thumb_webp", "");
            if (thumb.length() <= 0) thumb = post.optString("thumb", "");
            if (thumb.length() <= 0) {
                Object images = post.opt("images");
                thumb = "";
                try {
                    if (images instanceof JSONArray && ((JSONArray) images).length() > 0)
                        thumb = ((JSONArray) images).optString(0, "");
                    else if (images instanceof String && ((String) images).length() > 0) {
                        JSONArray parsed = new JSONArray((String) images);
                        if (parsed.length() > 0) thumb = parsed.optString(0, "");
                    }
                } catch (Exception ignored) {
                }
            }
            // A non-empty URL is handed to ImageLoader for the cover; otherwise an emoji picked
            // from category and type fills the 42dp tile.
            if (thumb.length() > 0) {
                ImageView cover = new ImageView(act);
                cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumbBox.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ImageLoader.getInstance().display(cover, resolveUrl(thumb), 0xFFF2F7FB, 720, false, 180);
            } else {
                TextView fallback = createTextView(act, categoryEmoji(post.optString("category", ""), post.optString("type", "")), 19, 0xFF45455B, false);
                fallback.setGravity(Gravity.CENTER);
                thumbBox.addView(fallback, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            contextCard.addView(thumbBox, new LinearLayout.LayoutParams(dp(act, 42), dp(act, 42)));
            LinearLayout textBox = createVerticalLayout(act);
            // Zero width with weight 1 makes the text column take whatever space is left between
            // the thumbnail and the trailing label.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textParams.leftMargin = dp(act, 10);
            textParams.rightMargin = dp(act, 6);
            TextView title = createTextView(act, post.optString("title", "商品"), 13.5f, 0xFF45455B, true);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            textBox.addView(title);
            LinearLayout meta = createHorizontalLayout(act);
            meta.setGravity(Gravity.CENTER_VERTICAL);
            meta.setPadding(0, dp(act, 3), 0, 0);
            meta.addView(createTextView(act, formatPrice(post), 13, 0xFFD9552F, true));
            // The flat "community" string is used when non-empty; the nested object's "name" is
            // read only when that string is empty.
            String community = post.optString("community", "");
            JSONObject communityInfo = post.optJSONObject("community");
            if (community.length() == 0 && communityInfo != null) community = communityInfo.optString("name", "");
            // With community "A" the text is " · A · 当面交易"; with none it is just " · 当面交易".
            TextView metaText = createTextView(act, (community.length() != 0 ? " · " + community : "") + " · 当面交易", 10.5f, 0xFF8A8A99, false);
            metaText.setSingleLine(true);
            metaText.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(metaText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
            textBox.addView(meta);
            contextCard.addView(textBox, textParams);
            TextView detail = createTextView(act, "详情", 11, 0xFF0B84C0, false);
            detail.setPadding(dp(act, 8), dp(act, 4), dp(act, 4), dp(act, 4));
            contextCard.addView(detail);
            // The whole card is the click target, and the listener receives the post with action
            // code 4.
            contextCard.setOnClickListener(new MultiActionClickListener2(act, post, 4));
            act.messageList.addView(contextCard);
            addSpacer(act.messageList, act, 20);
        }
        // One flag decides both whether the day label appears and, further down, whether bubbles
        // or the empty hint are built.
        boolean hasMessages = messages != null && messages.length() > 0;
        if (hasMessages) {
            TextView todayLabel = createTextView(act, "今天", 11, 0xFF8A8A99, false);
            todayLabel.setGravity(Gravity.CENTER);
            todayLabel.setPadding(0, dp(act, 2), 0, dp(act, 8));
            act.messageList.addView(todayLabel);
        }
        // The safety notice is added in both branches, so it sits above either the bubbles or the
        // empty hint.
        LinearLayout safeNotice = createHorizontalLayout(act);
        safeNotice.setBackground(roundedDrawable(act, 0xFFE8F5FD, 11));
        setPaddingDp(safeNotice, act, 14, 9, 14, 9);
        ImageView shieldIcon = createIconView(act, R.drawable.ic_w_shield, 0xFF0FA7EA);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(act, 14), dp(act, 14));
        iconParams.topMargin = dp(act, 1);
        safeNotice.addView(shieldIcon, iconParams);
        TextView safeTips = createTextView(act, "请上门在公共区域交接，当面验货。平台不收取任何费用，也不参与收款与赔付；遇诈骗、威胁或纠纷，请及时报警。", 12.5f, 0xFF0B84C0, true);
        LinearLayout.LayoutParams tipParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tipParams.leftMargin = dp(act, 7);
        safeNotice.addView(safeTips, tipParams);
        act.messageList.addView(safeNotice);
        addSpacer(act.messageList, act, 12);
        if (!hasMessages) {
            LinearLayout emptyBox = createVerticalLayout(act);
            emptyBox.setGravity(Gravity.CENTER);
            setPaddingDp(emptyBox, act, 20, 30, 20, 30);
            emptyBox.addView(createTextView(act, "还没有消息，先打个招呼吧", 13, 0xFF8A8A99, false));
            act.messageList.addView(emptyBox);
        } else {
            // myId stays 0 when the stored user JSON is missing or cannot be parsed.
            int myId = 0;
            try {
                myId = new JSONObject(getUserJson(act)).optInt("id", 0);
            } catch (Exception ignored) {
            }
            // seenKeys is cleared before refilling, so it holds only the ids rendered now. Ids of
            // 0 or below are not recorded.
            act.seenKeys.clear();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null) continue;
                int messageId = message.optInt("id", 0);
                if (messageId > 0) act.seenKeys.add(messageId);
                // "is_mine" wins, then "mine", then sender_id compared with myId. For example,
                // {"sender_id":7} with myId 7 renders as sent, while a message with none of these
                // fields renders as received.
                boolean sent = message.optBoolean("is_mine", message.optBoolean("mine", false));
                if (!sent && message.has("sender_id")) sent = message.optInt("sender_id", 0) == myId;
                // The message index is passed along with the message and the sent flag.
                act.messageList.addView(act.buildMessageBubble(message, sent, i));
            }
        }
        // These run after every view is added, so quick items, the scroll to the bottom and the
        // typing state match the rebuilt list.
        act.renderQuickItems();
        act.scrollToBottomOnLayout();
        act.setTypingVisible(ChatActivity.isPeerTyping(act, conv));
    }


    /**
     * Builds a JSON report and POSTs it to /api/client-log. Every Throwable is swallowed, so a
     * failed report never reaches the caller. The message parameter holds the stack text; if it is
     * null, the exception thrown here is swallowed and nothing is sent.
     */
    private static void uploadClientLog(String kind, String page, String message, Throwable tag) {
        HttpURLConnection connection = null;
        try {
            JSONObject payload = new JSONObject();
            payload.put("kind", kind);
            payload.put("page", page != null ? page : "");
            payload.put("message", AppUtil.describeError(tag));
            // Caps the stack at 8000 characters; a 12000-character stack is sent as its first
            // 8000.
            payload.put("stack", message.length() > 8000 ? message.substring(0, 8000) : message);
            payload.put("device", Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE);
            payload.put("version", AppUtil.getAppVersion());
            // The body is encoded as UTF-8 to match the charset declared in the Content-Type
            // header.
            byte[] body = payload.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(ApiClient.baseUrl + "/api/client-log").openConnection();
            connection.setRequestMethod("POST");
            // 4-second connect and read timeouts bound how long one report can block the calling
            // thread.
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            java.io.OutputStream output = connection.getOutputStream();
            output.write(body);
            output.flush();
            output.close();
            // Reading the response code makes HttpURLConnection complete the exchange; the
            // response body and status are ignored.
            connection.getResponseCode();
        } catch (Throwable ignored) {
        } finally {
            // Disconnecting in finally releases the connection whether the POST succeeded or
            // threw.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Pushes the tabs below the capsule by setting their top margin to the capsule height plus
     * 4dp. For example, a 120px capsule at density 3 gives 120 + 12 = 132px. Layout params are
     * reassigned only when the margin changes, which avoids a redundant layout pass.
     */
    private static void applyHeaderOffset(LinearLayout capsule, GroupActivity activity, LinearLayout.LayoutParams params, TextView tabs) {
        int extra = AppUtil.dp(activity, 4);
        int targetTop = capsule.getHeight() + extra;
        if (targetTop > 0 && params.topMargin != targetTop) {
            params.topMargin = targetTop;
            tabs.setLayoutParams(params);
        }
    }

    /**
     * Rebuilds the neighbor page in order: profile card, two tabs, the on-sale section and an
     * empty help-record section, then selects tab 0. data must be non-null because it is read
     * directly; posts and payload may be null.
     */
    private static void loadProfile(FetchTask task, final JSONArray posts, final JSONObject data, final JSONObject payload) {
        final NeighborActivity page = task.activity;
        page.loading = false;
        page.neighborInfo = data;
        page.contentLayout.removeAllViews();
        // The nickname falls back to a default string and drives the title, the avatar letter and
        // the name row.
        String nickname = data.optString("nickname", "邻居");
        if (page.titleView != null) page.titleView.setText(nickname);
        // The post count comes from payload, not from the filtered list, so it can differ from the
        // first tab's count. It is 0 when payload is null.
        int fromCount = payload != null ? payload.optInt("posts", 0) : 0;
        // Credit shows 100 when the field is missing.
        int credit = data.optInt("credit_score", 100);
        // The verified badge appears only when realname_status is exactly "approved".
        boolean verified = "approved".equals(data.optString("realname_status"));
        String intro = data.optString("bio", "");
        LinearLayout profileCard = createHorizontalLayout(page);
        profileCard.setBackground(roundedDrawable(page, 0xFFFFFFFF, 14));
        setPaddingDp(profileCard, page, 14, 12, 14, 12);
        FrameLayout avatar = new FrameLayout(page);
        avatar.setBackground(roundedDrawable(page, 0xFF45455B, 999));
        // The avatar shows the nickname's first character, or a fixed character when the nickname
        // is empty.
        TextView avatarText = createTextView(page, nickname.length() > 0 ? nickname.substring(0, 1) : "邻", 21, 0xFF0FA7EA, true);
        avatarText.setGravity(Gravity.CENTER);
        avatar.addView(avatarText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        profileCard.addView(avatar, new LinearLayout.LayoutParams(dp(page, 52), dp(page, 52)));
        LinearLayout profileText = createVerticalLayout(page);
        LinearLayout.LayoutParams profileTextP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        profileTextP.leftMargin = dp(page, 10);
        profileTextP.rightMargin = dp(page, 8);
        TextView name = createTextView(page, nickname, 15, 0xFF45455B, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        profileText.addView(name);
        LinearLayout info1 = createHorizontalLayout(page);
        info1.setPadding(0, dp(page, 4), 0, 0);
        TextView statusText = createTextView(page, verified ? "已认证" : "未实名", 9.5f, verified ? 0xFF0B84C0 : 0xFF8A8A99, true);
        statusText.setBackground(roundedDrawable(page, verified ? 0xFFE8F5FD : 0xFFEFEFEF, 4));
        statusText.setPadding(dp(page, 5), dp(page, 2), dp(page, 5), dp(page, 2));
        info1.addView(statusText);
        TextView scoreText = createTextView(page, "信用 " + credit + " · " + fromCount + " 件发布", 11, 0xFF8A8A99, false);
        scoreText.setPadding(dp(page, 6), 0, 0, 0);
        info1.addView(scoreText);
        profileText.addView(info1);
        TextView bioText = createTextView(page, intro.length() == 0 ? "这位邻居还没写简介" : intro, 11.5f, 0xFF8A8A99, false);
        bioText.setPadding(0, dp(page, 6), 0, 0);
        bioText.setMaxLines(2);
        bioText.setEllipsize(TextUtils.TruncateAt.END);
        profileText.addView(bioText);
        String community = data.optString("community_name", "");
        if (community.length() > 0) {
            TextView communityText = createTextView(page, "小区：" + community, 10.5f, 0xFF8A8A99, false);
            communityText.setPadding(0, dp(page, 4), 0, 0);
            profileText.addView(communityText);
        }
        profileCard.addView(profileText, profileTextP);
        TextView messageBtn = createTextView(page, "私信", 11.5f, 0xFFFFFFFF, true);
        messageBtn.setGravity(Gravity.CENTER);
        messageBtn.setBackground(roundedDrawable(page, 0xFF45455B, 999));
        messageBtn.setPadding(dp(page, 13), dp(page, 7), dp(page, 13), dp(page, 7));
        messageBtn.setClickable(true);
        // The message button opens navigation with action code 3 on the page.
        messageBtn.setOnClickListener(new NavClickListener(page, 3));
        profileCard.addView(messageBtn);
        LinearLayout.LayoutParams profileCardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        profileCardParams.bottomMargin = dp(page, 10);
        page.contentLayout.addView(profileCard, profileCardParams);
        // Keeps only posts whose author id equals page.userId and whose status is missing, empty
        // or "approved". A "pending" post or one with no author is dropped.
        ArrayList ownerPosts = new ArrayList();
        for (int i = 0; posts != null && i < posts.length(); i++) {
            JSONObject post = posts.optJSONObject(i);
            if (post == null) continue;
            JSONObject author = post.optJSONObject("author");
            if (author == null || author.optInt("id", 0) != page.userId) continue;
            String status = post.optString("status", "approved");
            if (status.length() == 0 || "approved".equals(status)) ownerPosts.add(post);
        }
        // The first tab label carries the filtered count; the second always shows 0.
        String[] tabNames = new String[2];
        tabNames[0] = "正在卖 " + ownerPosts.size();
        tabNames[1] = "互助记录 " + 0;
        LinearLayout tabs = createHorizontalLayout(page);
        for (int i = 0; i < tabNames.length; i++) {
            TextView tabView = createTextView(page, tabNames[i], 13, 0xFF8A8A99, false);
            tabView.setGravity(Gravity.CENTER);
            tabView.setPadding(0, dp(page, 9), 0, dp(page, 9));
            tabView.setClickable(true);
            // Each tab's listener carries its own index, so a click selects that tab.
            tabView.setOnClickListener(new ActivityClickListener2(page, i, 4));
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, dp(page, 38), 1);
            if (i > 0) tabParams.leftMargin = dp(page, 6);
            tabs.addView(tabView, tabParams);
            // tabViews must have at least two slots, because selectTab reads them after this loop.
            page.tabViews[i] = tabView;
        }
        page.contentLayout.addView(tabs);
        addSpacer(page.contentLayout, page, 10);
        page.sectionLayout = page.addInfoRow("正在出售", "按发布时间");
        // Child 1 of the row built by addInfoRow is used as the body container; it is cleared
        // before the post rows are added.
        LinearLayout sectionBox = (LinearLayout) page.sectionLayout.getChildAt(1);
        sectionBox.removeAllViews();
        if (ownerPosts.isEmpty()) page.addEmptyCard(sectionBox, "这位邻居还没有在售内容");
        else for (int i = 0; i < ownerPosts.size(); i++) {
            final JSONObject post = (JSONObject) ownerPosts.get(i);
            LinearLayout postRow = createHorizontalLayout(page);
            postRow.setBackground(roundedDrawable(page, 0xFFFFFFFF, 14));
            postRow.setClickable(true);
            setPaddingDp(postRow, page, 10, 9, 11, 9);
            FrameLayout thumb = new FrameLayout(page);
            // Gradient colours are keyed on the post id plus the row index. For example, id 10 at
            // row 2 uses avatarColors(12).
            int[] colors = avatarColors(post.optInt("id", 0) + i);
            thumb.setBackground(createGradientBackground(page, colors[0], colors[1], 9));
            // Unlike the chat card, only the images field supplies the thumbnail here; thumb
            // fields are not consulted.
            String image = "";
            Object images = post.opt("images");
            try {
                if (images instanceof JSONArray && ((JSONArray) images).length() > 0)
                    image = ((JSONArray) images).optString(0, "");
                else if (images instanceof String && ((String) images).length() > 0) {
                    JSONArray parsed = new JSONArray((String) images);
                    if (parsed.length() > 0) image = parsed.optString(0, "");
                }
            } catch (Exception ignored) {
            }
            if (image.length() > 0) {
                ImageView imageView = new ImageView(page);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumb.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ImageLoader.getInstance().display(imageView, resolveUrl(image), 0xFFF2F7FB, 720, false, 180);
            } else {
                TextView emoji = createTextView(page, categoryEmoji(post.optString("category", ""), post.optString("type", "")), 25, 0xFF45455B, false);
                emoji.setGravity(Gravity.CENTER);
                thumb.addView(emoji, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            postRow.addView(thumb, new LinearLayout.LayoutParams(dp(page, 54), dp(page, 54)));
            LinearLayout postText = createVerticalLayout(page);
            LinearLayout.LayoutParams postTextP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            postTextP.leftMargin = dp(page, 10);
            TextView postTitle = createTextView(page, post.optString("title", ""), 13.5f, 0xFF45455B, true);
            postTitle.setSingleLine(true);
            postTitle.setEllipsize(TextUtils.TruncateAt.END);
            postText.addView(postTitle);
            LinearLayout postMeta = createHorizontalLayout(page);
            postMeta.setPadding(0, dp(page, 4), 0, 0);
            // Price is shown as a whole number with negatives clamped to 0. A price of -5 or a
            // missing price shows "¥0".
            postMeta.addView(createTextView(page, "¥" + Math.max(0, post.optInt("price", 0)), 13.5f, 0xFFD9552F, true));
            // The empty label with left padding only adds spacing before the time text.
            TextView metaSep = createTextView(page, "", 11, 0xFF8A8A99, false);
            metaSep.setPadding(dp(page, 8), 0, 0, 0);
            postMeta.addView(metaSep);
            TextView timeText = createTextView(page, post.optString("time_text", ""), 11, 0xFF8A8A99, false);
            timeText.setPadding(dp(page, 8), 0, 0, 0);
            postMeta.addView(timeText);
            postText.addView(postMeta);
            postRow.addView(postText, postTextP);
            LinearLayout.LayoutParams postRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            postRowParams.bottomMargin = dp(page, 10);
            // The row keeps these params because addView below is called without its own params.
            postRow.setLayoutParams(postRowParams);
            // Each row's listener receives its post with action code 14.
            postRow.setOnClickListener(new MultiActionClickListener2(page, post, 14));
            sectionBox.addView(postRow);
        }
        // The section is attached only after all its rows exist.
        page.contentLayout.addView(page.sectionLayout);
        // The help-record section is always built with a "0 次" header and an empty card.
        page.listLayout = page.addInfoRow("互助记录", "0 次");
        LinearLayout historyBox = (LinearLayout) page.listLayout.getChildAt(1);
        page.addEmptyCard(historyBox, "这位邻居还没有互助记录");
        page.contentLayout.addView(page.listLayout);
        // selectTab runs last, once tabViews and both sections exist.
        page.selectTab(0);
    }

    // Retries every 40 ms until the first image and the action bar are laid out, at most 20 times.
    private void verifyTransition(PostFeedActivity activity, final int[] retry, final LinearLayout actions, final RecyclerView list) {
        // A stale repost stops here once zoom is off or the transition has already begun.
        if (!activity.zoomEnabled || activity.enterStarted) return;
        // The counter lives in a shared array because the same instance is reposted, and each run
        // adds one.
        retry[0] = retry[0] + 1;
        boolean prepared = false;
        try {
            // Ready means the action bar is visible with a width, and the list's first child is an
            // ImageView with a drawable. Any other child type throws, which is caught and counts
            // as not ready.
            prepared = actions.getVisibility() == View.VISIBLE
                    && actions.getWidth() > 0
                    && list.getChildCount() > 0
                    && ((ImageView) list.getChildAt(0)).getDrawable() != null;
        } catch (Throwable ignored) {
        }
        // If retry starts at 0, the 21st run starts the transition anyway, after about 20 × 40 ms
        // = 800 ms of waiting.
        if (prepared || retry[0] > 20) activity.startEnterTransition();
        else activity.mainHandler.postDelayed(this, 40);
    }

    /**
     * Copies cardType into nameInput and cardId into idInput, only when task.flag is set and only
     * into empty inputs, so typed text is never overwritten. transid is then stored, and
     * refreshSummary runs on every call.
     */
    private static void fillProfile(ResultRunnable task, String cardType, String cardId, String transid) {
        if (task.flag) {
            if (cardType.length() > 0 && ((RealnameActivity) task.target).nameInput != null && ((RealnameActivity) task.target).nameInput.getText().length() == 0)
                ((RealnameActivity) task.target).nameInput.setText(cardType);
            if (cardId.length() > 0 && ((RealnameActivity) task.target).idInput != null && ((RealnameActivity) task.target).idInput.getText().length() == 0)
                ((RealnameActivity) task.target).idInput.setText(cardId);
        }
        // An empty transid keeps the earlier validUntil.
        if (transid.length() > 0) ((RealnameActivity) task.target).validUntil = transid;
        ((RealnameActivity) task.target).refreshSummary();
    }

    /**
     * Matches the indicator's height to the container, sets its width to the active tab's width
     * minus 4dp on each side, and shifts it to the tab's left edge plus that pad. For example, a
     * tab at left 200 and 180 wide at density 2 gives pad 8, width 164 and translationX 208.
     * state[0] must be a valid index into tabViews.
     */
    private static void indicatorPosition(LinearLayout view, int[] state, View indicator, ArrayList tabViews) {
        // With no tabs registered, nothing is changed.
        if (!tabViews.isEmpty()) {
            int h = view.getHeight();
            ViewGroup.LayoutParams lp = indicator.getLayoutParams();
            // A zero height means the container is not laid out yet, so the indicator keeps its
            // current height.
            if (h > 0 && lp.height != h) {
                lp.height = h;
                indicator.setLayoutParams(lp);
            }
            View tab = (View) tabViews.get(state[0]);
            if (tab != null) {
                int w = tab.getWidth();
                // A tab of width 0 is not yet measured, so the indicator is left where it is.
                if (w > 0) {
                    int pad = AppUtil.dp(indicator.getContext(), 4);
                    ViewGroup.LayoutParams ilp = indicator.getLayoutParams();
                    // Clamping at 0 keeps the width non-negative when a tab is narrower than the
                    // two pads combined.
                    ilp.width = Math.max(0, w - pad * 2);
                    indicator.setLayoutParams(ilp);
                    indicator.setTranslationX(tab.getLeft() + pad);
                }
            }
            View active = (View) tabViews.get(state[0]);
            // Only a ViewGroup tab with children gets the pulse; its first child scales to 1.04
            // over 140 ms, then the end action runs ViewAnimRunnable with mode 7.
            if (active instanceof android.view.ViewGroup) {
                android.view.ViewGroup group = (android.view.ViewGroup) active;
                if (group.getChildCount() > 0) {
                    final View label = group.getChildAt(0);
                    label.animate().scaleX(1.04f).scaleY(1.04f).setDuration(140)
                            .withEndAction(new ViewAnimRunnable(label, 7)).start();
                }
            }
        }
    }


}
