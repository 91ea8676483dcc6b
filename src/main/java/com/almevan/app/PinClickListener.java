/*
 * Dispatches PinActivity clicks by mode. Modes 0 and 1 reload the own and past pins with true,
 * mode 2 closes the activity, and others submit the title and content on a new thread.
 */
package com.almevan.app;

import android.view.View;

public final class PinClickListener implements View.OnClickListener {
	public final int mode;
	public final PinActivity activity;
	public PinClickListener(PinActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}
	@Override
	public final void onClick(View view) {
		int mode = this.mode;
		PinActivity activity = this.activity;
		switch (mode) {
			case 0: {
				activity.loadMyPins(true);
				return;
			}
			case 1: {
				activity.loadPastPins(true);
				return;
			}
			case 2: {
				activity.finish();
				return;
			}
			default: {
				if (!activity.submitting) {
					String text = activity.titleInput.getText().toString().trim();
					// A trimmed title under 4 characters, such as "abc", stops here with a toast,
					// while the content may be empty.
					if (text.length() < 4) {
						UiHelper.showToast(activity, "\u6807\u9898\u81f3\u5c11\u5199 4 \u4e2a\u5b57");
						return;
					}
					String string = activity.contentInput.getText().toString().trim();
					// submitting is set before the thread starts, and the button is disabled, so
					// repeat taps are ignored.
					activity.submitting = true;
					activity.submitButton.setEnabled(false);
					activity.submitButton.setText("\u63d0\u4ea4\u4e2d\u2026");
					new Thread(new BackgroundTask((Object) activity, (Object) text, (Object) string, 14)).start();
				}
				return;
			}
		}
	}
}
