/*
 * Limits printer settings for one model: language codes 1 to 3 are sent to the device, only print
 * mode 2 is accepted, without contacting the device, and the anti value goes straight through.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class BasicInfoSetter extends LegacyPrinterModel {
    public BasicInfoSetter(int version) {
        super(version);
    }

    @Override
    public int setPrinterLanguage(int code, OutputStream os,
                                  InputStream is, Callback callback) {
        // Codes outside 1..3, such as 0 or 4, return -3 before anything is sent.
        if (code > 3 || code < 1) {
            return -3;
        }
        return DataSend.printerLanguageSetterInstructionSend(code, os, is, callback, false);
    }

    @Override
    public int setPrintMode(int code, OutputStream os, InputStream is, Callback callback) {
        // Any mode other than 2 returns -3.
        if (code == 2) {
            return 0;
        }
        return -3;
    }

    @Override
    public int setAntiLevel(int antiValue, OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerAntiSetterSend(antiValue, os, is, callback);
    }
}
