/*
 * Dispatches BoardDetailActivity clicks by a mode fixed at construction. Mode 0 closes the
 * activity, mode 1 sends the trimmed reply text on a new thread, and any other mode shows a
 * confirmation dialog whose positive button runs DialogClickListener mode 0.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.view.View;

public final class BoardDetailClickListener implements View.OnClickListener {
	public final int mode;
	public final BoardDetailActivity activity;
	public BoardDetailClickListener(BoardDetailActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}
	@Override
	public final void onClick(View view) {
		int mode = this.mode;
		BoardDetailActivity activity = this.activity;
		switch (mode) {
			case 0: {
				activity.finish();
				return;
			}
			case 1: {
				// The sending flag blocks a second send while one is still running.
				if (!activity.sending) {
					String text = activity.replyInput.getText().toString().trim();
					// Empty input only shows a toast. Nothing is sent and sending stays false.
					if (text.length() == 0) {
						activity.showToast("\u5199\u4e00\u53e5\u518d\u53d1");
						return;
					}
					// The flag, the button and the input are all set before the thread starts, so
					// a quick second tap already sees sending as true. The text is read first
					// because the input is cleared here.
					activity.sending = true;
					activity.sendButton.setEnabled(false);
					activity.replyInput.setText("");
					new Thread(new SubmitFinishTask(activity, text, 18)).start();
				}
				return;
			}
			default: {
				new AlertDialog.Builder(activity).setTitle("\u5220\u9664\u8fd9\u6761\u7559\u8a00\uff1f").setMessage("\u5220\u9664\u540e\u4e0d\u53ef\u6062\u590d\uff0c\u76f8\u5173\u56de\u590d\u4e5f\u4f1a\u4e00\u8d77\u6e05\u9664\u3002").setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u5220\u9664", new DialogClickListener(0, activity)).show();
				return;
			}
		}
	}
}
