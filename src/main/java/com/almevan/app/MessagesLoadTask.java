/*
 * Loads MessagesActivity conversations. Mode 0 calls loadConversations only while loading is
 * false. Other modes fetch /api/chat/conversations with a blocking call and post the list or the
 * exception to the main handler as NicknameSubmitTask modes 12 and 13.
 */
package com.almevan.app;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessagesLoadTask implements Runnable {
	public final int mode;
	public final MessagesActivity activity;
	public MessagesLoadTask(MessagesActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}
	@Override
	public final void run() {
		switch (this.mode) {
			case 0: {
				MessagesActivity activity = this.activity;
				if (!activity.loading) {
					activity.loadConversations();
					return;
				}
				return;
			}
			default: {
				MessagesActivity activity = this.activity;
				Handler handler = activity.mainHandler;
				try {
					JSONObject data = ApiClient.getInstance(activity).get("/api/chat/conversations", null);
					// optJSONArray yields null when "list" is absent or not an array, so the
					// posted list can be null.
					JSONArray list = data.optJSONArray("list");
					handler.post(new NicknameSubmitTask(this, list, 12));
				} catch (Exception error) {
					handler.post(new NicknameSubmitTask(this, error, 13));
				}
				return;
			}
		}
	}
}
