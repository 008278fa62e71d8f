/*
 * Result object carrying a label type value alongside BaseResult's status code.
 */
package com.melbebex.www.jcprintersdk.bean;

public class LabelTypeResult extends BaseResult {

    public int labelType;

    public LabelTypeResult() {
    }

    public LabelTypeResult(int code) {
        super(code);
    }
}
