/*
 * Result of a version query; version stays null unless the two-argument constructor sets it.
 */
package com.melbebex.www.jcprintersdk.bean;

public class VersionResult extends BaseResult {
    public String version;

    public VersionResult() {

    }

    public VersionResult(int code) {
        super(code);
    }

    public VersionResult(int code, String version) {
        super(code);
        this.version = version;
    }
}
