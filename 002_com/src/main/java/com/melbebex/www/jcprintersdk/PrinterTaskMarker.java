package com.melbebex.www.jcprintersdk;

/**
 * 标记接口
 */
public interface PrinterTaskMarker {
}
