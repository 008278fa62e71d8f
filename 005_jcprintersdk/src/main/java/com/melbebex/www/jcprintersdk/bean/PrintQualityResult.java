/*
 * Result object carrying a quality value in model alongside BaseResult's status code.
 */
package com.melbebex.www.jcprintersdk.bean;

public class PrintQualityResult extends BaseResult {

    public int model;

    public PrintQualityResult(int code) {
        super(code);
    }

    public PrintQualityResult() {

    }
}
