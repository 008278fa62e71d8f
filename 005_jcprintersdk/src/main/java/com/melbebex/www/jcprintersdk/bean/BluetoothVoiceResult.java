/*
 * Pairs a status code with a volume level.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 音量返回结果
 */
public class BluetoothVoiceResult extends BaseResult {

    public int level;

    public BluetoothVoiceResult() {
        // Copies the inherited default code, so level starts at UNSUPPORT (-3). The int
        // constructor leaves level at zero.
        level = code;
    }

    public BluetoothVoiceResult(int code) {
        super(code);
    }
}
