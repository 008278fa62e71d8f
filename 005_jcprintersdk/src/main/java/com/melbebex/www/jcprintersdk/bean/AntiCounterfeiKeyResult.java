/*
 * Carries an anti-counterfeit key string with the inherited status code. The key starts empty
 * rather than null.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 防伪码
 */
public class AntiCounterfeiKeyResult extends BaseResult {

    public String keyString = "";

    public AntiCounterfeiKeyResult() {
    }

    public AntiCounterfeiKeyResult(int code) {
        super(code);
    }
}
