package com.melbebex.www.jcprintersdk;

/**
 * 打印进度回调
 *
 */
public interface PrintProgressListener {
    /**
     * 打印开始回调
     */
    void onStart();

    /**
     * 打印进度回调
     *
     * @param pageIndex 当前页码
     * @param pageCount 总页码
     */
    void onProgress(int pageIndex, int pageCount);

    /**
     * 打印结束回调
     */
    void onFinish();
}
