/*
 * Parses a raw printer reply into a set of hardware limits. resloveHardWareInfo finds a fixed
 * three-byte marker in the bytes and passes its offset to one ByteResolveUtil reader per field.
 * The two WiFi fields are filled only when the connection is a SocketPrinterConnection; for any
 * other connection they stay 0.
 */
package com.melbebex.www.jcprintersdk.bean;

import com.melbebex.www.jcprintersdk.PrinterConnection;
import com.melbebex.www.jcprintersdk.SocketPrinterConnection;
import com.melbebex.www.jcprintersdk.util.ByteResolveUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

/**
 * 硬件信息
 */
public class HardWareInfoBean {
    // 是否支持双色
    public int color;
    // 通信协议版本号
    public int protocol;
    // 单色缓存大小
    public int singleColorMaxCacheSize;
    // 数据包大小
    public int singlePacketSize;
    // 发送缓冲区大小
    public int maxSendSize;
    // 发送数据包间隔时间
    public int sendInterval;
    // 双色点阵缓存大小
    public int doubleColorMaxCacheSize;
    public int wifiMaxSendPacketSize;
    public int wifiSendInterval;

    public static HardWareInfoBean resloveHardWareInfo(byte[] data, PrinterConnection printerConnection) {
        // 解析硬件信息头部
        byte[] hardWareInfoBytes = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xB5};
        // Every reader below takes this offset as its base; -1 means the marker was not found.
        int hardWareInfoIndex = DataResloveUtil.getByteIndexOf(data, hardWareInfoBytes);
        HardWareInfoBean hardWareInfoBean = new HardWareInfoBean();
        if (hardWareInfoIndex == -1)
            return null;
        // Any positive value from the reader is folded to 1, so color is only ever 0 or 1; for
        // example, a raw 2 becomes 1.
        hardWareInfoBean.color = ByteResolveUtil.resloveSupportColor(data, hardWareInfoIndex) > 0 ? 1 : 0;
        hardWareInfoBean.protocol = ByteResolveUtil.resloveProtocolVersion(data, hardWareInfoIndex);
        hardWareInfoBean.singleColorMaxCacheSize = ByteResolveUtil.resloveSingleColorMaxCacheSize(data, hardWareInfoIndex);
        hardWareInfoBean.singlePacketSize = ByteResolveUtil.reslovePacketSize(data, hardWareInfoIndex);
        hardWareInfoBean.maxSendSize = ByteResolveUtil.resloveSendPacketLength(data, hardWareInfoIndex);
        hardWareInfoBean.sendInterval = ByteResolveUtil.reslovePacketInterval(data, hardWareInfoIndex);
        hardWareInfoBean.doubleColorMaxCacheSize = ByteResolveUtil.resloveDoubleColorMaxCacheSize(data, hardWareInfoIndex);
        // WIFI连接时解析WIFI数据包大小与间隔，为0时使用默认值
        if (printerConnection instanceof SocketPrinterConnection) {
            int[] ints = ByteResolveUtil.resloveWifiPacketSizeAndInterval(data, hardWareInfoIndex);
            // A reported 0 falls back to 200 for the packet size and 1 for the interval; nonzero
            // values pass through unchanged.
            hardWareInfoBean.wifiMaxSendPacketSize = ints[0] == 0 ? 200 : ints[0];
            hardWareInfoBean.wifiSendInterval = ints[1] == 0 ? 1 : ints[1];
        }

        return hardWareInfoBean;
    }
}
