/*
 * Density, paper mode and direction settings. BplzPrinter.SettingsImpl sends each one as a command
 * through its DataWriter.
 */
package com.melbebex.www.jcprintersdk;

import com.ralvedex.sdk.barcode.enumeration.PaperMode;
import com.ralvedex.sdk.barcode.enumeration.PrinterDirection;

/**
 * 打印机设置接口
 */

public interface PrinterSettings {
    void setPrintDensity(int density);

    void setPaperMode(PaperMode paperMode);

    void setDirection(PrinterDirection direction);
}
