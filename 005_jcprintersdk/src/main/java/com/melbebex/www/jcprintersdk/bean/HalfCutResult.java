/*
 * Pairs a status code with a cut depth, which both constructors leave at zero.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 切割深度
 */
public class HalfCutResult extends BaseResult {

    public int cutDepth;

    public HalfCutResult() {
    }

    public HalfCutResult(int code) {
        super(code);
    }
}
