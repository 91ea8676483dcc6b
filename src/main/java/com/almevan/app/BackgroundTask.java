/*
 * A single Runnable type that holds many unrelated jobs: `run()` switches on `kind` and casts
 * `owner`, `first` and `second` to whatever that branch expects. Some branches build a JSON body,
 * call `ApiClient`, then post a follow-up runnable to the owning screen's `Handler`, carrying the
 * response or the caught exception. Other branches rebuild views or update fields directly on an
 * activity from JSON already fetched. Several branches read and write state that lives on the
 * activities, such as `seenIds`, `items`, `photoPaths` and paging flags. The creator must pair
 * each `kind` with matching argument types, because a mismatch fails at the first cast inside
 * `run()`.
 */
package com.almevan.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable shared by many screens: {@code kind} selects the work (API calls off the main thread
 * or UI updates), and owner/first/second carry its inputs.
 */
public final class BackgroundTask extends DualResultRunnable implements Runnable {
    /**
     * Branch selector for `run()`. Values 0 to 25 have their own case, and every other value falls
     * into the default branch that restores rider application status.
     */
    public final int kind;
    /**
     * Usually the activity or the helper task that launched this one. Each branch casts it to its
     * own type, so its meaning depends on `kind`.
     */
    public final Object owner;
    /**
     * First input, typed per branch: a string, a `JSONArray`, a bitmap, an exception and so on.
     */
    public final Object first;
    /**
     * Second input, typed per branch like `first`.
     */
    public final Object second;

