package com.almevan.app;

import android.content.Context;
import android.widget.TextView;

/**
 * Built only in code; there is no constructor for XML inflation.
 */
public class MarqueeTextView extends TextView {
    public MarqueeTextView(Context context) { super(context); }
    // Always report focus so marquee scrolling keeps running.
    @Override public final boolean isFocused() { return true; }
}
