/*
 * Drives two different RecyclerView lists from one adapter, picking its behaviour by kind: kind 0
 * shows the home grid of post cards from MainActivity.items, and kind 1 shows one full-screen page
 * per post id from PostFeedActivity.ids. Item counts, view types, view creation and binding each
 * branch on kind and read their data and shared state from the activity passed in. For kind 0,
 * getItemCount and getItemViewType must agree, and onCreateViewHolder builds the card, two footer
 * rows or a state row for the type. For kind 1, binding fetches post JSON through the activity's
 * cache, shows a loading page until it arrives, and coordinates the entry zoom through flags and
 * handler callbacks on the activity.
 */
package com.almevan.app;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import recycler.BaseViewHolder;
import recycler.FeedAdapterHolder;
import recycler.PagerSnapAttacher;

/**
 * 两个列表共用的适配器，按 kind 分支：
 * kind=0：MainActivity 的首页商品列表
 * kind=1：PostFeedActivity 的全屏帖子流
 */
public final class FeedAdapter extends FeedAdapterHolder {
    /** 0 = MainActivity，1 = PostFeedActivity */
    public final int kind;
    /**
     * Cast to MainActivity when kind is 0 and to PostFeedActivity otherwise; each method does this
     * cast, so a mismatched activity and kind throws ClassCastException on the first call.
     */
    public final Activity activity;

