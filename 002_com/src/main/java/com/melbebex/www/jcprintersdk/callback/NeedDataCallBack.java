/*
 * Receives a list of page quantities reported as errors, and a signal that more data is wanted.
 */
package com.melbebex.www.jcprintersdk.callback;

import com.melbebex.www.jcprintersdk.PageQuantity;

import java.util.ArrayList;

/**
 * @功能描述：回调通知页码错误信息
 */
public interface NeedDataCallBack {
    void onError(ArrayList<PageQuantity> pageQuantities);
    /**
     * 要数据
     */
    void need();
}
