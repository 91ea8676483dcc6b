/*
 * One click listener class shared by many screens. The int mode picks both the expected type of
 * target and the action, and a wrong pairing throws ClassCastException on click. Most modes just
 * finish an activity. Others validate text from a DialogShowListener's input before starting a
 * background thread, reload a group, open an announcement, report a post, or set a custom publish
 * category.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

public final class MultiClickListener implements View.OnClickListener {

  public final int mode;
  public final Object target;

  public MultiClickListener(int mode, Object target) {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    switch (mode) {
      case 0: {
        ((AnnouncementActivity) target).finish();
        break;
      }
      case 1: {
        DialogShowListener listener = (DialogShowListener) target;
        String content = listener.input.getText().toString().trim();
        // After trimming, fewer than two characters is rejected with a toast.
        if (content.length() < 2) {
          AppUtil.showToast(listener.activity, "\u5199\u4e00\u53e5\u7559\u8a00");
        } else {
          // The worker thread gets this listener, not the dialog listener, together with the
          // trimmed text.
          new Thread(new MainThreadTask(this, content, 15)).start();
        }
        break;
      }
      case 2: {
        // Reaches the GroupActivity through the MainThreadTask2 wrapper and its GroupChatTask
        // target.
        GroupActivity groupActivity = ((GroupChatTask) ((MainThreadTask2) target).target).activity;
        groupActivity.loadGroup();
        break;
      }
      case 3: {
        DialogShowListener listener = (DialogShowListener) target;
        HelpActivity helpActivity = (HelpActivity) listener.activity;
        EditText input = listener.input;
        String str = "";
        if (input.getText() != null) {
          str = input.getText().toString().trim();
        }
        // Accepted length is 1 to 1000 trimmed characters; for example, 1001 characters gets the
        // limit toast.
        if (str.length() == 0) {
          AppUtil.showToast(helpActivity, "\u8bf4\u70b9\u4ec0\u4e48\u518d\u53d1");
        } else if (str.length() > 1000) {
          AppUtil.showToast(helpActivity, "\u6700\u591a 1000 \u4e2a\u5b57");
        } else {
          // The dialog's confirm button is disabled before the thread starts, so a second tap
          // cannot send twice.
          listener.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
          new Thread(new MainThreadTask2(this, str, 18)).start();
        }
        break;
      }
      case 4: {
        ((HelpGuideActivity) target).finish();
        break;
      }
      case 5: {
        UiTask uiTask = (UiTask) target;
        ((StartupTask) uiTask.source).activity.announcementOpened = true;
        Intent intent = new Intent(((StartupTask) uiTask.source).activity, AnnouncementActivity.class);
        // Each extra falls back to a default when its key is missing.
        intent.putExtra("id", ((JSONObject) uiTask.data).optString("id", ""));
        intent.putExtra("is_pinned", ((JSONObject) uiTask.data).optBoolean("is_pinned", false));
        intent.putExtra("title", ((JSONObject) uiTask.data).optString("title", "\u5e73\u53f0\u516c\u544a"));
        intent.putExtra("summary", ((JSONObject) uiTask.data).optString("summary", ""));
        intent.putExtra("content", ((JSONObject) uiTask.data).optString("content", ""));
        intent.putExtra("time_text", ((JSONObject) uiTask.data).optString("time_text", ""));
        ((StartupTask) uiTask.source).activity.startActivity(intent);
        break;
      }
      case 6: {
        ((NotificationSettingsActivity) target).finish();
        break;
      }
      case 7: {
        PostFeedActivity postFeedActivity = (PostFeedActivity) target;
        postFeedActivity.finishWithTransition();
        break;
      }
      case 8: {
        // The post's holder comes from the clicked view's tag. A missing holder or post JSON means
        // no dialog.
        PostViewHolder holder = (PostViewHolder) view.getTag();
        if (holder != null) {
          JSONObject postJson = holder.postJson;
          if (postJson != null) {
            AppUtil.showReportDialog(((FeedAdapter) target).activity, postJson.optInt("id", 0), false, null);
          }
        }
        break;
      }
      case 9: {
        DialogShowListener listener = (DialogShowListener) target;
        String content = listener.input.getText().toString().trim();
        // A custom category must be 1 to 10 trimmed characters.
        if (content.length() == 0) {
          AppUtil.showToast(listener.activity, "\u5199\u4e00\u4e2a\u54c1\u7c7b\u540d");
        } else if (content.length() > 10) {
          AppUtil.showToast(listener.activity, "\u6700\u591a 10 \u4e2a\u5b57");
        } else {
          PublishActivity publishActivity = (PublishActivity) listener.activity;
          publishActivity.selectedCategory = content;
          // Sub-category and brand are cleared, so choices made under the old category are not
          // kept.
          publishActivity.selectedSubCategory = "";
          publishActivity.selectedBrand = "";
          publishActivity.updateCategoryLabel();
          // The dialog is dismissed before all three chip rows are rebuilt from the new selection.
          listener.dialog.dismiss();
          ((PublishActivity) listener.activity).populateCategoryChips();
          ((PublishActivity) listener.activity).populateSubCategoryChips();
          ((PublishActivity) listener.activity).populateBrandChips();
        }
        break;
      }
      case 10: {
        ((RecycleProvidersActivity) target).finish();
        break;
      }
      // Any mode above 10, or a negative one, finishes a VisibilityRulesActivity.
      default: {
        ((VisibilityRulesActivity) target).finish();
        break;
      }
    }
  }
}
