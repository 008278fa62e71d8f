/*
 * Callback interface told when a page's data, or its rendered bitmap, is ready.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

public interface PageCallback {

    /**
     * 当前页数据已准备完毕
     */
    void onPageReady(int currentPage, int totalPage);

    void onPageBitmapReady(int currentPage, int totalPage, Bitmap bitmap);

}
