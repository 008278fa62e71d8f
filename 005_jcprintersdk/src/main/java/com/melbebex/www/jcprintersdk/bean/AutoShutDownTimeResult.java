/*
 * Pairs a status code with a shutdown-time level.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 自动关机时间返回结果
 */
public class AutoShutDownTimeResult extends BaseResult {

    public int level;

    public AutoShutDownTimeResult() {
        // Copies the inherited default code, so level starts at UNSUPPORT (-3). The int
        // constructor leaves level at zero.
        level = code;
    }

    public AutoShutDownTimeResult(int code) {
        super(code);
    }
}
