/*
 * Pairs a status code with a volume level, which both constructors leave at zero.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 设备音量
 */
public class DeviceVoiceResult extends BaseResult {

    public int level;

    public DeviceVoiceResult() {
    }

    public DeviceVoiceResult(int code) {
        super(code);
    }
}
