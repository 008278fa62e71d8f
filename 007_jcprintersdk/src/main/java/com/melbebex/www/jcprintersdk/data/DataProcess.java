/*
 * Decodes printer notifications and exception packets. Battery packets are checked by DataCheck
 * and passed to a Callback. parseException scans a raw buffer for the first valid exception frame
 * whose error byte is not in the static ignore set, and turns that byte into a business code
 * through getCallBackErrorCode. setIgnoredErrors changes the ignore set for every later parse in
 * the process.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.callback.Callback;

import java.util.HashSet;

public class DataProcess {
    private static final String TAG = "DataProcess";

    /**
     * Error bytes that parseException skips over; it starts empty, so nothing is ignored until
     * setIgnoredErrors runs.
     */
    private static HashSet<Byte> ignoredErrors = new HashSet<>();

    public static void setIgnoredErrors(byte[] errors) {
        // A null array keeps the current set, but any non-null array replaces it, even an empty
        // one.
        if (errors == null) {
            return;
        }
        // Clearing first makes each call a full replacement, and duplicate bytes collapse in the
        // set.
        ignoredErrors.clear();
        for (byte b : errors) {
            ignoredErrors.add(b);
        }
    }

    /**
     * 电量变化监听通知数据处理
     *
     * @param data        原始数据
     * @param printerInfo 回调
     */
    public static void electricityChangeProcess(byte[] data, Callback printerInfo) {
        // A -1 from DataCheck rejects the packet and no event is raised; any other value is the
        // state passed on.
        int state = DataCheck.checkPrinterInfo(9, data);
        if (state == -1) {
            return;
        }
        printerInfo.onElectricityChange(state);
    }

    /**
     * 解析异常命令包
     *
     * <p>
     * 异常包以 85 85 开头、AA AA 结尾，共 8 字节；第 3 字节为命令字 0xDB，第 5 字节为错误码，第 6 字节为校验位。
     * 被忽略的错误码不会返回。
     * </p>
     *
     * @param data 数据包
     * @return int 异常返回的错误码, 0-无异常  1541-空包异常
     */
    public static int parseException(byte[] data) {
        // 空数据包
        if (data == null) {
            // 0x0605 is 1541; an empty non-null array does not take this path and yields 0 from
            // the final return.
            return 0x0605;
        }

        final int PACKET_LEN = 8;
        int length = data.length;
        // Every offset is tried as a frame start; with 10 bytes, i runs 0, 1 and 2 and stops at 3,
        // because 3 + 8 > 10.
        for (int i = 0; i < length; i++) {
            // 包长度不足，直接结束
            if (i + PACKET_LEN > length) {
                // This keeps the indexes i to i + 7 inside the array; 170 and 219 are cast to byte
                // below because Java bytes are signed.
                break;
            }
            // 帧头 85 85
            if (85 == data[i] && data[i + 1] == 85
                    // 帧尾 AA AA
                    && data[i + PACKET_LEN - 2] == (byte) 170 && data[i + PACKET_LEN - 1] == (byte) 170
                    // 命令字
                    && data[i + 2] == (byte) 219 && data[i + 5] == DataCheck.getCheckData(data, i)
                    && data[i + 2] == (byte) 219) {

                // 校验位
                byte cmd = data[i + 5];
                if (DataCheck.getCheckData(data, i) == cmd) {
                    // An ignored code does not end the scan, so a later frame in the same buffer
                    // can still be returned.
                    if (ignoredErrors.contains(data[i + 4])) {
                        continue;
                    }
                    // 错误码
                    int errorCode = getCallBackErrorCode(data[i + 4]);

                    // The first valid frame that is not ignored wins, and later frames are not
                    // examined.
                    return errorCode;
                }
            }
        }
        // Reached when no complete valid frame exists or every one carried an ignored code.
        return 0;
    }

    /**
     * 打印出现异常时，异常码转业务码
     *
     * @param errorCode 异常码
     * @return 业务码
     */
    public static int getCallBackErrorCode(int errorCode) {
        // Codes 1 to 8 map to the code times 256, so 3 gives 768; the other cases use their own
        // fixed values.
        int callBackErrorCode;
        switch (errorCode) {
            case 1:
                callBackErrorCode = 256;
                break;
            case 2:
                callBackErrorCode = 512;
                break;
            case 3:
                callBackErrorCode = 768;
                break;
            case 4:
                callBackErrorCode = 1024;
                break;
            case 5:
                callBackErrorCode = 1280;
                break;
            case 6:
                callBackErrorCode = 1536;
                break;
            case 7:
                callBackErrorCode = 1792;
                break;
            case 8:
                callBackErrorCode = 2048;
                break;
            case 10:
            case 12:
                callBackErrorCode = 5120;
                break;
            case 11:
                callBackErrorCode = 6912;
                break;
            case 13:
                callBackErrorCode = 7424;
                break;
            case 14:
                callBackErrorCode = 3328;
                break;
            case 15:
                callBackErrorCode = 3072;
                break;
            case 17:
                callBackErrorCode = 3840;
                break;
            case 18:
                callBackErrorCode = 3584;
                break;
            case 20:
                callBackErrorCode = 12800;
                break;
            case 21:
                callBackErrorCode = 13056;
                break;
            case 22:
                callBackErrorCode = 13312;
                break;
            case 23:
                callBackErrorCode = 13568;
                break;
            case 24:
                callBackErrorCode = 13824;
                break;
            case 25:
                callBackErrorCode = 14080;
                break;
            case 28:
                callBackErrorCode = 14848;
                break;
            case 29:
                callBackErrorCode = 15104;
                break;
            case 30:
                callBackErrorCode = 15360;
                break;
            case 31:
                callBackErrorCode = 15616;
                break;
            case 32:
                callBackErrorCode = 15872;
                break;
            case 33:
                callBackErrorCode = 16128;
                break;
            // Unlisted codes yield 0, the same value parseException uses for no exception; a byte
            // above 0x7F widens to a negative int and also lands here.
            default:
                callBackErrorCode = 0;
                break;
        }
        return callBackErrorCode;
    }


}
