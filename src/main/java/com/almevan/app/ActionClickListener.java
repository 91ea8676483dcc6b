/*
 * Routes view clicks for several screens through one listener, where actionType picks the behavior
 * and onClick casts target, arg1 and arg2 back to the types that case expects. Case 0 opens a
 * reply on a BoardActivity, and case 1 records a filter choice. Cases 2, 3 and the default open
 * PostFeedActivity at the clicked post. Case 4 either sends the user to login or starts a
 * ViewUpdateTask thread, and case 5 opens RecycleProvidersActivity. The arguments must match the
 * case, since a wrong type only fails with ClassCastException when the view is clicked.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ActionClickListener implements View.OnClickListener {
	/**
	 * Untyped so one listener can serve every case; each case casts it to the screen or adapter it
	 * expects.
	 */
	public final java.lang.Object target;
	public final java.lang.Object arg1;
	public final java.lang.Object arg2;
	public final int actionType;

	public ActionClickListener(Activity target, String arg1, String arg2, int actionType) {
		this.actionType = actionType;
		this.target = target;
		this.arg1 = arg1;
		this.arg2 = arg2;
	}

	/**
	 * Argument order differs from the first constructor: the JSON item comes second but is stored
	 * in arg2, and arg1 takes the label, view or holder. Cases 0, 2, 3, 4 and the default read
	 * arg2 as a JSONObject.
	 */
	public ActionClickListener(java.lang.Object target, JSONObject arg2, java.lang.Object arg1, int actionType) {
		this.actionType = actionType;
		this.target = target;
		this.arg2 = arg2;
		this.arg1 = arg1;
	}

	@Override
	public void onClick(View v) {
		switch (actionType) {
		case 0:
			BoardActivity activity = (BoardActivity) target;
			// A post without an id gives 0, and 0 is still stored as the reply target.
			int replyId = ((JSONObject) arg2).optInt("id", 0);
			String header = (String) arg1;
			activity.replyToId = replyId;
			View inputBar = activity.inputBar;
			if (inputBar != null) {
				inputBar.setVisibility(View.VISIBLE);
			}
			activity.inputField.setHint("回复 " + header + "…");
			activity.inputField.requestFocus();
			// Focus is requested first so the soft keyboard opens for the input field; flag 1 is
			// InputMethodManager.SHOW_IMPLICIT.
			InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
			if (imm != null) {
				imm.showSoftInput(activity.inputField, 1);
			}
			return;
		case 1:
			FilterActivity filterActivity = (FilterActivity) target;
			// arg1 is the key and arg2 the value, so a later tap with the same key replaces the
			// earlier choice before the filters are rebuilt.
			filterActivity.selections.put(arg1, arg2);
			filterActivity.buildFilters();
			return;
		case 2:
			FreeActivity freeActivity = (FreeActivity) target;
			JSONObject item = (JSONObject) arg2;
			ArrayList posts = freeActivity.items;
			// JSONObject does not override equals, so indexOf matches only the same instance; an
			// item that is not in the list opens the feed at index 0.
			int freeIndex = posts.indexOf(item);
			if (freeIndex < 0) {
				freeIndex = 0;
			}
			PostFeedActivity.launch(freeActivity, (FrameLayout) arg1, posts, freeIndex);
			return;
		case 3:
			MainActivity mainActivity = (MainActivity) target;
			JSONObject clickedItem = (JSONObject) arg2;
			ItemViewHolder itemHolder = (ItemViewHolder) arg1;
			ArrayList rows = mainActivity.feedItems;
			mainActivity.skipNextResume = true;
			ArrayList posts2 = new ArrayList();
			// Collect only the post rows of the feed
			for (int index = 0; index < rows.size(); index++) {
				Object[] row = (Object[]) rows.get(index);
				if (row == null || !(row[0] instanceof JSONObject)) {
					continue;
				}
				JSONObject post = (JSONObject) row[0];
				posts2.add(post);
			}
			// Rows that are null or whose first element is not a JSONObject were skipped, so the
			// index counts posts only; rows [header, postA, postB] give posts2 [postA, postB] and
			// postB index 1.
			int mainIndex = posts2.indexOf(clickedItem);
			if (mainIndex < 0) {
				mainIndex = 0;
			}
			PostFeedActivity.launch(mainActivity, itemHolder.frame, posts2, mainIndex);
			return;
		case 4:
			FeedAdapter feedAdapter = (FeedAdapter) this.target;
			PostFeedActivity postFeedActivity = (PostFeedActivity) feedAdapter.activity;
			JSONObject feedPost = (JSONObject) this.arg2;
			PostViewHolder holder = (PostViewHolder) this.arg1;
			TextView stateView = holder.stateView;
			// closing acts as a guard: it is set before the thread starts, so taps while it is
			// true do nothing.
			if (!postFeedActivity.closing) {
				// Without a token the login screen opens and closing stays false, so a later tap
				// can try again.
				if (AppUtil.getToken(postFeedActivity) == null) {
					postFeedActivity.startActivity(new Intent(postFeedActivity, LoginActivity.class));
				} else {
					int feedId = feedPost.optInt("id", 0);
					postFeedActivity.closing = true;
					new Thread(new ViewUpdateTask(postFeedActivity, feedId, feedPost, stateView)).start();
				}
			}
			return;
		case 5:
			RecyclePriceActivity pricing = (RecyclePriceActivity) target;
			String category = (String) arg1;
			String categoryName = (String) arg2;
			// A selectedIndex of 0 or below means no region is known yet, so only a toast is shown
			// and nothing opens.
			if (pricing.selectedIndex <= 0) {
				AppUtil.showToast(pricing, "正在获取所在区域，请稍候");
			} else {
				Intent providersIntent = new Intent(pricing, RecycleProvidersActivity.class);
				providersIntent.putExtra("category_key", category);
				providersIntent.putExtra("category_name", categoryName);
				providersIntent.putExtra("region_id", pricing.selectedIndex);
				providersIntent.putExtra("region_name", pricing.selectedValue);
				pricing.startActivity(providersIntent);
			}
			return;
		// Every actionType outside 0 to 5 lands here and needs a SearchActivity target and a
		// FrameLayout in arg1.
		default:
			SearchActivity searchActivity = (SearchActivity) target;
			JSONObject searchItem = (JSONObject) arg2;
			FrameLayout frame = (FrameLayout) arg1;
			ArrayList searchPosts = searchActivity.items;
			int searchIndex = searchPosts.indexOf(searchItem);
			if (searchIndex < 0) {
				searchIndex = 0;
			}
			PostFeedActivity.launch(searchActivity, frame, searchPosts, searchIndex);
		}
	}
}
