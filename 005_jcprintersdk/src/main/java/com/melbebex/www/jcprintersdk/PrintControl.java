/*
 * Quantity, cancel and setPrintPcs operations, which BplzPrinter.PrintControlImpl turns into
 * commands.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 打印机打印控制
 */

public interface PrintControl {
    void setQuantity(int groups, int copies);

    void cancelAll();

    void setPrintPcs();
}
