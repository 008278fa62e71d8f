/*
 * Functional supplier whose run returns a BaseResult subtype, so each caller gets its own result
 * class.
 */
package com.melbebex.www.jcprintersdk.callback;

import com.melbebex.www.jcprintersdk.bean.BaseResult;

/**
 * 获取返回数据
 */
@FunctionalInterface
public interface GetData<T extends BaseResult> {
    T run();
}
