/*
 * Runs one of many small jobs chosen by type (0 to 27, with every other value, including 28, going
 * to the default branch), casting target to the class that type expects. Most cases handle success
 * on the main thread: they show a toast, restore buttons or input fields, and reload the owning
 * screen. Cases 3, 7, 10, 18, 21 and 25 instead call ApiClient and pass the outcome on through a
 * handler or runOnUiThread as a ResultCallback, MainThreadTask or UiTaskRunnable. Those follow-ups
 * receive this runnable as target, and so some later cases (17, 20, 24) unwrap an earlier
 * UiTaskRunnable to find their activity.
 */
package com.almevan.app;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UiTaskRunnable implements Runnable {
    public final int type;
    public final Object target;
    public final Object payload;

    /**
     * This constructor always uses type 28, which has no case of its own, so run() ends in the
     * default branch and rebuilds the FeedbackActivity form reached through the callback's target.
     */
    public UiTaskRunnable(DeferredViewTask callback, String unused) {
        this.type = 28;
        this.target = callback;
        this.payload = callback;
    }

    public UiTaskRunnable(int type, Object target) {
        this.type = type;
        this.target = target;
        this.payload = target;
    }

    @Override
    public void run() {
        int type = this.type;
        // This string is only read in case 5.
        String replied = "\u5df2\u56de\u590d";
        Object target = this.target;
        switch (type) {
            case 0: {
                SubmitMorphButton morph = (SubmitMorphButton) target;
                SubmitMorph$RingView ring = morph.ring;
                // Only an unfinished morph is changed: the button gets a rounded background, the
                // ring is shown, and the spin is cancelled and restarted, or the rotation is reset
                // to 0 when animations are off.
                if (!morph.finished) {
                    View button = morph.button;
                    button.setBackground(UiHelper.roundRect(button.getContext(), -15751190, 999));
                    ring.setVisibility(View.VISIBLE);
                    ObjectAnimator spin = ring.spinAnimator;
                    spin.cancel();
                    if (!AnimationHelper.isAnimationEnabled(ring)) {
                        ring.setRotation(0.0F);
                    } else {
                        spin.start();
                    }
                }
                return;
            }
            case 1: {
                ActivityActionTask task = (ActivityActionTask) target;
                // The activity is reached through the ActivityActionTask; after the toast,
                // loadCredentials refreshes the screen.
                UiHelper.showToast((AiAuthActivity) task.activity, "\u5df2\u64a4\u9500");
                AiAuthActivity activity = (AiAuthActivity) task.activity;
                activity.loadCredentials();
                return;
            }
            case 2:
                AnnouncementActivity.showAnnouncements(((AnnouncementLoader) target).activity, null);
                return;
            case 3: {
                BlockedUsersActivity activity = (BlockedUsersActivity) target;
                Handler handler = activity.mainHandler;
                try {
                    // On success the JSON goes to ResultCallback type 9, and on failure the
                    // exception goes to type 10; either way the callback receives this runnable,
                    // not the activity.
                    JSONObject object = ApiClient.getInstance(activity).get("/api/blocks", null);
                    handler.post(new ResultCallback(this, object, 9));
                } catch (Exception e) {
                    handler.post(new ResultCallback(this, e, 10));
                }
                return;
            }
            case 4: {
                BackgroundTask2 task = (BackgroundTask2) target;
                UiHelper.showToast((BlockedUsersActivity) task.target, "\u5df2\u53d6\u6d88\u62c9\u9ed1");
                BlockedUsersActivity activity = (BlockedUsersActivity) task.target;
                activity.loadBlockedUsers();
                return;
            }
            case 5: {
                BackgroundTask2 task = (BackgroundTask2) target;
                BoardActivity board = (BoardActivity) task.target;
                // Resets the board composer after a post: re-enables send, finishes and clears the
                // submit morph, clears replyToId, resets the hint, hides the reply bar and
                // keyboard, then reloads the board.
                board.sendButton.setEnabled(true);
                SubmitMorphButton morph = board.submitProgress;
                if (morph != null) {
                    morph.finishThen(null);
                    // The morph reference is cleared so a later send cannot finish the same morph
                    // a second time.
                    board.submitProgress = null;
                }
                board.input.setText("");
                board.replyToId = 0;
                board.input.setHint("\u56de\u590d\u90bb\u5c45\u2026");
                board.input.setText("");
                View replyBar = board.replyBar;
                if (replyBar != null) {
                    replyBar.setVisibility(View.GONE);
                }
                UiHelper.hideKeyboard(board, board.input);
                // A positive id means this was a reply rather than a new post
                UiHelper.showToast(board, task.arg <= 0 ? "\u5df2\u53d1\u5e03" : replied);
                board.load();
                return;
            }
            case 6: {
                ActivityActionTask task = (ActivityActionTask) target;
                UiHelper.showToast((BoardActivity) task.activity, "\u5df2\u5220\u9664");
                BoardActivity board = (BoardActivity) task.activity;
                board.load();
                return;
            }
            case 7: {
                BoardActivity activity = (BoardActivity) target;
                Handler handler = activity.mainHandler;
                try {
                    JSONArray array = ApiClient.getInstance(activity).get("/api/board", null).optJSONArray("list");
                    handler.post(new ResultCallback(this, array, 14));
                } catch (Exception e) {
                    handler.post(new ResultCallback(this, e, 15));
                }
                return;
            }
            case 8: {
                BoardDetailTask task = (BoardDetailTask) target;
                BoardDetailActivity activity = task.activity;
                activity.showMessage("\u5df2\u5220\u9664");
                // -1 is Activity.RESULT_OK, so the caller sees success as this screen finishes.
                task.activity.setResult(-1);
                task.activity.finish();
                return;
            }
            case 9: {
                ResultCallback callback = (ResultCallback) target;
                BoardDetailActivity activity = (BoardDetailActivity) callback.target;
                // The sending flag and the send button are restored before the reload, so the user
                // can send again at once.
                activity.sending = false;
                activity.sendButton.setEnabled(true);
                BoardDetailActivity detail = (BoardDetailActivity) callback.target;
                UiHelper.hideKeyboard(detail, detail.input);
                ((BoardDetailActivity) callback.target).showMessage("\u5df2\u56de\u590d");
                ((BoardDetailActivity) callback.target).loadReplies();
                return;
            }
            case 10: {
                CertCenterActivity activity = (CertCenterActivity) target;
                try {
                    JSONObject object = ApiClient.getInstance(activity).get("/api/auth/me", null);
                    activity.mainHandler.post(new ResultCallback(this, object, 22));
                } catch (Exception e) {
                }
                return;
            }
            case 11: {
                ChangePhoneActivity activity = (ChangePhoneActivity) ((ResultCallback) target).target;
                activity.isSendingCode = false;
                TextView codeButton = activity.sendCodeButton;
                CountDownTimer countdown = activity.countDownTimer;
                if (countdown != null) {
                    // The old countdown is cancelled before a new SmsCountDownTimer replaces it,
                    // so only one timer drives the button's countdown.
                    countdown.cancel();
                }
                (activity.countDownTimer = new SmsCountDownTimer(codeButton)).start();
                UiHelper.showToast(activity, "\u5df2\u53d1\u5230\u65b0\u624b\u673a\u53f7");
                return;
            }
            case 12: {
                // The ChatActivity is two steps away: the ResultCallback's target is a
                // ChatTaskRunnable, which holds the activity.
                ChatActivity chat = ((ChatTaskRunnable) ((ResultCallback) target).target).activity;
                chat.refreshMessages();
                return;
            }
            case 13: {
                DualResultRunnable task = (DualResultRunnable) target;
                ChatActivity chat = (ChatActivity) task.activity;
                // setSending(false) runs before the keyboard is hidden and the messages refresh,
                // so input is unlocked first.
                chat.setSending(false);
                ChatActivity current = (ChatActivity) task.activity;
                UiHelper.hideKeyboard(current, current.input);
                ((ChatActivity) task.activity).refreshMessages();
                return;
            }
            case 14: {
                ChatTaskRunnable task = (ChatTaskRunnable) target;
                UiHelper.showToast(task.activity, "\u5df2\u62c9\u9ed1\uff0c\u53ef\u5728\u8bbe\u7f6e\u91cc\u53d6\u6d88");
                task.activity.finish();
                return;
            }
            case 15: {
                MainThreadTask task = (MainThreadTask) target;
                ChatActivity chat = (ChatActivity) task.target;
                chat.sending = false;
                TextView sendButton = chat.sendButton;
                if (sendButton != null) {
                    sendButton.setEnabled(true);
                }
                // Clear the input only if it still holds the text that was sent
                String text = ((ChatActivity) task.target).input.getText().toString().trim();
                // Example: with "hi" sent, an input of " hi " trims to "hi" and is cleared, while
                // "hi there" is kept.
                if (text.length() == 0 || text.equals(task.value)) {
                    ((ChatActivity) task.target).input.setText("");
                }
                ChatActivity current = (ChatActivity) task.target;
                UiHelper.hideKeyboard(current, current.input);
                ((ChatActivity) task.target).refreshMessages();
                return;
            }
            case 16: {
                CommunityActivity activity = (CommunityActivity) ((CommunityLocationTask) target).target;
                activity.showNearbyMessage("\u9644\u8fd1\u5c0f\u533a\u6ca1\u53d6\u5230\uff08\u670d\u52a1\u7aef\u63a5\u53e3\u6682\u4e0d\u53ef\u7528\uff09\uff0c\u53ef\u4ee5\u7528\u4e0b\u9762\u7684\u641c\u7d22\u6846\u624b\u8f93\u5c0f\u533a\u540d");
                return;
            }
            case 17: {
                UiTaskRunnable outer = (UiTaskRunnable) target;
                ((CommunityActivity) outer.target).authStatusText.setText("\u8ba4\u8bc1\u72b6\u6001\u8bfb\u53d6\u5931\u8d25");
                ((CommunityActivity) outer.target).authDetailText.setText("\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
                return;
            }
            case 18: {
                Activity activity = (CommunityActivity) target;
                try {
                    JSONObject object = ApiClient.getInstance(activity).get("/api/me/community-status", null);
                    // Unlike most cases, results go back through runOnUiThread; on failure, a type
                    // 17 runnable wrapping this one sets the failure labels.
                    activity.runOnUiThread(new MainThreadTask(this, object, 11));
                } catch (Exception e) {
                    activity.runOnUiThread(new UiTaskRunnable(17, this));
                }
                return;
            }
            case 19:
                ((PostActionTask) target).activity.heartIcon.animate().scaleX(1.0F).scaleY(1.0F).setDuration(180L)
                        .setInterpolator(new OvershootInterpolator(2.0F)).start();
                return;
            case 20: {
                UiTaskRunnable outer = (UiTaskRunnable) target;
                // The target is the type 21 runnable; its DialogClickListener target holds the
                // DetailActivity, which shows the toast and then reloads its detail.
                UiHelper.showToast((DetailActivity) ((DialogClickListener) outer.target).target, "\u5df2\u91cd\u65b0\u4e0a\u67b6 30 \u5929");
                DetailActivity activity = (DetailActivity) ((DialogClickListener) outer.target).target;
                activity.loadDetail();
                return;
            }
            case 21: {
                DetailActivity activity = (DetailActivity) ((DialogClickListener) target).target;
                try {
                    // The post id comes from the activity at the moment this runs; on success,
                    // type 20 receives this runnable as its target.
                    ApiClient.getInstance(activity).post("/api/posts/" + activity.postId + "/renew", new JSONObject());
                    activity.handler.post(new UiTaskRunnable(20, this));
                } catch (Exception e) {
                    activity.handler.post(new MainThreadTask(this, e, 12));
                }
                return;
            }
            case 22: {
                MainThreadTask task = (MainThreadTask) target;
                DialogShowListener dialog = (DialogShowListener) ((MultiClickListener) task.target).target;
                UiHelper.hideKeyboard(dialog.activity, dialog.input);
                ((DialogShowListener) ((MultiClickListener) task.target).target).dialog.dismiss();
                UiHelper.showToast(((DialogShowListener) ((MultiClickListener) task.target).target).activity, "\u7559\u8a00\u5df2\u53d1\u9001");
                return;
            }
            case 23: {
                PostActionTask2 task = (PostActionTask2) target;
                UiHelper.showToast(task.activity, "\u5df2\u91cd\u65b0\u4e0a\u67b6 30 \u5929");
                FavoritesActivity activity = task.activity;
                // Renew reloads with true, while the like result in case 26 reloads with false.
                activity.reload(true);
                return;
            }
            case 24: {
                UiTaskRunnable outer = (UiTaskRunnable) target;
                UiHelper.showToast(((FavoritesDialogClickListener) outer.target).activity, "\u5df2\u5220\u9664");
                FavoritesActivity activity = ((FavoritesDialogClickListener) outer.target).activity;
                activity.reload(true);
                return;
            }
            case 25: {
                FavoritesDialogClickListener task = (FavoritesDialogClickListener) target;
                FavoritesActivity activity = task.activity;
                try {
                    // The deleted id is the listener's targetId; on success, type 24 unwraps this
                    // runnable to toast and reload(true).
                    ApiClient.getInstance(activity).delete("/api/posts/" + task.targetId);
                    activity.mainHandler.post(new UiTaskRunnable(24, this));
                } catch (Exception e) {
                    activity.mainHandler.post(new MainThreadTask(this, e, 23));
                }
                return;
            }
            case 26: {
                PostActionTask2 task = (PostActionTask2) target;
                UiHelper.showToast(task.activity, "\u5df2\u53d6\u6d88\u559c\u6b22");
                FavoritesActivity activity = task.activity;
                activity.reload(false);
                return;
            }
            case 27:
                ((FavoritesTask) target).activity.loading = false;
                return;
            default: {
                // The DeferredViewTask's target is cast to FeedbackActivity, whose form is then
                // rebuilt.
                FeedbackActivity activity = (FeedbackActivity) ((DeferredViewTask) target).target;
                activity.buildForm();
                return;
            }
        }
    }
}
