/*
 * Handles MessagesActivity clicks: mode 0 opens SysMsgActivity. Any other mode calls
 * loadConversations directly, without the loading check that MessagesLoadTask mode 0 makes.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

public final class MessagesClickListener implements View.OnClickListener {
	public final int mode;
	public final MessagesActivity activity;
	public MessagesClickListener(MessagesActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}
	@Override
	public final void onClick(View view) {
		int mode = this.mode;
		MessagesActivity activity = this.activity;
		switch (mode) {
			case 0: {
				activity.startActivity(new Intent(activity, SysMsgActivity.class));
				return;
			}
			default: {
				activity.loadConversations();
				return;
			}
		}
	}
}
