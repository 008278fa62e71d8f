/*
 * Interprets data received from the printer. The static ignoredErrors set is shared by every
 * caller: setIgnoredErrors replaces its contents, and parseException consults it. parseException
 * scans a buffer for 8-byte abnormal-status frames and turns the first matching status code into a
 * numeric error value. electricityChangeProcess extracts a battery value through DataCheck and
 * forwards it to the Callback.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.HashSet;

public class DataProcess {

    private static final String TAG = "DataProcess";

    /**
     * Status codes that parseException skips; the set keeps its contents until setIgnoredErrors is
     * called with a non-null array.
     */
    private static HashSet<Byte> ignoredErrors = new HashSet<>();

    /**
     * A null array leaves the current set untouched, an empty array clears it, and repeated codes
     * collapse into one entry.
     */
    public static void setIgnoredErrors(byte[] ignoredErrors) {
        if (ignoredErrors == null) {
            return;
        }
        DataProcess.ignoredErrors.clear();
        for (byte ignoredError : ignoredErrors) {
            DataProcess.ignoredErrors.add(ignoredError);
        }
    }

    /**
     * 电量变化监听通知数据处理
     *
     * @param data        原始数据
     * @param printerInfo 回调
     */
    public static void electricityChangeProcess(byte[] data, Callback printerInfo) {
        int state = DataCheck.checkPrinterInfo(9, data);
        // A result of -1 is not forwarded; any other value reaches onElectricityChange.
        if (state == -1) {
            return;
        }
        printerInfo.onElectricityChange(state);
    }

    /**
     * Slides one byte at a time, testing each offset as the start of an 8-byte frame. A null
     * buffer returns 1541, and a buffer with no matching frame returns 0. For example, 55 55 db 01
     * 03 c aa aa with a matching check byte c returns 768, unless 3 is ignored.
     */
    public static int parseException(byte[] value) {
        if (value == null) {
            return 1541;
        }
        for (int i = 0, l = value.length; i < l; i++) {
            int end = i + 7;
            // 一帧为8个字节，帧尾位于end处
            if (end >= l) break;
            //头尾校验
            if (85 == value[i] && value[i + 1] == 85 && value[end - 1] == (byte) 0xaa && value[end] == (byte) 0xaa) {

                //帧类型
                if (value[i + 2] == (byte) 0xdb && value[i + 5] == DataCheck.getCheckData(value, i) && value[i + 2] == (byte) 0xdb && value[i + 5] == DataCheck.getCheckData(value, i)) {
                    // 跳过已设置忽略的错误码
                    if (ignoredErrors.contains(value[i + 4])) {
                        // Continuing rather than returning lets a later frame in the same buffer
                        // still produce an error.
                        continue;
                    }
                    // Codes 10 and 12 share one result. Unlisted codes fall out of the switch, and
                    // scanning moves on to the next offset.
                    switch (ByteUtil.byte2int(value[i + 4])) {
                        case 1:
                            return 256;
                        case 2:
                            return 512;
                        case 3:
                            return 768;
                        case 4:
                            return 1024;
                        case 5:
                            return 1280;
                        case 6:
                            return 1536;
                        case 7:
                            return 1792;
                        case 8:
                            return 2048;
                        case 10:
                        case 12:
                            return 5120;
                        case 11:
                            return 6912;
                        case 13:
                            return 7424;
                        case 14:
                            return 3328;
                        case 15:
                            return 3072;
                        case 17:
                            return 3840;
                        case 18:
                            return 3584;
                        default:
                            break;
                    }
                }
            }
        }
        return 0;
    }


}
