/*
 * Handles switch toggles for two activities chosen by mode. Mode 0 casts to PickupRidersActivity
 * and starts ActivityTask mode 5 with the new state, and other modes cast to PublishActivity and
 * store the state in pending.
 */
package com.almevan.app;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

public final class SwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
	public final int mode;
	public final Activity activity;
	public SwitchChangeListener(Activity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}
	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		switch (this.mode) {
			case 0: {
				PickupRidersActivity activity = (PickupRidersActivity) this.activity;
				// ready is raised before the thread starts and is not cleared here. While ready or
				// locked is set, a toggle changes only the switch itself.
				if (!activity.locked && !activity.ready) {
					activity.ready = true;
					new Thread(new ActivityTask(activity, checked, 5)).start();
					return;
				}
				return;
			}
			default: {
				PublishActivity activity = (PublishActivity) this.activity;
				activity.pending = checked;
				View applyReasonInput = activity.applyReasonInput;
				if (applyReasonInput != null) {
					// The reason input takes no space while unchecked.
					applyReasonInput.setVisibility(checked ? View.VISIBLE : View.GONE);
				}
				return;
			}
		}
	}
}
