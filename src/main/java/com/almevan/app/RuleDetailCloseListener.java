/*
 * Closes RuleDetailActivity on any click: both the mode 0 branch and the default branch call
 * finish(), so the mode has no effect.
 */
package com.almevan.app;

import android.view.View;

public final class RuleDetailCloseListener implements View.OnClickListener {
	public final int mode;
	public final RuleDetailActivity activity;
	public RuleDetailCloseListener(RuleDetailActivity activity, int mode) {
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