    /**
     * Only stores the two values; no views are built until the list asks for holders.
     */
    public FeedAdapter(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * For kind 1 the count is the length of the id list, even for posts whose JSON has not loaded
     * yet, since those pages bind as loading pages.
     */
    @Override
    public final int getItemCount() {
        // For kind 0, the nested ternary reads as footerState nonzero gives 1, else
        // empty-and-loading gives 0, else items plus two footer rows. With 10 items and
        // footerState 0 the list has 12 rows; with no items while loading it has none.
        switch (kind) {
            case 0: {
                MainActivity main = (MainActivity) activity;
                ArrayList items = main.items;
                // 有状态页时只显示一行；否则商品 + 两行底部
                return main.footerState != 0 ? 1 : items.isEmpty() && main.loading ? 0 : items.size() + 2;
            }
            default:
                return ((PostFeedActivity) activity).ids.size();
        }
    }

    /**
     * Kind 1 has a single page layout, so it defers to the base class type.
     */
    @Override
    public int getItemViewType(int position) {
        switch (kind) {
            case 0: {
                MainActivity main = (MainActivity) activity;
                ArrayList items = main.items;
                // Types must stay in step with getItemCount. The single state row, when
                // footerState is nonzero, has a type of its own per state (2 + footerState), so it
                // is built again when the state changes. Type 1 is at items.size(), type 2 at
                // items.size() + 1, and type 0 is every item before them. With 10 items, positions 0 to 9 are type 0, 10
                // is type 1 and 11 is type 2.
                return main.footerState != 0 ? 2 + main.footerState : position == items.size() ? 1 : position == items.size() + 1 ? 2 : 0;
            }
            default:
                return super.getItemViewType(position);
        }
    }

    /**
     * Kind 0 binds only ordinary card rows; footer and state rows are filled when they are
     * created, so this method returns without touching them.
     */
    @Override
    public final void onBindViewHolder(BaseViewHolder holder, int position) {
        switch (kind) {
            case 0: {
                MainActivity main = (MainActivity) activity;
                if (getItemViewType(position) == 0) {
                    // Each item is an Object array whose first slot is the post JSON and whose
                    // second is the cover height in dp, or null, which gives a zero-height cover.
                    Object[] row = (Object[]) main.items.get(position);
                    ItemViewHolder vh = (ItemViewHolder) holder;
                    View coverFrame = vh.coverFrame;
                    JSONObject post = (JSONObject) row[0];
                    int coverHeight = row[1] == null ? 0 : (Integer) row[1];
                    TextView titleView = vh.titleView;
                    TextView priceView = vh.priceView;
                    ImageView icon = vh.icon;
                    LinearLayout.LayoutParams frameLp = (LinearLayout.LayoutParams) coverFrame.getLayoutParams();
                    // The height is set on every bind because recycled holders keep the height of
                    // the last post they showed.
                    frameLp.height = UiHelper.dp(main, coverHeight);
                    coverFrame.setLayoutParams(frameLp);
                    // The placeholder colours come from the position, so a given slot keeps the
                    // same gradient while its image loads.
                    int[] colors = UiHelper.placeholderGradient(position);
                    GradientDrawable placeholder = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{colors[0], colors[1]});
                    placeholder.setCornerRadius(UiHelper.dp(main, 22));
                    coverFrame.setBackground(placeholder);
                    // The transition name is built from the post id with the same helper the
                    // full-screen feed uses for its photo frame, which lets the two views be
                    // paired for a shared-element transition; id 0 is used when the post has none.
                    coverFrame.setTransitionName(UiHelper.postImageKey(post.optInt("id", 0)));
                    String url = MainActivity.firstImageUrl(post);
                    // With an image URL the category emoji is hidden and the image view is cleared
                    // before loading, so a recycled card does not flash the previous post's image;
                    // without one the image view is hidden and the emoji takes its place.
                    if (url.length() > 0) {
                        titleView.setVisibility(View.GONE);
                        icon.setVisibility(View.VISIBLE);
                        icon.setImageDrawable(null);
                        icon.setBackgroundColor(0xFFF2F7FB);
                        ImageLoader.getInstance().display(icon, UiHelper.resolveUrl(url), 0xFFF2F7FB, 720, false, 180);
                    } else {
                        icon.setImageDrawable(null);
                        icon.setVisibility(View.GONE);
                        titleView.setVisibility(View.VISIBLE);
                        titleView.setText(UiHelper.categoryEmoji(post.optString("category", ""), post.optString("type", "")));
                    }
                    // Free posts get a smaller white price label on a blue pill; every other type
                    // gets the accent colour on white.
                    boolean free = "free".equals(post.optString("type"));
                    // The post id is passed along with the text, so the helper can tell a new post
                    // from a price change on the same one.
                    AnimationHelper.updateTextIfChanged(priceView, vh.priceAnimator, post.optInt("id", 0),
                            ProductTextFormatter.formatPrice(post));
                    priceView.setTextSize(free ? 11.0F : 13.0F);
                    priceView.setTextColor(free ? 0xFFFFFFFF : 0xFFD9552F);
                    priceView.setBackground(UiHelper.roundedDrawable(main, free ? 0xFF0FA7EA : 0xFFFFFFFF, 8));
                    vh.nameView.setText(post.optString("title", ""));
                    vh.communityView.setText(UiHelper.formatCommunityLine(main, post.optString("community", ""),
                            post.optInt("community_id", 0), post.optDouble("community_lat", 0.0),
                            post.optDouble("community_lng", 0.0), post.optInt("id", 0)));
                    // A new listener is attached on each bind so the click always carries the post
                    // currently shown in this holder.
                    vh.itemView.setOnClickListener(new ActionClickListener(main, post, vh, 3));
                    AnimationHelper.animateStaggeredIn(this, holder.itemView, position);
                }
                return;
            }
            default: {
                int pos = position;
                PostViewHolder vh = (PostViewHolder) holder;
                PostFeedActivity act = (PostFeedActivity) this.activity;

                int bindCount = act.bindCount;
                Handler mainHandler = act.mainHandler;
                ArrayList<Integer> iidArray = act.ids;

                // The counter on the activity is bumped and logged before the bounds check, so
                // out-of-range binds are counted too.
                Log.d("PostFeedBind", "bind#" + (act.bindCount = bindCount + 1) + " pos=" + pos);
                // Positions outside the id list return without changing the holder.
                if (pos < 0 || pos >= iidArray.size()) return;
                int iid = iidArray.get(pos);
                // Info is requested before the cache is read; if it is not cached yet, d is null
                // and the page shows its loading view below.
                act.loadInfo(iid, false);
                JSONObject d = (JSONObject) act.infoCache.get(iid);
                // The holder keeps the post JSON, which is null while loading, so listeners
                // working through the holder see the current post.
                vh.postJson = d;

                TextView badge = vh.badgeView;
                ImageView reportButton = vh.reportButton;
                View loadingView = vh.loadingView;
                TextView action = vh.actionView;
                TextView pageBadge = vh.pageBadge;
                TextView emoji = vh.emojiView;
                FrameLayout photoFrame = vh.photoFrame;
                View pickup = vh.pickupView;
                ImageGridAdapter adapter = vh.imageAdapter;
                RecyclerView images = vh.imagesView;
                TextView chat = vh.chatButton;
                ImageView coverView = vh.coverView;
                ImageView backdrop = vh.backdrop;
                View card = vh.cardView;

                // 切到别的帖子时收起展开状态
                if (vh.expanded && vh.selectedIndex != iid) vh.expanded = false;

                // Uses the same key format as the home cards, built from the post id, so the entry
                // transition can match this frame to the tapped card.
                photoFrame.setTransitionName(UiHelper.postImageKey(iid));

                if (d != null) {
                    loadingView.setVisibility(View.GONE);
                    card.setVisibility(View.VISIBLE);
                    JSONArray arr = d.optJSONArray("images");
                    boolean hasImgs = arr != null && arr.length() > 0;
                    int total = Math.max(1, hasImgs ? arr.length() : 0);
                    String urlStr = PostFeedActivity.firstImageUrl(d);
                    int w = act.screenWidth;
                    // True only for the post the feed opened on, while the entry zoom is in use
                    // and the exit has not begun.
                    boolean isCoverPost = act.initialZoom && pos == act.startIndex
                            && !act.exitStarted;
                    // 进场的那一帖：先用内存里的封面图垫底，600ms 后再交给延时任务
                    if (isCoverPost) {
                        // Looks in memory only, at the 720 size the home list also requests, so
                        // this lookup does not start a network load.
                        Bitmap coverReady = ImageLoader.getInstance()
                                .getFromMemory(UiHelper.resolveUrl(urlStr), 720);
                        // When the page is expanded its backdrop and cover are left alone;
                        // otherwise blur effects are cleared and both views start on a dark colour
                        // with the cover fully transparent.
                        if (!vh.expanded) {
                            BlurEffects.clearRenderEffect(backdrop);
                            BlurEffects.clearRenderEffect(coverView);
                            coverView.animate().cancel();
                            coverView.setAlpha(0f);
                            coverView.setBackgroundColor(0xFF12161B);
                            backdrop.setBackgroundColor(0xFF12161B);
                            // With a cached bitmap, backdrop and cover both get it at once;
                            // without one they are emptied so no stale image from an earlier post
                            // stays visible.
                            if (coverReady != null) {
                                backdrop.setVisibility(View.VISIBLE);
                                backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                backdrop.setImageBitmap(coverReady);
                                backdrop.setAlpha(1f);
                                coverView.setImageBitmap(coverReady);
                            } else {
                                backdrop.setImageDrawable(null);
                                coverView.setImageDrawable(null);
                            }
                        }
                        // The delayed runnable receives the bitmap found here, which may be null,
                        // along with the URL and post.
                        mainHandler.postDelayed(new ActionRunnable3(this, vh, d, urlStr, coverReady), 600);
                    } else {
                        // Every other page takes the blurred backdrop path, which itself does
                        // nothing while the page is expanded.
                        loadBlurBackground(vh, urlStr);
                    }

                    // Empty URLs are dropped. total is at least 1, so a post without images makes
                    // one pass that adds nothing and leaves the list empty.
                    ArrayList<String> normalized = new ArrayList<>();
                    for (int j = 0; j < total; j++) {
                        String img = hasImgs ? arr.optString(j, "") : "";
                        if (img != null && img.length() > 0) normalized.add(img);
                    }
                    // The entry post's carousel requests 720-pixel images, the size checked in
                    // memory above; other pages request the screen width.
                    adapter.imageSize = act.zoomEnabled && pos == act.startIndex && !act.exitStarted
                            ? 720 : w;
                    ArrayList<String> currentUrls = adapter.urls;
                    // The URL list is compared as its string form, so for images a.jpg and b.jpg
                    // the key is "[a.jpg, b.jpg]".
                    String newUrls = normalized.toString();
                    // Only a changed list resets the carousel to its first image and page counter;
                    // rebinding the same post keeps the user's swipe position.
                    if (!newUrls.equals(vh.key)) {
                        vh.key = newUrls;
                        currentUrls.clear();
                        currentUrls.addAll(normalized);
                        adapter.notifyDataSetChanged();
                        vh.counter = 0;
                        images.scrollToPosition(0);
                    }
                    // Tagging the carousel with its holder lets code that only has the
                    // RecyclerView find the page it belongs to.
                    images.setTag(vh);
                    if (!normalized.isEmpty()) {
                        images.setVisibility(View.VISIBLE);
                        emoji.setVisibility(View.GONE);
                        pageBadge.setVisibility(View.VISIBLE);
                        // counter is zero-based, so the first image shows as index 1; with 3
                        // images and counter 0 the badge shows 1 of 3.
                        pageBadge.setText(UiHelper.formatIndex(d.optInt("number", 0), vh.counter + 1, Math.max(1, normalized.size())));
                    } else {
                        images.setVisibility(View.GONE);
                        emoji.setVisibility(View.VISIBLE);
                        pageBadge.setVisibility(View.GONE);
                        emoji.setText(UiHelper.categoryEmoji(d.optString("category", ""), d.optString("type", "")));
                    }
                    PostFeedActivity.clipToRoundedOutline(photoFrame);

                    // The activity records the entry page's photo frame and holder; the other
                    // conditions match the cover check above.
                    if (act.initialZoom && pos == act.startIndex && !act.exitStarted) {
                        act.containerLayout = photoFrame;
                        act.currentHolder = vh;
                    }

                    // 换到新位置时卡片渐显；进场那一帖直接就位
                    if (vh.position != pos) {
                        vh.position = pos;
                        // The entry post is placed at full opacity with no offset and any running
                        // animation cancelled; other pages start 10dp lower and transparent, then
                        // rise into place over 180ms.
                        if (act.initialZoom && pos == act.startIndex) {
                            card.animate().cancel();
                            card.setAlpha(1f);
                            card.setTranslationY(0f);
                        } else {
                            card.setAlpha(0f);
                            card.setTranslationY(UiHelper.dp(act, 10));
                            card.animate().alpha(1f).translationY(0f).setDuration(180).start();
                        }
                    }

                    JSONObject author = d.optJSONObject("author");
                    // A missing or unparsable user JSON leaves the id at 0, which makes isLister
                    // false below, so the report button is shown.
                    int currentUserId = 0;
                    try {
                        currentUserId = new org.json.JSONObject(UiHelper.getUserJson(act)).optInt("id", 0);
                    } catch (Exception ignored) {
                    }
                    // The viewer counts as the lister only when both ids are present and equal; a
                    // positive id is required, so two zeros do not match.
                    boolean isLister = author != null && currentUserId > 0 && author.optInt("id", 0) == currentUserId;
                    // The report button is hidden for one's own post, and tagged with the holder
                    // so its click handler can reach the post.
                    reportButton.setVisibility(isLister ? View.GONE : View.VISIBLE);
                    reportButton.setTag(vh);
                    AnimationHelper.updateTextIfChanged(vh.priceView, vh.priceAnimator, iid, ProductTextFormatter.formatPrice(d));
                    boolean help = "help".equals(d.optString("type"));
                    vh.helpTag.setVisibility(help ? View.VISIBLE : View.GONE);
                    String hint = d.optString("contact_hint", "");
                    badge.setText(hint);
                    badge.setVisibility(hint.length() > 0 ? View.VISIBLE : View.GONE);

                    // Each flag from the JSON shows or hides one tag, and the margin pass below
                    // depends on these visibilities, so it must run after them.
                    vh.areaView.setVisibility(d.optBoolean("pickup_supported", false) ? View.VISIBLE : View.GONE);
                    vh.roomView.setVisibility(d.optBoolean("express_ok", false) ? View.VISIBLE : View.GONE);
                    vh.floorView.setVisibility(d.optBoolean("pickup_ok", false) ? View.VISIBLE : View.GONE);
                    // 只给可见标签之间留间距，第一个可见标签贴左
                    ViewGroup pickupTags = vh.priceRow;
                    // Spacing is recalculated from visibility on each bind. If only the last two
                    // tags are visible, the first of them gets a 0dp left margin and the second
                    // 5dp; layout params are set only when the margin actually changes, which
                    // avoids needless relayouts.
                    if (pickupTags != null) {
                        boolean firstVisibleTag = true;
                        for (int i = 0; i < pickupTags.getChildCount(); i++) {
                            View tag = pickupTags.getChildAt(i);
                            if (tag == null || tag.getVisibility() != View.VISIBLE) continue;
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tag.getLayoutParams();
                            int left = firstVisibleTag ? 0 : 5;
                            if (params.leftMargin != UiHelper.dp(act, left)) {
                                params.leftMargin = UiHelper.dp(act, left);
                                tag.setLayoutParams(params);
                            }
                            firstVisibleTag = false;
                        }
                    }
                    // The view count goes through the same change-aware helper as the price, keyed
                    // by post id.
                    AnimationHelper.updateTextIfChanged(vh.likeCountView, vh.likeAnimator, iid, d.optInt("view_count", 0) + " 人看过");
                    String commText = d.optString("community", "");
                    double cLat = d.optDouble("community_lat", 0);
                    double cLng = d.optDouble("community_lng", 0);
                    vh.distanceView.setText(UiHelper.formatCommunityLine(act, commText, d.optInt("community_id", 0), cLat, cLng, iid));
                    // A coordinate of exactly 0 in either axis counts as missing, so the row
                    // becomes clickable only when both latitude and longitude are nonzero;
                    // otherwise its listener is removed so a recycled page cannot navigate to an
                    // earlier post's place.
                    if (cLat != 0 && cLng != 0) {
                        pickup.setClickable(true);
                        pickup.setOnClickListener(new NavigateClickListener(this, cLat, cLng, commText, 1));
                    } else {
                        pickup.setClickable(false);
                        pickup.setOnClickListener(null);
                    }
                    vh.dateView.setText(d.optString("title", ""));
                    String descStr = d.optString("description", "");
                    // An empty description is replaced by a fixed placeholder, so the text area
                    // never shows blank.
                    if (descStr.length() == 0) descStr = "卖家没有填写描述";
                    vh.addressView.setText(descStr);

                    // The liked flag picks a filled or empty heart and its colour; with liked true
                    // and 12 likes the label reads "♥ 12" in the accent colour.
                    boolean isFavorite = d.optBoolean("liked", false);
                    AnimationHelper.updateTextIfChanged(action, vh.actionAnimator, iid, (isFavorite ? "♥ " : "♡ ") + d.optInt("like_count", 0));
                    action.setTextColor(isFavorite ? 0xFFD9552F : 0xFF5E5E70);
                    action.setOnClickListener(new ActionClickListener(this, d, vh, 4));

                    // 求助帖去留言；自己的商品进编辑；其余去聊天
                    if (help) {
                        chat.setText("去留言");
                        chat.setOnClickListener(new FeedItemClickListener(this, d, 1));
                    } else if (isLister) {
                        chat.setText("编辑商品");
                        chat.setOnClickListener(new FeedItemClickListener(this, d, 2));
                    } else {
                        chat.setText("聊一聊");
                        chat.setOnClickListener(new FeedItemClickListener(this, d, 0));
                    }

                    AnimationHelper.animateStaggeredIn(this, vh.itemView, pos);

                    // Unlike the checks above, this one uses zoomEnabled and enterStarted, so the
                    // zoom is scheduled only while the entry animation has not begun.
                    boolean zoomTarget = pos == act.startIndex && act.zoomEnabled && !act.enterStarted;
                    if (zoomTarget) {
                        // The one-element array is a mutable counter shared with the runnable,
                        // starting at zero.
                        final int[] tries = {0};

                        Runnable startZoom = new ActionRunnable(act, tries, card, images, 4);
                        // The zoom starts 40ms after binding.
                        mainHandler.postDelayed(startZoom, 40);
                    }
                } else {
                    // With no JSON yet only the loading view shows; the card and its listeners
                    // stay as they were until data arrives and the page is bound again.
                    loadingView.setVisibility(View.VISIBLE);
                    card.setVisibility(View.GONE);
                }
                return;
            }
        }
    }

