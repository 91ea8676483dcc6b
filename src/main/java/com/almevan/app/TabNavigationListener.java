/*
 * Handles a tab tap: it bounces the tapped icon, slides the indicator view under the tab at index,
 * and opens the activity mapped from destination. The views list and location array come from the
 * caller. Comparing index with location[0] gives the new screen a push_dir of -1, 0 or 1.
 */
package com.almevan.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import java.util.ArrayList;

public final class TabNavigationListener implements View.OnClickListener {
	public final ImageView icon;
	public final View target;
	public final int index;
	public final ArrayList views;
	public final int[] location;
	public final Activity activity;
	public final String destination;
	public TabNavigationListener(ImageView icon, View target, int index, ArrayList views, int[] location, Activity activity, String destination) {
		this.icon = icon;
		this.target = target;
		this.index = index;
		this.views = views;
		this.location = location;
		this.activity = activity;
		this.destination = destination;
	}
	@Override
	public final void onClick(View view) {
		ImageView iconTarget = this.icon;
		iconTarget.animate().cancel();
		iconTarget.setScaleX(0.86F);
		iconTarget.setScaleY(0.86F);
		iconTarget.animate().scaleX(1F).scaleY(1F).setDuration(400L).setInterpolator(new OvershootInterpolator(2F)).start();
		// The indicator moves only when the tab exists in views and already has a width. A width
		// of 0 means the tab has not been laid out yet.
		View tabView = this.index < this.views.size() ? (View) this.views.get(this.index) : null;
		if (tabView != null && tabView.getWidth() > 0) {
			View slidingIndicator = this.target;
			int padding = UiHelper.dp(slidingIndicator.getContext(), 4);
			// The indicator is inset 4dp on each side. Example: a tab at left 200 px with width
			// 120 px, where 4dp is 8 px, gives x 208 and width 104. Math.max keeps a very narrow
			// tab at 0.
			float translationX = tabView.getLeft() + padding;
			int width = Math.max(0, tabView.getWidth() - padding * 2);
			slidingIndicator.animate().cancel();
			ViewGroup.LayoutParams params = slidingIndicator.getLayoutParams();
			if (params.width != width) {
				params.width = width;
				slidingIndicator.setLayoutParams(params);
			}
			// The stretch to 1.12 by 0.88 lasts 180 ms, and ViewAnimRunnable mode 8 runs when it
			// ends.
			slidingIndicator.animate().translationX(translationX).scaleX(1.12F).scaleY(0.88F).setDuration(180L).setInterpolator(new DecelerateInterpolator()).withEndAction(new ViewAnimRunnable(slidingIndicator, 8)).start();
		}
		// Example: index 3 with location[0] 1 gives 1, and equal indexes give 0.
		int slide = this.index > this.location[0] ? 1 : (this.index < this.location[0] ? -1 : 0);
		final Class target2;
		String destination = this.destination;
		// Unknown destinations, "home" included, fall back to MainActivity.
		if ("help".equals(destination)) {
			target2 = HelpActivity.class;
		} else if ("publish".equals(destination)) {
			target2 = PublishActivity.class;
		} else if ("messages".equals(destination)) {
			target2 = MessagesActivity.class;
		} else if ("me".equals(destination)) {
			target2 = MeActivity.class;
		} else {
			target2 = MainActivity.class;
		}
		Activity activity = this.activity;
		// Tapping the tab of the current screen only plays the animations.
		if (!activity.getClass().equals(target2)) {
			UiHelper.performHapticFeedback(activity.getWindow().getDecorView(), 0);
			Intent intent = new Intent(activity, target2);
			intent.putExtra("push_dir", slide);
			// 131072 is Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, so an existing instance of the
			// target in the task is brought forward instead of being created again.
			intent.addFlags(131072);
			activity.startActivity(intent);
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			// Going home keeps the current screen in the back stack, while every other switch
			// finishes it.
			if (!"home".equals(destination)) {
				activity.finish();
			}
		}
	}
}
