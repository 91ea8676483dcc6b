/*
 * Runs one screen step chosen by `kind`. Each step either does blocking work or updates views from
 * a result. The work steps are 3, 18, 24 and the default image upload. Each one calls the API and
 * then posts a follow-up to the screen's Handler. When the call fails, the follow-up is a new
 * SubmitFinishTask that wraps this task and the exception. Failure steps therefore reach the
 * screen through the wrapped task's `onReplySent`, and the original input through its `payload`.
 * Most view steps first hand an exception to `AppUtil.handleAuthError` and stop when it returns
 * true; otherwise they show a toast, an inline error box with a retry, or lists rebuilt from JSON.
 */
package com.almevan.app;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background and main-thread steps for several screens; {@code kind} selects the step.
 */
public class SubmitFinishTask extends ResultCallback implements Runnable {
    /**
     * Selects the branch of `run()`. Values 0 to 28 each have their own case, and any other value
     * falls into the default image-upload branch.
     */
    public final int kind;
    /**
     * The owner the step acts on. Its type depends on `kind`: an activity, a task that holds an
     * activity, or an earlier SubmitFinishTask. Each branch casts it to the type it expects.
     */
    public final Object onReplySent;
    /**
     * The step's input or result: request text, a JSON response, a file, or the exception that a
     * failed step received.
     */
    public final Object payload;

    /**
     * Passes all three values to ResultCallback and also keeps its own final copies, which `run()`
     * and the helper methods read.
     */
    public SubmitFinishTask(Object onReplySent, Object payload, int kind) {
        super(onReplySent, payload, kind);
        this.kind = kind;
        this.onReplySent = onReplySent;
        this.payload = payload;
    }

    /**
     * Handles a failed delete on the board detail screen. The owner is a BoardDetailTask, and the
     * screen is reached through its `activity`.
     */
    private final void onDeleteFailed() {
        BoardDetailTask task = (BoardDetailTask) this.onReplySent;
        BoardDetailActivity detail = task.activity;
        Exception error = (Exception) this.payload;
        if (AppUtil.handleAuthError(detail, error)) {
            return;
        }
        // A null exception message falls back to a fixed text, so the toast is never empty-null.
        String message = error.getMessage() == null ? "删除失败" : error.getMessage();
        task.activity.showToast(message);
    }

    /**
     * Sends the reply text held in `payload` to the current post's replies endpoint. Success and
     * failure are both reported by posting to the screen's handler.
     */
    private final void sendReply() {
        BoardDetailActivity detail = (BoardDetailActivity) this.onReplySent;
        Handler handler = detail.handler;
        try {
            JSONObject body = new JSONObject();
            body.put("body", payload);
            // `postId` is read from the activity at send time, so the reply goes to whichever post
            // the screen shows now.
            ApiClient.getInstance(detail).post("/api/board/" + detail.postId + "/replies", body);
            // Passes this task on, so the success step can reach the activity and the sent text
            // through it.
            handler.post(new UiTaskRunnable(9, this));
        } catch (Exception e) {
            // Wraps this task rather than the activity. `onReplyFailed` (kind 17) then unwraps it
            // twice, to get both the activity and the original reply text.
            handler.post(new SubmitFinishTask(this, e, 17));
        }
    }

    /**
     * Failure step for `sendReply`. Here `this.onReplySent` is the kind-18 task, so
     * `task.onReplySent` is the activity and `task.payload` is the text that failed to send.
     */
    private final void onReplyFailed() {
        SubmitFinishTask task = (SubmitFinishTask) this.onReplySent;
        BoardDetailActivity detail = (BoardDetailActivity) task.onReplySent;
        // Clears the sending flag and re-enables the button before the auth check. Without this,
        // an auth-handled error would leave the reply controls locked.
        detail.sending = false;
        detail.sendButton.setEnabled(true);
        Exception error = (Exception) this.payload;
        if (AppUtil.handleAuthError(detail, error)) {
            return;
        }
        // The keyboard is hidden only for errors that are not auth errors. The held-unsent path
        // and the toast path both reach this line.
        AppUtil.hideKeyboard(detail, detail.replyInput);
        // A failure that is held as unsent keeps the text plus a reason string in
        // pendingReplies and redraws the replies. No toast is shown in that case.
        if (AppUtil.shouldHoldUnsent(error)) {
            detail.pendingReplies.add(new String[]{(String) task.payload, AppUtil.describePostBlock(error)});
            detail.renderReplies();
            return;
        }
        // Any other error becomes a toast, with a fixed text when the exception has no message.
        detail.showToast(error.getMessage() == null ? "回复失败" : error.getMessage());
    }

