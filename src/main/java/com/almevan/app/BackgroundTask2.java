/*
 * A single Runnable that does one of nine jobs for different screens, chosen by mode. The network
 * jobs call ApiClient: unblock, board post, community verification, proof upload, search, and
 * marking a notification read. They hand success or failure to a follow-up task through the
 * activity's handler or runOnUiThread instead of touching views here. Modes 3, 4 and 5 update
 * views directly from data prepared elsewhere, so they must run on the UI thread. Each instance
 * holds a target cast per mode, a payload, and an int arg whose meaning also depends on mode.
 */
package com.almevan.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundTask2 implements Runnable {
    public final int mode;
    public final Object target;
    public final Object payload;
    /**
     * Meaning depends on mode: blocked user id, board thread id, directory id, message count, item
     * count, size in KB or notification id; modes 6 and 7 do not read it.
     */
    public final int arg;

    /**
     * Both general constructors store the same four fields and differ only in argument order; the
     * last int is always the mode.
     */
    public BackgroundTask2(Object object1, int i, Object object2, int j) {
        mode = j;
        target = object1;
        arg = i;
        payload = object2;
    }

    public BackgroundTask2(Object object1, Object object2, int i, int j) {
        mode = j;
        target = object1;
        arg = i;
        payload = object2;
    }

    /**
     * Picked by overload resolution whenever the first two arguments have the static types
     * MeDataTask and Exception, even if the Exception variable is null; it fixes mode 4 and stores
     * i as the count.
     */
    public BackgroundTask2(MeDataTask task, Exception exception, int i, int extra) {
        mode = 4;
        target = task;
        payload = exception;
        arg = i;
    }

    @Override
    public final void run() {
        // The default branch sits before case 7 but only catches modes other than 0 to 7, because
        // Java matches case labels regardless of their order.
        switch (mode) {
            case 0: /* '\0' */
            {
                BlockedUsersActivity blockedusersactivity = (BlockedUsersActivity) target;
                Handler handler = blockedusersactivity.mainHandler;
                try {
                    // Deletes the block for id arg, e.g. arg 42 becomes DELETE /api/blocks/42; any
                    // exception from the request goes to the error task instead of the success
                    // one.
                    ApiClient.getInstance(blockedusersactivity).delete((new StringBuilder()).append("/api/blocks/").append(arg).toString());
                    handler.post(new UiTaskRunnable(4, this));
                }
                catch (Exception exception) {
                    handler.post(new UiTask2(this, exception, 11));
                }
                break;
            }
            case 1: // '\001'
            {
                BoardActivity boardactivity = (BoardActivity) target;
                Handler handler1 = boardactivity.mainHandler;
                try {
                    JSONObject jsonobject = new JSONObject();
                    jsonobject.put("body", payload);
                    // A positive arg replies to that thread, e.g. 7 posts to /api/board/7/replies;
                    // 0 or less creates a new top-level post with the same body.
                    if (arg > 0)
                        ApiClient.getInstance(boardactivity).post((new StringBuilder()).append("/api/board/").append(arg).append("/replies").toString(), jsonobject);
                    else
                        ApiClient.getInstance(boardactivity).post("/api/board", jsonobject);
                    handler1.post(new UiTaskRunnable(5, this));
                }
                catch (Exception exception1) {
                    handler1.post(new UiTask2(this, exception1, 12));
                }
                break;
            }
            case 2: // '\002'
            {
                CommunityActivity communityactivity = (CommunityActivity) target;
                try {
                    JSONObject jsonobject1 = new JSONObject();
                    jsonobject1.put("directory_id", arg);
                    // payload must be a JSONObject; a wrong type throws ClassCastException, which
                    // the catch below also routes to the failure task. A missing address is sent
                    // as an empty string.
                    jsonobject1.put("address", ((JSONObject) payload).optString("address", ""));
                    JSONObject result = ApiClient.getInstance(communityactivity).post("/api/me/community-verify", jsonobject1);
                    // The server's response object goes to the UI follow-up in mode 9; any
                    // exception goes to mode 10.
                    communityactivity.runOnUiThread(new MainThreadTask(this, result, 9));
                }
                catch (Exception exception2) {
                    communityactivity.runOnUiThread(new MainThreadTask(this, exception2, 10));
                }
                break;
            }
            case 3: // '\003'
            {
                HelpActivity helpactivity = ((HelpDataLoader) target).activity;
                // Cleared before the container check so the loading flag is reset even when the
                // screen's views are gone.
                helpactivity.chatLoading = false;
                JSONArray jsonarray = (JSONArray) payload;
                if (helpactivity.messageContainer == null) {
                    return;
                }
                helpactivity.messageContainer.removeAllViews();
                // arg is the total message count: 0 or less empties the label, 1 to 3 uses the
                // short form, and above 3 appends an extra suffix to it.
                if (helpactivity.helpCountView != null)
                    helpactivity.helpCountView.setText(arg <= 3 ? arg <= 0 ? "" : "\u5171 " + arg + " \u6761" : "\u5171 " + arg + " \u6761 \u00b7 \u4e0a\u4e0b\u6ed1\u52a8\u67e5\u770b");
                // A null or empty list shows one clickable placeholder instead of rows.
                if (jsonarray == null || jsonarray.length() == 0) {
                    LinearLayout linearlayout = AppUtil.createVerticalLayout(helpactivity);
                    linearlayout.setGravity(Gravity.CENTER);
                    linearlayout.setPadding(0, AppUtil.dp(helpactivity, 22), 0, AppUtil.dp(helpactivity, 16));
                    linearlayout.addView(AppUtil.createTextView(helpactivity, "\u8fd8\u6ca1\u6709\u90bb\u5c45\u7559\u8a00", 14F, 0xff45455b, true));
                    TextView textview = AppUtil.createTextView(helpactivity, "\uff0b \u53d1\u7b2c\u4e00\u6761\u7559\u8a00", 12F, 0xff0b84c0, true);
                    textview.setPadding(0, AppUtil.dp(helpactivity, 6), 0, 0);
                    linearlayout.addView(textview);
                    linearlayout.setClickable(true);
                    linearlayout.setOnClickListener(new HelpItemClickListener(helpactivity, 5));
                    helpactivity.messageContainer.addView(linearlayout);
                } else {
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject helpItem3 = jsonarray.optJSONObject(i);
                        // Non-object entries are skipped, but dividers depend on the index, so the
                        // row after a skipped first entry still gets a divider above it.
                        if (helpItem3 == null)
                            continue;
                        if (i > 0) {
                            View divider = new View(helpactivity);
                            divider.setBackgroundColor(0xffe4e4ea);
                            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    Math.max(1, AppUtil.dp(helpactivity, 1)));
                            dividerParams.topMargin = AppUtil.dp(helpactivity, 6);
                            helpactivity.messageContainer.addView(divider, dividerParams);
                        }
                        LinearLayout itemLayout = AppUtil.createHorizontalLayout(helpactivity);
                        itemLayout.setBackground(null);
                        AppUtil.setPaddingDp(itemLayout, helpactivity, 14, 9, 14, 9);
                        itemLayout.setClickable(true);
                        // A missing id becomes 0 and is still passed to the click listener.
                        final int helpId = helpItem3.optInt("id", 0);
                        itemLayout.setOnClickListener(new ActivityClickListener2(helpactivity, helpId, 3));

                        JSONObject author3 = helpItem3.optJSONObject("author");
                        final String authorName2 = author3 == null ? "邻居" : author3.optString("nickname", "邻居");
                        // A missing author gets the default nickname, but a present empty nickname
                        // stays empty; the avatar then uses its fallback character, which avoids
                        // substring on an empty string.
                        TextView avatarView = AppUtil.createTextView(helpactivity, authorName2.length() > 0 ? authorName2.substring(0, 1) : "邻", 11F, 0xff45455b, true);
                        avatarView.setGravity(Gravity.CENTER);
                        // The colour is chosen by row index, not by author.
                        avatarView.setBackground(AppUtil.roundedDrawable(helpactivity, AppUtil.avatarColors(i)[0], 999));
                        itemLayout.addView(avatarView, new LinearLayout.LayoutParams(AppUtil.dp(helpactivity, 30), AppUtil.dp(helpactivity, 30)));

                        LinearLayout contentLayout = AppUtil.createVerticalLayout(helpactivity);
                        // Zero width with weight 1 lets the text column take all the space left
                        // between the avatar and the row edge.
                        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
                        contentParams.leftMargin = AppUtil.dp(helpactivity, 9);
                        contentParams.rightMargin = AppUtil.dp(helpactivity, 8);

                        LinearLayout nameRow = AppUtil.createHorizontalLayout(helpactivity);
                        boolean isPinned = helpItem3.optBoolean("is_pinned", false);
                        // Pinned items get white text on a gradient tag; the rest get coloured
                        // text on a light rounded tag.
                        TextView tagView = AppUtil.createTextView(helpactivity, isPinned ? "置顶" : "留言", 9.5F, isPinned ? 0xffffffff : 0xff0b84c0, true);
                        if (isPinned) {
                            tagView.setBackground(AppUtil.createGradientBackground(helpactivity, 0xffff606c, 0xffe04e5a, 4));
                        } else {
                            tagView.setBackground(AppUtil.roundedDrawable(helpactivity, 0xffe8f5fd, 4));
                        }
                        tagView.setPadding(AppUtil.dp(helpactivity, 5), AppUtil.dp(helpactivity, 1), AppUtil.dp(helpactivity, 5), AppUtil.dp(helpactivity, 1));
                        nameRow.addView(tagView);
                        TextView nameLabel = AppUtil.createTextView(helpactivity, authorName2, 11.5F, 0xff45455b, true);
                        LinearLayout.LayoutParams nameLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        nameLabelParams.leftMargin = AppUtil.dp(helpactivity, 5);
                        nameRow.addView(nameLabel, nameLabelParams);
                        contentLayout.addView(nameRow);

                        TextView bodyView = AppUtil.createTextView(helpactivity, helpItem3.optString("body", ""), 11F, 0xff5e5e70, false);
                        bodyView.setMaxLines(2);
                        bodyView.setEllipsize(TextUtils.TruncateAt.END);
                        bodyView.setPadding(0, AppUtil.dp(helpactivity, 3), 0, 0);
                        contentLayout.addView(bodyView);

                        // A missing time text leaves the line starting with the separator; a
                        // missing reply count shows 0.
                        TextView timeView = AppUtil.createTextView(helpactivity, helpItem3.optString("time_text", "") + " · " + helpItem3.optInt("reply_count", 0) + " 条回复", 9.5F, 0xff8a8a99, false);
                        timeView.setPadding(0, AppUtil.dp(helpactivity, 3), 0, 0);
                        contentLayout.addView(timeView);

                        itemLayout.addView(contentLayout, contentParams);

                        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        itemParams.topMargin = AppUtil.dp(helpactivity, 6);
                        helpactivity.messageContainer.addView(itemLayout, itemParams);
                    }
                    if (helpactivity.messageScroll != null) {
                        // Before the first layout the container reports width 0, so the screen
                        // width minus 72dp is used as the measuring bound.
                        int width = helpactivity.messageContainer.getWidth();
                        if (width <= 0)
                            width = helpactivity.getResources().getDisplayMetrics().widthPixels - AppUtil.dp(helpactivity, 72);
                        int firstItemHeight2 = 0;
                        if (helpactivity.messageContainer.getChildCount() > 0) {
                            View firstItem3 = helpactivity.messageContainer.getChildAt(0);
                            // Measures the first child outside layout, with the width as an upper
                            // bound and unlimited height, to size the scroll area before the real
                            // layout pass.
                            firstItem3.measure(
                                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            firstItemHeight2 = firstItem3.getMeasuredHeight() + AppUtil.dp(helpactivity, 7);
                        }
                        if (firstItemHeight2 <= 0)
                            firstItemHeight2 = AppUtil.dp(helpactivity, 66) + AppUtil.dp(helpactivity, 5);
                        // The scroll area fits about three items and is never below 198dp. E.g. if
                        // the first item measures 120px and 7dp is 14px, 3 × 134 = 402px, which
                        // beats 198dp at that density (396px).
                        int scrollHeight = Math.max(firstItemHeight2 * 3, AppUtil.dp(helpactivity, 198));
                        ViewGroup.LayoutParams scrollParams2 = helpactivity.messageScroll.getLayoutParams();
                        if (scrollParams2 != null) {
                            scrollParams2.height = scrollHeight;
                            helpactivity.messageScroll.setLayoutParams(scrollParams2);
                        }
                    }
                }
                break;
            }
            case 4: // '\004'
            {
                MeActivity meActivity = ((MeDataTask) target).activity;
                Exception exception4 = (Exception) payload;
                // Only an unauthorized error is acted on. refreshing makes the auth handler run
                // once even if several of these tasks arrive, and the returns skip the count
                // update.
                if (exception4 != null && ApiClient.isUnauthorized(exception4)) {
                    if (meActivity.refreshing)
                        return;
                    meActivity.refreshing = true;
                    AppUtil.handleAuthError(meActivity, exception4);
                    return;
                }
                // A negative count marks a failed request, so the previous itemCount is kept, but
                // the display is still refreshed.
                if (arg >= 0)
                    meActivity.itemCount = arg;
                meActivity.updateCount();
                break;
            }
            case 5:
            {
                SubmitRunnable s = (SubmitRunnable) target;
                // s.extra is the status label and may be null. s.flag picks the front or back side
                // for both the label text and the preview view, and arg is the size in KB.
                TextView tv = (TextView) s.extra;
                if (tv != null) tv.setText((s.flag ? "人像面" : "国徽面")
                        + " · 已上传（" + arg + "KB）");
                ImageView preview = s.flag
                        ? ((RealnameActivity) s.target).frontPhotoView
                        : ((RealnameActivity) s.target).backPhotoView;
                // Without a bitmap the preview keeps its current image and visibility.
                if (preview != null && payload != null) {
                    preview.setImageBitmap((Bitmap) payload);
                    preview.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 6:
            {
                RiderApplyActivity r = (RiderApplyActivity) target;
                Handler h = r.mainHandler;
                try {
                    // Decodes and compresses the picked image from the Uri before upload. A null
                    // result and an empty returned URL are both turned into exceptions so they
                    // reach the same failure path.
                    ImageData img = AppUtil.decodeUriCompressed(r, (Uri) payload,
                            1600, 90, 90, 800 * 1024);
                    if (img == null) throw new Exception("截图读取失败");
                    String url = ApiClient.getInstance(r).uploadImage(img.bytes, "proof.jpg");
                    if (url == null || url.length() == 0) throw new Exception("上传失败");
                    h.post(new ActionRunnable5(this, url, 4));
                } catch (Throwable e) {
                    AppUtil.reportError("RiderApplyActivity#upload", e);
                    h.post(new ActionRunnable5(this, e, 5));
                }
                break;
            }
            default:
            {
                SysMsgActivity activity = (SysMsgActivity) target;
                // Only positive ids are sent and request failures are swallowed, so the follow-up
                // below is posted in every case.
                if (arg > 0) {
                    try {
                        ApiClient.getInstance(activity).post("/api/notifications/" + arg + "/read", new JSONObject());
                    } catch (Exception ignored) {
                    }
                }
                activity.mainHandler.post(new ActionRunnable4(27, this));
                break;
            }
            case 7: // '\007'
            {
                SearchActivity s = (SearchActivity) target;
                Handler h = s.mainHandler;
                try {
                    HashMap<String, String> p = new HashMap<String, String>();
                    p.put("keyword", (String) payload);
                    p.put("page_size", "30");
                    p.put("page", "1");
                    // sortParam must not be null, or the NullPointerException lands in the failure
                    // path; an empty value leaves the sort parameter out.
                    if (s.sortParam.length() > 0) p.put("sort", s.sortParam);
                    JSONObject data = ApiClient.getInstance(s).get("/api/posts", p);
                    JSONArray list = data.optJSONArray("list");
                    // Uses the server's has_more when present; otherwise a full page means more
                    // may follow, e.g. 30 items gives true, while 12 items or no list gives false.
                    boolean more = data.has("has_more")
                            ? data.optBoolean("has_more", true)
                            : (list != null && list.length() >= 30);
                    // Written from this thread straight onto the activity, before the results are
                    // posted.
                    s.responseSort = data.optString("sort", "");
                    h.post(new ResultRunnable(this, list, more, 5));
                } catch (Exception e) {
                    h.post(new ActionRunnable5(this, e, 8));
                }
                break;
            }
        }
    }
}
