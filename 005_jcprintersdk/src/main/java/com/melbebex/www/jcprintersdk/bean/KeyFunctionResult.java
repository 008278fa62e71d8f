/*
 * Result object carrying the key-to-function pairs read from a device, as a list that starts empty
 * so callers can add to it without a null check.
 */
package com.melbebex.www.jcprintersdk.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取设备按键功能
 */
public class KeyFunctionResult extends BaseResult {

    public List<KeyFunction> keyFunctions = new ArrayList<>();

    public KeyFunctionResult() {
    }

    public KeyFunctionResult(int code) {
        super(code);
    }

    /**
     * One pair linking a key index to its function value; toString prints both for logging.
     */
    public static class KeyFunction {
        public int keyIndex;
        public int functionValue;

        public KeyFunction(int keyIndex, int functionValue) {
            this.keyIndex = keyIndex;
            this.functionValue = functionValue;
        }

        @Override
        public String toString() {
            return "KeyFunction{" +
                    "keyIndex=" + keyIndex +
                    ", functionValue=" + functionValue +
                    '}';
        }
    }

}
