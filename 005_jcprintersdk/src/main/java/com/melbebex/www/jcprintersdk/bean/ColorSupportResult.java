/*
 * Reports which color print modes a printer offers, along with a status code. colorSupport starts
 * as Normal.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 打印机颜色支持
 */
public class ColorSupportResult extends BaseResult {

    /**
     * 普通打印模式
     */
    public static final int Normal = 0x01;

    /**
     * 红黑模式
     */
    public static final int rbMode = 0x02;

    /**
     * 灰阶模式
     */
    public static final int grayMode = 0x04;

    /**
     * 十六阶灰模式
     */
    public static final int sixteenGrayMode = 0x08;

    /**
     * The mode constants are distinct single bits (1, 2, 4, 8), so they can be combined with OR
     * and tested with AND. For example, 0x03 holds both Normal and rbMode.
     */
    public int colorSupport = Normal;

    public ColorSupportResult() {
    }

    public ColorSupportResult(int code) {
        super(code);
    }
}
