/*
 * Runs BoardDetailActivity work picked by mode. Modes 0 and 1 make blocking API calls on the board
 * path built from boardId and post the result or the exception to the activity's main handler. Any
 * other mode scrolls the activity's scroll view.
 */
package com.almevan.app;

import android.os.Handler;

import org.json.JSONObject;

public final class BoardDetailTask implements Runnable {
	public final int mode;
	public final BoardDetailActivity activity;
	public BoardDetailTask(BoardDetailActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}
	@Override
	public final void run() {
		switch (this.mode) {
			case 0: {
				BoardDetailActivity activity = this.activity;
				Handler handler = activity.mainHandler;
				try {
					ApiClient.getInstance(activity).delete("/api/board/" + activity.boardId);
					handler.post(new CommunityLoadTask(8, this));
				} catch (Exception e) {
					handler.post(new SubmitFinishTask(this, e, 16));
				}
				return;
			}
			case 1: {
				BoardDetailActivity activity = this.activity;
				Handler handler = activity.mainHandler;
				try {
					JSONObject data = ApiClient.getInstance(activity).get("/api/board/" + activity.boardId, null);
					handler.post(new SubmitFinishTask(this, data, 19));
				} catch (Exception error) {
					handler.post(new SubmitFinishTask(this, error, 20));
				}
				return;
			}
			default: {
				// 33 is View.FOCUS_UP, so this jumps to the top of the content; it touches a view
				// and so must run on the main thread.
				this.activity.scrollView.fullScroll(33);
				return;
			}
		}
	}
}
