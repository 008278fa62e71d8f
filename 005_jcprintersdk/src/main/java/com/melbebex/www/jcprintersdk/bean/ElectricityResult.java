/*
 * Pairs a status code with a battery level, which both constructors leave at zero.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 电池电量
 */
public class ElectricityResult extends BaseResult {

    public int level;

    public ElectricityResult() {
    }

    public ElectricityResult(int code) {
        super(code);
    }
}