    /**
     * Main constructor. The values go to the superclass in the same order and are also kept in
     * this class's final fields.
     */
    public BackgroundTask(Object owner, Object first, Object second, int kind) {
        super(owner, first, second, kind);
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

/**
 * Dispatches on `kind`. Every branch ends with `return`, so branches never fall through into one
 * another.
 */
@Override public void run() {
switch (kind) {
// Changes the account phone. `first` is the new number and `second` is the verification code.
case 0: {
final String newPhone = (String) this.first;
final ChangePhoneActivity activity = (ChangePhoneActivity) this.owner;
final String code = (String) this.second;
Handler handler = activity.mainHandler;
try {
JSONObject body = new JSONObject();
body.put("new_phone", newPhone);
body.put("new_code", code);
JSONObject resp = ApiClient.getInstance(activity).post("/api/me/phone", body);
try {
// Updates the phone inside the cached user JSON and saves it under the existing token. Errors here
// are swallowed so that a local cache problem never turns a successful server change into the
// failure path.
JSONObject user = new JSONObject(AppUtil.getUserJson(activity));
// A missing or empty `phone` in the response falls back to the number sent. For example, a
// response of `{"phone":""}` leads to `newPhone` being saved.
String phoneNow = resp.optString("phone", newPhone);
user.put("phone", phoneNow.length() > 0 ? phoneNow : newPhone);
AppUtil.saveSession(activity, AppUtil.getToken(activity), user.toString());
} catch (Exception ignored) { }
final String message = resp.optString("message", "");
// Success posts `UiTask2` kind 25 with the server message, possibly empty. Any exception from the
// request posts kind 26 instead.
handler.post(new UiTask2(this, message, 25));
} catch (Exception ex) {
final Exception finalEx = ex;
handler.post(new UiTask2(this, finalEx, 26));
}
return;
}
// Sends a chat message to the conversation named by `activity.conversationId`. The response body
// is not read; only success or failure is reported back.
case 1: {
ChatActivity activity = (ChatActivity) this.owner;
String text = (String) this.first;
final String typeStr = (String) this.second;
final Handler handler = activity.handler;
try {
final JSONObject body = new JSONObject();
body.put("content", text);
body.put("type", typeStr);
ApiClient.getInstance(activity).post("/api/chat/conversations/" + activity.conversationId + "/messages", body);
handler.post(new UiTaskRunnable(13, this));
} catch (Exception ex) {
final Exception finalEx = ex;
handler.post(new MainThreadTask(this, finalEx, 2));
}
return;
}
// Merges one page of favorites into the screen's list. `first` is the page, and `second` is the
// full response, used for `has_more`.
case 2: {
final JSONArray pageItems = (JSONArray) this.first;
final JSONObject payload = (JSONObject) this.second;
final FavoritesTask owner = (FavoritesTask) this.owner;
// Cleared before anything else, so even an empty page ends the pending refresh.
owner.activity.needsRefresh = false;
// A null or empty page stops paging, and no list or view is changed.
if (pageItems == null || pageItems.length() == 0) {
owner.activity.hasMore = false;
owner.activity.updateFooter();
return;
}
// The server's `has_more` wins when present. Otherwise a page of 200 or more counts as full. For
// example, 150 items with no `has_more` sets `hasMore` to false.
owner.activity.hasMore = (payload.has("has_more") ? payload.optBoolean("has_more", false) : (pageItems.length() >= 200));
owner.activity.pageSize = owner.id + 1;
// Rebuilds the list as a new array: the old items first (null entries dropped), then the new page.
final JSONArray merged = new JSONArray();
for (int i = 0; owner.activity.items != null && i < owner.activity.items.length(); i++) {
JSONObject item = owner.activity.items.optJSONObject(i);
if (item != null) merged.put(item);
}
for (int i = 0; i < pageItems.length(); i++) {
JSONObject item = pageItems.optJSONObject(i);
if (item == null) continue;
int id = item.optInt("id", 0);
// Only positive ids are deduplicated. Items with a missing or zero id are always appended, even
// when repeated.
if (id > 0 && owner.activity.seenIds.contains(id)) continue;
owner.activity.seenIds.add(id);
merged.put(item);
}
owner.activity.items = merged;
// In "mine" mode only the new page's cards are added to the existing list, after the footer is
// detached from its parent. `matchesFilter` decides which of them show.
if ("mine".equals(owner.activity.mode)) {
owner.activity.buildTabBar();
if (owner.activity.listContainer != null && pageItems != null) {
if (owner.activity.footerView != null && owner.activity.footerView.getParent() instanceof ViewGroup) {
((ViewGroup) owner.activity.footerView.getParent()).removeView(owner.activity.footerView);
}
for (int i = 0; i < pageItems.length(); i++) {
JSONObject item = pageItems.optJSONObject(i);
if (item != null && owner.activity.matchesFilter(item)) owner.activity.addItemCard(item);
}
if (owner.activity.footerView != null) owner.activity.updateFooter();
}
} else if ("likes".equals(owner.activity.mode)) {
// In "likes" mode the whole merged list replaces `likedItems`, and the view is rebuilt by
// category.
owner.activity.likedItems = merged;
owner.activity.buildCategoryBar();
owner.activity.renderByCategory();
}
return;
}
// Submits feedback with the selected category, the contact text and every entry of
// `activity.items` as the `images` array, in order.
case 3: {
FeedbackActivity activity = (FeedbackActivity) this.owner;
final String content = (String) this.first;
String contact = (String) this.second;
Handler handler = activity.mainHandler;
try {
JSONObject body = new JSONObject();
body.put("content", content);
body.put("category", activity.selectedType);
body.put("contact", contact);
JSONArray images = new JSONArray();
for (Object item : activity.items) {
images.put(item);
}
body.put("images", images);
ApiClient.getInstance(activity).post("/api/feedback", body);
// Success posts `TaskRunnable` kind 0, and failure posts `MainThreadTask2` kind 0 with the
// exception.
handler.post(new TaskRunnable(0, this));
} catch (Exception ex) {
final Exception finalEx = ex;
handler.post(new MainThreadTask2(this, finalEx, 0));
}
return;
}
// Same flow as the chat branch, but for the group message endpoint.
case 4: {
GroupActivity activity = (GroupActivity) this.owner;
String text = (String) this.first;
final String typeStr = (String) this.second;
final Handler handler = activity.mainHandler;
try {
final JSONObject body = new JSONObject();
body.put("content", text);
body.put("type", typeStr);
ApiClient.getInstance(activity).post("/api/group/messages", body);
handler.post(new TaskRunnable(9, this));
} catch (Exception ex) {
final Exception finalEx = ex;
handler.post(new MainThreadTask2(this, finalEx, 11));
}
return;
}
// Renders a help request and its comments into the first child of `contentScroll`, which must be a
// `LinearLayout`.
case 5: {
final JSONObject help = (JSONObject) this.first;
final JSONArray comments = (JSONArray) this.second;
final HelpDetailActivity activity = (HelpDetailActivity) ((TaskRunnable) this.owner).target;
ViewGroup page = (LinearLayout) activity.contentScroll.getChildAt(0);
// The page is cleared on every call, so rendering again replaces the content instead of stacking
// it.
page.removeAllViews();
// A null help object means the data is not there yet, so only the loading view is shown.
if (help == null) {
page.addView(activity.createLoadingView());
return;
}
LinearLayout card = AppUtil.createVerticalLayout(activity);
card.setBackground(AppUtil.roundedDrawable(activity, -1, 14));
AppUtil.setPaddingDp(card, activity, 16, 15, 16, 15);
TextView title = AppUtil.createTextView(activity, help.optString("title", "邻里互助"), 18, -12237477, true);
card.addView(title);
String desc = help.optString("description", "");
if (desc.length() > 0) {
TextView descView = AppUtil.createTextView(activity, desc, 13, -10592656, false);
descView.setLineSpacing(AppUtil.dp(activity, 4), 1.0f);
descView.setPadding(0, AppUtil.dp(activity, 8), 0, 0);
card.addView(descView);
}
JSONObject author = help.optJSONObject("author");
// The meta line joins nickname, time text and community with separators. An absent `author` object
// or nickname falls back to the default label.
String meta = (author == null ? "邻居" : author.optString("nickname", "邻居")) + " · " + help.optString("time_text", "") + " · " + help.optString("community", "");
TextView metaView = AppUtil.createTextView(activity, meta, 10.5f, -7697767, false);
metaView.setPadding(0, AppUtil.dp(activity, 10), 0, 0);
card.addView(metaView);
page.addView(card);
// The header count is the raw array length, including entries later skipped as non-objects. A null
// array counts as 0.
TextView commentTitle = AppUtil.createTextView(activity, "留言 " + (comments == null ? 0 : comments.length()), 13, -12237477, true);
LinearLayout.LayoutParams ctp = new LinearLayout.LayoutParams(-2, -2);
ctp.topMargin = AppUtil.dp(activity, 16);
ctp.bottomMargin = AppUtil.dp(activity, 6);
page.addView(commentTitle, ctp);
// A new list container is created on each render and stored on the activity, replacing any earlier
// one.
activity.listContainer = AppUtil.createVerticalLayout(activity);
page.addView(activity.listContainer);
if (activity.listContainer == null) return;
activity.listContainer.removeAllViews();
// With no comments, a single placeholder row is shown instead of the list.
if (comments == null || comments.length() == 0) {
TextView empty = AppUtil.createTextView(activity, "还没有留言，来说一句吧", 12, -7697767, false);
empty.setPadding(0, AppUtil.dp(activity, 14), 0, AppUtil.dp(activity, 14));
activity.listContainer.addView(empty);
return;
}
for (int j = 0; j < comments.length(); j++) {
JSONObject comment = comments.optJSONObject(j);
if (comment == null) continue;
JSONObject commentAuthor = comment.optJSONObject("author");
String nickname = commentAuthor == null ? "邻居" : commentAuthor.optString("nickname", "邻居");
LinearLayout row = AppUtil.createHorizontalLayout(activity);
row.setBackground(AppUtil.roundedDrawable(activity, -1, 14));
AppUtil.setPaddingDp(row, activity, 14, 10, 14, 10);
// The avatar shows the nickname's first UTF-16 char. An empty nickname gets a fixed
// single-character fallback.
TextView avatar = AppUtil.createTextView(activity, nickname.length() > 0 ? nickname.substring(0, 1) : "邻", 11, -12237477, true);
avatar.setGravity(Gravity.CENTER);
// The avatar colour is picked by row position `j`, not by author, so one author can get different
// colours on different rows.
avatar.setBackground(AppUtil.roundedDrawable(activity, AppUtil.avatarColors(j)[0], 999));
row.addView(avatar, new LinearLayout.LayoutParams(AppUtil.dp(activity, 28), AppUtil.dp(activity, 28)));
LinearLayout textBox = AppUtil.createVerticalLayout(activity);
LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1.0f);
tp.leftMargin = AppUtil.dp(activity, 9);
TextView nameView = AppUtil.createTextView(activity, nickname, 11.5f, -10592656, true);
textBox.addView(nameView);
TextView content = AppUtil.createTextView(activity, comment.optString("content", ""), 13, -12237477, false);
content.setPadding(0, AppUtil.dp(activity, 3), 0, 0);
content.setLineSpacing(AppUtil.dp(activity, 3), 1.0f);
textBox.addView(content);
TextView timeView = AppUtil.createTextView(activity, comment.optString("time_text", ""), 9.5f, -7697767, false);
timeView.setPadding(0, AppUtil.dp(activity, 4), 0, 0);
textBox.addView(timeView);
row.addView(textBox, tp);
LinearLayout.LayoutParams row2Params = new LinearLayout.LayoutParams(-1, -2);
row2Params.bottomMargin = AppUtil.dp(activity, 10);
activity.listContainer.addView(row, row2Params);
}
return;
}
// Delivers a bitmap to every view in `first` whose tag still equals `task.target`. The tag check
// skips views that were reused for another image while it loaded.
case 6: {
final ArrayList<ImageView> views = (ArrayList<ImageView>) this.first;
final ViewUpdateTask task = (ViewUpdateTask) this.owner;
for (int i = 0; i < views.size(); i++) {
ImageView view = views.get(i);
if (view != null && task.target.equals(view.getTag())) {
ImageLoader.showBitmap(view, (Bitmap) this.second, 0);
}
}
return;
}
// Starts a pulsing placeholder on a chat image, but only while the view still carries this tag,
// has no drawable yet and has animations enabled.
case 7: {
String tag = (String) this.first;
ChatImageView view = (ChatImageView) this.second;
if (tag.equals(view.getTag()) && view.getDrawable() == null && ViewAnimations.isAnimationEnabled(view)) {
// Any animator already registered for the view is removed and cancelled first, so at most one
// pulse runs per view.
ObjectAnimator old = ImageLoader.animators.remove(view);
if (old != null) old.cancel();
ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.45f);
anim.setDuration(700L);
// Repeat mode 2 is `REVERSE`, so alpha swings 1.0 → 0.45 → 1.0 forever, 700 ms each way, until it
// is cancelled elsewhere.
anim.setRepeatMode(2);
anim.setRepeatCount(ValueAnimator.INFINITE);
anim.setInterpolator(new LinearInterpolator());
ImageLoader.animators.put(view, anim);
anim.start();
}
return;
}
// Shows a loaded bitmap on the requesting view and on any other views in `second` waiting on the
// same URL. Each view is checked against its tag, and all of them use the task's effect value.
case 8: {
Bitmap bitmap = (Bitmap) this.first;
final ArrayList<ImageView> views = (ArrayList<ImageView>) this.second;
BitmapLoadTask task = (BitmapLoadTask) this.owner;
final int effect = task.tag;
String url = task.url;
final ImageView view = task.view;
if (url.equals(view.getTag())) {
ImageLoader.showBitmap(view, bitmap, effect);
}
if (views != null) {
for (int i = 0; i < views.size(); i++) {
ImageView otherView = views.get(i);
if (otherView != null && url.equals(otherView.getTag())) {
ImageLoader.showBitmap(otherView, bitmap, effect);
}
}
}
return;
}
// Applies one page of the main feed. The owner carries a flag, the page number and the activity.
case 9: {
JSONObject payload = (JSONObject) this.first;
final JSONArray posts = (JSONArray) this.second;
final boolean refresh = ((UiUpdateTask) this.owner).flag;
final int page = ((UiUpdateTask) this.owner).value;
final MainActivity activity2 = (MainActivity) ((UiUpdateTask) this.owner).target;
final JSONObject payload2 = payload;
// Clears the loading state and records the page before any items are applied.
activity2.loading = false;
activity2.page = page;
// `has_more` wins when present. Otherwise a page of at least 30 counts as full. For example, 12
// posts without `has_more` marks the feed as having no more data.
boolean next = payload2.has("has_more") ? payload2.optBoolean("has_more", true) : (posts != null && posts.length() >= 30);
// `noMoreData` is only ever set here, never reset, so resetting it is left to the activity.
if (posts == null || posts.length() == 0 || !next) {
activity2.noMoreData = true;
}
JSONArray toAppend = new JSONArray();
for (int i = 0; posts != null && i < posts.length(); i++) {
JSONObject post = posts.optJSONObject(i);
if (post == null) continue;
int id = post.optInt("id", 0);
// Duplicates are dropped only when the flag is true. With the flag false every post is kept, and
// its id is still recorded.
if (refresh && activity2.seenIds.contains(id)) continue;
activity2.seenIds.add(id);
toAppend.put(post);
}
activity2.appendFeedItems(toAppend, refresh);
// With the flag false the raw page is cached as page 1 and `cacheLoaded` is reset.
if (!refresh) {
try {
if (posts != null && posts.length() > 0) {
// Writes the JSON and a timestamp to private preferences. An empty page skips the write, so an
// older cache survives.
activity2.getSharedPreferences("almevan_native", 0).edit().putString("feed_page1_cache", posts.toString()).putLong("feed_page1_cache_at", System.currentTimeMillis()).apply();
}
} catch (Exception ignored) { }
activity2.cacheLoaded = false;
}
MainActivity.updateLoadMoreFooter(activity2);
activity2.setLoadingDotsVisible(false);
toAppend.length();
// Footer, dots and the loading hide are updated after the items are appended, so the footer
// reflects the `noMoreData` decided above.
MainActivity.scheduleLoadingHide(activity2, true);
return;
}
case 10: {
JSONObject versionInfo = (JSONObject) this.first;
if (versionInfo != null) {
versionInfo.optString("version", "").length();
}
if ((JSONObject) this.second != null) {
}
if ((JSONObject) this.owner != null) {
}
return;
}
// Renders the merchant certification screen. `first` is any load error, and `second` is the status
// payload.
case 11: {
final MerchantActivity activity2 = (MerchantActivity) ((TaskRunnable) this.owner).target;
Exception error = (Exception) this.first;
JSONObject payload = (JSONObject) this.second;
// Authentication errors are handed to `AppUtil` and stop here. Other errors continue, and only a
// null payload leads to the retry card.
if (error != null && AppUtil.handleAuthError(activity2, error)) return;
// A null payload replaces the content with a failure card. Its tap target uses
// `MerchantClickListener` action 1.
if (payload == null) {
activity2.contentLayout.removeAllViews();
LinearLayout retryCard = activity2.createCardLayout();
LinearLayout retryText = AppUtil.createVerticalLayout(activity2);
AppUtil.setPaddingDp(retryText, activity2, 16, 14, 16, 14);
TextView retryTitle = AppUtil.createTextView(activity2, "加载失败", 16, -12237477, true);
retryText.addView(retryTitle);
TextView retryMessage = AppUtil.createTextView(activity2, "检查网络后重试。", 14, -10592656, false);
retryMessage.setPadding(0, AppUtil.dp(activity2, 6), 0, 0);
retryText.addView(retryMessage);
TextView retry = AppUtil.createTextView(activity2, "点这里重试", 14, -15751190, true);
retry.setPadding(0, AppUtil.dp(activity2, 10), 0, 0);
retry.setClickable(true);
retry.setOnClickListener(new MerchantClickListener(activity2, 1));
retryText.addView(retry);
retryCard.addView(retryText);
activity2.contentLayout.addView(retryCard);
return;
}
// The payload is stored on the activity, and everything below reads status, application and quota
// from it.
activity2.authInfo = payload;
final MerchantActivity merchantActivity = activity2;
ViewGroup content = merchantActivity.contentLayout;
final ArrayList<String> photoPaths = merchantActivity.photoPaths;
content.removeAllViews();
String status = merchantActivity.authInfo == null ? "none" : merchantActivity.authInfo.optString("status", "none");
JSONObject application = merchantActivity.authInfo == null ? null : merchantActivity.authInfo.optJSONObject("application");
JSONObject quota = merchantActivity.authInfo == null ? null : merchantActivity.authInfo.optJSONObject("quota");
// A missing quota shows a limit of 10 and a used count of 0.
int limit = quota == null ? 10 : quota.optInt("limit", 10);
int used = quota == null ? 0 : quota.optInt("used", 0);
// Approved status shows the status card with the quota. If an application exists, it also shows
// its details and, when images exist, a certificates block. No form is shown.
if ("approved".equals(status)) {
LinearLayout card = merchantActivity.createCardLayout();
merchantActivity.addInfoRow(card, "商家认证", "已通过", -14836107, -1443855);
LinearLayout note = AppUtil.createVerticalLayout(merchantActivity);
AppUtil.setPaddingDp(note, merchantActivity, 16, 12, 16, 16);
TextView quotaView = AppUtil.createTextView(merchantActivity, "可同时在架 " + limit + " 件（当前 " + used + " 件）", 13, -10592656, false);
quotaView.setLineSpacing(AppUtil.dp(merchantActivity, 4), 1.0f);
note.addView(quotaView);
card.addView(note);
merchantActivity.contentLayout.addView(card);
if (application == null) return;
LinearLayout appCard = merchantActivity.createCardLayout();
merchantActivity.addDetailRow(appCard, "店铺名", application.optString("shop_name", ""));
merchantActivity.addDetailRow(appCard, "联系人", application.optString("contact_name", "") + " · " + application.optString("contact_phone", ""));
merchantActivity.addDetailRow(appCard, "经营内容", application.optString("business", "未填写"));
merchantActivity.contentLayout.addView(appCard, merchantActivity.createMarginParams());
JSONArray images = application.optJSONArray("images");
if (images != null && images.length() > 0) {
merchantActivity.contentLayout.addView(merchantActivity.buildCertificates(images), merchantActivity.createMarginParams());
}
return;
}
// Pending status shows the same layout as approved, with review text instead of the quota, and
// also returns without a form.
if ("pending".equals(status)) {
LinearLayout card = merchantActivity.createCardLayout();
merchantActivity.addInfoRow(card, "商家认证", "审核中", -3571169, -1509891);
LinearLayout note = AppUtil.createVerticalLayout(merchantActivity);
AppUtil.setPaddingDp(note, merchantActivity, 16, 12, 16, 16);
TextView pendingMessage = AppUtil.createTextView(merchantActivity, "材料已提交，1 个工作日内处理。审核结果会通过消息通知你。", 13, -10592656, false);
pendingMessage.setLineSpacing(AppUtil.dp(merchantActivity, 4), 1.0f);
note.addView(pendingMessage);
card.addView(note);
merchantActivity.contentLayout.addView(card);
if (application == null) return;
LinearLayout appCard = merchantActivity.createCardLayout();
merchantActivity.addDetailRow(appCard, "店铺名", application.optString("shop_name", ""));
merchantActivity.addDetailRow(appCard, "联系人", application.optString("contact_name", "") + " · " + application.optString("contact_phone", ""));
merchantActivity.addDetailRow(appCard, "经营内容", application.optString("business", "未填写"));
merchantActivity.contentLayout.addView(appCard, merchantActivity.createMarginParams());
JSONArray images = application.optJSONArray("images");
if (images != null && images.length() > 0) {
merchantActivity.contentLayout.addView(merchantActivity.buildCertificates(images), merchantActivity.createMarginParams());
}
return;
}
// Rejected status shows the reason, or default advice when the reason is empty. Any other status,
// including "none", shows the upgrade banner. Both then continue on to the application form below.
if ("rejected".equals(status)) {
LinearLayout card = merchantActivity.createCardLayout();
LinearLayout note = AppUtil.createVerticalLayout(merchantActivity);
AppUtil.setPaddingDp(note, merchantActivity, 16, 14, 16, 14);
TextView title = AppUtil.createTextView(merchantActivity, "审核未通过", 14, -50384, true);
note.addView(title);
String reason = merchantActivity.authInfo == null ? "" : merchantActivity.authInfo.optString("reject_reason", "");
TextView reasonView = AppUtil.createTextView(merchantActivity, reason.length() == 0 ? "未填写原因，请补充清晰凭证后重新提交。" : reason, 13, -10592656, false);
reasonView.setPadding(0, AppUtil.dp(merchantActivity, 6), 0, 0);
reasonView.setLineSpacing(AppUtil.dp(merchantActivity, 4), 1.0f);
note.addView(reasonView);
card.addView(note);
merchantActivity.contentLayout.addView(card);
} else {
LinearLayout info = AppUtil.createHorizontalLayout(merchantActivity);
info.setBackground(AppUtil.strokedRoundDrawable(merchantActivity, -1509891, -1776406, 15));
AppUtil.setPaddingDp(info, merchantActivity, 16, 12, 16, 12);
info.addView(AppUtil.createIconView(merchantActivity, R.drawable.ic_w_shield, -15751190), new LinearLayout.LayoutParams(AppUtil.dp(merchantActivity, 16), AppUtil.dp(merchantActivity, 16)));
TextView info2 = AppUtil.createTextView(merchantActivity, "认证后同时在架商品 10 件 → 100 件", 12.5f, -10592656, false);
LinearLayout.LayoutParams infoParams2 = new LinearLayout.LayoutParams(0, -2, 1.0f);
infoParams2.leftMargin = AppUtil.dp(merchantActivity, 9);
info.addView(info2, infoParams2);
merchantActivity.contentLayout.addView(info);
}
LinearLayout helpCard = merchantActivity.createCardLayout();
// The badge text and the button label further down both switch on "rejected", so a rejected user
// sees resubmission wording.
merchantActivity.addInfoRow(helpCard, "认证资料", "rejected".equals(status) ? "重新提交" : "未申请", -7697767, -1776406);
helpCard.addView(merchantActivity.createCaption("店铺名"));
merchantActivity.firstInput = merchantActivity.createInputField("2–30 个字", 1);
helpCard.addView(merchantActivity.firstInput);
helpCard.addView(merchantActivity.createCaption("联系人"));
merchantActivity.secondInput = merchantActivity.createInputField("真实姓名", 1);
helpCard.addView(merchantActivity.secondInput);
helpCard.addView(merchantActivity.createCaption("联系电话"));
merchantActivity.thirdInput = merchantActivity.createInputField("11 位手机号", 3);
helpCard.addView(merchantActivity.thirdInput);
helpCard.addView(merchantActivity.createCaption("经营内容"));
merchantActivity.fourthInput = merchantActivity.createInputField("例如：母婴用品、日用百货", 1);
helpCard.addView(merchantActivity.fourthInput);
helpCard.addView(merchantActivity.createCaption("经营凭证（1–3 张，长按可删除）"));
merchantActivity.photoGrid = AppUtil.createHorizontalLayout(merchantActivity);
AppUtil.setPaddingDp(merchantActivity.photoGrid, merchantActivity, 16, 0, 16, 16);
helpCard.addView(merchantActivity.photoGrid);
// `photoPaths` is cleared and refilled from the previous application's images, capped at 3 to
// match the 1–3 limit in the caption. Local picks made before this render are dropped.
photoPaths.clear();
// Prefills the four inputs from the previous application so a rejected user can edit it rather
// than retype it.
if (application != null) {
merchantActivity.firstInput.setText(application.optString("shop_name", ""));
merchantActivity.secondInput.setText(application.optString("contact_name", ""));
merchantActivity.thirdInput.setText(application.optString("contact_phone", ""));
merchantActivity.fourthInput.setText(application.optString("business", ""));
JSONArray images = application.optJSONArray("images");
for (int i = 0; images != null && i < images.length() && i < 3; i++) {
photoPaths.add(images.optString(i));
}
}
// The grid is redrawn only after `photoPaths` is filled, so it shows the restored images.
merchantActivity.refreshPhotoGrid();
merchantActivity.contentLayout.addView(helpCard, merchantActivity.createMarginParams());
TextView button = AppUtil.createPrimaryButton(merchantActivity, "rejected".equals(status) ? "重新提交认证" : "提交认证");
button.setOnClickListener(new MerchantClickListener(merchantActivity, 2));
LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, AppUtil.dp(merchantActivity, 52));
buttonParams.topMargin = AppUtil.dp(merchantActivity, 14);
merchantActivity.contentLayout.addView(button, buttonParams);
return;
}
// Builds the mute or ban notice from the user info (`first`) and the notices payload (`second`).
case 12: {
final MuteNoticeActivity activity = (MuteNoticeActivity) ((TaskRunnable) this.owner).target;
final JSONObject info = (JSONObject) this.first;
final JSONObject noticePayload = (JSONObject) this.second;
activity.loading = false;
activity.contentLayout.removeAllViews();
JSONObject user = info.optJSONObject("user");
// A missing user object is treated as empty, which gives status "normal" and an empty
// `muted_until`.
if (user == null) user = new JSONObject();
String status = user.optString("status", "normal");
// Only "muted" and "banned" are recognised. Every other status gets the normal-account title and
// tag.
boolean muted = "muted".equals(status);
boolean banned = "banned".equals(status);
String headTitle = muted ? "你被管理员禁言" : (banned ? "账号已被封禁" : "你的账号正常");
String headTag = muted ? "禁言中" : (banned ? "已封禁" : "可正常发言");
JSONObject community = info.optJSONObject("community");
String loc = community == null ? "未加入小区" : community.optString("name", "未加入小区");
LinearLayout head = AppUtil.createVerticalLayout(activity);
head.setGravity(Gravity.CENTER);
head.setBackground(AppUtil.roundedDrawable(activity, -12237477, 14));
AppUtil.setPaddingDp(head, activity, 16, 18, 16, 18);
LinearLayout shieldBox = AppUtil.createVerticalLayout(activity);
shieldBox.setGravity(Gravity.CENTER);
shieldBox.setBackground(AppUtil.roundedDrawable(activity, -13948117, 999));
shieldBox.addView(AppUtil.createIconView(activity, R.drawable.ic_w_shield, -15751190), new LinearLayout.LayoutParams(AppUtil.dp(activity, 22), AppUtil.dp(activity, 22)));
head.addView(shieldBox, new LinearLayout.LayoutParams(AppUtil.dp(activity, 46), AppUtil.dp(activity, 46)));
TextView headTitleView = AppUtil.createTextView(activity, headTitle, 17.0f, -1, true);
headTitleView.setGravity(Gravity.CENTER);
LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(-2, -2);
headParams.topMargin = AppUtil.dp(activity, 10);
head.addView(headTitleView, headParams);
TextView headLoc = AppUtil.createTextView(activity, loc + " · 管理员处理", 11.5f, -1711276033, false);
headLoc.setGravity(Gravity.CENTER);
LinearLayout.LayoutParams locParams = new LinearLayout.LayoutParams(-2, -2);
locParams.topMargin = AppUtil.dp(activity, 5);
head.addView(headLoc, locParams);
TextView tag = AppUtil.createTextView(activity, headTag, 12.5f, -12237477, true);
tag.setGravity(Gravity.CENTER);
tag.setBackground(AppUtil.roundedDrawable(activity, -15751190, 999));
tag.setPadding(AppUtil.dp(activity, 12), AppUtil.dp(activity, 5), AppUtil.dp(activity, 12), AppUtil.dp(activity, 5));
LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(-2, -2);
tagParams.topMargin = AppUtil.dp(activity, 10);
head.addView(tag, tagParams);
LinearLayout.LayoutParams headBoxParams = new LinearLayout.LayoutParams(-1, -2);
headBoxParams.bottomMargin = AppUtil.dp(activity, 10);
activity.contentLayout.addView(head, headBoxParams);
JSONArray list = noticePayload == null ? null : noticePayload.optJSONArray("list");
// Only the first notice in the list feeds the start time and the reason.
JSONObject notice = (list == null || list.length() == 0) ? null : list.optJSONObject(0);
String startTime = notice == null ? "—" : MuteNoticeActivity.formatTime(notice.optString("created_at", ""));
String until = user.optString("muted_until", "");
// An empty `muted_until` shows a dash. Otherwise the formatted time gets a suffix saying it lifts
// automatically.
String endTime = until.length() == 0 ? "—" : MuteNoticeActivity.formatTime(until) + "（到期自动解除）";
// The reason takes `content`, then `title` when `content` is absent, then a dash. A `content` that
// is present but empty yields "", which the next line turns into a dash.
String reason = notice == null ? "—" : notice.optString("content", notice.optString("title", "—"));
if (reason.length() == 0) reason = "—";
LinearLayout info2 = AppUtil.createVerticalLayout(activity);
info2.setBackground(AppUtil.roundedDrawable(activity, -1, 14));
AppUtil.setPaddingDp(info2, activity, 14, 4, 14, 4);
activity.addNoticeItem(info2, "开始时间", startTime, true);
activity.addNoticeItem(info2, "结束时间", endTime, true);
activity.addNoticeItem(info2, "处理原因", reason, true);
activity.addNoticeItem(info2, "影响范围", "不能发言、评论、发布商品与互助", false);
LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(-1, -2);
infoParams.bottomMargin = AppUtil.dp(activity, 10);
activity.contentLayout.addView(info2, infoParams);
LinearLayout rule = AppUtil.createVerticalLayout(activity);
rule.setBackground(AppUtil.strokedRoundDrawable(activity, -1509891, -1776406, 13));
AppUtil.setPaddingDp(rule, activity, 14, 12, 14, 12);
rule.addView(AppUtil.createTextView(activity, "怎么解除", 13, -16022336, true));
TextView ruleBody = AppUtil.createTextView(activity, "1. 到期后自动恢复发言权限\n2. 如认为处理有误，可联系管理员申诉，通常 1 个工作日内答复\n3. 再次违规将延长禁言或移出小区", 11.5f, -10592656, false);
ruleBody.setLineSpacing(AppUtil.dp(activity, 4), 1.0f);
ruleBody.setPadding(0, AppUtil.dp(activity, 5), 0, 0);
rule.addView(ruleBody);
LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(-1, -2);
ruleParams.bottomMargin = AppUtil.dp(activity, 10);
activity.contentLayout.addView(rule, ruleParams);
LinearLayout actions = AppUtil.createHorizontalLayout(activity);
// Muted or banned users get an appeal button, and others get an acknowledge button. The same
// boolean is passed to the listener so it can act to match.
TextView mainButton = AppUtil.createPrimaryButton(activity, (muted || banned) ? "我要申诉" : "知道了");
mainButton.setTextSize(15.0f);
mainButton.setOnClickListener(new MultiActionClickListener(activity, muted || banned, 0));
actions.addView(mainButton, new LinearLayout.LayoutParams(0, AppUtil.dp(activity, 50), 1.0f));
TextView contact = AppUtil.createTextView(activity, "联系管理员", 12.5f, -7697767, false);
contact.setGravity(Gravity.CENTER);
contact.setBackground(AppUtil.strokedRoundDrawable(activity, -1, -1776406, 999));
contact.setPadding(AppUtil.dp(activity, 14), AppUtil.dp(activity, 10), AppUtil.dp(activity, 14), AppUtil.dp(activity, 10));
contact.setClickable(true);
contact.setOnClickListener(new MuteNoticeClickListener(activity, 1));
LinearLayout.LayoutParams contactParams = new LinearLayout.LayoutParams(-2, AppUtil.dp(activity, 50));
contactParams.leftMargin = AppUtil.dp(activity, 9);
actions.addView(contact, contactParams);
activity.contentLayout.addView(actions);
TextView tip = AppUtil.createTextView(activity, "禁言只影响发布与发言，浏览、私信与购买不受影响。", 11.0f, -7697767, false);
tip.setGravity(Gravity.CENTER);
tip.setPadding(0, AppUtil.dp(activity, 10), 0, 0);
activity.contentLayout.addView(tip);
return;
}
// Calls the set-password endpoint. `first` is sent as `password` and `second` as `code`.
case 13: {
final PasswordActivity activity = (PasswordActivity) this.owner;
String code = (String) this.first;
final String pwd = (String) this.second;
Handler handler = activity.handler;
try {
JSONObject body = new JSONObject();
body.put("password", code);
body.put("code", pwd);
ApiClient.getInstance(activity).post("/api/auth/set-password", body);
handler.post(new ActionRunnable4(0, this));
} catch (Exception e) {
handler.post(new UiTask(this, e, 23));
}
return;
}
// Saves a pin request with title `first`, reason `second` and the activity's `pageType` as
// position.
case 14: {
PinActivity activity = (PinActivity) this.owner;
Handler handler = activity.mainHandler;
try {
JSONObject body = new JSONObject();
body.put("title", this.first);
body.put("position", activity.pageType);
body.put("reason", this.second);
// A positive `editId` PATCHes the existing request and posts result kind 0. Otherwise it POSTs a
// new one, attaching `post_id` only when `postId` is positive, and posts kind 1.
if (activity.editId > 0) {
JSONObject resp = ApiClient.getInstance(activity).patch("/api/pin/requests/" + activity.editId, body);
handler.post(new PinRequestTask(this, resp, 0));
} else {
if (activity.postId > 0) {
body.put("post_id", activity.postId);
}
JSONObject resp = ApiClient.getInstance(activity).post("/api/pin/requests", body);
handler.post(new PinRequestTask(this, resp, 1));
}
} catch (Exception ex) {
final Exception finalEx = ex;
handler.post(new ProfileUpdateTask(this, finalEx, 5));
}
return;
}
// Fetches up to 10 announcements and looks for the one whose `id`, read as a string, equals
// `first`.
case 15: {
PinNoticeActivity activity = (PinNoticeActivity) this.owner;
try {
ApiClient api = ApiClient.getInstance(activity);
JSONArray list = api.get("/api/announcements?limit=10", null).optJSONArray("list");
JSONObject found = null;
for (int i = 0; list != null && i < list.length(); i++) {
JSONObject item = list.optJSONObject(i);
if (item != null && ((String) this.first).equals(item.optString("id", ""))) {
found = item;
break;
}
}
// Nothing is shown when no announcement matches, when both content and summary are blank, or when
// any exception occurs, since exceptions are swallowed.
if (found == null) {
return;
}
String content = found.optString("content", "");
// Blank `content` falls back to `summary`. The result is trimmed before it is shown.
if (content.trim().length() == 0) {
content = found.optString("summary", "");
}
final String body = content.trim();
if (body.length() == 0) {
return;
}
activity.runOnUiThread(new ProfileUpdateTask(this, body, 13));
} catch (Exception ignored) {
}
return;
}
// Logs a click on a service provider, with the event type from `first` and the provider fields
// from the item. Failures and the response are ignored.
case 16: {
final JSONObject item = (JSONObject) this.second;
ProvidersActivity activity = (ProvidersActivity) this.owner;
try {
JSONObject body = new JSONObject();
body.put("event_type", this.first);
body.put("provider_type", "service");
body.put("provider_id", item.optInt("id", 0));
body.put("provider_name", item.optString("name", ""));
body.put("category", item.optString("category", ""));
body.put("region_id", item.optInt("community_id", 0));
body.put("region_name", item.optString("community", ""));
body.put("phone", item.optString("phone", ""));
ApiClient.getInstance(activity).post("/api/provider-clicks", body);
} catch (Exception ignored) {
}
return;
}
// Loads providers filtered by category (`first`), sub-category (`second`) and the last known
// location.
case 17: {
String category = (String) this.first;
String lat = (String) this.second;
ProvidersActivity activity = (ProvidersActivity) this.owner;
Handler handler = activity.mainHandler;
try {
StringBuilder path = new StringBuilder("/api/providers?");
// Empty, null or "all" values add no filter. Each filter ends with "&". For example, category "a"
// with no sub-category and no location gives "/api/providers?category=a&".
if (category != null && category.length() > 0 && !"all".equals(category)) {
path.append("category=").append(URLEncoder.encode(category, "UTF-8")).append("&");
}
if (lat != null && lat.length() > 0 && !"all".equals(lat)) {
path.append("sub_category=").append(URLEncoder.encode(lat, "UTF-8")).append("&");
}
Location location = AppUtil.getLastLocation(activity);
if (location != null) {
// Latitude and longitude are appended last without a trailing "&". They are omitted entirely when
// no location is known.
path.append("lat=").append(location.getLatitude()).append("&lng=").append(location.getLongitude());
}
JSONObject resp = ApiClient.getInstance(activity).get(path.toString(), null);
// The list may be null if the response has no `list` key, and it is posted as-is with kind 28.
// Errors are posted with kind 29.
JSONArray list = resp.optJSONArray("list");
handler.post(new ProfileUpdateTask(this, list, 28));
} catch (Exception ex) {
handler.post(new ProfileUpdateTask(this, ex, 29));
}
return;
}
// Applies the categories and community name loaded for the publish screen.
case 18: {
String communityName = (String) this.first;
PublishActivity activity = ((PublishActivityTask) this.owner).activity;
ArrayList<String> categories = (ArrayList<String>) this.second;
// An empty category list keeps the current names and chips unchanged.
if (!categories.isEmpty()) {
activity.categoryNames.clear();
activity.categoryNames.addAll(categories);
// A non-custom selection missing from the new list resets to the first category. A custom category
// is kept as it is.
if (!activity.customCategory && (!activity.categoryNames.contains(activity.selectedCategory) && activity.categoryNames.size() > 0)) {
activity.selectedCategory = activity.categoryNames.get(0);
}
if (activity.categoryLabel != null) activity.categoryLabel.setText(activity.selectedCategory);
activity.populateCategoryChips();
}
activity.draftTitle = communityName;
// An empty community name shows the not-joined label, while `draftTitle` still stores the empty
// string.
if (activity.locationLabel != null) activity.locationLabel.setText(communityName.length() > 0 ? communityName : "未加入小区");
return;
}
// Attaches the decoded preview bitmap to the pending image, then redraws the photo grid so it
// appears.
case 19: {
final PendingImage pendingImage = (PendingImage) this.first;
pendingImage.bitmap = (Bitmap) this.second;
((PublishActivity) ((UiTask3) this.owner).target).refreshPhotoGrid();
return;
}
// Stores the uploaded url, clears the uploading flag, then redraws the grid.
case 20: {
final PendingImage pendingImage = (PendingImage) this.second;
pendingImage.url = (String) this.first;
pendingImage.uploading = false;
((PublishActivity) ((UiTask3) this.owner).target).refreshPhotoGrid();
return;
}
// Removes the failed photo (`second`) before redrawing the grid, then shows the message in `first`
// as a toast.
case 21: {
PublishActivity activity = (PublishActivity) this.owner;
activity.photos.remove(this.second);
activity.refreshPhotoGrid();
AppUtil.showToast(activity, (String) this.first);
return;
}
// Submits real-name verification. The front image, back image and validity come from activity
// fields that are set earlier.
case 22: {
RealnameActivity activity = (RealnameActivity) this.owner;
Handler handler = activity.handler;
try {
JSONObject body = new JSONObject();
body.put("real_name", this.first);
body.put("id_card_no", this.second);
body.put("id_front", activity.remark);
body.put("id_back", activity.extraInfo);
body.put("id_valid", activity.validUntil);
JSONObject resp = ApiClient.getInstance(activity).post("/api/realname/apply", body);
String msg = resp.optString("message", "");
// An empty server message is replaced by a default confirmation text. Success posts kind 16, and
// failure posts kind 17.
final String display = msg.length() == 0 ? "已提交，1 个工作日内处理" : msg;
handler.post(new UiTask3(this, display, 16));
} catch (Exception ex) {
final Exception finalEx = ex;
handler.post(new UiTask3(this, finalEx, 17));
}
return;
}
// Applies to become a recycling master, sending region `selectedIndex`, category `selectedKey`,
// name `first` and phone `second`.
case 23: {
RecyclePriceActivity activity = ((PriceSubmitListener) this.owner).activity;
try {
JSONObject body = new JSONObject();
body.put("region_id", activity.selectedIndex);
body.put("category", activity.selectedKey);
body.put("name", this.first);
body.put("phone", this.second);
ApiClient.getInstance(activity).post("/api/recycle/masters/apply", body);
activity.mainHandler.post(new ActionRunnable4(16, this));
} catch (Exception ex) {
final Exception finalEx = ex;
activity.mainHandler.post(new UiTask3(this, finalEx, 25));
}
return;
}
// Logs a recycling provider click. Category and region come from the activity's current filter,
// not from the item.
case 24: {
final JSONObject item = (JSONObject) this.second;
RecycleProvidersActivity activity = (RecycleProvidersActivity) this.owner;
try {
JSONObject body = new JSONObject();
body.put("event_type", this.first);
body.put("provider_type", "recycle");
body.put("provider_id", item.optInt("id", 0));
body.put("provider_name", item.optString("name", ""));
body.put("category", activity.categoryKey);
body.put("region_id", activity.regionId);
body.put("region_name", activity.regionName);
body.put("phone", item.optString("phone", ""));
ApiClient.getInstance(activity).post("/api/provider-clicks", body);
} catch (Exception ignored) {
}
return;
}
// Submits a rider application with the proofs in `first`. Phone visibility is always agreed, and
// the agreement version is sent only when it is known.
case 25: {
RiderApplyActivity activity = (RiderApplyActivity) this.owner;
Handler handler = activity.mainHandler;
try {
JSONObject body = new JSONObject();
body.put("proofs", this.first);
body.put("agreed_phone_public", true);
if (activity.latestAgreementVersion.length() > 0) {
body.put("agreed_version", activity.latestAgreementVersion);
}
ApiClient.getInstance(activity).post("/api/pickup/apply", body);
handler.post(new ActionRunnable4(20, this));
} catch (Throwable throwable) {
final Throwable fTh = throwable;
AppUtil.reportError("RiderApplyActivity#submit", fTh);
handler.post(new ActionRunnable5(this, fTh, 3));
}
return;
}
// Default branch: restores the rider review status and proof image names from `first` and
// `second`.
default: {
final String status = (String) this.first;
final JSONArray proofImages = (JSONArray) this.second;
final RiderApplyLoadTask task = (RiderApplyLoadTask) this.owner;
task.activity.reviewStatus = status;
if (proofImages != null) {
// Copies names into the fixed `imagePaths` slots up to the shorter length, and an empty name keeps
// the old slot. For example, with 3 slots and ["a","","c","d"], slots 0 and 2 change, slot 1 keeps
// its value, and "d" is ignored.
for (int i = 0; i < task.activity.imagePaths.length && i < proofImages.length(); i++) {
String name = proofImages.optString(i, "");
if (name.length() > 0) task.activity.imagePaths[i] = name;
}
task.activity.renderPhotos();
}
// The status view is refreshed even when no proof images arrived. Photos are re-rendered only when
// the array is non-null.
RiderApplyActivity.refreshStatusView(task.activity);
}
}
}

    /**
     * Overload whose third parameter is a `String` stored as `first`, while the second parameter
     * is stored as `second`. Callers must mind the swapped positions.
     */
    public BackgroundTask(Object owner, Object second, String first, int kind) {
        super(owner, first, second, kind);
        this.kind = kind;
        this.owner = owner;
        this.second = second;
        this.first = first;
    }

    // Builds the kind-10 task; the loader argument itself is not kept.
    public BackgroundTask(MeDataTask loader, JSONObject first, JSONObject second, JSONObject owner) {
        // The `owner` field holds a `JSONObject` here, and `kind` is fixed at 10 whatever the
        // caller passes.
        super(owner, first, second, 10);
        this.kind = 10;
        this.first = first;
        this.second = second;
        this.owner = owner;
    }
}
