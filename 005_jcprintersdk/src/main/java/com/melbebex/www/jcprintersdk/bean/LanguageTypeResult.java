/*
 * Result object carrying a language type value alongside BaseResult's status code.
 */
package com.melbebex.www.jcprintersdk.bean;

public class LanguageTypeResult extends BaseResult {

    public int languageType;

    public LanguageTypeResult() {
    }

    public LanguageTypeResult(int code) {
        super(code);
    }
}
