/*
 * Adds a speaker-volume query on top of LegacyPrinterInfoFetcher: the reply is fetched through
 * DataSend, and its header-stripped payload becomes the volume.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class VolumeAwarePrinterInfoGetter extends LegacyPrinterInfoFetcher {
    public VolumeAwarePrinterInfoGetter(int printMode) {
        super(printMode);
    }

    /**
     * 获取设备喇叭音量
     *
     * @param outputStream      输出流
     * @param inputStream       输入流
     * @param printerLogAdapter 日志
     * @return 音量数据
     */
    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        byte[] volumeData = DataSend.getVolumeLevel(
                outputStream,
                inputStream,
                printerLogAdapter,
                false
        );
        // A reply equal to 20 zero bytes gives -3.
        if (Arrays.equals(new byte[20], volumeData)) {
            return -3;
        }
        byte[] parseData = DataCheck.parseContainHeadData(volumeData, PrintCommands.cmdCancelJob);
        // Any payload other than exactly one byte gives -1. The single byte is returned signed, so
        // values above 127 come back negative.
        if (parseData.length != 1) {
            return -1;
        } else {
            return parseData[0];
        }
    }
}
