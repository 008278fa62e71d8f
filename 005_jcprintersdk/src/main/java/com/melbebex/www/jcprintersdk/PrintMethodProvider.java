/*
 * Supplies the printer's current PrintMethod; BluetoothPrinter2 maps DirectThermal to 0 and
 * anything else to 1.
 */
package com.melbebex.www.jcprintersdk;

import com.ralvedex.sdk.barcode.enumeration.PrintMethod;
import com.ralvedex.sdk.exception.BarFunctionNoSupportException;

import java.io.IOException;

public  interface PrintMethodProvider{
    public PrintMethod getPrintMethod() throws BarFunctionNoSupportException, IOException;

}
