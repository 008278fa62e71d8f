/*
 * Sets the printer volume by passing the level and streams to DataSend.printerVolumeSetterSend and
 * returning its status code unchanged, while other settings stay with InfoSetter.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class VolumeSetter extends InfoSetter {
    public VolumeSetter(int printerType) {
        super(printerType);
    }

    @Override
    public int setVolumeLevel(int volumeLevel, OutputStream outputStream, InputStream inputStream1) {
        return DataSend.printerVolumeSetterSend(volumeLevel, outputStream, inputStream1);
    }
}
