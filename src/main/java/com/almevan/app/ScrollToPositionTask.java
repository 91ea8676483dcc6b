/*
 * When run, scrolls a HorizontalScrollView to the x offset captured at construction and keeps y at
 * 0. The mode 0 and default branches act alike, so the mode has no effect.
 */
package com.almevan.app;

import android.widget.HorizontalScrollView;

public final class ScrollToPositionTask implements Runnable {
	public final int mode;
	public final HorizontalScrollView view;
	public final int scrollX;
	public ScrollToPositionTask(HorizontalScrollView view, int scrollX, int mode) {
		this.mode = mode;
		this.view = view;
		this.scrollX = scrollX;
	}
	@Override
	public final void run() {
		switch (this.mode) {
			case 0: {
				this.view.scrollTo(this.scrollX, 0);
				return;
			}
			default: {
				this.view.scrollTo(this.scrollX, 0);
				return;
			}
		}
	}
}
