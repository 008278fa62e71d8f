/*
 * Builds byte frames for a printer protocol and exchanges them over an input/output stream pair
 * that the caller passes in, retrying on timeouts. Most frames are laid out as 0x55 0x55, a
 * command byte, a payload length, the payload, a check byte, then 0xAA 0xAA. The check byte is the
 * XOR of the command, the length and every payload byte. Each public sender fills such a frame, or
 * takes one from ProtocolConstants or DataGenerator, and hands it to a retry loop. That loop
 * clears stale input, writes, polls for a reply for about 500 ms and matches the reply against
 * expected byte patterns. Results come back as status integers, as raw reply buffers, or as a
 * PrinterException carrying a code from DataProcess.parseException. All shared state is static:
 * the retry count, a lock that some senders hold for a whole exchange, and the class monitor that
 * serializes single reads and writes.
 */
package com.melbebex.www.jcprintersdk.data;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.ProtocolConstants;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSend {

    private static final String TAG = "DataSend";

    /**
     * Volatile, so a value written by one thread is seen by other threads that read it without
     * taking a lock.
     */
    public static volatile boolean sCancelJob = false;

    /**
     * Number of 10 ms polls that waitResponse makes before giving up, so a reply has about 500 ms
     * to start arriving. The frame reader also sleeps TIME_OUT / 5 = 10 ms between empty polls.
     */
    private static final int TIME_OUT = 50;

    /**
     * Public and mutable. Most retry loops read it as they start, so a change affects every later
     * exchange on every stream. With the default 10 and waitResponse's 500 ms, a silent printer
     * costs roughly 5 s per call, plus any sleeps a loop adds. Zero makes those loops skip sending
     * and fall straight to their no-reply result.
     */
    public static int sRepeatRequestCounts = 10;

    /**
     * Monitor held across a whole write-then-read exchange by the density setter, the V3 print
     * start, pause/resume, print end, the heartbeat request and printWaitPageNumber. It is a
     * different monitor from the DataSend class object that readData and writeData lock, so
     * senders that do not take it can still run between such a write and its read.
     */
    public final static Object sendDataLock = new Object();

    /**
     * Single static listener shared by every caller of the class; assigning it replaces the
     * previous one.
     */
    public static DataSend.OnProgressCallback progressCallback;

    public interface OnProgressCallback {
        public void onProgress(byte[] progress);
    }

    /**
     * Sends QUERY_BUSY to the matcher with PRINTER_FREE as the success pattern and PRINTER_BUSY as
     * the refusal pattern. Result: 0 when free, -3 when the reply contains PRINTER_PROCESSING, and
     * 5632 when a stream call raises IOException. A busy reply and no reply at all both come back
     * from the matcher as -1, and both are folded into -2 below.
     */
    public static int queryPrinterIsBusyInstructionSend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isUseElectricityFilter) {
        int result = 0;
        byte[] readData = new byte[20];
        try {
            result = repeatRequestAndTimeoutProcessing(outputStream, inputStream, readData, ProtocolConstants.QUERY_BUSY, ProtocolConstants.PRINTER_FREE, ProtocolConstants.PRINTER_BUSY, callback, isUseElectricityFilter);
        } catch (IOException e) {
            return 5632;
        }
        if (-1==result){
            return -2;
        }
        return result;
    }

    /**
     * Sends CONNECT and returns the 20-byte buffer holding the first reply, unparsed. An
     * IOException from the streams becomes PrinterException(5632).
     */
    public static byte[] getConnectData(OutputStream outputStream, InputStream inputStream) {
        byte[] readData = new byte[20];
        byte[] writePrinterDataBlueTooth;
        try {
            if (false) {
                throw (IOException) null;
            }
            writePrinterDataBlueTooth = (repeatRequestAndTimeoutProcessing(outputStream, inputStream, readData, ProtocolConstants.CONNECT));
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
        return writePrinterDataBlueTooth;
    }

    /**
     * Same exchange as getConnectData but with GET_PRINTER_STATUS; the returned bytes are left for
     * the caller to interpret.
     */
    public static byte[] getPrinterStatusData(OutputStream outputStream, InputStream inputStream) {
        byte[] readData = new byte[20];
        byte[] writePrinterDataBlueTooth;
        try {
            if (false) {
                throw (IOException) null;
            }
            writePrinterDataBlueTooth = (repeatRequestAndTimeoutProcessing(
                    outputStream, inputStream, readData, ProtocolConstants.GET_PRINTER_STATUS));
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
        return writePrinterDataBlueTooth;
    }

    /**
     * Connect handshake through the connect-specific matcher. Returns 0 for any accepted
     * connect-success reply and -2 when the reply contains PRINTER_BUSY. Returns -1 for
     * CONNECT_FAIL, for no reply within the retries, or for an IOException, which is also printed.
     */
    public static int printerConnectInstructionSend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isUseElectricityFilter) {
        int result1;
        byte readData[] = new byte[20];
        try {
            result1 = repeatRequestAndTimeoutWithRefuseProcessingForConnect(outputStream, inputStream, readData, ProtocolConstants.CONNECT, ProtocolConstants.CONNECT_SUCCESS, ProtocolConstants.CONNECT_FAIL, ProtocolConstants.PRINTER_BUSY, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return result1;
    }

    /**
     * Sets density with an 8-byte frame, command 0x21, one payload byte. Returns 0 on
     * SET_DENSITY_SUCCESS, -1 on SET_DENSITY_FAIL or IOException, -3 if processing, -2 if busy,
     * and -4 if no matching reply arrived in any attempt.
     */
    public static int printerDensitySetterInstructionSend(int density, OutputStream outputStream, InputStream inputStream, Callback callback, boolean isUseElectricityFilter) {
        int result;
        // Moves a negative value into 0..255 before the XOR; for example -1 becomes 255 and the
        // check byte is 0x20 ^ 0xFF = 0xDF. The casts below keep only the low eight bits, so
        // 0..255 passes through unchanged.
        if (density < 0) density = density + 256;
        // 0x20 is command 0x21 XOR length 0x01, so the check byte covers the whole frame body;
        // density 3 gives 0x23.
        int xor = 0x20 ^ density;
        byte[] write = new byte[8];
        write[0] = (byte) 0x55;
        write[1] = (byte) 0x55;
        write[2] = (byte) 0x21;
        write[3] = (byte) 0x01;
        write[4] = (byte) density;
        write[5] = (byte) xor;
        write[6] = (byte) 0xAA;
        write[7] = (byte) 0xAA;
        byte[] readData = new byte[20];
        try {
            if (false) {
                throw (IOException) null;
            }
            // The whole exchange runs under sendDataLock, so no other sender holding the same lock
            // can put its request between this write and its reply.
            synchronized (sendDataLock) {
                result = printRepeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, readData, write, ProtocolConstants.SET_DENSITY_SUCCESS, ProtocolConstants.SET_DENSITY_FAIL, callback, isUseElectricityFilter);
            }
            return result;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Sends ALLOW_PRINT_CLEAR through the print-callback matcher. Returns 0 on
     * ALLOW_PRINT_CLEAR_SUCCESS, -3 if processing and 5632 once the retries run out, and may throw
     * PrinterException for a reply that decodes to a fault. -1 is returned only for an
     * IOException.
     */
    public static int allowPrintClearInstructionSend(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        byte[] readData = new byte[20];
        int result;
        try {
            if (false) {
                throw (IOException) null;
            }
            result = repeatRequestAndTimeoutProcessing(outputStream, inputStream, callback, readData, ProtocolConstants.ALLOW_PRINT_CLEAR, ProtocolConstants.ALLOW_PRINT_CLEAR_SUCCESS);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return result;
    }

    /**
     * Requests info type 1 through the 15-attempt matcher. That matcher returns the reply once the
     * caller's response pattern starts at startFlagIndex, or once the reply contains a processing
     * or busy pattern. DataCheck.checkPrinterInfo with selector 0 turns those bytes into the int
     * result; -1 only on IOException.
     */
    public static int printerDensityGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] response, int startFlagIndex, Callback callback, boolean isUseElectricityFilter) {
        byte readData[] = new byte[20];
        try {
            return DataCheck.checkPrinterInfo(
                    0,
                    repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, readData, DataGenerator.generateGetPrinterInfoType(1), response, startFlagIndex, callback, isUseElectricityFilter)
            );
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Speed frame uses command 0x22, so the check seed is 0x22 ^ 0x01 = 0x23; speed 2 gives check
     * 0x21.
     */
    public static int printerSpeedSetterInstructionSend(int speed, OutputStream outputStream, InputStream inputStream, Callback callback, boolean isUseElectricityFilter) {
        int speedXOR = 0x23 ^ speed;
        byte speedInstruction[] = new byte[8];
        speedInstruction[0] = (byte) 0x55;
        speedInstruction[1] = (byte) 0x55;
        speedInstruction[2] = (byte) 0x22;
        speedInstruction[3] = (byte) 0x01;
        speedInstruction[4] = (byte) speed;
        speedInstruction[5] = (byte) speedXOR;
        speedInstruction[6] = (byte) 0xAA;
        speedInstruction[7] = (byte) 0xAA;
        byte[] speedRead = new byte[20];
        try {
            // This matcher returns -1 both for SET_SPEED_FAIL and for no matching reply after
            // every attempt. The density and label setters report the second case as -4 instead.
            return (repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, speedRead, speedInstruction, ProtocolConstants.SET_SPEED_SUCCESS, ProtocolConstants.SET_SPEED_FAIL, callback, isUseElectricityFilter));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static int printerSpeedGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] response, int startFlagIndex, Callback callback, boolean isUseElectricityFilter) {
        byte readData[] = new byte[20];
        try {
            return DataCheck.checkPrinterInfo(
                    1,
                    repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, readData, DataGenerator.generateGetPrinterInfoType(2), response, startFlagIndex, callback, isUseElectricityFilter)
            );
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Label type frame with command 0x23, whose seed is 0x23 ^ 0x01 = 0x22. Returns the print
     * matcher's codes: 0, -1 for refuse, -3, -2, or -4 for no reply. An IOException also gives -1.
     */
    public static int printerLabelSetterInstructionSend(int labelType, OutputStream outputStream, InputStream inputStream, Callback callback, boolean isUseElectricityFilter) {
        int labelTypeXOR = 0x22 ^ labelType;
        byte streamLabelSetter[] = new byte[8];
        streamLabelSetter[0] = (byte) 0x55;
        streamLabelSetter[1] = (byte) 0x55;
        streamLabelSetter[2] = (byte) 0x23;
        streamLabelSetter[3] = (byte) 0x01;
        streamLabelSetter[4] = (byte) labelType;
        streamLabelSetter[5] = (byte) labelTypeXOR;
        streamLabelSetter[6] = (byte) 0xAA;
        streamLabelSetter[7] = (byte) 0xAA;
        byte readData[] = new byte[20];
        try {
            if (false) {
                throw (IOException) null;
            }
            return printRepeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, readData, streamLabelSetter, ProtocolConstants.SET_LABEL_SUCCESS, ProtocolConstants.SET_LABEL_FAIL, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Calibration frame with command 0x8E and check seed 0x8F = 0x8E ^ 0x01; labelPositioning 1
     * gives check 0x8E. Returns 0, -1 (refuse, no reply or IOException), -3 or -2.
     */
    public static int printerLabelPositioningCalibrationSetterInstructionSend(int labelPositioning, OutputStream outputStream, InputStream inputStream, Callback callback, boolean isUseElectricityFilter) {
        int result = 0;
        int labelPositioningXOR = 0x8f ^ labelPositioning;
        byte[] streamLabelPositioningSetter = new byte[8];
        streamLabelPositioningSetter[0] = (byte) 0x55;
        streamLabelPositioningSetter[1] = (byte) 0x55;
        streamLabelPositioningSetter[2] = (byte) 0x8E;
        streamLabelPositioningSetter[3] = (byte) 0x01;
        streamLabelPositioningSetter[4] = (byte) labelPositioning;
        streamLabelPositioningSetter[5] = (byte) labelPositioningXOR;
        streamLabelPositioningSetter[6] = (byte) 0xAA;
        streamLabelPositioningSetter[7] = (byte) 0xAA;
        byte readData[] = new byte[30];
        try {
            result = repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, readData, streamLabelPositioningSetter, ProtocolConstants.SET_LABEL_POSITIONING_SUCCESS, ProtocolConstants.SET_LABEL_POSITIONING_FAIL, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * Writes the caller's complete frame unchanged and returns the first reply read into a 20-byte
     * buffer; the reply's content is not checked here.
     */
    public static byte[] updateDeviceSoftwareVersionInstructionSend(byte[] info,
                                                                    OutputStream outputStream, InputStream inputStream) {
        byte[] readData = new byte[20];
        byte[] streamBuilder;
        try {
            if (false) {
                throw (IOException) null;
            }
            streamBuilder = repeatRequestAndTimeoutProcessing(outputStream, inputStream,
                    readData, info);
        } catch (IOException e) {
            // On IOException the 20-byte buffer is returned as it stands, so a failure yields a
            // value of the same shape as a reply.
            streamBuilder = readData;
            e.printStackTrace();
        }
        return streamBuilder;
    }

    /**
     * Info type 3, decoded by checkPrinterInfo with selector 2; same matching rules as the density
     * getter.
     */
    public static int printerLabelGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] response, int startFlagIndex, Callback callback, boolean isUseElectricityFilter) {
        byte readData[] = new byte[20];
        try {
            return DataCheck.checkPrinterInfo(
                    2,
                    repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, readData, DataGenerator.generateGetPrinterInfoType(3), response, startFlagIndex, callback, isUseElectricityFilter)
            );
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Auto shutdown frame with command 0x27, so the check seed is 0x27 ^ 0x01 = 0x26; lossTime 4
     * gives check 0x22. Returns 0, -1 (refuse, no reply or IOException), -3 or -2.
     */
    public static int printerAutoShutDownTimeSetterInstructionSend(int lossTime,
                                                                   OutputStream outputStream, InputStream inputStream, Callback callback, boolean isUseElectricityFilter) {
        int result = 0;
        int lossTimeXOR = 0x26 ^ lossTime;
        byte streamAutoLossTimeSetter[] = new byte[8];
        streamAutoLossTimeSetter[0] = (byte) 0x55;
        streamAutoLossTimeSetter[1] = (byte) 0x55;
        streamAutoLossTimeSetter[2] = (byte) 0x27;
        streamAutoLossTimeSetter[3] = (byte) 0x01;
        streamAutoLossTimeSetter[4] = (byte) lossTime;
        streamAutoLossTimeSetter[5] = (byte) lossTimeXOR;
        streamAutoLossTimeSetter[6] = (byte) 0xAA;
        streamAutoLossTimeSetter[7] = (byte) 0xAA;
        byte readData[] = new byte[20];
        try {
            result = repeatRequestAndTimeoutWithRefuseProcessing(
                    outputStream, inputStream, readData, streamAutoLossTimeSetter, ProtocolConstants.SET_AUTO_SHUTDOWN_SUCCESS, ProtocolConstants.SET_AUTO_SHUTDOWN_FAIL, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * Info type 7. Returns the reply bytes for the caller to decode, or the original 20-byte
     * buffer if an IOException is raised before a reply is assigned.
     */
    public static byte[] printerAutoShutDownTimeGetterInstructionSend(
            OutputStream outputStream, InputStream inputStream, byte[] response, int startFlagIndex, Callback callback, boolean isUseElectricityFilter) {
        byte[] autoShutDownTime = new byte[20];
        try {
            autoShutDownTime = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, autoShutDownTime, DataGenerator.generateGetPrinterInfoType(7), response, startFlagIndex, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return autoShutDownTime;
    }

    /**
     * Language frame with command 0x26 and seed 0x27. This matcher has no PRINTER_BUSY branch, so
     * a busy reply is simply retried and ends as -1 if nothing else matches.
     */
    public static int printerLanguageSetterInstructionSend(int language,
                                                           OutputStream outputStream, InputStream inputStream, Callback callback, boolean isUseElectricityFilter) {
        int result = 0;
        int lossTimeXOR = 0x27 ^ language;
        byte streamLanguageSetter[] = new byte[8];
        streamLanguageSetter[0] = (byte) 0x55;
        streamLanguageSetter[1] = (byte) 0x55;
        streamLanguageSetter[2] = (byte) 0x26;
        streamLanguageSetter[3] = (byte) 0x01;
        streamLanguageSetter[4] = (byte) language;
        streamLanguageSetter[5] = (byte) lossTimeXOR;
        streamLanguageSetter[6] = (byte) 0xAA;
        streamLanguageSetter[7] = (byte) 0xAA;
        byte readData[] = new byte[20];
        try {
            result = repeatRequestAndTimeoutProcessing(outputStream, inputStream, readData, streamLanguageSetter, ProtocolConstants.SET_LANGUAGE_SUCCESS, ProtocolConstants.SET_LANGUAGE_FAIL, callback, isUseElectricityFilter);
        } catch (IOException e) {
            result = -1;
        }
        return result;
    }

    /**
     * Info type 6; returns the raw reply bytes, or the original buffer after an IOException.
     */
    public static byte[] printerLanguageGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] response, int startFlagIndex, Callback callback, boolean isUseElectricityFilter) {
        byte[] language = new byte[20];
        try {
            language = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, language, DataGenerator.generateGetPrinterInfoType(6), response, startFlagIndex, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return language;
    }

    /**
     * Sends the fixed RESET frame. Returns 0 on RESET_SUCCESS, -1 on RESET_FAIL, no reply or
     * IOException, -3 if processing and -2 if busy.
     */
    public static int printerResetSetterInstructionSend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isUseElectricityFilter) {
        byte[] reset = new byte[20];
        int result = 0;
        try {
            result = repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, reset, ProtocolConstants.RESET, ProtocolConstants.RESET_SUCCESS, ProtocolConstants.RESET_FAIL, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * Two-phase Wi-Fi setup. First the name and password frame is sent and must return 0; then,
     * after a pause, QUERY_WIFI_STATE is polled until the printer reports a non-zero IP. Returns 0
     * once an IP is seen. -3 (processing) and -2 (busy) from the first phase pass through.
     * Everything else gives -1: a refused or unanswered frame, an interrupted pause, or a poll
     * that never reports an IP.
     */
    public static int printerSetterWifiNameAndWifiPasswordSend(OutputStream outputStream, InputStream inputStream, String name, String password, Callback callback, boolean isUseElectricityFilter) {
        byte[] response = new byte[40];
        // name is required. A null or empty password produces a frame with no second field; see
        // generateVariableInstructionData.
        if (name == null || name.isEmpty()) return -1;
        int status = -1;
        try {
            status = repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, response, generateVariableInstructionData(ProtocolConstants.SET_WIFI_HEAD, name, password), ProtocolConstants.SET_WIFI_SUCCESS, ProtocolConstants.SET_WIFI_FAIL, callback, isUseElectricityFilter);
            if (status != 0) {
                if (status == -3) {
                    return -3;
                } else if (status == -2) {
                    return -2;
                }
                return -1;
            }
            try {
                // Gives the printer five seconds after it accepts the credentials before the first
                // state query.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return -1;
            }
            // With isWaitWifiConfig true, the poll makes 30 attempts instead of
            // sRepeatRequestCounts and sleeps 500 ms after each zero-IP reply.
            status = repeatRequestAndTimeoutWithRefuseProcessingToWifi(outputStream, inputStream, true, response, ProtocolConstants.QUERY_WIFI_STATE, ProtocolConstants.WIFI_STATE_RESPONSE, callback, isUseElectricityFilter) ? 0 : -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return status;
    }

    /**
     * Info type 9 through the header-at-index matcher; the raw reply bytes are returned for the
     * caller to parse.
     */
    public static byte[] printerSoftWareVersionGetterInstructionSend(
            OutputStream outputStream, InputStream inputStream, byte[] response, int startFlagIndex, Callback callback, boolean isUseElectricityFilter) {
        byte[] senData = new byte[20];
        try {
            senData = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, senData, DataGenerator.generateGetPrinterInfoType(9), response, startFlagIndex, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return senData;
    }

    /**
     * Info type 10. When isUseElectricityFilter is set, the matcher also passes every reply to
     * DataProcess.electricityChangeProcess together with the callback.
     */
    public static byte[] printerElectricityGetterInstructionSend(
            OutputStream outputStream, InputStream inputStream, byte[] response, int startFlagIndex, Callback callback, boolean isUseElectricityFilter) {
        byte[] senData = new byte[20];
        try {
            senData = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, senData, DataGenerator.generateGetPrinterInfoType(10), response, startFlagIndex, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return senData;
    }

    /**
     * Info type 11; same flow, raw reply bytes returned.
     */
    public static byte[] printerSnGetterInstructionSend(
            OutputStream outputStream, InputStream inputStream, byte[] response, int startFlagIndex, Callback callback, boolean isUseElectricityFilter) {
        byte[] senData = new byte[20];
        try {
            senData = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, senData, DataGenerator.generateGetPrinterInfoType(11), response, startFlagIndex, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return senData;
    }

    /**
     * Info type 12; same flow, raw reply bytes returned.
     */
    public static byte[] printerHardWareVersionGetterInstructionSend(
            OutputStream outputStream, InputStream inputStream, byte[] response, int startFlagIndex, Callback callback, boolean isUseElectricityFilter) {
        byte[] senData = new byte[20];
        try {
            senData = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, senData, DataGenerator.generateGetPrinterInfoType(12), response, startFlagIndex, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return senData;
    }

    /**
     * Info type 8, sent through the frame-assembling matcher. That matcher reads until a complete
     * 0x55 0x55 … 0xAA 0xAA frame is in the buffer, and it matches the pattern anywhere rather
     * than at a fixed index.
     */
    public static byte[] printerTypeGetterInstructionSend(
            OutputStream outputStream, InputStream inputStream, byte[] response, int control, Callback callback, boolean isUseElectricityFilter) {
        byte[] senData = new byte[20];
        try {
            senData = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, senData, DataGenerator.generateGetPrinterInfoType(8), response, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return senData;
    }

    /**
     * Returns true when the reply contains PRINTER_FREE; a busy reply and an IOException both give
     * false.
     */
    public static boolean getPrinterQueryIsFree(OutputStream outputStream, InputStream inputStream) {
        byte[] senData = new byte[30];
        try {
            if (false) {
                throw (IOException) null;
            }
            senData = repeatRequestAndTimeoutProcessing(outputStream, inputStream, senData, ProtocolConstants.QUERY_BUSY);
        } catch (IOException e) {
            return false;
        }
        return DataCheck.isContainData(senData, ProtocolConstants.PRINTER_FREE);
    }

    /**
     * The 80-byte buffer matters for the frame-assembling matcher: it stops scanning when a frame
     * would run past the buffer, so a longer reply needs room for the whole frame.
     */
    public static byte[] printerRFIDInfoGetterInstructionSend(
            OutputStream outputStream, InputStream inputStream, Callback callback, boolean isUseElectricityFilter) {
        byte[] senData = new byte[80];
        try {
            senData = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, senData, ProtocolConstants.GET_RFID_INFO, ProtocolConstants.RFID_INFO_RESPONSE, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return senData;
    }

    /**
     * Second RFID request, using the same 80-byte frame-assembling flow as the first.
     */
    public static byte[] printerRFID2InfoGetterInstructionSend(
            OutputStream outputStream, InputStream inputStream, Callback callback, boolean isUseElectricityFilter) {
        byte[] senData = new byte[80];
        try {
            senData = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, senData, ProtocolConstants.GET_RFID2_INFO, ProtocolConstants.RFID2_INFO_RESPONSE, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return senData;
    }

    /**
     * Uses the frame-assembling matcher with a 20-byte buffer; on IOException that same buffer is
     * returned, possibly partly filled.
     */
    public static byte[] getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isUseElectricityFilter) {
        byte[] response = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, response, ProtocolConstants.GET_RFID_SUCCESS_TIMES, ProtocolConstants.RFID_SUCCESS_TIMES_RESPONSE, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Returns one of three things: the joined history pages, a processing or busy reply as it
     * came, or an empty array when the printer stops answering or an IOException occurs.
     */
    public static byte[] printerPrintingHistorySend(
            final OutputStream outputStream, final InputStream inputStream, Callback callback, boolean isUseElectricityFilter) {
        byte[] historyDataList = new byte[0];
        try {
            historyDataList = repeatRequestAndTimeoutProcessingHistory(outputStream, inputStream, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return historyDataList;
    }

    /**
     * Info type 13 through the header-at-index matcher; raw reply bytes returned.
     */
    public static byte[] getPrinterBluetoothAddress(
            OutputStream outputStream, InputStream inputStream, byte[] response, int startFlagIndex, Callback callback, boolean isUseElectricityFilter) {
        byte[] senData = new byte[20];
        try {
            senData = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, senData, DataGenerator.generateGetPrinterInfoType(13), response, startFlagIndex, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return senData;
    }

    /**
     * Info type 14 through the header-at-index matcher; raw reply bytes returned.
     */
    public static byte[] getPrinterPrintMode(
            OutputStream outputStream, InputStream inputStream, byte[] response, int startFlagIndex, Callback callback, boolean isUseElectricityFilter) {
        byte[] senData = new byte[20];
        try {
            senData = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, senData, DataGenerator.generateGetPrinterInfoType(14), response, startFlagIndex, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return senData;
    }

    /**
     * 80-byte buffer so the frame-assembling matcher has room for a longer information reply
     * within one frame.
     */
    public static byte[] getPrinterInformation(
            OutputStream outputStream, InputStream inputStream, Callback callback, boolean isUseElectricityFilter) {
        byte[] data = new byte[80];
        try {
            data = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, data, ProtocolConstants.GET_PRINTER_INFORMATION, ProtocolConstants.PRINTER_INFORMATION_RESPONSE, callback, isUseElectricityFilter);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Sends CANCEL_PRINT with no callback. Returns 0 on CANCEL_PRINT_SUCCESS and -3 if processing,
     * and throws PrinterException for a decoded fault (1536 becomes 1542). When every attempt
     * fails it returns 5641, because appendErrorState rewrites the 5632 fallback for this request.
     * -1 is returned for an IOException.
     */
    public static int cancelPrintInstructionSend(OutputStream outputStream,
                                                 InputStream inputStream) {
        int result = 0;
        byte[] data = new byte[30];
        try {
            if (false) {
                throw (IOException) null;
            }
            result = repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, outputStream, inputStream, null, data, ProtocolConstants.CANCEL_PRINT, ProtocolConstants.CANCEL_PRINT_SUCCESS, ProtocolConstants.CANCEL_PRINT_REFUSE);
        } catch (IOException e) {
            result = -1;
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Same request, expected patterns and return codes as cancelPrintInstructionSend.
     */
    public static int cancelPrintInstructionSendAndExceptionProcessing(OutputStream outputStream,
                                                                       InputStream inputStream) {
        int result = 0;
        byte[] data = new byte[30];
        try {
            if (false) {
                throw (IOException) null;
            }
            result = repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, outputStream, inputStream, null, data, ProtocolConstants.CANCEL_PRINT, ProtocolConstants.CANCEL_PRINT_SUCCESS, ProtocolConstants.CANCEL_PRINT_REFUSE);
        } catch (IOException e) {
            result = -1;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns 0 or throws. sendPrintStart throws for faults, for busy and for no reply, and an
     * IOException here becomes PrinterException(5888).
     */
    public static int printStartInstructionSend(OutputStream outputStream,
                                                InputStream inputStream) {
        int result = 0;
        byte[] buffer = new byte[30];
        try {
            if (false) {
                throw (IOException) null;
            }
            result = sendPrintStart(outputStream, inputStream, buffer, ProtocolConstants.PRINT_START, ProtocolConstants.PRINT_START_SUCCESS, ProtocolConstants.PRINT_START_REFUSE);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5888);
        }
        return result;
    }

    /**
     * @param outputStream
     * @param inputStream
     * @param pageDpi      V3
     */
    public static int printStartInstructionSendV3(OutputStream outputStream,
                                                  InputStream inputStream,
                                                  int pageDpi) {
        // Held for the whole start exchange, like the other users of sendDataLock.
        synchronized (sendDataLock) {
            int result = 0;
            byte[] buffer = new byte[30];
            try {
                if (false) {
                    throw (IOException) null;
                }
                // pageDpi is split big-endian. For example, 300 gives 0x01 and 0x2C, with check
                // 0x01 ^ 0x03 ^ 0x2C = 0x2E, where 0x03 = command 0x01 ^ length 0x02. Values
                // outside 0..65535 do not fit the two bytes.
                byte higher = (byte) (pageDpi / 256);
                byte lower = (byte) (pageDpi % 256);
                byte check = (byte) (higher ^ 0x03 ^ lower);
                result = sendPrintStart(outputStream, inputStream, buffer,
                        new byte[]{0x55, 0x55, 0x01, 0x02, higher, lower, check, (byte) 0xAA, (byte) 0xAA}, ProtocolConstants.PRINT_START_SUCCESS, ProtocolConstants.PRINT_START_REFUSE);
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5888);
            }
            return result;
        }
    }

    /**
     * Sends PAGE_START with sRepeatRequestCounts attempts. Returns 0 or -3, throws
     * PrinterException for a fault (1536 becomes 1543), returns 5637 when no attempt succeeds, and
     * 5632 for an IOException.
     */
    public static int printPageStartInstructionSend(OutputStream outputStream,
                                                    InputStream inputStream, PrintCallback callback) {
        byte[] buffer = new byte[30];
        int result = 0;
        try {
            if (false) {
                throw (IOException) null;
            }
            result = repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, outputStream, inputStream, callback, buffer, ProtocolConstants.PAGE_START, ProtocolConstants.PAGE_START_SUCCESS, ProtocolConstants.PAGE_START_REFUSE);
        } catch (IOException e) {
            return 5632;
        }
        return result;
    }

    /**
     * Same as the overload above, except that outTime is passed to the loop as its attempt count,
     * not as a duration.
     */
    public static int printPageStartInstructionSend(OutputStream outputStream,
                                                    InputStream inputStream, int outTime, PrintCallback callback) {
        byte[] buffer = new byte[30];
        int result = 0;
        try {
            if (false) {
                throw (IOException) null;
            }
            result = repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(outTime, outputStream, inputStream, callback, buffer, ProtocolConstants.PAGE_START, ProtocolConstants.PAGE_START_SUCCESS, ProtocolConstants.PAGE_START_REFUSE);
        } catch (IOException e) {
            return 5632;
        }
        return result;
    }

    /**
     * Like printPageStartInstructionSend, but it catches the PrinterException. Fault code 2048 is
     * returned as the result; any other fault code collapses to 5632, as does an IOException.
     */
    public static int printPageStartInstructionSendDivideError(
            OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        int mResult = 0;
        byte[] data = new byte[30];
        try {
            if (false) {
                throw (IOException) null;
            }
            mResult = repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, outputStream, inputStream, callback, data, ProtocolConstants.PAGE_START, ProtocolConstants.PAGE_START_SUCCESS, ProtocolConstants.PAGE_START_REFUSE);
        } catch (JCPrinter.PrinterException exception) {
            mResult = exception.errorCode;
            if (mResult != 2048) {
                return 5632;
            }
        } catch (IOException e) {
            mResult = 5632;
        }
        return mResult;
    }

    /**
     * Page number frame with command 0x05 and four payload bytes; each count is written
     * big-endian.
     */
    public static int printPageNumberInstructionSend(int currentPage, int allPageCounts,
                                                     OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        int result = 0;
        byte[] data = new byte[30];
        try {
            if (false) {
                throw (IOException) null;
            }
            // currentPage 3 of 10 gives payload 00 03 00 0A and check 0x01 ^ 0x03 ^ 0x0A = 0x08,
            // where 0x01 = 0x05 ^ 0x04. Counts above 65535 lose their high bits.
            byte currentHight = (byte) (currentPage / 256);
            byte currentLow = (byte) (currentPage % 256);
            byte allHight = (byte) (allPageCounts / 256);
            byte allLow = (byte) (allPageCounts % 256);
            byte check = (byte) (currentHight ^ 0x01 ^ currentLow ^ allHight ^ allLow);
            byte[] mByteMessageStart = {0x55, 0x55, 0x05, 0x04,
                    currentHight, currentLow, allHight, allLow,
                    check, (byte) 0xAA, (byte) 0xAA};
            // This matcher returns 5632 rather than throwing when no attempt succeeds, so result
            // is -1 only for an IOException.
            result = repeatRequestAndTimeoutProcessing(outputStream, inputStream, callback, data, mByteMessageStart, ProtocolConstants.PAGE_NUMBER_SUCCESS);
        } catch (IOException e) {
            result = -1;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Height-only size frame: command 0x13 with length 2, expecting PAGE_SIZE_SUCCESS.
     */
    public static int printPageHeightInstructionSend(int labelHeight,
                                                     OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        int result = 0;
        byte[] buffer = new byte[30];
        try {
            if (false) {
                throw (IOException) null;
            }
            // 600 splits into 0x02 and 0x58, giving check 0x11 ^ 0x02 ^ 0x58 = 0x4B, with 0x11 =
            // 0x13 ^ 0x02.
            byte mHeightHigher = (byte) (labelHeight / 256);
            byte mHeightLower = (byte) (labelHeight % 256);
            result = repeatRequestAndTimeoutProcessing(outputStream, inputStream, callback, buffer, new byte[]{0x55, 0x55, 0x13, 0x02, mHeightHigher, mHeightLower, (byte) (0x11 ^ mHeightHigher ^ mHeightLower), (byte) 0xAA, (byte) 0xAA}, ProtocolConstants.PAGE_SIZE_SUCCESS);
        } catch (IOException e) {
            result = 5632;
        }
        return result;
    }

    /**
     * Same command 0x13 with a four-byte payload, width then height, each big-endian; seed 0x17 =
     * 0x13 ^ 0x04. Neighbouring methods send 0x13 with lengths 2, 6 and 8.
     */
    public static int sendPageSize(int labelWidth, int labelHeight,
                                   OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        int result = 0;
        byte[] buffer = new byte[30];
        try {
            if (false) {
                throw (IOException) null;
            }
            byte mWidthHigher = (byte) (labelWidth / 256);
            byte mWidthLower = (byte) (labelWidth % 256);
            byte mHeightHigher = (byte) (labelHeight / 256);
            byte mHeightLower = (byte) (labelHeight % 256);
            result = repeatRequestAndTimeoutProcessing(outputStream, inputStream, callback, buffer, new byte[]{0x55, 0x55, 0x13, 0x04, mWidthHigher, mWidthLower, mHeightHigher, mHeightLower, (byte) (0x17 ^ mWidthHigher ^ mWidthLower ^ mHeightHigher ^ mHeightLower), (byte) 0xAA, (byte) 0xAA}, ProtocolConstants.PAGE_SIZE_SUCCESS);
        } catch (IOException e) {
            result = 5632;
        }
        return result;
    }

    /**
     * Six-byte payload: page width, page height, label width. Seed 0x15 = 0x13 ^ 0x06. Unlike the
     * other sendPageSize overloads, this one expects PAGE_SIZE_EXTENDED_SUCCESS.
     */
    public static int sendPageSize(int pageWidth, int pageHeight, int labelWidth,
                                   OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        int result = 0;
        byte[] buffer = new byte[30];
        try {
            if (false) {
                throw (IOException) null;
            }
            byte mPageWidthHigher = (byte) (pageWidth / 256);
            byte mPageWidthLower = (byte) (pageWidth % 256);
            byte mPageHeightHigher = (byte) (pageHeight / 256);
            byte mPageHeightLower = (byte) (pageHeight % 256);
            byte mLabelWidthHigher = (byte) (labelWidth / 256);
            byte mLabelWidthLower = (byte) (labelWidth % 256);
            result = repeatRequestAndTimeoutProcessing(outputStream, inputStream, callback,
                    buffer, new byte[]{0x55, 0x55, 0x13, 0x06, mPageWidthHigher,
                            mPageWidthLower, mPageHeightHigher, mPageHeightLower,
                            mLabelWidthHigher, mLabelWidthLower,
                            (byte) (0x15 ^ mPageWidthHigher ^ mPageWidthLower ^ mPageHeightHigher ^
                                    mPageHeightLower ^ mLabelWidthHigher ^ mLabelWidthLower),
                            (byte) 0xAA, (byte) 0xAA}, ProtocolConstants.PAGE_SIZE_EXTENDED_SUCCESS);
        } catch (IOException e) {
            result = 5632;
        }
        return result;
    }

    /**
     * Pause sends payload 1 and resume payload 2, with check 0xA7 ^ data (0xA7 = 0xA6 ^ 0x01), so
     * pause gives 0xA6 and resume 0xA5. There is no catch here: the matcher rethrows IOException
     * unchecked, so it leaves this method, as does any PrinterException.
     */
    public static int sendPauseOrResume(boolean isPause, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        int result = 0;
        byte[] buffer = new byte[30];
        int data = isPause ? 1 : 2;
        synchronized (sendDataLock) {
            result = repeatRequestAndTimeoutProcessing(outputStream, inputStream, callback, buffer, new byte[]{0x55, 0x55, (byte) 0xA6, 0x01, (byte) data, (byte) (0xA7 ^ data), (byte) 0xAA, (byte) 0xAA}, ProtocolConstants.PAUSE_RESUME_SUCCESS);
        }
        return result;
    }

    /**
     * Eight-byte payload that adds the label offset; seed 0x1B = 0x13 ^ 0x08; expects
     * PAGE_SIZE_SUCCESS.
     */
    public static int sendPageSize(int pageWidth, int pageHeight, int labelWidth, int labelOffset,
                                   OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        int result = 0;
        byte[] buffer = new byte[30];
        try {
            if (false) {
                throw (IOException) null;
            }
            byte mPageWidthHigher = (byte) (pageWidth / 256);
            byte mPageWidthLower = (byte) (pageWidth % 256);
            byte mPageHeightHigher = (byte) (pageHeight / 256);
            byte mPageHeightLower = (byte) (pageHeight % 256);
            byte mLabelWidthHigher = (byte) (labelWidth / 256);
            byte mLabelWidthLower = (byte) (labelWidth % 256);
            byte mLabelOffsetHigher = (byte) (labelOffset / 256);
            byte mLabelOffsetLower = (byte) (labelOffset % 256);
            result = repeatRequestAndTimeoutProcessing(outputStream, inputStream, callback, buffer,
                    new byte[]{0x55, 0x55, 0x13, 0x08, mPageWidthHigher, mPageWidthLower,
                            mPageHeightHigher, mPageHeightLower, mLabelWidthHigher, mLabelWidthLower,
                            mLabelOffsetHigher, mLabelOffsetLower, (byte) (0x1B ^ mPageWidthHigher ^ mPageWidthLower ^
                            mPageHeightHigher ^ mPageHeightLower ^ mLabelWidthHigher ^ mLabelWidthLower ^ mLabelOffsetHigher ^ mLabelOffsetLower),
                            (byte) 0xAA, (byte) 0xAA}, ProtocolConstants.PAGE_SIZE_SUCCESS);
        } catch (IOException e) {
            result = 5632;
        }
        return result;
    }

    /**
     * Frame with command 0x07 and payload type, two scale bytes and density, checked against
     * PAGE_SIZE_SUCCESS; returns 5632 after an IOException.
     */
    public static int sendCompressMode(int commandType, String compressMode, int density,
                                       OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        int result = 0;
        byte[] buffer = new byte[11];
        try {
            if (false) {
                throw (IOException) null;
            }
            byte by[] = new byte[2];
            // compressMode is a decimal string, scaled by 100 and rounded to the nearest whole, then
            // split into two bytes: "1.5" gives 150, sent as 1 and 50. A non-numeric string throws
            // NumberFormatException, which is not caught here. The check folds 0x07 ^ 0x04 = 0x03
            // with the four payload bytes.
            int temp = (int) Math.round(Double.parseDouble(compressMode) * 100);
            by[0] = (byte) (temp / 100);
            by[1] = (byte) (temp % 100);
            // commandType and density keep only their low eight bits, in the frame and in the
            // check alike.
            byte type = (byte) commandType;
            byte densityByte = (byte) density;
            result = repeatRequestAndTimeoutProcessing(outputStream, inputStream, callback, buffer, new byte[]{0x55, 0x55, 0x07, 0x04, type,
                    by[0], by[1], densityByte, (byte) (type ^ 0x03 ^ by[0] ^ by[1] ^ densityByte), (byte) 0xAA, (byte) 0xAA}, ProtocolConstants.PAGE_SIZE_SUCCESS);
        } catch (IOException e) {
            result = 5632;
        }
        return result;
    }

    /**
     * Top margin frame with command 0x1E and seed 0x1C = 0x1E ^ 0x02; mTop 10 gives payload 00 0A
     * and check 0x16.
     */
    public static int printMarginTopInstructionSend(int mTop, OutputStream outputStream,
                                                    InputStream inputStream, PrintCallback callback) {
        int result = 0;
        byte buffer[] = new byte[30];
        try {
            if (false) {
                throw (IOException) null;
            }
            byte mHigher = (byte) (mTop / 256);
            byte mLower = (byte) (mTop % 256);
            byte[] mByteMessageMarginStart = {0x55, 0x55, 0x1e, 0x02, mHigher, mLower, (byte) (0x1c ^ mHigher ^ mLower), (byte) 0xAA, (byte) 0xAA};
            result = repeatRequestAndTimeoutProcessing(outputStream, inputStream, callback, buffer, mByteMessageMarginStart, ProtocolConstants.MARGIN_TOP_SUCCESS);
        } catch (IOException e) {
            result = -1;
            e.printStackTrace();
        }
        return result;


    }

    /**
     * The quantity frame comes from DataGenerator.generateSendPrintQuantity, and the reply must
     * contain PRINT_QUANTITY_SUCCESS. Returns 5632 when no attempt succeeds and -1 only for an
     * IOException.
     */
    public static int printTimesInstructionSend(int times,
                                                OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        int result = 0;
        byte[] buffer = new byte[30];
        try {
            if (false) {
                throw (IOException) null;
            }
            byte[] printTimes = DataGenerator.generateSendPrintQuantity(times);
            result = repeatRequestAndTimeoutProcessing(outputStream, inputStream, callback, buffer, printTimes, ProtocolConstants.PRINT_QUANTITY_SUCCESS);
        } catch (IOException e) {
            result = -1;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The caller chooses the attempt count. Returns 0 or -3, throws PrinterException (1536 becomes
     * 1544), returns 5638 when every attempt fails and -1 for an IOException.
     */
    public static int printPageEndInstructionSend(int repeatTimes, OutputStream outputStream,
                                                  InputStream inputStream, PrintCallback callback) {
        int result = 0;
        byte[] buffer = new byte[30];
        try {
            if (false) {
                throw (IOException) null;
            }
            result = repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(repeatTimes, outputStream, inputStream, callback, buffer, ProtocolConstants.PAGE_END, ProtocolConstants.PAGE_END_SUCCESS, ProtocolConstants.PAGE_END_REFUSE);
        } catch (IOException e) {
            result = -1;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Print end under sendDataLock. Returns 0 or -3, throws PrinterException (1536 becomes 1545),
     * returns 5640 when every attempt fails, and 5632 after an IOException, which is also logged.
     */
    public static int printEndInstructionSend(int repeatTimes, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        byte[] buffer = new byte[30];
        int result = 0;
        try {
            if (false) {
                throw (IOException) null;
            }
            synchronized (sendDataLock) {
                // First drains up to 100 waiting bytes into a buffer that is then dropped. This
                // keeps an old reply already in the stream from being matched by the loop's
                // pre-send check.
                final byte[] discardData = new byte[100];
                clearStream(inputStream, discardData);
                result = repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(repeatTimes, outputStream, inputStream, callback, buffer, ProtocolConstants.PRINT_END, ProtocolConstants.PRINT_END_SUCCESS, ProtocolConstants.PRINT_END_REFUSE);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = 5632;
            PrintLog.log(TAG, "printEndInstructionSend", "IOException:" + e.getMessage() + "返回通讯异常");
        }
        return result;
    }

    /**
     * Sends PRINT_END and returns the first non-empty reply if it matches PRINT_END_PAGE_NUMBER,
     * processing, busy or the page-number response. Otherwise it returns a zeroed buffer, and null
     * if an IOException escapes.
     */
    public static byte[] printEndInstructionSendWaitPageNumber(OutputStream outputStream, InputStream inputStream) {
        byte buffer[] = new byte[30];
        byte[] returnBytes = null;
        try {
            if (false) {
                throw (IOException) null;
            }
            returnBytes = repeatRequestAndCheck(outputStream, inputStream, buffer, ProtocolConstants.PRINT_END, ProtocolConstants.PRINT_END_PAGE_NUMBER);
        } catch (IOException e) {
            e.printStackTrace();
            PrintLog.log(TAG, "printEndInstructionSendWaitPageNumber", "IOException:" + e.getMessage());
        }
        return returnBytes;
    }

    /**
     * Same as the print-end variant, but with CANCEL_PRINT as the request and
     * CANCEL_PRINT_PAGE_NUMBER as the expected pattern.
     */
    public static byte[] printCancelInstructionSendWaitPageNumber(OutputStream outputStream, InputStream inputStream) {
        byte buffer[] = new byte[30];
        byte[] returnBytes = null;
        try {
            if (false) {
                throw (IOException) null;
            }
            returnBytes = repeatRequestAndCheck(outputStream, inputStream, buffer, ProtocolConstants.CANCEL_PRINT, ProtocolConstants.CANCEL_PRINT_PAGE_NUMBER);
        } catch (IOException e) {
            PrintLog.log(TAG, "printCancelInstructionSendWaitPageNumber", "IOException:" + e.getMessage());
            e.printStackTrace();
        }
        return returnBytes;
    }

    /**
     * Plain request/response: each attempt clears, writes and waits, and the first reply is read
     * into readData and returned unchecked. If every attempt fails, readData is returned as the
     * last clearStream left it. That is zeroed unless stale input held something that looked like
     * a complete frame.
     */
    public static byte[] repeatRequestAndTimeoutProcessing(OutputStream outputStream,
                                                           InputStream inputStream, byte[] readData,
                                                           byte[] request) {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, readData);
            writeData(outputStream, request);
            if (waitResponse(inputStream)) {
                resetBytes(readData);
                readData(inputStream, readData);
                return readData;
            }
        }
        return readData;
    }


    /**
     * Static synchronized, so it locks the DataSend class object and a read cannot overlap another
     * read or a write. It returns 0 at once when nothing is buffered; otherwise it returns the
     * count from one read call, which may be less than readData.length. The whole buffer is
     * logged, including older trailing bytes.
     */
    static public synchronized int readData(InputStream inputStream, byte[] readData) {
        try
        {
            if ( inputStream.available() <= 0 )
            {
                return 0;
            }
            int result = inputStream.read( readData );
            PrintLog.log( DataSend.class.getSimpleName(), "readData", String.format( "SDK测试-receive data %s", ByteUtil.toHexLog( readData ) ));
            return result;
        }
        catch ( IOException e )
        {
            throw sneakyThrow(e);
        }
    }

    static public synchronized void writeData( OutputStream outputStream, byte[] request )
    {
        try {
            outputStream.write(request);
        }catch (IOException e)
        {
            PrintLog.log( DataSend.class.getSimpleName(), "writeData", String.format( "SDK测试-send data %s", ByteUtil.toHexLog( request ))+
                    "    Exception:"+e.getMessage());
            // The IOException rethrown here is a new one without the original cause or message;
            // the message appears only in the log line above.
            throw sneakyThrow(new IOException());
        }
        PrintLog.log( DataSend.class.getSimpleName(), "writeData", String.format( "SDK测试数据-send data %s", ByteUtil.toHexLog( request ) ));
    }

    /**
     * Single attempt under sendDataLock: write once, wait up to about 500 ms, then return the
     * reply or a zeroed buffer.
     */
    public static byte[] repeatRequestAndTimeoutProcessingForHeart(OutputStream outputStream,
                                                                   InputStream inputStream, byte[] readData,
                                                                   byte[] request) {
        synchronized (sendDataLock) {
            for (int i = 0; i < 1; i++) {
                clearStream(inputStream, readData);
                writeData(outputStream, request);
                if (waitResponse(inputStream)) {
                    readData(inputStream, readData);
                    break;
                }
                resetBytes(readData);
            }
            return readData;
        }
    }

    /**
     * labelHeight goes into command 0x17 as two big-endian bytes with seed 0x15 = 0x17 ^ 0x02. It
     * is sent through sendCommand, whose -3 means something different from the other matchers.
     */
    public static int printPageWidthInstructionSend(int labelHeight,
                                                    OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        int result;
        byte buffer[] = new byte[30];
        try {
            byte labelHighest = (byte) (labelHeight / 256);
            byte labelLower = (byte) (labelHeight % 256);
            byte[] mByteMessageOffset = {0x55, 0x55, 0x17, 0x02, labelHighest, labelLower, (byte) (0x15 ^ labelHighest ^ labelLower), (byte) 0xAA, (byte) 0xAA};
            result = sendCommand(outputStream, inputStream, callback, buffer, mByteMessageOffset, ProtocolConstants.PAGE_WIDTH_SUCCESS);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return result;
    }

    /**
     * Retry loop that writes with outputStream.write directly and waits with
     * waitInputStreamAvailable (500 ms, polled every 10 ms). A reply that decodes to a fault
     * throws PrinterException. Returns 0 when the reply after a send contains expectedResponse,
     * and -1 after all attempts.
     */
    public static int sendCommand(OutputStream outputStream,
                                  InputStream inputStream, PrintCallback callback, byte[] data, byte[] request, byte expectedResponse[]) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            if (inputStream.available() > 0) {
                inputStream.read(data);
                int result = DataProcess.parseException(data);
                if (result != 0) {
                    //处理故障问题
                    throw new JCPrinter.PrinterException(result);
                } else {
                    if (DataCheck.isContainData(data, expectedResponse)) {
                        // Here -3 means the expected reply was already in the stream before this
                        // attempt sent anything, not that the printer is processing.
                        return -3;
                    }
                }
            }
            clearStream(inputStream, data);
            outputStream.write(request);
            if (waitInputStreamAvailable(inputStream, 500, 10)) {
                inputStream.read(data);
                int result = DataProcess.parseException(data);
                if (result != 0) {
                    //处理故障问题
                    throw new JCPrinter.PrinterException(result);
                } else {
                    if (DataCheck.isContainData(data, expectedResponse)) {
                        return 0;
                    }
                }
                resetBytes(data);
            }
        }
        return -1;
    }


    /**
     * Connect matcher with a fixed check order. Any of three success patterns gives 0, then
     * errorCode (busy) gives -2, then the fail pattern gives -1, then CONNECT_SUCCESS_4 gives 0. A
     * reply containing both the fail pattern and CONNECT_SUCCESS_4 therefore counts as a failure.
     */
    public static int repeatRequestAndTimeoutWithRefuseProcessingForConnect(OutputStream outputStream,
                                                                            InputStream inputStream, byte[] readData,
                                                                            byte[] request, byte[] flag,
                                                                            byte[] result, byte[] errorCode, Callback callback, boolean isUseElectricityFilter) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, readData);
            writeData(outputStream, request);
            if (waitResponse(inputStream)) {
                // The array is sized to the bytes already available, so a reply still arriving may
                // be read only in part. The remainder stays in the stream for the next attempt's
                // clearStream.
                readData = new byte[inputStream.available()];
                readData(inputStream, readData);
                if (isUseElectricityFilter) {
                    DataProcess.electricityChangeProcess(readData, callback);
                }
                if (DataCheck.isContainData(readData, flag) || DataCheck.isContainData(readData, ProtocolConstants.CONNECT_SUCCESS_2) || DataCheck.isContainData(readData, ProtocolConstants.CONNECT_SUCCESS_3)) {
                    return 0;
                }
                if (DataCheck.isContainData(readData, errorCode)) {
                    return -2;
                }
                if (DataCheck.isContainData(readData, result)) {
                    return -1;
                }
                if (DataCheck.isContainData(readData, ProtocolConstants.CONNECT_SUCCESS_4)) {
                    return 0;
                }
                resetBytes(readData);
            }
        }
        return -1;
    }

    /**
     * Makes a fixed 15 attempts, whatever sRepeatRequestCounts is. A reply counts when the
     * caller's flag starts at startFlagIndex, or when it contains the processing or busy pattern;
     * those last two are returned raw, so the bytes must be checked for them. After 15 misses it
     * returns the last buffer used, which the misses cleared.
     */
    public static byte[] repeatRequestAndTimeoutOrOtherProcessing(OutputStream outputStream,
                                                                  InputStream inputStream, byte[] readData,
                                                                  byte[] request, byte[] flag, int startFlagIndex,
                                                                  Callback callback, boolean isUseElectricityFilter) throws IOException {
        for (int i = 0; i < 15; i++) {
            clearStream(inputStream, readData);
            writeData(outputStream, request);
            if (waitResponse(inputStream)) {
                readData = new byte[inputStream.available()];
                readData(inputStream, readData);
                if (isUseElectricityFilter) {
                    DataProcess.electricityChangeProcess(readData, callback);
                }
                if (DataCheck.isContainData(readData, flag, startFlagIndex) || DataCheck.isContainData(readData, ProtocolConstants.PRINTER_PROCESSING) || DataCheck.isContainData(readData, ProtocolConstants.PRINTER_BUSY)) {
                    return readData;
                }
                resetBytes(readData);
            }
        }
        return readData;
    }

    /**
     * Generic setter matcher. Checks run in order: flag gives 0, errorCode gives -1,
     * PRINTER_PROCESSING gives -3, PRINTER_BUSY gives -2, anything else is retried. After all
     * attempts it returns -1, the same value as a refusal, and it declares IOException for callers
     * to catch.
     */
    public static int repeatRequestAndTimeoutWithRefuseProcessing(OutputStream outputStream,
                                                                  InputStream inputStream, byte[] readData,
                                                                  byte[] request, byte[] flag,
                                                                  byte[] errorCode, Callback callback, boolean isUseElectricityFilter) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, readData);
            writeData(outputStream, request);
            LogFileUtils.d(TAG, "SDK-功能测试-发送打印机指令：" + ByteUtil.toHexLog(request));
            if (waitResponse(inputStream)) {
                readData = new byte[inputStream.available()];
                readData(inputStream, readData);
                if (isUseElectricityFilter) {
                    DataProcess.electricityChangeProcess(readData, callback);
                }
                if (DataCheck.isContainData(readData, flag)) {
                    return 0;
                }
                if (DataCheck.isContainData(readData, errorCode)) {
                    return -1;
                }
                if (DataCheck.isContainData(readData, ProtocolConstants.PRINTER_PROCESSING)) {
                    return -3;
                }
                if (DataCheck.isContainData(readData, ProtocolConstants.PRINTER_BUSY)) {
                    return -2;
                }
                resetBytes(readData);
            }
        }
        return -1;
    }

    /**
     * Same checks and order as repeatRequestAndTimeoutWithRefuseProcessing. A run with no matching
     * reply returns -4, and an IOException is rethrown unchecked instead of being declared.
     */
    public static int printRepeatRequestAndTimeoutWithRefuseProcessing(OutputStream outputStream,
                                                                       InputStream inputStream, byte[] readData,
                                                                       byte[] request, byte[] flag,
                                                                       byte[] errorCode, Callback callback, boolean isUseElectricityFilter) {
        try {
            for (int i = 0; i < sRepeatRequestCounts; i++) {
                clearStream(inputStream, readData);
                writeData(outputStream, request);
                LogFileUtils.d(TAG, "SDK-功能测试-发送打印机指令：" + ByteUtil.toHexLog(request));
                if (waitResponse(inputStream)) {
                    readData = new byte[inputStream.available()];
                    readData(inputStream, readData);
                    if (isUseElectricityFilter) {
                        DataProcess.electricityChangeProcess(readData, callback);
                    }
                    if (DataCheck.isContainData(readData, flag)) {
                        return 0;
                    }
                    if (DataCheck.isContainData(readData, errorCode)) {
                        return -1;
                    }
                    if (DataCheck.isContainData(readData, ProtocolConstants.PRINTER_PROCESSING)) {
                        return -3;
                    }
                    if (DataCheck.isContainData(readData, ProtocolConstants.PRINTER_BUSY)) {
                        return -2;
                    }
                    resetBytes(readData);
                }
            }
            return -4;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static boolean repeatRequestAndTimeoutWithRefuseProcessingToWifi(OutputStream outputStream,
                                                                            InputStream inputStream, boolean isWaitWifiConfig, byte[] readData,
                                                                            byte[] request, byte[] success,
                                                                            Callback callback, boolean isUseElectricityFilter) {
        try {
            int index = sRepeatRequestCounts;
            if (isWaitWifiConfig) {
                index = 30;
            }
            for (int i = 0; i < index; i++) {
                clearStream(inputStream, readData);
                writeData(outputStream, request);
                LogFileUtils.d(TAG, "SDK-功能测试-查询打印机是否配网：" + ByteUtil.toHexLog(request));
                if (waitResponse(inputStream)) {
                    readData = new byte[inputStream.available()];
                    readData(inputStream, readData);
                    LogFileUtils.d(TAG, "SDK-功能测试-接受打印机配网状态：" + ByteUtil.toHexLog(readData));
                    if (isUseElectricityFilter) {
                        DataProcess.electricityChangeProcess(readData, callback);
                    }
                    boolean isSuccess = DataCheck.isContainVariableData(readData, success);
                    LogFileUtils.d(TAG, "SDK-功能测试-校验数据是否通过：" + isSuccess);
                    if (isSuccess) {
                        // A null from parseContainHeadData falls through to resetBytes and the
                        // next attempt with no sleep.
                        byte[] ipData = DataCheck.parseContainHeadData(readData, success);
                        if (ipData != null) {
                            String ip = new String(ipData);
                            LogFileUtils.d(TAG, "SDK-功能测试-获取的ip地址:" + ip);
                            if (!ip.equals("0.0.0.0") && !TextUtils.isEmpty(ip) && ipData[0] != 0) {
                                return true;
                            }
                            LogFileUtils.d(TAG, "SDK-功能测试-是否配网状态:" + isWaitWifiConfig);
                            if (!isWaitWifiConfig) {
                                return false;
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    resetBytes(readData);
                }
            }
            return false;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Same as the refuse matcher but with no PRINTER_BUSY branch: a busy reply counts as no match
     * and is retried. After all attempts the result is -1.
     */
    public static int repeatRequestAndTimeoutProcessing(OutputStream outputStream,
                                                        InputStream inputStream, byte[] readData,
                                                        byte[] request, byte[] flag,
                                                        byte[] errorCode, Callback callback, boolean isUseElectricityFilter) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, readData);
            writeData(outputStream, request);
            if (waitResponse(inputStream)) {
                readData = new byte[inputStream.available()];
                readData(inputStream, readData);
                if (isUseElectricityFilter) {
                    DataProcess.electricityChangeProcess(readData, callback);
                }
                if (DataCheck.isContainData(readData, flag)) {
                    return 0;
                }
                if (DataCheck.isContainData(readData, errorCode)) {
                    return -1;
                }
                if (DataCheck.isContainData(readData, ProtocolConstants.PRINTER_PROCESSING)) {
                    return -3;
                }
                resetBytes(readData);
            }
        }
        return -1;
    }

    /**
     * Print-flow matcher. Before each send it handles any waiting reply: a decoded fault throws
     * PrinterException, processing gives -3 and the expected pattern gives 0. So an answer still
     * arriving from an earlier attempt can satisfy the call. Replies read after a send are checked
     * for faults only when callback is non-null. After all attempts it returns 5632; an
     * IOException is rethrown unchecked.
     */
    public static int repeatRequestAndTimeoutProcessing(OutputStream outputStream,
                                                        InputStream inputStream, PrintCallback callback, byte[] data, byte[] request, byte expectedResult[]) {

        try {
            for (int i = 0; i < sRepeatRequestCounts; i++) {
                if (inputStream.available() > 0) {
                    readData(inputStream, data);
                    int result = DataProcess.parseException(data);
                    if (result != 0) {
                        //处理故障问题
                        throw new JCPrinter.PrinterException(result);
                    } else {
                        if (DataCheck.isContainVariableData(data, ProtocolConstants.PRINTER_PROCESSING)) {
                            return -3;
                        } else if (DataCheck.isContainData(data, expectedResult)) {
                            return 0;
                        }
                    }
                }
                clearStream(inputStream, data);
                writeData(outputStream, request);
                if (waitResponse(inputStream)) {
                    readData(inputStream, data);
                    if (callback != null) {
                        int result = DataProcess.parseException(data);
                        if (result != 0) {
                            //处理故障问题
                            throw new JCPrinter.PrinterException(result);
                        } else {
                            if (DataCheck.isContainVariableData(data, ProtocolConstants.PRINTER_PROCESSING)) {
                                //忙碌中
                                return -3;
                            }
                        }

                    }

                    if (DataCheck.isContainData(data, expectedResult)) {
                        return 0;
                    }
                    resetBytes(data);
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }

        return 5632;
    }

    /**
     * Print start matcher that returns only 0 and otherwise throws PrinterException. The code
     * thrown is the decoded fault; or 2306 as soon as a reply contains PRINTER_BUSY; or 5635 when
     * no attempt read any byte; or 2306 when bytes arrived but none matched.
     */
    private static int sendPrintStart(OutputStream outputStream, InputStream inputStream, byte[] data, byte[] request, byte[] expectedResult, byte[] refuseResult) {
        int maxCount = 0;
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, data);
            writeData(outputStream, request);
            if (waitResponse(inputStream)) {
                int readNumber = readData(inputStream, data);
                // maxCount records the largest read, so the end of the loop can tell a silent
                // printer (5635) from one that answered something else (2306).
                maxCount = Math.max(maxCount, readNumber);
                int flags = DataProcess.parseException(data);
                if (flags != 0) {
                    //处理故障问题
                    throw new JCPrinter.PrinterException(flags);
                } else {
                    if (DataCheck.isContainData(data, expectedResult)) {
                        return 0;
                    }
                    if (DataCheck.isContainData(data, ProtocolConstants.PRINTER_BUSY)) {
                        throw new JCPrinter.PrinterException(2306);
                    }
                }
            }
        }
        if (maxCount == 0) {
            throw new JCPrinter.PrinterException(5635);
        }
        PrintLog.log(TAG, "sendPrintStart", "发送总开始读取到数据-进入忙碌-读取到的数据：" + ByteUtil.toHexLog(data));
        throw new JCPrinter.PrinterException(2306);
    }

    /**
     * Main print-flow matcher. Each attempt first handles a waiting reply (a fault throws,
     * processing gives -3, expected gives 0), then clears, writes and waits. A reply after the
     * send is checked for a fault, for processing and for the expected pattern. A refusal uses up
     * the attempt plus a 500 ms pause. Fault codes and the final 5632 pass through
     * appendErrorState.
     */
    private static int repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(int repeatRequestCount, OutputStream outputStream,
                                                                               InputStream inputStream, PrintCallback callback, byte[] data, byte[] request, byte[] expectedResult, byte[] refuseResult) {
        try {
            for (int i = 0; i < repeatRequestCount; i++) {
                if (inputStream.available() > 0) {
                    readData(inputStream, data);
                    logReceiveData(data, request);
                    int result = DataProcess.parseException(data);
                    if (result != 0) {
                        result = appendErrorState(result, request);
                        //处理故障问题
                        throw new JCPrinter.PrinterException(result);
                    } else {
                        if (DataCheck.isContainVariableData(data, ProtocolConstants.PRINTER_PROCESSING)) {
                            return -3;
                        } else if (DataCheck.isContainData(data, expectedResult)) {
                            return 0;
                        }
                    }
                }
                clearStream(inputStream, data);
                writeData(outputStream, request);
                if (waitResponse(inputStream)) {
                    readData(inputStream, data);
                    logReceiveData(data, request);
                    int result = DataProcess.parseException(data);
                    if (result != 0) {
                        result = appendErrorState(result, request);
                        //处理故障问题
                        throw new JCPrinter.PrinterException(result);
                    } else {
                        if (DataCheck.isContainVariableData(data, ProtocolConstants.PRINTER_PROCESSING)) {
                            //忙碌中
                            return -3;
                        }
                    }
                    boolean isSuccess = DataCheck.isContainData(data, expectedResult);
                    PrintLog.debug(TAG, "repeatRequestAndTimeoutWithRefuseAndExceptionProcessing", "SDK-功能测试-比对数据：\n收到的数据：" + ByteUtil.toHexLog(data) + "\n比对数据：" + ByteUtil.toHexLog(expectedResult) + "\n是否通过：" + isSuccess);
                    if (isSuccess) {
                        return 0;
                    }
                    if (DataCheck.isContainData(data, refuseResult)) {
                        resetBytes(data);
                        SystemClock.sleep(500);
                        continue;
                    }
                    resetBytes(data);
                    // Gives a late expected reply about 500 ms more, in 50 polls of 10 ms; a reply
                    // that is neither expected nor a refusal does not end the attempt.
                    for (int j = 0; j < 50; j++) {
                        if (inputStream.available() > 0) {
                            readData(inputStream, data);
                            logReceiveData(data, request);
                            result = DataProcess.parseException(data);
                            if (result != 0) {
                                result = appendErrorState(result, request);
                                //处理故障问题
                                throw new JCPrinter.PrinterException(result);
                            } else {
                                if (DataCheck.isContainVariableData(data, ProtocolConstants.PRINTER_PROCESSING)) {
                                    return -3;
                                }
                            }
                            isSuccess = DataCheck.isContainData(data, expectedResult);
                            PrintLog.debug(TAG, "repeatRequestAndTimeoutWithRefuseAndExceptionProcessing", "SDK-功能测试-比对数据：\n收到的数据：" + ByteUtil.toHexLog(data) + "\n比对数据：" + ByteUtil.toHexLog(expectedResult) + "\n是否通过：" + isSuccess);
                            if (isSuccess) {
                                return 0;
                            }
                        } else {
                            SystemClock.sleep(10);
                        }
                    }
                }

            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        // For example, with PAGE_END as the request the 5632 fallback becomes 5638; with a request
        // that matches none of the four frames it stays 5632.
        return appendErrorState(5632, request);
    }

    /**
     * Returns packets parsed by the packet type's readFromInputStream. If bytes are already
     * waiting, they are parsed at once and nothing is sent. Otherwise each attempt clears up to
     * 128 bytes, writes and waits; an empty array means no attempt got a reply.
     */
    public static NiimbotSppPacket[] sendRequest(int repeatRequestCount, OutputStream outputStream, InputStream inputStream, byte[] request)
            throws IOException {
        new ArrayList<>();
        if (inputStream.available() > 0) {
            return NiimbotSppPacket.readFromInputStream(inputStream);
        }
        for (int i = 0; i < repeatRequestCount; i++) {
            clearStream(inputStream, new byte[128]);
            writeData(outputStream, request);
            if (waitResponse(inputStream) && inputStream.available() > 0) {
                return NiimbotSppPacket.readFromInputStream(inputStream);
            }
        }
        return new NiimbotSppPacket[0];
    }

    // Maps a generic error code to a command-specific one for the cancel, page start, page end and print end requests.
    private static int appendErrorState(int errorCode, byte[] request) {
        // Arrays.equals requires the request to be an exact copy of one of the four constant
        // frames. For example, 1536 with PAGE_START gives 1543, and codes other than 1536 and 5632
        // come back unchanged.
        if (errorCode == 1536) {
            if (Arrays.equals(request, ProtocolConstants.CANCEL_PRINT)) {
                return 1542;
            }
            if (Arrays.equals(request, ProtocolConstants.PAGE_START)) {
                return 1543;
            }
            if (Arrays.equals(request, ProtocolConstants.PAGE_END)) {
                return 1544;
            }
            if (Arrays.equals(request, ProtocolConstants.PRINT_END)) {
                return 1545;
            }
        }
        if (errorCode == 5632) {
            if (Arrays.equals(request, ProtocolConstants.CANCEL_PRINT)) {
                return 5641;
            }
            if (Arrays.equals(request, ProtocolConstants.PAGE_START)) {
                return 5637;
            }
            if (Arrays.equals(request, ProtocolConstants.PAGE_END)) {
                return 5638;
            }
            if (Arrays.equals(request, ProtocolConstants.PRINT_END)) {
                return 5640;
            }
        }
        return errorCode;
    }

    /**
     * Logs the reply only when the request contains the page end, print end or page start frame;
     * other requests log nothing here.
     */
    private static void logReceiveData(byte[] data, byte[] request) {
        if (DataCheck.isContainData(request, ProtocolConstants.PAGE_END)) {
            PrintLog.debug(TAG, "logReceiveData", "SDK-功能测试-清除缓存-页结束收到指令:" + ByteUtil.toHexLog(data));
        }
        if (DataCheck.isContainData(request, ProtocolConstants.PRINT_END)) {
            PrintLog.debug(TAG, "logReceiveData", "SDK-功能测试--清除缓存-总结束收到指令:" + ByteUtil.toHexLog(data));
        }
        if (DataCheck.isContainData(request, ProtocolConstants.PAGE_START)) {
            PrintLog.debug(TAG, "logReceiveData", "SDK-功能测试-清除缓存-页开始收到指令:" + ByteUtil.toHexLog(data));
        }
    }

    /**
     * Polls available() up to TIME_OUT times with a 10 ms sleep. It returns true as soon as one
     * byte is buffered and false after about 500 ms, and reads nothing itself.
     */
    public static boolean waitResponse(InputStream inputStream) {
        try {
            for (int i = 0; i < TIME_OUT; i++) {
                if (inputStream.available() > 0) {
                    return true;
                }
                SystemClock.sleep(10);
            }
            return false;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Unlike most matchers, this one does not clear input before writing; it pauses 10 ms, writes
     * and waits. The first non-empty read decides the outcome: a match on the expected,
     * processing, busy or page-number pattern returns the buffer. Every other outcome returns
     * readData zeroed, so a miss is an all-zero buffer.
     */
    public static byte[] repeatRequestAndCheck(OutputStream outputStream,
                                               InputStream inputStream, byte[] readData,
                                               byte[] request, byte[] isContainVariableData) {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            SystemClock.sleep(10);
            writeData(outputStream, request);
            boolean isWait = waitResponse(inputStream);
            if (isWait) {
                resetBytes(readData);
                int result = readData(inputStream, readData);
                if (result > 0) {
                    if (DataCheck.isContainVariableData(readData, isContainVariableData)) {
                        return readData;
                    }
                    if (DataCheck.isContainVariableData(readData, ProtocolConstants.PRINTER_PROCESSING)) {
                        return readData;
                    }
                    if (DataCheck.isContainVariableData(readData, ProtocolConstants.PRINTER_BUSY)) {
                        return readData;
                    }
                    if (DataCheck.isContainVariableData(readData, ProtocolConstants.PAGE_NUMBER_RESPONSE)) {
                        return readData;
                    }
                    // A non-empty reply that matches nothing ends the attempts at once instead of
                    // sending again.
                    break;
                }
            }
        }
        //刷新buff 不让上次的数据影响本次数据判断
        resetBytes(readData);
        return readData;
    }

    /**
     * Returns the first non-empty read with no content check; after all attempts it returns
     * readData zeroed.
     */
    public static byte[] repeatRequest(OutputStream outputStream,
                                       InputStream inputStream, byte[] readData,
                                       byte[] request) {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            SystemClock.sleep(10);
            writeData(outputStream, request);
            boolean isWait = waitResponse(inputStream);
            if (isWait) {
                resetBytes(readData);
                int result = readData(inputStream, readData);
                if (result > 0) {
                    return readData;
                }
            }
        }
        //刷新buff 不让上次的数据影响本次数据判断
        resetBytes(readData);
        return readData;
    }

    /**
     * Frame-assembling matcher. Each attempt zeroes readData, writes, then keeps appending reads
     * at readLength. It stops when the buffer holds a 0x55 0x55 header whose length byte puts 0xAA
     * 0xAA exactly at the frame's end, or after about 50 polls. Only a complete frame is matched
     * against the flag or the processing/busy pattern, anywhere in the buffer. It returns readData
     * itself: zeroed after a miss, or untouched if inputStream is null.
     */
    public static byte[] repeatRequestAndTimeoutOrOtherProcessing(OutputStream outputStream,
                                                                  InputStream inputStream, byte[] readData,
                                                                  byte[] request, byte[] flag,
                                                                  Callback callback, boolean isUseElectricityFilter)
            throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            resetBytes(readData);
            writeData(outputStream, request);
            boolean isWaitFlag = false;
            int readLength = 0, count = 0, length = readData.length;
            for (int j = 0; j < TIME_OUT; j++) {
                if (inputStream == null) {
                    return readData;
                }
                if (inputStream.available() > 0) {
                    // Appends after the bytes earlier reads stored; once readLength reaches the
                    // buffer length, the read asks for zero bytes.
                    readLength += inputStream.read(readData, readLength, length - readLength);
                    PrintLog.debug(TAG, "repeatRequestAndTimeoutOrOtherProcessing", "repeatRequestAndTimeoutOrOtherProcessing读结束：" + ByteUtil.toHexLog(readData));
                    // Scans every start position k, including zero bytes past readLength. count
                    // keeps the length from the most recent header seen and starts at 0.
                    for (int k = 0; k < length; k++) {
                        if (k + 4 <= length) {
                            // The length byte sits at k + 3, after the two header bytes and the
                            // command byte, and is converted by ByteUtil.byte2int.
                            if (readData[k] == (byte) 0x55 && readData[k + 1] == (byte) 0x55) {
                                //得到命令的有效数据长度
                                count = ByteUtil.byte2int(readData[k + 3]);
                            }
                            // The end marker should sit at k+count+5 and k+count+6, after the
                            // count payload bytes and the check byte. If the frame would run past
                            // the buffer, scanning stops and this read cannot complete it; for
                            // example, count 1 at k = 0 needs a buffer of at least 8 bytes.
                            if (k + 4 + count + 3 > length) {
                                break;
                            }
                            if (readData[k + 4 + count + 1] == (byte) 0xAA && readData[k + 4 + count + 2] == (byte) 0xAA) {
                                isWaitFlag = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (isWaitFlag) {
                        break;
                    }
                } else {
                    try {
                        // Sleeps TIME_OUT / 5 = 10 ms between empty polls, so the window is at
                        // most about 500 ms plus read time.
                        Thread.sleep(TIME_OUT / 5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (isWaitFlag) {
                if (isUseElectricityFilter) {
                    DataProcess.electricityChangeProcess(readData, callback);
                }
                if (DataCheck.isContainVariableData(readData, flag) || DataCheck.isContainVariableData(readData, ProtocolConstants.PRINTER_PROCESSING) || DataCheck.isContainVariableData(readData, ProtocolConstants.PRINTER_BUSY)) {
                    return readData;
                }
                resetBytes(readData);
            }
        }
        return readData;
    }


    /**
     * Reads history page by page with command 0x52, whose payload is the page number. A
     * HISTORY_NEXT reply is kept and the next page requested. A HISTORY_END reply is kept and all
     * kept replies are joined. A processing or busy reply is returned on its own at once. Two
     * replies containing ten zero bytes since the last HISTORY_NEXT end the loop with an empty
     * array. Any other reply is kept and the same page asked again.
     */
    public static byte[] repeatRequestAndTimeoutProcessingHistory(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isUseElectricityFilter) throws IOException {
        List<byte[]> dataList = new ArrayList<>();
        byte[] writePrinterDataBlueTooth = new byte[0];
        int page = 1;
        int countTime = 0;
        int allLength = 0;
        byte[] endData = new byte[10];
        while (countTime < 2) {

            // Check byte is 0x52 ^ 0x01 ^ page; page 2 gives 0x51. The page number is cast to a
            // single byte.
            byte[] data = new byte[]{0x55, 0x55, 0x52,0x01, (byte) page, (byte) (0x52^0x01^(byte) page), (byte) 0xAA, (byte) 0xAA};
            byte[] readData = repeatRequestAndTimeoutSingleStripProcessingHistory(outputStream,
                    inputStream, data, callback, isUseElectricityFilter);
            if(DataCheck.isContainData(readData, ProtocolConstants.PRINTER_PROCESSING))
            {
                return readData;
            }
            if(DataCheck.isContainData(readData, ProtocolConstants.PRINTER_BUSY))
            {
                return readData;
            }
            // allLength counts every reply received in this loop, kept or not, and later sizes the
            // joined array; kept replies are copied from index 0 in order.
            allLength += readData.length;
            if (DataCheck.isContainVariableData(readData, ProtocolConstants.HISTORY_NEXT)) {
                dataList.add(readData);
                page++;
                countTime = 0;
            } else if ((DataCheck.isContainData(readData, ProtocolConstants.HISTORY_END))) {
                dataList.add(readData);
                //组合发送的list数据
                writePrinterDataBlueTooth = new byte[allLength];
                int countLength = 0;
                for(int j = 0;j<dataList.size();j++)
                {
                    int length = dataList.get(j).length;
                    System.arraycopy(dataList.get(j),0,writePrinterDataBlueTooth,countLength,length);
                    countLength+=length;
                }
                break;
            } else if (DataCheck.isContainData(readData, endData)) {
                countTime += 1;
            } else {
                dataList.add(readData);
            }

        }
        return writePrinterDataBlueTooth;
    }

    /**
     * One history exchange: write with no clearing first, wait for the first byte, then let the
     * reply settle and read it in one go. Returns that reply, or a new 20-byte zero buffer when no
     * attempt got an answer.
     */
    private static byte[] repeatRequestAndTimeoutSingleStripProcessingHistory(OutputStream outputStream,
                                                                              InputStream inputStream, byte[] request, Callback callback, boolean isUseElectricityFilter) throws IOException {
        byte[] readData = new byte[20];
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            writeData(outputStream, request);
            if (waitResponse(inputStream)) {
                int nextLength = 0, count = 0;
                // wait until the number of available bytes stops changing
                do {
                    // Stops once available() has stayed the same for six checks in a row, 10 ms
                    // apart. For example, 8 bytes followed by six more readings of 8 means about
                    // 60 ms of quiet; a count that keeps changing keeps the loop going.
                    if (nextLength == inputStream.available()) {
                        count += 1;
                    } else {
                        count = 0;
                        nextLength = inputStream.available();
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (count <= 5);
                // Reads exactly the settled count; a single read call may return fewer bytes,
                // which leaves zeros at the end.
                readData = new byte[nextLength];
                inputStream.read(readData);
                PrintLog.debug(TAG, "repeatRequestAndTimeoutSingleStripProcessingHistory", "read:" + ByteUtil.toHexLog(request));
                if (isUseElectricityFilter) {
                    DataProcess.electricityChangeProcess(readData, callback);
                }
                return readData;
            }
        }
        return readData;
    }

    /**
     * Discards stale input before a request with one read of up to readData.length bytes. If that
     * read contains both 0x55 0x55 and 0xAA 0xAA, the bytes stay in readData and the method
     * returns; otherwise readData is zeroed. A null stream is ignored, and bytes beyond the buffer
     * length stay in the stream.
     */
    public static void clearStream(InputStream inputStream, byte[] readData) {
        try {
            int length = readData.length;
            if (inputStream == null) {
                return;
            }
            if (inputStream.available() > 0) {
                readData(inputStream, readData);
                if (DataCheck.isContainData(readData, new byte[]{0x55, 0x55}) && DataCheck.isContainData(readData, new byte[]{(byte) 0xAA, (byte) 0xAA})) {
                    return;
                }
                resetBytes(readData);
            } else {
                resetBytes(readData);
            }

        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Zeroes the array in place; callers depend on this because they keep using the same array
     * object afterwards.
     */
    private static void resetBytes(byte[] data) {
        byte[] temp = data;
        int length = temp.length;
        for (int i = 0; i < length; i++) {
            temp[i] = 0;
        }
    }

    /**
     * Builds a variable-length frame: the head bytes, a total length byte, a length-prefixed data
     * field, and a length-prefixed extras field when extrasData is non-empty. Then come the check
     * byte and 0xAA 0xAA. Strings are encoded with the platform default charset. The check starts
     * from head[2] and XORs every byte written after the head.
     */
    private static byte[] generateVariableInstructionData(byte[] head, String data, String extrasData) {
        byte[] dateBytes = data.getBytes();
        boolean isAddExtras = false;
        byte[] result;
        byte[] extrasDataBytes = new byte[0];
        int extrasLength = 0;
        if (extrasData != null && !extrasData.isEmpty()) {
            isAddExtras = true;
        }
        int indexLength = head.length;
        int length = dateBytes.length;
        byte verify = (byte) head[2];
        if (isAddExtras) {
            extrasDataBytes = extrasData.getBytes();
            extrasLength = extrasDataBytes.length;
            // For data "ab" and no extras, the frame is the head plus 1 + 1 + 2 + 3 bytes: total
            // length 3, data length 2, 'a', 'b', check, 0xAA, 0xAA. Every length is a single byte,
            // so a field longer than 255 bytes does not fit.
            result = new byte[indexLength + 1 + 1 + length + 1 + extrasLength + 3];
        } else {
            result = new byte[indexLength + 1 + 1 + length + 3];
        }
        System.arraycopy(head, 0, result, 0, head.length);
        if (isAddExtras) {
            result[indexLength] = (byte) (1 + length + 1 + extrasLength);
        } else {
            result[indexLength] = (byte) (1 + length);
        }
        verify ^= result[indexLength];
        // The += inside the index moves the position before each store, so after each store
        // indexLength points at the byte just written.
        result[indexLength += 1] = (byte) length;
        verify ^= result[indexLength];
        for (byte byteData : dateBytes) {
            result[indexLength += 1] = byteData;
            verify ^= result[indexLength];
        }
        if (isAddExtras) {
            result[indexLength += 1] = (byte) extrasLength;
            verify ^= result[indexLength];
            for (byte byteData : extrasDataBytes) {
                result[indexLength += 1] = byteData;
                verify ^= result[indexLength];
            }
        }
        result[indexLength += 1] = verify;
        result[indexLength += 1] = (byte) 0xAA;
        result[indexLength += 1] = (byte) 0xAA;
        return result;
    }

    /**
     * Simple frame from one command byte and raw data: 0x55 0x55, head, length, data, check, 0xAA
     * 0xAA, where check = head ^ length ^ each data byte. For example, head 0x70 with data {0x01}
     * gives check 0x70 ^ 0x01 ^ 0x01 = 0x70.
     */
    private static byte[] generateVariableInstructionData(byte head, byte[] data) {
        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        int length = data.length;
        byte verify = (byte) head;
        byteOutStream.write(0x55);
        byteOutStream.write(0x55);
        byteOutStream.write(head);
        verify = (byte) (verify ^ (byte) length);
        // ByteArrayOutputStream.write(int) stores only the low eight bits, the same byte already
        // folded into the check.
        byteOutStream.write(length);
        for (int i = 0; i < data.length; i++) {
            verify ^= data[i];
            byteOutStream.write(data[i]);
        }
        byteOutStream.write(verify);
        byteOutStream.write((byte) 0xAA);
        byteOutStream.write((byte) 0xAA);
        return byteOutStream.toByteArray();
    }


    /**
     * Waits on wall-clock time, sleeping interval ms between checks, then reports whether any byte
     * is available; an IOException yields false rather than an exception.
     */
    private static boolean waitInputStreamAvailable(@NonNull InputStream inputStream, long totalTime, long interval) {
        long start = System.currentTimeMillis();
        try {
            while (System.currentTimeMillis() - start < totalTime && inputStream.available() <= 0) {
                SystemClock.sleep(interval);
            }
            return inputStream.available() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Wraps data in a 0x70 frame and runs it through the print-flow matcher with
     * WRITE_RFID_SUCCESS and WRITE_RFID_REFUSE. appendErrorState leaves this request's codes
     * unchanged, so no reply gives 5632.
     */
    public static int sendWriteRFID(byte[] data, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        int mResult;
        byte[] buffer = new byte[30];
        byte[] mControlData = generateVariableInstructionData((byte) 0x70, data);
        mResult = repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, outputStream, inputStream, callback, buffer, mControlData, ProtocolConstants.WRITE_RFID_SUCCESS, ProtocolConstants.WRITE_RFID_REFUSE);
        return mResult;
    }

    /**
     * Only modes 1 and 2 are sent, as the fixed PRINT_MODE_1 and PRINT_MODE_2 frames; the
     * electricity filter is passed as false here.
     */
    public static int setPrintMode(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int result = 0;
        byte[] data = new byte[20];
        byte[] sData;
        switch (mode) {
            case 1:
                sData = ProtocolConstants.PRINT_MODE_1;
                break;
            case 2:
                sData = ProtocolConstants.PRINT_MODE_2;
                break;
            default:
                // -3 for an unknown mode is the same value the matcher returns for a processing
                // reply.
                return -3;
        }
        try {
            result = repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, data, sData, ProtocolConstants.SET_PRINT_MODE_SUCCESS, ProtocolConstants.SET_PRINT_MODE_FAIL, callback, false);
        } catch (IOException e) {
            // On IOException the callback is told of a disconnect before -1 is returned, so
            // callback must be non-null on that path.
            callback.onDisConnect();
            result = -1;
        }
        return result;
    }

    /**
     * Label material frame with command 0x2D and check 0x2D ^ 0x01 ^ material; material 2 gives
     * 0x2E. Uses the print matcher, so -4 means no matching reply. An IOException calls
     * callback.onDisConnect and returns -1.
     */
    public static int setLabelMaterial(int material, OutputStream outputStream, InputStream inputStream, Callback callback, boolean isUseElectricityFilter) {
        byte[] data = new byte[20];
        int xor = 0x2D ^ 1;
        xor = xor ^ material;
        byte[] sDataByte = new byte[8];
        sDataByte[0] = (byte) 0x55;
        sDataByte[1] = (byte) 0x55;
        sDataByte[2] = (byte) 0x2D;
        sDataByte[3] = (byte) 0x01;
        sDataByte[4] = (byte) material;
        sDataByte[5] = (byte) xor;
        sDataByte[6] = (byte) 0xAA;
        sDataByte[7] = (byte) 0xAA;
        try {
            if (false) {
                throw (IOException) null;
            }
            return printRepeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, data, sDataByte, ProtocolConstants.SET_LABEL_MATERIAL_SUCCESS, ProtocolConstants.SET_LABEL_MATERIAL_FAIL, callback, isUseElectricityFilter);
        } catch (IOException e) {
            callback.onDisConnect();
            return -1;
        }
    }

    /**
     * Single WAIT_PAGE_NUMBER exchange under sendDataLock; returns whatever buffer
     * requestPagerNumber leaves.
     */
    public static byte[] printWaitPageNumber(OutputStream outputStream, InputStream inputStream) {
        byte[] buffer = new byte[30];
        try {
            if (false) {
                throw (IOException) null;
            }
            synchronized (sendDataLock) {
                buffer = requestPagerNumber(outputStream, inputStream, buffer, ProtocolConstants.WAIT_PAGE_NUMBER, ProtocolConstants.WAIT_PAGE_NUMBER_RESPONSE);
            }
        } catch (IOException e) {
            PrintLog.log(TAG, "printWaitPageNumber", "IOException:" + e.getMessage());
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * One write and one wait, with no retry. Whatever is read comes back, matched or not. With no
     * reply within about 500 ms the buffer is returned as passed in, not cleared, so its content
     * must be judged by the caller.
     */
    public static byte[] requestPagerNumber(final OutputStream outputStream,
                                            final InputStream inputStream, byte[] readData,
                                            final byte[] request, byte[] highIsContainVariableData) {

        writeData(outputStream, request);
        boolean isWait = waitResponse(inputStream);
        if (isWait) {
            resetBytes(readData);
            int result = readData(inputStream, readData);
            if (result > 0) {
                if (DataCheck.isContainVariableData(readData, highIsContainVariableData)) {
                    return readData;
                }
                if (DataCheck.isContainVariableData(readData, ProtocolConstants.PRINTER_PROCESSING)) {
                    return readData;
                }
                DataCheck.isContainVariableData(readData, ProtocolConstants.PRINTER_BUSY);
                return readData;
            }
        }
        return readData;
    }

    // Rethrows a checked exception (the stream's IOException) without declaring it; callers that
    // catch IOException use "if (false) throw (IOException) null;" so that their catch compiles.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception is thrown
        // unchanged. The RuntimeException return type lets callers write throw sneakyThrow(e), so
        // the compiler treats that branch as ending.
        throw (T) thrown;
    }

}
