/*
 * Reads the printer's volume level over the given streams, overriding only that query of
 * OldPrinterInfoReader.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.GetResultBean;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class VolumeGetter extends OldPrinterInfoReader {

    public VolumeGetter(int printerType) {
        super(printerType);
    }

    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream1, Callback callback) {
        GetResultBean objectData = DataSend.getVolumeLevel(outputStream, inputStream1);
        if (objectData.state != 0)//获取音量错误时返回错误码
            return objectData.state;
        // Strips the header matching PrinterCommands.H, and any payload other than a single byte
        // is reported as -1.
        byte[] bytes = DataCheck.parseContainHeadData(objectData.data, PrinterCommands.H);
        if(bytes.length!=1) return -1;
        // The byte widens with its sign, so a level above 127 would come back negative.
        return bytes[0];
    }
}
