/*
 * Downloads one bitmap through ImageLoader.downloadBitmap and, when retry is set, tries once more
 * after a 120 ms pause. It then takes the list of waiting ImageViews for key out of
 * owner.loadingViews. A bitmap is put in memoryCache and handed to owner.mainHandler as a
 * BackgroundTask of kind 8 with those views. A failure posts a TaskRunnable of kind 15 instead.
 */
package com.almevan.app;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;

public final class BitmapLoadTask implements Runnable {
    public final ImageLoader owner;
    public final String url;
    public final int size;
    public final boolean retry;
    public final String key;
    public final ImageView view;
    public final int tag;

    public BitmapLoadTask(ImageLoader owner, String url, int size, boolean retry, String key, ImageView view, int tag) {
        this.owner = owner;
        this.url = url;
        this.size = size;
        this.retry = retry;
        this.key = key;
        this.view = view;
        this.tag = tag;
    }

    @Override
    public final void run() {
        Bitmap bitmap = null;
        try {
            bitmap = ImageLoader.downloadBitmap(owner, this.url, this.size);
        } catch (Throwable ignored) {
        }
        if (bitmap == null && retry) {
            try {
                Thread.sleep(120L);
            } catch (Throwable ignored) {
            }
            try {
                bitmap = ImageLoader.downloadBitmap(owner, this.url, this.size);
            } catch (Throwable ignored) {
            }
        }
        ArrayList<ImageView> views;
        // The waiting list is removed under the map's lock whether or not the download worked.
        synchronized (owner.loadingViews) {
            views = owner.loadingViews.remove(key);
        }
        if (bitmap == null) {
            owner.mainHandler.post(new TaskRunnable(15, this));
        } else {
            owner.memoryCache.put(key, bitmap);
            owner.mainHandler.post(new BackgroundTask(this, bitmap, views, 8));
        }
    }
}
