/*
 * Pairs a status code with an area code number.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 区域代码
 */
public class AreaCodeResult extends BaseResult {

    public int areaCode;

    public AreaCodeResult() {
        // Copies the inherited default code, so areaCode starts at UNSUPPORT (-3). The int
        // constructor leaves areaCode at zero.
        this.areaCode = code;
    }

    public AreaCodeResult(int code) {
        super(code);
    }
}
