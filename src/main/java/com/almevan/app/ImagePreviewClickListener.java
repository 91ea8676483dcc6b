/*
 * Handles ImagePreviewActivity taps by mode: 0 closes the preview, 1 calls shiftPage with -1, and
 * any other mode calls it with 1.
 */
package com.almevan.app;

import android.view.View;

public final class ImagePreviewClickListener implements View.OnClickListener {
	public final int mode;
	public final ImagePreviewActivity activity;
	public ImagePreviewClickListener(ImagePreviewActivity activity, int mode) {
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
			case 1: {
				ImagePreviewActivity.shiftPage(this.activity, -1);
				return;
			}
			default: {
				ImagePreviewActivity.shiftPage(this.activity, 1);
				return;
			}
		}
	}
}
