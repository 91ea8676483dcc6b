/*
 * Closes FeedbackDetailActivity on any click: the mode 0 branch and the default branch both call
 * finish(), so the mode has no effect.
 */
package com.almevan.app;

import android.view.View;

public final class FeedbackDetailCloseListener implements View.OnClickListener {
	public final int mode;
	public final FeedbackDetailActivity activity;
	public FeedbackDetailCloseListener(FeedbackDetailActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}
	@Override
	public final void onClick(View view) {
		switch (this.mode) {
			case 0: {
				this.activity.finish();
				return;
			}
			default: {
				this.activity.finish();
				return;
			}
		}
	}
}
