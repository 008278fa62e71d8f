/*
 * Result object carrying a page height and gap alongside BaseResult's status code.
 */
package com.melbebex.www.jcprintersdk.bean;

public class PageInfoResult extends BaseResult {

    public int height;

    public int gap;

    public PageInfoResult() {

    }

    public PageInfoResult(int code) {
        super(code);
    }
}
