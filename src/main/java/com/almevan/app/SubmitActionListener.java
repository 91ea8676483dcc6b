package com.almevan.app;

import android.app.Activity;

/** The name the nickname editor uses for TitleEditorActionListener (mode 0 submits the nickname). */
public final class SubmitActionListener extends TitleEditorActionListener {
    public SubmitActionListener(Activity activity, int mode) {
        super(activity, mode);
    }
}
