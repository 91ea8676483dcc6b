/*
 * Scrolls the KeyboardInsetListener's scroll view to its bottom (130 is View.FOCUS_DOWN). Both
 * branches do the same thing, so the mode has no effect.
 */
package com.almevan.app;

public final class ScrollToBottomTask implements Runnable {
	public final int mode;
	public final KeyboardInsetListener holder;
	public ScrollToBottomTask(KeyboardInsetListener holder, int mode) {
		this.mode = mode;
		this.holder = holder;
	}
	@Override
	public final void run() {
		switch (this.mode) {
			case 0: {
				this.holder.scrollView.fullScroll(130);
				return;
			}
			default: {
				this.holder.scrollView.fullScroll(130);
				return;
			}
		}
	}
}