    /**
     * Branches on the values getItemViewType returns: 0 builds a post card, 1 and 2 the two footer
     * rows, and anything higher a state row.
     */
    @Override
    public final BaseViewHolder onCreateViewHolder(int pos) {
        switch (kind) {
            case 0: {
                MainActivity a = (MainActivity) activity;
                BaseViewHolder created;
                // The card is a rounded white column whose cover frame starts at 180dp; binding
                // later replaces that height with the post's own.
                if (pos == 0) {
                    LinearLayout card = UiHelper.createVerticalLayout(a);
                    card.setBackground(UiHelper.roundedDrawable(a, 0xFFFFFFFF, 22));
                    card.setClipToOutline(true);
                    card.setOutlineProvider(new RoundOutlineProvider(0));
                    LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    margins.bottomMargin = 0;
                    card.setLayoutParams(margins);

                    FrameLayout coverFrame = new FrameLayout(a);
                    card.addView(coverFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dp(a, 180)));

                    ImageView cover = new ImageView(a);
                    cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    coverFrame.addView(cover, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    TextView emoji = UiHelper.createTextView(a, "", 30, 0xFF45455B, false);
                    emoji.setGravity(Gravity.CENTER);
                    emoji.setVisibility(View.GONE);
                    coverFrame.addView(emoji, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    TextView state = UiHelper.createTextView(a, "", 13, 0xFFD9552F, true);
                    state.setBackground(UiHelper.roundedDrawable(a, 0xFFFFFFFF, 8));
                    state.setPadding(UiHelper.dp(a, 7), UiHelper.dp(a, 3), UiHelper.dp(a, 7), UiHelper.dp(a, 3));
                    FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    badgeLp.leftMargin = UiHelper.dp(a, 8);
                    badgeLp.bottomMargin = UiHelper.dp(a, 10);
                    badgeLp.gravity = Gravity.BOTTOM | Gravity.START;
                    coverFrame.addView(state, badgeLp);

                    TextView price = UiHelper.createTextView(a, "", 12.5F, 0xFF45455B, true);
                    price.setSingleLine(true);
                    price.setEllipsize(TextUtils.TruncateAt.END);
                    price.setPadding(UiHelper.dp(a, 10), UiHelper.dp(a, 5), UiHelper.dp(a, 10), 0);
                    card.addView(price);

                    TextView dist = UiHelper.createTextView(a, "", 9.5F, 0xFF8A8A99, false);
                    dist.setSingleLine(true);
                    dist.setEllipsize(TextUtils.TruncateAt.END);
                    dist.setPadding(UiHelper.dp(a, 10), UiHelper.dp(a, 2), UiHelper.dp(a, 10), UiHelper.dp(a, 6));
                    card.addView(dist);

                    // The holder gets references to each child so binding never needs to search
                    // the view tree.
                    created = new ItemViewHolder(card, coverFrame, cover, emoji, state, price, dist);
                } else if (pos == 1) {
                    // Both footer rows are created once and stored on the activity, so later
                    // holders of these types reuse the same layout and the activity can fill it
                    // directly.
                    if (a.footerContainer == null) {
                        a.footerContainer = UiHelper.createVerticalLayout(a);
                    }
                    LinearLayout footer = a.footerContainer;
                    MainActivity.prepareFullWidthRow(a, footer);
                    created = new FootHolder(footer);
                } else if (pos == 2) {
                    if (a.noticeBox == null) {
                        a.noticeBox = UiHelper.createVerticalLayout(a);
                    }
                    LinearLayout end = a.noticeBox;
                    MainActivity.prepareFullWidthRow(a, end);
                    created = new FootHolder(end);
                } else {
                    LinearLayout layout = UiHelper.createVerticalLayout(a);
                    layout.setGravity(Gravity.CENTER);
                    UiHelper.setPaddingDp(layout, a, 24, 48, 24, 48);
                    int state = a.footerState;
                    // The loading state throws away the centred, padded layout made above and
                    // builds a 2x2 grid of shimmer blocks, each cell a 170dp cover and two text
                    // lines.
                    if (state == 3) {
                        // 加载中：两行两列的骨架占位
                        layout = UiHelper.createVerticalLayout(a);
                        UiHelper.setPaddingDp(layout, a, 12, 4, 12, 0);
                        for (int row = 0; row < 2; row++) {
                            ViewGroup rowLayout = UiHelper.createHorizontalLayout(a);
                            for (int col = 0; col < 2; col++) {
                                ViewGroup cell = UiHelper.createVerticalLayout(a);
                                ShimmerBlock coverBlock = new ShimmerBlock(a);
                                cell.addView(coverBlock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dp(a, 170)));
                                ShimmerBlock lineBlock = new ShimmerBlock(a);
                                LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dp(a, 12));
                                lineLp.topMargin = UiHelper.dp(a, 8);
                                cell.addView(lineBlock, lineLp);
                                ShimmerBlock shortBlock = new ShimmerBlock(a);
                                LinearLayout.LayoutParams shortLp = new LinearLayout.LayoutParams(UiHelper.dp(a, 90), UiHelper.dp(a, 10));
                                shortLp.topMargin = UiHelper.dp(a, 6);
                                cell.addView(shortBlock, shortLp);
                                // Zero width with weight 1 splits each row evenly between the two
                                // cells.
                                LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                                cellLp.rightMargin = UiHelper.dp(a, 8);
                                cellLp.bottomMargin = UiHelper.dp(a, 12);
                                rowLayout.addView(cell, cellLp);
                            }
                            layout.addView(rowLayout);
                        }
                    } else if (state == 2) {
                        layout.addView(UiHelper.createMediumTextView(a, "内容没加载出来", 15, 0xFF45455B));
                        layout.addView(UiHelper.createTextView(a, "网络有点不稳定，点这里重试", 12, 0xFF8A8A99, false));
                        layout.setClickable(true);
                        layout.setOnClickListener(new MainClickListener(a, 0));
                    } else {
                        // The empty-state title depends on whether a category filter is set.
                        TextView emptyTitle = UiHelper.createMediumTextView(a,
                                a.category.length() > 0 ? "这个分类还没有内容" : "还没有邻居发布", 15, 0xFF45455B);
                        layout.addView(emptyTitle);
                        layout.addView(UiHelper.createTextView(a, "去楼下转转，或先发一件闲置", 12, 0xFF8A8A99, false));
                        // The title pulses in alpha between 0.55 and 1 every 1200ms, forwards and
                        // back without end, only when the helper reports animations enabled.
                        if (AnimationHelper.animationsEnabled(layout)) {
                            final ObjectAnimator animator = ObjectAnimator.ofFloat(emptyTitle, "alpha", 0.55F, 1.0F);
                            animator.setDuration(1200);
                            animator.setRepeatMode(ObjectAnimator.REVERSE);
                            animator.setRepeatCount(ObjectAnimator.INFINITE);
                            animator.start();
                            // The pulse is cancelled when the row leaves the window and started
                            // again on reattach, so it does not run while the row is off screen.
                            layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                                @Override
                                public void onViewAttachedToWindow(View v) {
                                    if (!animator.isStarted()) animator.start();
                                }

                                @Override
                                public void onViewDetachedFromWindow(View v) {
                                    animator.cancel();
                                }
                            });
                        }
                    }
                    MainActivity.prepareFullWidthRow(a, layout);
                    created = new FootHolder(layout);
                }
                return created;
            }
            default: {
                PostFeedActivity a = (PostFeedActivity) activity;
                // The page stacks, from back to front, the blurred backdrop, the sharp cover that
                // starts transparent, a dim layer, the loading text and the card.
                FrameLayout pageView = new FrameLayout(a);
                pageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // 模糊背景
                ImageView backdrop = new ImageView(a);
                backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
                pageView.addView(backdrop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                ImageView coverView = new ImageView(a);
                coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                coverView.setAlpha(0f);
                pageView.addView(coverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // 遮罩：压暗背景
                View dim = new View(a);
                dim.setBackgroundColor(0x24000000);
                pageView.addView(dim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                TextView loadMore = UiHelper.createTextView(a, "正在加载…", 13, 0xFFFFFFFF, false);
                loadMore.setGravity(Gravity.CENTER);
                pageView.addView(loadMore, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // 商品卡片：左右内收、上下留白、圆角
                LinearLayout info = UiHelper.createVerticalLayout(a);
                info.setBackground(UiHelper.roundedDrawable(a, 0xFFFFFFFF, 28));
                info.setClipToOutline(true);
                // The card fills the page except for the margins, 26dp on the sides, 40dp on top
                // and 32dp at the bottom.
                FrameLayout.LayoutParams infoLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                infoLp.leftMargin = UiHelper.dp(a, 26);
                infoLp.rightMargin = UiHelper.dp(a, 26);
                infoLp.topMargin = UiHelper.dp(a, 40);
                infoLp.bottomMargin = UiHelper.dp(a, 32);
                pageView.addView(info, infoLp);

                // 图片区占卡片上侧 40%
                FrameLayout photo = new FrameLayout(a);
                photo.setBackgroundColor(0xFFF2F7FB);
                // Height 0 with weight 0.40 gives the photo 40% of the card; the info column below
                // takes the other 60%.
                info.addView(photo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.40f));

                // 横向图片轮播，按页吸附
                LinearLayoutManager imageCarouselLayoutManager = new LinearLayoutManager(a, LinearLayoutManager.HORIZONTAL, false);
                RecyclerView images = new RecyclerView(a);
                images.setLayoutManager(imageCarouselLayoutManager);
                PagerSnapAttacher snapAttacher = new PagerSnapAttacher();
                // The attacher makes the horizontal carousel stop on whole images, one per page.
                snapAttacher.attach(images);
                // Item animations are off and the size is fixed, so swapping the URL list on bind
                // redraws the carousel without animations.
                images.setItemAnimator(null);
                images.setHasFixedSize(true);
                ImageGridAdapter adapter = new ImageGridAdapter(this);
                images.setAdapter(adapter);
                photo.addView(images, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Scroll events from the carousel go to this listener; binding keeps the page
                // index in vh.counter and shows it on the page badge.
                images.addOnScrollListener(new PageIndicatorScrollListener());

                ImageView blurView = new ImageView(a);
                blurView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                blurView.setVisibility(View.GONE);
                photo.addView(blurView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // 没有图片时居中显示的分类图标
                TextView emojiView = UiHelper.createTextView(a, "", 40, 0xFF45455B, false);
                emojiView.setGravity(Gravity.CENTER);
                emojiView.setVisibility(View.GONE);
                photo.addView(emojiView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                // 图片页码
                TextView pageLabel = UiHelper.createBadge(a, 0, 1);
                FrameLayout.LayoutParams pageBadgeLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                pageBadgeLp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                pageBadgeLp.rightMargin = UiHelper.dp(a, 16);
                pageBadgeLp.bottomMargin = UiHelper.dp(a, 36);
                photo.addView(pageLabel, pageBadgeLp);

                ImageView infoSection = UiHelper.createReportButton(a, null);
                // The report button's click is handled by a shared listener selected with code 8.
                infoSection.setOnClickListener(new MultiClickListener(8, this));
                photo.addView(infoSection, UiHelper.fabLayoutParams(a));

                ViewGroup priceCol = UiHelper.createVerticalLayout(a);
                UiHelper.setPaddingDp(priceCol, a, 16, 16, 16, 16);
                info.addView(priceCol, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.60f));

                LinearLayout priceRow = UiHelper.createHorizontalLayout(a);
                priceRow.setGravity(Gravity.CENTER_VERTICAL);
                priceRow.setMinimumHeight(UiHelper.dp(a, 30));

                TextView price = UiHelper.createTextView(a, "", 30, 0xFFD9552F, true);
                price.setSingleLine(true);
                priceRow.addView(price, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout pickup = UiHelper.createHorizontalLayout(a);
                pickup.setGravity(Gravity.CENTER_VERTICAL);
                ImageView pin = UiHelper.createIconView(a, R.drawable.ic_w_pin, 0xFF0FA7EA);
                pickup.addView(pin, new LinearLayout.LayoutParams(UiHelper.dp(a, 11), UiHelper.dp(a, 11)));
                TextView pickupText = UiHelper.createTextView(a, "", 11, 0xFF8A8A99, false);
                pickupText.setSingleLine(true);
                pickupText.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams pickupLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                pickupLp.leftMargin = UiHelper.dp(a, 4);
                pickup.addView(pickupText, pickupLp);
                // Zero width with weight 1 lets the pickup row take the space between the price
                // and the trailing text.
                LinearLayout.LayoutParams pickupRowLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                pickupRowLp.leftMargin = UiHelper.dp(a, 6);
                priceRow.addView(pickup, pickupRowLp);

                TextView credit = UiHelper.createTextView(a, "", 9, 0xFF8A8A99, false);
                credit.setSingleLine(true);
                LinearLayout.LayoutParams creditLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                creditLp.leftMargin = UiHelper.dp(a, 6);
                priceRow.addView(credit, creditLp);

                priceCol.addView(priceRow);

                // 标签行
                TextView helpTag = createTag("求助", 0xFFC9821F, 0xFFE8F5FD);
                TextView hintTag = createTag("", 0xFF0B84C0, 0xFFE8F5FD);
                hintTag.setSingleLine(true);
                hintTag.setEllipsize(TextUtils.TruncateAt.END);
                TextView selfPickupTag = createTag("可自取", 0xFF0B84C0, 0xFFE8F5FD);
                TextView expressTag = createTag("支持快递", 0xFF0B84C0, 0xFFE8F5FD);
                TextView deliveryTag = createTag("支持代取送", 0xFF1D9E75, 0xFFE9F7F1);
                LinearLayout tagRow = UiHelper.createHorizontalLayout(a);
                tagRow.setGravity(Gravity.CENTER_VERTICAL);
                tagRow.addView(helpTag, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiHelper.dp(a, 22)));
                // The hint tag alone has weight 1, so it takes the leftover width and ellipsizes
                // when it does not fit.
                LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(0, UiHelper.dp(a, 22), 1.0F);
                hintLp.leftMargin = UiHelper.dp(a, 5);
                tagRow.addView(hintTag, hintLp);
                LinearLayout.LayoutParams selfPickupLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiHelper.dp(a, 22));
                selfPickupLp.leftMargin = UiHelper.dp(a, 5);
                tagRow.addView(selfPickupTag, selfPickupLp);
                LinearLayout.LayoutParams expressLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiHelper.dp(a, 22));
                expressLp.leftMargin = UiHelper.dp(a, 5);
                tagRow.addView(expressTag, expressLp);
                LinearLayout.LayoutParams deliveryLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiHelper.dp(a, 22));
                deliveryLp.leftMargin = UiHelper.dp(a, 5);
                tagRow.addView(deliveryTag, deliveryLp);
                LinearLayout.LayoutParams tagRowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tagRowLp.topMargin = UiHelper.dp(a, 6);
                priceCol.addView(tagRow, tagRowLp);

                TextView date = UiHelper.createTextView(a, "", 19.0F, 0xFF45455B, true);
                date.setMaxLines(2);
                date.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams dateLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dateLp.topMargin = UiHelper.dp(a, 9);
                priceCol.addView(date, dateLp);

                TextView address = UiHelper.createTextView(a, "", 14F, 0xFF5E5E70, false);
                address.setLineSpacing(UiHelper.dp(a, 3), 1.0F);
                address.setMaxLines(6);
                address.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams addressLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                addressLp.topMargin = UiHelper.dp(a, 9);
                priceCol.addView(address, addressLp);

                // The weighted spacer takes all free height in the column and pushes the action
                // row to the bottom of the card.
                priceCol.addView(new View(a), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

                // 底部按钮行：收藏 + 聊一聊
                LinearLayout actionRow = UiHelper.createHorizontalLayout(a);
                actionRow.setGravity(Gravity.CENTER_VERTICAL);
                TextView action = UiHelper.createTextView(a, "", 13, 0xFF5E5E70, true);
                action.setGravity(Gravity.CENTER);
                action.setBackground(UiHelper.strokedDrawable(a, 0xFFFFFFFF, 0xFFE4E4EA, 999));
                action.setClickable(true);
                actionRow.addView(action, new LinearLayout.LayoutParams(UiHelper.dp(a, 74), UiHelper.dp(a, 46)));
                TextView chat = UiHelper.createPrimaryButton(a, "聊一聊");
                LinearLayout.LayoutParams chatLp = new LinearLayout.LayoutParams(0, UiHelper.dp(a, 46), 1.0F);
                chatLp.leftMargin = UiHelper.dp(a, 10);
                actionRow.addView(chat, chatLp);
                priceCol.addView(actionRow);

                // Views are handed to the holder in a fixed order that its constructor expects.
                return new PostViewHolder(
                        pageView, loadMore, backdrop, coverView, info, photo, images,
                        adapter, emojiView, pageLabel, infoSection, price,
                        helpTag, hintTag, selfPickupTag, expressTag, deliveryTag, credit,
                        pickup, pickupText, tagRow, date, address,
                        action, chat
                );
            }
        }
    }

    /**
     * Kind 0 clears only card holders, since footer and state rows hold no images; the cover is
     * emptied and its tag reset so a reused card starts blank.
     */
    @Override
    public final void onViewRecycled(BaseViewHolder holder) {
        switch (kind) {
            case 0:
                if (holder instanceof ItemViewHolder) {
                    ItemViewHolder vh = (ItemViewHolder) holder;
                    ImageView cv = vh.icon;
                    cv.setImageDrawable(null);
                    cv.setTag(null);
                    AnimationHelper.resetTextView(vh.priceView);
                }
                return;
            default: {
                PostViewHolder vh = (PostViewHolder) holder;
                // The three text views updated through the change-aware helper are reset, so a
                // recycled page does not carry their state into a different post.
                AnimationHelper.resetTextView(vh.priceView);
                AnimationHelper.resetTextView(vh.likeCountView);
                AnimationHelper.resetTextView(vh.actionView);
                return;
            }
        }
    }

    // 背景模糊：API 31+ 用系统 RenderEffect，低版本靠小尺寸解码近似模糊
    public void loadBlurBackground(PostViewHolder vh, String url) {
        // The backdrop gets the blurred image, and the sharp cover on top is cancelled and made
        // transparent so only the blur shows.
        ImageView target = vh.backdrop;
        PostFeedActivity act = (PostFeedActivity) activity;
        ImageView overlay = vh.coverView;

        try {
            // An expanded page is left unchanged.
            if (!vh.expanded) {
                overlay.animate().cancel();
                overlay.setAlpha(0f);
                int blurSize = act.screenWidth;
                if (url != null && url.length() > 0) {
                    target.setVisibility(View.VISIBLE);
                    BlurEffects.clearRenderEffect(target);
                    // On API 31 and above the image is decoded at screen width and blurred with a
                    // RenderEffect of 22dp, converted to pixels by the display density.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        ImageLoader.getInstance().display(target, UiHelper.resolveUrl(url), 0xFF0E1216, blurSize, true, 200);
                        float radius = act.getResources().getDisplayMetrics().density * 22f;
                        target.setRenderEffect(BlurEffects.createDecalBlurEffect(radius, radius));
                        return;
                    }
                    // Older versions decode a tiny image and let scaling soften it; a 1080-pixel
                    // screen requests 60 pixels, and a 360-pixel one would give 20, so it is
                    // raised to the 24 floor.
                    int smallSize = Math.max(24, blurSize / 18);
                    ImageLoader.getInstance().display(target, UiHelper.resolveUrl(url), 0xFF0E1216, smallSize, true, 200);
                    return;
                }
                // Without a URL the backdrop loses any effect and image and becomes a plain dark
                // colour.
                BlurEffects.clearRenderEffect(target);
                target.setImageDrawable(null);
                target.setBackgroundColor(0xFF1B2026);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds a pill tag of fixed 22dp minimum height; a radius of 999 rounds the ends fully at any
     * width. The tag starts hidden and binding decides whether it shows.
     */
    public TextView createTag(String text, int textColor, int background) {
        PostFeedActivity a = (PostFeedActivity) activity;
        TextView tag = UiHelper.createTextView(a, text, 10.5F, textColor, true);
        tag.setSingleLine(true);
        tag.setGravity(Gravity.CENTER);
        tag.setIncludeFontPadding(false);
        tag.setMinHeight(UiHelper.dp(a, 22));
        tag.setBackground(UiHelper.roundedDrawable(a, background, 999));
        tag.setPadding(UiHelper.dp(a, 9), 0, UiHelper.dp(a, 9), 0);
        tag.setVisibility(View.GONE);
        return tag;
    }
}
