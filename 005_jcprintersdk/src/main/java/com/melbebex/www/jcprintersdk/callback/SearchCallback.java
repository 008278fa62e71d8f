package com.melbebex.www.jcprintersdk.callback;

/**
 * 函数名称: SearchCallback
 * 功能描述: 搜索回调
 */
public interface SearchCallback<T> {
    /**
     * 功能说明：扫描回调
     */
    void onScan(T device);

    /**
     * 功能说明：扫描结束
     */
    void onFinish();
}
