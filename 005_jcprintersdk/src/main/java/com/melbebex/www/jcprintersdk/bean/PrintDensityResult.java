/*
 * Result object carrying a density; the no-argument constructor copies code into it after
 * BaseResult's constructor runs.
 */
package com.melbebex.www.jcprintersdk.bean;

public class PrintDensityResult extends BaseResult {

    public int density;

    public PrintDensityResult() {
        this.density = code;
    }

    public PrintDensityResult(int code) {
        super(code);
    }

}
