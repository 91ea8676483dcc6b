package com.almevan.app;

/**
 * The compressed JPEG bytes from UiHelper.decodeUriCompressed / compressBitmap. Callers read the
 * bytes under the names bytes, data, host and first; all four hold the same array.
 */
public class ImageData {
    public final byte[] bytes;
    public final byte[] data;
    public final byte[] host;
    public final byte[] first;

    public ImageData(byte[] bytes) {
        this.bytes = bytes;
        this.data = bytes;
        this.host = bytes;
        this.first = bytes;
    }
}
