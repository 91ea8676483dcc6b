/*
 * Runs one of many small UI or network jobs, chosen by an integer tag, so that one Runnable class
 * can be posted to a Handler for the feedback, marketplace, group chat, help board, history and
 * login screens. The network cases (10, 13, 15, 18, 21 and the default branch) call ApiClient or
 * upload images. Each then posts a new MainThreadTask2 with this instance as target and the
 * response or exception as payload, and the follow-up case reaches the activity through
 * target.target. The remaining cases take results from other task types, rebuild views, reset
 * loading flags and show toasts. The payload and target types are fixed per tag, and a mismatched
 * pair fails at the cast in that tag's branch.
 */
package com.almevan.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import strings.StringUtil;

/**
 * Immutable carrier of tag, target and payload. run() reads both objects only through the casts in
 * the tag's branch, so every creator must pair the tag with the types that branch expects.
 */
public final class MainThreadTask2 implements Runnable {
    /**
     * Selects the branch in run(). Any value outside 0 to 28, negatives included, falls to the
     * default branch, which sends a login verification code.
     */
    public final int tag;
    /**
     * Holds the tag-specific input: a JSONObject or JSONArray response, an Exception, a File, a
     * Uri, an int[] count, or a String message or phone number. In case 17 a null payload means
     * success.
     */
    public final Object payload;
    /**
     * Holds the tag-specific context: an activity, a view group, or another task whose own fields
     * lead to the activity.
     */
    public final Object target;

