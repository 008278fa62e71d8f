/*
 * Holds the status code that the printer result classes extend, with named constants for success
 * and the four failure kinds.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * @program: jcprintersdk
 * @description: 基础返回实体类
 */
public class BaseResult {

    /**
     * 成功 0
     * 失败 -1
     * 打印机繁忙 -2
     * 不支持的功能 -3
     * 已断开连接 -4
     */

    public static final int OK = 0;
    public static final int FAIL = -1;
    public static final int BUSY = -2;
    public static final int UNSUPPORT = -3;
    public static final int DISCONNECT = -4;

    /**
     * 返回状态码
     */
    public int code = UNSUPPORT;

    /**
     * The no-arg constructor leaves code at UNSUPPORT (-3), so the result reports unsupported
     * until code is set.
     */
    public BaseResult() {
    }

    public BaseResult(int code) {
        this.code = code;
    }
}
