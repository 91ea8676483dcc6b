/*
 * Holds an image picked for sending: its fixed source uri, plus a mutable url, decoded bitmap and
 * blurry and uploading flags. The bitmap starts null.
 */
package com.almevan.app;

import android.graphics.Bitmap;
import android.net.Uri;

/** 待发送图片的内存状态。 */
public final class PendingImage {
    public final Uri uri;
    public String url;
    public Bitmap bitmap;
    public boolean blurry;
    public boolean uploading;

    public PendingImage(Uri u, String n, boolean s) {
        uri = u;
        url = n;
        uploading = s;
        bitmap = null;
    }
}
