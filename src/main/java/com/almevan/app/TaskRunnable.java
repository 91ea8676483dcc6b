/*
 * Runs one of many small UI or network jobs, picked by an integer id, on one untyped target whose
 * expected class depends on that id. Network ids call ApiClient and post a result wrapper that
 * carries its own code to the activity's Handler; they catch exceptions, so a failure is posted as
 * well. The other ids change views and activity state directly. Several jobs come in pairs: 3
 * posts 2, 5 posts 4 on failure, 14 posts 13, and 12 starts 11 on a new thread. Any id outside 0
 * to 28 falls through to the password countdown.
 */
package com.almevan.app;

import android.content.Intent;
import android.os.Handler;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
   /**
    * Selects the branch in run; target must match the cast used in that branch, or run throws
    * ClassCastException.
    */
   public final int taskId;
   public final Object target;

   public TaskRunnable(int taskId, Object target) {
      this.taskId = taskId;
      this.target = target;
   }

   @Override
   public final void run() {
      // Shared scratch values: i is the loop index in case 3, and result stays null unless case 27
      // fills it, so case 23 always reads it as null.
      int i = 0;
      Object result = null;
      Object target = this.target;
      switch (this.taskId) {
         case 0: {
            // Here target is the DualResultRunnable whose activity field holds the
            // FeedbackActivity.
            FeedbackActivity activity = (FeedbackActivity) ((DualResultRunnable) target).activity;
            AppUtil.showToast(activity, "\u5df2\u63d0\u4ea4\uff0c\u5ba2\u670d\u56de\u590d\u4f1a\u53d1\u5230\u300c\u6d88\u606f \u2192 \u7cfb\u7edf\u6d88\u606f\u300d");
            // items is cleared first, so buildForm runs with no items after a successful submit.
            activity.items.clear();
            activity.buildForm();
            return;
         }
         case 1: {
            FeedbackDetailActivity activity = (FeedbackDetailActivity) target;
            Handler handler = activity.mainHandler;
            try {
               JSONObject object = ApiClient.getInstance(activity).get("/api/feedback/" + activity.feedbackId, null);
               // Success posts the response with code 1 and failure posts the exception with code
               // 2, both in a MainThreadTask2 holding this task.
               handler.post(new MainThreadTask2(this, object, 1));
            } catch (Exception e) {
               handler.post(new MainThreadTask2(this, e, 2));
            }
            return;
         }
         case 2: {
            // target is the id-3 TaskRunnable posted below, and its own target is the
            // FilterActivity.
            FilterActivity activity = (FilterActivity) ((TaskRunnable) target).target;
            activity.buildFilters();
            return;
         }
         case 3: {
            FilterActivity activity = (FilterActivity) target;
            ArrayList conditions = activity.conditions;
            try {
               JSONArray array = ApiClient.getInstance(activity).get("/api/posts/meta", null).optJSONArray("conditions");
               // conditions is cleared only after the request returns, so a failed request keeps
               // the previous list; entries with an empty or missing name are skipped.
               conditions.clear();
               if (array != null) {
                  for (; i < array.length(); i++) {
                     JSONObject object = array.optJSONObject(i);
                     if (object != null) {
                        String name = object.optString("name", "");
                        if (name.length() > 0) {
                           conditions.add(name);
                        }
                     }
                  }
               }
            } catch (Exception e) {
               // Render with whatever was loaded.
            }
            // Posted whether or not loading failed, so id 2 rebuilds the filters after every
            // attempt.
            activity.mainHandler.post(new TaskRunnable(2, this));
            return;
         }
         case 4: {
            // target is the failed id-5 task, whose target is the FreeActivity; the list is
            // emptied before the error hint is added.
            TaskRunnable task = (TaskRunnable) target;
            ((FreeActivity) task.target).listLayout.removeAllViews();
            FreeActivity activity = (FreeActivity) task.target;
            activity.listLayout.addView(activity.createHintView("\u8bfb\u53d6\u5931\u8d25\uff0c\u68c0\u67e5\u7f51\u7edc\u540e\u518d\u8bd5"));
            return;
         }
         case 5: {
            FreeActivity activity = (FreeActivity) target;
            Handler handler = activity.handler;
            try {
               int communityId = AppUtil.getCommunityId(activity);
               // The community id is stored on the activity before the request is made, even if
               // the request then fails.
               activity.lastSeenValue = communityId;
               String path;
               if ("free".equals(activity.filter)) {
                  path = "/api/posts?free=1&page_size=30&sort=new";
               } else {
                  path = "/api/posts?page_size=30&sort=new";
               }
               // Example: filter "free" and community 7 give
               // "/api/posts?free=1&page_size=30&sort=new&community_id=7"; an id of 0 or less
               // leaves the path unfiltered.
               String url = communityId > 0 ? path + "&community_id=" + communityId : path;
               JSONObject object = ApiClient.getInstance(activity).get(url, null);
               handler.post(new MainThreadTask2(this, object, 3));
            } catch (Exception e) {
               handler.post(new TaskRunnable(4, this));
            }
            return;
         }
         case 6: {
            WeakHashMap running = ViewAnimations.pendingTextTokens;
            ViewUpdateTask task = (ViewUpdateTask) target;
            // The token check uses ==, so the entry is removed only if no other token has replaced
            // this task's data for the same view; the view is reset to zero offset and full
            // opacity either way.
            if (running.get(task.target) == task.data) {
               running.remove(task.target);
            }
            ((TextView) task.target).setTranslationY(0.0F);
            ((TextView) task.target).setAlpha(1.0F);
            return;
         }
         case 7: {
            // target is the MainThreadTask2 posted by case 8, which reaches the GroupActivity
            // through its GroupChatTask.
            GroupActivity activity = ((GroupChatTask) ((MainThreadTask2) target).target).activity;
            activity.loadGroup();
            return;
         }
         case 8: {
            GroupActivity activity = ((GroupChatTask) target).activity;
            try {
               // Uses request with a 6000 timeout; a successful response is sent back with code 7.
               JSONObject object = ApiClient.getInstance(activity).request("GET", "/api/group/messages", null, 6000);
               activity.mainHandler.post(new MainThreadTask2(this, object, 7));
            } catch (Exception e) {
               // Skipped; the next refresh tries again.
            }
            return;
         }
         case 9: {
            DualResultRunnable task = (DualResultRunnable) target;
            GroupActivity activity = (GroupActivity) task.activity;
            // sending and the send button are restored first, so they are re-enabled even when the
            // input is kept.
            activity.sending = false;
            activity.sendButton.setEnabled(true);
            SubmitMorphButton progress = ((GroupActivity) task.activity).pendingPost;
            if (progress != null) {
               progress.finishThen(null);
               ((GroupActivity) task.activity).pendingPost = null;
            }
            // Clear the input unless the user typed something new meanwhile.
            if ("text".equals(task.kind)) {
               EditText input = ((GroupActivity) task.activity).input;
               if (input != null) {
                  String text = input.getText().toString().trim();
                  // Example: after sending "hi", an input of "hi" or blank is cleared, but "hi
                  // there" is kept.
                  if (text.length() == 0 || text.equals(task.content)) {
                     ((GroupActivity) task.activity).input.setText("");
                  }
               }
            }
            GroupActivity group = (GroupActivity) task.activity;
            AppUtil.hideKeyboard(group, group.input);
            ((GroupActivity) task.activity).loadGroup();
            return;
         }
         case 10: {
            HelpDataLoader task = (HelpDataLoader) target;
            HelpActivity activity = task.activity;
            activity.showUnverifiedStatus();
            HelpActivity help = task.activity;
            HelpActivity.showVerifyPrompt(help, true);
            return;
         }
         case 11: {
            HelpDetailActivity activity = (HelpDetailActivity) target;
            Handler handler = activity.handler;
            try {
               JSONObject post = ApiClient.getInstance(activity).get("/api/posts/" + activity.helpId, null).optJSONObject("post");
               // The post and its comments are fetched one after the other; if either call throws,
               // nothing is posted except the error, with code 19.
               JSONArray comments = ApiClient.getInstance(activity).get("/api/posts/" + activity.helpId + "/comments", null)
                     .optJSONArray("list");
               handler.post(new DualResultRunnable(this, post, comments, 5));
            } catch (Exception e) {
               handler.post(new MainThreadTask2(this, e, 19));
            }
            return;
         }
         case 12: {
            // target is a MainThreadTask2 wrapping the HelpDetailActivity.
            HelpDetailActivity activity = (HelpDetailActivity) ((MainThreadTask2) target).target;
            activity.sending = false;
            SubmitMorphButton progress = activity.replySender;
            if (progress != null) {
               progress.finishThen(null);
               activity.replySender = null;
            }
            activity.replyInput.setText("");
            AppUtil.hideKeyboard(activity, activity.replyInput);
            // After the reply box is cleared, id 11 fetches the post and comments again on a new
            // thread, not on this one.
            new Thread(new TaskRunnable(11, activity)).start();
            return;
         }
         case 13: {
            TaskRunnable task = (TaskRunnable) target;
            // pendingReload is cleared before load(false) runs.
            HistoryActivity activity = (HistoryActivity) task.target;
            activity.pendingReload = false;
            AppUtil.showToast(activity, "\u8db3\u8ff9\u5df2\u6e05\u7a7a");
            ((HistoryActivity) task.target).load(false);
            return;
         }
         case 14: {
            HistoryActivity activity = (HistoryActivity) target;
            Handler handler = activity.handler;
            try {
               ApiClient.getInstance(activity).delete("/api/me/history");
               // Success posts id 13 with this task as its target; failure posts the exception
               // with code 24.
               handler.post(new TaskRunnable(13, this));
            } catch (Exception e) {
               handler.post(new MainThreadTask2(this, e, 24));
            }
            return;
         }
         case 15: {
            BitmapLoadTask request = (BitmapLoadTask) target;
            String url = request.url;
            ImageView imageView = request.view;
            // Only bind if the view still wants this image.
            if (url.equals(imageView.getTag())) {
               ImageLoader.resetView(imageView);
            }
            return;
         }
         case 16: {
            ImagePreviewActivity activity = (ImagePreviewActivity) target;
            // The image fades in over 160 ms while it is fitted to the view.
            activity.imageView.animate().alpha(1.0F).setDuration(160L).start();
            activity.imageView.fitImageToView();
            return;
         }
         case 17: {
            LoginTask task = (LoginTask) target;
            Toast.makeText(task.activity, "\u767b\u5f55\u6210\u529f", Toast.LENGTH_SHORT).show();
            // -1 is Activity.RESULT_OK; the login screen then opens MainActivity and finishes with
            // a fade transition.
            task.activity.setResult(-1);
            Intent intent = new Intent(task.activity, MainActivity.class);
            intent.addFlags(268468224);
            task.activity.startActivity(intent);
            task.activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            task.activity.finish();
            return;
         }
         case 18: {
            LoginTask task = (LoginTask) target;
            Toast.makeText(task.activity, "\u767b\u5f55\u6210\u529f", Toast.LENGTH_SHORT).show();
            task.activity.setResult(-1);
            Intent intent = new Intent(task.activity, MainActivity.class);
            intent.addFlags(268468224);
            task.activity.startActivity(intent);
            task.activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            task.activity.finish();
            return;
         }
         case 19: {
            // Verification code countdown.
            LoginActivity activity = (LoginActivity) target;
            // Pre-decrement: with counter 60, the first run shows "59s"; at 0 or below the button
            // is re-enabled and the loop stops, because nothing is re-posted.
            if (--activity.counter <= 0) {
               activity.sendCodeButton.setEnabled(true);
               activity.sendCodeButton.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
            } else {
               activity.sendCodeButton.setText(activity.counter + "s");
               // Re-posting this same instance keeps a single countdown chain, one step per
               // second.
               activity.mainHandler.postDelayed(this, 1000L);
            }
            return;
         }
         case 20:
            MainActivity.hidePinBanner(((StartupTask) target).activity);
            return;
         case 21: {
            // Loading is unpaused before the checks, so it resumes even when there is no adapter
            // or layout manager.
            ImageLoader.getInstance().setPaused(false);
            MainActivity activity = (MainActivity) ((RecyclerScrollListener) target).target;
            ArrayList feedItems = activity.feedItems;
            RecyclerView recyclerView = activity.recyclerView;
            if (recyclerView != null && activity.adapter != null) {
               StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
               if (layoutManager != null) {
                  int spanCount = layoutManager.getSpanCount();
                  // Passing null makes the layout manager allocate arrays sized to the span count.
                  int[] firstPositions = layoutManager.findFirstVisibleItemPositions(null);
                  int[] lastPositions = layoutManager.findLastVisibleItemPositions(null);
                  // first becomes the smallest start position over all spans and last the largest
                  // end position; last starts at 0.
                  int first = Integer.MAX_VALUE;
                  for (int index = 0; index < spanCount; index++) {
                     first = Math.min(first, firstPositions[index]);
                  }
                  int last = 0;
                  for (int position : lastPositions) {
                     last = Math.max(last, position);
                  }
                  // Prefetch images around the visible range.
                  int margin = Math.max(1, feedItems.size() / 2);
                  int from = Math.max(0, first - margin);
                  int to = Math.min(feedItems.size() - 1, last + margin);
                  for (; from <= to; from++) {
                     String url = MainActivity.getCoverUrl((JSONObject) ((Object[]) feedItems.get(from))[0]);
                     // Entries without a cover URL are skipped; the rest are prefetched at size
                     // 240.
                     if (url.length() > 0) {
                        ImageLoader.getInstance().prefetch(AppUtil.resolveImageUrl(url), 240);
                     }
                  }
               }
            }
            return;
         }
         case 22: {
            MarketActivity activity = (MarketActivity) target;
            Handler handler = activity.handler;
            try {
               JSONArray array = ApiClient.getInstance(activity).get("/api/market/events", null).optJSONArray("list");
               // The list array is posted with code 2 and the exception with code 3.
               handler.post(new LoadResultRunnable(this, array, 2));
            } catch (Exception e) {
               handler.post(new LoadResultRunnable(this, e, 3));
            }
            return;
         }
         case 23: {
            MerchantActivity activity = (MerchantActivity) target;
            JSONObject object;
            Exception error;
            try {
               object = ApiClient.getInstance(activity).get("/api/merchant/status", null);
               error = null;
            } catch (Exception e) {
               error = e;
               object = null;
            }
            // Only API errors are passed on.
            Object apiError = error instanceof ApiException ? error : result;
            activity.mainHandler.post(new DualResultRunnable(this, apiError, object, 11));
            return;
         }
         case 24: {
            // target is a NicknameSubmitTask whose source is the MerchantActivity.
            MerchantActivity activity = (MerchantActivity) ((NicknameSubmitTask) target).source;
            activity.refreshPhotoGrid();
            return;
         }
         case 25: {
            ActivityActionTask task = (ActivityActionTask) target;
            Toast.makeText((MessagesActivity) task.activity, "\u4f1a\u8bdd\u5df2\u5220\u9664", Toast.LENGTH_SHORT).show();
            MessagesActivity activity = (MessagesActivity) task.activity;
            activity.loadConversations();
            return;
         }
         case 26: {
            ActionRunnable3 task = (ActionRunnable3) target;
            AppUtil.showToast((MissingCommunityActivity) task.holder,
                  "\u5df2\u4e0a\u62a5\uff0c\u5ba2\u670d\u6838\u5b9e\u540e\u4f1a\u8865\u5145\u5c0f\u533a");
            ((MissingCommunityActivity) task.holder).setResult(-1);
            ((MissingCommunityActivity) task.holder).finish();
            return;
         }
         case 27: {
            MuteNoticeActivity activity = (MuteNoticeActivity) target;
            Handler handler = activity.handler;
            try {
               JSONObject object = ApiClient.getInstance(activity).get("/api/auth/me", null);
               try {
                  // A failure here only leaves result null; a failure of /api/auth/me sends the
                  // error with code 16.
                  result = ApiClient.getInstance(activity).get("/api/notifications?type=mute&page_size=1", null);
               } catch (Exception e) {
                  // The mute notice is optional.
               }
               handler.post(new DualResultRunnable(this, object, result, 12));
            } catch (Exception e) {
               handler.post(new LoadResultRunnable(this, e, 16));
            }
            return;
         }
         case 28: {
            NotificationSettingsActivity activity = (NotificationSettingsActivity) target;
            // Suppress change listeners while restoring the saved states.
            activity.initializing = true;
            // switchKeys maps each Switch to its preference key; a key with no stored value leaves
            // its switch checked.
            for (Map.Entry entry : (Set<Map.Entry>) activity.switchKeys.entrySet()) {
               Switch toggle = (Switch) entry.getKey();
               if (toggle != null) {
                  String key = (String) entry.getValue();
                  toggle.setChecked(AppUtil.getPrefs(activity).getBoolean(key, true));
               }
            }
            activity.initializing = false;
            return;
         }
         default: {
            // Verification code countdown.
            PasswordActivity activity = (PasswordActivity) target;
            // The same countdown as case 19, using retryCount and the activity's handler.
            if (--activity.retryCount <= 0) {
               activity.sendCodeButton.setEnabled(true);
               activity.sendCodeButton.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
            } else {
               activity.sendCodeButton.setText(activity.retryCount + "s");
               activity.handler.postDelayed(this, 1000L);
            }
            return;
         }
      }
   }
}
