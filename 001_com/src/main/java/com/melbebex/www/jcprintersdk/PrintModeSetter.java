/*
 * Print-mode setter that sends nothing to the printer. Mode 2 is answered with 0 and every other
 * mode with -3; the streams and the callback are not used.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;

import java.io.InputStream;
import java.io.OutputStream;

public class PrintModeSetter extends PrinterConfigSetter {
    public PrintModeSetter() {
    }


    @Override
    public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (printMode == 2){
            return 0;
        }
        return -3;
    }
}
