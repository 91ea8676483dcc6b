/*
 * Runnable that applies a string to a ChatStreamListener's activity. Mode 0 replaces the message
 * input text, moves the cursor to its end and refreshes the input state; any other mode shows the
 * string as a toast.
 */
package com.almevan.app;

import android.widget.EditText;

public final class EditTextUpdateTask implements Runnable {

  public final int mode;
  public final ChatStreamListener owner;
  public final String text;

  public EditTextUpdateTask(ChatStreamListener owner, String text, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.text = text;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        ChatStreamListener streamListener = this.owner;
        streamListener.activity.messageInput.setText(text);
        EditText input = streamListener.activity.messageInput;
        // Selecting at the text length puts the caret after the last character, so further typing
        // appends.
        input.setSelection(input.getText().length());
        streamListener.activity.updateInputState();
        break;
      }
      default: {
        AppUtil.showToast(this.owner.activity, text);
        break;
      }
    }
  }
}
