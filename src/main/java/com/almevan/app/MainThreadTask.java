/*
 * Dispatches one integer-tagged unit of work per instance to the chat, comments, community, post
 * detail, favorites and feedback screens. Most kinds run on the main thread: they turn a finished
 * result or an `Exception` into views, toasts or activity state. Kinds 1, 5, 15, 21 and the
 * default branch do blocking image or network work instead. They report back by posting a new
 * `MainThreadTask` or another runnable to the activity's handler, with themselves as `owner`.
 * Because of this, each follow-up kind reads its screen through a fixed chain of casts over
 * `owner` and `payload`, and that chain must match how the task was created.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single `Runnable` whose meaning depends entirely on `kind`. `owner` and `payload` are untyped,
 * and every branch casts them to the exact classes it expects, so creating a task with the wrong
 * pair for its kind fails with a `ClassCastException` when it runs.
 */
public class MainThreadTask implements Runnable {
    /**
     * Selects the branch of `run()`. Values 0 to 28 have their own cases, and every other value,
     * negative ones included, falls through to the feedback image upload in the default branch.
     */
    public final int kind;
    /**
     * The context of the task: an activity, a listener, or an earlier task whose own fields lead
     * to the activity.
     */
    public final Object owner;
    /**
     * The data for the task: a result such as a `JSONObject`, `JSONArray` or `String`, an
     * `Exception` on failure, or the input for the background kinds (a `Uri`, message text, or a
     * `TextView`).
     */
    public final Object payload;

    /**
     * `target` and `value` are set to the same references as `owner` and `payload` and never
     * change, so code may read either pair.
     */
    public final Object target;
    public final Object value;

    /**
     * Follow-up tasks created inside `run()` pass `this` as `owner`, so the next kind can reach
     * the first task's `owner` and `payload`. For example, kind 5 posts `new MainThreadTask(this,
     * e, 4)`, and kind 4 reads the activity from `owner.owner` and the unsent text from
     * `owner.payload`.
     */
    public MainThreadTask(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.target = owner;
        this.value = payload;
    }

