/*
 * Counts down 60 s in 1 s ticks on a resend button. Each tick disables the button and shows the
 * whole seconds left, and finishing re-enables it with its original label.
 */
package com.almevan.app;

import android.os.CountDownTimer;
import android.widget.TextView;

public final class SmsCountDownTimer extends CountDownTimer {
    public final TextView textView;

    public SmsCountDownTimer(TextView textView) {
        super(60000L, 1000L);
        this.textView = textView;
    }

    @Override // android.os.CountDownTimer
    public final void onFinish() {
        TextView textView = this.textView;
        textView.setClickable(true);
        textView.setText("获取验证码");
    }

    @Override // android.os.CountDownTimer
    public final void onTick(long j) {
        TextView textView = this.textView;
        textView.setClickable(false);
        // Integer division drops the fraction, so 59,400 ms left shows as 59s.
        textView.setText((j / 1000) + "s 后重发");
    }
}