    /**
     * The argument order is target, payload, tag, which differs from the field order. Every
     * chained post in run() relies on this order when it passes this, a result and the follow-up
     * tag.
     */
    public MainThreadTask2(Object target, Object payload, int tag) {
        this.tag = tag;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Copies the fields into locals and dispatches once on tag. Every branch returns, so no case
     * falls through into the next one.
     */
    @Override
    public final void run() {
        int tag = this.tag;
        // Shared fallback text for group and help-detail send failures, used in cases 11 and 20.
        final String sendError = "发送失败";
        // Fallback toast text for an image upload exception that carries no message, used by cases
        // 12 and 14.
        String imageSendError = "图片发送失败";
        Object payload = this.payload;
        Object target = this.target;
        switch (tag) {
            case 0:
                // Case 0 lets AppUtil.handleAuthError react to an exception from the feedback
                // screen. Nothing else is done, whatever the call returns.
                if (!AppUtil.handleAuthError((FeedbackActivity) ((BackgroundTask) target).owner, (Exception) payload)) {
                }
                return;
            case 1: {
                FeedbackDetailActivity activity1 = (FeedbackDetailActivity) ((TaskRunnable) target).target;
                // optJSONObject returns null when the key is missing or does not hold an object,
                // and that leads to the failure card below.
                JSONObject response = ((JSONObject) payload).optJSONObject("feedback");
                // Views are cleared first so that a reload replaces the content instead of
                // appending to it. A missing "feedback" object still clears the layout and then
                // shows only the failure card.
                activity1.contentLayout.removeAllViews();
                if (response == null) {
                    activity1.contentLayout.addView(activity1.createCard("反馈读取失败", "检查网络后再试一次。"));
                    return;
                }
                // The feedback counts as replied only when status is "replied" and the reply has
                // non-blank text. A replied status with an empty reply falls back to the waiting
                // text and the not-replied badge.
                boolean replied = "replied".equals(response.optString("status"))
                        && response.optString("reply").trim().length() > 0;
                LinearLayout feedbackCard = AppUtil.createVerticalLayout(activity1);
                feedbackCard.setBackground(AppUtil.roundedDrawable(activity1, -1, 14));
                AppUtil.setPaddingDp(feedbackCard, activity1, 20, 18, 20, 20);

                LinearLayout status = AppUtil.createHorizontalLayout(activity1);
                status.setGravity(Gravity.CENTER_VERTICAL);

                TextView tag1 = AppUtil.createTextView(activity1,
                    replied ? "已回复" : "待回复",
                    10.0F, -1, true);
                tag1.setBackground(AppUtil.roundedDrawable(activity1,
                    replied ? -14836107 : -15751190, 5));
                tag1.setPadding(AppUtil.dp(activity1, 7),
                    AppUtil.dp(activity1, 3),
                    AppUtil.dp(activity1, 7),
                    AppUtil.dp(activity1, 3));
                status.addView(tag1);

                // This zero-width view has weight 1, so it absorbs the free space and pushes the
                // time text to the right edge of the status row.
                View spacer = new View(activity1);
                status.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1.0F));
                status.addView(AppUtil.createTextView(activity1, response.optString("time_text", ""), 10.5F, -7697767, false));
                feedbackCard.addView(status);

                TextView t1 = AppUtil.createTextView(activity1, "我的反馈", 14.0F, -12237477, true);
                t1.setPadding(0, AppUtil.dp(activity1, 14), 0, AppUtil.dp(activity1, 8));
                feedbackCard.addView(t1);

                TextView contentV = AppUtil.createTextView(activity1, response.optString("content", ""), 14.0F, -12237477, false);
                contentV.setLineSpacing(AppUtil.dp(activity1, 5), 1.0F);
                feedbackCard.addView(contentV);

                // The contact line appears only when the field is non-empty.
                String contact = response.optString("contact", "");
                if (contact.length() > 0) {
                    TextView t2 = AppUtil.createTextView(activity1, "联系方式：".concat(contact), 12.0F, -7697767, false);
                    t2.setPadding(0, AppUtil.dp(activity1, 10), 0, 0);
                    feedbackCard.addView(t2);
                }

                // A missing images array gives a count of zero, so no photo row is added at all.
                JSONArray images = response.optJSONArray("images");
                int thumbCount;
                if (images == null) {
                    thumbCount = 0;
                } else {
                    thumbCount = images.length();
                }

                if (thumbCount > 0) {
                    LinearLayout photos = AppUtil.createHorizontalLayout(activity1);
                    photos.setPadding(0, AppUtil.dp(activity1, 12), 0, 0);

                    // The limit of four applies to array positions, not to shown images. Empty
                    // paths are skipped but still use up a slot, and entries at position 4 and
                    // later are never shown.
                    for (int i = 0; i < thumbCount && i < 4; ++i) {
                        String path = images.optString(i, "");
                        if (path.length() != 0) {
                            ImageView photo = new ImageView(activity1);
                            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            photo.setBackground(AppUtil.roundedDrawable(activity1, -854021, 10));
                            // Each thumbnail is loaded asynchronously through the shared
                            // ImageLoader, with the same placeholder colour as its background.
                            ImageLoader.getInstance().display(photo, AppUtil.resolveUrl(path), -854021, 720, false, 180);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(AppUtil.dp(activity1, 62), AppUtil.dp(activity1, 62));
                            lp.rightMargin = AppUtil.dp(activity1, 8);
                            photos.addView(photo, lp);
                        }
                    }

                    feedbackCard.addView(photos);
                }

                activity1.contentLayout.addView(feedbackCard);

                // Reply card
                LinearLayout replyCard = AppUtil.createVerticalLayout(activity1);
                replyCard.setBackground(AppUtil.roundedDrawable(activity1, -1, 14));
                AppUtil.setPaddingDp(replyCard, activity1, 20, 18, 20, 20);
                TextView tr = AppUtil.createTextView(activity1, "客服回复", 14.0F, -12237477, true);
                tr.setPadding(0, AppUtil.dp(activity1, 14), 0, AppUtil.dp(activity1, 8));
                replyCard.addView(tr);

                // The replied flag decides between the reply text and the waiting notice. The
                // reply card itself is always added.
                if (replied) {
                    TextView replyV = AppUtil.createTextView(activity1, response.optString("reply", ""), 14.0F, -12237477, false);
                    replyV.setLineSpacing(AppUtil.dp(activity1, 5), 1.0F);
                    replyCard.addView(replyV);

                    String rts = response.optString("replied_at", "");
                    if (rts.length() > 0) {
                        // The reply time is cut to its first 16 characters. A shorter string, for
                        // example one of 10 characters, is shown whole.
                        TextView rt = AppUtil.createTextView(activity1, rts.length() >= 16 ? rts.substring(0, 16) : rts, 11.5F, -7697767, false);
                        rt.setPadding(0, AppUtil.dp(activity1, 10), 0, 0);
                        replyCard.addView(rt);
                    }
                } else {
                    TextView waiting = AppUtil.createTextView(activity1, "客服会尽快处理你的反馈，回复之后会在这里显示，并推一条系统消息给你。", 13.0F, -10592656, false);
                    waiting.setLineSpacing(AppUtil.dp(activity1, 4), 1.0F);
                    replyCard.addView(waiting);
                }

                LinearLayout.LayoutParams replyCardParams = new LinearLayout.LayoutParams(-1, -2);
                replyCardParams.topMargin = AppUtil.dp(activity1, 12);
                activity1.contentLayout.addView(replyCard, replyCardParams);

                // 关闭按钮
                View closeBtn = AppUtil.createPrimaryButton(activity1, "我知道了");
                // The close button's listener receives the activity and mode 1.
                closeBtn.setOnClickListener(new FeedbackDetailCloseListener(activity1, 1));
                LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(-1, -2);
                closeParams.topMargin = AppUtil.dp(activity1, 18);
                activity1.contentLayout.addView(closeBtn, closeParams);
                return;
            }
            // Case 2 replaces the feedback detail content with a failure card. An exception
            // without a message gets the same check-network hint that case 1 uses.
            case 2: {
                TaskRunnable tr = (TaskRunnable) target;
                ((FeedbackDetailActivity) tr.target).contentLayout.removeAllViews();
                FeedbackDetailActivity activity2 = (FeedbackDetailActivity) tr.target;
                ViewGroup group = activity2.contentLayout;
                Throwable error1 = (Exception) payload;
                String msg1;
                if (error1.getMessage() == null) {
                    msg1 = "检查网络后再试一次。";
                } else {
                    msg1 = error1.getMessage();
                }

                group.addView(activity2.createCard("反馈读取失败", msg1));
                return;
            }
            // Case 3 lays out the marketplace list response as a two-column waterfall of item
            // cards. If the list is empty, it shows a hint whose wording depends on the activity's
            // current filter.
            case 3: {
                FreeActivity activity3 = (FreeActivity) ((TaskRunnable) target).target;
                JSONObject data = (JSONObject) payload;
                JSONArray list = data.optJSONArray("list");
                // The items list is cleared and refilled only in the non-empty branch below.
                ArrayList itemsList = activity3.items;
                activity3.listLayout.removeAllViews();

                int count = 0;
                if (list != null) {
                    count = list.length();
                }

                if (count == 0) {
                    String emptyText = "本小区还没有在卖的商品\n免费送的物品请切到「免费送」查看";
                    // Only the "free" filter changes the wording; any other filter value gets the
                    // default hint.
                    if ("free".equals(activity3.filter)) {
                        emptyText = "本小区还没有免费送出的物品\n发布商品时选「免费送」，就会出现在这里";
                    }

                    View emptyView = activity3.createHintView(emptyText);
                    activity3.listLayout.addView(emptyView);
                } else {
                    // One row holds two equal-weight columns with a 4dp margin on each side of the
                    // split, giving an 8dp gap.
                    LinearLayout row = AppUtil.createHorizontalLayout(activity3);
                    row.setGravity(Gravity.TOP);
                    row.setPadding(AppUtil.dp(activity3, 11), AppUtil.dp(activity3, 2), AppUtil.dp(activity3, 11), 0);

                    LinearLayout leftColumn = AppUtil.createVerticalLayout(activity3);
                    LinearLayout rightColumn = AppUtil.createVerticalLayout(activity3);

                    LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                    leftParams.rightMargin = AppUtil.dp(activity3, 4);
                    LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                    rightParams.leftMargin = AppUtil.dp(activity3, 4);

                    row.addView(leftColumn, leftParams);
                    row.addView(rightColumn, rightParams);
                    activity3.listLayout.addView(row);

                    // compute card heights
                    int cardHeight = (activity3.getResources().getConfiguration().screenHeightDp - 210) / 2;
                    // The base image height comes from the screen height in dp. For example, 800dp
                    // gives (800 - 210) / 2 = 295, and 295 - 66 = 229, which lies inside the clamp
                    // of 150 to 260. A 600dp screen gives 195 - 66 = 129, which is raised to 150.
                    int imageHeight = Math.max(150, Math.min(260, cardHeight - 66));
                    // Six fixed offsets from the base height are chosen by index modulo 6, so
                    // neighbouring cards differ in height and the columns stagger. With a base of
                    // 229 the sequence is 249, 219, 234, 259, 224, 239, and then it repeats.
                    int cardHeights[] = new int[]{imageHeight + 20, imageHeight - 10, imageHeight + 5, imageHeight + 30, imageHeight - 5, imageHeight + 10};

                    itemsList.clear();
                    int leftH = 0;
                    int rightH = 0;

                    // index counts raw array positions. A null entry builds no card but still
                    // advances the height cycle and the colour index.
                    for (int index = 0; index < count; ++index) {
                        JSONObject item = list.optJSONObject(index);
                        if (item != null) {
                            itemsList.add(item);
                            // cardH is in dp and is converted with AppUtil.dp only when the image
                            // frame is sized below.
                            int cardH = cardHeights[index % 6];
                            // Column balance uses this estimate rather than measured heights,
                            // because cards are not yet laid out when they are placed. Each card
                            // goes to the column with the smaller running total, and ties go left:
                            // the first card goes left (0 <= 0), the second goes right, and the
                            // third goes to whichever total is smaller.
                            int estimatedH = AppUtil.dp(activity3, 66) + cardH;

                            // Card container
                            LinearLayout card = AppUtil.createVerticalLayout(activity3);
                            card.setBackground(AppUtil.roundedDrawable(activity3, -1, 22));
                            // Clipping to the rounded background keeps the image corners inside
                            // the card's rounded shape.
                            card.setClipToOutline(true);
                            card.setClickable(true);
                            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
                            cardLp.bottomMargin = AppUtil.dp(activity3, 10);
                            card.setLayoutParams(cardLp);

                            // Image area
                            FrameLayout imageFrame = new FrameLayout(activity3);
                            // The transition name is keyed by the item id, which ties this frame
                            // to that item for shared-element transitions. An item without an id
                            // gets the key for 0.
                            imageFrame.setTransitionName(AppUtil.postImageKey(item.optInt("id", 0)));
                            int[] cardColors = AppUtil.avatarColors(index);
                            imageFrame.setBackground(AppUtil.createGradientBackground(activity3, cardColors[0], cardColors[1], 0));
                            card.addView(imageFrame, new LinearLayout.LayoutParams(-1, AppUtil.dp(activity3, cardH)));

                            // Thumbnail sources are tried in order: thumb_webp, then thumb, then
                            // the first entry of images when that field holds JSON array text.
                            String thumbUrl = item.optString("thumb_webp", "");
                            if (thumbUrl.length() <= 0) {
                                thumbUrl = item.optString("thumb", "");
                            }
                            if (thumbUrl.length() <= 0) {
                                // try parse images JSON
                                String imagesStr = item.optString("images", "");
                                if (imagesStr.length() != 0) {
                                    // Malformed images text is caught and treated as no thumbnail.
                                    // The emoji placeholder is shown instead, and the rest of the
                                    // list still builds.
                                    try {
                                        JSONArray imgArr = new JSONArray(imagesStr);
                                        thumbUrl = imgArr.length() > 0 ? imgArr.optString(0, "") : "";
                                    } catch (Exception e) {
                                        thumbUrl = "";
                                    }
                                }
                            }

                            if (thumbUrl.length() > 0) {
                                ImageView thumb = new ImageView(activity3);
                                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imageFrame.addView(thumb, new FrameLayout.LayoutParams(-1, -1));
                                ImageLoader.getInstance().display(thumb, AppUtil.resolveUrl(thumbUrl), -854021, 720, false, 180);
                            } else {
                                // emoji placeholder
                                String emoji = AppUtil.categoryEmoji(item.optString("category", ""), item.optString("type", ""));
                                TextView emojiView = AppUtil.createTextView(activity3, emoji, 30.0F, -12237477, false);
                                emojiView.setGravity(Gravity.CENTER);
                                imageFrame.addView(emojiView, new FrameLayout.LayoutParams(-1, -1));
                            }

                            // Price tag
                            boolean isFree = "free".equals(item.optString("type"));
                            // Free items get a smaller badge with different text and background
                            // colours. ProductTextFormatter decides the price text for both kinds.
                            TextView priceTag = AppUtil.createTextView(activity3, ProductTextFormatter.formatPrice(item), isFree ? 11.0F : 13.0F, isFree ? -1 : -2534097, true);
                            priceTag.setBackground(AppUtil.roundedDrawable(activity3, isFree ? -15751190 : -1, 8));
                            priceTag.setPadding(AppUtil.dp(activity3, 7), AppUtil.dp(activity3, 3), AppUtil.dp(activity3, 7), AppUtil.dp(activity3, 3));
                            FrameLayout.LayoutParams priceLp = new FrameLayout.LayoutParams(-2, -2);
                            priceLp.leftMargin = AppUtil.dp(activity3, 8);
                            priceLp.bottomMargin = AppUtil.dp(activity3, 10);
                            priceLp.gravity = Gravity.BOTTOM | Gravity.START;
                            imageFrame.addView(priceTag, priceLp);

                            // Body
                            LinearLayout body = AppUtil.createVerticalLayout(activity3);
                            body.setPadding(AppUtil.dp(activity3, 10), AppUtil.dp(activity3, 5), AppUtil.dp(activity3, 10), AppUtil.dp(activity3, 6));

                            TextView titleView = AppUtil.createTextView(activity3, item.optString("title", ""), 12.5F, -12237477, true);
                            titleView.setSingleLine(true);
                            titleView.setEllipsize(TextUtils.TruncateAt.END);
                            body.addView(titleView);

                            // The community line is formatted from the name, community id,
                            // coordinates and item id. Missing coordinates default to 0.0 and
                            // missing ids default to 0.
                            String comText = AppUtil.formatCommunityLine(activity3, item.optString("community", ""),
                                item.optInt("community_id", 0),
                                item.optDouble("community_lat", 0.0),
                                item.optDouble("community_lng", 0.0),
                                item.optInt("id", 0));
                            TextView comView = AppUtil.createTextView(activity3, comText, 9.5F, -7697767, false);
                            comView.setSingleLine(true);
                            comView.setEllipsize(TextUtils.TruncateAt.END);
                            LinearLayout.LayoutParams comLp = new LinearLayout.LayoutParams(-1, -2);
                            comLp.topMargin = AppUtil.dp(activity3, 2);
                            body.addView(comView, comLp);

                            // The body is added after the image frame so it sits below it. The
                            // click listener set next receives the item JSON, the image frame and
                            // mode 2.
                            card.addView(body);

                            // Click listener
                            card.setOnClickListener(new ActionClickListener(activity3, item, imageFrame, 2));

                            // Waterfall: add to shorter column
                            if (leftH <= rightH) {
                                leftColumn.addView(card);
                                leftH += estimatedH;
                            } else {
                                rightColumn.addView(card);
                                rightH += estimatedH;
                            }
                        }
                    }
                }
                return;
            }
            // Case 4 runs the staggered entrance animation over a container's direct children,
            // once per container. It is created by the two-argument constructor, which fixes the
            // tag at 4.
            case 4: {
                ViewGroup container = (ViewGroup) target;
                // A null payload or a null container skips the animation entirely.
                if (payload != null && container != null) {
                    // Containers already recorded in ViewAnimations.staggerShown are skipped, so
                    // repeated posts do not replay the animation.
                    if (!ViewAnimations.staggerShown.containsKey(container)) {
                        int childCount = container.getChildCount();
                        for (int i = 0; i < childCount; ++i) {
                            View child = container.getChildAt(i);
                            // Text inputs, scroll views, list views and grid views are left
                            // unanimated. Skipped children still advance i, so the index passed on
                            // is always the child's position in the container.
                            if (child != null && !(child instanceof EditText)
                                && !(child instanceof ScrollView) && !(child instanceof HorizontalScrollView)
                                && !(child instanceof ListView) && !(child instanceof GridView)) {
                                ViewAnimations.animateStaggeredIn(payload, child, i);
                            }
                        }
                    }
                }
                return;
            }
            // Case 5 rebuilds the group chat from a successful load. It sets the title from the
            // community, updates the typing indicator and adds message rows, or an empty-state
            // card when there are no messages.
            case 5: {
                GroupChatTask groupTask = (GroupChatTask) target;
                GroupActivity activity = groupTask.activity;
                // Clearing loadingMessages and pollCount ends any retry sequence started by case
                // 6, so the next failure gets a fresh two retries.
                activity.loadingMessages = false;
                activity.pollCount = 0;
                JSONObject data2 = (JSONObject) payload;
                HashSet seenIds = activity.seenIds;
                activity.messageContainer.removeAllViews();

                JSONObject community = data2.optJSONObject("community");
                if (community != null) {
                    // The community id is stored in pendingCount. A response without a community
                    // leaves both that field and the title unchanged.
                    activity.pendingCount = community.optInt("id", 0);
                    String communityName = community.optString("name", "");
                    if (!TextUtils.isEmpty(communityName)) {
                        activity.titleView.setText(communityName + "群聊");
                    }
                }

                // Typing names are applied before the messages are rebuilt, on both the empty and
                // the non-empty path.
                activity.updateTypingIndicator(data2.optJSONArray("typing_names"));
                JSONArray messages = data2.optJSONArray("list");

                if (messages != null && messages.length() != 0) {
                    // seenIds is rebuilt from this page only when the page has messages. Ids of
                    // zero or below are not recorded, but their rows are still rendered.
                    seenIds.clear();
                    for (int i = 0; i < messages.length(); ++i) {
                        JSONObject msg = messages.optJSONObject(i);
                        if (msg != null) {
                            int msgId = msg.optInt("id", 0);
                            if (msgId > 0) {
                                seenIds.add(Integer.valueOf(msgId));
                            }
                            // Each row is built from both its position and its message JSON.
                            View row = activity.buildMessageRow(i, msg);
                            activity.messageContainer.addView(row);
                        }
                    }

                    TextView typingView = activity.typingView;
                    if (typingView != null) {
                        // removeAllViews above detached the typing view, so it is added again
                        // after the last row to stay at the bottom.
                        activity.messageContainer.addView(typingView, new LinearLayout.LayoutParams(-1, -2));
                    }
                    // Both branches end with the same three calls in the same order, so report
                    // items, the typing view and the layout listener are re-attached after every
                    // rebuild.
                    activity.addReportItems();
                    activity.attachTypingView();
                    activity.setupLayoutListener();
                } else {
                    int members = 0;
                    if (community != null) {
                        members = community.optInt("members", 0);
                    }

                    // The member-count prefix appears only when the count is positive. With 12
                    // members the subtitle starts with "12 位邻居在群里，"; with none it is just the
                    // greeting line.
                    String subtitle = StringUtil.concat(new StringBuilder(), (members > 0) ? (members + " 位邻居在群里，") : "", "打个招呼，让邻居认识你");
                    View card = activity.buildMessageCard("群里还没有人说话", subtitle, false, null);
                    activity.messageContainer.addView(card);

                    TextView typingView = activity.typingView;
                    if (typingView != null) {
                        activity.messageContainer.addView(typingView, new LinearLayout.LayoutParams(-1, -2));
                    }

                    activity.addReportItems();
                    activity.attachTypingView();
                    activity.setupLayoutListener();
                }
                return;
            }
            // Case 6 handles a failed group chat load. After auth handling, network errors get up
            // to two delayed retries, and any other error shows an error card with a retry action.
            case 6: {
                GroupChatTask loadTask = (GroupChatTask) target;
                GroupActivity activity2 = loadTask.activity;
                activity2.loadingMessages = false;
                Throwable loadError = (Exception) payload;
                // When handleAuthError returns true, it has dealt with the error and nothing more
                // is shown here.
                if (!AppUtil.handleAuthError(activity2, loadError)) {
                    // pollCount limits the retries: values 0 and 1 retry, and the third
                    // consecutive network failure shows the card instead. Only case 5 resets the
                    // count.
                    if (AppUtil.isNetworkError(loadError) && activity2.pollCount < 2) {
                        activity2.pollCount++;
                        activity2.messageContainer.removeAllViews();
                        TextView retryHint = AppUtil.createTextView(activity2, "正在重试…", 13.5F, -7697767, false);
                        retryHint.setGravity(Gravity.CENTER);
                        retryHint.setPadding(0, AppUtil.dp(activity2, 30), 0, AppUtil.dp(activity2, 30));
                        activity2.messageContainer.addView(retryHint);
                        // The delay grows with each attempt: 600 ms after the first failure and
                        // 1200 ms after the second, because pollCount is incremented before the
                        // multiplication.
                        activity2.mainHandler.postDelayed(new TaskRunnable(7, this), activity2.pollCount * 600L);
                        return;
                    }

                    activity2.messageContainer.removeAllViews();
                    // A missing message falls back to a try-later text. The card's action is a
                    // MultiClickListener in mode 2 that holds this task.
                    View errorCard = activity2.buildMessageCard("群聊加载失败",
                        loadError.getMessage() == null ? "稍后再试" : loadError.getMessage(),
                        true,
                        new MultiClickListener(2, this));
                    activity2.messageContainer.addView(errorCard);
                }
                return;
            }
            // Case 7 only refreshes the typing indicator from typing_names, reaching the
            // GroupChatTask through the TaskRunnable's target.
            case 7: {
                GroupChatTask typingTask = (GroupChatTask) ((TaskRunnable) target).target;
                GroupActivity activity3 = typingTask.activity;
                JSONObject data3 = (JSONObject) payload;
                JSONArray typingNames = data3.optJSONArray("typing_names");
                activity3.updateTypingIndicator(typingNames);
                return;
            }
            // Case 8 is the success follow-up of case 10. Its target is that case-10 task, whose
            // target is the group activity, and the server's "message", when present, replaces the
            // default toast text.
            case 8: {
                MainThreadTask2 sendTask = (MainThreadTask2) target;
                GroupActivity activity4 = (GroupActivity) sendTask.target;
                JSONObject result = (JSONObject) payload;
                String resultMsg = "已提交，管理员会尽快处理";
                resultMsg = result.optString("message", resultMsg);
                AppUtil.showToast(activity4, resultMsg);
                return;
            }
            // Case 9 is the failure follow-up of case 10. Unless auth handling takes over, it
            // toasts the exception message or a generic submit-failed text.
            case 9: {
                MainThreadTask2 errorTask = (MainThreadTask2) target;
                GroupActivity activity5 = (GroupActivity) errorTask.target;
                Throwable submitError = (Exception) payload;
                if (!AppUtil.handleAuthError(activity5, submitError)) {
                    String errorText = "提交失败";
                    if (submitError.getMessage() != null) {
                        errorText = submitError.getMessage();
                    }
                    AppUtil.showToast((GroupActivity) errorTask.target, errorText);
                }
                return;
            }
            // Case 10 does network work and must run off the main thread. It posts the group
            // report with the payload as the reason and hands the outcome to case 8 or case 9
            // through the activity's main handler.
            case 10: {
                GroupActivity reportActivity = (GroupActivity) target;
                Handler reportHandler = reportActivity.mainHandler;
                try {
                    JSONObject body = new JSONObject();
                    body.put("reason", payload);
                    // post returns the parsed response directly, so any exception it throws lands
                    // in the catch and is routed to case 9.
                    JSONObject success = ApiClient.getInstance(reportActivity).post("/api/group/report", body);
                    // Passing this as the target lets cases 8 and 9 reach the activity through
                    // this task's target field.
                    reportHandler.post(new MainThreadTask2(this, success, 8));
                } catch (Exception e) {
                    reportHandler.post(new MainThreadTask2(this, e, 9));
                }
                return;
            }
            // Case 11 handles a failed group message send. It resets the sending state first so
            // the user can try again, then shows the error in one of three ways.
            case 11: {
                BackgroundTask sendTask2 = (BackgroundTask) target;
                // The BackgroundTask carries the sent content in first and the message type in
                // second.
                final String content = (String) sendTask2.first;
                final GroupActivity groupActivity = (GroupActivity) sendTask2.owner;
                groupActivity.sending = false;
                groupActivity.sendButton.setEnabled(true);
                final Throwable err = (Exception) payload;
                if (!AppUtil.handleAuthError(groupActivity, err)) {
                    // A non-API exception gets an empty code, so only the message check below can
                    // mark it as throttled.
                    String errorCode = (err instanceof ApiException) ? ((ApiException) err).errorCode : "";
                    String errMsg = err.getMessage() == null ? "" : err.getMessage();
                    String displayMsg = errMsg;
                    String throttleMsg = "发得太快了，慢一点";
                    // A send counts as throttled when either rate-limit code is present or the
                    // message contains "太快", and then the fixed throttle text is shown. Otherwise
                    // an empty message falls back to the generic send-failure text.
                    if ("RATE_LIMITED".equals(errorCode) || "TOO_MANY_REQUESTS".equals(errorCode) || errMsg.contains("太快")) {
                        displayMsg = throttleMsg;
                    } else if (errMsg.length() == 0) {
                        displayMsg = sendError;
                    }

                    // Blocked content is discarded: the input is cleared, and the content is kept
                    // only as a report entry with the block description.
                    if (AppUtil.isContentBlocked(err)) {
                        SubmitMorphButton morphBefore = groupActivity.pendingPost;
                        if (morphBefore != null) {
                            morphBefore.showMessage(displayMsg);
                            // pendingPost is cleared after it shows the message, so a later result
                            // cannot update the same button again.
                            groupActivity.pendingPost = null;
                        }
                        if (groupActivity.inputEdit != null) {
                            groupActivity.inputEdit.setText("");
                        }

                        AppUtil.hideKeyboard(groupActivity, groupActivity.inputEdit);
                        groupActivity.reportItems.add(new String[]{content, AppUtil.describePostBlock(err)});
                        groupActivity.addReportItems();
                    } else if (AppUtil.isNetworkError(err)) {
                        SubmitMorphButton morphBefore2 = groupActivity.pendingPost;
                        if (morphBefore2 != null) {
                            morphBefore2.showMessage(sendError);
                            groupActivity.pendingPost = null;
                        }

                        AppUtil.hideKeyboard(groupActivity, groupActivity.inputEdit);
                        groupActivity.reportItems.add(new String[]{content, "发送失败，点击重试"});
                        groupActivity.addReportItems();
                        groupActivity.setupLayoutListener();
                    } else {
                        String type = (String) sendTask2.second;
                        // For other failures the text is put back into the input, but only for
                        // text messages and only when the user has not typed anything new, so
                        // fresh input is never overwritten. The cursor is then moved to the end.
                        if ("text".equals(type) && groupActivity.inputEdit != null && groupActivity.inputEdit.getText().toString().trim().length() == 0) {
                            groupActivity.inputEdit.setText(content);
                            groupActivity.inputEdit.setSelection(groupActivity.inputEdit.getText().length());
                        }

                        SubmitMorphButton morph = groupActivity.pendingPost;
                        if (morph != null) {
                            morph.showMessage(displayMsg);
                            groupActivity.pendingPost = null;
                        }

                        // These failures show displayMsg both on the pending button and as a
                        // toast.
                        AppUtil.showToast(groupActivity, displayMsg);
                    }
                }
                return;
            }
            // Case 12 is the failure follow-up of case 13 (camera photo). Unless auth handling
            // takes over, it toasts the message or the image-send fallback.
            case 12: {
                MainThreadTask2 imgTask = (MainThreadTask2) target;
                GroupActivity imgActivity = (GroupActivity) imgTask.target;
                Throwable imgError = (Exception) payload;
                if (!AppUtil.handleAuthError(imgActivity, imgError)) {
                    String imgMsg = imgError.getMessage() != null ? imgError.getMessage() : imageSendError;
                    AppUtil.showToast((GroupActivity) imgTask.target, imgMsg);
                }
                return;
            }
            // Case 13 decodes a file and uploads over the network, so it must run off the main
            // thread. It decodes the camera file, watermarks it, compresses it, uploads it and
            // sends it as an image message; any failure is passed to case 12.
            case 13: {
                File photoFile = (File) payload;
                GroupActivity photoActivity = (GroupActivity) target;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode only reads the image dimensions into options, without
                    // allocating pixels, so the sample size can be chosen before the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);

                    int sampleSize = 1;
                    // The sample size doubles while both halved dimensions stay at or above 2000.
                    // For 6000x4000 the result is 2: at size 2 the halves are 3000 and 2000 and
                    // pass, but at size 4 the width is 1500 and fails, so the bitmap decodes at
                    // 3000x2000. A file whose bounds could not be read keeps size 1.
                    while (options.outWidth / (sampleSize * 2) >= 2000 && options.outHeight / (sampleSize * 2) >= 2000) {
                        sampleSize *= 2;
                    }

                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inSampleSize = sampleSize;
                    Bitmap decoded = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), decodeOptions);
                    // decodeFile returns null for an unreadable image. Turning that into an
                    // exception routes it to case 12.
                    if (decoded == null) {
                        throw new Exception("照片读取失败");
                    }

