/*
 * Sets a chat bubble's background, taking the colour from whether the message is the user's own
 * and the corner radius from whether its text fits on one line.
 */
package com.almevan.app;

import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 单行消息用胶囊圆角，多行消息用 12 圆角。 */
public final class BubbleBackgroundTask implements Runnable {
    public final TextView textView;
    public final ChatActivity activity;
    public final String text;
    public final LinearLayout bubble;
    public final boolean isMine;
    public BubbleBackgroundTask(ChatActivity activity, TextView textView, String text, LinearLayout bubble, boolean isMine) {
        this.activity = activity;
        this.textView = textView;
        this.text = text;
        this.bubble = bubble;
        this.isMine = isMine;
    }
    @Override
    public void run() {
        // getLineCount is read when this runs, so the line check reflects the TextView's layout at
        // that moment; text containing a newline always gets the 12 radius.
        boolean singleLine = textView.getLineCount() <= 1 && text.indexOf('\n') < 0;
        GradientDrawable drawable = isMine
                ? AppUtil.roundedDrawable(activity, 0xFF0FA7EA, singleLine ? 999 : 12)
                : AppUtil.roundedDrawable(activity, 0xFFF3F6F7, singleLine ? 999 : 12);
        bubble.setBackground(drawable);
    }
}
