/*
 * Adds pull-to-refresh on top of the RecyclerView held in recyclerView. A downward drag is taken
 * from the list only when the list was at its top at touch-down, no refresh was flagged, and the
 * drag has passed the touch slop. The list then follows the finger, damped and capped, while the
 * host MainActivity's refresh header fades in. On release, a long enough drag sets the activity's
 * refresh state and calls loadMessages, and a shorter one resets the header.
 */
package com.almevan.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public class PullRefreshLayout extends FrameLayout {
	public RecyclerView recyclerView;
	public MessagesListener refreshListener;
	public final int touchSlop;
	public final int maxPullDistance;
	public float touchStartY;
	public boolean pulling;
	public boolean canPull;
	public boolean refreshing;

	public PullRefreshLayout(Context context) {
		super(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		this.touchSlop = config.getScaledTouchSlop();
		this.maxPullDistance = UiHelper.dp(context, 64);
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		if (this.recyclerView == null) return false;
		int action = event.getActionMasked();
		// Action 0 is ACTION_DOWN: it records the start point and decides once per gesture whether
		// a pull may begin. canScrollVertically(-1) returning false means the list is already at
		// its top.
		if (action == 0) {
			this.touchStartY = event.getRawY();
			this.canPull = !this.recyclerView.canScrollVertically(-1) && !this.refreshing;
			this.pulling = false;
			return false;
		}
		if (action == 2 && this.canPull && !this.refreshing) {
            float dy = event.getRawY() - this.touchStartY;
			if (dy > this.touchSlop) {
				this.pulling = true;
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (this.recyclerView == null) return false;
		int action = event.getActionMasked();
		if (action == 2) {
			float dy = event.getRawY() - this.touchStartY;
			// The drag is damped to 45% and capped at 64dp, so a 100px drag moves the list 45px.
			// Header alpha reaches 1 when the list has moved half of the cap.
			float visible = Math.min(this.maxPullDistance, dy * 0.45f);
			this.recyclerView.setTranslationY(visible);
			// Show the refresh header and fade it in as the list is pulled down
			if (this.refreshListener != null) {
				MainActivity activity = (MainActivity) this.refreshListener.host;
				View header = activity.refreshHeader;
				if (header != null) {
					header.bringToFront();
					activity.refreshHeader.setVisibility(View.VISIBLE);
				}
				View headerView = activity.refreshHeader;
				if (headerView != null) {
					headerView.setAlpha(Math.min(1.0f, visible / (this.maxPullDistance * 0.5f)));
				}
			}
			return true;
		}
		// Up or cancel: a refresh needs a raw drag of more than 72dp, about 32dp of list movement.
		// The list springs back to zero in either case.
		if (action == 1 || action == 3) {
			float dy = event.getRawY() - this.touchStartY;
			boolean shouldRefresh = this.pulling && dy > UiHelper.dp(getContext(), 72);
			this.recyclerView.animate().translationY(0.0f).setDuration(160L).start();
            this.pulling = false;
			this.canPull = false;
			if (this.refreshListener != null) {
				MainActivity activity = (MainActivity) this.refreshListener.host;
				if (shouldRefresh) {
					if (!activity.refreshing) {
						UiHelper.setHeaderState(activity.refreshHeader, 3);
						activity.refreshing = true;
						activity.dismissPending = true;
						activity.lastShownTime = System.currentTimeMillis();
						activity.refreshDone = false;
						activity.refreshRetries = 0;
						View header = activity.refreshHeader;
						if (header != null) {
							header.bringToFront();
							activity.refreshHeader.setVisibility(View.VISIBLE);
						}
						activity.loadMessages();
					}
				} else if (!activity.refreshing) {
					MainActivity.resetRefreshHeader(activity);
				}
			}
			return true;
		}
		return true;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}
}
