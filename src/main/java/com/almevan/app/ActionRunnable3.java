/*
 * Runnable that switches on kind to do one of seven unrelated jobs for different screens: fill a
 * document page, apply a favorites or listings response, post a merchant application, post
 * missing-community feedback, blur and fade in a post background, apply real-name status, or
 * rebuild the recycle-price form. The five Object slots are cast differently in each case, so a
 * caller must put the exact types a kind expects in the exact slots, or run() fails with
 * ClassCastException. Kinds 2 and 3 call ApiClient synchronously and then post the outcome through
 * the activity's main Handler. The other kinds change views directly.
 */
package com.almevan.app;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** 多页面共用任务：文档页渲染 / 收藏列表结果 / 商家入驻提交 / 小区未收录反馈 / 帖子背景模糊 / 实名状态 / 回收价表单切换 */
public final class ActionRunnable3 implements Runnable {
    /**
     * Generic argument slots whose type and meaning depend on kind, as read by the matching case
     * in run(); holder is always the screen, task or adapter being acted on.
     */
    public final Object holder, first, second, third, extra;
    public final int kind;
    /**
     * General constructor: the caller picks kind and fills the slots in the order that case casts
     * them; the typed constructors below fix kind 1, 4 or 5.
     */
    public ActionRunnable3(Object h, Object f, Object s, Object t, Object e, int kind) { this.kind = kind; this.holder = h; this.first = f; this.second = s; this.third = t; this.extra = e; }
    /**
     * Any kind outside 0 to 5 falls to the default case, which builds the recycle-price form.
     */
    @Override public final void run() { switch (kind) {
            // Kind 0: first is the title, second the version, third the related text and extra the
            // body CharSequence; all three strings must be non-null because length() is called on
            // each.
            case 0: { String related = (String) third; String version = (String) second; DocOrFeedbackTask pd = (DocOrFeedbackTask) holder;
                String title = (String) first;
                // An empty title leaves both header views showing what they already had.
                if (title.length() > 0) { ((TextView) pd.unitView).setText(title); ((TextView) pd.noteView).setText(title); }
                ((LinearLayout) pd.container).removeView((TextView) pd.label);
                // Builds the meta line after the placeholder label is removed. For example,
                // version "2" with related "X" gives "版本 2 · X 生效", version alone gives "版本 2",
                // and related alone gives "X 生效"; when both are empty no line is added and the
                // divider follows directly.
                if (version.length() > 0 || related.length() > 0) { String line = (version.length() > 0 ? ("版本 " + version) : "") + (related.length() > 0 ? ((version.length() > 0 ? " · " : "") + related + " 生效") : ""); TextView v = AppUtil.createTextView(pd.activity, line, 10.5f, 0xFF8A8A99, false); v.setGravity(Gravity.CENTER); LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); vp.topMargin = AppUtil.dp(pd.activity, 8); ((LinearLayout) pd.container).addView(v, vp); }
                // 分隔线
                View divider = new View(pd.activity); divider.setBackgroundColor(0x1A1F2A24); LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, AppUtil.dp(pd.activity, 1))); dp.topMargin = AppUtil.dp(pd.activity, 16); dp.bottomMargin = AppUtil.dp(pd.activity, 16); ((LinearLayout) pd.container).addView(divider, dp);
                // 正文（可选可复制）
                TextView body = AppUtil.createTextView(pd.activity, "", 14f, 0xFF45455B, false); body.setText((CharSequence) extra); body.setLineSpacing(AppUtil.dp(pd.activity, 7), 1f); body.setTextIsSelectable(true); ((LinearLayout) pd.container).addView(body);
                // The footer is appended last, so it always sits under the body whether or not the
                // meta line was added.
                TextView foot = AppUtil.createTextView(pd.activity, "归仓·邻里闲置 · 本文件适用于归仓·邻里闲置 App 及关联服务", 10f, 0xFF8A8A99, false); foot.setGravity(Gravity.CENTER); foot.setPadding(0, AppUtil.dp(pd.activity, 26), 0, 0); ((LinearLayout) pd.container).addView(foot);
                // Kind 1: first is the counts meta object (may be null), second the item array
                // (may be null), third the paging object (must be non-null, since has() is called
                // on it) and extra the liked items.
                break; } case 1: { ActivityTask pd = (ActivityTask) holder;
                // loading is cleared first. publishedCount is all minus closed minus rejected,
                // floored at 0; for example, all 10, closed 3 and rejected 2 give 5. A missing
                // meta, a missing "all" or a negative "all" leaves -1, which makes the code fall
                // back to countByClosed over data with false.
                FavoritesActivity a = (FavoritesActivity) pd.payload; a.loading = false; JSONObject meta = (JSONObject) first; JSONArray data = (JSONArray) second; JSONObject meUser = (JSONObject) third; a.publishedCount = -1; if (meta != null && meta.has("all")) { int all = meta.optInt("all", -1); int closed = meta.has("closed") ? meta.optInt("closed", 0) : 0; int rejected = meta.has("rejected") ? meta.optInt("rejected", 0) : 0; a.publishedCount = all < 0 ? -1 : Math.max(0, all - closed - rejected); } if (a.publishedCount < 0) a.publishedCount = FavoritesActivity.countByClosed(a, data, false);
                // 有后续页：响应给了 has_more 就按它；
                // 否则按本页满 200 条推断。
                a.hasMore = meUser.has("has_more") ? meUser.optBoolean("has_more", false) : (data != null && data.length() >= 200);
                a.pageSize = 2;
                // seenIds is rebuilt from this page only, and any item without an id adds 0.
                a.seenIds.clear();
                // Null entries in data are skipped, so seenIds can hold fewer ids than
                // data.length().
                if (data != null) for (int di = 0; di < data.length(); di++) { JSONObject d = data.optJSONObject(di); if (d != null) a.seenIds.add(d.optInt("id", 0)); }
                // Only mine mode takes the liked list and closedCount from this response.
                if ("mine".equals(a.mode)) {
                    // A null liked list becomes an empty array. closedCount is closed plus
                    // rejected, each floored at 0 (for example, 4 and 1 give 5). When meta has no
                    // "closed" key, countByClosed with true counts from data instead. With a null
                    // meta, closedCount keeps its old value.
                    JSONArray likedAll = (JSONArray) extra; a.likedItems = likedAll == null ? new JSONArray() : likedAll; if (meta != null) { int goods = meta.optInt("goods", 0); int wanted = meta.optInt("help", 0); int havePub = meta.has("closed") ? meta.optInt("closed", -1) : -1; int haveRej = meta.has("rejected") ? meta.optInt("rejected", 0) : 0; int haveTotal = havePub < 0 ? FavoritesActivity.countByClosed(a, data, true) : Math.max(0, havePub) + Math.max(0, haveRej); a.closedCount = haveTotal; }
                    if (meta == null) { int helpCount = 0, goodsCount = 0; for (int di = 0; data != null && di < data.length(); di++) { JSONObject d = data.optJSONObject(di); if (d == null) continue; if ("help".equals(d.optString("type"))) helpCount++; else goodsCount++; } }
                } if ("mine".equals(a.mode)) { a.items = data == null ? new JSONArray() : data; a.buildTabBar(); a.renderTabContent(); } else if ("likes".equals(a.mode)) { a.items = data == null ? new JSONArray() : data; a.buildCategoryBar(); a.renderByCategory(); } else { a.items = data == null ? new JSONArray() : data; a.buildTabBar(); a.renderTabContent(); } break; } case 2: { MerchantActivity a = (MerchantActivity) holder; Handler mainHandler = a.mainHandler; String shopName = (String) first; String contactName = (String) second; String contactPhone = (String) third; String business = (String) extra;
                // Kind 2: first through extra are shop name, contact name, contact phone and
                // business text, and each entry of photoPaths is put into the images array as it
                // is. A failure while building, posting or reading the reply lands in the catch.
                try { JSONObject body = new JSONObject(); body.put("shop_name", shopName); body.put("contact_name", contactName); body.put("contact_phone", contactPhone); body.put("business", business); JSONArray urls = new JSONArray(); for (Object u : a.photoPaths) urls.put(u); body.put("images", urls);
                    // Blocking request: it runs on whatever thread runs this task, and the UI is
                    // reached only through mainHandler.
                    JSONObject resp = ApiClient.getInstance(a).post("/api/merchant/apply", body);
                    // A reply with a missing or empty message falls back to the default
                    // "submitted" text.
                    final String msg = resp.optString("message", "").length() == 0 ? "已提交，1 个工作日内处理" : resp.optString("message", "");
                    // UiTask mode 10 receives the message; mode 11 below receives the exception.
                    mainHandler.post(new UiTask(this, msg, 10));
                } catch (final Exception e) {
                    mainHandler.post(new UiTask(this, e, 11));
                }
                // Kind 3: first is the city, second the community name, third an optional note
                // that must be non-null (it is length-checked), and extra the contact value.
                break; } case 3: { String note = (String) third; MissingCommunityActivity a = (MissingCommunityActivity) holder; Handler mainHandler = a.mainHandler;
                // The note clause is added only when the note is non-empty. For example, city A,
                // name B and note C give "【小区未收录】城市：A；小区名称：B；地址/说明：C", and an empty note stops
                // after B.
                try { JSONObject body = new JSONObject(); body.put("content", "【小区未收录】城市：" + (String) first + "；小区名称：" + (String) second + (note.length() > 0 ? "；地址/说明：".concat(note) : "")); body.put("category", "community_missing"); body.put("contact", extra);
                    ApiClient.getInstance(a).post("/api/feedback", body);
                    // The reply body is not read; success means only that post() returned without
                    // throwing.
                    mainHandler.post(new TaskRunnable(26, this));
                } catch (final Exception e) {
                    mainHandler.post(new UiTask(this, e, 15));
                }
                break; } case 4: {
                // Kind 4: first is the background URL, second the row holder, third the post this
                // bitmap was loaded for, and extra the bitmap, which may be null.
                FeedAdapter ad = (FeedAdapter) holder; PostViewHolder pvh = (PostViewHolder) second; JSONObject post = (JSONObject) third; String bgUrl = (String) first; Bitmap src = (Bitmap) extra;
                // The identity check drops the result if the row has been rebound to a different
                // post since the load started, so a recycled row never gets a stale background.
                PostViewHolder vh2 = pvh; ImageView bgView = vh2.avatarView; if (vh2.postJson == post) {
                    PostFeedActivity pa = (PostFeedActivity) ad.activity;
                    // With no bitmap or no URL, the code asks loadBlurBackground again and leaves
                    // the switch. Below API 31 it shows a memory-cached copy at most max(24,
                    // screenWidth/18) px, for example 60 px on a 1080 px screen. If that cache
                    // misses, nothing is set and the view keeps its current image.
                    try { if (src == null || bgUrl == null || bgUrl.length() == 0) { ad.loadBlurBackground(vh2, bgUrl); break; } boolean renderEffect = Build.VERSION.SDK_INT >= 31; if (!renderEffect) { int maxDecodePx = Math.max(24, pa.screenWidth / 18); Bitmap small = ImageLoader.getInstance().getFromMemory(AppUtil.resolveUrl(bgUrl), maxDecodePx); if (small != null) bgView.setImageBitmap(small); } // 低版本直接用缩小图，高版本用 RenderEffect 模糊，再淡入
                        // selectedIndex is set to the post id (0 if none), and this value goes
                        // with the start time to both animator listeners. On API 31 and above, a
                        // blur with a radius of 22 dp is applied, for example 66 px at density 3.
                        // Any view-property animation is cancelled and alpha is reset to 0, then
                        // raised linearly to 1 over 900 ms.
                        vh2.expanded = true; int targetId2 = vh2.postJson == null ? 0 : vh2.postJson.optInt("id", 0); vh2.selectedIndex = targetId2; if (renderEffect) { float blurRadius = 22f * pa.getResources().getDisplayMetrics().density; bgView.setRenderEffect(BlurEffects.createClampBlurEffect(blurRadius, blurRadius)); } bgView.animate().cancel(); bgView.setAlpha(0f); int targetIndex2 = vh2.selectedIndex; long pressedAt = SystemClock.uptimeMillis(); ValueAnimator vAnim = ValueAnimator.ofFloat(0f, 1f); vAnim.setDuration(900); vAnim.setInterpolator(new LinearInterpolator()); vAnim.addUpdateListener(new AlphaUpdateListener(vh2, targetIndex2)); vAnim.addListener(new BgFadeAnimatorListener(vh2, pressedAt, targetIndex2)); vAnim.start();
                    } catch (Throwable ignored) {}
                } break;
            } case 5: { ActivityWrapper rp = (ActivityWrapper) holder; Exception e = (Exception) extra; if (e != null && AppUtil.handleAuthError((RealnameActivity) rp.payload, e)) break; RealnameActivity a = (RealnameActivity) rp.payload; a.status = (String) first; a.rejectReason = (String) second; a.verifiedId = (String) third; a.showStatus(); break; } default: { Dialog d = (Dialog) extra;
                // Default kind: first is the feedback tab, second the share tab, third the form
                // container, and extra a dialog passed on to the option grid and the unit
                // listeners. Both tabs are restyled from sourceTag and the form is rebuilt from
                // scratch each time.
                TextView shareTab2 = (TextView) second; LinearLayout formBox2 = (LinearLayout) third; TextView feedbackTab2 = (TextView) first; RecyclePriceActivity a = (RecyclePriceActivity) holder; boolean shareMode2 = "share".equals(a.sourceTag);
                // A sourceTag that is neither "feedback" nor "share" leaves both tabs unselected
                // but still shows the price form below.
                feedbackTab2.setBackground("feedback".equals(a.sourceTag) ? AppUtil.roundedDrawable(a, 0xFF0B84C0, 999) : AppUtil.roundedDrawable(a, 0xFFE8F5FD, 999)); feedbackTab2.setTextColor("feedback".equals(a.sourceTag) ? 0xFFFFFFFF : 0xFF5E5E70);
                // removeAllViews clears the previous form so that switching tabs replaces the form
                // instead of stacking a second one.
                shareTab2.setBackground(shareMode2 ? AppUtil.roundedDrawable(a, 0xFF0B84C0, 999) : AppUtil.roundedDrawable(a, 0xFFE8F5FD, 999)); shareTab2.setTextColor(shareMode2 ? 0xFFFFFFFF : 0xFF5E5E70); formBox2.removeAllViews(); boolean shareMode = "share".equals(a.sourceTag);
                if (shareMode) { // 推荐回收师傅表单
                    // The share form holds a category grid, single-line name and phone fields
                    // (phone uses the phone keypad), and a review hint.
                    ViewGroup wrap2 = AppUtil.createVerticalLayout(a); wrap2.addView(a.createCaption("品类")); wrap2.addView(a.buildOptionGrid(d)); wrap2.addView(a.createCaption("师傅姓名")); final EditText nameEt = new EditText(a); nameEt.setHint("师傅叫什么"); nameEt.setSingleLine(true); nameEt.setBackground(AppUtil.roundedDrawable(a, 0xFFF2F7FB, 10)); nameEt.setPadding(AppUtil.dp(a, 10), AppUtil.dp(a, 8), AppUtil.dp(a, 10), AppUtil.dp(a, 8)); wrap2.addView(nameEt); wrap2.addView(a.createCaption("师傅电话")); final EditText phoneEt = new EditText(a); phoneEt.setHint("手机号或座机"); phoneEt.setSingleLine(true); phoneEt.setInputType(InputType.TYPE_CLASS_PHONE); phoneEt.setBackground(AppUtil.roundedDrawable(a, 0xFFF2F7FB, 10)); phoneEt.setPadding(AppUtil.dp(a, 10), AppUtil.dp(a, 8), AppUtil.dp(a, 10), AppUtil.dp(a, 8)); wrap2.addView(phoneEt); TextView hint = AppUtil.createTextView(a, "提交后由运营审核，通过后这位师傅会出现在本区域回收师傅列表", 8.5f, 0xFF8A8A99, false); hint.setPadding(0, AppUtil.dp(a, 9), 0, 0); wrap2.addView(hint);
                    TextView submit = AppUtil.createTextView(a, "提交推荐", 12.5f, 0xFFFFFFFF, true); submit.setGravity(Gravity.CENTER); submit.setBackground(AppUtil.roundedDrawable(a, 0xFF0B84C0, 12)); submit.setClickable(true); LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp(a, 42)); sp2.topMargin = AppUtil.dp(a, 10); wrap2.addView(submit, sp2);
                    // PriceSubmitListener mode 1 receives the name and phone fields.
                    submit.setOnClickListener(new PriceSubmitListener(a, nameEt, phoneEt, 1)); formBox2.addView(wrap2);
                } else { // 价格反馈表单（默认）
                    // Unit chips: the chip equal to unitLabel is highlighted. Each chip gets equal
                    // width through weight 1, and every chip except the last gets a 6 dp right
                    // gap. A click hands that unit and the dialog to RecyclePriceClickListener2
                    // mode 0.
                    ViewGroup wrap2 = AppUtil.createVerticalLayout(a); wrap2.addView(a.createCaption("品类")); wrap2.addView(a.buildOptionGrid(d)); wrap2.addView(a.createCaption("成交价")); final EditText price = new EditText(a); price.setHint("例如 33"); price.setSingleLine(true); price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); price.setBackground(AppUtil.roundedDrawable(a, 0xFFF2F7FB, 10)); price.setPadding(AppUtil.dp(a, 10), AppUtil.dp(a, 8), AppUtil.dp(a, 10), AppUtil.dp(a, 8)); wrap2.addView(price); wrap2.addView(a.createCaption("单位")); ViewGroup units = AppUtil.createHorizontalLayout(a); String[] unitList = {"元/斤", "元/公斤", "元/克"}; for (int i = 0; i < unitList.length; i++) { String unit = unitList[i]; boolean sel = unit.equals(a.unitLabel); TextView unitTv = AppUtil.createTextView(a, unit, 10.5f, sel ? 0xFFFFFFFF : 0xFF5E5E70, true); unitTv.setGravity(Gravity.CENTER); unitTv.setBackground(AppUtil.roundedDrawable(a, sel ? 0xFF0B84C0 : 0xFFE8F5FD, 999)); unitTv.setPadding(AppUtil.dp(a, 11), AppUtil.dp(a, 6), AppUtil.dp(a, 11), AppUtil.dp(a, 6)); unitTv.setClickable(true); unitTv.setOnClickListener(new RecyclePriceClickListener2(a, unit, d, 0)); LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); if (i < unitList.length - 1) up.rightMargin = AppUtil.dp(a, 6); units.addView(unitTv, up); } wrap2.addView(units);
                    wrap2.addView(a.createCaption("备注（选填）")); final EditText note = new EditText(a); note.setHint("比如：昨天卖的、含上门"); note.setSingleLine(false); note.setBackground(AppUtil.roundedDrawable(a, 0xFFF2F7FB, 10)); note.setPadding(AppUtil.dp(a, 10), AppUtil.dp(a, 8), AppUtil.dp(a, 10), AppUtil.dp(a, 8)); wrap2.addView(note);
                    TextView submit = AppUtil.createTextView(a, "提交反馈", 12.5f, 0xFFFFFFFF, true); submit.setGravity(Gravity.CENTER); submit.setBackground(AppUtil.roundedDrawable(a, 0xFF0B84C0, 12)); submit.setClickable(true); LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp(a, 42)); sp2.topMargin = AppUtil.dp(a, 12); wrap2.addView(submit, sp2);
                    // Mode 0 receives the price and note fields; the chosen unit is not passed
                    // here but stays in the activity's unitLabel.
                    submit.setOnClickListener(new PriceSubmitListener(a, price, note, 0)); formBox2.addView(wrap2);
                } break; } } }

    /**
     * Kind 5 constructor: status, reject reason and verified id go in first to third, and an
     * exception or null goes in extra. When handleAuthError accepts that exception, the status
     * fields are not updated.
     */
    public ActionRunnable3(ActivityWrapper holder, Exception extra, String first, String second, String third) { this.kind = 5; this.holder = holder; this.extra = extra; this.first = first; this.second = second; this.third = third; }

    /**
     * Kind 1 constructor: meta, item array, paging object and liked items, matching the casts in
     * case 1.
     */
    public ActionRunnable3(ActivityTask holder, JSONObject first, JSONArray second, JSONObject third, JSONArray otherItems, JSONArray extra) { this.kind = 1; this.holder = holder; this.first = first; this.second = second; this.third = third; this.extra = extra; }

    /**
     * Kind 4 constructor: adapter, row holder, the post the load was for, background URL and
     * bitmap.
     */
    public ActionRunnable3(FeedAdapter holder, PostViewHolder second, JSONObject third, String first, Bitmap extra) { this.kind = 4; this.holder = holder; this.second = second; this.third = third; this.first = first; this.extra = extra; }
}
