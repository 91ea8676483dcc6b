/*
 * Loads remote images into ImageViews through one shared instance. display first compares the
 * view's tag with the url, then checks an in-memory bitmap cache keyed by url and size, and
 * otherwise queues a BitmapLoadTask on a four-thread network pool. display and prefetch mark a key
 * in loadingViews before queueing work, so a second request for the same key only attaches its
 * view to that key's list. While paused, low-priority requests wait in pendingViews, one per view,
 * until setPaused(false) hands them to the network pool.
 */
package com.almevan.app;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {

    /**
     * Capacity passed to BitmapLruCache: 48 * 1024 = 49152.
     */
    private static final int MEMORY_CACHE_KB = 48 * 1024;
    /**
     * Default target width whenever maxDim is zero or below, used both for sampling and in cache
     * keys.
     */
    private static final int MAX_DIM = 720;
    /**
     * Applied to both the connect and the read timeout.
     */
    private static final int READ_TIMEOUT_MS = 12000;
    private static final int NETWORK_THREADS = 4;

    public static ImageLoader instance;

    public final ExecutorService networkPool = Executors.newFixedThreadPool(NETWORK_THREADS);
    public final ExecutorService decodePool = Executors.newFixedThreadPool(2);

    public final BitmapLruCache memoryCache = new BitmapLruCache(MEMORY_CACHE_KB);

    /**
     * volatile, so a change made on one thread is seen by readers on others without locking.
     */
    public volatile boolean paused = false;
    /**
     * Deferred tasks keyed by view; a later put for the same view replaces the earlier one, so
     * each view waits for at most one url. Guarded by synchronizing on the map itself.
     */
    public final LinkedHashMap<ImageView, Runnable> pendingViews = new LinkedHashMap<ImageView, Runnable>();

    /**
     * Keys with a load in flight, mapped to extra views to update; an empty list still marks the
     * key as busy. Guarded by synchronizing on the map.
     */
    public final HashMap<String, ArrayList<ImageView>> loadingViews = new HashMap<String, ArrayList<ImageView>>();

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Animators per view, held weakly so a discarded view is not kept reachable; reset and show
     * both cancel any entry before changing the view.
     */
    public static final WeakHashMap<ImageView, ObjectAnimator> animators = new WeakHashMap<ImageView, ObjectAnimator>();

    /**
     * Reads the whole response into memory because the bytes are decoded twice: once for bounds
     * only, then for pixels with a sample size. Returns null on any failure, including network
     * errors and a second out-of-memory.
     */
    public static Bitmap downloadBitmap(ImageLoader loader, String url, int maxDim) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(READ_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Connection", "close");
            InputStream in = connection.getInputStream();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (true) {
                int read = in.read(buffer);
                if (read <= 0) break;
                out.write(buffer, 0, read);
            }
            in.close();
            byte[] data = out.toByteArray();
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            int width = bounds.outWidth;
            if (maxDim <= 0) maxDim = MAX_DIM;
            // Halve the width until it fits the requested size (at most 1/64).
            int sampleSize = 1;
            while (width / sampleSize > maxDim && sampleSize < 64) sampleSize *= 2;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Example: width 3000 with maxDim 720 doubles the sample from 1 to 2 and 4 (3000/4
                // = 750 > 720) and then 8 (375), so the image decodes at one eighth size.
                options.inSampleSize = Math.max(1, sampleSize);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } catch (OutOfMemoryError oom) {
                // Out of memory: free the cache and retry once at half the size.
                try { loader.memoryCache.evictAll(); } catch (Throwable ignored) { }
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = Math.max(1, sampleSize * 2);
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                } catch (OutOfMemoryError ignored) { }
            }
        } catch (Throwable ignored) { }
        // Runs on success and failure alike, since the catch above swallows every Throwable.
        if (connection != null) {
            try { connection.disconnect(); } catch (Throwable ignored) { }
        }
        return bitmap;
    }

    /**
     * Lazily creates the shared loader; synchronized so concurrent first calls cannot build two
     * instances with two sets of thread pools.
     */
    public static synchronized ImageLoader getInstance() {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    /**
     * Example: ("u", 0) and ("u", 720) both give "u@720", so a default-size request and an
     * explicit 720 share one cache entry.
     */
    public static String cacheKey(String url, int maxDim) {
        int dim = maxDim > 0 ? maxDim : MAX_DIM;
        return url + "@" + dim;
    }

    /**
     * Never throws: a null or empty url and any cache error both yield null.
     */
    public final Bitmap getFromMemory(String url, int maxDim) {
        if (url == null || url.length() == 0) return null;
        try { return (Bitmap) memoryCache.get(cacheKey(url, maxDim)); }
        catch (Throwable ignored) { return null; }
    }

    /**
     * Returns the view to its empty placeholder state: stops its fade, clears the image and
     * restores full opacity, with a transparent background for CircleImageView and a light fill
     * for other views.
     */
    public static void resetView(ImageView view) {
        ObjectAnimator prev = animators.remove(view);
        if (prev != null) prev.cancel();
        view.setAlpha(1f);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setPadding(0, 0, 0, 0);
        view.setImageDrawable(null);
        if (view instanceof CircleImageView) {
            view.setBackgroundColor(Color.TRANSPARENT);
        } else {
            view.setBackgroundColor(0xFFF2F7FB);
        }
    }

    /**
     * Cancels both the tracked ObjectAnimator and any ViewPropertyAnimator before the swap, so an
     * earlier fade cannot leave the new image part transparent. The fade starts from zero only
     * when fadeMs is positive and ViewAnimations reports animation as enabled for the view.
     */
    public static void showBitmap(ImageView view, Bitmap bitmap, int fadeMs) {
        ObjectAnimator prev = animators.remove(view);
        if (prev != null) prev.cancel();
        view.animate().cancel();
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setPadding(0, 0, 0, 0);
        view.setImageBitmap(bitmap);
        view.setBackgroundColor(Color.TRANSPARENT);
        if (fadeMs > 0 && ViewAnimations.isAnimationEnabled(view)) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(fadeMs).start();
        } else {
            view.setAlpha(1f);
        }
    }

    public final void cancelPending(ImageView view) {
        if (view == null) return;
        synchronized (pendingViews) { pendingViews.remove(view); }
    }

    /**
     * A call with the current value returns at once. Unpausing copies and clears pendingViews
     * under the lock, then queues the copies outside it, so no lock is held while the pool accepts
     * work; a rejected task is dropped.
     */
    public final void setPaused(boolean paused) {
        if (this.paused == paused) return;
        this.paused = paused;
        if (!paused) {
            ArrayList<Runnable> drained;
            synchronized (pendingViews) {
                drained = new ArrayList<Runnable>(pendingViews.values());
                pendingViews.clear();
            }
            for (int i = 0; i < drained.size(); i++) {
                try { networkPool.execute(drained.get(i)); } catch (Throwable ignored) { }
            }
        }
    }

    /**
     * Checks run in this order: same url already shown, empty url, memory hit, paused low-priority
     * request, load already in flight, new load. The tag records the url the view last asked for,
     * and the first check compares against it.
     */
    public final void display(ImageView view, final String url, int initialColor,
                         final int maxDim, boolean highPriority, int fadeMs) {
        Object tagObj = view.getTag();
        String currentTag = tagObj instanceof String ? (String) tagObj : null;
        // A view that already shows this url keeps its image; only a stale parked request and an
        // unfinished fade are cleared.
        if (url != null && url.length() > 0 && url.equals(currentTag)
                && view.getDrawable() != null) {
            cancelPending(view);
            if (view.getAlpha() < 1f) { view.animate().cancel(); view.setAlpha(1f); }
            return;
        }

        // A null url is stored as an empty tag, so the String check above still finds a tag.
        view.setTag(url == null ? "" : url);
        view.setBackgroundColor(initialColor);

        if (url == null || url.length() == 0) {
            cancelPending(view);
            ImageLoader.resetView(view);
            return;
        }

        final String key = cacheKey(url, maxDim);

        // Memory hits are shown with no fade (fadeMs 0), even when the caller asked for one.
        Bitmap memory = (Bitmap) memoryCache.get(key);
        if (memory != null) {
            cancelPending(view);
            ImageLoader.showBitmap(view, memory, 0);
            return;
        }

        // While paused, low-priority loads wait until setPaused(false).
        if (paused && !highPriority) {
            synchronized (pendingViews) {
                pendingViews.put(view, new BitmapLoadTask(this, url, maxDim, false, key, view, fadeMs));
            }
            return;
        }
        // A request that is not deferred supersedes any load still parked for this view.
        cancelPending(view);

        // A load for this key is already running: just attach the view to it.
        synchronized (loadingViews) {
            ArrayList<ImageView> existing = loadingViews.get(key);
            if (existing != null) {
                // The view that started the load is not in the list; the list holds only later
                // views, and a view already in it is not added twice.
                if (!existing.contains(view)) existing.add(view);
                return;
            }
            loadingViews.put(key, new ArrayList<ImageView>());
        }

        try {
            networkPool.execute(new BitmapLoadTask(this, url, maxDim, highPriority, key, view, fadeMs));
        } catch (Throwable queueFull) {
            synchronized (loadingViews) { loadingViews.remove(key); }
        }
    }

    /**
     * Passes every argument straight to display.
     */
    public final void load(ImageView view, String url, int initialColor, int maxDim, boolean highPriority, int fadeMs) {
        display(view, url, initialColor, maxDim, highPriority, fadeMs);
    }

    public final void load(ImageView view, String url, int placeholderColor) {
        loadImage(view, url, placeholderColor);
    }

    /**
     * Default-size, low-priority load with a 180 ms fade.
     */
    public final void loadImage(final ImageView view, String url, int placeholderColor) {
        display(view, url, placeholderColor, MAX_DIM, false, 180);
    }

    /**
     * Runs the usual display path with a 160 ms fade. Unless the view already shows this url once
     * display returns, it then posts a BackgroundTask with code 7 to the view, 120 ms later.
     */
    public final void loadChatImage(final ChatImageView view, final String url) {
        if (url == null || url.length() == 0) {
            display(view, url, 0xFFF2F7FB, MAX_DIM, false, 180);
            return;
        }
        display(view, url, 0xFFF2F7FB, MAX_DIM, false, 160);
        if (view.getDrawable() != null && url.equals(view.getTag())) return;
        view.postDelayed(new BackgroundTask(this, url, view, 7), 120L);
    }

    /**
     * Warms the cache with no view involved. It skips keys that are already cached or loading;
     * otherwise it marks the key as busy and sends a ViewUpdateTask to the two-thread decode pool,
     * so prefetches do not occupy network-pool threads.
     */
    public final void prefetch(String url, int maxDim) {
        if (url == null || url.length() == 0) return;
        final String key = cacheKey(url, maxDim);
        if (memoryCache.get(key) != null) return;
        synchronized (loadingViews) {
            if (loadingViews.containsKey(key)) return;
            loadingViews.put(key, new ArrayList<ImageView>());
        }
        try {
            decodePool.execute(new ViewUpdateTask(this, key, url, maxDim));
        } catch (Throwable ignored) {
            synchronized (loadingViews) { loadingViews.remove(key); }
        }
    }

}
