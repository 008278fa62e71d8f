/*
 * Event carrying a buffer index, left at 0 until a caller assigns it.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnPrintBuffer extends OnBaseData {

    // 缓冲区index
    public int index;
}