                    String userName = "邻居";
                    // Failures in the nickname lookup are ignored, so a missing or invalid user
                    // JSON keeps the default name.
                    try {
                        JSONObject userJson = new JSONObject(AppUtil.getUserJson(photoActivity));
                        String nickname = userJson.optString("nickname", "");
                        if (nickname.length() > 0) {
                            userName = nickname;
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                    // The watermark time is the current local time, formatted to the minute with
                    // the CHINA locale.
                    String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
                    Bitmap watermarked = AppUtil.drawWatermark(decoded, userName, AppUtil.getLocationText(photoActivity), timestamp);
                    // compressBitmap may return null, and that case is reported as a compression
                    // failure.
                    ImageData uploadData = AppUtil.compressBitmap(watermarked, 1600, 85, 60, 409600);
                    if (uploadData == null) {
                        throw new Exception("照片压缩失败");
                    }

                    // uploadImageBytes returns the image URL, which is then sent as the message
                    // body.
                    String imageUrl = AppUtil.uploadImageBytes(photoActivity, uploadData.data);
                    try {
                        // The temporary file is deleted only after a successful upload. Any
                        // earlier exception jumps to the catch and leaves the file in place.
                        photoFile.delete();
                    } catch (Exception ex) {
                        // ignore
                    }

                    // sendMessage is called from this same background thread with the uploaded URL
                    // and the type "image".
                    photoActivity.sendMessage(imageUrl, "image");
                } catch (Exception e) {
                    photoActivity.mainHandler.post(new MainThreadTask2(this, e, 12));
                }
                return;
            }
            // Case 14 is the failure follow-up of case 15 (gallery image) and handles the error
            // the same way case 12 does.
            case 14: {
                MainThreadTask2 galleryTask = (MainThreadTask2) target;
                GroupActivity galleryActivity = (GroupActivity) galleryTask.target;
                Throwable galleryError = (Exception) payload;
                if (!AppUtil.handleAuthError(galleryActivity, galleryError)) {
                    String galleryMsg = galleryError.getMessage() != null ? galleryError.getMessage() : imageSendError;
                    AppUtil.showToast((GroupActivity) galleryTask.target, galleryMsg);
                }
                return;
            }
            // Case 15 must run off the main thread. It reads the picked Uri, compresses it with
            // the same parameters as case 13 but without a watermark, uploads it and sends it;
            // failures go to case 14.
            case 15: {
                GroupActivity uploadActivity = (GroupActivity) target;
                try {
                    ImageData localData = AppUtil.decodeUriCompressed(uploadActivity, (Uri) payload, 1600, 85, 60, 409600);
                    if (localData == null) {
                        throw new Exception("图片读取失败");
                    }

                    String localUrl = AppUtil.uploadImageBytes(uploadActivity, localData.data);

                    uploadActivity.sendMessage(localUrl, "image");
                } catch (Exception e) {
                    uploadActivity.mainHandler.post(new MainThreadTask2(this, e, 14));
                }
                return;
            }
            // Case 16 sets the sale-count label. Only a count of zero gets its own text; negative
            // and positive counts share the browse prompt. A screen without the label ignores the
            // update.
            case 16: {
                TextView boardCountView = ((HelpDataLoader) target).activity.sellCount;
                if (boardCountView != null) {
                    // Only element 0 of the int[] payload is read.
                    int count = ((int[]) payload)[0];
                    if (count < 0) {
                        boardCountView.setText("点进去看看");
                    } else if (count == 0) {
                        boardCountView.setText("还没有人在卖");
                    } else {
                        boardCountView.setText("点进去看看");
                    }
                }
                return;
            }
            // Case 17 is the main-thread follow-up of case 18. A null payload means the board post
            // succeeded, and a non-null one is the error text.
            case 17: {
                MainThreadTask2 boardTask2 = (MainThreadTask2) target;
                DialogShowListener boardListener = (DialogShowListener) ((MultiClickListener) boardTask2.target).target;
                String boardError = (String) payload;
                if (boardError != null) {
                    // On failure the dialog stays open and its positive button
                    // (AlertDialog.BUTTON_POSITIVE, -1) is re-enabled so the user can send again.
                    boardListener.dialog.getButton(-1).setEnabled(true);
                    AppUtil.showToast(boardListener.activity, boardError);
                } else {
                    // On success the dialog is closed, the keyboard is hidden and the help chat is
                    // reloaded. This path casts the listener's activity to HelpActivity.
                    boardListener.dialog.dismiss();
                    AppUtil.hideKeyboard(boardListener.activity, boardListener.input);
                    AppUtil.showToast(boardListener.activity, "已发到小区留言板");
                    HelpActivity helpActivity2 = (HelpActivity) boardListener.activity;
                    helpActivity2.loadChat();
                }
                return;
            }
            // Case 18 runs off the main thread and posts the board message from the payload. It
            // always posts case 17 back exactly once, because the post happens after the try: null
            // on success, or the error text on failure.
            case 18: {
                MultiClickListener contentTask = (MultiClickListener) target;
                DialogShowListener contentListener = (DialogShowListener) contentTask.target;
                String contentError = null;
                try {
                    JSONObject contentBody = new JSONObject();
                    contentBody.put("body", payload);
                    ApiClient.getInstance(contentListener.activity).post("/api/board", contentBody);
                } catch (Exception e) {
                    contentError = e.getMessage() == null ? "发送失败，请重试" : e.getMessage();
                }
                ((HelpActivity) contentListener.activity).mainHandler.post(new MainThreadTask2(this, contentError, 17));
                return;
            }
            // Case 19 toasts a help-detail load failure unless auth handling takes over.
            case 19: {
                TaskRunnable helpTask = (TaskRunnable) target;
                HelpDetailActivity helpActivity3 = (HelpDetailActivity) helpTask.target;
                Throwable helpError = (Exception) payload;
                if (!AppUtil.handleAuthError(helpActivity3, helpError)) {
                    String helpMsg = "加载失败";
                    if (helpError.getMessage() != null) {
                        helpMsg = helpError.getMessage();
                    }
                    AppUtil.showToast((HelpDetailActivity) helpTask.target, helpMsg);
                }
                return;
            }
            // Case 20 is the failure follow-up of submitComment. It clears sending, shows the
            // error on the pending reply button if there is one, then handles blocked content or
            // falls back to a toast.
            case 20: {
                Throwable chatError = (Exception) payload;
                MainThreadTask2 chatTask = (MainThreadTask2) target;
                HelpDetailActivity chatActivity = (HelpDetailActivity) chatTask.target;
                chatActivity.sending = false;
                boolean errorShown = false;
                // A message shown on the reply button counts as the displayed error, so the toast
                // below is skipped whenever a button was pending.
                if (chatActivity.replySender != null) {
                    String msg = "发送失败";
                    if (chatError.getMessage() != null) {
                        msg = chatError.getMessage();
                    }
                    chatActivity.replySender.showMessage(msg);
                    chatActivity.replySender = null;
                    errorShown = true;
                }

                // Auth handling runs after the reply button has been updated, so replySender is
                // cleared even for an auth error.
                if (!AppUtil.handleAuthError(chatActivity, chatError)) {
                    if (AppUtil.isContentBlocked(chatError)) {
                        if (chatActivity.replyInput != null) {
                            chatActivity.replyInput.setText("");
                        }
                        AppUtil.hideKeyboard(chatActivity, chatActivity.replyInput);
                        // The original comment text comes from the submitting task's payload. It
                        // is stored as a help item with the block description before the items are
                        // re-rendered.
                        chatActivity.helpItems.add(new String[]{(String) chatTask.payload, AppUtil.describePostBlock(chatError)});
                        HelpDetailActivity.renderItems(chatActivity);
                    } else if (!errorShown) {
                        String fallback = sendError;
                        if (chatError.getMessage() != null) {
                            fallback = chatError.getMessage();
                        }
                        AppUtil.showToast(chatActivity, fallback);
                    }
                }
                return;
            }
            // Cases 21 to 28 delegate to the private methods below, and each method reads target
            // and payload in its own way.
            case 21:
                submitComment();
                return;
            case 22:
                bindHistoryList();
                return;
            case 23:
                showHistoryError();
                return;
            // Case 24 handles a failed history clear. pendingReload is reset before auth handling,
            // so it is cleared on every path.
            case 24: {
                TaskRunnable clearTask = (TaskRunnable) target;
                HistoryActivity clearActivity = (HistoryActivity) clearTask.target;
                clearActivity.pendingReload = false;
                Throwable clearError = (Exception) payload;
                if (!AppUtil.handleAuthError(clearActivity, clearError)) {
                    String clearMsg = "清空失败，请稍后再试";
                    if (clearError.getMessage() != null) {
                        clearMsg = clearError.getMessage();
                    }
                    AppUtil.showToast((HistoryActivity) clearTask.target, clearMsg);
                }
                return;
            }
            case 25:
                showLoginError();
                return;
            case 26:
                showLoginErrorByCode();
                return;
            case 27:
                onCodeSent();
                return;
            case 28:
                showSendCodeError();
                return;
            // Any tag not listed above sends a login code to the phone number in payload. This is
            // network work and must run off the main thread; the response goes to case 27 and an
            // exception goes to case 28, both with this as target.
            default: {
                LoginActivity loginActivity = (LoginActivity) target;
                String phone = (String) payload;
                Handler handler = loginActivity.mainHandler;
                try {
                    JSONObject body = new JSONObject();
                    body.put("phone", phone);
                    body.put("purpose", "login");
                    // The purpose is fixed to login, and the server response is handed to
                    // onCodeSent through case 27.
                    JSONObject response1 = ApiClient.getInstance(loginActivity).post("/api/auth/send-code", body);
                    handler.post(new MainThreadTask2(this, response1, 27));
                } catch (Exception e) {
                    handler.post(new MainThreadTask2(this, e, 28));
                }
                return;
            }
        }
    }

    /**
     * Posts a comment with the payload as content to the post named by helpId, a network call that
     * must not run on the main thread. Success posts a TaskRunnable with tag 12. Failure posts
     * case 20 with this as target, so case 20 can reach both the activity and the comment text.
     */
    private final void submitComment() {
        HelpDetailActivity helpDetailActivity = (HelpDetailActivity) this.target;
        final Handler handler = helpDetailActivity.handler;
        try {
            JSONObject body = new JSONObject();
            body.put("content", this.payload);
            ApiClient.getInstance(helpDetailActivity).post("/api/posts/" + helpDetailActivity.helpId + "/comments", body);
            handler.post(new TaskRunnable(12, this));
            return;
        } catch (Exception e) {
            handler.post(new MainThreadTask2(this, e, 20));
            return;
        }
    }

    /**
     * Fills the history list from a JSONArray; the target is an ActivityTask whose payload is the
     * HistoryActivity. A null or empty array shows an empty state with a home link, and otherwise
     * each non-null entry becomes one clickable row.
     */
    private final void bindHistoryList() {
        HistoryActivity historyActivity = (HistoryActivity) ((ActivityTask) this.target).payload;
        historyActivity.loading = false;
        JSONArray data = (JSONArray) this.payload;
        historyActivity.listLayout.removeAllViews();
        // The list is cleared and handed to ViewAnimations before either the empty state or the
        // rows are added.
        ViewAnimations.postToGroup(historyActivity, historyActivity.listLayout);
        if (data == null || data.length() == 0) {
            ViewGroup container = historyActivity.listLayout;
            // The home link in the empty state uses the history listener in mode 2.
            HistoryClickListener homeListener = new HistoryClickListener(historyActivity, 2);
            LinearLayout empty = AppUtil.createVerticalLayout(historyActivity);
            empty.setGravity(Gravity.CENTER);
            AppUtil.setPaddingDp(empty, historyActivity, 20, 52, 20, 52);
            TextView dots = AppUtil.createTextView(historyActivity, "· · ·", 30.0F, -7697767, false);
            dots.setGravity(Gravity.CENTER);
            dots.setAlpha(0.35F);
            empty.addView(dots);
            TextView emptyTitle = AppUtil.createTextView(historyActivity, "还没有浏览记录", 14.0F, -7697767, false);
            emptyTitle.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams emptyTitleLp = new LinearLayout.LayoutParams(-2, -2);
            emptyTitleLp.topMargin = AppUtil.dp(historyActivity, 8);
            empty.addView(emptyTitle, emptyTitleLp);
            TextView emptyHint = AppUtil.createTextView(historyActivity, "看过的内容会出现在这里", 12.0F, -7697767, false);
            emptyHint.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams emptyHintLp = new LinearLayout.LayoutParams(-2, -2);
            emptyHintLp.topMargin = AppUtil.dp(historyActivity, 6);
            empty.addView(emptyHint, emptyHintLp);
            TextView homeLink = AppUtil.createTextView(historyActivity, "去首页看看".concat(" ›"), 13.0F, -15751190, true);
            homeLink.setGravity(Gravity.CENTER);
            homeLink.setPadding(AppUtil.dp(historyActivity, 14), AppUtil.dp(historyActivity, 10), AppUtil.dp(historyActivity, 14), AppUtil.dp(historyActivity, 10));
            homeLink.setClickable(true);
            homeLink.setOnClickListener(homeListener);
            LinearLayout.LayoutParams homeLinkLp = new LinearLayout.LayoutParams(-2, -2);
            homeLinkLp.topMargin = AppUtil.dp(historyActivity, 6);
            empty.addView(homeLink, homeLinkLp);
            container.addView(empty);
            return;
        }
        // Null entries are skipped without a row, but the index still advances.
        for (int i = 0; i < data.length(); i++) {
            JSONObject history = data.optJSONObject(i);
            if (history != null) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.bottomMargin = AppUtil.dp(historyActivity, 10);

                ViewGroup layout = historyActivity.listLayout;
                LinearLayout row = AppUtil.createHorizontalLayout(historyActivity);
                row.setBackground(AppUtil.roundedDrawable(historyActivity, -1, 14));
                row.setClickable(true);
                AppUtil.setPaddingDp(row, historyActivity, 10, 10, 12, 10);

                FrameLayout cover = new FrameLayout(historyActivity);
                // The cover colour is picked from the item id, so the same item keeps the same
                // colour across reloads.
                cover.setBackground(AppUtil.roundedDrawable(historyActivity, AppUtil.avatarColors(history.optInt("id", 0))[0], 10));
                cover.setClipToOutline(true);
                // Taking the outline from the background and clipping to it keeps the image inside
                // the rounded cover.
                cover.setOutlineProvider(ViewOutlineProvider.BACKGROUND);

                // first image: "images" array, then "images" as JSON text or plain URL, then "image"
                String image;
                // Breaking out of the found block skips the remaining fallbacks. A parsed array
                // whose first entry is empty still breaks out, which leaves image empty and shows
                // the emoji. A parse failure or an empty parsed array falls back to the image
                // field.
                found: {
                    try {
                        JSONArray arr = history.optJSONArray("images");
                        if (arr != null && arr.length() > 0) {
                            image = arr.optString(0, "");
                            if (image != null && image.length() > 0) {
                                break found;
                            }
                        }
                    } catch (Exception e) {
                    }
                    // optJSONArray returns null when images is stored as a string, so this step
                    // handles the text form. Text that does not start with "[" is used directly as
                    // a URL.
                    image = history.optString("images", "");
                    if (image.startsWith("[")) {
                        try {
                            JSONArray parsed = new JSONArray(image);
                            if (parsed.length() > 0) {
                                image = parsed.optString(0, "");
                                break found;
                            }
                        } catch (Exception e) {
                        }
                        image = history.optString("image", "");
                    } else if (image.length() <= 0) {
                        image = history.optString("image", "");
                    }
                }
                // Any non-empty result is loaded remotely; otherwise a category emoji fills the
                // cover.
                if (image.length() > 0) {
                    ImageView imageView = new ImageView(historyActivity);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cover.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
                    ImageLoader.getInstance().display(imageView, AppUtil.resolveUrl(image), -854021, 720, false, 180);
                } else {
                    String emoji = AppUtil.categoryEmoji(history.optString("category", ""), history.optString("type", ""));
                    TextView emojiView = AppUtil.createTextView(historyActivity, emoji, 24.0f, -12237477, false);
                    emojiView.setGravity(Gravity.CENTER);
                    cover.addView(emojiView, new FrameLayout.LayoutParams(-1, -1));
                }
                row.addView(cover, new LinearLayout.LayoutParams(AppUtil.dp(historyActivity, 56), AppUtil.dp(historyActivity, 56)));

                LinearLayout body = AppUtil.createVerticalLayout(historyActivity);
                // A missing title falls back to a fixed unnamed label.
                String title = history.optString("title", "未命名");
                TextView titleView = AppUtil.createTextView(historyActivity, title, 14.0f, -12237477, true);
                titleView.setSingleLine(true);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                body.addView(titleView);
                LinearLayout meta = AppUtil.createHorizontalLayout(historyActivity);
                meta.setPadding(0, AppUtil.dp(historyActivity, 4), 0, 0);
                String priceText = ProductTextFormatter.formatPrice(history);
                // This is the default price colour, which is replaced for the help and free types.
                int priceColor = -2534097;
                if ("help".equals(history.optString("type"))) {
                    priceColor = -15751190;
                } else if ("free".equals(history.optString("type"))) {
                    priceColor = -14836107;
                }
                TextView priceView = AppUtil.createTextView(historyActivity, priceText, 13.0f, priceColor, true);
                meta.addView(priceView);
                // The meta text joins community and time with a separator only when both exist, so
                // community "A" and time "B" give "A · B". When only one exists it appears alone,
                // and when neither exists no meta view is added.
                StringBuilder sub = new StringBuilder();
                String community = history.optString("community", "");
                if (community.length() > 0) {
                    sub.append(community);
                }
                String timeText = history.optString("time_text", "");
                if (timeText.length() > 0) {
                    if (sub.length() > 0) {
                        sub.append(" · ");
                    }
                    sub.append(timeText);
                }
                String metaText = sub.toString();
                if (metaText.length() > 0) {
                    TextView metaView = AppUtil.createTextView(historyActivity, metaText, 11.0f, -7697767, false);
                    metaView.setSingleLine(true);
                    metaView.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(0, -2, 1.0f);
                    metaLp.leftMargin = AppUtil.dp(historyActivity, 6);
                    meta.addView(metaView, metaLp);
                }
                body.addView(meta);
                LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(0, -2, 1.0f);
                bodyLp.leftMargin = AppUtil.dp(historyActivity, 10);
                bodyLp.rightMargin = AppUtil.dp(historyActivity, 8);
                row.addView(body, bodyLp);
                // A 14dp chevron icon closes the row on the right.
                View arrow = AppUtil.createIconView(historyActivity, R.drawable.ic_w_chev, -7697767);
                row.addView(arrow, new LinearLayout.LayoutParams(AppUtil.dp(historyActivity, 14), AppUtil.dp(historyActivity, 14)));

                // The row listener receives the history item JSON with mode 11.
                row.setOnClickListener(new MultiActionClickListener2(historyActivity, history, 11));
                layout.addView(row, lp);
            }
        }
    }

    /**
     * Shows a history load failure after auth handling. When task.flag is false it replaces the
     * list with a full-page error and retry; when it is true it only shows a toast and leaves the
     * current list in place.
     */
    private final void showHistoryError() {
        ActivityTask task = (ActivityTask) this.target;
        HistoryActivity historyActivity = (HistoryActivity) task.payload;
        historyActivity.loading = false;
        Throwable error = (Exception) this.payload;
        if (AppUtil.handleAuthError(historyActivity, error)) {
            return;
        }
        // message is used only by the toast branch. The page branch builds its own subtitle, which
        // also treats an empty message as missing.
        String message = error.getMessage() == null ? "加载失败，请稍后再试" : error.getMessage();
        if (!task.flag) {
            historyActivity.listLayout.removeAllViews();
            ViewAnimations.postToGroup(historyActivity, historyActivity.listLayout);
            String subtitle = (error.getMessage() == null || error.getMessage().length() == 0) ? "网络不太顺畅，请稍后再试" : error.getMessage();
            LinearLayout errorView = AppUtil.createVerticalLayout(historyActivity);
            errorView.setGravity(Gravity.CENTER);
            AppUtil.setPaddingDp(errorView, historyActivity, 20, 52, 20, 52);
            errorView.setClickable(true);
            // The whole error view is clickable with listener mode 3, so the retry label below is
            // a visual hint and not a separate button.
            errorView.setOnClickListener(new HistoryClickListener(historyActivity, 3));
            TextView dots = AppUtil.createTextView(historyActivity, "· · ·", 30.0F, -7697767, false);
            dots.setGravity(Gravity.CENTER);
            dots.setAlpha(0.35F);
            errorView.addView(dots);
            TextView errorTitle = AppUtil.createTextView(historyActivity, "加载失败", 14.0F, -7697767, false);
            errorTitle.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams errorTitleLp = new LinearLayout.LayoutParams(-2, -2);
            errorTitleLp.topMargin = AppUtil.dp(historyActivity, 8);
            errorView.addView(errorTitle, errorTitleLp);
            TextView errorDetail = AppUtil.createTextView(historyActivity, subtitle, 12.0F, -7697767, false);
            errorDetail.setGravity(Gravity.CENTER);
            errorDetail.setMaxLines(3);
            errorDetail.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams errorDetailLp = new LinearLayout.LayoutParams(-2, -2);
            errorDetailLp.topMargin = AppUtil.dp(historyActivity, 6);
            errorView.addView(errorDetail, errorDetailLp);
            TextView retry = AppUtil.createTextView(historyActivity, "点此重试", 13.0F, -15751190, true);
            retry.setPadding(0, AppUtil.dp(historyActivity, 10), 0, 0);
            errorView.addView(retry);
            historyActivity.listLayout.addView(errorView);
            return;
        }
        AppUtil.showToast(historyActivity, message);
    }

    /**
     * Resets the login button after a failed login and shows the message in the status text and as
     * a toast. A LOGIN_NOT_ALLOWED code replaces the exception message.
     */
    private final void showLoginError() {
        LoginTask loginTask = (LoginTask) this.target;
        LoginActivity loginActivity = loginTask.activity;
        loginActivity.loading = false;
        loginActivity.loginButton.setText("登录");
        Throwable error = (Exception) this.payload;
        String errorMsg = "登录失败";
        if (error.getMessage() != null) {
            errorMsg = error.getMessage();
        }

        // The override applies only to an ApiException; any other exception keeps its own message
        // or the default.
        if (error instanceof ApiException && "LOGIN_NOT_ALLOWED".equals(((ApiException) error).errorCode)) {
            errorMsg = "该号码暂未开通内测资格";
        }

        loginTask.activity.statusText.setText(errorMsg);
        loginTask.activity.showToast(errorMsg);
    }

    /**
     * Does the same reset as showLoginError, but maps four API error codes to fixed texts. Other
     * codes and non-API exceptions keep the exception message or the default.
     */
    private final void showLoginErrorByCode() {
        LoginTask loginTask = (LoginTask) this.target;
        LoginActivity loginActivity = loginTask.activity;
        loginActivity.loading = false;
        loginActivity.loginButton.setText("登录");
        Throwable error = (Exception) this.payload;
        String errorMsg = "登录失败";
        if (error.getMessage() != null) {
            errorMsg = error.getMessage();
        }

        if (error instanceof ApiException) {
            String errorCode = ((ApiException) error).errorCode;
            if ("BAD_CREDENTIAL".equals(errorCode)) {
                errorMsg = "账号或密码不正确";
            } else if ("RATE_LIMITED".equals(errorCode)) {
                errorMsg = "尝试太频繁，请稍后再试";
            } else if ("LOGIN_NOT_ALLOWED".equals(errorCode)) {
                errorMsg = "该号码暂未开通内测资格";
            } else if ("NOT_FOUND".equals(errorCode)) {
                errorMsg = "密码登录暂不可用";
            }
        }

        loginTask.activity.statusText.setText(errorMsg);
        loginTask.activity.showToast(errorMsg);
    }

    /**
     * Runs after a code has been sent. The target is the default-branch task, whose target is the
     * LoginActivity.
     */
    private final void onCodeSent() {
        LoginActivity loginActivity = (LoginActivity) ((MainThreadTask2) this.target).target;
        JSONObject response = (JSONObject) this.payload;
        // A non-empty dev_code is filled straight into the code input. Both other outcomes show
        // the same sent notice.
        String devCode = response.optString("dev_code", "");
        if (devCode.length() > 0) {
            loginActivity.codeInput.setText(devCode);
            loginActivity.statusText.setText("验证码已自动填入");
        } else if (response.optBoolean("whitelist", false)) {
            loginActivity.statusText.setText("验证码已发送");
        } else {
            loginActivity.statusText.setText("验证码已发送");
        }

        // Starts a 60-second lockout: the counter is set to 60, the button is disabled and
        // labelled 60s, and a TaskRunnable with tag 19 and the activity is posted after one
        // second.
        loginActivity.counter = 60;
        loginActivity.sendCodeButton.setEnabled(false);
        loginActivity.sendCodeButton.setText("60s");
        loginActivity.mainHandler.postDelayed(new TaskRunnable(19, loginActivity), 1000L);
    }

    /**
     * Re-enables and relabels the send-code button so the user can request again, then shows the
     * error. LOGIN_NOT_ALLOWED replaces the message, as in the login handlers.
     */
    private final void showSendCodeError() {
        MainThreadTask2 task = (MainThreadTask2) this.target;
        ((LoginActivity) task.target).sendCodeButton.setEnabled(true);
        ((LoginActivity) task.target).sendCodeButton.setText("获取验证码");
        Throwable error = (Exception) this.payload;
        String errorMsg = "发送失败";
        if (error.getMessage() != null) {
            errorMsg = error.getMessage();
        }
        if (error instanceof ApiException && "LOGIN_NOT_ALLOWED".equals(((ApiException) error).errorCode)) {
            errorMsg = "该号码暂未开通内测资格";
        }

        ((LoginActivity) task.target).statusText.setText(errorMsg);
        ((LoginActivity) task.target).showToast(errorMsg);
    }

    /**
     * Convenience constructor for case 4. It takes the animation payload and the container whose
     * children are animated.
     */
    public MainThreadTask2(Object payload, ViewGroup target) {
        this.tag = 4;
        this.payload = payload;
        this.target = target;
    }
}
