package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.DataResolveUtil;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Locates a marker command in the printer's Wi-Fi configuration reply and decodes the network name
 * that follows it, using the length byte three positions after the marker.
 */
public class WifiConfigResolver extends DefaultPrinterInfoGetter2 {

    @Override
    public String getWifiConfig(OutputStream out, InputStream in, Callback callback) {
        byte[] infoBytes = DataSend.getConfigurationWifi(out, in);
        String wifi;
        if (infoBytes == null) {
            return "-1";
        }
        int index = DataResolveUtil.getByteIndexOf(infoBytes, PrintCommands.cmdTypeSeventyEight);
        // Returns "-1" on a null reply, a missing marker, or a reply too short to hold the length
        // byte.
        if (index < 0 || index + 3 >= infoBytes.length){
            return "-1";
        }
        int length = infoBytes[index + 3];
        // The length byte is signed and must be over 1 and fit the remaining bytes. For example,
        // with the marker at 0, a length of 5 and 12 bytes in total, bytes 4 to 8 are decoded with
        // the platform charset.
        if (length > 1 && length <= infoBytes.length - (index + 4)) {
            wifi = new String(infoBytes, index + 4, length);
        }else{
            return  "-1";
        }
        return wifi;
    }
}
