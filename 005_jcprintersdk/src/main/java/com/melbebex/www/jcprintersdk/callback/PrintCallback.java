package com.melbebex.www.jcprintersdk.callback;

import java.util.HashMap;

/**
 * 打印回调
 */
public interface PrintCallback {
    /**
     * 错误
     *
     * @param code 状态码
     */
    void onError(int code);

    /**
     * 错误
     *
     * @param precent  百分比
     * @param position 具体位置
     */
    void onError(int precent, int position);

    /**
     * 发送一页数据成功回调
     */
    void onBufferFree(int id, int page);

    /**
     * 单页打印进度返回
     *
     * @param percent  百分比
     * @param position 具体耗材位置
     * @param textMap  eg. Print Task:0x5d9 Page: 1 Printing, please wait ~~~
     */
    void onProgress(int percent, int position, HashMap<String, Object> textMap);

    /**
     * 取消任务回调
     */
    void onCancelJob(boolean b);
}
