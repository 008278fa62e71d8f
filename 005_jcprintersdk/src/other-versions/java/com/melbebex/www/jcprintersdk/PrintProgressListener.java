package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

/**
 * 打印进度监听
 */

public interface PrintProgressListener {
    /**
     * 打印进度回调
     * @param page 当前打印页码
     * @param copyNum 当前组份数
     */
    void onProgress(int page, int copyNum);

    /**
     * 返回打印的Bitmap
     *
     * @param page   当前打印页码
     * @param copies 当前打印组份数
     * @param bitmap 打印Bitmap
     */
    void onPageBitmap(int page, int copies, Bitmap bitmap);
}
