/*
 * Talks to a printer over a pair of byte streams: the command methods build or pick a command
 * frame, write it, poll the input for a reply and turn that reply into a status code, a raw byte
 * array or an exception. Frames built here have the form 0x55 0x55, command, length, payload,
 * checksum, 0xAA 0xAA, where the checksum is the XOR of the command, length and payload bytes. The
 * command methods hand off to a set of retry helpers that share one pattern: clear stale input
 * with clearStream, send with writeData, wait with waitResponse (about 500 ms of 10 ms polls),
 * read with readData, then search the reply with DataCheck for success, refusal, offline or error
 * patterns. Shared static state steers all of them: sRepeatRequestCounts sets most retry counts,
 * readData and writeData lock the class for single transfers, and some callers take sendDataLock
 * so whole exchanges do not interleave. Each method reports transport failures in its own way: -1,
 * 5632, a returned buffer, or JCPrinter.PrinterException.
 */
package com.melbebex.www.jcprintersdk.data;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.PrintCommands;
import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.bean.LogBean;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResolveUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 指令发送
 */
public class DataSend {

    /**
     * Tag that PrintLog receives for the debug lines written by the print end, cancel and start
     * paths.
     */
    private static final String TAG = "DataSend";

    /**
     * 循环发送的指令重复次数
     */
    public static int sRepeatRequestCounts = 10;
    /**
     * Declared volatile so a value written by one thread is seen by threads running the blocking
     * poll loops, without any further locking.
     */
    public static volatile boolean sCancelJob = false;
    /**
     * Monitor that several methods hold around a whole request and reply, so other senders that
     * take it cannot interleave their frames and replies. It is a non-final public field, and the
     * exclusion only holds while every user locks the same object.
     */
    public static Object sendDataLock = new Object();

    /**
     * Number of 10 ms polls in one wait, so one wait lasts about 500 ms; it is also the length of
     * the extra poll loop for late replies in the exception-aware helper.
     */
    private static final int TIME_OUT = 50;

    /******************************************指令方法*****************************************/

