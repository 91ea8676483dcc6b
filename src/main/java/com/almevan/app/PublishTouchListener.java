/*
 * Listens for touches on behalf of a PublishActivity. Its false return leaves the view's own touch
 * and click handling to run as usual.
 */
package com.almevan.app;

import android.view.MotionEvent;
import android.view.View;

public final class PublishTouchListener implements View.OnTouchListener {
    public final PublishActivity activity;

    public PublishTouchListener(PublishActivity publishActivity) {
        this.activity = publishActivity;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Never consumes the touch.
        return false;
    }
}