    // Builds the whole post detail screen from the loaded post JSON.
    private void bindDetail() {
        // Runs for kind 17. `owner` must be a `PostActionTask` and `payload` the post object, and
        // the method fills `contentContainer` from top to bottom: header, then card, then optional
        // status boxes.
        DetailActivity activity = ((PostActionTask) owner).activity;
        JSONObject post = (JSONObject) payload;
        ArrayList images = activity.imageUrls;
        // Clearing first makes a second bind replace the previous screen instead of stacking a
        // copy under it.
        activity.contentContainer.removeAllViews();
        activity.liked = post.optBoolean("liked", false);
        // Negative counts are clamped, so a `like_count` of -3 is stored as 0, and a missing value
        // also gives 0.
        activity.likes = Math.max(0, post.optInt("like_count", 0));
        post.optInt("number", 0);
        if (activity.actionButton != null) {
            // Help posts always get the message button, whoever wrote them. For other types the
            // button changes only when the viewer is the author, and otherwise its current text
            // and listener are left as they are.
            if ("help".equals(post.optString("type"))) {
                activity.actionButton.setText("留言");
                activity.actionButton.setOnClickListener(new DetailClickListener(activity, 5));
            } else {
                JSONObject author = post.optJSONObject("author");
                int userId = 0;
                try {
                    // Any failure here, such as missing or malformed stored user JSON, leaves
                    // `userId` at 0, and the ownership branch below is then skipped.
                    userId = new JSONObject(AppUtil.getUserJson(activity)).optInt("id", 0);
                } catch (Exception e) {
                }
                // Both ids must match and be positive, so a post without an author or a signed-out
                // viewer never gets the owner buttons. A closed post offers relisting, and any
                // other status offers editing.
                if (author != null && userId > 0 && author.optInt("id", 0) == userId) {
                    if ("closed".equals(post.optString("status", ""))) {
                        activity.actionButton.setText("重新上架");
                        activity.actionButton.setOnClickListener(new DetailClickListener(activity, 6));
                    } else {
                        activity.actionButton.setText("编辑商品");
                        activity.actionButton.setOnClickListener(new EditPublishClickListener(activity, post, 1));
                    }
                }
            }
        }
        JSONArray imageArray = post.optJSONArray("images");
        // The shared image list is emptied before refilling, so images from an earlier bind do not
        // remain and the swipe logic only sees this post's URLs.
        images.clear();
        for (int i = 0; imageArray != null && i < imageArray.length(); i++) {
            String url = imageArray.optString(i, "");
            // Empty strings in the images array are skipped, so `["a", "", "b"]` yields two URLs.
            if (url != null && url.length() > 0) {
                images.add(url);
            }
        }
        activity.scrollY = 0;
        // Never below 1, so a post with no images still shows an index label with a count of 1.
        // Zero URLs give 1, and three give 3.
        activity.imageCount = Math.max(1, images.size());
        // An empty cover URL is what selects the placeholder branch below.
        String coverUrl = images.isEmpty() ? "" : (String) images.get(0);
        FrameLayout header = new FrameLayout(activity);
        header.setBackground(AppUtil.gradientBackground(activity, -854021, -1509891, 0));
        View shade = new View(activity);
        // Gradient from the top of the header downward, 110dp tall and pinned to the top.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-2013265920, 855638016, 0}));
        // In a `FrameLayout` later children draw above earlier ones, so the order of the `addView`
        // calls on `header` sets the stacking of the shade, hints, cover, top bar, label and
        // button.
        FrameLayout.LayoutParams shadeParams = new FrameLayout.LayoutParams(-1, AppUtil.dp(activity, 110));
        shadeParams.gravity = Gravity.TOP;
        header.addView(shade, shadeParams);
        // The header is the smaller of 300dp and 82% of the screen width. On a 1080px-wide screen
        // at density 3 this is min(900, 885) = 885px.
        int headerHeight = Math.min(AppUtil.dp(activity, 300), (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.82f));
        activity.contentContainer.addView(header, new LinearLayout.LayoutParams(-1, headerHeight));
        // Because `imageCount` is `max(1, size)`, this test is equal to `images.size() > 1` below,
        // so both hints appear together or not at all.
        if (activity.imageCount > 1) {
            TextView gestureHint = AppUtil.createTextView(activity, "左右滑动切换 · 双指放大", 10.0f, -1, false);
            gestureHint.setBackground(AppUtil.roundedDrawable(activity, 1711276032, 999));
            gestureHint.setPadding(AppUtil.dp(activity, 9), AppUtil.dp(activity, 4), AppUtil.dp(activity, 9), AppUtil.dp(activity, 4));
            FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(-2, -2);
            hintParams.gravity = Gravity.BOTTOM | Gravity.END;
            hintParams.rightMargin = AppUtil.dp(activity, 12);
            hintParams.bottomMargin = AppUtil.dp(activity, 10);
            header.addView(gestureHint, hintParams);
        }
        // With a cover, the image fills the header with center crop and gets a touch listener for
        // gestures. Without one, a large category icon text is centered instead.
        if (coverUrl.length() > 0) {
            activity.coverImage = new ImageView(activity);
            activity.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            header.addView(activity.coverImage, new FrameLayout.LayoutParams(-1, -1));
            // The URL goes through `resolveImageUrl` before loading, and the same color as the
            // header background is passed to the loader.
            ImageLoader.getInstance().load(activity.coverImage, AppUtil.resolveImageUrl(coverUrl), -854021);
            activity.coverImage.setOnTouchListener(new DetailImageTouchListener(activity));
        } else {
            // The placeholder text comes from the post's category and type, so it depends on what
            // the server sent even when there are no images.
            TextView placeholder = AppUtil.createTextView(activity, AppUtil.categoryIcon(post.optString("category", ""), post.optString("type", "")), 54.0f, -12237477, false);
            placeholder.setGravity(Gravity.CENTER);
            header.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
        }
        LinearLayout topBar = AppUtil.createHorizontalLayout(activity);
        int sidePadding = AppUtil.dp(activity, 14);
        int topPadding = AppUtil.dp(activity, 12);
        // The top padding adds the status bar height to 12dp, which keeps the back and close
        // buttons below the system status bar inside the header.
        topBar.setPadding(sidePadding, AppUtil.statusBarHeight(activity) + topPadding, AppUtil.dp(activity, 14), 0);
        View backButton = AppUtil.createIconButton(activity, R.drawable.ic_back, -12237477);
        // Back and close use listener codes 0 and 1. Code 2 is the floating button, 5 is the help
        // message button and 6 is relisting.
        backButton.setOnClickListener(new DetailClickListener(activity, 0));
        View closeButton = AppUtil.createIconButton(activity, R.drawable.ic_w_close, -12237477);
        closeButton.setOnClickListener(new DetailClickListener(activity, 1));
        topBar.addView(backButton, new LinearLayout.LayoutParams(AppUtil.dp(activity, 40), AppUtil.dp(activity, 40)));
        // The zero-width spacer with weight 1 takes all free width, pushing the close button to
        // the right edge.
        topBar.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1.0f));
        topBar.addView(closeButton, new LinearLayout.LayoutParams(AppUtil.dp(activity, 40), AppUtil.dp(activity, 40)));
        header.addView(topBar, new FrameLayout.LayoutParams(-1, -2));
        // The number is stored on the activity so the index label and later updates use the same
        // value.
        activity.postNumber = post.optInt("number", 0);
        // The label is also kept as `subtitleText`, so other code can update it, for example when
        // the image index changes.
        TextView indexLabel = activity.subtitleText = AppUtil.createIndexLabel(activity, activity.postNumber, activity.imageCount);
        FrameLayout.LayoutParams indexParams = new FrameLayout.LayoutParams(-2, -2);
        indexParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        indexParams.rightMargin = AppUtil.dp(activity, 16);
        indexParams.bottomMargin = AppUtil.dp(activity, 36);
        header.addView(indexLabel, indexParams);
        // Only posts whose `is_mine` flag is not true get the floating action button.
        if (!post.optBoolean("is_mine", false)) {
            header.addView(AppUtil.createFloatingButton(activity, new DetailClickListener(activity, 2)), AppUtil.floatingButtonParams(activity));
        }
        if (images.size() > 1) {
            TextView swipeHint = AppUtil.createTextView(activity, "左右滑动看更多", 11.5f, -1, false);
            swipeHint.setBackground(AppUtil.roundedDrawable(activity, -1728053248, 999));
            swipeHint.setPadding(AppUtil.dp(activity, 11), AppUtil.dp(activity, 5), AppUtil.dp(activity, 11), AppUtil.dp(activity, 5));
            FrameLayout.LayoutParams swipeParams = new FrameLayout.LayoutParams(-2, -2);
            swipeParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            swipeParams.leftMargin = AppUtil.dp(activity, 14);
            swipeParams.bottomMargin = AppUtil.dp(activity, 36);
            header.addView(swipeHint, swipeParams);
        }
        LinearLayout card = AppUtil.createVerticalLayout(activity);
        card.setBackground(AppUtil.borderedDrawable(activity, -1, -1776406, 14));
        card.setPadding(AppUtil.dp(activity, 16), AppUtil.dp(activity, 16), AppUtil.dp(activity, 16), AppUtil.dp(activity, 20));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        // The negative top margin pulls the card up 18dp so it overlaps the bottom edge of the
        // header.
        cardParams.topMargin = -AppUtil.dp(activity, 18);
        activity.contentContainer.addView(card, cardParams);
        // The reject box is added to `contentContainer` after the card, so it appears below the
        // card and not inside it.
        if ("rejected".equals(post.optString("status", ""))) {
            LinearLayout rejectBox = AppUtil.createVerticalLayout(activity);
            rejectBox.setBackground(AppUtil.roundedDrawable(activity, -135956, 12));
            AppUtil.setPaddingDp(rejectBox, activity, 12, 10, 12, 10);
            String rejectCode = post.optString("reject_code", "");
            // The reason heading follows `reject_code`. `RISK_BLOCKED` and `REPORT_TAKEDOWN` each
            // have their own heading, and any other code, including an empty one, gets the generic
            // failed-review heading.
            rejectBox.addView(AppUtil.createTextView(activity,
                    "RISK_BLOCKED".equals(rejectCode) ? "被系统拦截"
                    : "REPORT_TAKEDOWN".equals(rejectCode) ? "已被举报下架"
                    : "未通过审核", 12.5f, -50384, true));
            String reason = ProductTextFormatter.formatRejectReason(post);
            // The formatted reason line is added only when the formatter returns non-empty text,
            // and the heading always appears.
            if (reason.length() > 0) {
                TextView reasonView = AppUtil.createTextView(activity, reason, 12.5f, -50384, false);
                reasonView.setLineSpacing(AppUtil.dp(activity, 2), 1.0f);
                LinearLayout.LayoutParams reasonParams = new LinearLayout.LayoutParams(-1, -2);
                reasonParams.topMargin = AppUtil.dp(activity, 3);
                rejectBox.addView(reasonView, reasonParams);
            }
            TextView resendButton = AppUtil.createTextView(activity, "修改重发", 12.5f, -1, true);
            resendButton.setGravity(Gravity.CENTER);
            resendButton.setBackground(AppUtil.roundedDrawable(activity, -50384, 999));
            resendButton.setPadding(AppUtil.dp(activity, 16), AppUtil.dp(activity, 7), AppUtil.dp(activity, 16), AppUtil.dp(activity, 7));
            resendButton.setClickable(true);
            // Edit listener mode 0 is the resend path for rejected posts, and mode 1 (used above)
            // edits a live post.
            resendButton.setOnClickListener(new EditPublishClickListener(activity, post, 0));
            LinearLayout.LayoutParams resendParams = new LinearLayout.LayoutParams(-2, -2);
            resendParams.topMargin = AppUtil.dp(activity, 8);
            rejectBox.addView(resendButton, resendParams);
            LinearLayout.LayoutParams rejectParams = new LinearLayout.LayoutParams(-1, -2);
            rejectParams.topMargin = AppUtil.dp(activity, 10);
            activity.contentContainer.addView(rejectBox, rejectParams);
        }
        // A closed post gets an inline box at the top of the card. The formatter's text is used
        // when it is non-empty, and "已下架" otherwise.
        if ("closed".equals(post.optString("status", ""))) {
            String closedReason = ProductTextFormatter.formatOfflineStatus(post);
            String closedText = closedReason.length() == 0 ? "已下架" : closedReason;
            LinearLayout closedBox = AppUtil.createHorizontalLayout(activity);
            closedBox.setGravity(Gravity.CENTER_VERTICAL);
            closedBox.setBackground(AppUtil.roundedDrawable(activity, -2072, 12));
            AppUtil.setPaddingDp(closedBox, activity, 12, 10, 12, 10);
            TextView closedView = AppUtil.createTextView(activity, closedText, 12.5f, -5215744, false);
            closedView.setLineSpacing(AppUtil.dp(activity, 2), 1.0f);
            closedBox.addView(closedView, new LinearLayout.LayoutParams(0, -2, 1.0f));
            TextView relistButton = AppUtil.createTextView(activity, "上架", 12.5f, -16022336, true);
            relistButton.setBackground(AppUtil.borderedDrawable(activity, -1, -15751190, 999));
            relistButton.setPadding(AppUtil.dp(activity, 14), AppUtil.dp(activity, 6), AppUtil.dp(activity, 14), AppUtil.dp(activity, 6));
            relistButton.setClickable(true);
            // The button itself is passed to the listener, which can then change its text. Kind 20
            // later sets it back to "上架" after a failed relist.
            relistButton.setOnClickListener(new MultiActionClickListener2(activity, relistButton, 7));
            LinearLayout.LayoutParams relistParams = new LinearLayout.LayoutParams(-2, -2);
            relistParams.leftMargin = AppUtil.dp(activity, 10);
            closedBox.addView(relistButton, relistParams);
            LinearLayout.LayoutParams closedParams = new LinearLayout.LayoutParams(-1, -2);
            closedParams.bottomMargin = AppUtil.dp(activity, 12);
            card.addView(closedBox, closedParams);
        }
        post.optJSONObject("author");
        String contactHint = post.optString("contact_hint", "");
        // When pickup is supported and the contact hint is exactly "可自取", the hint tag is dropped
        // because the pickup tag below already shows the same words. Any other hint is kept.
        String contactTag = post.optBoolean("pickup_supported", false) && "可自取".equals(contactHint) ? "" : contactHint;
        JSONObject community = post.optJSONObject("community");
        // A nested `community` object takes priority for the name, and the flat `community` string
        // is only the fallback.
        String communityName = community != null ? community.optString("name", "") : post.optString("community", "");
        double communityLat = post.optDouble("community_lat", 0.0);
        double communityLng = post.optDouble("community_lng", 0.0);
        LinearLayout infoRow = AppUtil.createHorizontalLayout(activity);
        infoRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView priceView = AppUtil.createTextView(activity, ProductTextFormatter.formatPrice(post), 30.0f, -2534097, true);
        priceView.setSingleLine(true);
        TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
        priceView.setEllipsize(end);
        priceView.setGravity(Gravity.CENTER_VERTICAL);
        infoRow.addView(priceView);
        LinearLayout locationRow = AppUtil.createHorizontalLayout(activity);
        locationRow.setGravity(Gravity.CENTER_VERTICAL);
        locationRow.addView(AppUtil.createIcon(activity, R.drawable.ic_w_pin, -15751190),
                new LinearLayout.LayoutParams(AppUtil.dp(activity, 12), AppUtil.dp(activity, 12)));
        // The top-level `community_id` wins. Without it, the nested object's id is used, and 0
        // when there is neither.
        int communityId = post.optInt("community_id", community != null ? community.optInt("id", 0) : 0);
        int postId = activity.postId;
        TextView locationView = AppUtil.createTextView(activity, AppUtil.formatCommunityLabel(activity, communityName, communityId, communityLat, communityLng, postId), 11.0f, -10592656, false);
        locationView.setSingleLine(true);
        locationView.setEllipsize(end);
        // The location row has zero width with weight 1, so it takes the space left between the
        // price and the view count and ellipsizes long names.
        LinearLayout.LayoutParams locationParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        locationParams.leftMargin = AppUtil.dp(activity, 4);
        locationRow.addView(locationView, locationParams);
        locationRow.setClickable(true);
        // Tapping the location starts navigation with the raw coordinates, which default to 0.0
        // when the post has none.
        locationRow.setOnClickListener(new NavigateClickListener(activity, communityLat, communityLng, communityName, 0));
        LinearLayout.LayoutParams locationRowParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        locationRowParams.leftMargin = AppUtil.dp(activity, 6);
        infoRow.addView(locationRow, locationRowParams);
        TextView viewCount = AppUtil.createTextView(activity, post.optInt("view_count", 0) + " 人看过", 9.0f, -7697767, false);
        viewCount.setSingleLine(true);
        viewCount.setEllipsize(end);
        viewCount.setGravity(Gravity.END);
        LinearLayout.LayoutParams viewCountParams = new LinearLayout.LayoutParams(-2, -2);
        viewCountParams.leftMargin = AppUtil.dp(activity, 6);
        infoRow.addView(viewCount, viewCountParams);
        card.addView(infoRow);
        boolean pickupSupported = post.optBoolean("pickup_supported", false);
        boolean expressOk = post.optBoolean("express_ok", false);
        boolean pickupOk = post.optBoolean("pickup_ok", false);
        LinearLayout tagRow = AppUtil.createHorizontalLayout(activity);
        tagRow.setGravity(Gravity.CENTER_VERTICAL);
        if (contactTag.length() > 0) {
            // The contact tag gets weight 1 and zero width, so it shrinks and ellipsizes while the
            // fixed tags keep their full width.
            TextView contactView = activity.createTag(contactTag, -16022336, -1509891);
            contactView.setEllipsize(end);
            LinearLayout.LayoutParams contactParams = new LinearLayout.LayoutParams(0, AppUtil.dp(activity, 22), 1.0f);
            // Each tag gets a 5dp left margin except the first child in the row, so the spacing
            // works whichever tags are present.
            contactParams.leftMargin = AppUtil.dp(activity, tagRow.getChildCount() == 0 ? 0 : 5);
            tagRow.addView(contactView, contactParams);
        }
        if (pickupSupported) {
            tagRow.addView(activity.createTag("可自取", -16022336, -1509891), activity.tagParams(tagRow.getChildCount() == 0 ? 0 : 5));
        }
        if (expressOk) {
            tagRow.addView(activity.createTag("支持快递", -16022336, -1509891),
                    activity.tagParams(tagRow.getChildCount() == 0 ? 0 : 5));
        }
        if (pickupOk) {
            tagRow.addView(activity.createTag("支持代取送", -14836107, -1443855),
                    activity.tagParams(tagRow.getChildCount() == 0 ? 0 : 5));
        }
        // The row is attached only when at least one tag was added, so a post with no flags or
        // hint leaves no empty gap.
        if (tagRow.getChildCount() > 0) {
            LinearLayout.LayoutParams tagRowParams = new LinearLayout.LayoutParams(-1, -2);
            tagRowParams.topMargin = AppUtil.dp(activity, 6);
            card.addView(tagRow, tagRowParams);
        }
        TextView titleView = AppUtil.createTextView(activity, post.optString("title", ""), 20.0f, -12237477, true);
        titleView.setPadding(0, AppUtil.dp(activity, 12), 0, 0);
        card.addView(titleView);
        TextView descriptionLabel = AppUtil.createTextView(activity, "描述", 16.0f, -12237477, true);
        descriptionLabel.setPadding(0, AppUtil.dp(activity, 16), 0, AppUtil.dp(activity, 6));
        card.addView(descriptionLabel);
        String description = post.optString("description", "");
        // An empty description is replaced by a fixed placeholder sentence, so the heading never
        // sits above blank space.
        card.addView(AppUtil.createTextView(activity, description.length() == 0 ? "卖家没有填写描述" : description, 15.0f,
                -12237477, false));
        // Called last, once every view the screen keeps references to, such as `coverImage` and
        // `subtitleText`, exists.
        activity.onDetailBound();
    }

    // Shows the favorites load error, either as a toast or as a tap-to-retry placeholder.
    private void showLoadError() {
        // Runs for kind 27. `owner` is an `ActivityTask` whose `payload` is the favorites screen,
        // and `payload` here is the failure.
        ActivityTask task = (ActivityTask) owner;
        FavoritesActivity activity = (FavoritesActivity) task.payload;
        // The loading flag is cleared before any early return, so a later load can start even
        // after an auth error is handled.
        activity.loading = false;
        Exception e = (Exception) payload;
        // When the auth handler takes the error, nothing else is shown.
        if (AppUtil.handleAuthError(activity, e)) {
            return;
        }
        // Only a null message falls back to the generic text here, while the placeholder subtitle
        // below also treats an empty message as missing.
        String message = e.getMessage() == null ? "加载失败，请稍后再试" : e.getMessage();
        // When the task's flag is set, only a toast is shown and the list already on screen stays.
        // Otherwise the list is replaced by a retry placeholder.
        if (task.flag) {
            AppUtil.showToast(activity, message);
            return;
        }
        activity.listContainer.removeAllViews();
        // The group animation is set up on the container after it is emptied and before the error
        // view is added.
        ViewAnimations.postToGroup(activity, activity.listContainer);
        String subtitle = e.getMessage() != null && e.getMessage().length() != 0 ? e.getMessage() : "网络不太顺畅，请稍后再试";
        LinearLayout errorView = AppUtil.createVerticalLayout(activity);
        errorView.setGravity(Gravity.CENTER);
        AppUtil.setPaddingDp(errorView, activity, 20, 52, 20, 52);
        errorView.setClickable(true);
        // The whole placeholder is clickable, and tapping it retries through the favorites
        // listener with code 0.
        errorView.setOnClickListener(new FavoritesClickListener(activity, 0));
        TextView mark = AppUtil.createTextView(activity, "· · ·", 30.0f, -7697767, false);
        mark.setGravity(Gravity.CENTER);
        mark.setAlpha(0.35f);
        errorView.addView(mark);
        TextView title = AppUtil.createTextView(activity, "加载失败", 14.0f, -7697767, false);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
        titleParams.topMargin = AppUtil.dp(activity, 8);
        errorView.addView(title, titleParams);
        TextView subtitleView = AppUtil.createTextView(activity, subtitle, 12.0f, -7697767, false);
        subtitleView.setGravity(Gravity.CENTER);
        // Long server messages are limited to three lines with an ellipsis at the end.
        subtitleView.setMaxLines(3);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-2, -2);
        subtitleParams.topMargin = AppUtil.dp(activity, 6);
        errorView.addView(subtitleView, subtitleParams);
        TextView retry = AppUtil.createTextView(activity, "点此重试", 13.0f, -15751190, true);
        retry.setPadding(0, AppUtil.dp(activity, 10), 0, 0);
        errorView.addView(retry);
        activity.listContainer.addView(errorView);
    }

    @Override
    public final void run() {
        // Each case returns on its own, and none falls through. Error kinds call `handleAuthError`
        // first and stop when it returns true, and only then show a message.
        switch (kind) {
            case 0: {
                // Follow-up to kind 1. `owner` is the failed upload task, and its `owner` is the
                // chat screen.
                ChatActivity activity = (ChatActivity)((MainThreadTask)owner).owner;
                Exception e = (Exception)payload;
                if (AppUtil.handleAuthError(activity, e)) {
                    return;
                }
                // A null exception message falls back to a fixed image-send failure text.
                Toast.makeText(activity, e.getMessage() == null ? "图片发送失败" : e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            case 1: {
                // Background image send: decode and compress the picked `Uri`, upload the bytes,
                // then send the returned URL as an image message.
                ChatActivity activity_2 = (ChatActivity)owner;
                Handler handler_2 = activity_2.handler;
                try {
                    ImageData imagePayload = AppUtil.decodeUriCompressed(activity_2, (Uri)payload, 1600, 85, 60, 409600);
                    if (imagePayload == null) {
                        // A null decode result is turned into an exception, so it goes through the
                        // same failure path as an upload error.
                        throw new Exception("图片读取失败");
                    }
                    String url = AppUtil.uploadImageBytes(activity_2, imagePayload.data);
                    activity_2.sendMessage(url, "image");
                    return;
                }
                catch (Exception e) {
                    // Any failure is handed to kind 0 on the handler, with this task as `owner` so
                    // the chat screen can be reached.
                    handler_2.post(new MainThreadTask(this, e, 0));
                    return;
                }
            }
            case 2: {
                // `owner` is a `BackgroundTask` whose `owner` is the chat screen.
                ChatActivity activity_3 = (ChatActivity)((BackgroundTask)owner).owner;
                Exception e = (Exception)payload;
                if (AppUtil.handleAuthError(activity_3, e)) {
                    return;
                }
                // The keyboard is hidden before the toast so the message is not hidden behind it.
                AppUtil.hideKeyboard(activity_3, activity_3.inputEditText);
                Toast.makeText(activity_3, e.getMessage() == null ? "发送失败" : e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            case 3: {
                // The block failure comes through a `ChatTaskRunnable` that holds the chat screen.
                ChatActivity activity_4 = ((ChatTaskRunnable)owner).activity;
                Exception e = (Exception)payload;
                if (AppUtil.handleAuthError(activity_4, e)) {
                    return;
                }
                AppUtil.showToast(((ChatTaskRunnable)owner).activity, e.getMessage() == null ? "拉黑失败，请重试" : e.getMessage());
                return;
            }
            case 4: {
                // Failure path of kind 5. The original task's `payload` is the text that was not
                // sent, and its `owner` is the chat screen.
                String text = (String)((MainThreadTask)owner).payload;
                ChatActivity activity_5 = (ChatActivity)((MainThreadTask)owner).owner;
                String currentText = text;
                Exception e = (Exception)payload;
                // Sending state is reset and the button re-enabled before the auth check, so the
                // user can send again whatever the error was.
                activity_5.sending = false;
                if (activity_5.sendButton != null) {
                    activity_5.sendButton.setEnabled(true);
                }
                if (AppUtil.handleAuthError(activity_5, e)) {
                    return;
                }
                // Blocked content clears the input and adds the text to the quick items, paired
                // with a description of the block, instead of putting it back in the input.
                if (AppUtil.isContentBlocked(e)) {
                    activity_5.inputEditText.setText("");
                    AppUtil.hideKeyboard(activity_5, activity_5.inputEditText);
                    activity_5.quickItems.add(new String[]{currentText, AppUtil.describePostBlock(e)});
                    activity_5.renderQuickItems();
                    return;
                }
                // Network failures leave the input untouched and add the text as a quick item
                // marked for tap-to-retry, then scroll the list to the bottom after layout.
                if (AppUtil.isNetworkError(e)) {
                    AppUtil.hideKeyboard(activity_5, activity_5.inputEditText);
                    activity_5.quickItems.add(new String[]{currentText, "发送失败，点击重试"});
                    activity_5.renderQuickItems();
                    activity_5.scrollToBottomOnLayout();
                    return;
                }
                // The failed text is restored only into an empty input, so anything typed since
                // then is not overwritten, and the cursor moves to the end.
                if (activity_5.inputEditText.getText().length() == 0) {
                    activity_5.inputEditText.setText(currentText);
                    activity_5.inputEditText.setSelection(activity_5.inputEditText.getText().length());
                }
                AppUtil.hideKeyboard(activity_5, activity_5.inputEditText);
                String code = e instanceof ApiException ? ((ApiException)e).errorCode : "";
                String msg = e.getMessage() != null ? e.getMessage() : "";
                String toastMessage = "发送失败";
                // The rate-limit text wins for either rate-limit code, or for any message
                // containing "太快". Otherwise a non-empty message is shown, and "发送失败" is the last
                // fallback. For example, the code `RATE_LIMITED` with the message "x" shows the
                // rate-limit text.
                if ("RATE_LIMITED".equals(code) || "TOO_MANY_REQUESTS".equals(code) || msg.contains("太快")) {
                    toastMessage = "发得太快了，慢一点";
                } else if (msg.length() != 0) {
                    toastMessage = msg;
                }
                Toast.makeText(activity_5, toastMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            case 5: {
                // Background text send: posts `{"content": payload, "type": "text"}` to the
                // current conversation's messages endpoint.
                ChatActivity activity_6 = (ChatActivity)owner;
                Handler handler_3 = activity_6.handler;
                try {
                    JSONObject payload_2 = new JSONObject();
                    payload_2.put("content", payload);
                    payload_2.put("type", "text");
                    ApiClient.getInstance(activity_6).post("/api/chat/conversations/" + activity_6.conversationId + "/messages", payload_2);
                    // On success the handler runs `UiTaskRunnable` kind 15, and on failure kind 4,
                    // with this task as `owner` in both cases so the text stays available.
                    handler_3.post(new UiTaskRunnable(15, this));
                    return;
                }
                catch (Exception e) {
                    handler_3.post(new MainThreadTask(this, e, 4));
                    return;
                }
            }
            case 6: {
                // `owner` is an `ActivityTask` whose `payload` is the comments screen, and
                // `payload` is the list of comments the user has posted.
                CommentsActivity activity_7 = (CommentsActivity)((ActivityTask)owner).payload;
                // The loading flag is cleared first, and the list is rebuilt from scratch, both
                // for the empty state and the populated state.
                activity_7.isLoading = false;
                JSONArray commentItems = (JSONArray)payload;
                activity_7.listContainer.removeAllViews();
                // A null or empty array shows the empty state and returns, so no card or footer is
                // added.
                if (commentItems == null || commentItems.length() == 0) {
                    ViewGroup empty = activity_7.listContainer;
                    LinearLayout authHint = AppUtil.createVerticalLayout(activity_7);
                    authHint.setGravity(Gravity.CENTER);
                    AppUtil.setPaddingDp(authHint, activity_7, 20, 52, 20, 52);
                    TextView mark = AppUtil.createTextView(activity_7, "· · ·", 30.0f, -7697767, false);
                    mark.setGravity(Gravity.CENTER);
                    mark.setAlpha(0.35f);
                    authHint.addView(mark);
                    TextView title_12 = AppUtil.createTextView(activity_7, "还没评论过", 14.0f, -7697767, false);
                    title_12.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
                    titleParams.topMargin = AppUtil.dp(activity_7, 8);
                    authHint.addView(title_12, titleParams);
                    TextView text_2 = AppUtil.createTextView(activity_7, "在详情页或互助里留一句话，记录会出现在这里", 12.0f, -7697767, false);
                    text_2.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
                    textParams.topMargin = AppUtil.dp(activity_7, 6);
                    authHint.addView(text_2, textParams);
                    empty.addView(authHint);
                    return;
                }
                LinearLayout authHint_2 = AppUtil.createVerticalLayout(activity_7);
                authHint_2.setBackground(AppUtil.roundedDrawable(activity_7, -1, 14));
                AppUtil.setPaddingDp(authHint_2, activity_7, 14, 2, 14, 2);
                // All rows go into one rounded card. From index 1 on, a divider at least 1px high
                // goes before each row, and null entries are skipped.
                for (int index = 0; index < commentItems.length(); ++index) {
                    JSONObject comment = commentItems.optJSONObject(index);
                    if (comment == null) continue;
                    if (index > 0) {
                        View line = new View(activity_7);
                        line.setBackgroundColor(-1776406);
                        authHint_2.addView(line, new LinearLayout.LayoutParams(-1, Math.max(1, AppUtil.dp(activity_7, 1))));
                    }
                    LinearLayout line_2 = AppUtil.createHorizontalLayout(activity_7);
                    line_2.setGravity(Gravity.TOP);
                    line_2.setClickable(true);
                    line_2.setPadding(0, AppUtil.dp(activity_7, 10), 0, AppUtil.dp(activity_7, 10));
                    FrameLayout dot = new FrameLayout(activity_7);
                    dot.setBackground(AppUtil.roundedDrawable(activity_7, -1509891, 999));
                    View inner = new View(activity_7);
                    inner.setBackground(AppUtil.roundedDrawable(activity_7, -15751190, 999));
                    // Gravity 17 is the value of `Gravity.CENTER` in the Android API, so the 6dp
                    // inner dot sits centered in the 14dp ring.
                    dot.addView(inner, new FrameLayout.LayoutParams(AppUtil.dp(activity_7, 6), AppUtil.dp(activity_7, 6), 17));
                    LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(AppUtil.dp(activity_7, 14), AppUtil.dp(activity_7, 14));
                    dotParams.topMargin = AppUtil.dp(activity_7, 3);
                    dotParams.rightMargin = AppUtil.dp(activity_7, 10);
                    line_2.addView(dot, dotParams);
                    ViewGroup body = AppUtil.createVerticalLayout(activity_7);
                    TextView content = AppUtil.createTextView(activity_7, comment.optString("content", ""), 13.0f, -12237477, true);
                    content.setMaxLines(3);
                    content.setEllipsize(TextUtils.TruncateAt.END);
                    body.addView(content);
                    String postTitle = comment.optString("post_title", "");
                    // A missing post title is shown as "内容", so the meta line always reads
                    // "评论了「…」".
                    if (postTitle.length() == 0) {
                        postTitle = "内容";
                    }
                    TextView meta = AppUtil.createTextView(activity_7, "评论了「" + postTitle + "」", 11.0f, -7697767, false);
                    meta.setSingleLine(true);
                    meta.setEllipsize(TextUtils.TruncateAt.END);
                    meta.setPadding(0, AppUtil.dp(activity_7, 4), 0, 0);
                    body.addView(meta);
                    line_2.addView(body, new LinearLayout.LayoutParams(0, -2, 1.0f));
                    String time = comment.optString("time_text", "");
                    // The time column is added only when `time_text` is non-empty, so the body's
                    // weight-1 slot then takes the whole width.
                    if (time.length() > 0) {
                        TextView timeView = AppUtil.createTextView(activity_7, time, 11.0f, -7697767, false);
                        timeView.setSingleLine(true);
                        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(-2, -2);
                        timeParams.leftMargin = AppUtil.dp(activity_7, 8);
                        line_2.addView(timeView, timeParams);
                    }
                    // Each row's listener gets its own comment object with code 6.
                    line_2.setOnClickListener(new MultiActionClickListener2(activity_7, comment, 6));
                    authHint_2.addView(line_2);
                }
                activity_7.listContainer.addView(authHint_2);
                LinearLayout footer = AppUtil.createHorizontalLayout(activity_7);
                footer.setPadding(AppUtil.dp(activity_7, 2), AppUtil.dp(activity_7, 8), AppUtil.dp(activity_7, 2), 0);
                // The count uses the array length, so it includes any null entries that were
                // skipped above.
                footer.addView(AppUtil.createTextView(activity_7, "共 " + commentItems.length() + " 条", 12.0f, -7697767, false), new LinearLayout.LayoutParams(0, -2, 1.0f));
                footer.addView(AppUtil.createTextView(activity_7, "删除后他人不可见", 12.0f, -7697767, false));
                activity_7.listContainer.addView(footer);
                return;
            }
            case 7: {
                // Load failure for the comments screen. It follows the same flag rule as the
                // favorites error, but retries through `ActivityClickListener3` code 1.
                CommentsActivity activity_8 = (CommentsActivity)((ActivityTask)owner).payload;
                activity_8.isLoading = false;
                Exception e = (Exception)payload;
                if (AppUtil.handleAuthError(activity_8, e)) {
                    return;
                }
                String message = e.getMessage() == null ? "加载失败，请稍后再试" : e.getMessage();
                // When the flag is set, a toast is shown and the current list stays. Otherwise the
                // list is replaced with a tap-to-retry placeholder.
                if (((ActivityTask)owner).flag) {
                    AppUtil.showToast(activity_8, message);
                    return;
                }
                activity_8.listContainer.removeAllViews();
                // Null and empty messages both fall back to the network hint as the subtitle.
                String subtitle = e.getMessage() != null && e.getMessage().length() != 0 ? e.getMessage() : "网络不太顺畅，请稍后再试";
                LinearLayout authHint_3 = AppUtil.createVerticalLayout(activity_8);
                authHint_3.setGravity(Gravity.CENTER);
                AppUtil.setPaddingDp(authHint_3, activity_8, 20, 52, 20, 52);
                authHint_3.setClickable(true);
                authHint_3.setOnClickListener(new ActivityClickListener3(activity_8, 1));
                TextView title_13 = AppUtil.createTextView(activity_8, "· · ·", 30.0f, -7697767, false);
                title_13.setGravity(Gravity.CENTER);
                title_13.setAlpha(0.35f);
                authHint_3.addView(title_13);
                TextView text_3 = AppUtil.createTextView(activity_8, "加载失败", 14.0f, -7697767, false);
                text_3.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams textParams_2 = new LinearLayout.LayoutParams(-2, -2);
                textParams_2.topMargin = AppUtil.dp(activity_8, 8);
                authHint_3.addView(text_3, textParams_2);
                TextView mark_2 = AppUtil.createTextView(activity_8, subtitle, 12.0f, -7697767, false);
                mark_2.setGravity(Gravity.CENTER);
                mark_2.setMaxLines(3);
                mark_2.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(-2, -2);
                markParams.topMargin = AppUtil.dp(activity_8, 6);
                authHint_3.addView(mark_2, markParams);
                TextView body_2 = AppUtil.createTextView(activity_8, "点此重试", 13.0f, -15751190, true);
                body_2.setPadding(0, AppUtil.dp(activity_8, 10), 0, 0);
                authHint_3.addView(body_2);
                activity_8.listContainer.addView(authHint_3);
                return;
            }
            case 8: {
                // `owner` is a `CommunityLocationTask` whose `context` is the community screen,
                // and `payload` is the array of nearby communities.
                CommunityActivity activity_9 = (CommunityActivity)((CommunityLocationTask)owner).context;
                activity_9.searching = false;
                // The pending list is rebuilt from scratch and keeps at most the first five
                // non-null entries. An array of eight valid items keeps items 0 to 4.
                activity_9.pendingItems.clear();
                JSONArray array = (JSONArray)payload;
                if (array != null) {
                    for (int index_2 = 0; index_2 < array.length() && activity_9.pendingItems.size() < 5; ++index_2) {
                        JSONObject item = array.optJSONObject(index_2);
                        if (item == null) continue;
                        activity_9.pendingItems.add(item);
                    }
                }
                activity_9.nearbyContainer.removeAllViews();
                ArrayList pendingItems_2 = activity_9.pendingItems;
                // With nothing usable, only the status hint is shown, telling the user to locate
                // again or use search, and the container stays empty.
                if (pendingItems_2.isEmpty()) {
                    activity_9.nearbyStatusText.setText("附近没有收录的小区，换到小区门口再点一次「定位小区」，或用下方搜索");
                    activity_9.nearbyStatusText.setVisibility(View.VISIBLE);
                    return;
                }
                for (int index_3 = 0; index_3 < pendingItems_2.size(); ++index_3) {
                    JSONObject item = (JSONObject)pendingItems_2.get(index_3);
                    LinearLayout line_3 = AppUtil.createVerticalLayout(activity_9);
                    line_3.setBackground(AppUtil.roundedDrawable(activity_9, -1, 14));
                    AppUtil.setPaddingDp(line_3, activity_9, 16, 13, 16, 13);
                    LinearLayout row = AppUtil.createHorizontalLayout(activity_9);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    TextView title_14 = AppUtil.createTextView(activity_9, item.optString("name", ""), 14.5f, -12237477, true);
                    title_14.setSingleLine(true);
                    title_14.setEllipsize(TextUtils.TruncateAt.END);
                    row.addView(title_14, new LinearLayout.LayoutParams(0, -2, 1.0f));
                    // A missing `distance_m` reads as -1, which gives an empty distance and shows
                    // the "认证 ›" link text in its place.
                    double distanceMeters = item.optDouble("distance_m", -1.0);
                    String picked = distanceMeters >= 0.0 ? AppUtil.formatDistance((float)distanceMeters) : "";
                    TextView distance = AppUtil.createTextView(activity_9, picked.length() > 0 ? picked : "认证 ›", 13.0f, -16022336, true);
                    row.addView(distance);
                    line_3.addView(row);
                    // Only the address is trimmed. District and town are used as sent.
                    String[] addressParts_2 = new String[]{item.optString("district", ""), item.optString("town", ""), item.optString("address", "").trim()};
                    StringBuilder text_4 = new StringBuilder();
                    // Non-empty parts are joined with " · ". District "A", an empty town and
                    // address " B " give "A · B". When all parts are empty the fallback text is
                    // shown.
                    for (int j = 0; j < addressParts_2.length; ++j) {
                        String part = addressParts_2[j];
                        if (part.length() == 0) continue;
                        if (text_4.length() > 0) {
                            text_4.append(" · ");
                        }
                        text_4.append(part);
                    }
                    TextView address_view_3 = AppUtil.createTextView(activity_9, text_4.length() > 0 ? text_4.toString() : "小区地址待补充", 11.5f, -7697767, false);
                    address_view_3.setSingleLine(true);
                    address_view_3.setEllipsize(TextUtils.TruncateAt.END);
                    address_view_3.setPadding(0, AppUtil.dp(activity_9, 4), 0, 0);
                    line_3.addView(address_view_3);
                    line_3.setClickable(true);
                    // Each card's listener gets its own community object with code 0.
                    line_3.setOnClickListener(new CommunityClickListener(activity_9, item, 0));
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(-1, -2);
                    itemParams.bottomMargin = AppUtil.dp(activity_9, 9);
                    activity_9.nearbyContainer.addView(line_3, itemParams);
                }
                activity_9.nearbyStatusText.setText("只显示最近的 5 个小区，没找到就用下方搜索");
                activity_9.nearbyStatusText.setVisibility(View.VISIBLE);
                return;
            }
            case 9: {
                // `owner` is a `DeferredUiTask` whose `target` is the community screen, and
                // `payload` is the verification response.
                CommunityActivity activity_10 = (CommunityActivity)((DeferredUiTask)owner).target;
                JSONObject authHint_4 = (JSONObject)payload;
                // The server's `message` is shown when present, and "认证成功" otherwise.
                AppUtil.showToast(activity_10, authHint_4.optString("message", "认证成功"));
                EventTracker.track("community_verified", null);
                try {
                    // When the response carries a community with a positive id, the stored user
                    // JSON gets that `community_id`. The session is rewritten only when a token
                    // exists, and any failure is ignored, leaving the stored user as it was.
                    JSONObject nextUser = authHint_4.optJSONObject("community");
                    if (nextUser != null && nextUser.optInt("id", 0) > 0) {
                        JSONObject user = new JSONObject(AppUtil.getUserJson(activity_10));
                        user.put("community_id", nextUser.optInt("id", 0));
                        String token = AppUtil.getToken(activity_10);
                        if (token != null) {
                            AppUtil.saveSession(activity_10, token, user.toString());
                        }
                    }
                } catch (Exception e) {
                    // ignored
                }
                // Push sync starts on a new thread only for a signed-in user, using the
                // application context.
                if (AppUtil.getToken(activity_10) != null) {
                    Context applicationContext = activity_10.getApplicationContext();
                    new Thread(new PushSyncTask(applicationContext, 1)).start();
                }
                // The follow-up `UiTaskRunnable` kind 18 runs on a new thread, not on the handler.
                new Thread(new UiTaskRunnable(18, activity_10)).start();
                return;
            }
            case 10: {
                CommunityActivity activity_11 = (CommunityActivity)((DeferredUiTask)owner).target;
                Exception e = (Exception)payload;
                // Only an `ApiException` carries an error code, and any other exception is treated
                // as having none.
                String errorCode = e instanceof ApiException ? ((ApiException)e).errorCode : "";
                String message = e.getMessage() == null ? "认证失败" : e.getMessage();
                // Reaching the monthly change limit shows a modal dialog with the server message
                // plus a fixed note, and every other failure shows a toast.
                if ("COMMUNITY_CHANGE_LIMIT".equals(errorCode)) {
                    new AlertDialog.Builder(activity_11).setTitle("本月更换次数已用完").setMessage(message + "\n\n下个月 1 号恢复 3 次额度。").setPositiveButton("知道了", null).show();
                    return;
                }
                AppUtil.showToast(activity_11, message);
                return;
            }
            case 11: {
                // `owner` is a `UiTaskRunnable` whose `payload` is the community screen. A null
                // auth object leaves the labels as they are.
                CommunityActivity activity_12 = (CommunityActivity)((UiTaskRunnable)owner).payload;
                JSONObject authData = (JSONObject)payload;
                if (authData == null) {
                    return;
                }
                boolean verified = authData.optBoolean("verified", false);
                JSONObject realCommunity = authData.optJSONObject("community");
                JSONObject changes = authData.optJSONObject("community_changes");
                // Nested `community_changes` values win over the flat `changes_used` and
                // `changes_limit` fields. The limit defaults to 3 and usage to 0.
                int used = changes != null ? changes.optInt("used", 0) : authData.optInt("changes_used", 0);
                int limit_2 = changes != null ? changes.optInt("limit", 3) : authData.optInt("changes_limit", 3);
                // Remaining is never negative: used 4 with limit 3 gives 0. An explicit
                // `changes_left` replaces the computed value, so `changes_left` 2 gives 2.
                int remaining = Math.max(0, limit_2 - used);
                if (authData.has("changes_left")) {
                    remaining = authData.optInt("changes_left", remaining);
                }
                if (verified && realCommunity != null) {
                    activity_12.authStatusText.setText("已认证 · " + realCommunity.optString("name", ""));
                    String detailParts_2 = realCommunity.optString("district", "");
                    String town = realCommunity.optString("town", "");
                    String detail = realCommunity.optString("address", "");
                    // The detail starts with the district, then adds the town, or the address only
                    // when there is no town. District "X", an empty town and address "Y" give "X ·
                    // Y".
                    StringBuilder detailText_2 = new StringBuilder(detailParts_2);
                    if (town.length() > 0) {
                        detailText_2.append(detailText_2.length() > 0 ? " · " : "").append(town);
                    } else if (detail.length() > 0) {
                        detailText_2.append(detailText_2.length() > 0 ? " · " : "").append(detail);
                    }
                    // When district, town and address are all empty, city and province are joined
                    // with no separator.
                    if (detailText_2.length() == 0) {
                        detailText_2.append(realCommunity.optString("city", "")).append(realCommunity.optString("province", ""));
                    }
                    int no = realCommunity.optInt("no", 0);
                    // The number 12 gives "小区编号 12", and 0 or missing gives the pending text. The
                    // location part is appended only when it is non-empty.
                    activity_12.authDetailText.setText((no > 0 ? "小区编号 " + no : "小区编号待分配") + (detailText_2.length() > 0 ? " · " + detailText_2 : ""));
                } else if (realCommunity != null) {
                    activity_12.authStatusText.setText("小区未认证");
                    activity_12.authDetailText.setText("当前浏览 " + realCommunity.optString("name", "") + "，认证后只看本小区内容");
                } else {
                    activity_12.authStatusText.setText("小区未认证");
                    activity_12.authDetailText.setText("选择下方小区完成认证");
                }
                activity_12.authHintText.setText("本月还可更换 " + remaining + " 次（每月最多 " + limit_2 + " 次）");
                return;
            }
            case 12: {
                // Reaches the detail screen through a `UiTaskRunnable` whose `payload` is a
                // `DialogClickListener` with the screen as `target`.
                DetailActivity activity_13 = (DetailActivity)((DialogClickListener)((UiTaskRunnable)owner).payload).target;
                Exception e = (Exception)payload;
                if (AppUtil.handleAuthError(activity_13, e)) {
                    return;
                }
                AppUtil.showToast(activity_13, e.getMessage() == null ? "重新上架失败" : e.getMessage());
                return;
            }
            case 13: {
                DetailActivity activity_14 = ((PostActionTask)owner).activity;
                // The refreshing flag is cleared before the auth check, so a refresh can be
                // started again after any failure.
                activity_14.refreshing = false;
                Exception e = (Exception)payload;
                if (AppUtil.handleAuthError(activity_14, e)) {
                    return;
                }
                Toast.makeText(((PostActionTask)owner).activity, e.getMessage() == null ? "操作失败" : e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            case 14: {
                // Failure path of kind 15. The original task holds the comment text as `payload`
                // and the `MultiClickListener` as `owner`, and the listener's `target` leads to
                // the dialog and the detail screen.
                String text_5 = (String)((MainThreadTask)owner).payload;
                MultiClickListener listener = (MultiClickListener)((MainThreadTask)owner).owner;
                DialogShowListener dialogListener = (DialogShowListener)listener.target;
                DetailActivity activity_15 = (DetailActivity)dialogListener.activity;
                Exception e = (Exception)payload;
                if (AppUtil.handleAuthError(activity_15, e)) {
                    return;
                }
                // Blocked content closes the dialog, records the text with its block description
                // in the screen's comment list, and keeps the text as `contactText` in place of a
                // toast.
                if (AppUtil.isContentBlocked(e)) {
                    dialogListener.dialog.dismiss();
                    ((DetailActivity)dialogListener.activity).comments.add(new String[]{text_5, AppUtil.describePostBlock(e)});
                    ((DetailActivity)dialogListener.activity).contactText = text_5;
                    return;
                }
                AppUtil.showToast(dialogListener.activity, e.getMessage() == null ? "发送失败" : e.getMessage());
                return;
            }
            case 15: {
                // Background comment post: sends `{"content": payload}` to the post's comments
                // endpoint. The reply body is not used, and success runs `UiTaskRunnable` kind 22.
                DialogShowListener listener_2 = (DialogShowListener)((MultiClickListener)owner).target;
                try {
                    JSONObject payload_3 = new JSONObject();
                    payload_3.put("content", payload);
                    ApiClient.getInstance(listener_2.activity).post("/api/posts/" + ((DetailActivity)listener_2.activity).postId + "/comments", payload_3);
                    ((DetailActivity)listener_2.activity).handler.post(new UiTaskRunnable(22, this));
                    return;
                }
                catch (Exception e) {
                    ((DetailActivity)listener_2.activity).handler.post(new MainThreadTask(this, e, 14));
                    return;
                }
            }
            case 16: {
                // `owner` is an `ActivityActionTask` holding the detail screen.
                DetailActivity activity_16 = (DetailActivity)((ActivityActionTask)owner).activity;
                Exception e = (Exception)payload;
                if (AppUtil.handleAuthError(activity_16, e)) {
                    return;
                }
                Toast.makeText(activity_16, e.getMessage() == null ? "操作失败" : e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            case 17: {
                bindDetail();
                return;
            }
            case 18: {
                // A detail load failure shows a long toast and then closes the screen, unless the
                // auth handler took the error, in which case the screen stays open.
                DetailActivity activity_17 = ((PostActionTask)owner).activity;
                Exception e = (Exception)payload;
                if (AppUtil.handleAuthError(activity_17, e)) {
                    return;
                }
                Toast.makeText(((PostActionTask)owner).activity, e.getMessage() == null ? "加载失败" : e.getMessage(), Toast.LENGTH_LONG).show();
                ((PostActionTask)owner).activity.finish();
                return;
            }
            case 19: {
                // Success path of kind 21. `owner.owner` is the detail screen, and `payload` is
                // the server reply.
                DetailActivity activity_18 = (DetailActivity)((MainThreadTask)owner).owner;
                activity_18.expanded = false;
                Toast.makeText(activity_18, ((JSONObject)payload).optString("message", "已重新上架"), Toast.LENGTH_SHORT).show();
                // Reloads the detail, which in turn rebinds the screen with the new status.
                activity_18.loadDetail();
                return;
            }
            case 20: {
                // Failure path of kind 21. `owner.payload` is the relist button, whose text is
                // reset before the auth check so it never stays in a busy state.
                TextView textView = (TextView)((MainThreadTask)owner).payload;
                DetailActivity activity_20 = (DetailActivity)((MainThreadTask)owner).owner;
                activity_20.expanded = false;
                textView.setText("上架");
                Exception e = (Exception)payload;
                if (AppUtil.handleAuthError(activity_20, e)) {
                    return;
                }
                Toast.makeText(activity_20, e.getMessage() == null ? "上架失败" : e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            case 21: {
                // Background relist: posts `{"status": "pending"}` to the post's status endpoint.
                // This task's `payload` must be the relist `TextView`, because kind 20 reads it
                // back.
                DetailActivity activity_19 = (DetailActivity)owner;
                Handler handler_4 = activity_19.handler;
                try {
                    JSONObject payload_4 = new JSONObject();
                    payload_4.put("status", "pending");
                    JSONObject out = ApiClient.getInstance(activity_19).post("/api/posts/" + activity_19.postId + "/status", payload_4);
                    // The server reply goes to kind 19 on success, and the exception goes to kind
                    // 20 on failure.
                    handler_4.post(new MainThreadTask(this, out, 19));
                    return;
                }
                catch (Exception e) {
                    handler_4.post(new MainThreadTask(this, e, 20));
                    return;
                }
            }
            case 22: {
                // Renewal failure on the favorites screen, reached through `PostActionTask2`.
                FavoritesActivity activity_20 = ((PostActionTask2)owner).activity;
                Exception e = (Exception)payload;
                if (AppUtil.handleAuthError(activity_20, e)) {
                    return;
                }
                AppUtil.showToast(((PostActionTask2)owner).activity, e.getMessage() == null ? "续期失败，请稍后再试" : e.getMessage());
                return;
            }
            case 23: {
                // Delete failure. The favorites screen comes from the dialog listener stored as
                // the `UiTaskRunnable`'s `payload`.
                FavoritesActivity activity_21 = ((FavoritesDialogClickListener)((UiTaskRunnable)owner).payload).activity;
                Exception e = (Exception)payload;
                if (AppUtil.handleAuthError(activity_21, e)) {
                    return;
                }
                AppUtil.showToast(((FavoritesDialogClickListener)((UiTaskRunnable)owner).payload).activity, e.getMessage() == null ? "删除失败" : e.getMessage());
                return;
            }
            case 24: {
                // `payload` is the success message to show, and the list is then reloaded with
                // `loadData(false)`.
                AppUtil.showToast(((FavoritesTask)owner).activity, (String)payload);
                ((FavoritesTask)owner).activity.loadData(false);
                return;
            }
            case 25: {
                // Generic failure for a `FavoritesTask` action, with "操作失败" as the fallback text.
                FavoritesActivity activity_22 = ((FavoritesTask)owner).activity;
                Exception e = (Exception)payload;
                if (AppUtil.handleAuthError(activity_22, e)) {
                    return;
                }
                AppUtil.showToast(((FavoritesTask)owner).activity, e.getMessage() == null ? "操作失败" : e.getMessage());
                return;
            }
            case 26: {
                // A second `PostActionTask2` failure path with its own fallback text.
                FavoritesActivity activity_23 = ((PostActionTask2)owner).activity;
                Exception e = (Exception)payload;
                if (AppUtil.handleAuthError(activity_23, e)) {
                    return;
                }
                AppUtil.showToast(((PostActionTask2)owner).activity, e.getMessage() == null ? "操作失败，请稍后再试" : e.getMessage());
                return;
            }
            case 27: {
                showLoadError();
                return;
            }
            case 28: {
                // Failure path of the default branch. `owner.owner` is the feedback screen.
                FeedbackActivity feedbackActivity = (FeedbackActivity)((MainThreadTask)owner).owner;
                Exception e = (Exception)payload;
                if (!AppUtil.handleAuthError(feedbackActivity, e)) {
                    AppUtil.showToast(feedbackActivity, e.getMessage() == null ? "图片上传失败" : e.getMessage());
                }
                return;
            }
            default: {
                // Background feedback image upload: decode and compress the `Uri`, upload it as
                // "feedback.jpg", and record the URL in the screen's list.
                FeedbackActivity activity_25 = (FeedbackActivity)owner;
                Handler handler_5 = activity_25.mainHandler;
                ArrayList<String> items_2 = activity_25.items;
                try {
                    ImageData imagePayload_2 = AppUtil.decodeUriCompressed(activity_25, (Uri)payload, 1600, 85, 60, 409600);
                    if (imagePayload_2 == null) {
                        throw new Exception("图片读取失败");
                    }
                    String uploadedUrl = ApiClient.getInstance(activity_25).uploadImage(imagePayload_2.data, "feedback.jpg");
                    // The URL is added only when it is non-empty and the list holds fewer than
                    // three entries. A fourth upload is dropped, but the success runnable still
                    // runs.
                    if (uploadedUrl != null && uploadedUrl.length() > 0 && items_2.size() < 3) {
                        items_2.add(uploadedUrl);
                    }
                    handler_5.post(new SimpleTaskRunnable(this, 0));
                    return;
                }
                catch (Exception e) {
                    // Any failure, including a null decode, goes to kind 28 with this task as
                    // `owner`.
                    handler_5.post(new MainThreadTask(this, e, 28));
                    return;
                }
            }
        }
    }
}
