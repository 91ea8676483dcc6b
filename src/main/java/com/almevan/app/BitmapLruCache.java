/*
 * Caches bitmaps with each entry charged in whole kilobytes, so maxSize is a kilobyte budget.
 */
package com.almevan.app;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapLruCache extends LruCache {
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    // Size in kilobytes, at least 1
    @Override
    public final int sizeOf(Object obj, Object obj2) {
        // Integer division truncates, so a 500-byte bitmap gives 0 and is charged 1.
        int byteCount = ((Bitmap) obj2).getByteCount() / 1024;
        if (byteCount < 1) {
            return 1;
        }
        return byteCount;
    }
}
