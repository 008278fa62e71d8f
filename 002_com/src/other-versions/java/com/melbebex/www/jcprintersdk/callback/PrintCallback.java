package com.melbebex.www.jcprintersdk.callback;

import java.util.HashMap;

/**
 * @Description: 打印机命令写入结果回调
 */
public interface PrintCallback {

    /**
     * 进度回调
     *
     * @param progress 进度
     * @param max      总数
     */
    void onProgress(int progress, int max, HashMap<String, Object> params);

    /**
     * 异常回调
     */
    void onError(int errorCode);

    /**
     * 异常回调
     */
    void onError(int errorCode, int printState);

    /**
     * 缓冲区空闲回调
     */
    void onBufferFree(int progress, int max);

    /**
     * 取消打印任务回调
     */
    void onCancelJob(boolean success);
}
