/*
 * Pairs a status code with max and min values, both left at zero by either constructor.
 */
package com.melbebex.www.jcprintersdk.bean;

public class HalfCutSupportResult extends BaseResult {

    public int max;

    public int min;

    public HalfCutSupportResult() {
    }

    public HalfCutSupportResult(int code) {
        super(code);
    }
}
