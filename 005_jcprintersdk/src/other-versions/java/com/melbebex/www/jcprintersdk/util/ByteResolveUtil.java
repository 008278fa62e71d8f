/*
 * Pulls printer settings out of raw reply bytes. Most methods read fixed positions past an offset,
 * combine multi-byte values big-endian through ByteUtil.byte2int and fall back to a default on any
 * exception, such as an array that is too short. The byte at offset+3 gates the newer fields: when
 * it is below 10 or 13, the default is returned. reslovePrinterConfig instead walks
 * key-length-value entries after a header to fill a ConfigBean, and resloveConfigColor reads that
 * bean's supportColor string.
 */
package com.melbebex.www.jcprintersdk.util;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.bean.ConfigBean;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @Description 解析打印机相关配置
 */
public class ByteResolveUtil {
    /**
     * 单色缓存
     */
    public static int resloveSingleColorMaxCacheSize(byte[] bytes, int offset) {
        try {
            // Big-endian 16-bit value: bytes 0x01 and 0x2C at offset+6 and offset+7 give (1<<8)+44
            // = 300.
            int size = (ByteUtil.byte2int(bytes[offset + 6]) << 8) + ByteUtil.byte2int(bytes[offset + 7]);
            return size;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * 蓝牙包大小
     */
    public static int reslovePacketSize(byte[] bytes, int offset) {
        try {
            int size = (ByteUtil.byte2int(bytes[offset + 8]) << 8) + ByteUtil.byte2int(bytes[offset + 9]);
            return size;
        } catch (Exception e) {
        }
        return 200;
    }

    /**
     * 蓝牙发送包长
     */
    public static int resloveSendPacketLength(byte[] bytes, int offset) {
        try {
            // bytes[offset+3] is compared as a signed byte, so a value of 0x80 or more counts as
            // negative and also returns the default.
            if (bytes[offset + 3] < 10) return 200;
            int size = (ByteUtil.byte2int(bytes[offset + 10]) << 8) + ByteUtil.byte2int(bytes[offset + 11]);
            return size;
        } catch (Exception e) {
        }
        return 200;
    }

    /**
     * 包间隔
     */
    public static int reslovePacketInterval(byte[] bytes, int offset) {
        try {
            if (bytes[offset + 3] < 10) return 1;
            int interval = ByteUtil.byte2int(bytes[offset + 12]);
            return interval;
        } catch (Exception e) {
        }
        return 1;
    }

    /**
     * 支持色彩
     */
    public static int resloveSupportColor(byte[] bytes, int offset) {
        try {
            if (bytes[offset + 3] < 13) return 0;
            int color = ByteUtil.byte2int(bytes[offset + 14]);
            return color;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * 协议版本
     */
    public static int resloveProtocolVersion(byte[] bytes, int offset) {
        try {
            if (bytes[offset + 3] < 13) return 0;
            // The two bytes form major*100+minor, which is then bucketed: 3 and 1 give 301, which
            // lies in 300..301 and returns 4, while anything below 204 returns 0.
            int version = ByteUtil.byte2int(bytes[offset + 15]) * 100 + ByteUtil.byte2int(bytes[offset + 16]);
            if (version >= 204 && version < 300)
                return 3;
            if (version >= 300 && version < 302)
                return 4;
            if (version >= 302)
                return 5;
            return 0;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * 双色缓存
     */
    public static int resloveDoubleColorMaxCacheSize(byte[] bytes, int offset) {
        try {
            int size = (ByteUtil.byte2int(bytes[offset + 17]) << 8) + ByteUtil.byte2int(bytes[offset + 18]);
            return size;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * WIFI建议大小
     */
    public static int[] resloveWifiPacketSizeAndInterval(byte[] bytes, int offset) {
        try {
            offset += 20;
            // The byte at offset+20 is a length L, and the byte just after those L bytes is a
            // second length M, so the packet size follows both length-prefixed fields, with the
            // interval byte after it. For example, L=4 and M=2 give ssidLength 7, the size at
            // original offset+28..29 and the interval at +30.
            int ssidLength = ByteUtil.byte2int(bytes[offset]) + ByteUtil.byte2int(bytes[offset + ByteUtil.byte2int(bytes[offset]) + 1]) + 1;
            int packetSize = (ByteUtil.byte2int(bytes[offset - 1 + ssidLength + 2]) << 8) + ByteUtil.byte2int(bytes[offset - 1 + ssidLength + 3]);
            int packetInterval = ByteUtil.byte2int(bytes[offset - 1 + ssidLength + 4]);
            return new int[]{packetSize, packetInterval};
        } catch (Exception e) {
        }
        return new int[]{0, 0};
    }

    /**
     * 解析配置
     */
    public static ConfigBean reslovePrinterConfig(byte[] data) {
        try {
            // The byte three past the header start is the body length, and the entries begin four
            // bytes past the start.
            int start = DataResloveUtil.getByteIndexOf(data, PrinterConstants.CONFIG_HEADER);
            if (start == -1) return null;
            int length = ByteUtil.byte2int(data[start + 3]);
            int count = 35;
            Map<Integer, byte[]> dataMap = new LinkedHashMap<>();
            ConfigBean configBean = new ConfigBean();
            start = start + 4;
            // Each entry is a key byte, a length byte and then that many data bytes, after which i
            // jumps past the data: 05 02 AA BB maps key 5 to {AA,BB} and advances i by 4. The
            // count stops the loop after at most 36 entries.
            for (int i = start; i < start + length; ) {
                byte key = data[i];
                i++;
                int len = ByteUtil.byte2int(data[i]) + i + 1;
                byte[] configData = Arrays.copyOfRange(data, i + 1, len);
                dataMap.put(ByteUtil.byte2int(key), configData);
                ConfigBean.printConfig(configBean, ByteUtil.byte2int(key), configData);
                i = len;
                count--;
                if (count < 0) break;
            }
            return configBean;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 设备支持的颜色
     */
    public static int[] resloveConfigColor(ConfigBean configBean, int r[]) {
        try {
            // r is returned unchanged when supportColor is null, empty or at most two characters.
            // Otherwise each character becomes its digit value, so "101" fills a three-slot r with
            // {1,0,1}. A string shorter than r hits the caught exception and leaves r partly
            // filled.
            if (TextUtils.isEmpty(configBean.supportColor))
                return r;
            if (configBean.supportColor.length() > 2) {
                for (int i = 0; i < r.length; i++) {
                    r[i] = Character.getNumericValue(configBean.supportColor.charAt(i));
                }
                return r;
            }
        } catch (Exception e) {
        }
        return r;
    }
}
