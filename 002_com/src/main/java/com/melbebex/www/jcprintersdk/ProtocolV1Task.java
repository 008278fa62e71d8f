/*
 * Adds nothing to LegacyInfoGetter; it only passes the version on.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 打印机信息查询实现
 *
 */
public class ProtocolV1Task extends LegacyInfoGetter {


    public ProtocolV1Task(int version) {
        super(version);
    }
}