    public static int queryPrinterIsBusyInstructionSend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isPrintContinue) {
        byte[] data = new byte[20];
        int s;
        try {
            // Uses the eight-argument int overload. A reply with cmdSettingThirtyOne gives 0,
            // cmdSettingThirtyTwo gives -1 and cmdTypeZero gives -3; with the default count, ten
            // unanswered or unmatched tries also give -1.
            s = repeatRequestAndTimeoutProcessing(
                    outputStream,
                    inputStream,
                    data,
                    PrintCommands.cmdSettingTwentyNine,
                    PrintCommands.cmdSettingThirtyOne,
                    PrintCommands.cmdSettingThirtyTwo,
                    callback,
                    isPrintContinue);
        } catch (IOException e) {
            // An IOException becomes code 5632 rather than propagating, so transport and printer
            // results arrive through the same int.
            return 5632;
        }
        // An explicit cmdSettingThirtyTwo reply and running out of attempts both arrive here as
        // -1, and both are reported as -2; 0 and -3 pass through unchanged.
        if (-1 == s) {
            s = -2;
        }
        return s;
    }

    /**
     * Sends cmdStatusQuery and returns the first reply, whatever its content, in a 20-byte buffer
     * filled in place. If nothing answers, the buffer comes back as clearStream left it: zeros, or
     * a complete frame that was already pending.
     */
    public static byte[] getConnectData(OutputStream outputStream, InputStream inputStream) {
        byte[] data = new byte[20];
        try {
            data = repeatRequestAndTimeoutProcessing(
                    outputStream,
                    inputStream,
                    data,
                    PrintCommands.cmdStatusQuery);
            return data;
        } catch (IOException e) {
            // The method declares no checked exceptions, so transport failure is rethrown as the
            // unchecked JCPrinter.PrinterException with code 5632.
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * Same single-reply exchange, with cmdCalibrate and an 80-byte buffer. Unlike getConnectData,
     * an IOException is swallowed and the buffer is returned in whatever state it had when the
     * failure happened.
     */
    public static byte[] getPrinterStatusData(OutputStream outputStream, InputStream inputStream) {
        byte[] data = new byte[80];
        try {
            return repeatRequestAndTimeoutProcessing(
                    outputStream,
                    inputStream,
                    data,
                    PrintCommands.cmdCalibrate);
        } catch (IOException e) {
            return data;
        }
    }

    /**
     * Resends cmdFeedPaper until a reply holds PRINTER_CONFIG_HEAD. Replies without it are ignored
     * and the command is sent again; if none matches, the 120-byte buffer comes back all zeros.
     */
    public static byte[] getPrinterConfigData(OutputStream outputStream, InputStream inputStream) {
        byte[] data = new byte[120];
        try {
            data = repeatRequestAndCheckAlways(
                    outputStream,
                    inputStream,
                    data,
                    PrintCommands.cmdFeedPaper,
                    PrintCommands.PRINTER_CONFIG_HEAD
            );
            return data;
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * Reads two 16-bit big-endian values from the reply to cmdChinkHeightQuery. Returns null when
     * no matching reply came back, or when any exception occurs, an index past the buffer end
     * included.
     */
    public static int[] getPrinterChinkHeight(OutputStream outputStream, InputStream inputStream) {
        byte[] data = new byte[40];
        int[] heightArray = null;
        try {
            data = repeatRequestAndCheckAlways(
                    outputStream,
                    inputStream,
                    data,
                    PrintCommands.cmdChinkHeightQuery,
                    PrintCommands.cmdPrintShort
            );
            byte[] compare = new byte[data.length];
            // repeatRequestAndCheckAlways hands back an all-zero buffer when no reply matched
            // cmdPrintShort, so comparing against a fresh zero array of the same length detects
            // that case.
            if (Arrays.equals(data, compare)) {
                return null;
            }
            heightArray = new int[2];
            int index = DataResolveUtil.getByteIndexOf(data, PrintCommands.cmdPrintShort);
            // Each value is the high byte times 256 plus the low byte, both read unsigned at
            // offsets 4 to 7 past the match. For example, bytes 0x01 0x2C at index+4 and index+5
            // give 1 * 256 + 44 = 300.
            heightArray[0] = ByteUtil.byte2int(data[index + 4]) * 256 + ByteUtil.byte2int(data[index + 5]);
            heightArray[1] = ByteUtil.byte2int(data[index + 6]) * 256 + ByteUtil.byte2int(data[index + 7]);
            return heightArray;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends cmdPrintStop and classifies the reply: -3 or 0 when the whole buffer equals
     * cmdTypeZero or cmdSettingThirtyTwo, -1 when cmdPrintStopShort is absent, and otherwise the
     * status byte four places past that match.
     */
    public static int getTestPage(OutputStream outputStream, InputStream inputStream) {
        byte[] data = new byte[40];
        try {
            data = repeatRequestAndCheck(
                    outputStream,
                    inputStream,
                    data,
                    PrintCommands.cmdPrintStop,
                    PrintCommands.cmdPrintStopShort
            );
            // Arrays.equals needs the buffer and the constant to have the same length and the same
            // bytes. A reply that only contains cmdTypeZero somewhere falls through to the search
            // below.
            byte[] compare = PrintCommands.cmdTypeZero;
            if (Arrays.equals(data, compare)) {
                return -3;
            }
            compare = PrintCommands.cmdSettingThirtyTwo;
            if (Arrays.equals(data, compare)) {
                return 0;
            }
            int index = DataResolveUtil.getByteIndexOf(data, PrintCommands.cmdPrintStopShort);
            if (index == -1) {
                return -1;
            }
            // The byte is widened with its sign, so a status of 0x80 or more comes back negative.
            // For instance, 0xFF returns -1, the same value as a missing match.
            return data[index + 4];
        } catch (Exception e) {
            // Any exception here, an index past the end of the buffer included, is reported as 0.
            return 0;
        }
    }

    /**
     * Connection handshake: sends cmdStatusQuery and lets the connect helper classify the reply.
     * CONNECT_RESPONSE_V0 and the two fixed variants count as success (0), cmdSettingThirtyTwo
     * gives -2 and CONNECT_RESPONSE_FIRM_ERROR gives -1.
     */
    public static int printerConnectInstructionSend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isPrintContinue) {

        byte[] data = new byte[20];
        int s;
        try {
            // 发送信息，接口返回
            s = repeatRequestAndTimeoutWithRefuseProcessingForConnect(
                    outputStream,
                    inputStream,
                    data,
                    PrintCommands.cmdStatusQuery,
                    PrintCommands.CONNECT_RESPONSE_V0,
                    PrintCommands.CONNECT_RESPONSE_FIRM_ERROR,
                    PrintCommands.cmdSettingThirtyTwo,
                    callback,
                    isPrintContinue);
            return s;
        } catch (IOException e) {
            e.printStackTrace();
            // A read or write failure also yields -1, the same code as a firmware-error reply or
            // exhausted retries, so the result alone does not tell these cases apart.
            s = -1;
        }
        return s;
    }


    /**
     * Builds an eight-byte frame: 0x55 0x55, command 0x21, length 1, the value, a checksum of the
     * value XOR 0x20 (which is 0x21 ^ 0x01), then 0xAA 0xAA.
     */
    public static int printerDensitySetterInstructionSend(int value, OutputStream outputStream, InputStream inputStream, Callback callback, boolean isPrintContinue) {
        // A negative input is moved into 0..255 before the byte cast; for example, -1 becomes 255
        // and is sent as 0xFF.
        if (value < 0) {
            value = 256 + value;
        }
        byte mValue = (byte) value;
        byte fValue = (byte) (mValue ^ 0x20);
        byte[] sendCommand = new byte[]{0x55, 0x55, 0x21, 0x01, mValue, fValue, (byte) 0xaa, (byte) 0xaa};
        int s;
        byte[] data = new byte[20];
        try {
            // The whole exchange runs under sendDataLock, so methods that also take it, such as
            // printStartInstructionSendV3 or printEndInstructionSend, cannot interleave their
            // frames with this one.
            synchronized (sendDataLock) {
                // The print variant returns 0 on cmdDensityOne, -1 on cmdDensityTwo, -3 on
                // cmdTypeZero, -2 on cmdSettingThirtyTwo, and -4 when every try went unanswered or
                // unmatched.
                s = printRepeatRequestAndTimeoutWithRefuseProcessing(
                        outputStream,
                        inputStream,
                        data,
                        sendCommand,
                        PrintCommands.cmdDensityOne,
                        PrintCommands.cmdDensityTwo,
                        callback,
                        isPrintContinue);
            }
        } catch (IOException e) {
            s = -1;
        }
        return s;
    }

    /**
     * 清除缓存
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    public static int allowPrintClearInstructionSend(OutputStream outputStream, InputStream inputStream, PrintCallback mPrintCallback) {
        int s ;
        byte[] data = new byte[20];
        try {
            // Uses the PrintCallback overload. It first reads any reply that is already pending
            // and throws PrinterException when DataProcess.parseException reports an error. It
            // returns 0 on cmdSpeedTwo, -3 on cmdTypeZero, and 5632 after the last try.
            s = repeatRequestAndTimeoutProcessing(
                    outputStream,
                    inputStream,
                    mPrintCallback,
                    data,
                    PrintCommands.cmdSpeedOne,
                    PrintCommands.cmdSpeedTwo);
        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException is turned into -1; a PrinterException raised inside the helper
            // reaches the caller unchanged.
            s = -1;
        }
        return s;
    }

    /**
     * Requests info type 1 over up to 15 tries. The reply is accepted when DataCheck.isContainData
     * matches key using needCompareIndex, or when it holds an offline or refusal pattern.
     */
    public static int printerDensityGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] key, int needCompareIndex, Callback callback, boolean isPrintContinue) {
        int s;
        byte[] data = new byte[20];
        try {
            byte[] cmd = DataGenerator.generateGetPrinterInfoType(1);
            data = repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream,
                    inputStream,
                    data,
                    cmd,
                    key,
                    needCompareIndex,
                    callback,
                    isPrintContinue);
            // checkPrinterInfo receives whatever the helper returned, an all-zero buffer or an
            // offline or refusal reply included, and its result becomes the method's return value.
            s = DataCheck.checkPrinterInfo(0, data);
        } catch (IOException e) {
            e.printStackTrace();
            s = -1;
        }
        return s;
    }

    /**
     * Command 0x22 with a checksum of the value XOR 0x23 (0x22 ^ 0x01). The value is cast straight
     * to a byte, so 300 would be sent as 300 - 256 = 44.
     */
    public static int printerSpeedSetterInstructionSend(int value, OutputStream outputStream, InputStream inputStream, Callback callback, boolean isPrintContinue) {

        int s;
        byte mValue = (byte) value;
        byte fValue = (byte) (mValue ^ 0x23);
        byte[] sendCommand = new byte[]{0x55, 0x55, 0x22, 0x01, mValue, fValue, (byte) 0xaa, (byte) 0xaa};
        byte[] data = new byte[20];
        try {
            // Uses the non-print refusal helper, which reports exhausted retries as -1, the same
            // as a cmdSpeedFour reply. The density and label setters use the print variant, which
            // reports -4 for exhaustion instead.
            s = repeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream,
                    inputStream,
                    data,
                    sendCommand,
                    PrintCommands.cmdSpeedThree,
                    PrintCommands.cmdSpeedFour,
                    callback,
                    isPrintContinue);
        } catch (IOException e) {
            e.printStackTrace();
            s = -1;
        }
        return s;
    }

    /**
     * Same pattern as the density getter, but asks for info type 2 and decodes the reply with
     * checkPrinterInfo index 1.
     */
    public static int printerSpeedGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] key, int needCompareIndex, Callback callback, boolean isPrintContinue) {

        byte[] data = new byte[20];
        int s;
        try {
            byte[] cmd = DataGenerator.generateGetPrinterInfoType(2);
            data = repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream,
                    inputStream,
                    data,
                    cmd,
                    key,
                    needCompareIndex,
                    callback,
                    isPrintContinue);
            s = DataCheck.checkPrinterInfo(1, data);
        } catch (IOException e) {
            e.printStackTrace();
            s = -1;
        }
        return s;
    }

    /**
     * Command 0x23 with a checksum of the value XOR 0x22. It goes through the print variant, so no
     * answer after all tries gives -4, not -1.
     */
    public static int printerLabelSetterInstructionSend(int value, OutputStream outputStream, InputStream inputStream, Callback callback, boolean isPrintContinue) {
        int s;
        byte mValue = (byte) value;
        byte fValue = (byte) (mValue ^ 0x22);
        byte[] sendCommand = new byte[]{0x55, 0x55, 0x23, 0x01, mValue, fValue, (byte) 0xaa, (byte) 0xaa};
        byte[] data = new byte[20];
        try {
            s = printRepeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream,
                    inputStream,
                    data,
                    sendCommand,
                    PrintCommands.cmdSpeedFive,
                    PrintCommands.cmdSpeedSix,
                    callback,
                    isPrintContinue);
        } catch (IOException e) {
            e.printStackTrace();
            s = -1;
        }
        return s;
    }

    public static int printerLabelPositioningCalibrationSetterInstructionSend(int value, OutputStream outputStream, InputStream inputStream, Callback callback, boolean isPrintContinue) {
        int mValue = value ;
        // The value stays an int for the XOR, and only the low eight bits reach the frame. For
        // example, value 2 is sent as 0x02 with checksum 0x02 ^ 0x8f = 0x8d.
        int tempValue = mValue ^ 0x8f;
        byte fValue = (byte) tempValue;
        byte[] sendCommand = new byte[]{0x55, 0x55, (byte) 0x8e, 0x01, (byte) mValue, fValue, (byte) 0xaa, (byte) 0xaa};

        byte[] data = new byte[30];
        int s;
        try {
            // Result codes: 0 on cmdSettingThirtyThree, -1 on cmdSettingThirtyFour or exhaustion,
            // -3 offline, -2 refusal.
            s = repeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream,
                    inputStream,
                    data,
                    sendCommand,
                    PrintCommands.cmdSettingThirtyThree,
                    PrintCommands.cmdSettingThirtyFour,
                    callback,
                    isPrintContinue);
        } catch (IOException e) {
            e.printStackTrace();
            s = -1;
        }
        return s;
    }

    /**
     * Sends a frame built by the caller and returns the first reply without checking its content.
     * On IOException the 20-byte buffer is returned as far as it had been filled.
     */
    public static byte[] updateDeviceSoftwareVersionInstructionSend(
            byte[] cmd,
            OutputStream outputStream, InputStream inputStream) {
        byte[] data = new byte[20];
        try {
            data = repeatRequestAndTimeoutProcessing(
                    outputStream,
                    inputStream,
                    data,
                    cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * @param key                       需要校验的协议头
     * @param needCompareIndex          校验的最小长度
     */
    public static int printerLabelGetterInstructionSend(OutputStream outputStream, InputStream inputStream,
                                                        byte[] key, int needCompareIndex,
                                                        Callback callback, boolean isPrintContinue) {
        byte[] data = new byte[20];
        int s;
        try {
            // Info type 3 is requested here and the answer is decoded with checkPrinterInfo index
            // 2, following the pairing of the density getter (1, 0) and the speed getter (2, 1).
            byte[] cmd = DataGenerator.generateGetPrinterInfoType(3);
            data = repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream,
                    inputStream,
                    data,
                    cmd,
                    key,
                    needCompareIndex,
                    callback,
                    isPrintContinue);
            s = DataCheck.checkPrinterInfo(2, data);
        } catch (IOException e) {
            e.printStackTrace();
            s = -1;
        }
        return s;
    }


    /**
     * Command 0x27 with a checksum of the value XOR 0x26. Exhaustion returns -1, like the
     * cmdRotateTwo reply.
     */
    public static int printerAutoShutDownTimeSetterInstructionSend(int value, OutputStream outputStream, InputStream inputStream, Callback callback, boolean isPrintContinue) {
        int s;

        byte mValue = (byte) value;
        byte fValue = (byte) (mValue ^ 0x26);
        byte[] sendCommand = new byte[]{0x55, 0x55, 0x27, 0x01, mValue, fValue, (byte) 0xaa, (byte) 0xaa};

        byte[] data = new byte[20];
        try {
            s = repeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream,
                    inputStream,
                    data,
                    sendCommand,
                    PrintCommands.cmdRotateOne,
                    PrintCommands.cmdRotateTwo,
                    callback,
                    isPrintContinue
            );
        } catch (IOException e) {
            e.printStackTrace();
            s = -1;
        }
        return s;
    }

    /**
     * Returns the raw reply to info type 7 rather than a decoded value. After exhaustion or an
     * IOException the buffer may be all zeros, so callers must check its content.
     */
    public static byte[] printerAutoShutDownTimeGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] key, int needCompareIndex, Callback callback, boolean isPrintContinue) {
        byte[] data = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream,
                    inputStream,
                    data,
                    DataGenerator.generateGetPrinterInfoType(7),
                    key,
                    needCompareIndex,
                    callback,
                    isPrintContinue);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }


    /**
     * Unlike the other setters, this one uses the int repeatRequestAndTimeoutProcessing overload,
     * which has no refusal branch. It returns 0 on cmdRotateThree, -1 on cmdRotateFour or
     * exhaustion and -3 offline; a cmdSettingThirtyTwo reply just causes a resend.
     */
    public static int printerLanguageSetterInstructionSend(int language, OutputStream outputStream, InputStream inputStream, Callback callback, boolean isPrintContinue) {
        int s;
        byte mValue = (byte) language;
        byte fValue = (byte) (mValue ^ 0x27);
        byte[] sendCommand = new byte[]{0x55, 0x55, 0x26, 0x01, mValue, fValue, (byte) 0xaa, (byte) 0xaa};

        byte[] data = new byte[20];
        try {
            s = repeatRequestAndTimeoutProcessing(
                    outputStream,
                    inputStream,
                    data,
                    sendCommand,
                    PrintCommands.cmdRotateThree,
                    PrintCommands.cmdRotateFour,
                    callback,
                    isPrintContinue
            );
        } catch (IOException e) {
            s = -1;
        }
        return s;
    }

    /**
     * Raw reply to info type 6, under the same return rules as the auto-shutdown getter.
     */
    public static byte[] printerLanguageGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] key, int needCompareIndex, Callback callback, boolean isPrintContinue) {

        byte[] data = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream,
                    inputStream,
                    data,
                    DataGenerator.generateGetPrinterInfoType(6),
                    key,
                    needCompareIndex,
                    callback,
                    isPrintContinue
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Sends the fixed cmdAlignOne frame. It returns 0 on cmdAlignTwo, -1 on cmdAlignThree or
     * exhaustion, -3 offline and -2 on refusal.
     */
    public static int printerResetSetterInstructionSend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isPrintContinue) {
        int s;

        byte[] data = new byte[20];
        try {

            s = repeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream,
                    inputStream,
                    data,
                    PrintCommands.cmdAlignOne,
                    PrintCommands.cmdAlignTwo,
                    PrintCommands.cmdAlignThree,
                    callback,
                    isPrintContinue
            );
        } catch (IOException e) {
            e.printStackTrace();
            s = -1;
        }
        return s;
    }

    /**
     * Sends the SSID and the optional password once, in one variable-length frame, then only
     * listens; it never resends.
     */
    public static boolean printerSetterWifiNameAndWifiPasswordSend(OutputStream outputStream,
                                                                   InputStream inputStream,
                                                                   String wifiName,
                                                                   String wifiPassword
    ) {
        byte[] data = new byte[20];
        // A null or empty SSID returns false before anything is written.
        if (wifiName == null || wifiName.isEmpty()) {
            return false;
        }
        try {
            byte[] sendCommand = generateVariableInstructionData(PrintCommands.cmdTypeNinetyFive, wifiName, wifiPassword);
            writeData(outputStream, sendCommand);
            // Up to 2500 polls 10 ms apart, so the reply may take about 25 seconds.
            for (int i = 0; i < 2500; i++) {
                if (inputStream.available() > 0) {
                    readData(inputStream, data);
                    // Success is tested first, so a reply holding both cmdTypeSeventyNine and
                    // cmdTypeSeventyNineZero returns true.
                    boolean isSuccessResponse = DataCheck.isContainData(data, PrintCommands.cmdTypeSeventyNine);
                    if (isSuccessResponse) {
                        return true;
                    }
                    boolean isFailResponse = DataCheck.isContainData(data, PrintCommands.cmdTypeSeventyNineZero);
                    if (isFailResponse) {
                        return false;
                    }
                }
                SystemClock.sleep(10);
            }
            // Timing out returns false, the same as an explicit failure reply or an IOException.
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Raw reply to info type 9 through the 15-try helper; the caller checks the content.
     */
    public static byte[] printerSoftWareVersionGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] key, int needCompareIndex, Callback callback, boolean isPrintContinue) {

        byte[] data = new byte[20];
        try {
            byte[] cmd = DataGenerator.generateGetPrinterInfoType(9);

            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream,
                    inputStream,
                    data,
                    cmd,
                    key,
                    needCompareIndex,
                    callback,
                    isPrintContinue
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Raw reply to info type 10; on exhaustion or IOException the buffer may hold zeros.
     */
    public static byte[] printerElectricityGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] key, int needCompareIndex, Callback callback, boolean isPrintContinue) {
        byte[] data = new byte[20];
        try {
            byte[] cmd = DataGenerator.generateGetPrinterInfoType(10);
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream,
                    inputStream,
                    data,
                    cmd,
                    key,
                    needCompareIndex,
                    callback,
                    isPrintContinue
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 获取打印机SN号
     *
     * @param key            返回结果的校验key
     * @param needCompareIndex 数据校验长度
     */
    public static byte[] printerSnGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] key, int needCompareIndex, Callback callback, boolean isPrintContinue) {
        byte[] data = new byte[20];
        try {
            // Info type 11 with a comparison length chosen by the caller. The overload below sends
            // the same request through the helper that assembles whole frames.
            byte[] cmd = DataGenerator.generateGetPrinterInfoType(11);
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream,
                    inputStream,
                    data,
                    cmd,
                    key,
                    needCompareIndex,
                    callback,
                    isPrintContinue
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * This overload waits for a complete frame and matches key with isContainVariableData. It
     * makes sRepeatRequestCounts tries instead of the fixed 15.
     */
    public static byte[] printerSnGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] key, Callback callback, boolean isPrintContinue) {
        byte[] data = new byte[20];
        try {
            byte[] cmd = DataGenerator.generateGetPrinterInfoType(11);
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream,
                    inputStream,
                    data,
                    cmd,
                    key,
                    callback,
                    isPrintContinue
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Raw reply to info type 12 through the 15-try helper.
     */
    public static byte[] printerHardWareVersionGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] key, int needCompareIndex, Callback callback, boolean isPrintContinue) {

        byte[] data = new byte[20];
        try {
            byte[] cmd = DataGenerator.generateGetPrinterInfoType(12);
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream,
                    inputStream,
                    data,
                    cmd,
                    key,
                    needCompareIndex,
                    callback,
                    isPrintContinue
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Info type 8 goes through the frame-assembling helper, which compares key with
     * isContainVariableData and takes no comparison length.
     */
    public static byte[] printerTypeGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] key, int needCompareIndex, Callback callback, boolean isPrintContinue) {
        byte[] data = new byte[20];
        try {
            byte[] cmd = DataGenerator.generateGetPrinterInfoType(8);
            return repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream,
                    inputStream,
                    data,
                    cmd,
                    key,
                    callback,
                    isPrintContinue
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Returns true only when the reply to cmdSettingTwentyNine contains cmdSettingThirtyOne. No
     * reply, any other reply, or an IOException gives false.
     */
    public static boolean getPrinterQueryIsFree(OutputStream outputStream, InputStream inputStream) {
        byte[] data = new byte[30];
        try {
            // The returned value can be ignored because this overload fills data in place and
            // returns that same array.
            repeatRequestAndTimeoutProcessing(
                    outputStream,
                    inputStream,
                    data,
                    PrintCommands.cmdSettingTwentyNine);
        } catch (IOException e) {
            return false;
        }
        return DataCheck.isContainData(data, PrintCommands.cmdSettingThirtyOne);
    }

    /**
     * Reads RFID info into an 80-byte buffer and asks again while the reply still contains
     * cmdSettingTwo, pausing 200 ms between requests.
     */
    public static byte[] printerRFIDInfoGetterInstructionSend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isPrintContinue) {
        byte[] data = new byte[80];
        try {
            data = repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream,
                    inputStream,
                    data,
                    PrintCommands.cmdSettingOne,
                    PrintCommands.cmdSettingThree,
                    callback,
                    isPrintContinue);

            long startTime = System.currentTimeMillis();
            // The condition tests the latest reply, so the loop ends as soon as a reply lacks
            // cmdSettingTwo. The 3-second limit is checked only between helper calls, and each
            // call can itself take several seconds, so the total time may run past it.
            while (DataResolveUtil.getByteIndexOf(data, PrintCommands.cmdSettingTwo) != -1) {
                long nowTime = System.currentTimeMillis();
                if (nowTime - startTime > 3 * 1000L) {
                    break;
                }
                SystemClock.sleep(200);
                data = repeatRequestAndTimeoutOrOtherProcessing(
                        outputStream,
                        inputStream,
                        data,
                        PrintCommands.cmdSettingOne,
                        PrintCommands.cmdSettingThree,
                        callback,
                        isPrintContinue);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Same polling as the first RFID getter, with cmdSettingFour as the request, cmdSettingSix as
     * the key and cmdSettingFive as the marker that asks for another read.
     */
    public static byte[] printerRFID2InfoGetterInstructionSend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isPrintContinue) {
        byte[] data = new byte[80];
        try {
            data = repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream,
                    inputStream,
                    data,
                    PrintCommands.cmdSettingFour,
                    PrintCommands.cmdSettingSix,
                    callback,
                    isPrintContinue);
            long startTime = System.currentTimeMillis();
            while (DataResolveUtil.getByteIndexOf(data, PrintCommands.cmdSettingFive) != -1) {
                long nowTime = System.currentTimeMillis();
                // Here the limit is 2 seconds since the first reply, checked only between helper
                // calls.
                if (nowTime - startTime > 2 * 1000L) {
                    break;
                }
                SystemClock.sleep(200);
                data = repeatRequestAndTimeoutOrOtherProcessing(
                        outputStream,
                        inputStream,
                        data,
                        PrintCommands.cmdSettingFour,
                        PrintCommands.cmdSettingSix,
                        callback,
                        isPrintContinue);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Sends cmdTypeEightyFour and returns the first complete frame that holds cmdTypeOneHundred,
     * an offline pattern or a refusal pattern.
     */
    public static byte[] getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback printCallback, boolean isPrintContinue) {
        byte[] data = new byte[20];
        try {
            data = repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream,
                    inputStream,
                    data,
                    PrintCommands.cmdTypeEightyFour,
                    PrintCommands.cmdTypeOneHundred,
                    printCallback,
                    isPrintContinue
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Starts from an empty array, so an IOException gives a zero-length result rather than a
     * filler buffer.
     */
    public static byte[] printerPrintingHistorySend(OutputStream outputStream, InputStream inputStream, Callback printCallback, boolean isPrintContinue) {
        byte[] data = new byte[0];
        try {
            data = repeatRequestAndTimeoutProcessingHistory(
                    outputStream,
                    inputStream,
                    printCallback,
                    isPrintContinue);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Raw reply to info type 13 through the 15-try helper.
     */
    public static byte[] getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, byte[] key, int needCompareIndex, Callback printCallback, boolean isPrintContinue) {
        byte[] data = new byte[20];
        try {
            data = repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream,
                    inputStream,
                    data,
                    DataGenerator.generateGetPrinterInfoType(13),
                    key,
                    needCompareIndex,
                    printCallback,
                    isPrintContinue
            );
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Raw reply to info type 14 through the 15-try helper.
     */
    public static byte[] getPrinterPrintMode(OutputStream outputStream, InputStream inputStream, byte[] key, int needCompareIndex, Callback printCallback, boolean isPrintContinue) {
        byte[] data = new byte[20];
        try {
            data = repeatRequestAndTimeoutOrOtherProcessing(outputStream,
                    inputStream,
                    data,
                    DataGenerator.generateGetPrinterInfoType(14),
                    key,
                    needCompareIndex,
                    printCallback,
                    isPrintContinue);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Sends cmdTypeFifteen and waits for a complete frame of up to 80 bytes that holds
     * cmdTypeSixteen.
     */
    public static byte[] getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback printCallback, boolean isPrintContinue) {
        byte[] data = new byte[80];
        try {
            data = repeatRequestAndTimeoutOrOtherProcessing(outputStream,
                    inputStream,
                    data,
                    PrintCommands.cmdTypeFifteen,
                    PrintCommands.cmdTypeSixteen,
                    printCallback,
                    isPrintContinue
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * A null callback is passed. It is never dereferenced, because isPrintContinue is false and
     * the helper uses the callback only when that flag is set.
     */
    public static byte[] getConfigurationWifi(OutputStream outputStream, InputStream inputStream) {
        byte[] data = new byte[30];
        try {
            data = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream,
                    data,
                    PrintCommands.cmdTypeNinetyFour,
                    PrintCommands.cmdTypeSeventyEight,
                    null,
                    false
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Collects the printer log over up to five request rounds. Each reply containing
     * cmdLogResponse is appended, and collection stops early at a reply that contains cmdLogEnd.
     */
    public static LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream) {
        LogBean logBean = new LogBean();
        // state stays -1 unless at least one accepted reply sets it to 0.
        logBean.state = -1;
        ByteArrayOutputStream logStream = new ByteArrayOutputStream();
        for (int i = 0; i < 5; i++) {
            boolean isEnd;
            try {
                writeData(outputStream, PrintCommands.cmdGetLog);
                // A round with no reply within about 500 ms is skipped, and the next round sends
                // the command again.
                boolean isGetData = waitResponse(inputStream);
                if (!isGetData) {
                    continue;
                }
                // The array is sized to exactly the bytes pending at that moment; bytes that
                // arrive later are left for the next round.
                byte[] data = new byte[inputStream.available()];
                readData(inputStream, data);
                if (!DataCheck.isContainData(data, PrintCommands.cmdLogResponse)) {
                    // A reply without the log marker that holds cmdTypeZero ends the method with a
                    // new LogBean, discarding anything collected so far. Any other unmatched reply
                    // just uses up a round.
                    if (!DataCheck.isContainData(data, PrintCommands.cmdTypeZero)) {
                        continue;
                    }
                    return new LogBean();
                }
                logStream.write(data);
                logBean.state = 0;
                isEnd = DataCheck.isContainData(data, PrintCommands.cmdLogEnd);
            } catch (Exception e) {
                // Any exception stops collection, but what was gathered is still copied into logs
                // below.
                e.printStackTrace();
                break;
            }
            if (isEnd) {
                break;
            }
        }
        logBean.logs = logStream.toByteArray();
        return logBean;
    }

    /**
     * Sends cmdPrintCancel through the exception-aware helper with no callback. It returns 0 on
     * success and -3 offline; after the last try it returns 5641, which appendErrorState produces
     * for cancel. Printer errors are thrown as PrinterException.
     */
    public static int cancelPrintInstructionSend(OutputStream outputStream, InputStream inputStream) {
        int s;
        byte[] data = new byte[30];
        try {
            s = repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(
                    sRepeatRequestCounts,
                    outputStream,
                    inputStream,
                    null,
                    data,
                    PrintCommands.cmdPrintCancel,
                    PrintCommands.cmdPrintCancelSuccess,
                    PrintCommands.cmdPrintCancelRefuse);
        } catch (IOException e) {
            e.printStackTrace();
            s = -1;
        }
        return s;
    }

    /**
     * Same call with the same arguments as cancelPrintInstructionSend, so the results and thrown
     * exceptions are the same.
     */
    public static int cancelPrintInstructionSendAndExceptionProcessing(OutputStream outputStream, InputStream inputStream) {
        int s;
        byte[] data = new byte[30];
        try {
            s = repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(
                    sRepeatRequestCounts,
                    outputStream,
                    inputStream,
                    null,
                    data,
                    PrintCommands.cmdPrintCancel,
                    PrintCommands.cmdPrintCancelSuccess,
                    PrintCommands.cmdPrintCancelRefuse);
        } catch (IOException e) {
            e.printStackTrace();
            s = -1;
        }
        return s;
    }

    /**
     * Every failure here ends in an exception: sendPrintStart returns only 0 and throws otherwise,
     * and an IOException becomes PrinterException 5888.
     */
    public static int printStartInstructionSend(OutputStream outputStream, InputStream inputStream) {
        byte[] data = new byte[30];
        try {
            return sendPrintStart(
                    outputStream,
                    inputStream,
                    data,
                    PrintCommands.cmdPrintStart,
                    PrintCommands.cmdPrintStartSuccess,
                    PrintCommands.cmdPrintStartRefuse);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5888);
        }
    }

    public static int printStartInstructionSendV3(OutputStream outputStream, InputStream inputStream, int value) {
        int s;
        // The frame is built and sent under sendDataLock, so it cannot interleave with other
        // senders that hold that lock.
        synchronized (sendDataLock) {
            byte[] data = new byte[30];
            try {
                // value is split into two big-endian bytes. For example, 300 gives 0x01 and 0x2C,
                // with checksum 0x01 ^ 0x03 ^ 0x2C = 0x2E.
                byte highValue = (byte) (value / 256);
                byte lowValue = (byte) (value % 256);
                byte[] sendCommand = new byte[]{0x55, 0x55, 0x01, 0x02, highValue, lowValue, (byte) (highValue ^ 0x03 ^ lowValue), (byte) 0xaa, (byte) 0xaa};
                s = sendPrintStart(
                        outputStream,
                        inputStream,
                        data,
                        sendCommand,
                        PrintCommands.cmdPrintStartSuccess,
                        PrintCommands.cmdPrintStartRefuse);
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5888);
            }
        }
        return s;
    }

    /**
     * Payload is seven bytes: value high, value low, four zero bytes and the extra byte. The zeros
     * drop out of the XOR, so the checksum folds in only 0x06 (0x01 ^ 0x07), the two value bytes
     * and the extra byte.
     */
    public static int printStartInstructionSendV4(OutputStream outputStream, InputStream inputStream, int value, int extraValue) {
        int s;
        synchronized (sendDataLock) {
            byte[] data = new byte[30];
            try {
                byte highValue = (byte) (value / 256);
                byte lowValue = (byte) (value % 256);
                byte mExtraValue = (byte) extraValue;
                byte[] sendCommand = new byte[]{0x55, 0x55, 0x01, 0x07, highValue, lowValue, 0x00, 0x00, 0x00, 0x00, mExtraValue,
                        (byte) (highValue ^ 0x06 ^ lowValue ^ mExtraValue), (byte) 0xaa, (byte) 0xaa};
                s = sendPrintStart(
                        outputStream,
                        inputStream,
                        data,
                        sendCommand,
                        PrintCommands.cmdPrintStartSuccess,
                        PrintCommands.cmdPrintStartRefuse);
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5888);
            }
        }
        return s;
    }

    /**
     * Uses the default retry count and turns IOException into 5632. Inside the helper, exhaustion
     * becomes 5637 through appendErrorState, and a printer error of 1536 is thrown as 1543.
     */
    public static int printPageStartInstructionSend(OutputStream outputStream, InputStream inputStream, PrintCallback mPrintCallback) {
        byte[] data = new byte[30];
        try {
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(
                    sRepeatRequestCounts,
                    outputStream,
                    inputStream,
                    mPrintCallback,
                    data,
                    PrintCommands.cmdPrintPageStart,
                    PrintCommands.cmdPrintPageStartSuccess,
                    PrintCommands.cmdPrintPageStartRefuse);
        } catch (IOException e) {
            return 5632;
        }
    }

    /**
     * Same as the overload above, but the caller chooses how many tries are made.
     */
    public static int printPageStartInstructionSend(OutputStream outputStream, InputStream inputStream, int count, PrintCallback mPrintCallback) {
        byte[] data = new byte[30];
        try {
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(
                    count,
                    outputStream,
                    inputStream,
                    mPrintCallback,
                    data,
                    PrintCommands.cmdPrintPageStart,
                    PrintCommands.cmdPrintPageStartSuccess,
                    PrintCommands.cmdPrintPageStartRefuse);
        } catch (IOException e) {
            return 5632;
        }
    }

    /**
     * Catches the PrinterException from the helper: code 2048 is returned as it is, and any other
     * code becomes 5632, so this variant does not throw it.
     */
    public static int printPageStartInstructionSendDivideError(OutputStream outputStream, InputStream inputStream, PrintCallback mPrintCallback) {
        byte[] data = new byte[30];
        try {
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(
                    sRepeatRequestCounts,
                    outputStream,
                    inputStream,
                    mPrintCallback,
                    data,
                    PrintCommands.cmdPrintPageStart,
                    PrintCommands.cmdPrintPageStartSuccess,
                    PrintCommands.cmdPrintPageStartRefuse);
        } catch (JCPrinter.PrinterException e) {
            int errorCode = e.errorCode;
            if (errorCode == 2048) {
                return errorCode;
            }
            return 5632;
        } catch (IOException e) {
            return 5632;
        }
    }

    public static int printPageNumberInstructionSend(int pageNumber, int pageCount, OutputStream outputStream, InputStream inputStream, PrintCallback mPrintCallback) {
        int s;
        byte[] data = new byte[30];
        try {
            // Both numbers are split into high and low bytes, so only 0..65535 fit. Page 1 of 3
            // gives payload 00 01 00 03 and checksum 0x01 ^ 0x01 ^ 0x03 = 0x03.
            byte numberHigh = (byte) (pageNumber / 256);
            byte numberLow = (byte) (pageNumber % 256);
            byte countHigh = (byte) (pageCount / 256);
            byte countLow = (byte) (pageCount % 256);
            byte[] sendCommand = new byte[]{0x55, 0x55, 0x05, 0x04, numberHigh, numberLow, countHigh, countLow,
                    (byte) (numberHigh ^ 0x01 ^ numberLow ^ countHigh ^ countLow), (byte) 0xaa, (byte) 0xaa};
            // Returns 0 on cmdPrintPageNumberResponse, -3 offline and 5632 after the last try, and
            // throws PrinterException on a parsed printer error; only IOException maps to -1.
            s = repeatRequestAndTimeoutProcessing(
                    outputStream,
                    inputStream,
                    mPrintCallback,
                    data,
                    sendCommand,
                    PrintCommands.cmdPrintPageNumberResponse);
        } catch (IOException e) {
            e.printStackTrace();
            s = -1;
        }
        return s;
    }

    /**
     * Command 0x13 with length 2 carrying the height; the checksum seed 0x11 is 0x13 ^ 0x02.
     * IOException gives 5632.
     */
    public static int printPageHeightInstructionSend(int height, OutputStream outputStream, InputStream inputStream, PrintCallback mPrintCallback) {
        byte[] data = new byte[30];
        try {
            byte heightHigh = (byte) (height / 256);
            byte heightLow = (byte) (height % 256);
            byte[] sendCommand = new byte[]{0x55, 0x55, 0x13, 0x02, heightHigh, heightLow,
                    (byte) (heightHigh ^ 0x11 ^ heightLow), (byte) 0xaa, (byte) 0xaa};
            return repeatRequestAndTimeoutProcessing(
                    outputStream,
                    inputStream,
                    mPrintCallback,
                    data,
                    sendCommand,
                    PrintCommands.cmdPageHeightResponse);
        } catch (IOException e) {
            return 5632;
        }
    }

    /**
     * Same command 0x13, now with length 4 carrying height then width; the seed becomes 0x13 ^
     * 0x04 = 0x17. Height 400 and width 240 give 01 90 00 F0 with checksum 0x76, and the expected
     * reply is still cmdPageHeightResponse.
     */
    public static int sendPageSize(int height, int width, OutputStream outputStream, InputStream inputStream, PrintCallback mPrintCallback) {
        byte[] data = new byte[30];
        try {
            byte heightHigh = (byte) (height / 256);
            byte heightLow = (byte) (height % 256);
            byte widthHigh = (byte) (width / 256);
            byte widthLow = (byte) (width % 256);
            byte[] sendCommand = new byte[]{0x55, 0x55, 0x13, 0x04, heightHigh, heightLow, widthHigh, widthLow,
                    (byte) (heightHigh ^ 0x17 ^ heightLow ^ widthHigh ^ widthLow), (byte) 0xaa, (byte) 0xaa};
            return repeatRequestAndTimeoutProcessing(
                    outputStream,
                    inputStream,
                    mPrintCallback,
                    data,
                    sendCommand,
                    PrintCommands.cmdPageHeightResponse);
        } catch (IOException e) {
            return 5632;
        }
    }

    /**
     * Length 6 adds the quantity after the width, giving seed 0x15. This form and the next one
     * wait for cmdPageSizeResponse instead of the page height reply.
     */
    public static int sendPageSize(int height, int width, int quantity, OutputStream outputStream, InputStream inputStream, PrintCallback mPrintCallback) {
        byte[] data = new byte[30];
        try {
            byte heightHigh = (byte) (height / 256);
            byte heightLow = (byte) (height % 256);
            byte widthHigh = (byte) (width / 256);
            byte widthLow = (byte) (width % 256);
            byte quantityHigh = (byte) (quantity / 256);
            byte quantityLow = (byte) (quantity % 256);
            byte[] sendCommand = new byte[]{0x55, 0x55, 0x13, 0x06, heightHigh, heightLow, widthHigh, widthLow, quantityHigh, quantityLow,
                    (byte) (heightHigh ^ 0x15 ^ heightLow ^ widthHigh ^ widthLow ^ quantityHigh ^ quantityLow), (byte) 0xaa, (byte) 0xaa};
            return repeatRequestAndTimeoutProcessing(
                    outputStream,
                    inputStream,
                    mPrintCallback,
                    data,
                    sendCommand,
                    PrintCommands.cmdPageSizeResponse);
        } catch (IOException e) {
            return 5632;
        }
    }

    /**
     * Length 9 adds the extra value as two bytes and enable as one byte (1 or 0); seed 0x1a is
     * 0x13 ^ 0x09.
     */
    public static int sendPageSize(int height, int width, int quantity, int extraValue, boolean enable, OutputStream outputStream, InputStream inputStream, PrintCallback mPrintCallback) {
        byte[] data = new byte[30];
        try {
            byte heightHigh = (byte) (height / 256);
            byte heightLow = (byte) (height % 256);
            byte widthHigh = (byte) (width / 256);
            byte widthLow = (byte) (width % 256);
            byte quantityHigh = (byte) (quantity / 256);
            byte quantityLow = (byte) (quantity % 256);
            byte extraHigh = (byte) (extraValue / 256);
            byte extraLow = (byte) (extraValue % 256);
            int enableValue;
            if (enable) {
                enableValue = 1;
            } else {
                enableValue = 0;
            }
            byte[] sendCommand = new byte[]{0x55, 0x55, 0x13, 0x09, heightHigh, heightLow, widthHigh, widthLow, quantityHigh, quantityLow,
                    extraHigh, extraLow, (byte) enableValue,
                    (byte) (heightHigh ^ 0x1a ^ heightLow ^ widthHigh ^ widthLow ^ quantityHigh ^ quantityLow ^ extraHigh ^ extraLow ^ enableValue),
                    (byte) 0xaa, (byte) 0xaa};
            return repeatRequestAndTimeoutProcessing(
                    outputStream,
                    inputStream,
                    mPrintCallback,
                    data,
                    sendCommand,
                    PrintCommands.cmdPageSizeResponse);
        } catch (IOException e) {
            return 5632;
        }
    }

    /**
     * Value 1 pauses and 2 resumes; the seed 0xa7 is 0xa6 ^ 0x01. IOException is declared, not
     * caught, so the caller deals with transport failure.
     */
    public static int sendPauseOrResume(boolean isPause, OutputStream outputStream, InputStream inputStream, PrintCallback mPrintCallback) throws IOException {
        int s;
        byte[] data = new byte[30];
        int value;
        if (isPause) {
            value = 1;
        } else {
            value = 2;
        }
        byte[] sendCommand = {0x55, 0x55, (byte) 0xa6, 0x01, (byte) value, (byte) (value ^ 0xa7), (byte) 0xaa, (byte) 0xaa};
        // Held under sendDataLock, like the print start and end exchanges.
        synchronized (sendDataLock) {
            s = repeatRequestAndTimeoutProcessing(
                    outputStream,
                    inputStream,
                    mPrintCallback,
                    data,
                    sendCommand,
                    PrintCommands.cmdPauseResumeResponse);
        }
        return s;
    }

    public static int sendCompressMode(int mode, String version, int level, OutputStream outputStream, InputStream inputStream, PrintCallback mPrintCallback) {
        // The 11-byte buffer matches the frame length, and the helper reads the reply into it in
        // place.
        byte[] data = new byte[11];
        try {
            byte[] versionBytes = new byte[2];
            // version is parsed as a decimal and split into a whole part and hundredths: "1.25"
            // becomes 125, sent as 1 and 25. A string that is not a number throws
            // NumberFormatException, which is not caught here.
            int versionValue = (int) Math.round(Double.parseDouble(version) * 100.0);
            versionBytes[0] = (byte) (versionValue / 100);
            versionBytes[1] = (byte) (versionValue % 100);
            byte mMode = (byte) mode;
            byte mLevel = (byte) level;
            byte[] sendCommand = new byte[11];
            sendCommand[0] = 0x55;
            sendCommand[1] = 0x55;
            sendCommand[2] = 0x07;
            sendCommand[3] = 0x04;
            sendCommand[4] = mMode;
            sendCommand[5] = versionBytes[0];
            sendCommand[6] = versionBytes[1];
            sendCommand[7] = mLevel;
            // Seed 0x03 is command 0x07 XOR length 0x04, folded with mode, both version bytes and
            // level.
            sendCommand[8] = (byte) (mMode ^ 0x03 ^ versionBytes[0] ^ versionBytes[1] ^ mLevel);
            sendCommand[9] = (byte) 0xaa;
            sendCommand[10] = (byte) 0xaa;
            // The reply is matched against cmdPageHeightResponse.
            return repeatRequestAndTimeoutProcessing(
                    outputStream,
                    inputStream,
                    mPrintCallback,
                    data,
                    sendCommand,
                    PrintCommands.cmdPageHeightResponse);
        } catch (IOException e) {
            return 5632;
        }
    }

    /**
     * Command 0x1e with length 2; seed 0x1c is 0x1e ^ 0x02. IOException gives -1, and the helper's
     * own exhaustion gives 5632.
     */
    public static int printMarginTopInstructionSend(int marginTop, OutputStream outputStream, InputStream inputStream, PrintCallback mPrintCallback) {
        int s;
        byte[] data = new byte[30];
        try {
            byte marginHigh = (byte) (marginTop / 256);
            byte marginLow = (byte) (marginTop % 256);
            byte[] sendCommand = new byte[]{0x55, 0x55, 0x1e, 0x02, marginHigh, marginLow,
                    (byte) (marginHigh ^ 0x1c ^ marginLow), (byte) 0xaa, (byte) 0xaa};
            s = repeatRequestAndTimeoutProcessing(
                    outputStream,
                    inputStream,
                    mPrintCallback,
                    data,
                    sendCommand,
                    PrintCommands.cmdMarginTopResponse);
        } catch (IOException e) {
            e.printStackTrace();
            s = -1;
        }
        return s;
    }

    /**
     * The frame comes from DataGenerator.generateSendPrintQuantity, and success is a reply that
     * contains cmdPrintTimesResponse.
     */
    public static int printTimesInstructionSend(int times, OutputStream outputStream, InputStream inputStream, PrintCallback mPrintCallback) {
        int s;
        byte[] data = new byte[30];
        try {
            s = repeatRequestAndTimeoutProcessing(
                    outputStream,
                    inputStream,
                    mPrintCallback,
                    data,
                    DataGenerator.generateSendPrintQuantity(times),
                    PrintCommands.cmdPrintTimesResponse);
        } catch (IOException e) {
            e.printStackTrace();
            s = -1;
        }
        return s;
    }

    /**
     * count sets how many tries are made. Exhaustion becomes 5638, and a thrown 1536 becomes 1544
     * through appendErrorState.
     */
    public static int printPageEndInstructionSend(int count, OutputStream outputStream, InputStream inputStream, PrintCallback mPrintCallback) {
        int s;
        byte[] data = new byte[30];
        try {
            s = repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(
                    count,
                    outputStream,
                    inputStream,
                    mPrintCallback,
                    data,
                    PrintCommands.cmdPrintPageEnd,
                    PrintCommands.cmdPrintPageEndSuccess,
                    PrintCommands.cmdPrintPageEndRefuse);
        } catch (IOException e) {
            e.printStackTrace();
            s = -1;
        }
        return s;
    }

    public static int printEndInstructionSend(int count, OutputStream outputStream, InputStream inputStream, PrintCallback mPrintCallback) {
        int s;
        byte[] data = new byte[30];
        try {
            synchronized (sendDataLock) {
                // Pending input, up to 100 bytes, is read off first so stale replies are less
                // likely to be taken as the answer to cmdPrintEnd; the scratch array is thrown
                // away either way.
                clearStream(inputStream, new byte[100]);
                // Exhaustion becomes 5640, and a thrown 1536 becomes 1545 through
                // appendErrorState.
                s = repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(
                        count,
                        outputStream,
                        inputStream,
                        mPrintCallback,
                        data,
                        PrintCommands.cmdPrintEnd,
                        PrintCommands.cmdPrintEndSuccess,
                        PrintCommands.cmdPrintEndRefuse);
            }
        } catch (IOException e) {
            e.printStackTrace();
            PrintLog.logDebug(TAG, "printEndInstructionSend", "IOException:" + e.getMessage() + "返回通讯异常");
            // Transport failure gives plain 5632 here, while a timeout inside the helper gives
            // 5640, so the two cases stay apart.
            return 5632;
        }
        return s;
    }

    /**
     * Resends cmdPrintEnd until repeatRequestAndCheck classifies a reply. It returns null only on
     * IOException, and an all-zero buffer when nothing usable arrived.
     */
    public static byte[] printEndInstructionSendWaitPageNumber(OutputStream outputStream, InputStream inputStream) {
        byte[] data = new byte[30];
        try {
            return repeatRequestAndCheck(
                    outputStream,
                    inputStream,
                    data,
                    PrintCommands.cmdPrintEnd,
                    PrintCommands.cmdPrintEndPageNumber);
        } catch (IOException e) {
            e.printStackTrace();
            PrintLog.logDebug(TAG, "printEndInstructionSendWaitPageNumber", "IOException:" + e.getMessage());
            return null;
        }
    }

    /**
     * Same as the end variant, but sends cmdPrintCancel and looks for cmdPrintCancelPageNumber.
     */
    public static byte[] printCancelInstructionSendWaitPageNumber(OutputStream outputStream, InputStream inputStream) {
        byte[] data = new byte[30];
        try {
            return repeatRequestAndCheck(
                    outputStream,
                    inputStream,
                    data,
                    PrintCommands.cmdPrintCancel,
                    PrintCommands.cmdPrintCancelPageNumber);
        } catch (IOException e) {
            PrintLog.logDebug(TAG, "printCancelInstructionSendWaitPageNumber", "IOException:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**********************************************内部方法***************************************/
    public static byte[] repeatRequestAndTimeoutProcessing(OutputStream outputStream, InputStream inputStream, byte[] data, byte[] compareDatas) throws IOException {
        // With the default count of 10 and up to about 500 ms per wait, an unanswered request
        // returns after roughly five seconds.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            // clearStream drops stale input, but when that input was a complete frame it leaves
            // the frame in data; if no later reply arrives, that frame is what gets returned.
            clearStream(inputStream, data);
            writeData(outputStream, compareDatas);
            boolean isGetData = waitResponse(inputStream);
            if (isGetData) {
                // Zeroing before the read keeps bytes from an earlier, longer frame out of a short
                // reply.
                resetBytes(data);
                readData(inputStream, data);
                return data;
            }
        }
        return data;
    }

    /**
     * Reads at most data.length bytes from offset 0 and returns the count, or 0 if nothing is
     * pending.
     */
    public static int readData(InputStream inputStream, byte[] data) throws IOException {
        return readData(inputStream, data, 0, data.length);
    }

    /**
     * static synchronized locks DataSend.class. This puts single reads and writes from different
     * threads in order, but not whole request and reply exchanges; sendDataLock does that.
     */
    public static synchronized int readData(InputStream inputStream, byte[] data, int start, int length) throws IOException {
        int receiverSize;
        try {
            // Checking available first means the call does not block. One read may still return
            // fewer bytes than length, and the log line prints the whole buffer, not only the new
            // bytes.
            if (inputStream.available() > 0) {
                receiverSize = inputStream.read(data, start, length);
                PrintLog.logDebug(DataSend.class.getSimpleName(), "readData", String.format("SDK测试-receive data %s", ByteUtil.toHexLog(data)));
            } else {
                receiverSize = 0;
            }
            return receiverSize;
        } catch (NullPointerException exception) {
            throw new IOException();
        }
    }

    /**
     * Shares the class lock with readData. A null stream and a failed write are both rethrown as
     * an IOException with no message or cause; the failed write is logged first.
     */
    public static synchronized void writeData(OutputStream out, byte[] cmd) throws IOException {
        try {
            out.write(cmd);
            PrintLog.logDebug(DataSend.class.getSimpleName(), "writeData", String.format("SDK测试数据-send data %s", ByteUtil.toHexLog(cmd)));
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new IOException();
        } catch (IOException e) {
            PrintLog.logDebug(DataSend.class.getSimpleName(), "writeData", String.format("SDK测试-send data %s", ByteUtil.toHexLog(cmd)) + "    Exception:" + e.getMessage());
            throw new IOException();
        }

    }

    /**
     * Heartbeat exchange: exactly one attempt under sendDataLock. If nothing answers within about
     * 500 ms, the buffer is zeroed and returned.
     */
    public static byte[] repeatRequestAndTimeoutProcessingForHeart(OutputStream outputStream, InputStream inputStream, byte[] data, byte[] compareDatas) throws IOException {

        synchronized (sendDataLock) {
            for (int i = 0; i < 1; i++) {
                clearStream(inputStream, data);
                writeData(outputStream, compareDatas);
                boolean isGetData = waitResponse(inputStream);
                if (isGetData) {
                    // data is not zeroed before this read, so bytes past a short reply may be left
                    // over from what clearStream kept.
                    readData(inputStream, data);
                    return data;
                } else {
                    resetBytes(data);
                }
            }
        }
        return data;
    }


    /**
     * Success means bytesParam1, CONNECT_RESPONSE_V1 or CONNECT_RESPONSE_V2, and it is tested first, so a reply
     * that also holds a refusal still returns 0. After that, bytesParam3 gives -2, bytesParam2
     * gives -1, and cmdPauseToggle also counts as 0. Running out of attempts returns -1, the same
     * as an explicit refusal.
     */
    public static int repeatRequestAndTimeoutWithRefuseProcessingForConnect(OutputStream outputStream, InputStream inputStream, byte[] data, byte[] compareDatas, byte[] bytesParam1, byte[] bytesParam2, byte[] bytesParam3, Callback callback, boolean isPrintContinue) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, data);

            writeData(outputStream, compareDatas);
            boolean isGetData = waitResponse(inputStream);
            if (isGetData) {
                // Once a reply is pending, data is replaced by an array exactly as long as the
                // pending bytes. The caller's buffer is used only by clearStream, and its old
                // content cannot leak into the match.
                data = new byte[inputStream.available()];
                readData(inputStream, data);
                // With isPrintContinue set, every reply goes to
                // DataProcess.electricityChangeProcess before matching, so status that arrives
                // during a print reaches the callback even when it is not the answer being waited
                // for.
                if (isPrintContinue) { //如果处于打印状态
                    DataProcess.electricityChangeProcess(data, callback);
                }
                boolean isSuccessResponse = DataCheck.isContainData(data, bytesParam1);
                if (!isSuccessResponse) {
                    isSuccessResponse = DataCheck.isContainData(data, PrintCommands.CONNECT_RESPONSE_V1);
                }
                if (!isSuccessResponse) {
                    isSuccessResponse = DataCheck.isContainData(data, PrintCommands.CONNECT_RESPONSE_V2);
                }
                if (isSuccessResponse) {
                    return 0;
                }
                boolean isOtherResponse = DataCheck.isContainData(data, bytesParam3);
                if (isOtherResponse)
                    return -2;

                boolean refuseResponse = DataCheck.isContainData(data, bytesParam2);
                if (refuseResponse)
                    return -1;

                boolean pauseResponse = DataCheck.isContainData(data, PrintCommands.cmdPauseToggle);
                if (pauseResponse)
                    return 0;
                // An unmatched reply zeroes the local array, and the command is sent again on the
                // next pass.
                resetBytes(data);
            }
        }
        return -1;
    }

    /**
     * 循环发送内容，如果发送成功或者请求次数超过上限停止
     *
     * @param outputStream            输出流
     * @param inputStream             输入流
     * @param data                    用于回复数据
     * @param compareDatas            循环发送的数据
     * @param compareKey              需要比较的数据
     * @param needCompareIndex        数据校验的长度
     */
    public static byte[] repeatRequestAndTimeoutOrOtherProcessing(
            OutputStream outputStream,
            InputStream inputStream,
            byte[] data,
            byte[] compareDatas,
            byte[] compareKey,
            int needCompareIndex,
            Callback callback,
            boolean isPrintContinue) throws IOException {

        // Makes a fixed 15 tries rather than sRepeatRequestCounts, so changing that field does not
        // affect the info getters built on this method.
        for (int i = 0; i < 15; i++) {
            clearStream(inputStream, data);
            writeData(outputStream, compareDatas);
            boolean isGetData = waitResponse(inputStream);
            if (isGetData) {
                // The array is replaced by one sized to the pending bytes, so the returned array's
                // length depends on the reply, not on the caller's buffer.
                data = new byte[inputStream.available()];
                readData(inputStream, data);

                if (isPrintContinue) { //如果处于打印状态
                    DataProcess.electricityChangeProcess(data, callback);
                }

                // The key check passes needCompareIndex to DataCheck. Replies holding cmdTypeZero
                // or cmdSettingThirtyTwo are returned raw, so the caller can decode the offline or
                // refusal case.
                boolean isSuccessResponse = DataCheck.isContainData(data, compareKey, needCompareIndex);
                if (isSuccessResponse) {
                    return data;
                }
                boolean isError = DataCheck.isContainData(data, PrintCommands.cmdTypeZero);
                if (isError)
                    return data;
                boolean isContainData = DataCheck.isContainData(data, PrintCommands.cmdSettingThirtyTwo);
                if (isContainData)
                    return data;
                resetBytes(data);
            }
        }
        // After the last try the result is the last zeroed reply array, or the caller's buffer as
        // clearStream left it if nothing ever arrived.
        return data;
    }

    public static int repeatRequestAndTimeoutWithRefuseProcessing(OutputStream outputStream, InputStream inputStream, byte[] data, byte[] compareDatas, byte[] compareKey, byte[] compareSecondKey, Callback callback, boolean isPrintContinue) throws IOException {

        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, data);
            writeData(outputStream, compareDatas);
            boolean isGetData = waitResponse(inputStream);
            if (isGetData) {
                data = new byte[inputStream.available()];
                readData(inputStream, data);
                if (isPrintContinue) { //如果处于打印状态
                    DataProcess.electricityChangeProcess(data, callback);
                }
                // Checks run in a fixed order: the key gives 0, the second key -1, cmdTypeZero -3
                // and cmdSettingThirtyTwo -2. A reply holding several patterns gets the first
                // result in that order.
                boolean isSuccessResponse = DataCheck.isContainData(data, compareKey);

                if (isSuccessResponse) {
                    return 0;
                }

                boolean isFailResponse = DataCheck.isContainData(data, compareSecondKey);
                if (isFailResponse) {
                    return -1;
                }
                boolean isOfflineResponse = DataCheck.isContainData(data, PrintCommands.cmdTypeZero);
                if (isOfflineResponse) {
                    return -3;
                }

                boolean isRefuseResponse = DataCheck.isContainData(data, PrintCommands.cmdSettingThirtyTwo);
                if (isRefuseResponse)
                    return -2;

                resetBytes(data);
            }
        }
        // Exhaustion returns -1, which cannot be told apart from a reply matching the second key.
        return -1;
    }

    /**
     * Same checks in the same order as repeatRequestAndTimeoutWithRefuseProcessing.
     */
    public static int printRepeatRequestAndTimeoutWithRefuseProcessing(OutputStream outputStream, InputStream inputStream, byte[] data, byte[] compareDatas, byte[] compareKey, byte[] compareSecondKey, Callback callback, boolean isPrintContinue) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, data);
            writeData(outputStream, compareDatas);
            boolean isGetData = waitResponse(inputStream);
            if (isGetData) {
                data = new byte[inputStream.available()];
                readData(inputStream, data);
                if (isPrintContinue) { //如果处于打印状态
                    DataProcess.electricityChangeProcess(data, callback);
                }
                boolean isSuccessResponse = DataCheck.isContainData(data, compareKey);
                if (isSuccessResponse) {
                    return 0;
                }
                boolean isFailResponse = DataCheck.isContainData(data, compareSecondKey);
                if (isFailResponse) {
                    return -1;
                }
                boolean isOfflineResponse = DataCheck.isContainData(data, PrintCommands.cmdTypeZero);
                if (isOfflineResponse) {
                    return -3;
                }
                boolean isRefuseResponse = DataCheck.isContainData(data, PrintCommands.cmdSettingThirtyTwo);
                if (isRefuseResponse)
                    return -2;
                resetBytes(data);
            }
        }
        // -4 marks exhausted retries, the only difference from the non-print refusal helper.
        return -4;
    }

    public static byte[] repeatRequestAndTimeoutWithRefuseProcessingToWifi(OutputStream outputStream, InputStream inputStream, boolean isConfig, byte[] data, byte[] compareDatas, byte[] compareKey, Callback callback, boolean isPrintContinue) throws IOException {

        int repeatCounts = sRepeatRequestCounts;
        if (isConfig) {
            // Configuration mode allows 30 tries instead of the default count, so the printer has
            // longer to answer.
            repeatCounts = 30;
        }
        for (int i = 0; i < repeatCounts; i++) {
            clearStream(inputStream, data);
            writeData(outputStream, compareDatas);
            boolean isGetData = waitResponse(inputStream);
            if (isGetData) {
                data = new byte[inputStream.available()];
                readData(inputStream, data);
                if (isPrintContinue) { //如果处于打印状态
                    DataProcess.electricityChangeProcess(data, callback);
                }
                boolean isSuccessResponse = DataCheck.isContainVariableData(data, compareKey);

                if (isSuccessResponse) {
                    // The parsed payload counts only when its first four bytes are all non-zero;
                    // otherwise the reply is dropped and the command is sent again. A payload
                    // starting 0x0A 0x00 is rejected at its second byte.
                    byte[] bytes = DataCheck.parseContainHeadData(data, compareKey);

                    if (bytes != null) {
                        if (bytes[0] == 0) {
                            resetBytes(data);
                        } else if (bytes[1] == 0) {
                            resetBytes(data);
                        } else if (bytes[2] == 0) {
                            resetBytes(data);
                        } else if (bytes[3] == 0) {
                            resetBytes(data);
                        } else {
                            return bytes;
                        }
                    } else {
                        resetBytes(data);
                    }

                } else {
                    resetBytes(data);
                }

            }
        }
        // Exhaustion returns the last zeroed reply array, or the caller's buffer as clearStream
        // left it; only success returns the parsed payload.
        return data;
    }

    /**
     * Like the refusal helper but with no cmdSettingThirtyTwo branch, so such a reply leads to a
     * resend; exhaustion returns -1.
     */
    public static int repeatRequestAndTimeoutProcessing(OutputStream outputStream, InputStream inputStream, byte[] data, byte[] compareDatas, byte[] compareKey, byte[] compareSecondKey, Callback callback, boolean isPrintContinue) throws IOException {

        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, data);
            writeData(outputStream, compareDatas);
            boolean isGetData = waitResponse(inputStream);
            if (isGetData) {
                data = new byte[inputStream.available()];
                readData(inputStream, data);
                if (isPrintContinue) { //如果处于打印状态
                    DataProcess.electricityChangeProcess(data, callback);
                }
                boolean isSuccessResponse = DataCheck.isContainData(data, compareKey);
                if (isSuccessResponse) {
                    return 0;
                }
                boolean isFailResponse = DataCheck.isContainData(data, compareSecondKey);
                if (isFailResponse) {
                    return -1;
                }
                boolean isOfflineResponse = DataCheck.isContainData(data, PrintCommands.cmdTypeZero);
                if (isOfflineResponse) {
                    return -3;
                }
                resetBytes(data);
            }
        }
        return -1;
    }

    public static int repeatRequestAndTimeoutProcessing(OutputStream outputStream, InputStream inputStream, PrintCallback callback, byte[] data, byte[] compareDatas, byte[] compareKey) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            // A reply already pending is checked before each send, so an answer that came late for
            // the previous try can still end the loop without sending again.
            if (inputStream.available() > 0) {
                readData(inputStream, data);
                // A non-zero code from DataProcess.parseException aborts the whole exchange with
                // PrinterException.
                int printerError = DataProcess.parseException(data);
                if (printerError != 0) {
                    throw new JCPrinter.PrinterException(printerError);
                }
                boolean isOfflineResponse = DataCheck.isContainVariableData(data, PrintCommands.cmdTypeZero);
                if (isOfflineResponse) {
                    return -3;
                }
                boolean isSuccessResponse = DataCheck.isContainData(data, compareKey);
                if (isSuccessResponse) {
                    return 0;
                }
            }
            clearStream(inputStream, data);
            writeData(outputStream, compareDatas);
            boolean isGetData = waitResponse(inputStream);
            if (isGetData) {
                readData(inputStream, data);
                // After the send, the error and offline checks run only when callback is non-null;
                // with a null callback only the success key is tested.
                if (callback != null) {
                    int printerError = DataProcess.parseException(data);
                    if (printerError != 0) {
                        throw new JCPrinter.PrinterException(printerError);
                    }
                    boolean isOfflineResponse = DataCheck.isContainVariableData(data, PrintCommands.cmdTypeZero);
                    if (isOfflineResponse) {
                        return -3;
                    }
                }
                boolean isSuccessResponse = DataCheck.isContainData(data, compareKey);
                if (isSuccessResponse) {
                    return 0;
                }

                resetBytes(data);
            }
        }
        // Returns 5632 after the last try, unlike the -1 of the sibling helpers.
        return 5632;
    }


    /**
     * Returns 0 or throws. A parsed printer error is thrown as it is, and a cmdSettingThirtyTwo
     * reply throws 2306. After the last try it throws 5635 if no byte was ever read, and 2306 if
     * replies came but none matched.
     */
    private static int sendPrintStart(OutputStream outputStream, InputStream inputStream, byte[] data, byte[] bytesParam1, byte[] bytesParam2, byte[] bytesParam3) throws IOException {
        int readLength = 0;
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, data);
            writeData(outputStream, bytesParam1);
            if (waitResponse(inputStream)) {
                int l = readData(inputStream, data);
                // readLength keeps the largest single read, so one non-empty reply in any try is
                // enough to pick 2306 over 5635; an end-of-stream result of -1 cannot raise it
                // above 0.
                readLength = Math.max(readLength, l);
                int printerError = DataProcess.parseException(data);
                if (printerError != 0) {
                    throw new JCPrinter.PrinterException(printerError);
                }
                boolean isSuccessResponse = DataCheck.isContainData(data, bytesParam2);
                if (isSuccessResponse) {
                    return 0;
                }
                boolean isRefuseResponse = DataCheck.isContainData(data, PrintCommands.cmdSettingThirtyTwo);
                if (isRefuseResponse) {
                    throw new JCPrinter.PrinterException(2306);
                }
            }
        }
        if (readLength == 0) {
            throw new JCPrinter.PrinterException(5635);
        }
        PrintLog.logDebug(TAG, "sendPrintStart", "发送总开始读取到数据-进入忙碌-读取到的数据：" + ByteUtil.toHexLog(data));
        throw new JCPrinter.PrinterException(2306);
    }

    /**
     * @param count      发送未收到回应后的重发次数
     * @param data       回应数据的buffer
     * @param bytesParam1 发送的数据
     * @param bytesParam2 成功时对比的数据
     * @param bytesParam3 拒绝或失败时对比的数据
     * @return 发送结果
     */
    private static int repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(int count, OutputStream outputStream, InputStream inputStream, PrintCallback callback, byte[] data, byte[] bytesParam1, byte[] bytesParam2, byte[] bytesParam3) throws IOException {
        // Each of the count tries first looks at pending input, then clears, sends and waits. The
        // worst case is about one second per try: 500 ms of waiting plus either a 500 ms pause
        // after a refusal or up to 50 more 10 ms polls.
        for (int i = 0; i < count; i++) {
            if (inputStream.available() > 0) {
                readData(inputStream, data);
                logReceiveData(data, bytesParam1);
                int printerError = DataProcess.parseException(data);
                if (printerError != 0) {
                    // Error codes are narrowed down per command before being thrown; for instance,
                    // 1536 while sending cmdPrintPageEnd becomes 1544.
                    printerError = appendErrorState(printerError, bytesParam1);
                    throw new JCPrinter.PrinterException(printerError);
                }
                boolean isOfflineResponse = DataCheck.isContainVariableData(data, PrintCommands.cmdTypeZero);
                if (isOfflineResponse) {
                    return -3;
                }
                boolean isSuccessResponse = DataCheck.isContainData(data, bytesParam2);
                if (isSuccessResponse) {
                    return 0;
                }
            }

            clearStream(inputStream, data);
            writeData(outputStream, bytesParam1);
            boolean isGetData = waitResponse(inputStream);
            if (isGetData) {
                readData(inputStream, data);
                logReceiveData(data, bytesParam1);
                int printerError = DataProcess.parseException(data);
                if (printerError != 0) {
                    printerError = appendErrorState(printerError, bytesParam1);
                    throw new JCPrinter.PrinterException(printerError);
                }
                boolean isOfflineResponse = DataCheck.isContainVariableData(data, PrintCommands.cmdTypeZero);
                if (isOfflineResponse) {
                    return -3;
                }

                boolean isSuccessResponse = DataCheck.isContainData(data, bytesParam2);
                PrintLog.logInfo("DataSend", "repeatRequestAndTimeoutWithRefuseAndExceptionProcessing",
                        "SDK-功能测试-比对数据：" + "\n收到的数据："
                                + ByteUtil.toHexLog(data) + "\n比对数据：" + ByteUtil.toHexLog(bytesParam2) + "\n是否通过：" + isSuccessResponse);
                if (isSuccessResponse) {
                    return 0;
                }
                // A refusal is not final: the buffer is cleared, the method sleeps 500 ms, and the
                // next try sends the command again.
                boolean isFailResponse = DataCheck.isContainData(data, bytesParam3);
                if (isFailResponse) {
                    resetBytes(data);
                    SystemClock.sleep(500);
                } else {
                    resetBytes(data);
                    // Any other reply starts a second wait of up to 50 polls for a late success,
                    // error or offline frame; if none comes, the outer loop sends the command
                    // again.
                    for (int j = 0; j < TIME_OUT; j++) {
                        if (inputStream.available() > 0) {
                            // Reads in this loop overwrite the zeroed buffer from index 0, so each
                            // chunk is judged on its own.
                            readData(inputStream, data);
                            logReceiveData(data, bytesParam1);
                            printerError = DataProcess.parseException(data);
                            if (printerError != 0) {
                                printerError = appendErrorState(printerError, bytesParam1);
                                throw new JCPrinter.PrinterException(printerError);
                            }
                            isOfflineResponse = DataCheck.isContainVariableData(data, PrintCommands.cmdTypeZero);
                            if (isOfflineResponse) {
                                return -3;
                            }
                            isSuccessResponse = DataCheck.isContainData(data, bytesParam2);
                            PrintLog.logInfo("DataSend", "repeatRequestAndTimeoutWithRefuseAndExceptionProcessing",
                                    "SDK-功能测试-比对数据：" + "\n收到的数据："
                                            + ByteUtil.toHexLog(data) + "\n比对数据：" + ByteUtil.toHexLog(bytesParam2) + "\n是否通过：" + isSuccessResponse);
                            if (isSuccessResponse) {
                                return 0;
                            }
                        } else {
                            SystemClock.sleep(10);
                        }
                    }
                }
            }
        }
        // Exhaustion is reported as 5632 narrowed per command: 5641 for cancel, 5637 for page
        // start, 5638 for page end and 5640 for end. Other commands keep 5632.
        return appendErrorState(5632, bytesParam1);
    }

    /**
     * If bytes are already pending, they are parsed as packets without sending anything. Otherwise
     * each of counts tries clears input with a 128-byte scratch array, sends the package, and
     * parses packets once a reply arrives; exhaustion returns an empty array.
     */
    public static NiimbotSppPacket[] sendRequest(int counts, OutputStream outputStream, InputStream inputStream, byte[] sendPackageBytes) throws IOException {
        ArrayList<NiimbotSppPacket> requestList = new ArrayList<>();
        if (inputStream.available() > 0) {
            return NiimbotSppPacket.readFromInputStream(inputStream);
        }
        for (int i = 0; i < counts; i++) {
            byte[] cmd = new byte[128];
            clearStream(inputStream, cmd);
            writeData(outputStream, sendPackageBytes);

            boolean isGetData = waitResponse(inputStream);
            if (isGetData) {
                if (inputStream.available() > 0) {
                    return NiimbotSppPacket.readFromInputStream(inputStream);
                }
            }

        }
        return requestList.toArray(new NiimbotSppPacket[]{});
    }

    /**
     * 添加错误状态
     */
    private static int appendErrorState(int printerError, byte[] bytesParam1) {
        // Commands are recognised by exact array equality with the four print-control constants.
        // Any other command, and any code other than 1536 or 5632, is returned unchanged.
        if (printerError == 1536) {
            if (Arrays.equals(bytesParam1, PrintCommands.cmdPrintCancel)) {
                printerError = 1542;
            } else if (Arrays.equals(bytesParam1, PrintCommands.cmdPrintPageStart)) {
                printerError = 1543;
            } else if (Arrays.equals(bytesParam1, PrintCommands.cmdPrintPageEnd)) {
                printerError = 1544;
            } else if (Arrays.equals(bytesParam1, PrintCommands.cmdPrintEnd)) {
                printerError = 1545;
            }
        }

        if (printerError == 5632) {
            if (Arrays.equals(bytesParam1, PrintCommands.cmdPrintCancel)) {
                printerError = 5641;
            } else if (Arrays.equals(bytesParam1, PrintCommands.cmdPrintPageStart)) {
                printerError = 5637;
            } else if (Arrays.equals(bytesParam1, PrintCommands.cmdPrintPageEnd)) {
                printerError = 5638;
            } else if (Arrays.equals(bytesParam1, PrintCommands.cmdPrintEnd)) {
                printerError = 5640;
            }

        }
        return printerError;
    }

    /**
     * Logs only; it matches by whether the sent command contains one of the three constants, and
     * changes nothing.
     */
    private static void logReceiveData(byte[] data, byte[] bytesParam1) {
        if (DataCheck.isContainData(bytesParam1, PrintCommands.cmdPrintPageEnd)) {
            PrintLog.logInfo("DataSend", "logReceiveData",
                    "SDK-功能测试-清除缓存-页结束收到指令:" + ByteUtil.toHexLog(data));
        }
        if (DataCheck.isContainData(bytesParam1, PrintCommands.cmdPrintEnd)) {
            PrintLog.logInfo("DataSend", "logReceiveData",
                    "SDK-功能测试--清除缓存-总结束收到指令:" + ByteUtil.toHexLog(data));
        }
        if (DataCheck.isContainData(bytesParam1, PrintCommands.cmdPrintPageStart)) {
            PrintLog.logInfo("DataSend", "logReceiveData",
                    "SDK-功能测试-清除缓存-页开始收到指令:" + ByteUtil.toHexLog(data));
        }
    }

    /**
     * Polls available() up to 50 times with 10 ms sleeps, about 500 ms in all. It only reports
     * that data is pending and reads nothing.
     */
    public static boolean waitResponse(InputStream inputStream) throws IOException {
        for (int i = 0; i < TIME_OUT; i++) {
            if (inputStream.available() > 0) {
                return true;
            } else {
                SystemClock.sleep(10);
            }
        }
        return false;
    }

    /**
     * Same poll with a count chosen by the caller: time 100 waits about one second, and time 0 or
     * less returns false without checking the stream.
     */
    public static boolean waitResponse(InputStream inputStream, int time) throws IOException {
        for (int i = 0; i < time; i++) {
            if (inputStream.available() > 0) {
                return true;
            } else {
                SystemClock.sleep(10);
            }
        }
        return false;
    }

    /**
     * Sends after a 10 ms pause, without clearing stale input. A non-empty reply that matches none
     * of the four patterns ends the loop at once, so only silence or an empty read leads to a
     * resend.
     */
    public static byte[] repeatRequestAndCheck(OutputStream outputStream, InputStream inputStream, byte[] data, byte[] compareDatas, byte[] compareKey) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            SystemClock.sleep(10);
            writeData(outputStream, compareDatas);
            boolean isGetData = waitResponse(inputStream);
            if (isGetData) {
                resetBytes(data);
                int length = readData(inputStream, data);
                if (length > 0) {
                    boolean isSuccessResponse = DataCheck.isContainVariableData(data, compareKey);
                    if (isSuccessResponse) {
                        return data;
                    }
                    boolean isError = DataCheck.isContainVariableData(data, PrintCommands.cmdTypeZero);
                    if (isError)
                        return data;
                    boolean isContainData = DataCheck.isContainVariableData(data, PrintCommands.cmdSettingThirtyTwo);
                    if (isContainData)
                        return data;
                    isError = DataCheck.isContainVariableData(data, PrintCommands.cmdTypeFourteen);
                    if (isError)
                        return data;
                    break;
                }
            }
        }
        // Every unsuccessful end, that early break included, returns the buffer zeroed.
        resetBytes(data);
        return data;
    }

    /**
     * Unlike repeatRequestAndCheck, an unmatched reply does not stop the loop. Only compareKey
     * ends it, and offline or refusal replies are passed over like any other reply.
     */
    public static byte[] repeatRequestAndCheckAlways(OutputStream outputStream, InputStream inputStream, byte[] data, byte[] compareDatas, byte[] compareKey) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            SystemClock.sleep(10);
            writeData(outputStream, compareDatas);
            boolean isGetData = waitResponse(inputStream);
            if (isGetData) {
                resetBytes(data);
                int length = readData(inputStream, data);
                if (length > 0) {
                    boolean isSuccessResponse = DataCheck.isContainVariableData(data, compareKey);
                    if (isSuccessResponse) {
                        return data;
                    }
                }
            }
        }
        resetBytes(data);
        return data;
    }

    /**
     * Returns the first non-empty reply without looking at it, and zeros after the last try.
     */
    public static byte[] repeatRequest(OutputStream outputStream, InputStream inputStream, byte[] data, byte[] compareDatas) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            SystemClock.sleep(10);
            writeData(outputStream, compareDatas);
            boolean isGetData = waitResponse(inputStream);
            if (isGetData) {
                resetBytes(data);
                int length = readData(inputStream, data);
                if (length > 0) {
                    return data;
                }
            }
        }
        resetBytes(data);
        return data;
    }

    public static byte[] repeatRequestAndTimeoutOrOtherProcessing(
            OutputStream outputStream,
            InputStream inputStream,
            byte[] data,
            byte[] sendCommand,
            byte[] compareKey,
            Callback callback,
            boolean isPrinterContinue
    ) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            boolean temp = false;
            // Each try starts from a zeroed buffer and read offset 0, so partial data from the
            // previous try is dropped.
            resetBytes(data);
            writeData(outputStream, sendCommand);
            int offset = 0;
            int dataLen = data.length;
            int expectedLength = 0;
            for (int j = 0; j < TIME_OUT; j++) {
                // A null input stream returns the current buffer at once instead of throwing.
                if (inputStream == null) {
                    return data;
                }
                if (inputStream.available() > 0) {
                    // Reads are appended at offset; once the buffer is full, dataLen - offset is 0
                    // and later reads add nothing.
                    int readBytes = readData(inputStream, data, offset, dataLen - offset);
                    offset += readBytes;
                    // 查找完整的数据包：0x55 0x55 开头，0xAA 0xAA 结尾
                    for (int k = 0; k < dataLen; k++) {
                        if (k + 4 <= dataLen) {
                            if (data[k] == 0x55 && data[k + 1] == 0x55) {
                                // The length byte sits at k+3. A frame is header, command, length,
                                // payload, checksum and two trailer bytes, so it is length + 7
                                // bytes long; with length 2 at k = 0, the trailer is expected at
                                // indices 7 and 8.
                                expectedLength = ByteUtil.byte2int(data[k + 3]);
                            }
                            // Scanning stops when the frame given by the last length seen cannot
                            // fit in the buffer, so a frame longer than the buffer never counts as
                            // complete.
                            if (k + expectedLength + 7 > dataLen)
                                break;
                            if (data[k + 4 + expectedLength + 1] == (byte) 0xAA && data[k + 4 + expectedLength + 2] == (byte) 0xAA) {
                                temp = true;
                                break;
                            }
                        }
                    }
                    if (temp)
                        break;
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Without a complete frame after 50 polls, nothing is checked and the next try sends
            // the command again.
            if (temp) {
                if (isPrinterContinue) {
                    DataProcess.electricityChangeProcess(data, callback);
                }
                boolean isSuccessResponse = DataCheck.isContainVariableData(data, compareKey);
                if (isSuccessResponse) {
                    return data;
                }
                boolean isError = DataCheck.isContainVariableData(data, PrintCommands.cmdTypeZero);
                if (isError) {
                    return data;
                }
                boolean isContainData = DataCheck.isContainVariableData(data, PrintCommands.cmdSettingThirtyTwo);
                if (isContainData) {
                    return data;
                }
                resetBytes(data);
            }
        }
        // After the last try the buffer holds zeros or, if that try never saw a complete frame,
        // the partial bytes it collected.
        return data;
    }

    public static byte[] repeatRequestAndTimeoutProcessingHistory(
            OutputStream outputStream,
            InputStream inputStream,
            Callback callback,
            boolean isPrinterContinue
    ) throws IOException {
        List<byte[]> byteArrayList = new ArrayList<>();
        int totalSize = 0;
        int totalBytesRead = 1;
        byte[] fullData = new byte[0];
        int retryCount = 0;
        byte[] single = new byte[10];
        // Asks for numbered strips one after another, starting at 1. A strip marked with
        // cmdTypeNinetyEight is kept and moves on to the next number; one with
        // cmdTypeNinetyNineOne is kept and ends the transfer with all kept strips joined in order.
        while (retryCount < 2) {
            byte[] EndStrip = new byte[8];
            EndStrip[0] = 0x55;
            EndStrip[1] = 0x55;
            EndStrip[2] = 0x52;
            EndStrip[3] = 0x1;
            // The strip number goes out as a single byte, so numbers above 255 wrap. For strip 3
            // the checksum is 0x52 ^ 0x01 ^ 0x03 = 0x50.
            EndStrip[4] = (byte) totalBytesRead;
            EndStrip[5] = (byte) (0x52 ^ 0x01 ^ totalBytesRead);
            EndStrip[6] = (byte) 0xAA;
            EndStrip[7] = (byte) 0xAA;

            byte[] receiveOneStrip = repeatRequestAndTimeoutSingleStripProcessingHistory(
                    outputStream,
                    inputStream,
                    EndStrip,
                    callback,
                    isPrinterContinue
            );
            // An offline or refusal reply ends the transfer and returns only that reply, dropping
            // the strips already kept.
            if (DataCheck.isContainData(receiveOneStrip, PrintCommands.cmdTypeZero)) {
                return receiveOneStrip;
            }
            if (DataCheck.isContainData(receiveOneStrip, PrintCommands.cmdSettingThirtyTwo)) {
                return receiveOneStrip;
            }
            // totalSize grows with every reply received, including replies that are not kept, and
            // it sets the length of the final array.
            totalSize += receiveOneStrip.length;
            if (DataCheck.isContainVariableData(receiveOneStrip, PrintCommands.cmdTypeNinetyEight)) {
                byteArrayList.add(receiveOneStrip);
                totalBytesRead++;
                // A kept strip resets the retry budget, so each strip number allows two replies in
                // a row that do not move the transfer on.
                retryCount = 0;
            } else if (DataCheck.isContainData(receiveOneStrip, PrintCommands.cmdTypeNinetyNineOne)) {
                byteArrayList.add(receiveOneStrip);
                fullData = new byte[totalSize];
                int currentLength = 0;
                for (int j = 0; j < byteArrayList.size(); j++) {
                    int i = byteArrayList.get(j).length;
                    System.arraycopy(byteArrayList.get(j), 0, fullData, currentLength, i);
                    currentLength += i;
                }
                return fullData;
            } else if (DataCheck.isContainData(receiveOneStrip, single)) {
                // A reply containing single counts as a retry and is not kept; the same strip
                // number is asked for again.
                retryCount++;
            } else {
                // Any other reply is kept but still counts as a retry, and the same strip number
                // is asked for again.
                byteArrayList.add(receiveOneStrip);
                retryCount++;
            }
        }
        // Two retries in a row without an end marker return fullData, which at this point is still
        // the empty array.
        return fullData;
    }


    // 处理历史记录的单条
    private static byte[] repeatRequestAndTimeoutSingleStripProcessingHistory(
            OutputStream outputStream,
            InputStream inputStream,
            byte[] command,
            Callback callback,
            boolean isPrinterContinue
    ) throws IOException {
        // No clearStream is done before sending, so bytes that were already pending count as the
        // reply.
        byte[] data = new byte[20];
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            writeData(outputStream, command);
            boolean isGetData = waitResponse(inputStream);
            if (isGetData) {
                int available = 0;
                int count = 0;
                // 等待可读长度稳定后再读取
                do {
                    if (available == inputStream.available()) {
                        count++;
                    } else {
                        count = 0;
                        available = inputStream.available();
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (count <= 5);
                data = new byte[available];
                // One read into an array of exactly that size; the reply is not checked against
                // any pattern here.
                inputStream.read(data);
                PrintLog.logInfo(TAG, "repeatRequestAndTimeoutSingleStripProcessingHistory", "read:" + ByteUtil.toHexLog(data));
                if (isPrinterContinue) {
                    DataProcess.electricityChangeProcess(data, callback);
                }
                return data;
            }
        }
        // With no reply after all tries, the 20-byte zero buffer is returned.
        return data;
    }

    public static void clearStream(InputStream inputStream, byte[] data) throws IOException {
        int dataLen;
        int head = 0x5555;
        byte[] headers = new byte[]{(byte) (head >> 8), (byte) (head & 0xFF)};
        byte[] footers = new byte[]{(byte) 0xAA, (byte) 0xAA};
        dataLen = data.length;
        // A null stream returns at once and leaves data untouched.
        if (inputStream == null) {
            return;
        }
        if (inputStream.available() > 0) {
            // At most data.length pending bytes are removed; anything beyond stays in the stream.
            // The kept case needs only a 0x55 0x55 pair and a 0xAA 0xAA pair somewhere in the
            // buffer, not a frame they enclose.
            readData(inputStream, data);
            // 读到完整数据包时保留
            if (DataCheck.isContainData(data, headers) && DataCheck.isContainData(data, footers)) {
                return;
            }
            for (int i = 0; i < dataLen; i++) {
                data[i] = (byte) 0x00;
            }
        } else {
            for (int i = 0; i < dataLen; i++) {
                data[i] = (byte) 0x00;
            }
        }
    }

    /**
     * Zeroes the array in place, keeping the same reference that several helpers return to their
     * callers.
     */
    private static void resetBytes(byte[] bytes) {
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) 0x00;
        }
    }

    private static byte[] generateVariableInstructionData(byte[] fixedInstructionData,
                                                          String wifiName,
                                                          String wifiPassword
    ) {
        // getBytes uses the platform default charset, so the counts below are encoded byte
        // lengths, not character counts.
        byte[] bWifiName = wifiName.getBytes();
        byte[] bWifiPassword = new byte[0];
        boolean hasPassword = wifiPassword != null && !wifiPassword.isEmpty();
        int passwordCount = 0;
        int checkSum = 0;
        int fixCount = fixedInstructionData.length;
        int ssidCount = bWifiName.length;

        // The byte at index 2 of the fixed prefix seeds the checksum, and the length byte is
        // written right after the prefix.
        int fixCheckSum = fixedInstructionData[2];
        byte[] dataPackage;
        if (hasPassword) {
            bWifiPassword = wifiPassword.getBytes();
            passwordCount = bWifiPassword.length;
            // The constants add up to 6: the length byte, the SSID length, the password length,
            // the checksum and two trailer bytes. With a password the total is prefix + SSID +
            // password + 6; without one it is prefix + SSID + 5.
            int totalCount = fixCount + 1 + 1 + ssidCount + 1 + passwordCount + 1 + 3 - 1 - 1 - 1 + 1 + 1 - 1 - 1 + 1 + 1;
            dataPackage = new byte[totalCount];
        } else {
            int totalCount = fixCount + 1 + 1 + ssidCount + 3;
            dataPackage = new byte[totalCount];
        }

        System.arraycopy(fixedInstructionData, 0, dataPackage, 0, fixedInstructionData.length);
        int cmdCount = fixCount;
        if (hasPassword) {
            // The length byte counts the SSID length byte, the SSID, the password length byte and
            // the password; SSID "ab" with password "xyz" gives 1 + 2 + 1 + 3 = 7.
            dataPackage[cmdCount] = (byte) (1 + ssidCount + 1 + passwordCount);
        } else {
            // Without a password the length covers only the SSID length byte and the SSID, so "ab"
            // gives 3.
            dataPackage[cmdCount] = (byte) (ssidCount + 1);
        }

        checkSum = checkSum ^ fixCheckSum;
        checkSum = (checkSum ^ dataPackage[cmdCount++]);

        dataPackage[cmdCount++] = (byte) ssidCount;
        checkSum = (checkSum ^ dataPackage[cmdCount - 1]);
        for (int i = 0; i < bWifiName.length; i++) {
            dataPackage[cmdCount++] = bWifiName[i];
            checkSum = (checkSum ^ dataPackage[cmdCount - 1]);
        }

        if (hasPassword) {
            dataPackage[cmdCount++] = (byte) passwordCount;
            checkSum = (checkSum ^ dataPackage[cmdCount - 1]);
            for (int i = 0; i < bWifiPassword.length; i++) {
                dataPackage[cmdCount++] = bWifiPassword[i];
                checkSum = (checkSum ^ dataPackage[cmdCount - 1]);
            }
        }

        // The checksum is the XOR of prefix byte 2, the length byte and every byte written after
        // it up to here; the cast keeps its low eight bits.
        dataPackage[cmdCount++] = (byte) checkSum;
        dataPackage[cmdCount++] = (byte) 0xAA;
        dataPackage[cmdCount] = (byte) 0xAA;
        return dataPackage;
    }

    /**
     * @param cmd  指令类型
     * @param data 指令内容
     */
    private static byte[] generateVariableInstructionData(byte cmd, byte[] data) {
        // Builds 0x55 0x55, cmd, size, data, checksum, 0xAA 0xAA, where the checksum is cmd XOR
        // size XOR every data byte. A 3-byte payload for command 0x70 gives a 9-byte frame.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // 指令长度
        int size = data.length;
        int checksum = 0;
        byteArrayOutputStream.write(0x55);
        byteArrayOutputStream.write(0x55);
        byteArrayOutputStream.write(cmd);
        byte sumValue = (byte) (cmd ^ size);
        // ByteArrayOutputStream.write(int) stores only the low eight bits of size, so the length
        // field holds values 0 to 255.
        byteArrayOutputStream.write(size);
        checksum = checksum ^ sumValue;
        for (int i = 0; i < data.length; i++) {
            checksum = (checksum ^ data[i]);
            byteArrayOutputStream.write(data[i]);
        }
        byteArrayOutputStream.write((byte) checksum);
        byteArrayOutputStream.write(0xAA);
        byteArrayOutputStream.write(0xAA);
        return byteArrayOutputStream.toByteArray();
    }

    /******************************************其他方法*****************************************/
    public interface OnProgressCallback {
        void onProgress(byte[] data);
    }

    /**
     * One static listener slot shared by all callers; assigning it replaces any earlier listener.
     */
    public static OnProgressCallback progressCallback;

    /**
     * Polls until data is pending or timeout milliseconds have passed, sleeping waitTime between
     * checks; an IOException counts as false. With timeout 1000 and waitTime 20, it sleeps at most
     * about 50 times.
     */
    private static boolean waitInputStreamAvailable(@NonNull InputStream inputStream, long timeout, long waitTime) {
        long startTime = System.currentTimeMillis();
        try {
            while (System.currentTimeMillis() - startTime < timeout && inputStream.available() <= 0) {
                SystemClock.sleep(waitTime);
            }
            return inputStream.available() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Frames param as command 0x70 and sends it through the exception-aware helper. It returns 0
     * on cmdTypeOneOneThree and -3 offline, and a cmdTypeOneOneTwo reply is retried after 500 ms.
     * Because 0x70 is not one of the four print-control commands, exhaustion returns plain 5632.
     */
    public static int sendWriteRFID(final byte[] param, OutputStream outputStream, InputStream inputStream, PrintCallback mPrintCallback) throws IOException {
        byte[] data = new byte[30];
        byte[] sendCommand = generateVariableInstructionData((byte) 0x70, param);
       return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(
               sRepeatRequestCounts,
                 outputStream,
                inputStream,
                mPrintCallback,
                data,
                sendCommand,
                PrintCommands.cmdTypeOneOneThree,
                PrintCommands.cmdTypeOneOneTwo);
    }

    public static int setPrintMode(int type, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int s;
        byte[] data = new byte[20];
        byte[] sendCommand;
        if (type == 1) {
            sendCommand = PrintCommands.cmdPrintModeOne;
        } else if (type == 2) {
            sendCommand = PrintCommands.cmdPrintModeTwo;
        } else {
            // A type other than 1 or 2 returns -3 without sending anything, the same code the
            // helper uses for an offline reply.
            return -3;
        }
        try {
            s = DataSend.repeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream,
                    inputStream,
                    data,
                    sendCommand,
                    PrintCommands.cmdTypeSixty,
                    PrintCommands.cmdTypeSixtyOne,
                    callback,
                    false);
        } catch (IOException e) {
            // On IOException the callback is told of the disconnect before -1 is returned, so
            // callback must not be null when the stream can fail.
            callback.onDisConnect();
            s = -1;
        }
        return s;
    }

    public static int setLabelMaterial(int material, OutputStream outputStream, InputStream inputStream, Callback callback, boolean isPrintContinue) {
        int s;
        byte[] data = new byte[20];
        // The checksum is material ^ 0x2D ^ 1, worked out as an int; both values are cast to byte,
        // so only their low eight bits are sent.
        byte[] sendCommand = {0x55, 0x55, 0x2D, 0x01, (byte) material, (byte) (material ^ 0x2D ^ 1), (byte) 0xAA, (byte) 0xAA};
        try {
            s = printRepeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream,
                    inputStream,
                    data,
                    sendCommand,
                    PrintCommands.cmdTypeSixtyTwo,
                    PrintCommands.cmdTypeSixtyThree,
                    callback,
                    isPrintContinue);
        } catch (IOException e) {
            // As in setPrintMode, callback is dereferenced on IOException even though it is used
            // for nothing else unless isPrintContinue is set.
            callback.onDisConnect();
            s = -1;
        }
        return s;
    }

    public static byte[] printWaitPageNumber(OutputStream outputStream, InputStream inputStream) {
        byte[] data = new byte[30];
        byte[] tempData;
        try {
            // One request for cmdTypeNinetyThree is made under sendDataLock; on IOException the
            // 30-byte buffer is returned as it stood.
            synchronized (sendDataLock) {
                tempData = requestPagerNumber(
                        outputStream,
                        inputStream,
                        data,
                        PrintCommands.cmdTypeNinetyThree,
                        PrintCommands.cmdTypeSeventySeven);
            }
        } catch (IOException e) {
            PrintLog.logDebug(TAG, "printWaitPageNumber", "IOException:" + e.getMessage());
            e.printStackTrace();
            tempData = data;
        }
        return tempData;
    }

    /**
     * A single attempt that does not clear stale input first. The buffer is returned in every
     * case, so a match, an offline or refusal reply, an unmatched reply, and silence (buffer left
     * as passed in) can only be told apart by its contents.
     */
    public static byte[] requestPagerNumber(OutputStream outputStream, InputStream inputStream, byte[] data, byte[] sendCommand, byte[] compareKey) throws IOException {
        writeData(outputStream, sendCommand);
        boolean isGetData = waitResponse(inputStream);
        if (isGetData) {
            resetBytes(data);
            int length = readData(inputStream, data);
            if (length > 0) {
                boolean isSuccessResponse = DataCheck.isContainVariableData(data, compareKey);
                if (isSuccessResponse) {
                    return data;
                }
                boolean isError = DataCheck.isContainVariableData(data, PrintCommands.cmdTypeZero);
                if (isError) {
                    return data;
                }
                boolean isContainData = DataCheck.isContainVariableData(data, PrintCommands.cmdSettingThirtyTwo);
                if (isContainData) {
                    return data;
                }
            }
        }
        return data;
    }

    /**
     * Command 0x2E with a checksum of the value XOR 0x2F. It goes through the print variant, so
     * exhaustion gives -4.
     */
    public static int printerVolumeSetterSend(int value, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int s;
        byte mValue = (byte) value;
        byte fValue = (byte) (mValue ^ 0x2F);
        byte[] sendCommand = new byte[]{0x55, 0x55, 0x2E, 0x01, mValue, fValue, (byte) 0xaa, (byte) 0xaa};
        byte[] data = new byte[20];
        try {
            s = printRepeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream,
                    inputStream,
                    data,
                    sendCommand,
                    PrintCommands.cmdOffsetOne,
                    PrintCommands.cmdOffsetTwo,
                    callback,
                    false);
        } catch (IOException e) {
            e.printStackTrace();
            s = -1;
        }
        return s;
    }

    /**
     * Command 0x2F with a checksum of the value XOR 0x2E; it uses the same print variant and the
     * same result codes as the volume setter.
     */
    public static int printerAntiSetterSend(int value, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int s;
        byte mValue = (byte) value;
        byte fValue = (byte) (mValue ^ 0x2E);
        byte[] sendCommand = new byte[]{0x55, 0x55, 0x2F, 0x01, mValue, fValue, (byte) 0xaa, (byte) 0xaa};
        byte[] data = new byte[20];
        try {
            s = printRepeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream,
                    inputStream,
                    data,
                    sendCommand,
                    PrintCommands.cmdOffsetThree,
                    PrintCommands.cmdOffsetFour,
                    callback,
                    false);
        } catch (IOException e) {
            e.printStackTrace();
            s = -1;
        }
        return s;
    }

    public static int setDeviceVoiceSend(int volume, OutputStream outputStream, InputStream inputStream) {
        int s;
        byte mValue = (byte) volume;
        // The payload is 0x01, 0x02 and the volume. The seed 0x5b ^ 0x03 folds in command 0x58,
        // length 0x03 and the two fixed bytes; with a null callback and isPrintContinue false, the
        // callback is never used.
        byte fValue = (byte) (mValue ^ 0x5b ^ 0x03);
        byte[] sendCommand = new byte[]{0x55, 0x55, 0x58, 0x03, (byte) 0x01, (byte) 0x02, mValue, fValue, (byte) 0xaa, (byte) 0xaa};
        byte[] data = new byte[20];
        try {
            s = printRepeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream,
                    inputStream,
                    data,
                    sendCommand,
                    PrintCommands.cmdBarcodeTwo,
                    PrintCommands.cmdBarcodeHeader,
                    null,
                    false);
        } catch (IOException e) {
            e.printStackTrace();
            s = -1;
        }
        return s;
    }

    public static byte[] getDeviceVoiceSend(OutputStream outputStream, InputStream inputStream) {

        byte[] sendCommand = new byte[10];

        // Fixed query frame with payload 0x02 0x02 0x01; its checksum 0x5A is 0x58 ^ 0x03 ^ 0x02 ^
        // 0x02 ^ 0x01.
        sendCommand[0] = 0x55;
        sendCommand[1] = 0x55;
        sendCommand[2] = 0x58;
        sendCommand[3] = 0x03;
        sendCommand[4] = 0x02;
        sendCommand[5] = 0x02;
        sendCommand[6] = 0x01;
        sendCommand[7] = 0x5A;
        sendCommand[8] = (byte) 0xaa;
        sendCommand[9] = (byte) 0xaa;

        byte[] data = new byte[20];
        try {
            data = repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream,
                    inputStream,
                    data,
                    sendCommand,
                    PrintCommands.cmdVoiceResponse,
                    null,
                    false
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static int setBluetoothVoiceSend(int volume, OutputStream outputStream, InputStream inputStream) {
        int s;
        byte mValue = (byte) volume;
        // The payload is 0x01, 0x01 and the volume. The two fixed bytes cancel in the XOR, so the
        // seed is just 0x5b from command and length.
        byte fValue = (byte) (mValue ^ 0x5b ^ 0x00);
        byte[] sendCommand = new byte[]{0x55, 0x55, 0x58, 0x03, (byte) 0x01, (byte) 0x01, mValue, fValue, (byte) 0xaa, (byte) 0xaa};
        byte[] data = new byte[20];
        try {
            s = printRepeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream,
                    inputStream,
                    data,
                    sendCommand,
                    PrintCommands.cmdBarcodeThree,
                    PrintCommands.cmdBarcodeFour,
                    null,
                    false);
        } catch (IOException e) {
            e.printStackTrace();
            s = -1;
        }
        return s;
    }

    public static byte[] getBluetoothVoiceSend(OutputStream outputStream, InputStream inputStream) {
        byte[] sendCommand = new byte[10];
        // Fixed query frame with payload 0x02 0x01 0x01; its checksum 0x59 is 0x58 ^ 0x03 ^ 0x02 ^
        // 0x01 ^ 0x01.
        sendCommand[0] = 0x55;
        sendCommand[1] = 0x55;
        sendCommand[2] = 0x58;
        sendCommand[3] = 0x03;
        sendCommand[4] = 0x02;
        sendCommand[5] = 0x01;
        sendCommand[6] = 0x01;
        sendCommand[7] = 0x59;
        sendCommand[8] = (byte) 0xaa;
        sendCommand[9] = (byte) 0xaa;

        byte[] data = new byte[20];
        try {
            data = repeatRequestAndTimeoutOrOtherProcessing(
                    outputStream,
                    inputStream,
                    data,
                    sendCommand,
                    PrintCommands.cmdVoiceResponse,
                    null,
                    false
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * One attempt with no pattern check. It returns exactly the pending bytes, or on silence the
     * 20-byte buffer as clearStream left it.
     */
    public static byte[] printerAreaGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] key, int needCompareIndex, Callback callback, boolean isPrintContinue) {
        byte[] tempData = new byte[20];

        byte[] cmd = DataGenerator.generateGetPrinterInfoType(15);
        try {
            clearStream(inputStream, tempData);
            writeData(outputStream, cmd);
            boolean isGetData = waitResponse(inputStream);
            if (!isGetData) {
                return tempData;
            }
            tempData = new byte[inputStream.available()];

            readData(inputStream, tempData);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempData;
    }

    /**
     * 获取设备音量大小
     */
    public static byte[] getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isPrintContinue) {
        byte[] data = new byte[20];
        try {
            // Sends cmdLabelSize and accepts a complete frame that holds cmdCancelJob, an offline
            // pattern or a refusal pattern.
            data = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, data,
                    PrintCommands.cmdLabelSize,
                    PrintCommands.cmdCancelJob,
                    callback,
                    isPrintContinue
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

}
