/*
 * Result object carrying a speed; the no-argument constructor copies code into it after
 * BaseResult's constructor runs.
 */
package com.melbebex.www.jcprintersdk.bean;

public class PrintSpeedResult extends BaseResult {

    public int speed;

    public PrintSpeedResult() {
        this.speed = code;
    }

    public PrintSpeedResult(int code) {
        super(code);
    }
}
