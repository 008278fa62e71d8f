/*
 * Holds one preview render's result: the bitmap, read through getBitmap, with the renderer's error
 * code and message, all fixed at construction.
 */
package com.melbebex.www.jcprintersdk.bean;

import android.graphics.Bitmap;

/**
 * A rendered preview with the error code and text the renderer gave.
 */
public class ImageDataInfo {
    private final Bitmap bitmap;
    public final int errorCode;
    public final String errorInfo;

    public ImageDataInfo(Bitmap bitmap, int errorCode, String errorInfo) {
        this.bitmap = bitmap;
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
