/*
 * Result object whose mode starts at 0, which matches neither highQuality (1) nor highSpeed (2).
 */
package com.melbebex.www.jcprintersdk.bean;

public class PrintQualitySupportResult extends BaseResult {

    public static final int highQuality = 1;

    public static final int highSpeed = 2;

    public int mode = 0;

}
