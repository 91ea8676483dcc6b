/*
 * Routes DetailActivity clicks by a mode set at construction: closing, opening a report dialog,
 * toggling a like, starting ActivityHolder for the post's author, composing a message in a dialog,
 * or confirming through DialogClickListener mode 1. The like, author and message branches first
 * check UiHelper.getLoginToken and open LoginActivity instead when it returns null. Like and
 * author work runs on new threads, and the activity's refreshing flag keeps a like toggle from
 * overlapping another.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;

public final class DetailClickListener implements View.OnClickListener {
	public final int mode;
	public final DetailActivity activity;
	public DetailClickListener(DetailActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}
	@Override
	public final void onClick(View view) {
		int mode = this.mode;
		DetailActivity activity = this.activity;
		switch (mode) {
			// Modes 0 and 1 behave the same: both finish the activity.
			case 0: {
				activity.finish();
				return;
			}
			case 1: {
				activity.finish();
				return;
			}
			case 2: {
				UiHelper.showReportDialog(activity, activity.postId, activity.loaded, new PostActionTask(activity, 2));
				return;
			}
			case 3: {
				Log.i("PostLike", "tap likeBox id=" + activity.postId + " liked=" + activity.liked + " count=" + activity.likes);
				UiHelper.performHapticFeedback(view, 1);
				Log.i("PostLike", "enter toggleLike id=" + activity.postId);
				// refreshing is set before the thread starts and is not cleared here, so further
				// taps are ignored until other code resets it.
				if (!activity.refreshing) {
					if (UiHelper.getLoginToken(activity) != null) {
						activity.refreshing = true;
						new Thread(new PostActionTask(activity, 1)).start();
						return;
					}
					activity.startActivity(new Intent(activity, LoginActivity.class));
					return;
				}
				return;
			}
			case 4: {
				// Nothing happens until the post has loaded into postData.
				if (activity.postData == null) {
					return;
				}
				if (UiHelper.getLoginToken(activity) != null) {
					JSONObject author = activity.postData.optJSONObject("author");
					// The author id must be positive, so a missing author or an id of 0 silently
					// does nothing, even for a logged-in user.
					if (author != null && author.optInt("id", 0) > 0) {
						int id = author.optInt("id", 0);
						new Thread(new ActivityHolder(id, 7, activity)).start();
						return;
					}
					return;
				}
				activity.startActivity(new Intent(activity, LoginActivity.class));
				return;
			}
			case 5: {
				if (UiHelper.getLoginToken(activity) != null) {
					ViewGroup column = UiHelper.createVerticalLayout(activity);
					UiHelper.setPaddingDp(column, activity, 20, 8, 20, 0);
					EditText contactInput = new EditText(activity);
					contactInput.setHint("\u5199\u4e00\u53e5\u4f60\u80fd\u600e\u4e48\u5e2e\u2026");
					contactInput.setTextSize(14F);
					contactInput.setMinLines(3);
					contactInput.setHintTextColor(-7697767);
					contactInput.setTextColor(-12237477);
					contactInput.setBackground(UiHelper.strokedRoundDrawable(activity, -854021, -1776406, 12));
					contactInput.setPadding(UiHelper.dp(activity, 11), UiHelper.dp(activity, 9), UiHelper.dp(activity, 11), UiHelper.dp(activity, 9));
					column.addView(contactInput);
					// A prefilled contactText is used once: it is copied into the input, the
					// cursor moves to its end, and the field is then emptied so the next dialog
					// opens blank.
					String hint = activity.contactText;
					if (hint.length() > 0) {
						contactInput.setText(hint);
						contactInput.setSelection(contactInput.getText().length());
						activity.contactText = "";
					}
					// The send button gets no listener here. DialogShowListener receives the input
					// and the dialog, and it runs when the dialog is shown.
					AlertDialog messageDialog = new AlertDialog.Builder(activity).setTitle("\u7559\u8a00").setView(column).setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u53d1\u9001", null).create();
					messageDialog.setOnShowListener(new DialogShowListener(activity, contactInput, messageDialog));
					messageDialog.show();
					ViewEffectHelper.attachToDialog(messageDialog);
					return;
				}
				UiHelper.showToast(activity, "\u8bf7\u5148\u767b\u5f55");
				activity.startActivity(new Intent(activity, LoginActivity.class));
				return;
			}
			default: {
				new AlertDialog.Builder(activity).setTitle("\u786e\u8ba4\u91cd\u65b0\u4e0a\u67b6\uff1f").setMessage("\u91cd\u65b0\u4e0a\u67b6\u540e 30 \u5929\u4ece\u8fd9\u4e00\u523b\u91cd\u65b0\u8ba1\u7b97\uff0c\u4f1a\u5360\u4e00\u4e2a\u5728\u67b6\u540d\u989d\u3002").setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u91cd\u65b0\u4e0a\u67b6", new DialogClickListener(1, activity)).show();
				return;
			}
		}
	}
}
