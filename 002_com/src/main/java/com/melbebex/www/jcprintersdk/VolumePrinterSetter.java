/*
 * Adds volume control to SettingsPrinter by sending the level through
 * DataSend.printerVolumeSetterSend and returning its result. Every other setting is inherited
 * unchanged.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class VolumePrinterSetter extends SettingsPrinter {

    public VolumePrinterSetter(int version) {
        super(version);
    }

    /**
     * 设置音量
     */
    @Override
    public int setVolumeLevel(int volume, OutputStream outputStream, InputStream inputStream, Callback cb) {
        return DataSend.printerVolumeSetterSend(volume, outputStream, inputStream, cb);
    }
}
