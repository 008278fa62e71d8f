/*
 * Declares one boolean capability query that implementations answer for the connected printer.
 */
package com.melbebex.www.jcprintersdk.printerInterface;

/**
 * 当前打印机是否支持写入工单
 */
public interface PrinterSupportrWriteRfid {

    boolean isPrinterSupportrWriteRfid();
}
