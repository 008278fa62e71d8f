/*
 * Pulls printer capability values out of a raw response buffer, with each reader taking fields at
 * fixed offsets past the caller's index. Two-byte fields are read high byte first. Every reader
 * catches any exception, such as an index past the end of the buffer, and returns a fallback of 0,
 * 200, 1 or null instead of throwing.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;

import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * @desc: 字节数据解析
 */
public class ByteResolveUtil {

    /**
     * 支持的颜色
     */
    public static int resolveSupportColor(byte[] bufferRes, int index) {
        try {
            return ByteUtil.byte2int(bufferRes[index + 14]);
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * 平台版本号
     */
    public static int resolveProtocolVersion(byte[] bufferRes, int index) {
        int result = 0;
        try {
            // resolvePrinterConfig reads this same byte at index+3 as the payload length; a value
            // of 10 or less returns 0 before the version bytes at index+15 and index+16 are
            // touched.
            if (bufferRes[index + 3] <= 10) return 0;
            // e.g. 2 and 5 give 205, mapped to 3. 3 and 0 give 300, mapped to 4. Anything below
            // 204 gives 0.
            result = ByteUtil.byte2int(bufferRes[index + 15]) * 100 + ByteUtil.byte2int(bufferRes[index + 16]);
            if (result >= 204 && result < 300) {
                result = 3;
            } else if (result >= 300) {
                result = 4;
            } else {
                result = 0;
            }
        } catch (Exception exception) {
            result = 0;
        }
        return result;
    }

    /**
     * 单色模式下，支持最大缓存的数据量
     */
    public static int resolveSingleColorMaxCacheSize(byte[] bufferRes, int index) {
        try {
            // E.g. bytes 1 and 44 give (1 << 8) + 44 = 300.
            int result = (ByteUtil.byte2int(bufferRes[index + 6]) << 8) + ByteUtil.byte2int(bufferRes[index + 7]);
            return result;
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * 单包数据长度
     * 如果需要分包，发送打印图片数据时，单个包的最大长度
     */
    public static int resolvePacketSize(byte[] bufferRes, int index) {
        try {
            int result = (ByteUtil.byte2int(bufferRes[index + 8]) << 8) + ByteUtil.byte2int(bufferRes[index + 9]);
            return result;
        } catch (Exception exception) {
            // A short buffer falls back to 200 here and in resolveSendPacketLength, not to 0.
            return 200;
        }
    }

    /**
     * 发送数据的最大包数
     */
    public static int resolveSendPacketLength(byte[] bufferRes, int index) {
        try {
            int result = (ByteUtil.byte2int(bufferRes[index + 10]) << 8) + ByteUtil.byte2int(bufferRes[index + 11]);
            return result;
        } catch (Exception exception) {
            return 200;
        }
    }

    /**
     * 发送数据时每包之间的间隔
     * 如果需要间隔性发送，数据发送的包与包之间的时间间隔
     * */
    public static int resolvePacketInterval(byte[] bufferRes, int index) {
        try {
            int result = ByteUtil.byte2int(bufferRes[index + 12]);
            return result;
        } catch (Exception exception) {
            return 1;
        }
    }

    /**
     * 双色模式下，支持最大缓存的数据量
     */
    public static int resolveDoubleColorMaxCacheSize(byte[] bufferRes, int index) {
        try {
            int result = (ByteUtil.byte2int(bufferRes[index + 17]) << 8) + ByteUtil.byte2int(bufferRes[index + 18]);
            return result;
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * 解析打印机配置文件
     */
    public static ConfigBean resolvePrinterConfig(byte[] bufferRes, int index) {
        try {
            // Each entry is a tag byte, a length byte and then that many data bytes. Parsing
            // starts at index+4 and runs until pos reaches index+4 plus the length at index+3.
            // E.g. tag 5 with length 2 and data bytes a, b moves pos forward by 4.
            int len = ByteUtil.byte2int(bufferRes[index + 3]);
            int start = index + 4, end = start + len;
            int pos = start, length = 0;

            byte[] data;
            int _len = 30;
            ConfigBean result = new ConfigBean();
            LinkedHashMap<Integer, byte[]> hexRet = new LinkedHashMap<Integer, byte[]>();

            while (pos < (end)) {
                length = ByteUtil.byte2int(bufferRes[pos + 1]);
                data = Arrays.copyOfRange(bufferRes, pos + 2, pos + 2 + length);

                hexRet.put(ByteUtil.byte2int(bufferRes[pos]), data);
                // Each entry is applied to the result as soon as it is read, so a repeated tag is
                // passed to printConfig again after the earlier one.
                ConfigBean.printConfig(result, ByteUtil.byte2int(bufferRes[pos]), data);

                // _len starts at 30 and is decremented before the test, so the 31st entry is still
                // applied before the partly filled result is returned.
                int i = --_len;
                if (i < 0) {
                    return result;
                }
                pos += 2 + length;
            }
            return result;
        } catch (Exception exception) {
            // Any exception throws away everything parsed so far and yields null.
            return null;
        }
    }
}