    /**
     * Rebuilds the whole post detail view from a JSON response held in `payload`. The owner is a
     * BoardDetailTask. The post card comes first, then a reply header with a count, then the reply
     * list, and then the scroll helpers.
     */
    private final void renderDetail() {
        BoardDetailActivity detail = ((BoardDetailTask) this.onReplySent).activity;
        JSONObject payload = (JSONObject) this.payload;
        // Clears old content first, so a second render replaces the view instead of adding a
        // second copy.
        detail.detailContainer.removeAllViews();
        JSONObject post = payload.optJSONObject("post");
        // A response without a "post" object shows a single notice and skips the card, the replies
        // and the scroll steps.
        if (post == null) {
            detail.detailContainer.addView(AppUtil.createTextView(detail, "这条留言已删除", 13.0f, -7697767, false));
            return;
        }
        ViewGroup container = detail.detailContainer;
        LinearLayout postCard = AppUtil.createVerticalLayout(detail);
        postCard.setBackground(AppUtil.roundedDrawable(detail, -1, 14));
        AppUtil.setPaddingDp(postCard, detail, 14, 12, 14, 12);
        JSONObject author = post.optJSONObject("author");
        // A missing author, or a missing nickname, falls back to the same default name. A missing
        // id becomes 0, which hides the chat link further down.
        String authorName = author == null ? "邻居" : author.optString("nickname", "邻居");
        int authorId = author == null ? 0 : author.optInt("id", 0);
        LinearLayout authorRow = AppUtil.createHorizontalLayout(detail);
        authorRow.setGravity(Gravity.CENTER_VERTICAL);
        // The avatar shows the first character of the name. An empty nickname string uses a fixed
        // one-character default, so `substring` never runs on "".
        TextView avatar = AppUtil.createTextView(detail, authorName.length() > 0 ? authorName.substring(0, 1) : "邻", 12.5f, -12237477, true);
        avatar.setGravity(Gravity.CENTER);
        // Index 0 is always used here, so the detail avatar colour does not vary. The board list
        // in case 14 uses the post's index instead.
        avatar.setBackground(AppUtil.roundedDrawable(detail, AppUtil.avatarColors(0)[0], 999));
        authorRow.addView(avatar, new LinearLayout.LayoutParams(AppUtil.dp(detail, 26), AppUtil.dp(detail, 26)));
        ViewGroup nameCol = AppUtil.createVerticalLayout(detail);
        // Width 0 with weight 1 makes the name column take the space left in the row after the 26
        // dp avatar.
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        nameParams.leftMargin = AppUtil.dp(detail, 7);
        nameCol.addView(AppUtil.createTextView(detail, authorName, 13.0f, -12237477, true));
        nameCol.addView(AppUtil.createTextView(detail, post.optString("time_text", ""), 10.5f, -7697767, false));
        authorRow.addView(nameCol, nameParams);
        postCard.addView(authorRow);
        // The text comes from "body", falls back to "content", and is empty when both are missing.
        TextView body = AppUtil.createTextView(detail, post.optString("body", post.optString("content", "")), 14.0f, -12237477, false);
        body.setLineSpacing(AppUtil.dp(detail, 4), 1.0f);
        body.setPadding(0, AppUtil.dp(detail, 9), 0, 0);
        postCard.addView(body);
        LinearLayout actionRow = AppUtil.createHorizontalLayout(detail);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        actionRow.setPadding(0, AppUtil.dp(detail, 9), 0, 0);
        // The private-chat link appears only for a positive author id. Anonymous or id-less posts
        // get no chat action.
        if (authorId > 0) {
            View chatAuthor = AppUtil.createTextView(detail, "私聊 Ta", 11.5f, -16022336, true);
            chatAuthor.setClickable(true);
            chatAuthor.setOnClickListener(new ActivityClickListener2(detail, authorId, 2));
            actionRow.addView(chatAuthor);
        }
        // The delete action appears only when the server marks the post as the viewer's own.
        if (post.optBoolean("is_mine", false)) {
            View deletePost = AppUtil.createTextView(detail, "删除", 11.5f, -50384, false);
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(-2, -2);
            deleteParams.leftMargin = AppUtil.dp(detail, 14);
            deletePost.setClickable(true);
            deletePost.setOnClickListener(new BoardDetailClickListener(detail, 2));
            actionRow.addView(deletePost, deleteParams);
        }
        // An action row with neither link is not added, so no empty 9 dp padded strip appears
        // under the body.
        if (actionRow.getChildCount() > 0) {
            postCard.addView(actionRow);
        }
        container.addView(postCard);
        AppUtil.addSpacer(detail.detailContainer, detail, 12);
        // Replies are looked up inside the post first, then at the top level of the response. If
        // neither exists the list is null and counts as zero.
        JSONArray replies = post.optJSONArray("replies");
        if (replies == null) {
            replies = payload.optJSONArray("replies");
        }
        LinearLayout replyTitleRow = AppUtil.createHorizontalLayout(detail);
        replyTitleRow.setGravity(Gravity.CENTER_VERTICAL);
        // For example, three replies give the title "回复 3". A null list gives 0.
        replyTitleRow.addView(AppUtil.createTextView(detail, "回复 " + (replies == null ? 0 : replies.length()), 13.5f, -12237477, true));
        detail.detailContainer.addView(replyTitleRow);
        AppUtil.addSpacer(detail.detailContainer, detail, 6);
        // A new reply container is created on every render and stored on the activity. Later code,
        // such as `renderReplies`, works on this instance and not on an old one.
        detail.replyListContainer = AppUtil.createVerticalLayout(detail);
        detail.detailContainer.addView(detail.replyListContainer);
        ViewGroup replyContainer = detail.replyListContainer;
        replyContainer.removeAllViews();
        // A null or empty array shows a centred prompt in place of reply rows.
        if (replies == null || replies.length() == 0) {
            TextView empty = AppUtil.createTextView(detail, "还没有回复，说第一句吧", 12.5f, -7697767, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, AppUtil.dp(detail, 18), 0, AppUtil.dp(detail, 18));
            replyContainer.addView(empty);
        } else {
            // newest reply first
            for (int ri = replies.length() - 1; ri >= 0; ri--) {
                // The loop walks from the last index down to 0. With three replies it visits 2, 1
                // and then 0. Non-object entries are skipped.
                JSONObject reply = replies.optJSONObject(ri);
                if (reply != null) {
                    JSONObject replyUser = reply.optJSONObject("author");
                    // The name comes from a nested "author" object when one exists, otherwise from
                    // a top-level "nickname", with the same default as the post author.
                    String rName = replyUser != null ? replyUser.optString("nickname", "邻居") : reply.optString("nickname", "邻居");
                    String rBody = reply.optString("body", reply.optString("content", ""));
                    LinearLayout replyItem = AppUtil.createVerticalLayout(detail);
                    replyItem.setBackground(AppUtil.roundedDrawable(detail, -1, 12));
                    AppUtil.setPaddingDp(replyItem, detail, 14, 10, 14, 10);
                    LinearLayout.LayoutParams replyParams = new LinearLayout.LayoutParams(-1, -2);
                    replyParams.bottomMargin = AppUtil.dp(detail, 8);
                    SpannableStringBuilder spannable = new SpannableStringBuilder();
                    spannable.append(rName).append("：").append(rBody);
                    // Style 1 is bold, and 33 is `SPAN_EXCLUSIVE_EXCLUSIVE`. The range covers the
                    // name plus the full-width colon: for a name "Ann" it spans 0 to 4, which is
                    // "Ann：".
                    spannable.setSpan(new StyleSpan(1), 0, rName.length() + 1, 33);
                    spannable.setSpan(new ForegroundColorSpan(-16022336), 0, rName.length() + 1, 33);
                    TextView replyText = AppUtil.createTextView(detail, "", 13.0f, -10592656, false);
                    replyText.setText(spannable);
                    replyText.setLineSpacing(AppUtil.dp(detail, 3), 1.0f);
                    replyItem.addView(replyText);
                    TextView replyTime = AppUtil.createTextView(detail, reply.optString("time_text", ""), 10.0f, -7697767, false);
                    replyTime.setPadding(0, AppUtil.dp(detail, 4), 0, 0);
                    replyItem.addView(replyTime);
                    replyContainer.addView(replyItem, replyParams);
                }
            }
        }
        // Runs after the server replies are in `replyListContainer`, so whatever `renderReplies`
        // adds comes after that list is built.
        detail.renderReplies();
        View scrollView = detail.scrollView;
        // The scroll helpers are queued only when the screen has a scroll view. The layout
        // listener is added only while the tree observer is still alive.
        if (scrollView != null) {
            scrollView.post(new BoardDetailTask(detail, 2));
            ViewTreeObserver observer = detail.scrollView.getViewTreeObserver();
            if (observer != null && observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ScrollOnLayoutListener(detail, 0));
            }
        }
    }

    /**
     * Clears the detail area before the auth check, so the old content is gone even when the auth
     * handler takes over.
     */
    private final void loadPostFailed() {
        BoardDetailActivity detail = ((BoardDetailTask) this.onReplySent).activity;
        detail.detailContainer.removeAllViews();
        Exception error = (Exception) payload;
        if (AppUtil.handleAuthError(detail, error)) {
            return;
        }
        // Other errors show a centred message, padded 30 dp above and below, in place of the post.
        TextView errorText = AppUtil.createTextView(detail, error.getMessage() == null ? "加载失败" : error.getMessage(), 13.0f, -7697767, false);
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(0, AppUtil.dp(detail, 30), 0, AppUtil.dp(detail, 30));
        detail.detailContainer.addView(errorText);
    }

    /**
     * Failure step for opening a chat from the board detail screen. The owner is an
     * ActivityActionTask whose `activity` is that screen.
     */
    private final void onOpenChatFailed() {
        ActivityActionTask task = (ActivityActionTask) this.onReplySent;
        BoardDetailActivity detail = (BoardDetailActivity) task.activity;
        Exception error = (Exception) payload;
        if (AppUtil.handleAuthError(detail, error)) {
            return;
        }
        String message = error.getMessage() == null ? "打不开会话" : error.getMessage();
        ((BoardDetailActivity) task.activity).showToast(message);
    }

    /**
     * Fills the three status labels on the certification screen from a JSON result. A null result
     * changes nothing. Each label is updated only when its TextView exists.
     */
    private final void renderCertStatus() {
        CertCenterActivity activity = (CertCenterActivity) ((UiTaskRunnable) this.onReplySent).target;
        JSONObject result = (JSONObject) payload;
        if (result != null) {
            JSONObject user = result.optJSONObject("user");
            // Status fields may sit in a nested "user" object or at the top level. The result
            // itself is used when there is no "user".
            if (user == null) {
                user = result;
            }
            JSONObject community = result.optJSONObject("community");
            boolean communityVerified = false;
            // The community flag counts when it is true on either the result or the user object.
            if (result.optBoolean("community_verified", false) || user.optBoolean("community_verified", false)) {
                communityVerified = true;
            }
            String communityName = "";
            // Without the flag, the community counts as verified only when "community_status"
            // equals "approved". The user's value is read first, then the result's, then "".
            if (!communityVerified) {
                communityVerified = "approved".equals(user.optString("community_status", result.optString("community_status", "")));
            }
            TextView communityText = activity.communityStatusText;
            String merchantLabel = "未认证";
            if (communityText != null) {
                if (community != null) {
                    communityName = community.optString("name", "");
                }
                // A verified community with a name shows the label joined to that name. A verified
                // community without a name shows the label alone. Otherwise it shows the
                // unverified label.
                activity.communityStatusText.setText(communityVerified ? communityName.length() > 0 ? "已认证 · ".concat(communityName) : "已认证"
                        : "未认证");
                activity.communityStatusText.setTextColor(communityVerified ? -14836107 : -7697767);
            }
            // A missing value reads as "none". Only "approved", "pending" and "rejected" get their
            // own text and colour; any other value shares the unverified label and grey.
            String realnameStatus = user.optString("realname_status", "none");
            TextView realnameText = activity.realnameStatusText;
            if (realnameText != null) {
                realnameText.setText("approved".equals(realnameStatus) ? "已认证"
                        : "pending".equals(realnameStatus) ? "审核中"
                        : "rejected".equals(realnameStatus) ? "未通过" : "未认证");
                activity.realnameStatusText.setTextColor("approved".equals(realnameStatus) ? -14836107
                        : "pending".equals(realnameStatus) ? -15751190 : "rejected".equals(realnameStatus) ? -50384 : -7697767);
            }
            // The merchant label starts as unverified and is replaced only for the three known
            // status values. The same three values pick the colour.
            String merchantStatus = user.optString("merchant_status", "none");
            TextView merchantText = activity.merchantStatusText;
            if (merchantText != null) {
                if ("approved".equals(merchantStatus)) {
                    merchantLabel = "已认证";
                } else if ("pending".equals(merchantStatus)) {
                    merchantLabel = "审核中";
                } else if ("rejected".equals(merchantStatus)) {
                    merchantLabel = "未通过";
                }
                merchantText.setText(merchantLabel);
                activity.merchantStatusText.setTextColor("approved".equals(merchantStatus) ? -14836107
                        : "pending".equals(merchantStatus) ? -15751190 : "rejected".equals(merchantStatus) ? -50384 : -7697767);
            }
        }
    }

    /**
     * Requests a verification code for the phone number held in `payload`. Success and failure are
     * both posted to the activity's main handler.
     */
    private final void sendVerifyCode() {
        ChangePhoneActivity activity = (ChangePhoneActivity) this.onReplySent;
        Handler mainHandler = activity.mainHandler;
        try {
            JSONObject body = new JSONObject();
            body.put("phone", payload);
            // The purpose sent with the request is a fixed string, the same for every call from
            // this screen.
            body.put("purpose", "login");
            ApiClient.getInstance(activity).post("/api/auth/send-code", body);
            // Success hands this task to UiTaskRunnable kind 11. Failure wraps it for kind 23,
            // which unwraps the activity through `onReplySent`.
            mainHandler.post(new UiTaskRunnable(11, this));
        } catch (Exception e) {
            mainHandler.post(new SubmitFinishTask(this, e, 23));
        }
    }

    /**
     * The owner is the kind-24 task, so the activity is one level further in. The sending flag is
     * cleared before the auth check, so another request can be made afterwards.
     */
    private final void onSendCodeFailed() {
        ChangePhoneActivity activity = (ChangePhoneActivity) ((SubmitFinishTask) this.onReplySent).onReplySent;
        activity.isSendingCode = false;
        Exception error = (Exception) payload;
        if (AppUtil.handleAuthError(activity, error)) {
            return;
        }
        String message = error.getMessage();
        // `TextUtils.isEmpty` treats both null and "" as missing, so either one shows the retry
        // prompt.
        activity.showError(TextUtils.isEmpty(message) ? "验证码发送失败，请重试" : message);
    }

    /**
     * Runs after a phone change succeeds. The owner is a BackgroundTask whose `owner` is the
     * screen, and `payload` is the server's message.
     */
    private final void onChangePhoneSuccess() {
        BackgroundTask task = (BackgroundTask) this.onReplySent;
        ChangePhoneActivity activity = (ChangePhoneActivity) task.owner;
        // The submit state and full button opacity are restored before the screen is finished.
        activity.isSubmitting = false;
        activity.submitButton.setAlpha(1.0f);
        String message = (String) payload;
        // An empty message falls back to a default text. The activity is then finished, so the
        // toast is shown over the previous screen.
        AppUtil.showToast((ChangePhoneActivity) task.owner, message.length() <= 0 ? "手机号已修改" : message);
        ((ChangePhoneActivity) task.owner).finish();
    }

    /**
     * Restores the submit state the same way as the success step, then shows the error on the
     * screen instead of finishing it.
     */
    private final void onChangePhoneFailed() {
        ChangePhoneActivity activity = (ChangePhoneActivity) ((BackgroundTask) this.onReplySent).owner;
        activity.isSubmitting = false;
        activity.submitButton.setAlpha(1.0f);
        Exception error = (Exception) payload;
        if (AppUtil.handleAuthError(activity, error)) {
            return;
        }
        String message = error.getMessage();
        activity.showError(TextUtils.isEmpty(message) ? "修改失败，请重试" : message);
    }

    /**
     * Handles a failed chat load. Network errors are retried twice before an error is shown, and
     * the retry counter lives on the activity.
     */
    private final void onChatLoadFailed() {
        ChatActivity chat = ((ChatTaskRunnable) this.onReplySent).activity;
        // Clears the loading flag first, so a retry or a manual reload is not blocked.
        chat.loading = false;
        Exception error = (Exception) payload;
        if (AppUtil.handleAuthError(chat, error)) {
            return;
        }
        if (AppUtil.isNetworkError(error)) {
            int retries = chat.retryCount;
            // `retryCount` 0 and 1 schedule another attempt. At 2 the code falls through to the
            // error. The delay grows with the count: 600 ms for the first retry and 1200 ms for
            // the second.
            if (retries < 2) {
                chat.retryCount = retries + 1;
                // Replaces the message list with a loading view while the retry waits.
                chat.messageList.removeAllViews();
                chat.messageList.addView(chat.createLoadingView());
                chat.handler.postDelayed(new UiTaskRunnable(12, this), chat.retryCount * 600L);
                return;
            }
        }
        // Non-network errors, and a third network failure, end here. A null message uses a fixed
        // fallback.
        chat.showOpenError(error.getMessage() == null ? "网络不太顺畅" : error.getMessage(), true);
    }

    /**
     * Failure step for the default image branch. `this.onReplySent` is that image task, and its
     * `onReplySent` is the ChatActivity.
     */
    private final void onImageSendFailed() {
        SubmitFinishTask task = (SubmitFinishTask) this.onReplySent;
        ChatActivity chat = (ChatActivity) task.onReplySent;
        Exception error = (Exception) payload;
        if (AppUtil.handleAuthError(chat, error)) {
            return;
        }
        AppUtil.showToast((ChatActivity) task.onReplySent, error.getMessage() == null ? "图片发送失败" : error.getMessage());
    }

    /**
     * Dispatches on `kind`. Each case casts `onReplySent` and `payload` to the types its caller
     * passed, so a wrong pairing throws `ClassCastException` here.
     */
    @Override
    public final void run() {
        Object owner = this.onReplySent;
        Object data = this.payload;
        switch (kind) {
            // Restores a SubmitMorphButton from its progress state. It puts back the saved
            // background, text and colour, grows the button back to full width, and then runs the
            // optional Runnable held in `payload`.
            case 0: {
                SubmitMorphButton progress = (SubmitMorphButton) owner;
                Runnable then = (Runnable) data;
                View container = progress.container;
                // The spinner stops taking space.
                progress.ring.setVisibility(View.GONE);
                TextView button = progress.button;
                // Clickability and full opacity come back together with the saved look, so the
                // button works again as soon as it is visible.
                button.setBackground(progress.background);
                button.setText(progress.text);
                button.setTextColor(progress.textColor);
                button.setAlpha(1.0f);
                button.setClickable(true);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) button.getLayoutParams();
                int width = layoutParams.width;
                // A non-positive current width, such as a `MATCH_PARENT` or `WRAP_CONTENT`
                // constant, starts the animation at 0. The end is the container's width, or
                // `fullWidth` while the container is not yet measured (width 0).
                ValueAnimator animator = ValueAnimator.ofInt(width > 0 ? width : 0,
                        container.getWidth() > 0 ? container.getWidth() : progress.fullWidth);
                animator.setDuration(220L);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                // The listener writes each animated value into `layoutParams`, which are taken
                // from the button, so the animation resizes that view.
                animator.addUpdateListener(new WidthUpdateListener(progress, layoutParams, 1));
                animator.start();
                // The follow-up waits 240 ms, which is 20 ms past the 220 ms animation, so it runs
                // after the button has reached its width.
                if (then != null) {
                    button.postDelayed(then, 240L);
                }
                return;
            }
            // Shows the newly created credential. The owner is the kind-3 task, whose
            // `onReplySent` is the AiAuthActivity, and `payload` is the API response.
            case 1: {
                AiAuthActivity auth = (AiAuthActivity) ((SubmitFinishTask) owner).onReplySent;
                // The new secret is stored from "token", or "" when it is missing. The copied flag
                // is reset, so earlier copy state does not carry over to this credential.
                auth.ready = false;
                auth.credentialText = ((JSONObject) data).optString("token", "");
                auth.copied = false;
                // The overlay is built only the first time and reused after that. Later calls only
                // refresh its texts and show it again.
                if (auth.overlay == null) {
                    auth.overlay = new FrameLayout(auth);
                    auth.overlay.setBackgroundColor(-1291845632);
                    // The clickable backdrop takes touches, so views under the overlay cannot be
                    // pressed while it is shown.
                    auth.overlay.setClickable(true);
                    auth.overlay.setVisibility(View.GONE);
                    ViewGroup stage = new FrameLayout(auth);
                    AppUtil.setPaddingDp(stage, auth, 24, 24, 24, 24);
                    LinearLayout card = AppUtil.createVerticalLayout(auth);
                    card.setBackground(AppUtil.roundedDrawable(auth, -1, 20));
                    AppUtil.setPaddingDp(card, auth, 20, 20, 20, 20);
                    card.addView(AppUtil.createMediumTextView(auth, "授权已创建", 17.0f, -12237477));
                    auth.hintText = AppUtil.createTextView(auth, "", 13.0f, -14836107, false);
                    LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
                    hintParams.topMargin = AppUtil.dp(auth, 8);
                    card.addView(auth.hintText, hintParams);
                    HorizontalScrollView scroll = new HorizontalScrollView(auth);
                    scroll.setHorizontalScrollBarEnabled(false);
                    auth.overlayMessage = AppUtil.createTextView(auth, "", 12.0f, -12237477, false);
                    // Monospace, a single line, horizontal scrolling and selectable text keep a
                    // long secret on one line. It can be scrolled and selected inside the
                    // HorizontalScrollView.
                    auth.overlayMessage.setTypeface(Typeface.MONOSPACE);
                    auth.overlayMessage.setSingleLine(true);
                    auth.overlayMessage.setHorizontallyScrolling(true);
                    auth.overlayMessage.setTextIsSelectable(true);
                    auth.overlayMessage.setBackground(AppUtil.roundedDrawable(auth, -854021, 10));
                    AppUtil.setPaddingDp(auth.overlayMessage, auth, 12, 10, 12, 10);
                    scroll.addView(auth.overlayMessage, new FrameLayout.LayoutParams(-2, -2));
                    LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -2);
                    scrollParams.topMargin = AppUtil.dp(auth, 12);
                    card.addView(scroll, scrollParams);
                    auth.copyStatus = AppUtil.createTextView(auth, "复制", 14.0f, -16022336, true);
                    auth.copyStatus.setGravity(Gravity.CENTER);
                    auth.copyStatus.setBackground(AppUtil.roundedDrawable(auth, -1509891, 10));
                    auth.copyStatus.setMinHeight(AppUtil.dp(auth, 44));
                    auth.copyStatus.setClickable(true);
                    // The copy button and the save button further down share one listener class
                    // and are told apart by the second argument.
                    auth.copyStatus.setOnClickListener(new AiAuthClickListener2(auth, 0));
                    LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(-1, -2);
                    copyParams.topMargin = AppUtil.dp(auth, 10);
                    card.addView(auth.copyStatus, copyParams);
                    TextView warning = AppUtil.createTextView(auth, "只显示这一次。请现在复制保存，关闭后不再显示。", 12.0f, -50384, true);
                    warning.setLineSpacing(AppUtil.dp(auth, 2), 1.0f);
                    LinearLayout.LayoutParams warningParams = new LinearLayout.LayoutParams(-1, -2);
                    warningParams.topMargin = AppUtil.dp(auth, 12);
                    card.addView(warning, warningParams);
                    TextView hint2 = AppUtil.createTextView(auth, "离开这个页面后无法再查看，请先复制。", 12.0f, -7697767, false);
                    LinearLayout.LayoutParams hint2Params = new LinearLayout.LayoutParams(-1, -2);
                    hint2Params.topMargin = AppUtil.dp(auth, 6);
                    card.addView(hint2, hint2Params);
                    View saveButton = AppUtil.createPrimaryButton(auth, "我已保存");
                    saveButton.setOnClickListener(new AiAuthClickListener2(auth, 1));
                    LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(-1, -2);
                    saveParams.topMargin = AppUtil.dp(auth, 16);
                    card.addView(saveButton, saveParams);
                    FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(-1, -2);
                    cardParams.gravity = Gravity.CENTER;
                    stage.addView(card, cardParams);
                    auth.overlay.addView(stage, new FrameLayout.LayoutParams(-1, -1));
                    // The overlay is added last to the activity's root, so it fills the screen on
                    // top of the existing content.
                    auth.root.addView(auth.overlay, new FrameLayout.LayoutParams(-1, -1));
                }
                // The label uses the trimmed input name. A missing field, or a blank entry, falls
                // back to the default label.
                EditText input = auth.inputField;
                String name = "AI 助手";
                if (input != null) {
                    name = input.getText().toString().trim();
                    if (name.length() == 0) {
                        name = "AI 助手";
                    }
                }
                auth.hintText.setText(name + " · 已生效");
                auth.overlayMessage.setText(auth.credentialText);
                // The copy button text is reset on each show, in case a previous copy changed it.
                auth.copyStatus.setText("复制");
                // The overlay is kept hidden until its texts are set.
                auth.overlay.setVisibility(View.VISIBLE);
                return;
            }
            // Creation failed. The owner is the kind-3 task. The create button gets its text and
            // opacity back whether or not the auth handler takes the error.
            case 2: {
                Exception error = (Exception) data;
                SubmitFinishTask task = (SubmitFinishTask) owner;
                AiAuthActivity auth = (AiAuthActivity) task.onReplySent;
                auth.ready = false;
                TextView createButton = auth.createButton;
                if (createButton != null) {
                    createButton.setText("创建授权");
                    ((AiAuthActivity) task.onReplySent).createButton.setAlpha(1.0f);
                }
                if (!AppUtil.handleAuthError((AiAuthActivity) task.onReplySent, error)) {
                    // Only an ApiException carries an error code. Any other exception uses "",
                    // which matches neither code below.
                    String code = error instanceof ApiException ? ((ApiException) error).errorCode : "";
                    // A null or empty message gets the fallback text. Case 4 below checks only for
                    // null.
                    AppUtil.showToast((AiAuthActivity) task.onReplySent, error.getMessage() == null || error.getMessage().length() == 0 ? "创建失败，请稍后再试" : error.getMessage());
                    // For these two codes the form is reset and the credential list reloaded after
                    // the toast, so the screen shows the server's current list.
                    if ("MCP_TOO_MANY_TOKENS".equals(code) || "NOT_FOUND".equals(code)) {
                        ((AiAuthActivity) task.onReplySent).resetCreateForm();
                        ((AiAuthActivity) task.onReplySent).loadCredentials();
                    }
                }
                return;
            }
            // Background step: posts the JSON request in `payload` to the token endpoint. The
            // result goes to kind 1 and an exception to kind 2. Both wrap this task.
            case 3: {
                AiAuthActivity auth = (AiAuthActivity) owner;
                Handler mainHandler = auth.mainHandler;
                try {
                    mainHandler.post(new SubmitFinishTask(this, ApiClient.getInstance(auth).post("/api/me/mcp/tokens", (JSONObject) data), 1));
                } catch (Exception error) {
                    mainHandler.post(new SubmitFinishTask(this, error, 2));
                }
                return;
            }
            // Failure step for an ActivityActionTask on the AI auth screen. A "NOT_FOUND" code
            // reloads the list with no toast, and any other non-auth error shows one.
            case 4: {
                ActivityActionTask task = (ActivityActionTask) owner;
                AiAuthActivity auth = (AiAuthActivity) task.activity;
                Exception error = (Exception) data;
                if (!AppUtil.handleAuthError(auth, error)) {
                    String code = error instanceof ApiException ? ((ApiException) error).errorCode : "";
                    if ("NOT_FOUND".equals(code)) {
                        ((AiAuthActivity) task.activity).loadCredentials();
                    } else {
                        AppUtil.showToast((AiAuthActivity) task.activity, error.getMessage() == null ? "撤销失败，请稍后再试" : error.getMessage());
                    }
                }
                return;
            }
            // Failure step for a McpTokenTask that only shows a toast, with a fallback text when
            // the message is null.
            case 5: {
                McpTokenTask task = (McpTokenTask) owner;
                AiAuthActivity auth = task.activity;
                Exception error = (Exception) data;
                if (!AppUtil.handleAuthError(auth, error)) {
                    AppUtil.showToast(task.activity, error.getMessage() == null ? "撤销失败，请稍后再试" : error.getMessage());
                }
                return;
            }
            // Applies a loaded credential list. It sets the loading flag, the list, the counts and
            // the options on the activity before redrawing buttons and rows.
            case 6: {
                McpTokenTask task = (McpTokenTask) owner;
                AiAuthActivity auth = task.activity;
                auth.loading = false;
                JSONObject result = (JSONObject) data;
                // A null result is replaced by an empty object. The list and the options then
                // become null, the active count 0, and the maximum 5.
                if (result == null) {
                    result = new JSONObject();
                }
                auth.credentials = result.optJSONArray("list");
                auth.usedCount = result.optInt("active", 0);
                // The maximum defaults to 5 and is also forced to 5 for any value of 0 or less.
                // For example, "max_active": 0 gives 5, while 3 stays 3.
                if ((auth.maxCount = result.optInt("max_active", 5)) <= 0) {
                    auth.maxCount = 5;
                }
                auth.expiryOptions = result.optJSONArray("expires_options");
                JSONObject scopes = result.optJSONObject("scopes_options");
                // The presets come only from the "read" array under "scopes_options". No scopes
                // object means null presets.
                auth.presetList = scopes == null ? null : scopes.optJSONArray("read");
                if (scopes != null) {
                    scopes.optJSONArray("write");
                }
                TextView limitHint = auth.limitHint;
                if (limitHint != null) {
                    limitHint.setText("最多 " + auth.maxCount + " 个有效凭据，请先撤销旧的");
                }
                // Both redraws run after all fields are set, so they read the new counts and list.
                auth.updateButtons();
                task.activity.renderCredentials();
                return;
            }
            // Failed list load. Unless the auth handler takes the error, the credential area is
            // replaced by a message and a retry link. Nothing is drawn when `credentialList` is
            // null.
            case 7: {
                AiAuthActivity auth = ((McpTokenTask) owner).activity;
                auth.loading = false;
                Exception error = (Exception) data;
                if (!AppUtil.handleAuthError(auth, error)) {
                    ViewGroup credentialList = auth.credentialList;
                    if (credentialList != null) {
                        credentialList.removeAllViews();
                        LinearLayout box = AppUtil.createVerticalLayout(auth);
                        box.setGravity(Gravity.CENTER);
                        AppUtil.setPaddingDp(box, auth, 20, 26, 20, 26);
                        TextView text = AppUtil.createTextView(auth, error.getMessage() == null || error.getMessage().length() == 0 ? "加载失败，请稍后再试" : error.getMessage(), 13.0f, -7697767, false);
                        text.setGravity(Gravity.CENTER);
                        box.addView(text);
                        TextView retry = AppUtil.createTextView(auth, "重试", 14.0f, -16022336, true);
                        retry.setGravity(Gravity.CENTER);
                        retry.setPadding(AppUtil.dp(auth, 18), AppUtil.dp(auth, 8), AppUtil.dp(auth, 18), AppUtil.dp(auth, 8));
                        // The retry link uses the shared click listener with selector 5.
                        retry.setOnClickListener(new AiAuthClickListener2(auth, 5));
                        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(-2, -2);
                        retryParams.topMargin = AppUtil.dp(auth, 12);
                        box.addView(retry, retryParams);
                        auth.credentialList.addView(box);
                    }
                }
                return;
            }
            // Shows announcements minus the one whose id matches the loader's `announcementId`.
            // Null entries are dropped, and a null array gives an empty list.
            case 8: {
                JSONArray items = (JSONArray) data;
                AnnouncementLoader task = (AnnouncementLoader) owner;
                JSONArray kept = new JSONArray();
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    // An empty `announcementId` keeps every item. With id "7", items whose "id" is
                    // "7" are left out and all others stay, in their original order.
                    if (item != null && (task.announcementId.length() <= 0 || !task.announcementId.equals(item.optString("id", "")))) {
                        kept.put(item);
                    }
                }
                AnnouncementActivity.showAnnouncements(task.activity, kept);
                return;
            }
            // Rebuilds the blocked-users list from the "list" array. The owner is a UiTaskRunnable
            // whose `target` is the screen.
            case 9: {
                BlockedUsersActivity activity = (BlockedUsersActivity) ((UiTaskRunnable) owner).target;
                activity.loading = false;
                JSONArray items = ((JSONObject) data).optJSONArray("list");
                activity.listContainer.removeAllViews();
                // No array, or an empty one, shows a two-line empty state and stops.
                if (items == null || items.length() == 0) {
                    LinearLayout empty = AppUtil.createVerticalLayout(activity);
                    empty.setGravity(Gravity.CENTER);
                    AppUtil.setPaddingDp(empty, activity, 20, 40, 20, 40);
                    empty.addView(AppUtil.createTextView(activity, "还没有拉黑任何人", 14.0f, -12237477, true));
                    TextView hint = AppUtil.createTextView(activity, "在聊天页右上角可以拉黑对方，拉黑后互相收不到消息", 12.0f, -7697767, false);
                    hint.setGravity(Gravity.CENTER);
                    hint.setPadding(0, AppUtil.dp(activity, 6), 0, 0);
                    empty.addView(hint);
                    activity.listContainer.addView(empty);
                    return;
                }
                // `i` counts raw array positions, including null entries that are skipped. It also
                // picks the avatar colour, so colours follow array positions.
                int i = 0;
                while (i < items.length()) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null) {
                        ViewGroup row = activity.listContainer;
                        // The id is read from "user_id", then "id", then 0. The remove button
                        // further down is bound to this value.
                        int userId = item.optInt("user_id", item.optInt("id", 0));
                        String nickname = item.optString("nickname", "邻居");
                        String time = item.optString("time_text", "");
                        // The time is taken from the first non-empty field among "time_text",
                        // "blocked_at" and "created_at".
                        if (time.length() == 0) {
                            time = item.optString("blocked_at", "");
                        }
                        if (time.length() == 0) {
                            time = item.optString("created_at", "");
                        }
                        // Longer values keep only their first 16 characters. A value of 16
                        // characters or fewer is shown whole.
                        if (time.length() > 16) {
                            time = time.substring(0, 16);
                        }
                        LinearLayout itemRow = AppUtil.createHorizontalLayout(activity);
                        itemRow.setGravity(Gravity.CENTER_VERTICAL);
                        itemRow.setBackground(AppUtil.strokedRoundDrawable(activity, -1, -1776406, 14));
                        AppUtil.setPaddingDp(itemRow, activity, 14, 12, 14, 12);
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                        rowParams.bottomMargin = AppUtil.dp(activity, 10);
                        itemRow.setLayoutParams(rowParams);
                        TextView avatarView = AppUtil.createTextView(activity, nickname.length() > 0 ? nickname.substring(0, 1) : "邻", 15.0f, -12237477, true);
                        avatarView.setGravity(Gravity.CENTER);
                        avatarView.setBackground(AppUtil.roundedDrawable(activity, AppUtil.avatarColors(i)[0], 999));
                        itemRow.addView(avatarView, new LinearLayout.LayoutParams(AppUtil.dp(activity, 38), AppUtil.dp(activity, 38)));
                        ViewGroup textCol = AppUtil.createVerticalLayout(activity);
                        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                        textParams.leftMargin = AppUtil.dp(activity, 10);
                        TextView nameView = AppUtil.createTextView(activity, nickname, 14.0f, -12237477, true);
                        nameView.setSingleLine(true);
                        textCol.addView(nameView);
                        // The time line is left out when all three fields were empty.
                        if (time.length() > 0) {
                            TextView timeView = AppUtil.createTextView(activity, "拉黑于 ".concat(time), 10.5f, -7697767, false);
                            timeView.setPadding(0, AppUtil.dp(activity, 3), 0, 0);
                            textCol.addView(timeView);
                        }
                        itemRow.addView(textCol, textParams);
                        TextView removeView = AppUtil.createTextView(activity, "取消拉黑", 12.0f, -16022336, true);
                        removeView.setGravity(Gravity.CENTER);
                        removeView.setBackground(AppUtil.strokedRoundDrawable(activity, -1, -1776406, 999));
                        removeView.setPadding(AppUtil.dp(activity, 14), AppUtil.dp(activity, 7), AppUtil.dp(activity, 14), AppUtil.dp(activity, 7));
                        removeView.setClickable(true);
                        // The remove button is bound to this row's user id through the listener.
                        removeView.setOnClickListener(new ActivityClickListener2(activity, userId, 1));
                        itemRow.addView(removeView);
                        row.addView(itemRow);
                    }
                    i++;
                }
                return;
            }
            // Failed load of the blocked list. Unless the auth handler takes the error, the list
            // shows a title, the error text and a tappable retry line.
            case 10: {
                BlockedUsersActivity activity = (BlockedUsersActivity) ((UiTaskRunnable) owner).target;
                activity.loading = false;
                Exception error = (Exception) data;
                if (!AppUtil.handleAuthError(activity, error)) {
                    activity.listContainer.removeAllViews();
                    LinearLayout box = AppUtil.createVerticalLayout(activity);
                    box.setGravity(Gravity.CENTER);
                    AppUtil.setPaddingDp(box, activity, 20, 40, 20, 40);
                    box.addView(AppUtil.createTextView(activity, "名单加载失败", 14.0f, -12237477, true));
                    TextView message = AppUtil.createTextView(activity, error.getMessage() == null ? "稍后再试" : error.getMessage(),
                            12.0f, -7697767, false);
                    message.setGravity(Gravity.CENTER);
                    message.setPadding(0, AppUtil.dp(activity, 6), 0, 0);
                    box.addView(message);
                    TextView retry = AppUtil.createTextView(activity, "点此重试", 13.0f, -15751190, true);
                    retry.setGravity(Gravity.CENTER);
                    retry.setPadding(0, AppUtil.dp(activity, 12), 0, 0);
                    retry.setClickable(true);
                    // Only the retry line is clickable here. In case 15 the whole box is.
                    retry.setOnClickListener(new BlockedUsersClickListener(activity, 1));
                    box.addView(retry);
                    activity.listContainer.addView(box);
                }
                return;
            }
            // An action on one blocked user failed. The owner is a BackgroundTask2 whose `payload`
            // is the view that started the action.
            case 11: {
                BackgroundTask2 task = (BackgroundTask2) owner;
                ((View) task.payload).setEnabled(true);
                BlockedUsersActivity activity = (BlockedUsersActivity) task.target;
                Exception error = (Exception) data;
                if (!AppUtil.handleAuthError(activity, error)) {
                    AppUtil.showToast((BlockedUsersActivity) task.target,
                            error.getMessage() == null ? "操作失败，请重试" : error.getMessage());
                }
                return;
            }
            // Posting a message failed. The post button is re-enabled first. Then the error goes
            // through auth handling, the real-name checks, the hold-unsent path, or a plain
            // message, in that order.
            case 12: {
                BackgroundTask2 task = (BackgroundTask2) owner;
                BoardActivity board = (BoardActivity) task.target;
                board.postButton.setEnabled(true);
                Exception error = (Exception) data;
                if (!AppUtil.handleAuthError(board, error)) {
                    String code = error instanceof ApiException ? ((ApiException) error).errorCode : "";
                    // The two real-name codes skip both the hold-unsent and message paths. They
                    // show a toast and open the real-name screen.
                    if (!"REALNAME_REQUIRED".equals(code) && !"REALNAME_PENDING".equals(code)) {
                        if (AppUtil.shouldHoldUnsent(error)) {
                            // The held post keeps its text from task.payload with a reason string.
                            // The input is cleared, the keyboard hidden and the reply target reset
                            // so the next post starts fresh.
                            board.pendingPosts.add(new String[]{(String) task.payload, AppUtil.describePostBlock(error)});
                            TextView input = board.inputField;
                            if (input != null) {
                                input.setText("");
                            }
                            AppUtil.hideKeyboard(board, board.inputField);
                            board.replyToId = 0;
                            board.inputField.setHint("回复邻居…");
                            board.inputField.setText("");
                            View replyBar = board.replyBar;
                            if (replyBar != null) {
                                replyBar.setVisibility(View.GONE);
                            }
                            board.renderPendingPosts();
                        } else {
                            // The message goes through the pending progress button when there is
                            // one. The field is then cleared, so a later failure falls back to a
                            // toast.
                            SubmitMorphButton progress = board.submitProgress;
                            String fallback = "发布失败";
                            if (progress != null) {
                                progress.showMessage(error.getMessage() != null ? error.getMessage() : fallback);
                                board.submitProgress = null;
                            } else {
                                AppUtil.showToast(board, error.getMessage() != null ? error.getMessage() : fallback);
                            }
                        }
                    } else {
                        AppUtil.showToast(board, "留言也需要先完成实名认证");
                        board.startActivity(new Intent(board, RealnameActivity.class));
                    }
                }
                return;
            }
            case 13: {
                ActivityActionTask task = (ActivityActionTask) owner;
                BoardActivity board = (BoardActivity) task.activity;
                Exception error = (Exception) data;
                if (!AppUtil.handleAuthError(board, error)) {
                    AppUtil.showToast((BoardActivity) task.activity,
                            error.getMessage() == null ? "删除失败" : error.getMessage());
                }
                return;
            }
            // Rebuilds the board list from a JSON array of posts. Each post gets a card with
            // author, optional badge or pin, body, inline replies and an action row.
            case 14: {
                BoardActivity board = (BoardActivity) ((UiTaskRunnable) owner).target;
                board.loading = false;
                JSONArray posts = (JSONArray) data;
                board.postList.removeAllViews();
                // A null or empty array shows the empty-board card instead. Pending posts are
                // re-rendered only in the non-empty branch.
                if (posts != null && posts.length() != 0) {
                    for (int i = 0; i < posts.length(); i++) {
                        JSONObject post = posts.optJSONObject(i);
                        if (post != null) {
                            ViewGroup postList = board.postList;
                            LinearLayout postCard = AppUtil.createVerticalLayout(board);
                            postCard.setBackground(AppUtil.roundedDrawable(board, -1, 14));
                            AppUtil.setPaddingDp(postCard, board, 14, 11, 14, 11);
                            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
                            cardParams.bottomMargin = AppUtil.dp(board, 9);
                            postCard.setLayoutParams(cardParams);
                            JSONObject author = post.optJSONObject("author");
                            String authorName;
                            if (author == null) {
                                authorName = "邻居";
                            } else {
                                authorName = author.optString("nickname", "邻居");
                            }
                            if (author != null) {
                                // The author id is read here but not stored. The chat link in
                                // `renderDetail` is the only place an author id is used.
                                author.optInt("id", 0);
                            }
                            ViewGroup headerRow = AppUtil.createHorizontalLayout(board);
                            String initial;
                            if (authorName.length() > 0) {
                                initial = authorName.substring(0, 1);
                            } else {
                                initial = "邻";
                            }
                            TextView avatar = AppUtil.createTextView(board, initial, 12.5f, -12237477, true);
                            avatar.setGravity(Gravity.CENTER);
                            // The avatar colour follows the post's index `i`, so neighbouring
                            // posts differ in colour. The detail screen always uses index 0.
                            avatar.setBackground(AppUtil.roundedDrawable(board, AppUtil.avatarColors(i)[0], 999));
                            avatar.setClickable(true);
                            headerRow.addView(avatar, new LinearLayout.LayoutParams(AppUtil.dp(board, 26), AppUtil.dp(board, 26)));
                            ViewGroup nameRow = AppUtil.createHorizontalLayout(board);
                            LinearLayout.LayoutParams nameRowParams = new LinearLayout.LayoutParams(-2, -2);
                            nameRowParams.leftMargin = AppUtil.dp(board, 7);
                            nameRow.addView(AppUtil.createTextView(board, authorName, 13.0f, -12237477, true));
                            JSONObject badge;
                            if (author == null) {
                                badge = null;
                            } else {
                                badge = author.optJSONObject("badge");
                            }
                            // A server "badge" object takes priority. Its "cls" of "official"
                            // gives the dark style, and any other value gives the light one.
                            // Without a badge, an author whose real-name status is "approved" gets
                            // a fixed label.
                            if (badge != null) {
                                boolean official = "official".equals(badge.optString("cls", ""));
                                TextView badgeView = AppUtil.createTextView(board, badge.optString("text", ""), 9.5f,
                                        official ? -1 : -10592656, true);
                                badgeView.setBackground(AppUtil.roundedDrawable(board, official ? -12237477 : -1509891, 4));
                                badgeView.setPadding(AppUtil.dp(board, 4), AppUtil.dp(board, 1), AppUtil.dp(board, 4), AppUtil.dp(board, 1));
                                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
                                badgeParams.leftMargin = AppUtil.dp(board, 4);
                                nameRow.addView(badgeView, badgeParams);
                            } else if (author != null
                                    && "approved".equals(author.optString("realname_status", ""))) {
                                TextView badgeView = AppUtil.createTextView(board, "已认证", 9.5f, -10592656, true);
                                badgeView.setBackground(AppUtil.roundedDrawable(board, -1509891, 4));
                                badgeView.setPadding(AppUtil.dp(board, 4), AppUtil.dp(board, 1), AppUtil.dp(board, 4), AppUtil.dp(board, 1));
                                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
                                badgeParams.leftMargin = AppUtil.dp(board, 4);
                                nameRow.addView(badgeView, badgeParams);
                            }
                            headerRow.addView(nameRow, nameRowParams);
                            // A zero-width view with weight 1 takes the free space, which pushes
                            // the time text to the right edge of the header.
                            headerRow.addView(new View(board), new LinearLayout.LayoutParams(0, 1, 1.0f));
                            headerRow.addView(AppUtil.createTextView(board, post.optString("time_text", ""), 10.5f, -7697767, false));
                            postCard.addView(headerRow);
                            // The pinned tag is drawn only when "is_pinned" is true. It sits under
                            // the header with a 7 dp top gap.
                            if (post.optBoolean("is_pinned", false)) {
                                TextView pinned = AppUtil.createTextView(board, "置顶", 9.5f, -1, true);
                                pinned.setBackground(AppUtil.gradientDrawable(board, -40852, -2077094, 3));
                                pinned.setPadding(AppUtil.dp(board, 5), AppUtil.dp(board, 2), AppUtil.dp(board, 5), AppUtil.dp(board, 2));
                                LinearLayout.LayoutParams pinnedParams = new LinearLayout.LayoutParams(-2, -2);
                                pinnedParams.topMargin = AppUtil.dp(board, 7);
                                postCard.addView(pinned, pinnedParams);
                            }
                            TextView body = AppUtil.createTextView(board, post.optString("body", post.optString("content", "")),
                                    13.5f, -10592656, false);
                            body.setLineSpacing(AppUtil.dp(board, 3), 1.0f);
                            body.setPadding(0, AppUtil.dp(board, 7), 0, 0);
                            postCard.addView(body);
                            int postId = post.optInt("id", 0);
                            LinearLayout replyBox = AppUtil.createVerticalLayout(board);
                            replyBox.setBackground(AppUtil.roundedDrawable(board, -854021, 9));
                            replyBox.setPadding(AppUtil.dp(board, 9), AppUtil.dp(board, 6), AppUtil.dp(board, 9), AppUtil.dp(board, 6));
                            JSONArray replies = post.optJSONArray("replies");
                            replyBox.removeAllViews();
                            if (replies != null && replies.length() != 0) {
                                // Replies here run from index 0 upwards, in array order. The
                                // detail screen runs them in reverse.
                                for (int ri = 0; ri < replies.length(); ri++) {
                                    JSONObject reply = replies.optJSONObject(ri);
                                    if (reply != null) {
                                        JSONObject replyUser = reply.optJSONObject("author");
                                        String rName;
                                        if (replyUser != null) {
                                            rName = replyUser.optString("nickname", "邻居");
                                        } else {
                                            rName = reply.optString("nickname", "邻居");
                                        }
                                        String rBody = reply.optString("body", reply.optString("content", ""));
                                        SpannableStringBuilder spannable = new SpannableStringBuilder();
                                        spannable.append(rName).append("：").append(rBody);
                                        // The spans are the same as on the detail screen. Bold
                                        // text and the accent colour cover the name and its colon,
                                        // `rName.length() + 1` characters.
                                        spannable.setSpan(new StyleSpan(1), 0, rName.length() + 1, 33);
                                        spannable.setSpan(new ForegroundColorSpan(-16022336), 0, rName.length() + 1, 33);
                                        TextView replyText = AppUtil.createTextView(board, "", 12.0f, -10592656, false);
                                        replyText.setText(spannable);
                                        replyText.setLineSpacing(AppUtil.dp(board, 2), 1.0f);
                                        replyText.setPadding(0, AppUtil.dp(board, 2), 0, AppUtil.dp(board, 2));
                                        replyBox.addView(replyText);
                                    }
                                }
                            }
                            // The reply box is added only when at least one reply row was built.
                            // Posts with no valid replies get no empty grey box.
                            if (replyBox.getChildCount() > 0) {
                                LinearLayout.LayoutParams replyBoxParams = new LinearLayout.LayoutParams(-1, -2);
                                replyBoxParams.topMargin = AppUtil.dp(board, 8);
                                postCard.addView(replyBox, replyBoxParams);
                            }
                            LinearLayout actionRow = AppUtil.createHorizontalLayout(board);
                            actionRow.setPadding(0, AppUtil.dp(board, 8), 0, 0);
                            View replyAction = AppUtil.createTextView(board, "回复", 11.5f, -7697767, false);
                            replyAction.setClickable(true);
                            replyAction.setOnClickListener(new BoardReplyClickListener(board, post, authorName, 0));
                            actionRow.addView(replyAction);
                            // A positive "replies_more" changes the label to the remaining count
                            // and makes it open the post. Otherwise the label shows "reply_count"
                            // and is not clickable.
                            int moreReplies = post.optInt("replies_more", 0);
                            View replyCount = AppUtil.createTextView(board,
                                    moreReplies > 0
                                    ? "还有 " + moreReplies + " 条回复"
                                    : post.optInt("reply_count", 0) + " 条回复", 11.5f, -7697767,
                                    false);
                            LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(-2, -2);
                            countParams.leftMargin = AppUtil.dp(board, 14);
                            if (moreReplies > 0) {
                                replyCount.setClickable(true);
                                replyCount.setOnClickListener(new BoardPostClickListener(board, postId, 0));
                            }
                            actionRow.addView(replyCount, countParams);
                            if (post.optBoolean("is_mine", false)) {
                                View deleteAction = AppUtil.createTextView(board, "删除", 11.5f, -50384, false);
                                LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(-2, -2);
                                deleteParams.leftMargin = AppUtil.dp(board, 14);
                                deleteAction.setClickable(true);
                                deleteAction.setOnClickListener(new BoardDeleteClickListener(board, post, 2));
                                actionRow.addView(deleteAction, deleteParams);
                            }
                            postCard.addView(actionRow);
                            // One listener instance opens the post from both the card and the
                            // avatar.
                            BoardPostClickListener openPost = new BoardPostClickListener(board, postId, 1);
                            postCard.setOnClickListener(openPost);
                            avatar.setOnClickListener(openPost);
                            postList.addView(postCard);
                        }
                    }
                    TextView footer = AppUtil.createTextView(board,
                            "只显示本小区留言 · 请文明发言",
                            11.0f, -7697767, false);
                    footer.setGravity(Gravity.CENTER);
                    footer.setPadding(0, AppUtil.dp(board, 8), 0, AppUtil.dp(board, 4));
                    board.postList.addView(footer);
                    // Called after the server posts and the footer are added, so pending posts are
                    // rendered after the list is rebuilt.
                    board.renderPendingPosts();
                } else {
                    ViewGroup postList = board.postList;
                    ViewGroup card = AppUtil.createCardLayout(board, 24);
                    LinearLayout box = AppUtil.createVerticalLayout(board);
                    box.setGravity(Gravity.CENTER);
                    box.addView(AppUtil.createTextView(board, "留言板还是空的", 15.0f, -12237477, true));
                    TextView hint = AppUtil.createTextView(board,
                            "物业通知、邻里招呼都可以发在这里",
                            12.0f, -7697767, false);
                    hint.setGravity(Gravity.CENTER);
                    hint.setPadding(0, AppUtil.dp(board, 6), 0, 0);
                    box.addView(hint);
                    card.addView(box);
                    postList.addView(card);
                }
                return;
            }
            // Failed board load. Unless the auth handler takes the error, the list shows a card
            // with a title, the error text and a retry line.
            case 15: {
                BoardActivity board = (BoardActivity) ((UiTaskRunnable) owner).target;
                board.loading = false;
                Exception error = (Exception) data;
                if (!AppUtil.handleAuthError(board, error)) {
                    board.postList.removeAllViews();
                    ViewGroup card = AppUtil.createCardLayout(board, 24);
                    LinearLayout box = AppUtil.createVerticalLayout(board);
                    box.setGravity(Gravity.CENTER);
                    box.addView(AppUtil.createTextView(board, "留言加载失败", 14.0f, -12237477, true));
                    TextView message = AppUtil.createTextView(board,
                            error.getMessage() == null ? "下拉或重新进入试试"
                            : error.getMessage(), 12.0f, -7697767, false);
                    message.setPadding(0, AppUtil.dp(board, 6), 0, 0);
                    message.setGravity(Gravity.CENTER);
                    box.addView(message);
                    TextView retry = AppUtil.createTextView(board, "点此重试", 13.0f, -15751190, true);
                    retry.setPadding(0, AppUtil.dp(board, 10), 0, 0);
                    box.addView(retry);
                    // The whole box is clickable. A tap anywhere on the card triggers the retry
                    // listener, not just the retry text.
                    box.setClickable(true);
                    box.setOnClickListener(new BoardClickListener(board, 3));
                    card.addView(box);
                    board.postList.addView(card);
                }
                return;
            }
            // Kinds 16 to 28 call the private methods above, which read `onReplySent` and
            // `payload` themselves.
            case 16:
                onDeleteFailed();
                return;
            case 17:
                onReplyFailed();
                return;
            case 18:
                sendReply();
                return;
            case 19:
                renderDetail();
                return;
            case 20:
                loadPostFailed();
                return;
            case 21:
                onOpenChatFailed();
                return;
            case 22:
                renderCertStatus();
                return;
            case 23:
                onSendCodeFailed();
                return;
            case 24:
                sendVerifyCode();
                return;
            case 25:
                onChangePhoneSuccess();
                return;
            case 26:
                onChangePhoneFailed();
                return;
            case 27:
                onChatLoadFailed();
                return;
            case 28:
                onImageSendFailed();
                return;
            // Background step for a chat photo. It decodes the file in `payload` with
            // downsampling, adds a watermark, compresses, uploads, deletes the file and sends the
            // image message. Any failure is posted to kind 28.
            default: {
                File file = (File) data;
                ChatActivity activity = (ChatActivity) owner;
                try {
                    // The first pass reads only the image size, so no pixel memory is allocated
                    // yet.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                    // double the sample size while both sides stay at least 2000 px
                    int sampleSize = 1;
                    // Example: 8000×6000 px. Trying 2 gives 4000 and 3000, both at least 2000, so
                    // the sample becomes 2. Trying 4 gives 2000 and 1500, and the loop stops. The
                    // image then decodes at about 4000×3000. Any image with a side under 4000 px
                    // keeps a sample size of 1.
                    while (true) {
                        int outWidth = bounds.outWidth;
                        int next = sampleSize * 2;
                        if (outWidth / next < 2000 || bounds.outHeight / next < 2000) {
                            break;
                        }
                        sampleSize = next;
                    }
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inSampleSize = sampleSize;
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
                    // A null bitmap is turned into an exception, so it takes the same failure path
                    // as other errors.
                    if (bitmap == null) {
                        throw new Exception("照片读取失败");
                    }
                    String nickname = "邻居";
                    try {
                        // The watermark name comes from the saved user JSON. Any parse error, or
                        // an empty nickname, keeps the default.
                        String savedName = new JSONObject(AppUtil.getUserJson(activity)).optString("nickname", "");
                        if (savedName.length() > 0) {
                            nickname = savedName;
                        }
                    } catch (Exception e) {
                        // keep the default nickname
                    }
                    // The watermark time uses the current moment, formatted with a fixed pattern
                    // and locale.
                    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
                    ImageData compressed = AppUtil.compressImage(AppUtil.addWatermark(bitmap, nickname, AppUtil.getWatermarkLabel(activity), time), 1600, 85, 60, 409600);
                    // A null result from compression becomes an exception, so kind 28 reports it
                    // like an upload error.
                    if (compressed == null) {
                        throw new Exception("照片压缩失败");
                    }
                    // `compressed.first` is the part that is uploaded. The returned URL is what
                    // the chat message sends.
                    String imageUrl = AppUtil.uploadImage(activity, compressed.first);
                    try {
                        // The local file is deleted only after the upload returns. An earlier
                        // failure leaves the file in place, and an error during the delete is
                        // ignored.
                        file.delete();
                    } catch (Exception e) {
                        // best effort cleanup
                    }
                    activity.sendMessage(imageUrl, "image");
                    return;
                } catch (Exception e) {
                    // Wraps this task, so `onImageSendFailed` can reach the ChatActivity through
                    // it.
                    activity.handler.post(new SubmitFinishTask(this, e, 28));
                }
                return;
            }
        }
    }
}
