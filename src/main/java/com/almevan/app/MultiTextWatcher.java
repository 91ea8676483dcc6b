/*
 * A TextWatcher shared by several screens, in which mode picks the target type and what happens
 * after each edit. Mode 0 shows a character count out of 20. Modes 1 and 2 start a background task
 * for the chat or group screen, at most once every 2 seconds. Mode 3 refreshes the profile counter
 * and hides its error, and any other mode stores the trimmed keyword on SearchActivity. target is
 * cast to the type its mode expects, so it must match the mode.
 */
package com.almevan.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/** 多个输入框共用的文本监听，按 mode 分派。 */
public final class MultiTextWatcher implements TextWatcher {

    public final int mode;
    public final KeyEvent.Callback target;
    public MultiTextWatcher(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        switch (mode) {
            // For example, five characters show "5 / 20".
            case 0:
                ((TextView) target).setText(s.length() + " / 20");
                return;
            case 1: {
                ChatActivity activity = (ChatActivity) target;
                long now = System.currentTimeMillis();
                // Throttled on lastSyncTime: an edit 1500 ms after the last start does nothing,
                // while one 2000 ms after starts ChatTaskRunnable 4, but only with a positive
                // conversationId and non-blank input.
                if (now - activity.lastSyncTime >= 2000 && activity.conversationId > 0) {
                    EditText input = activity.inputEditText;
                    if (input != null && input.getText().toString().trim().length() != 0) {
                        // The time is stored before the thread starts, so edits in the next 2 s
                        // are skipped however the task ends.
                        activity.lastSyncTime = now;
                        new Thread(new ChatTaskRunnable(activity, 4)).start();
                    }
                }
                return;
            }
            case 2: {
                GroupActivity activity = (GroupActivity) target;
                // Group mode needs a saved token and uses the same 2 s throttle on
                // lastRefreshTime.
                if (AppUtil.getToken(activity) != null) {
                    long now = System.currentTimeMillis();
                    if (now - activity.lastRefreshTime >= 2000) {
                        activity.lastRefreshTime = now;
                        new Thread(new GroupChatTask(activity, 2)).start();
                    }
                }
                return;
            }
            case 3: {
                ProfileEditActivity activity = (ProfileEditActivity) target;
                activity.updateCounter();
                View errorText = activity.errorText;
                if (errorText != null) {
                    errorText.setVisibility(View.GONE);
                }
                return;
            }
            default: {
                String keyword = s == null ? "" : s.toString().trim();
                // Clearing the box or typing only spaces keeps the previous keyword.
                if (keyword.length() > 0) {
                    ((SearchActivity) target).defaultKeyword = keyword;
                }
                return;
            }
        }
    }
}
