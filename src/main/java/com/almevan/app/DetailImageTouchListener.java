/*
 * Turns touches on the detail page's cover image into gallery navigation. A mostly horizontal
 * swipe longer than 42 dp moves the current index, kept in the host's scrollY, forward or back
 * with wraparound, reloads the cover and updates the position label. A tap that moves less than 10
 * dp on both axes opens the full-screen preview at that index.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public final class DetailImageTouchListener implements View.OnTouchListener {
    /**
     * Where the finger went down; read back on ACTION_UP to measure the gesture.
     */
    public float downX;
    public float downY;
    public final DetailActivity activity;

    public DetailImageTouchListener(DetailActivity host) {
        this.activity = host;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        DetailActivity host = this.activity;
        ArrayList gallery = host.gallery;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.downX = event.getX();
            this.downY = event.getY();
            // Consuming DOWN is what makes the view keep sending the later MOVE and UP events to
            // this listener.
            return true;
        } else if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        } else {
            float deltaX = event.getX() - this.downX;
            float deltaY = event.getY() - this.downY;
            // For example, dx -60 dp with dy 20 dp passes both tests, since 60 > 42 and 60 > 24. A
            // single image never counts as a swipe.
            if (gallery.size() > 1 && Math.abs(deltaX) > UiHelper.dp(host, 42) && Math.abs(deltaX) > Math.abs(deltaY) * 1.2f) {
                int direction = deltaX < 0.0f ? 1 : -1;
                // Adding the size before the modulo keeps the index non-negative. With size 3 and
                // index 0, a right swipe gives (0 - 1 + 3) % 3 = 2.
                host.scrollY = (host.scrollY + direction + gallery.size()) % gallery.size();
                if (host.coverImage == null || gallery.isEmpty()) {
                    return true;
                }
                ImageLoader.getInstance().loadImage(host.coverImage, UiHelper.resolveUrl((String) gallery.get(host.scrollY)), 0xFFF2F7FB);
                if (host.subtitleText != null) {
                    int position = host.scrollY + 1;
                    int total = gallery.size() > 0 ? gallery.size() : 1;
                    String indexText = position + "/" + total;
                    host.subtitleText.setText(host.postNumber > 0 ? "编号 " + host.postNumber + " · " + indexText : indexText);
                }
            } else if (Math.abs(deltaX) < UiHelper.dp(host, 10) && Math.abs(deltaY) < UiHelper.dp(host, 10) && !gallery.isEmpty()) {
                // A tap passes the full list and current index, so the preview opens on the image
                // being shown.
                Intent intent = new Intent(host, ImagePreviewActivity.class);
                intent.putStringArrayListExtra("images", gallery);
                intent.putExtra("index", host.scrollY);
                host.startActivity(intent);
            }
        }
        return true;
    }
}
