/*
 * Result of a paper-tube query, with a type and a width alongside the inherited status code.
 */
package com.melbebex.www.jcprintersdk.bean;

public class TubeInfoResult extends BaseResult {
    public int type;
    public float width;

    /**
     * Assigns code directly instead of calling a superclass constructor.
     */
    public TubeInfoResult(int code) {
        this.code = code;
    }

    public TubeInfoResult() {

    }

    public TubeInfoResult(int type, float width) {
        this.type = type;
        this.width = width;
    }
}
