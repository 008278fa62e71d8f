/*
 * Pairs a data byte array with a long page number.
 */
package com.melbebex.www.jcprintersdk.bean;

public class PressBean {
    public byte[] data;
    // 打印页码
    public long number;
}
