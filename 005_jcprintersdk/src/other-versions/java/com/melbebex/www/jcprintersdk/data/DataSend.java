/*
 * Encodes commands for a label printer as byte frames, writes them to an OutputStream and matches
 * the printer's replies read from an InputStream. Most frames built here have the form 0x55 0x55,
 * command byte, length, payload, an XOR checksum over command, length and payload, then 0xAA 0xAA.
 * Each public method builds such a frame, or takes a prebuilt one from PrinterCommands or
 * DataGenerator, and hands it to one of the retry loops. It then turns the reply into an int code,
 * a raw byte array or a result bean. The retry loops share one pattern: drain stale input with
 * clearStream, write with writeData, poll for about 500 ms with waitResponse, read with readData,
 * and test the bytes through DataCheck against ack, refusal, busy and not-supported patterns.
 * Shared process-wide state is the sendDataLock monitor, which many methods hold for a whole
 * exchange, and the mutable sRepeatRequestCounts, which sets how many attempts most loops make.
 */
package com.melbebex.www.jcprintersdk.data;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.PrintLogger;
import com.melbebex.www.jcprintersdk.PrinterCommands;
import com.melbebex.www.jcprintersdk.bean.CurrentTimeFormatResult;
import com.melbebex.www.jcprintersdk.bean.GetResultBean;
import com.melbebex.www.jcprintersdk.bean.HalfCutResult;
import com.melbebex.www.jcprintersdk.bean.KeyFunctionBean;
import com.melbebex.www.jcprintersdk.bean.LocalTemplateHistoryResult;
import com.melbebex.www.jcprintersdk.bean.LocalTemplateSettings;
import com.melbebex.www.jcprintersdk.bean.OutNetParameter;
import com.melbebex.www.jcprintersdk.bean.PaperInfoResult;
import com.melbebex.www.jcprintersdk.bean.PrinterLogResult;
import com.melbebex.www.jcprintersdk.bean.PrinterTimeBean;
import com.melbebex.www.jcprintersdk.bean.SendPageSizeBean;
import com.melbebex.www.jcprintersdk.bean.TemplateInfoResult;
import com.melbebex.www.jcprintersdk.bean.TubeInfoResult;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import static com.melbebex.www.jcprintersdk.PrinterCommands.*;

/**
 * Every member is static, so the class keeps no per-connection state: the stream pair is passed
 * into each call, and the lock and the retry count apply to the whole process.
 */
public class DataSend {
    private static final String TAG = "DataSend";
    /**
     * Monitor that many request methods below hold around a complete write-then-read exchange, so
     * two threads cannot interleave commands and take each other's replies. readData and writeData
     * are synchronized on the DataSend class object instead, which is a different monitor and only
     * covers single reads and writes. The field is public and not final, so other code can lock on
     * it; assigning a new object would split callers across two monitors.
     */
    public static Object sendDataLock = new Object();

    /**
     * Attempt count used by most retry loops here. It is public and mutable, so a change affects
     * every later call in the process. With the default of 10 and a wait of about 500 ms per
     * silent attempt, an unresponsive printer holds a loop for roughly five seconds.
     */
    public static int sRepeatRequestCounts = 10;

    //超时时间
    private static final int TIME_OUT = 50;

    /**
     * 获取心跳数据
     *
     * @param os
     * @param is
     * @return
     */
    public static byte[] getHeartConnect(OutputStream os, InputStream is) {
        // Heartbeat exchange: writes CONNECT_CMD once, with no retry and no draining of old input,
        // and returns the raw 20-byte reply without checking its content.
        byte[] state = new byte[20];
        try {
            synchronized (sendDataLock) {
                // A 10 ms pause before the write, the same pause that repeatRequestAndCheck and
                // repeatRequestAndCheckAlways take before each of their writes.
                SystemClock.sleep(10);
                writeData(os, PrinterCommands.CONNECT_CMD);
                if (waitResponse(is)) {
                    resetBytes(state);
                    // readData returns 0 when nothing is waiting, so data that vanished between
                    // waitResponse and the read still returns the buffer rather than raising an
                    // error.
                    if (readData(is, state) > 0) {
                        return state;
                    } else {
                        resetBytes(state);
                        return state;
                    }
                }
            }
        } catch (IOException e) {
            // A stream failure is escalated as PrinterException 5632, the same code the page and
            // end commands return for a failed exchange. Any other exception is swallowed and the
            // buffer is returned.
            throw new JCPrinter.PrinterException(5632);
        } catch (Exception e) {
            resetBytes(state);
        }
        return state;
    }

    /**
     * 获取连接数据
     *
     * @param os 输出流
     * @param is 输入流
     * @return
     */
    public static byte[] getConnectProtocol(OutputStream os, InputStream is) {
        byte[] state = new byte[20];
        try {
            // repeatRequestAndCheckAlways keeps resending CONNECT_CMD until a reply contains
            // CONNECT_ACK. Unlike the heartbeat, replies that do not match are ignored and the
            // command is sent again, up to sRepeatRequestCounts times.
            return repeatRequestAndCheckAlways(os, is, state, PrinterCommands.CONNECT_CMD, PrinterCommands.CONNECT_ACK);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * 获取打印机状态
     *
     * @param os 输出流
     * @param is 输入流
     * @return
     */
    public static byte[] getPrinterStatusData(OutputStream os, InputStream is) {
        // The status reply is read into an 80-byte buffer. An IOException here is swallowed and
        // the buffer is returned, while getConnectProtocol and getPrinterConfigData throw
        // PrinterException 5632 instead.
        byte[] state = new byte[80];
        try {
            return repeatRequestAndCheckAlways(os, is, state, PrinterCommands.STATUS_CMD, PrinterCommands.STATUS_ACK);
        } catch (IOException ignored) {
        }
        return state;
    }

    /**
     * 获取打印机配置数据
     *
     * @param os 输出流
     * @param is 输入流
     * @return
     */
    public static byte[] getPrinterConfigData(OutputStream os, InputStream is) {
        // readData never reads more than buffer.length bytes, so the 240-byte buffer caps how much
        // of the configuration reply one read captures.
        byte[] infoData = new byte[240];
        try {
            return repeatRequestAndCheckAlways(os, is, infoData, PrinterCommands.CONFIG_CMD, PrinterCommands.CONFIG_ACK);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * 获取纸张高宽&黑标高宽等
     *
     * @param os
     * @param is
     * @return
     */
    public static PaperInfoResult getPrinterChinkHeight(OutputStream os, InputStream is) {
        // The 40-byte buffer also caps the reply frame. The framing loop only accepts a frame of 7
        // + payload-length bytes that fits in the buffer, so the payload can be at most 33 bytes
        // here.
        byte[] state = new byte[40];
        PaperInfoResult result = new PaperInfoResult(0);
        try {
            synchronized (sendDataLock) {
                // bean.index is the offset of PAPER_HEIGHT_ACK in bean.data, and every field below
                // is read relative to it: index+3 holds the payload length and the payload starts
                // at index+4.
                GetResultBean bean = repeatRequestAndTimeoutOrOtherProcessing(os, is, state, PAPER_HEIGHT_CMD, PAPER_HEIGHT_ACK);
                // A nonzero state from the framing loop (-1 failure, -2 busy, -3 not supported)
                // becomes the result code, and no fields are filled.
                if (bean.state != 0) {
                    return new PaperInfoResult(bean.state);
                }
                result.code = 0;
                int index = bean.index;
                byte[] data = bean.data;
                int length = ByteUtil.byte2int(data[index + 3]);

                // Two-byte values arrive big-endian. Each byte is made unsigned by byte2int, then
                // the high byte is multiplied by 256 and the low byte added; for example 0x01 0x2C
                // gives 256 + 44 = 300.
                result.gapHeightPixel = ByteUtil.byte2int(data[index + 4]) * 256 + ByteUtil.byte2int(data[index + 5]);
                result.totalHeightPixel = ByteUtil.byte2int(data[index + 6]) * 256 + ByteUtil.byte2int(data[index + 7]);
                // Only replies with a payload length of 9 or more fill the extended fields;
                // shorter replies leave them at their defaults. The extended block reads up to
                // index+21, and a read past the buffer end lands in the catch below.
                if (length >= 9) {
                    result.paperType = ByteUtil.byte2int(data[index + 8]);
                    // The sizes that are not in pixels arrive multiplied by ten and are divided
                    // back as floats, so 0x00 0x1E is 30 and is stored as 3.0f.
                    result.gapHeight = (ByteUtil.byte2int(data[index + 9])*256+ByteUtil.byte2int(data[index + 10]))/10.0f;
                    result.totalHeight = (ByteUtil.byte2int(data[index + 11])*256+ByteUtil.byte2int(data[index + 12]))/10.0f;
                    result.paperWidthPixel = ByteUtil.byte2int(data[index + 13]) * 256 + ByteUtil.byte2int(data[index + 14]);
                    result.paperWidth = (ByteUtil.byte2int(data[index + 15]) * 256 + ByteUtil.byte2int(data[index + 16]))/10.0f;
                    result.direction = ByteUtil.byte2int(data[index + 17]);
                    result.tailLengthPixel = ByteUtil.byte2int(data[index + 18]) * 256 + ByteUtil.byte2int(data[index + 19]);
                    result.tailLength = (ByteUtil.byte2int(data[index + 20]) * 256 + ByteUtil.byte2int(data[index + 21]))/10.0f;
                }
                return result;
            }
        } catch (Exception e) {
            // Any exception, including an out-of-range read on a short reply, reports code -1,
            // even if some fields were filled before it was thrown.
            result.code = -1;
        }
        return result;
    }

    /**
     * 打印测试页
     *
     * @param os 输出流
     * @param is 输入流
     * @return
     */
    public static int getTestPage(OutputStream os, InputStream is) {
        byte[] state = new byte[40];
        try {
            // repeatRequestAndCheck stops at the first reply that matches none of its patterns
            // instead of retrying, so one stray frame ends the attempt.
            state = repeatRequestAndCheck(os, is, state, TEST_PAGE_CMD, TEST_PAGE_ACK);
            // A not-supported reply returns -3 and a busy reply returns 0. These checks come
            // before the ack lookup, so they take effect even if the same read also holds the ack.
            if (DataCheck.isContainDataNotSupport(state)) {
                return -3;
            }
            if (DataCheck.isContainDataBusy(state)) {
                return 0;
            }
            int index = DataResloveUtil.getByteIndexOf(state, TEST_PAGE_ACK);
            if (index == -1) {
                return -1;
            }
            // The status byte follows the length byte at index+4. It is returned as a signed byte
            // widened to int, so values above 127 come back negative.
            return state[index + 4];
        } catch (Exception e) {
            // Any exception reports 0, the same value as busy, while a reply without TEST_PAGE_ACK
            // reports -1.
            return 0;
        }
    }

    /**
     * 打印浓度设置指令发送
     *
     * @param density 浓度的int值
     */
    public static int printerDensitySetterInstructionSend(int density, OutputStream outputStream, InputStream inputStream) {
        // Negative densities are moved into 0..255 before the cast; for example -1 becomes 255 and
        // is sent as 0xFF.
        if (density < 0) {
            density = 256 + density;
        }
        byte d1 = (byte) density;
        // Checksum byte: the command 0x21 XOR the length 0x01 folds into the constant 0x20, and
        // the payload byte is XORed in. Density 3 gives 0x03 ^ 0x20 = 0x23.
        byte d2 = (byte) ((int) d1 ^ 0x20);

        // Frame layout shared by the fixed commands here: header 0x55 0x55, command byte, payload
        // length, payload, checksum, trailer 0xAA 0xAA.
        byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x21, (byte) 0x01, d1, d2, (byte) 0xAA, (byte) 0xAA};

        byte[] state = new byte[20];
        int result = 0;
        try {
            synchronized (sendDataLock) {
                // printRepeatRequestAndTimeoutWithRefuseProcessing returns 0 for ack, -1 for
                // refusal, -2 for busy, -3 for not supported and -4 when every attempt timed out.
                result = printRepeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, state, cmd, DENSITY_SET_ACK, DENSITY_SET_REFUSE);
                // The two remaps must run in this order, so a refusal ends as -2 and a timeout as
                // -1. Swapping them would turn a timeout into -1 and then into -2.
                if (result == -1) {
                    result = -2;
                }
                if (result == -4) {//为-4时为超时，超时处理返回错误码-1
                    result = -1;
                }
            }
        } catch (Exception e) {
            // Any exception, including IOException, is reported as -1.
            result = -1;
        }
        return result;
    }

    /**
     * 发送允许打印的指令
     */
    public static int allowPrintClearInstructionSend(OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback) {
        byte[] state = new byte[20];
        try {
            // Uses the callback-aware loop, which checks pending input for a device exception
            // before each send. A reply holding ALLOW_PRINT_ACK returns 0, exhausted attempts
            // return 5632, and a device exception is thrown as PrinterException rather than
            // returned.
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, globalCallback, state, ALLOW_PRINT_CMD, ALLOW_PRINT_ACK);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 获取打印机打印浓度
     *
     * @param outputStream
     * @param inputStream
     */
    public static int printerDensityGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] cmd, int cmdType) {
        byte[] state = new byte[20];
        synchronized (sendDataLock) {
            try {
                // The request bytes come from DataGenerator for info type 1. The caller's cmd is
                // the reply pattern to look for, and cmdType is forwarded as the comparison
                // parameter of DataCheck.isContainData. DataCheck.checkPrinterInfo then decodes
                // the returned array with slot 0.
                state = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, DataGenerator.generateGetPrinterInfoType(1), cmd, cmdType);
                return DataCheck.checkPrinterInfo(0, state);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * 设置打印速度
     *
     * @param speed        速度档位
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return
     */
    public static int printerSpeedSetterInstructionSend(int speed, OutputStream outputStream, InputStream inputStream) {
        // (byte) speed keeps the low 8 bits. The checksum constant 0x23 is 0x22 ^ 0x01, so speed 2
        // gives 0x21.
        byte s1 = (byte) speed;
        byte s2 = (byte) (s1 ^ 0x23);
        byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x22, (byte) 0x01, s1, s2, (byte) 0xAA, (byte) 0xAA};
        byte[] state = new byte[20];
        try {
            // Both a refusal and exhausted attempts return -1 here. The density and label setters
            // keep those two outcomes apart by using the -4 timeout code.
            return repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, state, cmd, SPEED_SET_ACK, SPEED_SET_REFUSE);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 获取当前打印速度
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return
     */
    public static int printerSpeedGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] cmd, int cmdType) {
        byte[] state = new byte[20];
        synchronized (sendDataLock) {
            try {
                // Same pattern as the density getter, with info type 2 and checkPrinterInfo slot
                // 1. Only IOException is caught, so other runtime exceptions reach the caller.
                state = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, DataGenerator.generateGetPrinterInfoType(2), cmd, cmdType);
                return DataCheck.checkPrinterInfo(1, state);
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * 设置打印机纸张类型
     *
     * @param paperType    纸张类型
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return
     */
    public static int printerLabelSetterInstructionSend(int paperType, OutputStream outputStream, InputStream inputStream) {
        // The checksum constant 0x22 is 0x23 ^ 0x01; paper type 1 gives 0x23.
        byte l1 = (byte) paperType;
        byte l2 = (byte) (l1 ^ 0x22);
        byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x23, (byte) 0x01, l1, l2, (byte) 0xAA, (byte) 0xAA};
        byte[] state = new byte[20];
        try {
            // Refusal and timeout are remapped as in the density setter, in the same order, with a
            // log line for each case.
            int result = printRepeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, state, cmd, LABEL_SET_ACK, LABEL_SET_REFUSE);
            if (result == -1) {
                PrintLogger.info(TAG, "printerLabelSetterInstructionSend", "设置纸张类型拒绝");
                result = -2;
            }
            if (result == -4) {//为-4时为超时，超时处理返回错误码-1
                PrintLogger.info(TAG, "printerLabelSetterInstructionSend", "设置纸张类型超时");
                result = -1;
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 定位校准
     * @param labelType
     * @param outputStream
     * @param inputStream
     * @return
     */
    public static int printerLabelPositioningCalibrationSetterInstructionSend(int labelType, OutputStream outputStream, InputStream inputStream) {
        byte l1 = (byte) labelType;
        // The checksum constant 0x8F is 0x8E ^ 0x01; label type 1 gives 0x8E.
        byte l2 = (byte) (l1 ^ 0x8F);
        byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x8E, (byte) 0x01, l1, l2, (byte) 0xAA, (byte) 0xAA};
        // This 30-byte array is only used by clearStream, because the loop reads each reply into a
        // new array sized to the bytes available.
        byte[] state = new byte[30];
        try {
            return repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, state, cmd, LABEL_CALIBRATION_ACK, LABEL_CALIBRATION_REFUSE);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 更新固件
     *
     * @param file         固件升级数据数组
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return
     */
    public static byte[] updateDeviceSoftwareVersionInstructionSend(byte[] file, OutputStream outputStream, InputStream inputStream) {
        byte[] result = new byte[20];
        try {
            // The 4-argument loop returns the first reply of any content, read in place into
            // result, without checking what it holds. If every attempt is silent, or on
            // IOException, the 20-byte array comes back.
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, result, file);
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }
    }


    /**
     * 更新固件
     *
     * @param file         固件升级数据数组
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return
     */
    public static byte[] updateDeviceSoftwareVersionInstructionSendNew(byte[] file, OutputStream outputStream, InputStream inputStream) {
        byte[] result = new byte[20];
        try {
            byte[] UPDATE_VERSION_ACK_NEW;
            // cmd and file are the same array. Its third byte, the command byte, selects the
            // expected reply prefix: 0xF5 expects 0x55 0x55 0xF6, 0xF7 expects 0x55 0x55 0xF8, and
            // any other command falls back to the 0xF6 prefix.
            byte[] cmd = file;

            //根据指令类型选择对应的应答
            if (cmd[2] == (byte) 0xF5) {
                UPDATE_VERSION_ACK_NEW = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xF6};
            } else if (cmd[2] == (byte) 0xF7) {
                UPDATE_VERSION_ACK_NEW = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xF8};
            } else {
                UPDATE_VERSION_ACK_NEW = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xF6};
            }
            // Resends the whole block until a reply contains that three-byte prefix or the
            // attempts run out.
            return repeatRequestAndCheckAlways(outputStream, inputStream, result, file, UPDATE_VERSION_ACK_NEW);
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * 发送获取打印机纸张类型指令
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    public static int printerLabelGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] cmd, int cmdType) {
        byte[] state = new byte[20];
        synchronized (sendDataLock) {
            try {
                // Info type 3 is decoded by checkPrinterInfo with slot 2. Any exception gives -1.
                state = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, DataGenerator.generateGetPrinterInfoType(3), cmd, cmdType);
                return DataCheck.checkPrinterInfo(2, state);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * 发送设置打印机自动关机指令
     *
     * @param autoShutDownType 自动关机类型
     */
    public static int printerAutoShutDownTimeSetterInstructionSend(int autoShutDownType, OutputStream outputStream, InputStream inputStream) {
        byte s1 = (byte) autoShutDownType;
        // The checksum constant 0x26 is 0x27 ^ 0x01.
        byte s2 = (byte) (s1 ^ 0x26);
        byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x27, (byte) 0x01, s1, s2, (byte) 0xAA, (byte) 0xAA};
        byte[] state = new byte[20];
        try {
            return repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, state, cmd, AUTO_SHUTDOWN_ACK, AUTO_SHUTDOWN_REFUSE);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 发送获取打印机自动关机指令
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    public static byte[] printerAutoShutDownTimeGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] cmd, int cmdType) {

        byte[] state = new byte[20];
        synchronized (sendDataLock) {
            try {
                // Returns the raw reply for info type 7 without decoding it. The array is whatever
                // the 15-attempt loop last read, so callers must check its content themselves.
                return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, DataGenerator.generateGetPrinterInfoType(7), cmd, cmdType);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return state;
        }
    }

    /**
     * 发送设置打印机语言指令
     *
     * @param languageType 语言类型
     */
    public static int printerLanguageSetterInstructionSend(int languageType, OutputStream outputStream, InputStream inputStream) {
        byte s1 = (byte) languageType;
        // The checksum constant 0x27 is 0x26 ^ 0x01.
        byte s2 = (byte) (s1 ^ 0x27);
        byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x26, (byte) 0x01, s1, s2, (byte) 0xAA, (byte) 0xAA};
        byte[] state = new byte[20];
        try {
            // This loop variant has no busy check, so a busy reply is resent rather than reported.
            // A refusal and exhausted attempts both give -1.
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, state, cmd, LANGUAGE_ACK, LANGUAGE_REFUSE);
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * 发送获取打印机语言设置指令
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    public static byte[] printerLanguageGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] cmd, int cmdType) {
        byte[] state = new byte[20];
        synchronized (sendDataLock) {
            try {
                return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, DataGenerator.generateGetPrinterInfoType(6), cmd, cmdType);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return state;
        }
    }

    /**
     * 打印机设置复位指令
     *
     * @param outputStream
     * @param inputStream
     * @return 拒绝:-1,成功:0
     */
    public static int printerResetSetterInstructionSend(OutputStream outputStream, InputStream inputStream) {
        byte[] state = new byte[20];
        try {
            // RESET_CMD is a fixed frame from PrinterCommands. The result is 0 on RESET_ACK, -1 on
            // refusal or exhausted attempts, -2 on busy and -3 when not supported.
            return repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, state, RESET_CMD, RESET_ACK, RESET_REFUSE);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 打印机设置Wifi名称和Wifi密码
     *
     * @param outputStream
     * @param inputStream
     * @param name         wifi名称
     * @param password     wifi密码
     * @return 成功:true,拒绝或失败:false
     */
    public static boolean printerSetterWifiNameAndWifiPasswordSend(OutputStream outputStream, InputStream inputStream, String name, String password) {
        byte[] state = new byte[20];
        // A null or empty name returns false before anything is sent. A null or empty password is
        // allowed; it leaves the second field out of the frame.
        if (name == null || name.isEmpty()) {
            return false;
        }
        try {
            // The frame is the WIFI_SET_CMD header followed by a total length byte, the
            // length-prefixed name and, if present, the length-prefixed password, then checksum
            // and trailer.
            byte[] variableInstructionData = generateVariableInstructionData(WIFI_SET_CMD, name, password);
            writeData(outputStream, variableInstructionData);
            // Sends once, then polls every 10 ms for up to 2500 rounds (about 25 seconds) with no
            // resend. This exchange does not take sendDataLock.
            for (int i = 0; i < 50 * 50; i++) {
                if (inputStream.available() > 0) {
                    // Each read overwrites state from its start with at most 20 bytes, so the ack
                    // or refusal is only recognised if it lies entirely within one read.
                    readData(inputStream, state);
                    if (DataCheck.isContainData(state, WIFI_SET_ACK)) {
                        return true;
                    } else if (DataCheck.isContainData(state, WIFI_SET_REFUSE)) {
                        return false;
                    }
                }
                SystemClock.sleep(10);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 发送获取打印机软件版本指令
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    public static byte[] printerSoftWareVersionGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] cmd, int cmdType) {
        byte[] state = new byte[20];
        synchronized (sendDataLock) {
            try {
                // Raw reply for info type 9, returned undecoded.
                return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, DataGenerator.generateGetPrinterInfoType(9), cmd, cmdType);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return state;
        }
    }

    //获取打印机电量
    public static byte[] printerElectricityGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] cmd, int cmdType) {
        byte[] state = new byte[20];
        synchronized (sendDataLock) {
            try {
                // Raw reply for info type 10, returned undecoded.
                return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, DataGenerator.generateGetPrinterInfoType(10), cmd, cmdType);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return state;
        }
    }

    /**
     * 发送获取打印机SN指令
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    public static byte[] printerSnGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] cmd, int cmdType) {
        byte[] state = new byte[20];
        try {
            // Raw reply for info type 11. This overload runs without sendDataLock, unlike the
            // 3-argument overload below.
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, DataGenerator.generateGetPrinterInfoType(11), cmd, cmdType);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * 发送获取打印机SN指令
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    public static GetResultBean printerSnGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] cmd) {
        byte[] state = new byte[20];
        synchronized (sendDataLock) {
            try {
                // The framing loop accepts only a complete frame, and it returns the offset of the
                // caller's reply pattern in the bean so that fields can be read relative to it.
                return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, DataGenerator.generateGetPrinterInfoType(11), cmd);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an IOException, and reports state -1.
        return new GetResultBean(-1);
    }


    //获取打印机硬件版本号
    public static byte[] printerHardWareVersionGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] cmd, int cmdType) {
        byte[] state = new byte[20];
        synchronized (sendDataLock) {
            try {
                // Raw reply for info type 12, returned undecoded.
                return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, DataGenerator.generateGetPrinterInfoType(12), cmd, cmdType);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return state;
        }
    }

    //获取打印机型号
    public static GetResultBean printerTypeGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] cmd) {
        byte[] state = new byte[20];
        try {
            // Framing loop for info type 8, taken without sendDataLock; an IOException gives a
            // bean with state -1.
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, DataGenerator.generateGetPrinterInfoType(8), cmd);
        } catch (IOException e) {
            e.printStackTrace();
            return new GetResultBean(-1);
        }
    }

    /**
     * 查询设备是否空闲
     *
     * @return boolean
     */
    public static boolean getPrinterQueryIsFree(OutputStream outputStream, InputStream inputStream) {
        byte[] state = new byte[30];
        try {
            // The reply is read in place into state. If no attempt gets a reply, the array holds
            // what clearStream left in it.
            repeatRequestAndTimeoutProcessing(outputStream, inputStream, state, QUERY_FREE_CMD);
        } catch (IOException e) {
            return false;
        }
        // The result is whether the 30-byte array contains QUERY_FREE_ACK; an IOException gives
        // false.
        return DataCheck.isContainData(state, QUERY_FREE_ACK);
    }

    /**
     * 查询RFID信息
     */
    public static GetResultBean printerRFIDInfoGetterInstructionSend(OutputStream outputStream, InputStream inputStream) {
        //读取一次返回，间隔一段时间重新读取，直到不再返回等待数据，或超过超时时间
        byte[] state = new byte[80];
        synchronized (sendDataLock) {
            try {
                // The framing loop fills state in place, so the pending check below sees the
                // newest reply.
                GetResultBean result = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, RFID_INFO_CMD, RFID_INFO_ACK);
                long time = System.currentTimeMillis();
                // While the reply still contains RFID_INFO_PENDING, the request is resent every
                // 200 ms. Once 3 seconds have passed, the last result is returned even if it still
                // shows pending.
                while (DataResloveUtil.getByteIndexOf(state, RFID_INFO_PENDING) != -1) {
                    if (System.currentTimeMillis() - time > 3000) {
                        break;
                    }
                    SystemClock.sleep(200);
                    result = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, RFID_INFO_CMD, RFID_INFO_ACK);
                }
                return result;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new GetResultBean(-1);

    }

    /**
     * 查询RFID信息
     */
    public static GetResultBean printerRFID2InfoGetterInstructionSend(OutputStream outputStream, InputStream inputStream) {
        //读取一次返回，间隔一段时间重新读取，直到不再返回等待数据，或超过超时时间
        byte[] state = new byte[80];
        // Starting at -1 makes an IOException return a failure bean. The polling matches the
        // method above, but with RFID2 patterns and a 2 second limit.
        GetResultBean result = new GetResultBean(-1);
        synchronized (sendDataLock) {
            try {
                result = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, RFID2_INFO_CMD, RFID2_INFO_ACK);
                long time = System.currentTimeMillis();
                while (DataResloveUtil.getByteIndexOf(state, RFID2_INFO_PENDING) != -1) {
                    if (System.currentTimeMillis() - time > 2000) {
                        break;
                    }
                    SystemClock.sleep(200);
                    result = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, RFID2_INFO_CMD, RFID2_INFO_ACK);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * 查询当前RFID写入累计成功次数
     */
    public static GetResultBean getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream) {
        byte[] state = new byte[20];
        synchronized (sendDataLock) {
            try {
                // One framing-loop exchange for RFID_SUCCESS_CMD; an IOException falls through to
                // a bean with state -1.
                return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, RFID_SUCCESS_CMD, RFID_SUCCESS_ACK);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new GetResultBean(-1);

    }

    /**
     * 发送获取打印历史记录
     *
     * @return
     */
    public static byte[] printerPrintingHistorySend(OutputStream outputStream, InputStream inputStream) {
        byte[] result = new byte[0];
        synchronized (sendDataLock) {
            try {
                // Stays an empty array on IOException, or when the history loop ends without an
                // end frame.
                result = repeatRequestAndTimeoutProcessingHistory(outputStream, inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 获取当前蓝牙地址
     */
    public static byte[] getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, byte[] cmd, int cmdType) {
        byte[] state = new byte[20];
        synchronized (sendDataLock) {
            try {
                // Raw reply for info type 13, returned undecoded, under sendDataLock.
                return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, DataGenerator.generateGetPrinterInfoType(13), cmd, cmdType);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return state;
        }
    }

    /**
     * 获取是否为打印标签模式
     */
    public static byte[] getPrinterPrintMode(OutputStream outputStream, InputStream inputStream, byte[] cmd, int cmdType) {
        byte[] state = new byte[20];
        try {
            // Raw reply for info type 14, taken without sendDataLock.
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, DataGenerator.generateGetPrinterInfoType(14), cmd, cmdType);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * 获取机器信息
     */
    public static GetResultBean getPrinterInformation(OutputStream outputStream, InputStream inputStream) {
        byte[] state = new byte[80];
        synchronized (sendDataLock) {
            try {
                // The 80-byte buffer allows a reply frame of up to 73 bytes, since the framing
                // loop needs the whole frame to fit.
                return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, INFO_CMD, INFO_ACK);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new GetResultBean(-1);
    }

    /**
     * 获取wifi配置
     */
    public static GetResultBean getConfigurationWifi(OutputStream outputStream, InputStream inputStream) {
        byte[] state = new byte[30];
        try {
            // Framing loop without sendDataLock; the 30-byte buffer limits the accepted frame to
            // 23 bytes.
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, WIFI_CONFIG_CMD, WIFI_CONFIG_ACK);
        } catch (IOException e) {
            e.printStackTrace();
            return new GetResultBean(-1);
        }
    }

    /**
     * 获取日志
     */
    public static PrinterLogResult getPrinterLog(OutputStream os, InputStream is) {
        PrinterLogResult result = new PrinterLogResult();
        // The code starts at -1 and becomes 0 once any log chunk is accepted.
        result.code = -1;

        //3s超时
        int time = 3;
        // Gathers every accepted chunk across reads, in arrival order.
        ByteArrayOutputStream b = new ByteArrayOutputStream();

        try {
            synchronized (sendDataLock) {
                long start = System.currentTimeMillis();
                // The command is written once; the loop after it only reads, for up to 3 seconds
                // counted from just before the write.
                writeData(os, LOG_CMD);
                while (System.currentTimeMillis() - start < time * 1000) {
                    if (waitResponse(is)) {
                        // Each read takes exactly the bytes available at that moment, so one chunk
                        // may span two reads and be kept or dropped per read.
                        byte[] temp = new byte[is.available()];
                        readData(is, temp);
                        // Only reads containing LOG_CHUNK are kept. If that read also contains
                        // LOG_END, collection stops early.
                        if (DataCheck.isContainData(temp, PrinterCommands.LOG_CHUNK)) {
                            b.write(temp);
                            result.code = 0;
                            if (DataCheck.isContainData(temp, LOG_END)) {
                                break;
                            }
                        } else if (DataCheck.isContainDataNotSupport(temp)) {
                            // A not-supported reply returns a new PrinterLogResult with its
                            // default field values.
                            return new PrinterLogResult();
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The collected bytes become an upper-case hex string; a null from toHex becomes an empty
        // string.
        result.log = ByteUtil.toHex(b.toByteArray());
        if (result.log == null)
            result.log = "";
        else
            result.log = result.log.toUpperCase();

        return result;
    }

    /**
     * 获取防伪码
     */
    public static String printerGetAntiFake(OutputStream os, InputStream is) {
        byte[] state = new byte[40];
        synchronized (sendDataLock) {
            try {
                //清空输入流
                clearStream(is, state);
                StringBuffer sb = new StringBuffer();
                // Package numbers start at 1 and increase by one after each accepted chunk.
                int packageIndex = 0x01;
                // Pattern for recognising reply frames: header 0x55 0x55, reply command 0x0C, and
                // at offset 4 the package number expected next. The length byte at offset 3 is not
                // compared.
                byte[] cmd = new byte[]{0x55, 0x55, 0x0C, 0x01, (byte) packageIndex};
                //返回每个包
                byte[] item;
                //超时时间
                long start = System.currentTimeMillis();
                // The 5 second limit covers the whole transfer, not each package. Reaching it
                // returns "-1" and discards the text collected so far.
                while (true) {
                    //超时时间为5秒
                    if (System.currentTimeMillis() - start > 5 * 1000) {
                        return "-1";
                    }
                    // Request 0x0B for the current package. Its checksum is 0x0B ^ 0x01 ^ index;
                    // for example, index 2 gives 0x08.
                    byte[] cmdWaitForAntiFake = new byte[]{0x55, 0x55, 0x0B, 0x01, (byte) packageIndex, (byte) (0x0B ^ 0x01 ^ packageIndex), (byte) 0xAA, (byte) 0xAA};
                    writeData(os, cmdWaitForAntiFake);
                    //接收返回参数
                    if (waitResponse(is)) {
                        // Reads exactly the bytes available at this moment into a new array.
                        item = new byte[is.available()];
                        readData(is, item);
                        try {
                            // A read containing ANTI_FAKE_END ends the loop, and the text
                            // collected so far is returned.
                            if (!DataCheck.isContainData(item, ANTI_FAKE_END)) {
                                if (DataCheck.isContainDataNotSupport(item)) {
                                    return "-3";
                                }
                                // Scans the whole read, so several package frames that arrive
                                // together are taken in order. An index overrun on a partial frame
                                // throws into the inner catch, and the same package is requested
                                // again.
                                for (int i = 0; i < item.length; i++) {
                                    //查找当前包序号对应的数据
                                    if ((item[i] == cmd[0] && item[i + 1] == cmd[1] && item[i + 2] == cmd[2]) && item[i + 4] == cmd[4]) {
                                        // The length byte counts the package number plus the text,
                                        // so the text is itemLength - 1 bytes starting at i+5; for
                                        // example, length 9 gives 8 characters.
                                        byte itemLength = item[i + 3];
                                        byte[] temp = Arrays.copyOfRange(item, i + 5, i + 5 + itemLength - 1);
                                        //只接受可打印的ascii字符 0x20 - 0x7e
                                        for (int i1 = 0; i1 < temp.length; i1++) {
                                            // A byte outside 0x20..0x7E makes the whole call
                                            // return an empty string, not just skip the chunk.
                                            if (ByteUtil.byte2int(temp[i1]) > 0x7e) {
                                                return "";
                                            } else if (ByteUtil.byte2int(temp[i1]) < 0x20) {
                                                return "";
                                            }
                                        }
                                        String str = new String(temp);
                                        sb.append(str);
                                        PrintLogger.info(TAG, "printerGetAntiFake", str + "-----length:" + str.length());
                                        // Advancing cmd[4] makes later frames in the same read,
                                        // and the next request, target the following package.
                                        cmd[4] = (byte) ++packageIndex;
                                    }
                                }
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            //解析出错时继续请求
                        }
                    }
                }
                // Reached after the end marker, and returns all chunks joined in package order.
                return sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when an exception escapes the inner try, for example from writeData.
            return "-1";
        }
    }

    /**
     * 发送清除打印缓存指令
     */
    public static int cancelPrintInstructionSend(OutputStream outputStream, InputStream inputStream) {
        byte[] state = new byte[30];
        try {
            // Uses the refuse-and-exception loop with no callback. Device exceptions are thrown as
            // PrinterException, with codes refined for CANCEL_PRINT_CMD by appendErrorState.
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, outputStream, inputStream, null, state, CANCEL_PRINT_CMD, CANCEL_PRINT_ACK, CANCEL_PRINT_REFUSE);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 发送清除打印缓存指令 有异常处理
     */
    public static int cancelPrintInstructionSendAndExceptionProcessing(OutputStream outputStream, InputStream inputStream) {
        byte[] state = new byte[30];
        try {
            // Makes the same call, with the same arguments, as cancelPrintInstructionSend.
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, outputStream, inputStream, null, state, CANCEL_PRINT_CMD, CANCEL_PRINT_ACK, CANCEL_PRINT_REFUSE);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 发送准备打印指令
     */
    public static int printStartInstructionSend(OutputStream outputStream, InputStream inputStream) {
        byte[] state = new byte[30];
        try {
            // sendPrintStart returns 0 only on success and throws for a busy printer, for silence
            // and for device exceptions; an IOException becomes PrinterException 5888.
            return sendPrintStart(outputStream, inputStream, state, PRINT_START_CMD, PRINT_START_ACK, PRINT_START_BUSY);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5888);
        }
    }

    /**
     * 发送准备打印指令 paramsType 发送的参数类型
     */
    public static int printStartInstructionSendV3(OutputStream outputStream, InputStream inputStream, int paramsType) {
        synchronized (sendDataLock) {
            byte[] state = new byte[30];
            try {
                // paramsType is split big-endian into two bytes, so 0x0102 gives 0x01 0x02. The
                // constant 0x03 folds command 0x01 and length 0x02; with 0x0102 the checksum is
                // 0x00.
                byte b1 = (byte) (paramsType / 256);
                byte b2 = (byte) (paramsType % 256);
                byte[] b5 = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x01, (byte) 0x02, b1, b2, (byte) (b1 ^ (byte) 0x03 ^ b2), (byte) 0xAA, (byte) 0xAA};
                return sendPrintStart(outputStream, inputStream, state, b5, PRINT_START_ACK, PRINT_START_BUSY);
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5888);
            }
        }
    }

    /**
     * 发送准备打印指令 paramsType 发送的参数类型（两个字节），zero 一个字节的附加参数
     */
    public static int printStartInstructionSendV4(OutputStream outputStream, InputStream inputStream, int paramsType, int zero) {
        synchronized (sendDataLock) {
            byte[] state = new byte[30];
            try {
                byte b1 = (byte) (paramsType / 256);
                byte b2 = (byte) (paramsType % 256);
                // Four zero bytes sit between the type and the extra byte. XOR with zero changes
                // nothing, so they are left out of the checksum; 0x06 is 0x01 ^ 0x07.
                byte b3 = 0;
                byte b4 = 0;
                byte b5 = 0;
                byte b6 = 0;

                byte b9 = (byte) zero;
                byte[] b5_new = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x01, (byte) 0x07, b1, b2, b3, b4, b5, b6, b9, (byte) (b1 ^ (byte) 0x06 ^ b2 ^ b9), (byte) 0xAA, (byte) 0xAA};

                return sendPrintStart(outputStream, inputStream, state, b5_new, PRINT_START_ACK, PRINT_START_BUSY);
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5888);
            }
        }
    }

    /**
     * 发送准备打印指令 paramsType 发送的参数类型（两个字节），zero、radius 各一个字节的附加参数，
     * isOpen 边距开关 0：打印边距开关关闭 1：打印边距开关打开
     */
    public static int printStartInstructionSendV5(OutputStream outputStream, InputStream inputStream, int paramsType, int zero, int radius, boolean isOpen) {
        synchronized (sendDataLock) {
            byte[] state = new byte[30];
            try {
                byte b1 = (byte) (paramsType / 256);
                byte b2 = (byte) (paramsType % 256);
                byte b3 = 0;
                byte b4 = 0;
                byte b5 = 0;
                byte b6 = 0;
                byte b9 = (byte) zero;
                byte r = (byte) radius;
                // The payload grows to 9 bytes with the radius byte and the margin flag (1 when
                // isOpen). The checksum constant 0x08 is 0x01 ^ 0x09.
                byte isBianJu = (byte) (isOpen ? 1 : 0);
                byte[] b5_new = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x01, (byte) 0x09, b1, b2, b3, b4, b5, b6, b9, r, isBianJu, (byte) (b1 ^ (byte) 0x08 ^ b2 ^ b9 ^ r ^ isBianJu), (byte) 0xAA, (byte) 0xAA};
                return sendPrintStart(outputStream, inputStream, state, b5_new, PRINT_START_ACK, PRINT_START_BUSY);
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5888);
            }
        }
    }

    /**
     * 页开始
     *
     * @return
     */
    public static int printPageStartInstructionSend(OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback) {
        byte[] state = new byte[30];
        try {
            // A device exception propagates as PrinterException; only IOException is converted
            // here, into the code 5632.
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, outputStream, inputStream, globalCallback, state, PAGE_START_CMD, PAGE_START_ACK, PAGE_START_REFUSE);
        } catch (IOException e) {
            return 5632;
        }
    }

    /**
     * 页开始
     *
     * @param retryCount 重试次数
     * @return
     */
    public static int printPageStartInstructionSend(OutputStream outputStream, InputStream inputStream, int retryCount, GlobalCallback globalCallback) {
        byte[] state = new byte[30];
        try {
            // Same as the overload above, but the caller sets the attempt count instead of
            // sRepeatRequestCounts.
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(retryCount, outputStream, inputStream, globalCallback, state, PAGE_START_CMD, PAGE_START_ACK, PAGE_START_REFUSE);
        } catch (IOException e) {
            return 5632;
        }
    }

    /**
     * 页开始，区分页尺寸错误
     *
     * @param outputStream  输出流
     * @param inputStream   输入流
     * @param globalCallback 回调
     * @return
     */
    public static int printPageStartInstructionSendDivideError(OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback) {
        byte[] state = new byte[30];
        try {
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, outputStream, inputStream, globalCallback, state, PAGE_START_CMD, PAGE_START_ACK, PAGE_START_REFUSE);
        } catch (JCPrinter.PrinterException e) {
            // PrinterException 2048 is returned as the result code. Any other device exception,
            // and any IOException, collapses to 5632.
            if (e.errorCode == 2048)
                return e.errorCode;
            return 5632;
        } catch (IOException e) {
            return 5632;
        }

    }

    /**
     * 发送页序号指令
     *
     * @param labelId      两个字节
     * @param sendCount    两个字节
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return
     */
    public static int printPageNumberInstructionSend(int labelId, int sendCount, OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback) {
        byte[] state = new byte[30];
        try {
            // labelId and sendCount are each sent as two big-endian bytes. labelId 1 with
            // sendCount 3 gives 0x00 0x01 0x00 0x03 and checksum 0x01 ^ 0x01 ^ 0x03 = 0x03, where
            // 0x01 is 0x05 ^ 0x04.
            byte s1 = (byte) (labelId / 256);
            byte s2 = (byte) (labelId % 256);
            byte s3 = (byte) (sendCount / 256);
            byte s4 = (byte) (sendCount % 256);
            byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x05, (byte) 0x04, s1, s2, s3, s4, (byte) (s1 ^ (byte) 0x01 ^ s2 ^ s3 ^ s4), (byte) 0xAA, (byte) 0xAA};
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, globalCallback, state, cmd, LABEL_ID_ACK);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 发送页高度指令
     *
     * @param pageHeight   两个字节 页高度
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return
     */
    public static int printPageHeightInstructionSend(int pageHeight, OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback) {
        byte[] state = new byte[30];
        try {
            // Height 600 is sent as 0x02 0x58. The checksum is 0x02 ^ 0x11 ^ 0x58 = 0x4B, where
            // 0x11 is 0x13 ^ 0x02.
            byte s1 = (byte) (pageHeight / 256);
            byte s2 = (byte) (pageHeight % 256);
            byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x13, (byte) 0x02, s1, s2, (byte) (s1 ^ (byte) 0x11 ^ s2), (byte) 0xAA, (byte) 0xAA};
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, globalCallback, state, cmd, PAGE_SIZE_ACK);
        } catch (IOException e) {
            // An IOException is returned as the code 5632 rather than thrown. Device exceptions
            // from the loop are still thrown.
            return 5632;
        }
    }

    /**
     * 发送页尺寸指令
     *
     * @param height       两个字节 高度
     * @param width        两个字节 宽度
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return
     */
    public static int sendPageSize(int height, int width, OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback) {
        byte[] state = new byte[30];
        try {
            // Height and width take two big-endian bytes each. The constant 0x17 is 0x13 ^ 0x04,
            // and the reply is matched against PAGE_SIZE_ACK.
            byte t1 = (byte) (height / 256);
            byte t2 = (byte) (height % 256);
            byte w1 = (byte) (width / 256);
            byte w2 = (byte) (width % 256);

            byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x13, (byte) 0x04, t1, t2, w1, w2, (byte) (t1 ^ (byte) 0x17 ^ t2 ^ w1 ^ w2), (byte) 0xAA, (byte) 0xAA};
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, globalCallback, state, cmd, PAGE_SIZE_ACK);
        } catch (IOException e) {
            return 5632;
        }
    }

    /**
     * 发送页尺寸指令
     *
     * @param height         两个字节 高度
     * @param width          两个字节 宽度
     * @param printQuantity 两个字节 打印数量
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return
     */
    public static int sendPageSize(int height, int width, int printQuantity, OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback) {
        byte[] state = new byte[30];
        try {
            byte t1 = (byte) (height / 256);
            byte t2 = (byte) (height % 256);
            byte w1 = (byte) (width / 256);
            byte w2 = (byte) (width % 256);
            byte p1 = (byte) (printQuantity / 256);
            byte p2 = (byte) (printQuantity % 256);

            // The quantity adds two bytes, so the length becomes 6 and the constant 0x15 is 0x13 ^
            // 0x06. This form and the longer ones expect PAGE_SIZE_EXTENDED_ACK.
            byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x13, (byte) 0x06, t1, t2, w1, w2, p1, p2, (byte) (t1 ^ (byte) 0x15 ^ t2 ^ w1 ^ w2 ^ p1 ^ p2), (byte) 0xAA, (byte) 0xAA};
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, globalCallback, state, cmd, PAGE_SIZE_EXTENDED_ACK);
        } catch (IOException e) {
            return 5632;
        }
    }

    /**
     * 发送页尺寸指令
     */
    public static int sendPageSize(int height, int width, int printQuantity, int partHeight, int isOk, OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback) {
        byte[] state = new byte[30];
        try {
            // partHeight (two bytes) and isOk (one byte) follow the quantity. The length is 9 and
            // the constant 0x1a is 0x13 ^ 0x09.
            byte t1 = (byte) (height / 256);
            byte t2 = (byte) (height % 256);
            byte w1 = (byte) (width / 256);
            byte w2 = (byte) (width % 256);
            byte p1 = (byte) (printQuantity / 256);
            byte p2 = (byte) (printQuantity % 256);
            byte pa1 = (byte) (partHeight / 256);
            byte pa2 = (byte) (partHeight % 256);
            byte ok = (byte) (isOk);
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, globalCallback, state, new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x13, (byte) 0x09, t1, t2, w1, w2, p1, p2, pa1, pa2, ok, (byte) (t1 ^ (byte) 0x1a ^ t2 ^ w1 ^ w2 ^ p1 ^ p2 ^ pa1 ^ pa2 ^ ok), (byte) 0xAA, (byte) 0xAA}, PAGE_SIZE_EXTENDED_ACK);
        } catch (IOException e) {
            return 5632;
        }
    }

    /**
     * 发送页尺寸指令
     */
    public static int sendPageSize(SendPageSizeBean bean, OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback) {
        byte[] state = new byte[30];
        try {
            // Every two-byte field is split by /256 and %256, so a value must stay within 0..65535
            // for both bytes to carry it exactly.
            byte t1 = (byte) (bean.height / 256);
            byte t2 = (byte) (bean.height % 256);

            byte w1 = (byte) (bean.width / 256);
            byte w2 = (byte) (bean.width % 256);

            byte p1 = (byte) (bean.quantity / 256);
            byte p2 = (byte) (bean.quantity % 256);

            byte pa1 = (byte) (bean.cutHight / 256);
            byte pa2 = (byte) (bean.cutHight % 256);

            byte ok = (byte) (bean.cutType);

            byte allDrawPrintFlag = (byte) (bean.sendAll);

            byte cutLocation1 = (byte) (bean.partHeight / 256);
            byte cutLocation2 = (byte) (bean.partHeight % 256);

            byte[] cmd;
            // When a serial number is present, the frame is built in a ByteBuffer and the checksum
            // is folded in field by field. Otherwise a fixed frame with a 13-byte payload is used.
            if (bean.serialNumber != null && bean.serialNumber.length > 0) {
                // 52 = 4 header bytes + 13 fixed payload bytes + 32 serial bytes + checksum + 2
                // trailer bytes, and the length byte 45 = 13 + 32. These sizes match a serial
                // number of exactly 32 bytes.
                ByteBuffer buffer = ByteBuffer.allocate(52);
                buffer.put((byte) 0x55);
                buffer.put((byte) 0x55);
                buffer.put((byte) 0x13);

                int cmdLength = 45;
                buffer.put((byte) (cmdLength));

                // The checksum is seeded with command ^ length, 0x13 ^ 45; each helper then writes
                // its bytes and returns the updated checksum.
                byte checkSum = updateCheckShortIntSum(buffer, ((byte) (0x13 ^ cmdLength)), bean.height);
                checkSum = updateCheckShortIntSum(buffer, checkSum, bean.width);
                checkSum = updateCheckShortIntSum(buffer, checkSum, bean.quantity);
                checkSum = updateCheckShortIntSum(buffer, checkSum, bean.cutHight);

                checkSum = updateChecksum(buffer, checkSum, ok);

                // A zero byte between the cut type and the send-all flag, in the same position as
                // the 0x00 in the fixed frame below.
                checkSum = updateChecksum(buffer, checkSum, (byte) 0x00);

                checkSum = updateChecksum(buffer, checkSum, allDrawPrintFlag);

                checkSum = updateCheckShortIntSum(buffer, checkSum, bean.partHeight);

                for (byte b : bean.serialNumber) {
                    checkSum = updateChecksum(buffer, checkSum, b);
                }
                buffer.put(checkSum);
                buffer.put((byte) 0xAA);
                buffer.put((byte) 0xAA);
                cmd = buffer.array();
            } else {
                // The constant 0x1E is 0x13 ^ 0x0D. The explicit 0x00 in the XOR has no effect; it
                // mirrors the zero byte in the payload.
                cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x13, (byte) 0x0D, t1, t2, w1, w2, p1, p2, pa1, pa2, ok, 0x00, allDrawPrintFlag, cutLocation1, cutLocation2, (byte) (t1 ^ (byte) 0x1E ^ t2 ^ w1 ^ w2 ^ p1 ^ p2 ^ pa1 ^ pa2 ^ ok ^ 0x00 ^ allDrawPrintFlag ^ cutLocation1 ^ cutLocation2), (byte) 0xAA, (byte) 0xAA};
            }

            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, globalCallback, state, cmd, PAGE_SIZE_EXTENDED_ACK);
        } catch (IOException e) {
            return 5632;
        }
    }

    private static byte updateChecksum(ByteBuffer buffer, byte checkSum, byte value) {
        // Writes one byte and returns the checksum with that byte XORed in; callers chain the
        // return value into the next call.
        buffer.put(value);
        return (byte) (checkSum ^ value);
    }

    private static byte updateCheckShortIntSum(ByteBuffer buffer, byte checkSum, int value) {
        // Writes elements 2 and 3 of the array from ByteUtil.int2ByteArray as a two-byte field and
        // XORs both into the checksum. It takes the place of the /256 and %256 split used by the
        // fixed-layout frames.
        byte[] bytes = ByteUtil.int2ByteArray(value);
        byte[] dstBytes = new byte[2];
        dstBytes[0] = bytes[2];
        dstBytes[1] = bytes[3];

        buffer.put(dstBytes);

        for (byte b : dstBytes) {
            checkSum ^= b;
        }
        return checkSum;
    }

    private static byte updateChecksum(ByteBuffer buffer, byte checkSum, int value) {
        // Writes every byte of int2ByteArray's array, not just two. setLocalTemplateData uses it
        // for its four-byte expiration field.
        byte[] bytes = ByteUtil.int2ByteArray(value);
        buffer.put(bytes);
        for (byte b : bytes) {
            checkSum ^= b;
        }
        return checkSum;
    }

    private static byte[] intArrayToByteArray(int m) {
        // Splits m into a high byte and a low byte; for example, 300 gives 1 and 44.
        byte high = (byte) (m / 256);
        byte low = (byte) (m % 256);
        return new byte[]{high, low};
    }

    /**
     * 发送暂停/继续指令
     *
     * @param isPause
     * @return
     */
    public static int sendPauseOrResume(boolean isPause, OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback) throws IOException {
        byte[] state = new byte[30];
        //暂停0x01 继续 0x02
        int action = isPause ? 1 : 2;
        // 0xA7 folds command 0xA6 with length 0x01, so pause (1) gives the checksum 0xA6 and
        // resume (2) gives 0xA5.
        int verify = action ^ 0xA7;
        byte[] cmd = new byte[]{
                (byte) 0x55, (byte) 0x55, (byte) 0xA6, (byte) 0x01, (byte) action, (byte) verify, (byte) 0xAA, (byte) 0xAA
        };
        // The method has no try block: an IOException reaches the caller and a device exception
        // surfaces as PrinterException.
        synchronized (sendDataLock) {
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, globalCallback, state, cmd, PAUSE_RESUME_ACK);
        }
    }

    /**
     * 发送压缩打印参数
     */
    public static int sendCompressMode(int compressMode, String chroma, int speed, OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback) {
        byte[] state = new byte[11];
        try {

            // chroma is parsed, scaled by 100 and rounded, then sent as a whole part and
            // hundredths: "3.5" gives 350, which is sent as 3 and 50.
            byte[] density = new byte[2];
            // A non-numeric chroma throws NumberFormatException to the caller, because only
            // IOException is caught.
            int v = (int) Math.round(Double.parseDouble(chroma) * 100);

            density[0] = (byte) (v / 100);
            density[1] = (byte) (v % 100);

            // The constant 0x03 is 0x07 ^ 0x04; speed and compressMode keep only their low 8 bits.
            byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x07, (byte) 0x04, (byte) compressMode, density[0], density[1], (byte) speed, (byte) (compressMode ^ (byte) 0x03 ^ density[0] ^ density[1] ^ (byte) speed),
                    (byte) 0xAA, (byte) 0xAA};

            // The reply is matched against PAGE_SIZE_ACK. A loop that runs out of attempts returns
            // 5632.
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, globalCallback, state, cmd, PAGE_SIZE_ACK);
        } catch (IOException e) {
            return 5632;
        }
    }

    /**
     * 打印上边距设置指令
     *
     * @return
     */
    public static int printMarginTopInstructionSend(int topMargin, OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback) {
        byte[] state = new byte[30];

        try {
            byte t1 = (byte) (topMargin / 256);
            byte t2 = (byte) (topMargin % 256);
            // The constant 0x1C is 0x1E ^ 0x02; topMargin 8 gives 0x00 0x08 and checksum 0x14.
            byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x1E, (byte) 0x02, t1, t2, (byte) (t1 ^ (byte) 0x1C ^ t2), (byte) 0xAA, (byte) 0xAA};
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, globalCallback, state, cmd, MARGIN_TOP_ACK);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * 打印份数
     *
     * @param printCount 打印份数
     * @return
     */
    public static int printTimesInstructionSend(int printCount, OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback) {
        byte[] state = new byte[30];
        try {
            // The frame bytes come from DataGenerator.generateSendPrintQuantity and go through the
            // callback-aware loop.
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, globalCallback, state, DataGenerator.generateSendPrintQuantity(printCount), PRINT_TIMES_ACK);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 页结束
     *
     * @param param        重复次数
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param globalCallback 回调
     * @return
     */
    public static int printPageEndInstructionSend(int param, OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback) {
        byte[] state = new byte[30];
        try {
            // param is the attempt count for this call and replaces sRepeatRequestCounts. Device
            // exceptions are thrown with codes refined for PAGE_END_CMD.
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(param, outputStream, inputStream, globalCallback, state, PAGE_END_CMD, PAGE_END_ACK, PAGE_END_REFUSE);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 总结束
     * 手动清除总结束缓存
     *
     * @param param        重复次数
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return
     */
    public static int printEndInstructionSend(int param, OutputStream outputStream, InputStream inputStream) {
        byte[] state = new byte[30];
        try {
            synchronized (sendDataLock) {
                // Drains up to 100 waiting bytes, under the lock, before the end command is sent.
                clearStream(inputStream, new byte[100]);
                return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(param, outputStream, inputStream, null, state, END_CMD, END_ACK, END_REFUSE);
            }
        } catch (IOException e) {
            e.printStackTrace();
            PrintLogger.debug(TAG, "printEndInstructionSend", "IOException:" + e.getMessage() + "返回通讯异常");
            // An IOException returns 5632, which the log line above labels a communication
            // failure.
            return 5632;
        }
    }

    /**
     * 总结束 等待依次返回页数信息
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return
     */
    public static byte[] printEndInstructionSendWaitPageNumber(OutputStream outputStream, InputStream inputStream) {
        byte[] state = new byte[30];

        try {
            // Returns the buffer holding END_PAGE_NUMBER_ACK, a not-supported, busy or
            // ALTERNATE_ACK reply. It returns null on IOException, so callers must check for null.
            return repeatRequestAndCheck(outputStream, inputStream, state, PrinterCommands.END_CMD, PrinterCommands.END_PAGE_NUMBER_ACK);
        } catch (IOException e) {
            e.printStackTrace();
            PrintLogger.debug(TAG, "printEndInstructionSendWaitPageNumber", "IOException:" + e.getMessage());
            return null;
        }
    }

    /**
     * 取消打印 等待依次返回页数信息
     *
     * @return
     */
    public static byte[] printCancelInstructionSendWaitPageNumber(OutputStream outputStream, InputStream inputStream) {
        byte[] state = new byte[30];

        try {
            // Same as printEndInstructionSendWaitPageNumber, but for the cancel command and
            // CANCEL_PAGE_NUMBER_ACK; it also returns null on IOException.
            return repeatRequestAndCheck(outputStream, inputStream, state, PrinterCommands.CANCEL_PRINT_CMD, PrinterCommands.CANCEL_PAGE_NUMBER_ACK);
        } catch (IOException e) {
            PrintLogger.debug(TAG, "printCancelInstructionSendWaitPageNumber", "IOException:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 重复请求并超时处理，收到数据即返回
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param exState      接收数据的数组
     * @param cmd          命令
     * @return 接收到的数据
     */
    public static byte[] repeatRequestAndTimeoutProcessing(OutputStream outputStream, InputStream inputStream, byte[] exState, byte[] cmd) throws IOException {
        // Retries only on silence: the first reply of any content is read into exState and
        // returned. Only exState.length bytes are read; any rest stays in the stream.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            // Drains leftover input before every send.
            clearStream(inputStream, exState);
            writeData(outputStream, cmd);
            if (waitResponse(inputStream)) {
                resetBytes(exState);
                readData(inputStream, exState);
                return exState;
            }
        }
        return exState;
    }

    /**
     * 读取数据
     *
     * @param in     输入流
     * @param buffer 接收数据的数组
     * @return 读取的长度
     */
    public static int readData(InputStream in, byte[] buffer) throws IOException {
        // Fills the whole buffer from offset 0, as far as available data allows.
        return readData(in, buffer, 0, buffer.length);
    }

    //同步读取，否则流混乱 数据返回错误
    public synchronized static int readData(InputStream in, byte[] buffer, int pos,
                                            int len) throws IOException {
        int binBytes;
        try {
            // Returns 0 without blocking when nothing is waiting, so callers can poll. Otherwise
            // one read returns what InputStream.read delivers, which may be fewer than len bytes.
            if (in.available() <= 0) {
                return 0;
            }
            binBytes = in.read(buffer, pos, len);
            // Logs the whole buffer, including bytes that this read did not write.
            PrintLogger.debug(DataSend.class.getSimpleName(), "readData", String.format("SDK测试-receive data %s", ByteUtil.toHexLog(buffer)));
        } catch (NullPointerException e) {
            // InputStream 为null 时按IO异常处理
            throw new IOException();
        }
        return binBytes;
    }

    /**
     * 写入数据
     *
     * @param out    输出流
     * @param cmd    指令
     */
    public synchronized static void writeData(OutputStream out, byte[] cmd) throws IOException {
        try {
            // A failed write is logged with its bytes and rethrown as a plain IOException without
            // the original message. A null stream is also turned into an IOException.
            out.write(cmd);
        } catch (IOException e) {
            PrintLogger.debug(DataSend.class.getSimpleName(), "writeData", String.format("SDK测试-send data %s", ByteUtil.toHexLog(cmd)) + "    Exception:" + e.getMessage());
            throw new IOException();
        } catch (NullPointerException e) {
            // OutputStream 为null 时按IO异常处理
            e.printStackTrace();
            throw new IOException();
        }
        PrintLogger.debug(DataSend.class.getSimpleName(), "writeData", String.format("SDK测试数据-send data %s", ByteUtil.toHexLog(cmd)));
    }

    /**
     * 心跳包请求
     *
     * @param out    输出流
     * @param in     输入流
     * @param exData 接收数据的数组
     * @param cmd    指令
     * @return
     */
    public static byte[] repeatRequestAndTimeoutProcessingForHeart(OutputStream out, InputStream in, byte[] exData, byte[] cmd) throws IOException {
        // Holds sendDataLock for the drain, write and read, and returns the caller's array whether
        // or not a reply came.
        synchronized (sendDataLock) {
            // The loop bound of 1 allows only one attempt.
            for (int i = 0; i < 1; i++) {
                //清空流，否则流混乱 数据返回错误
                clearStream(in, exData);

                writeData(out, cmd);
                if (waitResponse(in)) {
                    readData(in, exData);
                    break;
                } else {
                    resetBytes(exData);
                }
            }
            return exData;
        }
    }

    /**
     * 重复请求并超时和其他异常（数据错误等）的
     * 处理
     *
     * @param out     输出流
     * @param in      输入流
     * @param exData  接收数据的数组
     * @param cmd     指令
     * @param cmd2    指令响应状态数
     * @param timeout 比对数据时使用的参数
     * @return 接收到的数据
     */
    public static byte[] repeatRequestAndTimeoutOrOtherProcessing(OutputStream out, InputStream in, byte[] exData, byte[] cmd, byte[] cmd2, int timeout) throws IOException {
        // Fixed at 15 attempts, independent of sRepeatRequestCounts.
        for (int i = 0; i < 15; i++) {
            //清空流，否则流混乱 数据返回错误
            clearStream(in, exData);

            writeData(out, cmd);
            if (waitResponse(in)) {
                // Each reply goes into a new array sized to the bytes available, so the returned
                // array can have any length. The caller's array is only used by clearStream.
                exData = new byte[in.available()];
                readData(in, exData);

                // The 3-argument isContainData receives the timeout parameter for the comparison.
                // Ack, not-supported and busy replies all return the raw array, so callers must
                // tell them apart.
                if (DataCheck.isContainData(exData, cmd2, timeout)) {
                    return exData;
                } else if (DataCheck.isContainDataNotSupport(exData)) {
                    //不支持返回
                    return exData;
                } else if (DataCheck.isContainDataBusy(exData)) {
                    //忙状态返回
                    return exData;
                }
                resetBytes(exData);
            }

        }
        // After all attempts this returns the last array read, or the caller's array if nothing
        // ever arrived.
        return exData;
    }

    /**
     * 二位校验的超时重复请求
     *
     * @param out      输出流
     * @param in       输入流
     * @param exData   接收数据的数组
     * @param cmd      指令
     * @param cmd2     指令响应状态数
     * @param refuseCmd 拒绝状态
     * @return 错误码 拒绝或超时:-1 正确：0 不支持：-3 忙：-2
     */
    public static int repeatRequestAndTimeoutWithRefuseProcessing(OutputStream out, InputStream in, byte[] exData, byte[] cmd, byte[] cmd2, byte[] refuseCmd) throws IOException {
        // Replies land in new arrays sized to the bytes available; the caller's exData is only
        // used by clearStream.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            //清空流，否则流混乱 数据返回错误
            clearStream(in, exData);
            writeData(out, cmd);

            if (waitResponse(in)) {
                exData = new byte[in.available()];
                readData(in, exData);
                // The ack is checked first, so a read containing both ack and refusal counts as
                // success. Then come refusal, not-supported and busy.
                if (DataCheck.isContainData(exData, cmd2)) {
                    return 0;
                } else if (DataCheck.isContainData(exData, refuseCmd)) {
                    return -1;
                } else if (DataCheck.isContainDataNotSupport(exData)) {
                    return -3;
                } else if (DataCheck.isContainDataBusy(exData)) {
                    return -2;
                }
                resetBytes(exData);
            }
        }

        // Running out of attempts is reported as -1, the same value as a refusal.
        return -1;
    }

    /**
     * 重复请求并超时和其他异常（数据错误等）的
     * 处理
     *
     * @param out      输出流
     * @param in       输入流
     * @param exData   接收数据的数组
     * @param cmd      指令
     * @param cmd2     指令响应状态数
     * @param refuseCmd 拒绝状态
     * @return 错误码
     */
    public static int repeatRequestAndTimeoutProcessing(OutputStream out, InputStream in, byte[] exData, byte[] cmd, byte[] cmd2, byte[] refuseCmd) throws IOException {
        // Like repeatRequestAndTimeoutWithRefuseProcessing but with no busy check, so a busy reply
        // is retried. After all attempts it returns -1.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            //清空流，否则流混乱 数据返回错误
            clearStream(in, exData);
            writeData(out, cmd);
            if (waitResponse(in)) {
                exData = new byte[in.available()];
                readData(in, exData);
                if (DataCheck.isContainData(exData, cmd2)) {
                    return 0;
                } else if (DataCheck.isContainData(exData, refuseCmd)) {
                    return -1;
                } else if (DataCheck.isContainDataNotSupport(exData)) {
                    return -3;
                }
                resetBytes(exData);
            }
        }
        return -1;
    }

    /**
     * 读取数据，通过后续再读取验证数据
     *
     * @param out                        输出流
     * @param in                         输入流
     * @param globalCallback             不为空时对返回数据做异常判断
     * @param exData                     接收数据的数组
     * @param cmd                        指令
     * @param cmd2                       比对返回数据
     * @return 错误码
     */
    public static int repeatRequestAndTimeoutProcessing(OutputStream out, InputStream in, GlobalCallback globalCallback, byte[] exData, byte[] cmd, byte[] cmd2) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            // Data already waiting before a send is examined first. A device exception is thrown,
            // not-supported returns -3, and a matching ack returns 0 without sending again.
            if (in.available() > 0) {
                readData(in, exData);
                //设备异常处理
                int parseException = DataProcess.parseException(exData);
                if (parseException != 0) {
                    throw new JCPrinter.PrinterException(parseException);
                }
                if (DataCheck.isContainDataNotSupport(exData)) {
                    return -3;
                }
                if (DataCheck.isContainData(exData, cmd2)) {
                    return 0;
                }
            }
            //写入数据前清空流
            clearStream(in, exData);
            writeData(out, cmd);
            if (waitResponse(in)) {
                readData(in, exData);
                // After the send, the device-exception and not-supported checks run only when a
                // callback is given; the ack check runs either way.
                if (globalCallback != null) {
                    int parseException = DataProcess.parseException(exData);
                    if (parseException != 0) {
                        throw new JCPrinter.PrinterException(parseException);
                    }
                    if (DataCheck.isContainDataNotSupport(exData)) {
                        return -3;
                    }
                }
                if (DataCheck.isContainData(exData, cmd2)) {
                    return 0;
                }
                resetBytes(exData);
            }
        }
        // 5632 is returned when no attempt produced the ack.
        return 5632;
    }

    /**
     * 发送准备打印指令，成功返回0，设备忙或无应答时抛出异常
     *
     * @param totalOutputStream
     * @param totalInputStream
     * @param result
     * @param totalCmd
     * @param totalAceptCmd
     * @param totalRefuseCmd
     * @return
     */
    private static int sendPrintStart(OutputStream totalOutputStream, InputStream totalInputStream, byte[] result, byte[] totalCmd, byte[] totalAceptCmd, byte[] totalRefuseCmd) throws IOException {
        // The largest byte count any single read returned. After the loop it separates a silent
        // printer from replies that never held the ack.
        int availableCount = 0;
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(totalInputStream, result);
            writeData(totalOutputStream, totalCmd);
            if (waitResponse(totalInputStream)) {
                availableCount = Math.max(availableCount, readData(totalInputStream, result));
                //设备异常处理
                int parseException = DataProcess.parseException(result);
                if (parseException != 0) {
                    throw new JCPrinter.PrinterException(parseException);
                }
                if (DataCheck.isContainData(result, totalAceptCmd)) {
                    return 0;
                }
                // Busy is thrown as 2306 at the first busy reply, without further attempts.
                if (DataCheck.isContainDataBusy(result)) {
                    throw new JCPrinter.PrinterException(2306);
                }
            }
        }
        // If nothing was read in any attempt, 5635 is thrown. If replies came but never held the
        // ack, they are logged and 2306 is thrown, the same code as busy.
        if (availableCount == 0) {
            throw new JCPrinter.PrinterException(5635);
        }
        PrintLogger.debug(TAG, "sendPrintStart", "发送总开始读取到数据-进入忙碌-读取到的数据：" + ByteUtil.toHexLog(result));
        throw new JCPrinter.PrinterException(2306);
    }

    /**
     * 重复请求，有异常处理和拒绝处理
     *
     * @param repeatCount 重复次数
     * @param out         输出流
     * @param in          输入流
     * @param exState     接收数据的数组
     * @param cmd         指令
     * @param cmd2        指令响应数组
     * @param refuseCmd   拒绝响应指令
     * @return 错误码
     * @throws IOException IO异常
     */
    private static int repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(int repeatCount, OutputStream out, InputStream in, GlobalCallback globalCallback, byte[] exState, byte[] cmd, byte[] cmd2, byte[] refuseCmd) throws IOException {

        for (int i = 0; i < repeatCount; i++) {
            // Input waiting before a send is examined first, so a reply that arrives late for the
            // previous attempt can end the call without another write.
            if (in.available() > 0) {
                readData(in, exState);

                logReceiveData(exState, cmd);

                int parseException = DataProcess.parseException(exState);
                if (parseException != 0) {
                    // appendErrorState maps the generic code 1536 to a specific code for the
                    // cancel, page-start, page-end and end commands; other codes pass through.
                    parseException = appendErrorState(parseException, cmd);

                    throw new JCPrinter.PrinterException(parseException);
                }
                // A reply matching VARIABLE_ERROR_ACK returns -3. This check runs after the
                // device-exception check and before the ack check.
                if (DataCheck.isContainVariableData(exState, PrinterCommands.VARIABLE_ERROR_ACK)) {
                    return -3;
                }

                if (DataCheck.isContainData(exState, cmd2)) {
                    return 0;
                }
            }
            clearStream(in, exState);
            writeData(out, cmd);

            if (waitResponse(in)) {
                readData(in, exState);

                logReceiveData(exState, cmd);

                int parseException = DataProcess.parseException(exState);
                if (parseException != 0) {
                    parseException = appendErrorState(parseException, cmd);
                    throw new JCPrinter.PrinterException(parseException);
                }
                if (DataCheck.isContainVariableData(exState, PrinterCommands.VARIABLE_ERROR_ACK)) {
                    return -3;
                }
                boolean b = DataCheck.isContainData(exState, cmd2);
                PrintLogger.info(TAG, "repeatRequestAndTimeoutWithRefuseAndExceptionProcessing", "SDK-功能测试-比对数据：\n收到的数据：" + ByteUtil.toHexLog(exState) + "\n比对数据：" + ByteUtil.toHexLog(cmd2) + "\n是否通过：" + b);
                if (b) {
                    return 0;
                }
                // After a refusal the loop waits 500 ms, and the next attempt sends the command
                // again.
                if (DataCheck.isContainData(exState, refuseCmd)) {
                    resetBytes(exState);
                    SystemClock.sleep(500);
                } else {
                    // For any other reply, the loop keeps polling for up to TIME_OUT more rounds
                    // (sleeping 10 ms when nothing is waiting) for a late ack or error before
                    // resending.
                    resetBytes(exState);
                    //未收到应答时继续等待后续数据
                    for (int i1 = 0; i1 < TIME_OUT; i1++) {
                        if (in.available() > 0) {
                            readData(in, exState);
                            logReceiveData(exState, cmd);
                            parseException = DataProcess.parseException(exState);
                            if (parseException != 0) {
                                parseException = appendErrorState(parseException, cmd);
                                throw new JCPrinter.PrinterException(parseException);
                            }
                            if (DataCheck.isContainVariableData(exState, PrinterCommands.VARIABLE_ERROR_ACK)) {
                                return -3;
                            }

                            boolean b1 = DataCheck.isContainData(exState, cmd2);
                            PrintLogger.info(TAG, "repeatRequestAndTimeoutWithRefuseAndExceptionProcessing", "SDK-功能测试-比对数据：\n收到的数据：" + ByteUtil.toHexLog(exState) + "\n比对数据：" + ByteUtil.toHexLog(cmd2) + "\n是否通过：" + b1);
                            if (b1) {
                                return 0;
                            }
                        } else {
                            SystemClock.sleep(10);
                        }
                    }
                }
            }
        }

        // Exhausted attempts return 5632, refined by command: 5641 for cancel, 5637 for page
        // start, 5638 for page end and 5640 for end.
        return appendErrorState(5632, cmd);
    }

    /**
     * 打印相关指令的发送
     * @param out       输出流
     * @param in        输入流
     * @param exState   接收数据的数组
     * @param cmd       指令
     * @param cmd2      指令响应数组
     * @param refuseCmd 拒绝响应指令
     * @return 正确：0 拒绝：-1 忙：-2 不支持：-3 超时：-4
     */
    public static int printRepeatRequestAndTimeoutWithRefuseProcessing(OutputStream out, InputStream in, byte[] exState, byte[] cmd, byte[] cmd2, byte[] refuseCmd) throws IOException {

        // Same as repeatRequestAndTimeoutWithRefuseProcessing, except that exhausted attempts give
        // -4, so callers can tell a timeout from a refusal.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(in, exState);
            writeData(out, cmd);

            if (waitResponse(in)) {
                exState = new byte[in.available()];
                readData(in, exState);

                if (DataCheck.isContainData(exState, cmd2)) {
                    return 0;
                } else if (DataCheck.isContainData(exState, refuseCmd)) {
                    return -1;
                } else if (DataCheck.isContainDataNotSupport(exState)) {
                    return -3;
                } else if (DataCheck.isContainDataBusy(exState)) {
                    return -2;
                }
                resetBytes(exState);

            }
        }

        // Only reached when every attempt was silent or held none of the four patterns.
        return -4;
    }

    // 根据命令返回错误码
    private static int appendErrorState(int code, byte[] cmd) {
        // cmd is compared by content with Arrays.equals, so only frames equal to those
        // PrinterCommands arrays match. For example, 1536 with PAGE_END_CMD gives 1544, while any
        // other command or code is returned unchanged.
        if (code == 1536) {
            if (Arrays.equals(cmd, PrinterCommands.CANCEL_PRINT_CMD)) {
                return 1542;
            }
            if (Arrays.equals(cmd, PrinterCommands.PAGE_START_CMD)) {
                return 1543;
            }
            if (Arrays.equals(cmd, PrinterCommands.PAGE_END_CMD)) {
                return 1544;
            }
            if (Arrays.equals(cmd, PrinterCommands.END_CMD)) {
                return 1545;
            }
        }
        if (code == 5632) {
            if (Arrays.equals(cmd, PrinterCommands.CANCEL_PRINT_CMD)) {
                return 5641;
            }
            if (Arrays.equals(cmd, PrinterCommands.PAGE_START_CMD)) {
                return 5637;
            }
            if (Arrays.equals(cmd, PrinterCommands.PAGE_END_CMD)) {
                return 5638;
            }
            if (Arrays.equals(cmd, PrinterCommands.END_CMD)) {
                return 5640;
            }
        }
        return code;
    }

    private static void logReceiveData(byte[] exState, byte[] cmd) {
        // Logs the received bytes only when cmd contains the page-end, end or page-start pattern;
        // it does not affect the result.
        if (DataCheck.isContainData(cmd, PrinterCommands.PAGE_END_CMD)) {
            PrintLogger.info(TAG, "logReceiveData", "SDK-功能测试-清除缓存-页结束收到指令:" + ByteUtil.toHexLog(exState));
        }
        if (DataCheck.isContainData(cmd, PrinterCommands.END_CMD)) {
            PrintLogger.info(TAG, "logReceiveData", "SDK-功能测试--清除缓存-总结束收到指令:" + ByteUtil.toHexLog(exState));
        }
        if (DataCheck.isContainData(cmd, PrinterCommands.PAGE_START_CMD)) {
            PrintLogger.info(TAG, "logReceiveData", "SDK-功能测试-清除缓存-页开始收到指令:" + ByteUtil.toHexLog(exState));
        }
    }

    /**
     * 发送请求并读取返回的数据包
     *
     * @param n 重试次数
     * @return
     */
    public static NiimbotSppPacket[] sendRequest(int n, OutputStream outputStream, InputStream inputStream, byte[] cmd) throws IOException {
        // If input is already waiting, it is parsed into packets by the packet class without
        // sending anything. Otherwise each of up to n attempts drains up to 128 bytes, sends cmd
        // and parses whatever arrives within about 500 ms; an empty array means no attempt
        // produced data.
        ArrayList<Byte> sppBytes = new ArrayList<>();
        //先从流中查看
        if (inputStream.available() > 0) {
            return NiimbotSppPacket.readFromInputStream(inputStream);
        }
        for (int i = 0; i < n; i++) {
            clearStream(inputStream, new byte[128]);
            writeData(outputStream, cmd);
            if (waitResponse(inputStream)) {
                if (inputStream.available() > 0) {
                    return NiimbotSppPacket.readFromInputStream(inputStream);
                }
            }
        }
        return new NiimbotSppPacket[]{};
    }

    /**
     * 判断输入流是否有数据  超时50*10=500ms
     *
     * @param in
     * @return
     */
    public static boolean waitResponse(InputStream in) throws IOException {
        int timeout = 0;
        // Polls every 10 ms for at most TIME_OUT (50) rounds, about 500 ms. It returns as soon as
        // one byte is waiting and never reads.
        while (timeout < TIME_OUT) {
            if (in.available() > 0) {
                return true;
            } else {
                SystemClock.sleep(10);
                timeout++;
            }
        }
        return false;
    }

    /**
     * 判断输入流是否有数据  超时10 * repeat毫秒
     *
     * @param in
     * @return
     */
    public static boolean waitResponse(InputStream in, int repeat) throws IOException {
        int timeout = 0;
        // Same polling with a round count chosen by the caller; a repeat of 0 or less returns
        // false at once.
        while (timeout < repeat) {
            if (in.available() > 0) {
                return true;
            } else {
                SystemClock.sleep(10);
                timeout++;
            }
        }
        return false;
    }

    /**
     * 重复请求并校验返回数据，匹配到应答、不支持、忙等数据时返回
     *
     * @param out    输出流
     * @param in     输入流
     * @param exData 接收数据的数组
     * @param cmd    指令
     * @param cmd2   指令响应数据
     * @return 接收到的数据
     */
    public static byte[] repeatRequestAndCheck(OutputStream out, InputStream in, byte[] exData, byte[] cmd, byte[] cmd2) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            // Pauses 10 ms before each write. Unlike most loops here, it does not drain pending
            // input first.
            SystemClock.sleep(10);
            writeData(out, cmd);
            if (waitResponse(in)) {
                resetBytes(exData);
                if (readData(in, exData) > 0) {
                    // Accepts the ack, not-supported, busy or ALTERNATE_ACK replies. The ack and
                    // the alternate reply use the variable-data comparison.
                    if (DataCheck.isContainVariableData(exData, cmd2)) {
                        return exData;
                    } else if (DataCheck.isContainDataNotSupport(exData)) {
                        return exData;
                    } else if (DataCheck.isContainDataBusy(exData)) {
                        return exData;
                    } else if (DataCheck.isContainVariableData(exData, PrinterCommands.ALTERNATE_ACK)) {
                        return exData;
                    }
                    // Any other non-empty reply stops the retries at once instead of resending.
                    break;
                }
            }
        }
        resetBytes(exData);
        return exData;
    }

    /**
     * 重复请求直到收到指定应答
     *
     * @param out    输出流
     * @param in     输入流
     * @param exData 接收数据的数组
     * @param cmd    指令
     * @param cmd2   指令响应数据
     * @return 接收到的数据
     */
    public static byte[] repeatRequestAndCheckAlways(OutputStream out, InputStream in, byte[] exData, byte[] cmd, byte[] cmd2) throws IOException {
        // Only a reply containing cmd2 ends the loop. Other replies and silence both lead to a
        // resend, up to sRepeatRequestCounts times.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            SystemClock.sleep(10);
            writeData(out, cmd);
            if (waitResponse(in)) {
                resetBytes(exData);
                // The read fills exData in place from offset 0, at most exData.length bytes.
                if (readData(in, exData) > 0 && DataCheck.isContainVariableData(exData, cmd2)) {
                    return exData;
                }
            }
        }
        resetBytes(exData);
        return exData;
    }

    /**
     * 重复请求，读取到完整的一帧数据（0x55 0x55 开头，0xAA 0xAA 结尾）后比对应答
     *
     * @param out    输出流
     * @param in     输入流
     * @param exData 接收数据的数组
     * @param cmd    指令
     * @param cmd2   指令响应数据
     * @return 结果
     */
    public static GetResultBean repeatRequestAndTimeoutOrOtherProcessing(OutputStream out, InputStream in, byte[] exData, byte[] cmd, byte[] cmd2) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            boolean complete = false;
            resetBytes(exData);
            // Each attempt writes without draining old input, so leftover bytes can share the
            // buffer with the new reply.
            writeData(out, cmd);
            int readLength = 0;
            int length = exData.length;
            int dataLength = 0;
            // Up to TIME_OUT rounds; only idle rounds sleep 10 ms. readLength grows so that later
            // reads append after earlier ones.
            for (int j = 0; j < TIME_OUT; j++) {
                // A null input stream gives state -1 immediately.
                if (in == null) {
                    return new GetResultBean(-1);
                }
                if (in.available() > 0) {
                    // Reads only into the space left; once the buffer is full, the length passed
                    // is 0.
                    readLength += readData(in, exData, readLength, length - readLength);
                    for (int k = 0; k < length && k + 4 <= length; k++) {
                        // Frame check: a 0x55 0x55 at k gives the payload length at k+3. The frame
                        // is 7 + length bytes, with the checksum at k+4+length and 0xAA 0xAA right
                        // after it; for example, length 2 at k=0 needs bytes 7 and 8 to be 0xAA.
                        if (exData[k] == 0x55 && exData[k + 1] == 0x55) {
                            dataLength = ByteUtil.byte2int(exData[k + 3]);
                        }
                        // Stops scanning when the frame would run past the buffer end; complete
                        // stays false, so more input is awaited.
                        if (dataLength + 7 + k > length) {
                            break;
                        }
                        int end = k + 4 + dataLength;
                        if (exData[end + 1] == (byte) 0xAA && exData[end + 2] == (byte) 0xAA) {
                            complete = true;
                            break;
                        }
                    }
                    if (complete) {
                        break;
                    }
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (complete) {
                // The offset of cmd2 is returned with the buffer so callers can read fields
                // relative to it.
                int index = DataResloveUtil.getByteIndexOf(exData, cmd2);
                if (index != -1) {
                    return new GetResultBean(0, index, exData);
                }
                // Not-supported gives -3 and busy gives -2; a complete frame without either is
                // discarded and the command is sent again.
                if (DataCheck.isContainDataNotSupport(exData)) {
                    return new GetResultBean(-3);
                }
                if (DataCheck.isContainDataBusy(exData)) {
                    return new GetResultBean(-2);
                }
                resetBytes(exData);
            }
        }
        return new GetResultBean(-1);
    }

    /**
     * 按包序号依次获取打印历史记录，并拼接所有返回数据
     *
     * @param out 输出流
     * @param in  输入流
     * @return 历史记录数据
     */
    public static byte[] repeatRequestAndTimeoutProcessingHistory(OutputStream out, InputStream in) throws IOException {
        ArrayList<byte[]> list = new ArrayList<>();
        int totalLength = 0;
        byte[] result = new byte[0];
        // Ten zero bytes, used to recognise the 20-byte zero array that the single-package read
        // returns when nothing answers.
        byte[] emptyData = new byte[10];
        int packageIndex = 1;
        int emptyCount = 0;
        // Two consecutive empty answers end the loop without an end frame, and result then stays
        // an empty array.
        while (emptyCount < 2) {
            // Request for package packageIndex. Its checksum is index ^ 0x52 ^ 0x01; for example,
            // index 1 gives 0x52.
            byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x52, (byte) 0x01, (byte) packageIndex, (byte) (packageIndex ^ 0x52 ^ 0x01), (byte) 0xAA, (byte) 0xAA};
            byte[] item = repeatRequestAndTimeoutSingleStripProcessingHistory(out, in, cmd);
            if (DataCheck.isContainDataNotSupport(item)) {
                return item;
            }
            if (DataCheck.isContainDataBusy(item)) {
                return item;
            }
            totalLength += item.length;
            // A package holding HISTORY_ACK is kept, the next index is requested and the empty
            // counter resets.
            if (DataCheck.isContainVariableData(item, PrinterCommands.HISTORY_ACK)) {
                list.add(item);
                packageIndex++;
                emptyCount = 0;
                continue;
            }
            // A non-empty read holding neither ack nor end is kept, and the same index is
            // requested again.
            if (!DataCheck.isContainData(item, PrinterCommands.HISTORY_END)) {
                if (DataCheck.isContainData(item, emptyData)) {
                    emptyCount++;
                    continue;
                }
                list.add(item);
                continue;
            }
            // The end frame is kept as well; then every kept read is copied in order into one
            // array of totalLength bytes.
            list.add(item);
            result = new byte[totalLength];
            int position = 0;
            for (int i = 0; i < list.size(); i++) {
                int length = list.get(i).length;
                System.arraycopy(list.get(i), 0, result, position, length);
                position += length;
            }
            break;
        }
        return result;
    }

    /**
     * 获取单条历史记录，等待输入流数据长度稳定后一次读取
     */
    private static byte[] repeatRequestAndTimeoutSingleStripProcessingHistory(OutputStream out, InputStream in, byte[] cmd) throws IOException {
        byte[] emptyData = new byte[20];
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            // Each attempt writes without draining old input first.
            writeData(out, cmd);
            if (waitResponse(in)) {
                int available = 0;
                int stableCount = 0;
                // Waits until the available count has stayed the same for six consecutive 10 ms
                // checks (stableCount must exceed 5), then reads that many bytes in one call. This
                // gathers a reply that arrives in several pieces without parsing frames.
                do {
                    if (available == in.available()) {
                        stableCount++;
                    } else {
                        stableCount = 0;
                        available = in.available();
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (stableCount <= 5);
                byte[] item = new byte[available];
                // Calls in.read directly rather than readData, so the class lock is not taken; the
                // bytes are logged on the next line.
                in.read(item);
                PrintLogger.info(TAG, "repeatRequestAndTimeoutSingleStripProcessingHistory", "read:" + ByteUtil.toHexLog(item));
                return item;
            }
        }
        // If no attempt gets a response, 20 zero bytes are returned, which the caller counts as an
        // empty answer.
        return emptyData;
    }

    /**
     * 清空流
     *
     * @param in
     */
    public static void clearStream(InputStream in, byte[] exState) throws IOException {
        int length = exState.length;
        // A null stream returns at once and leaves exState as it was.
        if (in == null) {
            return;
        }
        if (in.available() > 0) {
            // Reads at most exState.length waiting bytes in one call; longer leftovers stay in the
            // stream for the next read.
            readData(in, exState);
            //去除遗留数据
            byte[] CMD_SPACE = new byte[]{0x55, 0x55};
            byte[] CMD_SPACE2 = new byte[]{(byte) 0xAA, (byte) 0xAA};
            // If the drained bytes contain both a header 0x55 0x55 and a trailer 0xAA 0xAA, they
            // stay in exState. Otherwise, and when nothing was waiting, exState is zeroed.
            final boolean containData = DataCheck.isContainData(exState, CMD_SPACE) && DataCheck.isContainData(exState, CMD_SPACE2);
            if (!containData) {
                for (int i = 0; i < length; i++) {
                    exState[i] = 0x00;
                }
            }
        } else {
            for (int i = 0; i < length; i++) {
                exState[i] = 0x00;
            }
        }
    }

    /**
     * 重置字节组（当前实现不会修改传入的数组）
     *
     * @param array
     */
    private static void resetBytes(byte[] array) {
        byte[] temp = new byte[array.length];
    }

    /**
     * 生成可变长度指令数据
     *
     * @param cmd   指令头
     * @param data1 第一段数据
     * @param data2 第二段数据，可为空
     * @return result
     */
    private static byte[] generateVariableInstructionData(byte[] cmd, String data1, String data2) {
        // getBytes uses the platform default charset, so the byte count, not the character count,
        // sets the length fields.
        byte[] data_byte_1 = data1.getBytes();
        boolean containData2 = data2 != null && !data2.isEmpty();
        byte[] data_byte_2 = new byte[0];
        int data_byte_2_length = 0;
        int result_length;
        byte[] result;
        // cmd is copied unchanged and the total length byte goes right after it; cmd[2] seeds the
        // checksum.
        int size_0 = cmd.length;
        int size_1 = data_byte_1.length;

        int data1_size = data_byte_1.length;
        byte key1 = cmd[2];
        if (containData2) {
            data_byte_2 = data2.getBytes();
            data_byte_2_length = data_byte_2.length;
            //指令头 + 总长度 + 第一段长度 + 第一段数据 + 第二段长度 + 第二段数据 + 校验和及结尾
            result_length = size_0 + 1 + 1 + data1_size + 1 + data_byte_2_length + 3;
            // For example, a 3-byte cmd with name "ab" and password "xyz" gives a total length of
            // 7 (two length bytes plus five data bytes) and a frame of 3+1+1+2+1+3+3 = 14 bytes.
            result = new byte[result_length];
            System.arraycopy(cmd, 0, result, 0, cmd.length);
            //指令头之后的长度
            result[size_0] = (byte) (data1_size + 1 + 1 + data_byte_2_length);
        } else {
            // Without a password, the total length is data1_size + 1 and the frame ends right
            // after the name, checksum and trailer.
            result_length = size_0 + 1 + 1 + data1_size + 3;
            result = new byte[result_length];
            System.arraycopy(cmd, 0, result, 0, cmd.length);
            result[size_0] = (byte) (data1_size + 1);
        }

        // The checksum covers the command byte, the total length, each field length byte and every
        // data byte, but not the 0x55 0x55 header.
        int index = size_0;
        //默认情况
        int xor_result = key1 ^ result[index];

        result[index + 1] = (byte) size_1;
        xor_result ^= result[index + 1];

        index = index + 2;
        for (int i = 0; i < size_1; i++) {
            result[index] = data_byte_1[i];
            xor_result ^= result[index];
            index++;
        }

        if (containData2) {
            result[index] = (byte) data_byte_2_length;
            xor_result ^= result[index];

            index++;

            for (int i = 0; i < data_byte_2_length; i++) {
                result[index] = data_byte_2[i];
                xor_result ^= result[index];
                index++;
            }
        }

        //校验和及固定结尾两位
        result[index] = (byte) xor_result;
        result[index + 1] = (byte) 0xAA;
        result[index + 2] = (byte) 0xAA;
        return result;
    }

    private static byte[] generateVariableInstructionData(byte key, byte[] content) {
        // Frame: 0x55 0x55, key, one length byte, content, checksum, 0xAA 0xAA. bos.write keeps
        // only the low 8 bits of dataLen, so the length field is a single byte.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int dataLen = content.length;

        byte key1 = (byte) 0x55;
        byte key2 = (byte) 0x55;
        bos.write(key1);
        byte xor_result;
        bos.write(key2);
        bos.write(key);
        // The checksum seed is key ^ length; each content byte is then XORed in as it is written.
        xor_result = (byte) (key ^ dataLen);
        bos.write(dataLen);
        for (int i = 0; i < content.length; i++) {
            xor_result ^= content[i];
            bos.write(content[i]);
        }
        //校验和
        bos.write(xor_result);
        //固定结尾两位
        bos.write(0xAA);
        bos.write(0xAA);
        return bos.toByteArray();
    }

    /**
     * 等待数据 超时返回false
     *
     * @param receiver
     * @param duration 超时时间
     * @param if_sleep 循环暂停时长（毫秒）
     * @return
     */
    private static boolean waitInputStreamAvailable(@NonNull InputStream receiver, long duration, long if_sleep) {
        // Polls every if_sleep ms until data is waiting or duration ms have passed, then reports
        // whether data is available; an IOException counts as no data.
        long start = System.currentTimeMillis();
        try {
            while (System.currentTimeMillis() - start < duration && receiver.available() <= 0) {
                SystemClock.sleep(if_sleep);
            }
            return receiver.available() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 发送RFID写入数据指令
     *
     * @param bytes
     */
    public static int sendWriteRFID(byte[] bytes, OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback) throws IOException {
        byte[] state = new byte[30];
        // Wraps the bytes in a variable frame with command 0x70. The refuse-and-exception loop
        // then handles ack, refusal and device errors, and IOException reaches the caller.
        byte[] cmd = generateVariableInstructionData((byte) 0x70, bytes);
        return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, outputStream, inputStream,globalCallback, state, cmd, PrinterCommands.RFID_WRITE_ACK, PrinterCommands.RFID_WRITE_REFUSE);
    }

    /**
     * 设置打印模式
     *
     * @param mode 模式：1 或 2，其他值返回-3
     * @return int
     */
    public static int setPrintMode(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] buf = new byte[20];
        byte[] cmd = null;
        // Only modes 1 and 2 map to a command. Anything else returns -3 with nothing sent, the
        // same value the loop uses for not supported.
        switch (mode) {
            case 1:
                cmd = PrinterCommands.PRINT_MODE_1_CMD;
                break;
            case 2:
                cmd = PrinterCommands.PRINT_MODE_2_CMD;
                break;
            default:
                return -3;
        }
        try {
            return repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, buf, cmd, PrinterCommands.PRINT_MODE_ACK, PrinterCommands.PRINT_MODE_REFUSE);
        } catch (IOException e) {
            // On IOException the callback is told the connection is lost, then -1 is returned.
            callback.onDisConnect();
            return -1;
        }
    }

    /**
     * 设置标签材质
     *
     * @param type         材质类型
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return int
     */
    public static int setLabelMaterial(int type, OutputStream outputStream, InputStream inputStream) {
        byte[] buf = new byte[20];
        byte b1 = (byte) type;
        // The checksum folds command 0x2D, length 0x01 and the type. The loop returns -4 when
        // every attempt timed out, and an IOException gives -1.
        byte b2 = (byte) ((byte) 0x2D ^ (byte) 0x01 ^ b1);
        byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x2D, (byte) 0x01, b1, b2, (byte) 0xAA, (byte) 0xAA};
        try {
            // Unlike the density and label setters, the raw codes are returned unmapped: -1
            // refusal, -2 busy, -3 not supported, -4 timeout.
            return printRepeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, buf, cmd, LABEL_MATERIAL_ACK, LABEL_MATERIAL_REFUSE);
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * 打印结束后获取页码
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 接收到的数据
     */

    public static byte[] printWaitPageNumber(OutputStream outputStream, InputStream inputStream) {
        final byte[] cmd_wait_page_number = PrinterCommands.WAIT_PAGE_NUMBER_CMD;
        final byte[] ack_wait_page_number = PrinterCommands.WAIT_PAGE_NUMBER_ACK;

        byte[] state = new byte[100];
        try {
            synchronized (sendDataLock) {
                // One send and one read through requestPagerNumber under sendDataLock. On
                // IOException the 100-byte buffer is returned as it is.
                return requestPagerNumber(outputStream, inputStream, state, cmd_wait_page_number, ack_wait_page_number);
            }
        } catch (IOException e) {
            PrintLogger.debug(TAG, "printWaitPageNumber", "IOException:" + e.getMessage());
            e.printStackTrace();

            return state;
        }
    }

    /**
     * A3压缩发送完获取页码
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param linkId       匹配id
     * @return
     */
    public static byte[] printCompressWaitPageNumber(OutputStream outputStream, InputStream inputStream, int linkId) {
        byte[] state = new byte[100];
        byte b1 = (byte) (linkId / 256);
        byte b2 = (byte) (linkId % 256);

        // linkId is sent as two big-endian bytes, and 0x8B is 0x89 ^ 0x02; linkId 258 gives 0x01
        // 0x02 and checksum 0x88.
        final byte[] cmd_wait_page_number = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x89, (byte) 0x02, b1, b2, (byte) (b1 ^ (byte) 0x8B ^ b2), (byte) 0xAA, (byte) 0xAA};
        final byte[] compress_ack_wait_page_number = PrinterCommands.COMPRESS_PAGE_NUMBER_ACK;
        try {
            synchronized (sendDataLock) {
                return requestPagerNumber(outputStream, inputStream, state, cmd_wait_page_number, compress_ack_wait_page_number);
            }
        } catch (IOException e) {
            PrintLogger.debug(TAG, "printWaitPageNumber", "IOException:" + e.getMessage());
            e.printStackTrace();

            return state;
        }
    }

    /**
     * @param outputStream
     * @param inputStream
     * @param state
     * @param cmd_wait_page_number
     * @param ack_wait_page_number
     * @return
     */
    public static byte[] requestPagerNumber(OutputStream outputStream, InputStream inputStream, byte[] state, byte[] cmd_wait_page_number, byte[] ack_wait_page_number) throws IOException {
        // A single attempt with no draining and no retry. Every branch returns the same state
        // array, so callers must inspect its content for the ack, VARIABLE_ERROR_ACK or
        // PAGE_NUMBER_VARIABLE_ACK patterns.
        writeData(outputStream, cmd_wait_page_number);
        if (waitResponse(inputStream)) {
            resetBytes(state);
            if (readData(inputStream, state) > 0) {
                if (DataCheck.isContainVariableData(state, ack_wait_page_number)) {
                    return state;
                } else if (DataCheck.isContainVariableData(state, PrinterCommands.VARIABLE_ERROR_ACK)) {
                    return state;
                } else if (DataCheck.isContainVariableData(state, PrinterCommands.PAGE_NUMBER_VARIABLE_ACK)) {
                    return state;
                }
            } else {
                return state;
            }
        } else {
            return state;
        }
        return state;
    }

    /**
     * 发送打印机音量设置指令
     *
     * @param volume 音量
     */
    public static int printerVolumeSetterSend(int volume, OutputStream outputStream, InputStream inputStream) {
        byte s1 = (byte) volume;
        // The checksum constant 0x2F is 0x2E ^ 0x01.
        byte s2 = (byte) (s1 ^ 0x2F);
        byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x2E, (byte) 0x01, s1, s2, (byte) 0xAA, (byte) 0xAA};
        byte[] state = new byte[20];
        try {
            return repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, state, cmd, VOLUME_SET_ACK, VOLUME_SET_REFUSE);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 发送打印机防触摸设置指令
     *
     * @param type
     */
    public static int printerAntiSetterSend(int type, OutputStream outputStream, InputStream inputStream) {
        byte s1 = (byte) type;
        // The checksum constant 0x2E is 0x2F ^ 0x01.
        byte s2 = (byte) (s1 ^ 0x2E);
        byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x2F, (byte) 0x01, s1, s2, (byte) 0xAA, (byte) 0xAA};
        byte[] state = new byte[20];
        try {
            return repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, state, cmd, ANTI_SET_ACK, ANTI_SET_REFUSE);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 设置设备音量
     *
     * @param type
     * @param outputStream
     * @param inputStream
     * @return
     */
    public static int setDeviceVoiceSend(int type, OutputStream outputStream, InputStream inputStream) {
        byte m1 = (byte) 0x58;
        byte m2 = (byte) 0x03;
        byte m3 = (byte) 0x01;
        byte m4 = (byte) 0x02;
        byte m5 = (byte) type;
        // Command 0x58 with length 3. The setters send 0x01 as the first sub-byte and the getters
        // 0x02; the device methods follow with 0x02 and the Bluetooth methods with 0x01. The
        // checksum XORs all five bytes from the command on.
        byte m6 = (byte) (m1 ^ m2 ^ m3 ^ m4 ^ m5);
        byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, m1, m2, m3, m4, m5, m6, (byte) 0xAA, (byte) 0xAA};
        byte[] state = new byte[20];
        try {
            return repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, state, cmd, VOICE_SET_ACK, VOICE_SET_REFUSE);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 获取设备音量
     *
     * @param outputStream
     * @param inputStream
     * @return
     */
    public static GetResultBean getDeviceVoiceSend(OutputStream outputStream, InputStream inputStream) {
        synchronized (sendDataLock) {
            byte m1 = (byte) 0x58;
            byte m2 = (byte) 0x03;
            byte m3 = (byte) 0x02;
            byte m4 = (byte) 0x02;
            byte m5 = (byte) 0x01;
            byte m6 = (byte) (m1 ^ m2 ^ m3 ^ m4 ^ m5);
            // The last sub-byte is 0x01 in both volume getters. Both expect VOICE_GET_ACK and
            // return the framing bean for the caller to decode.
            byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, m1, m2, m3, m4, m5, m6, (byte) 0xAA, (byte) 0xAA};
            byte[] exData = new byte[20];
            try {
                return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, exData, cmd, VOICE_GET_ACK);
            } catch (IOException e) {
                e.printStackTrace();
                return new GetResultBean(-1);
            }
        }

    }

    /**
     * 设置蓝牙音量
     *
     * @param type
     * @param outputStream
     * @param inputStream
     * @return int
     */
    public static int setBluetoothVoiceSend(int type, OutputStream outputStream, InputStream inputStream) {
        byte m1 = (byte) 0x58;
        byte m2 = (byte) 0x03;
        byte m3 = (byte) 0x01;
        byte m4 = (byte) 0x01;
        byte m5 = (byte) type;
        // Same frame as the device setter, but the second sub-byte is 0x01; a busy reply is
        // reported as -2.
        byte m6 = (byte) (m1 ^ m2 ^ m3 ^ m4 ^ m5);
        byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, m1, m2, m3, m4, m5, m6, (byte) 0xAA, (byte) 0xAA};
        byte[] state = new byte[20];
        try {
            return repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, state, cmd, BT_VOICE_SET_ACK, BT_VOICE_SET_REFUSE);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 获取蓝牙音量大小
     *
     * @param outputStream
     * @param inputStream
     * @return
     */
    public static GetResultBean getBluetoothVoiceSend(OutputStream outputStream, InputStream inputStream) {
        synchronized (sendDataLock) {
            byte m1 = (byte) 0x58;
            byte m2 = (byte) 0x03;
            byte m3 = (byte) 0x02;
            byte m4 = (byte) 0x01;
            byte m5 = (byte) 0x01;
            byte m6 = (byte) (m1 ^ m2 ^ m3 ^ m4 ^ m5);
            // The same VOICE_GET_ACK pattern is matched as for the device volume query.
            byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, m1, m2, m3, m4, m5, m6, (byte) 0xAA, (byte) 0xAA};
            byte[] exData = new byte[20];
            try {
                return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, exData, cmd, VOICE_GET_ACK);
            } catch (IOException e) {
                e.printStackTrace();
                return new GetResultBean(-1);
            }
        }
    }

    //发送打印机时间设置指令  Format: {year, month, day, hour, min, sec}
    public static int setPrinterTime(int[] formatDateTime, OutputStream outputStream, InputStream inputStream) {
        // formatDateTime needs at least six entries: the year as two big-endian bytes, then month,
        // day, hour, minute and second, one byte each.
        byte b1 = (byte) (formatDateTime[0] / 256);//年份拆为两个字节
        byte b2 = (byte) (formatDateTime[0] % 256);
        final byte b3 = (byte) formatDateTime[1];//月份
        final byte b4 = (byte) formatDateTime[2];//日期
        final byte b5 = (byte) formatDateTime[3];//时
        final byte b6 = (byte) formatDateTime[4];//分
        final byte b7 = (byte) formatDateTime[5];//秒
        // The payload starts with the sub-byte 0x01. The constant 0x0E folds command 0x07, length
        // 0x08 and that sub-byte.
        byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x07, (byte) 0x08, (byte) 0x01, b1, b2, b3, b4, b5, b6, b7, (byte) (b1 ^ (byte) 0x0E ^ b2 ^ b3 ^ b4 ^ b5 ^ b6 ^ b7), (byte) 0xAA, (byte) 0xAA};
        synchronized (sendDataLock) {
            byte[] exData = new byte[20];
            try {
                return repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, exData, cmd, TIME_SET_ACK, TIME_SET_REFUSE);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    //获取打印机时间
    public static PrinterTimeBean getPrinterTime(OutputStream outputStream, InputStream inputStream) {

        // Fixed request: command 0x07, length 2, payload 0x02 0x01, and checksum 0x06 = 0x07 ^
        // 0x02 ^ 0x02 ^ 0x01.
        byte[] cmd = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x07, (byte) 0x02, (byte) 0x02, (byte) 0x01, (byte) 0x06, (byte) 0xAA, (byte) 0xAA};
        byte[] exData = new byte[40];
        PrinterTimeBean ptb = new PrinterTimeBean();
        try {
            GetResultBean bean = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, exData, cmd, PrinterCommands.TIME_GET_ACK);
            if (bean.state != 0) {
                ptb.state = bean.state;
                return ptb;
            }
            // Despite its name, state is the ack offset.
            int state = bean.index;
            if (state != -1) {
                byte[] result = bean.data;

                // The year sits big-endian at offset+5 and +6; month through second follow in the
                // next five bytes.
                ptb.year = ByteUtil.byte2int(result[state + 5]) * 256 + ByteUtil.byte2int(result[state + 6]);
                ptb.month = ByteUtil.byte2int(result[state + 7]);
                ptb.day = ByteUtil.byte2int(result[state + 8]);
                ptb.hour = ByteUtil.byte2int(result[state + 9]);
                ptb.minute = ByteUtil.byte2int(result[state + 10]);
                ptb.second = ByteUtil.byte2int(result[state + 11]);

                ptb.state = 0;
                return ptb;
            }
            return ptb;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the catch path reaches this line, which marks the result -1.
        ptb.state = -1;
        return ptb;
    }


    //键功能设置
    public static int setKeyFunction(final int[] data, final OutputStream outputStream, final InputStream inputStream) {

        //数据长度
        final int length = data.length + 1;
        // The length byte counts the sub-byte 1 plus one byte per entry of data. The checksum
        // starts as length ^ 0x09 ^ 0x01 and folds in each entry; data {1,2,3,4} gives length 5
        // and checksum 0x09.
        byte show_hide_button = (byte) length;
        show_hide_button = (byte) (show_hide_button ^ 0x09);
        show_hide_button = (byte) (show_hide_button ^ 0x01);

        //按键数据
        ArrayList<Byte> arraylist = new ArrayList<>();
        arraylist.add((byte) 0x55);
        arraylist.add((byte) 0x55);
        arraylist.add((byte) 0x09);
        arraylist.add((byte) (length));
        arraylist.add((byte) 1);
        for (int i = 0; i < data.length; i++) {
            arraylist.add((byte) data[i]);
            show_hide_button = (byte) (show_hide_button ^ (byte) data[i]);
        }
        arraylist.add((byte) show_hide_button);
        arraylist.add((byte) 0xAA);
        arraylist.add((byte) 0xAA);

        //cmd命令
        final byte[] cmd = new byte[arraylist.size()];
        for (int i = 0; i < arraylist.size(); i++) {
            cmd[i] = arraylist.get(i);
        }
        byte[] buf = new byte[20];
        try {
            return repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, buf, cmd, KEY_SET_ACK, KEY_SET_REFUSE);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    //获取键功能设置
    public static KeyFunctionBean getKeyFunction(OutputStream out, InputStream in) {
        synchronized (sendDataLock) {
            byte[] cmd = {(byte) 0x55, (byte) 0x55, (byte) 0x09, (byte) 0x02, (byte) 0x02, (byte) 0x01, (byte) 0x08, (byte) 0xAA, (byte) 0xAA};
            byte[] exData = new byte[40];
            KeyFunctionBean kfb = new KeyFunctionBean();
            try {
                GetResultBean bean = repeatRequestAndTimeoutOrOtherProcessing(out, in, exData, cmd, PrinterCommands.KEY_GET_ACK);
                if (bean.state != 0) {
                    kfb.state = bean.state;
                }
                int state = bean.index;
                if (state != -1) {
                    byte[] result = bean.data;

                    // The length byte at offset+3 is read as a signed byte. The payload starts at
                    // offset+4 with one leading byte, then (length-1)/2 key/value pairs follow;
                    // length 5 gives two pairs at offsets +5/+6 and +7/+8.
                    int length = (int) result[state + 3];
                    // TreeMap keeps the keys sorted, and a repeated key keeps the last value read.
                    TreeMap<Integer, Integer> map = new TreeMap<>();
                    int[] key_array = new int[length - 1];
                    for (int i = 0; i < (length - 1) / 2; i++) {
                        map.put(ByteUtil.byte2int(result[state + 4 + (2 * i + 1)]), ByteUtil.byte2int(result[state + 4 + (2 * i + 2)]));
                    }

                    kfb.state = 0;
                    kfb.keyFunction = map;
                    return kfb;
                }
                // With no ack offset, a not-supported reply gives -3; otherwise the state set
                // earlier is kept.
                if (DataCheck.isContainDataNotSupport(exData)) {
                    //不对返回表明打印机暂不支持
                    kfb.state = -3;
                }
                return kfb;
            } catch (Exception e) {
                e.printStackTrace();
            }
            kfb.state = -1;
            return kfb;
        }
    }

    /**
     * 查询当前打印质量值
     *
     * @return int
     */
    public static int getPrintQuality(OutputStream out, InputStream in) {
        synchronized (sendDataLock) {
            // Fixed query: command 0x0D with payload 0x01 0x01, checksum 0x0F.
            byte[] cmd = {(byte) 0x55, (byte) 0x55, (byte) 0x0D, (byte) 0x02, (byte) 0x01, (byte) 0x01, (byte) 0x0F, (byte) 0xAA, (byte) 0xAA};
            byte[] exData = new byte[20];
            try {
                GetResultBean bean = repeatRequestAndTimeoutOrOtherProcessing(out, in, exData, cmd, PrinterCommands.PRINT_QUALITY_ACK);
                if (bean.state != 0) {
                    return bean.state;
                }
                int state = bean.index;
                if (state != -1) {
                    byte[] result = bean.data;
                    // The quality byte at offset+5 is returned as a signed byte widened to int.
                    return result[state + 5];
                } else if (DataCheck.isContainDataNotSupport(exData)) {
                    //不对返回表明打印机暂不支持
                    return -3;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return -1;
        }
    }

    /**
     * 查询半切深度
     *
     * @return
     */
    public static HalfCutResult getHalfCut(OutputStream out, InputStream in) {
        // Fixed query 0x5C with checksum 0x5D. The result starts at -1 and only changes on an ack
        // or a not-supported reply.
        byte[] cmd = {(byte) 0x55, (byte) 0x55, (byte) 0x5C, (byte) 0x02, (byte) 0x02, (byte) 0x01, (byte) 0x5D, (byte) 0xAA, (byte) 0xAA};
        byte[] exData = new byte[20];
        HalfCutResult getCutHeightResult = new HalfCutResult(-1);

        synchronized (sendDataLock) {
            try {
                GetResultBean bean = repeatRequestAndTimeoutOrOtherProcessing(out, in, exData, cmd, PrinterCommands.HALF_CUT_GET_ACK);
                if (bean.state != 0) {
                    return new HalfCutResult(bean.state);
                }
                int state = bean.index;
                if (state != -1) {
                    byte[] result = bean.data;

                    getCutHeightResult.code = 0;

                    // The depth byte at offset+5 is taken without byte2int, so it keeps its sign,
                    // matching the way setHalfCut folds negative depths into one byte.
                    getCutHeightResult.cutDepth = result[state + 5];

                } else if (DataCheck.isContainDataNotSupport(exData)) {
                    getCutHeightResult.code = -3;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return getCutHeightResult;
    }


    /**
     * 气管校准
     *
     * @return int
     */
    public static int setTrachealCalibration(OutputStream out, InputStream in) {
        // Fixed frame: command 0x0E, length 3, payload 0x01 0x01 0x01, checksum 0x0C.
        byte[] cmd = {(byte) 0x55, (byte) 0x55, (byte) 0x0E, (byte) 0x03, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x0C, (byte) 0xAA, (byte) 0xAA};
        byte[] exData = new byte[20];

        synchronized (sendDataLock) {
            try {
                return repeatRequestAndTimeoutWithRefuseProcessing(out, in, exData, cmd, PrinterCommands.TRACHEAL_CAL_ACK, PrinterCommands.TRACHEAL_CAL_REFUSE);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * 设置气管长度
     *
     * @param length 气管长度
     * @param out    输出流
     * @param in     输入流
     * @return per
     */
    public static int setTrachealLength(int length, OutputStream out, InputStream in) {
        byte m = (byte) (length / 256);
        byte n = (byte) (length % 256);
        // The length follows the sub-bytes 0x01 0x02 as two big-endian bytes, and 0x09 folds 0x0E
        // ^ 0x04 ^ 0x01 ^ 0x02; length 300 gives 0x01 0x2C and checksum 0x24.
        byte[] cmd = {(byte) 0x55, (byte) 0x55, (byte) 0x0E, (byte) 0x04, (byte) 0x01, (byte) 0x02, m, n, (byte) (m ^ (byte) 0x09 ^ n), (byte) 0xAA, (byte) 0xAA};
        byte[] exData = new byte[20];

        synchronized (sendDataLock) {
            try {
                return repeatRequestAndTimeoutWithRefuseProcessing(out, in, exData, cmd, PrinterCommands.TRACHEAL_LEN_ACK, PrinterCommands.TRACHEAL_LEN_REFUSE);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * 半切深度设置
     *
     * @param depth 半切深度
     * @param out   输出流
     * @param in    输入流
     * @return
     */
    public static int setHalfCut(int depth, OutputStream out, InputStream in) {
        //负数转换为对应的无符号值
        if (depth < 0) {
            depth = 256 + depth;
        }
        byte m = (byte) depth;
        // 0x5F folds command 0x5C, length 0x02 and sub-byte 0x01. Depth -3 becomes 253 (0xFD),
        // which gives checksum 0xA2.
        byte n = (byte) ((byte) m ^ (byte) 0x5F);

        byte[] cmd = {(byte) 0x55, (byte) 0x55, (byte) 0x5C, (byte) 0x02, (byte) 0x01, m, n, (byte) 0xAA, (byte) 0xAA};
        byte[] exData = new byte[20];

        synchronized (sendDataLock) {
            try {
                return repeatRequestAndTimeoutWithRefuseProcessing(out, in, exData, cmd, PrinterCommands.HALF_CUT_SET_ACK, PrinterCommands.HALF_CUT_SET_REFUSE);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * 设置圆头标签参数 管类型   宽度
     *
     * @return int
     */
    public static int setTubeTypeAndWidth(TubeInfoResult info, OutputStream out, InputStream in) {
        //宽度发送的是实际宽度的100倍
        int round_width = (int) (info.width * 100);
        // The int cast truncates, so 4.567 becomes 456; 4.5 becomes 450 and is sent as 0x01 0xC2.
        byte width_high = (byte) (round_width / 256);
        byte width_low = (byte) (round_width % 256);

        // 0x0A folds command 0x0F, length 0x05 and the two 0x01 sub-bytes; the type contributes
        // its low byte.
        byte verify = (byte) ((byte) info.type ^ (byte) 0x0A ^ width_high ^ width_low);
        byte[] cmd = {(byte) 0x55, (byte) 0x55, (byte) 0x0F, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) info.type, width_high, width_low, verify, (byte) 0xAA, (byte) 0xAA};
        byte[] exData = new byte[20];

        synchronized (sendDataLock) {
            try {
                return repeatRequestAndTimeoutWithRefuseProcessing(out, in, exData, cmd, PrinterCommands.TUBE_SET_ACK, PrinterCommands.TUBE_SET_REFUSE);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * 设置本地模版数据
     * @param templates
     * @param out
     * @param in
     * @return
     */
    public static int setLocalTemplateData(List<LocalTemplateSettings> templates, OutputStream out, InputStream in) {
        // Each template takes 35 payload bytes: fifteen one-byte fields, eight two-byte fields and
        // the four-byte expiration date. byteSize adds 8 bytes for header, command, length,
        // sub-byte, checksum and trailer; two templates give length 71 and 78 bytes in all.
        int byteSize = 8 + templates.size() * 35;
        int length = templates.size() * 35 + 1;

        ByteBuffer byteBuffer = ByteBuffer.allocate(byteSize);
        byteBuffer.put((byte) 0x55);
        byteBuffer.put((byte) 0x55);
        byteBuffer.put((byte) 0x11);
        byteBuffer.put((byte) length);
        byteBuffer.put((byte) 1);


        // The checksum is seeded with command ^ length ^ sub-byte. Each field helper writes its
        // bytes into the buffer in the order the printer reads them and folds them into the
        // checksum.
        byte checkSum = calculateInitialChecksum((byte) 0x11, (byte) length, (byte) 1);
        for (LocalTemplateSettings item : templates) {
            checkSum = updateChecksum(byteBuffer, checkSum, (byte) item.timeSequence);
            checkSum = updateChecksum(byteBuffer, checkSum, (byte) item.orientation);
            checkSum = updateChecksum(byteBuffer, checkSum, (byte) item.isInverse);
            checkSum = updateChecksum(byteBuffer, checkSum, (byte) item.languageCode);
            checkSum = updateChecksum(byteBuffer, checkSum, (byte) item.fontSize);
            checkSum = updateChecksum(byteBuffer, checkSum, (byte) item.hourFormat);
            checkSum = updateCheckShortIntSum(byteBuffer, checkSum, item.rowIndex);
            checkSum = updateCheckShortIntSum(byteBuffer, checkSum, item.columnIndex);
            checkSum = updateCheckShortIntSum(byteBuffer, checkSum, item.width);
            checkSum = updateCheckShortIntSum(byteBuffer, checkSum, item.height);
            checkSum = updateChecksum(byteBuffer, checkSum, (byte) item.dateFormat);
            checkSum = updateChecksum(byteBuffer, checkSum, (byte) item.timeFormat);
            checkSum = updateChecksum(byteBuffer, checkSum, (byte) item.displayWeek);
            checkSum = updateCheckShortIntSum(byteBuffer, checkSum, item.weekRowIndex);
            checkSum = updateCheckShortIntSum(byteBuffer, checkSum, item.weekColumnIndex);
            checkSum = updateChecksum(byteBuffer, checkSum, (byte) item.add);
            //有效期占四个字节
            checkSum = updateChecksum(byteBuffer, checkSum, item.expirationDate);
            checkSum = updateCheckShortIntSum(byteBuffer, checkSum, item.showX);
            checkSum = updateCheckShortIntSum(byteBuffer, checkSum, item.showY);
            checkSum = updateChecksum(byteBuffer, checkSum, (byte) item.align);
            checkSum = updateChecksum(byteBuffer, checkSum, (byte) item.bold);
            checkSum = updateChecksum(byteBuffer, checkSum, (byte) item.underline);
            checkSum = updateChecksum(byteBuffer, checkSum, (byte) item.expirationUnit);
            checkSum = updateChecksum(byteBuffer, checkSum, (byte) item.expirationValue);
        }
        byteBuffer.put(checkSum);

        byteBuffer.put((byte) 0xAA);
        byteBuffer.put((byte) 0xAA);

        byte[] state = new byte[20];

        // The lock is taken only around the exchange; the frame is built before it.
        synchronized (sendDataLock) {
            try {
                return repeatRequestAndTimeoutWithRefuseProcessing(out, in, state, byteBuffer.array(), TEMPLATE_SET_ACK, TEMPLATE_SET_REFUSE);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * 设置当前时间格式
     *
     * @param timeFormat 时间格式
     * @param out        输出流
     * @param in         输入流
     * @return per
     */
    public static int setCurrentTimeFormat(int timeFormat, OutputStream out, InputStream in) {
        byte b = (byte) timeFormat;
        // 0x11 folds command 0x11, length 0x02 and sub-byte 0x02, leaving only the format byte;
        // format 1 gives checksum 0x10.
        byte checkSum = (byte) ((byte) b ^ (byte) 0x11);
        byte[] cmd = {(byte) 0x55, (byte) 0x55, (byte) 0x11, (byte) 0x02, (byte) 0x02, b, checkSum, (byte) 0xAA, (byte) 0xAA};
        byte[] exData = new byte[20];

        synchronized (sendDataLock) {
            try {
                return repeatRequestAndTimeoutWithRefuseProcessing(out, in, exData, cmd, PrinterCommands.TIME_FORMAT_SET_ACK, PrinterCommands.TIME_FORMAT_SET_REFUSE);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    public static int setOutNet(OutNetParameter params, OutputStream out, InputStream in) {
        byte[] domainBytes;
        byte[] clientIdBytes;
        byte[] userNameBytes;
        byte[] passwordBytes;
        byte[] pushBytes;
        byte[] subscribeBytes;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The body starts with the server type byte, then holds one entry per setting: an
            // action number, a length byte and the setting's bytes.
            bos.write(params.serverType);

            //域名
            int action = 0x01;
            bos.write(action);
            // The domain entry (action 1) is always written, cut to 50 bytes.
            domainBytes = params.domain.getBytes();
            if (domainBytes.length > 50)
                domainBytes = Arrays.copyOfRange(domainBytes, 0, 50);
            bos.write(domainBytes.length);
            bos.write(domainBytes);

            //端口
            if (params.port != 0) {
                // A nonzero port adds action 2 with length 2 and the port big-endian; 8080 gives
                // 0x1F 0x90.
                action = 0x02;
                bos.write(action);
                int edition = 2;
                bos.write(edition);
                int m = params.port / 256;
                bos.write(m);
                bos.write(params.port % 256);
            }

            // Optional text entries are added only when non-empty, each cut to a byte limit:
            // clientId 30, userName 80, password 30, pushTheme and subscribeTheme 15.
            if (!TextUtils.isEmpty(params.clientId)) {
                action = 0x03;
                bos.write(action);
                clientIdBytes = params.clientId.getBytes();
                if (clientIdBytes.length > 30) {
                    clientIdBytes = Arrays.copyOfRange(clientIdBytes, 0, 30);
                }
                bos.write(clientIdBytes.length);
                bos.write(clientIdBytes);
            }

            if (!TextUtils.isEmpty(params.userName)) {
                action = 0x04;
                bos.write(action);
                userNameBytes = params.userName.getBytes();
                if (userNameBytes.length > 80) {
                    userNameBytes = Arrays.copyOfRange(userNameBytes, 0, 80);
                }

                bos.write(userNameBytes.length);
                bos.write(userNameBytes);
            }

            if (!TextUtils.isEmpty(params.password)) {
                action = 0x05;
                bos.write(action);
                passwordBytes = params.password.getBytes();
                if (passwordBytes.length > 30) {
                    passwordBytes = Arrays.copyOfRange(passwordBytes, 0, 30);
                }
                bos.write(passwordBytes.length);
                bos.write(passwordBytes);
            }

            if (!TextUtils.isEmpty(params.pushTheme)) {
                action = 0x06;
                bos.write(action);
                pushBytes = params.pushTheme.getBytes();
                if (pushBytes.length > 15) {
                    pushBytes = Arrays.copyOfRange(pushBytes, 0, 15);
                }
                bos.write(pushBytes.length);
                bos.write(pushBytes);
            }

            if (!TextUtils.isEmpty(params.subscribeTheme)) {
                action = 0x07;
                bos.write(action);
                subscribeBytes = params.subscribeTheme.getBytes();
                if (subscribeBytes.length > 15) {
                    subscribeBytes = Arrays.copyOfRange(subscribeBytes, 0, 15);
                }
                bos.write(subscribeBytes.length);
                bos.write(subscribeBytes);
            }

        } catch (Exception e) {
        }
        // An exception while building the body, such as a null domain, is swallowed, and the body
        // keeps only the entries written before it.
        byte[] data = bos.toByteArray();
        int length = data.length;

        ArrayList<Byte> arrayList = new ArrayList<>();
        arrayList.add((byte) 0x55);
        arrayList.add((byte) 0x55);
        int key = 0x10;
        arrayList.add((byte) key);

        // The frame length here takes two big-endian bytes, unlike the one-byte length of the
        // other frames.
        int length1 = length / 256;
        arrayList.add((byte) length1);
        length1 = length % 256;
        arrayList.add((byte) length1);

        // The seed uses only the low byte of length ^ key; a 20-byte body starts from 0x14 ^ 0x10
        // = 0x04.
        byte verify = (byte) (length ^ key);

        for (int i = 0; i < data.length; i++) {
            arrayList.add(data[i]);
            verify = (byte) (verify ^ data[i]);
        }
        arrayList.add((byte) verify);
        arrayList.add((byte) 0xAA);
        arrayList.add((byte) 0xAA);
        byte[] cmd = new byte[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
            cmd[i] = arrayList.get(i);
        }

        byte[] state = new byte[20];

        try {
            // -4 means every attempt timed out, -1 a refusal; any exception also gives -1.
            return printRepeatRequestAndTimeoutWithRefuseProcessing(out, in, state, cmd, PrinterCommands.OUT_NET_ACK, PrinterCommands.OUT_NET_REFUSE);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * 查询圆头标签参数 管类型 直径
     *
     * @param out 输出流
     * @param in  输入流
     * @return info
     */
    public static TubeInfoResult getTubeTypeAndWidth(OutputStream out, InputStream in) {
        // m is 0x0E, the XOR of command 0x0F, length 0x03 and the payload 0x01 0x02 0x01.
        byte m = (byte) (01 ^ 0x0E ^ 01);
        byte[] cmd = {(byte) 0x55, (byte) 0x55, (byte) 0x0F, (byte) 0x03, (byte) 0x01, (byte) 0x02, (byte) 0x01, m, (byte) 0xAA, (byte) 0xAA};
        byte[] exData = new byte[20];
        TubeInfoResult info = new TubeInfoResult();
        info.code = -1;
        synchronized (sendDataLock) {
            try {
                GetResultBean bean = repeatRequestAndTimeoutOrOtherProcessing(out, in, exData, cmd, PrinterCommands.TUBE_GET_ACK);
                if (bean.state != 0) {
                    info.code = bean.state;
                    return info;
                }
                int state = bean.index;
                if (state != -1) {
                    byte[] result = bean.data;
                    info.code = 0;
                    // The type at offset+6 is kept as a signed byte; the width follows at +7 and
                    // +8, big-endian, in hundredths.
                    info.type = result[state + 6];

                    int tempWidth = (int) ByteUtil.byte2int(result[state + 7]) * 256 + ByteUtil.byte2int(result[state + 8]);
                    // The width is rounded to two decimals; 450 gives 4.50.
                    BigDecimal roundWidth = new BigDecimal((tempWidth / 100.0f));//除以100，保留两位数
                    roundWidth = roundWidth.setScale(2, RoundingMode.HALF_DOWN);
                    info.width = roundWidth.floatValue();

                } else if (DataCheck.isContainDataNotSupport(exData)) {
                    //不对返回表明打印机暂不支持
                    info.code = -3;
                    return info;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return info;
        }
    }

    /**
     * 查询当前时间格式
     *
     * @param out 输出流
     * @param in  输入流
     * @return timeFormat
     */
    public static CurrentTimeFormatResult getCurrentTimeFormat(OutputStream out, InputStream in) {
        // 0x13 is 0x12 ^ 0x02 ^ 0x02 ^ 0x01.
        byte m = (byte) 0x13;
        byte[] cmd = {(byte) 0x55, (byte) 0x55, (byte) 0x12, (byte) 0x02, (byte) 0x02, (byte) 0x01, m, (byte) 0xAA, (byte) 0xAA};
        byte[] exData = new byte[20];

        CurrentTimeFormatResult timeFormatResult = new CurrentTimeFormatResult(-1);
        synchronized (sendDataLock) {
            try {
                GetResultBean bean = repeatRequestAndTimeoutOrOtherProcessing(out, in, exData, cmd, PrinterCommands.TIME_FORMAT_GET_ACK);
                if (bean.state != 0) {
                    timeFormatResult.code = bean.state;
                    return timeFormatResult;
                }
                int state = bean.index;
                if (state != -1) {
                    byte[] result = bean.data;
                    timeFormatResult.code = 0;
                    // The format byte at offset+5 is kept as a signed byte.
                    timeFormatResult.timeFormat = result[state + 5];
                } else if (DataCheck.isContainDataNotSupport(exData)) {
                    //不对返回表明打印机暂不支持
                    timeFormatResult.code = -3;
                    return timeFormatResult;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return timeFormatResult;
        }
    }

    /**
     * 获取当前本地模版信息
     * @param out
     * @param in
     * @return
     */
    public static TemplateInfoResult getTemplateInfo(OutputStream out, InputStream in) {
        byte m = (byte) 0x10;
        // Same command 0x12 as the time-format query but with sub-byte 0x01, so the checksum is
        // 0x10.
        byte[] cmd = {(byte) 0x55, (byte) 0x55, (byte) 0x12, (byte) 0x02, (byte) 0x01, (byte) 0x01, m, (byte) 0xAA, (byte) 0xAA};
        byte[] exData = new byte[100];

        TemplateInfoResult templateInfoResult = new TemplateInfoResult();
        templateInfoResult.code = -1;
        synchronized (sendDataLock) {
            try {
                GetResultBean bean = repeatRequestAndTimeoutOrOtherProcessing(out, in, exData, cmd, PrinterCommands.TEMPLATE_INFO_ACK);
                if (bean.state != 0) {
                    templateInfoResult.code = bean.state;
                    return templateInfoResult;
                }
                int state = bean.index;
                if (state != -1) {
                    byte[] result = bean.data;

                    templateInfoResult.code = 0;
                    // Takes 32 bytes from offset+5 and turns them into 64 upper-case hex
                    // characters; copyOfRange pads with zeros past the buffer end.
                    byte[] template = Arrays.copyOfRange(result, state + 5, state + 37);
                    templateInfoResult.templateInfo = ByteUtil.toHex(template).toUpperCase();
                } else if (DataCheck.isContainDataNotSupport(exData)) {
                    //不对返回表明打印机暂不支持
                    templateInfoResult.code = -3;
                    return templateInfoResult;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return templateInfoResult;
        }
    }

    public static LocalTemplateHistoryResult getTemplateHistory(OutputStream out, InputStream in) {
        LocalTemplateHistoryResult result = new LocalTemplateHistoryResult();
        result.code = -1;

        // Reads for 3 seconds from just before the single write; every 0x17 frame adds one record,
        // and a frame with length 0 returns early.
        int time = 3;
        synchronized (sendDataLock) {
            try {
                clearStream(in, new byte[40]);

                long start = System.currentTimeMillis();
                // The request checksum 0x17 is 0x17 ^ 0x01 ^ 0x01.
                writeData(out, new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x17, (byte) 0x01, (byte) 0x01, (byte) 0x17, (byte) 0xAA, (byte) 0xAA});

                byte[] temp;
                int position;
                byte[] cmd = {(byte) 0x55, (byte) 0x55, (byte) 0x17};
                while (System.currentTimeMillis() - start < time * 1000) {
                    if (waitResponse(in)) {
                        temp = new byte[in.available()];
                        readData(in, temp);

                        // Only the first 0x17 frame in each read is parsed.
                        position = DataResloveUtil.getByteIndexOf(temp, cmd);
                        if (position != -1) {
                            result.code = 0;
                            // The length is read as a signed byte. A record needs 23 bytes: six
                            // time bytes, a key byte, an 8-byte templateId and an 8-byte uuid.
                            int lenght = temp[position + 3];

                            if (lenght == 0)
                                return result;
                            byte[] item = Arrays.copyOfRange(temp, (position + 4), (position + 4) + lenght);
                            LocalTemplateHistoryResult.LocalTemplateHistory history = new LocalTemplateHistoryResult.LocalTemplateHistory();
                            history.year = ByteUtil.byte2int(item[0]);
                            history.month = ByteUtil.byte2int(item[1]);
                            history.day = ByteUtil.byte2int(item[2]);
                            history.hour = ByteUtil.byte2int(item[3]);
                            history.minute = ByteUtil.byte2int(item[4]);
                            history.second = ByteUtil.byte2int(item[5]);

                            history.key = ByteUtil.byte2int(item[6]);
                            // new String uses the platform default charset.
                            history.templateId = new String(Arrays.copyOfRange(item, 7, 15));//模版id
                            history.uuid = new String(Arrays.copyOfRange(item, 15, 23));//uuid从15开始的

                            result.history.add(history);
                        } else if (DataCheck.isContainDataNotSupport(temp)) {
                            result.code = -3;
                            return result;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Once the 3 seconds pass, the records collected so far are returned with code 0 if
            // any 0x17 frame arrived, otherwise -1.
            return result;
        }
    }

    private static byte calculateInitialChecksum(byte... initialBytes) {
        // XOR of all given bytes; with no arguments the result is 0.
        byte checkSum = 0;
        for (byte b : initialBytes) {
            checkSum ^= b;
        }
        return checkSum;
    }

    public static byte[] printerAreaGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] cmd, int cmdType) {
        byte[] state = new byte[20];
        synchronized (sendDataLock) {
            // Sends the info type 15 request once, with no retry. The parameters cmd and cmdType
            // are not used in this method.
            byte[] command = DataGenerator.generateGetPrinterInfoType(15);
            try {
                clearStream(inputStream, state);
                writeData(outputStream, command);
                if (waitResponse(inputStream)) {
                    // The reply goes into an array sized to the bytes available. With no reply,
                    // the 20-byte buffer is returned as clearStream left it.
                    state = new byte[inputStream.available()];
                    readData(inputStream, state);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return state;
    }

    public static GetResultBean getVolumeLevel(OutputStream outputStream, InputStream inputStream) {
        byte[] state = new byte[20];
        try {
            // One framing-loop exchange taken without sendDataLock; an IOException gives a bean
            // with state -1.
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, state, PrinterCommands.VOLUME_GET_CMD, PrinterCommands.VOLUME_GET_ACK);
        } catch (IOException e) {
            e.printStackTrace();
            return new GetResultBean(-1);
        }
    }

    public static byte[] getCompressCommand(byte[] data, int linkId) {
        // 10 bytes of overhead: header 2, key 1, two length bytes, two linkId bytes, checksum and
        // two trailer bytes.
        byte[] result = new byte[data.length + 10];
        result[0] = 0x55;
        result[1] = 0x55;
        byte key = (byte) 0x87;
        result[2] = key;

        // The length counts linkId plus data; 100 data bytes give 102, sent as 0x00 0x66.
        int length = data.length + 2;

        result[3] = (byte) (length / 256);
        result[4] = (byte) (length % 256);

        result[5] = (byte) (linkId / 256);
        result[6] = (byte) (linkId % 256);

        //校验和
        byte checkSum = (byte) (key ^ result[3] ^ result[4] ^ result[5] ^ result[6]);//校验和

        // The checksum folds the key, both length bytes, both linkId bytes and every data byte,
        // but not the header.
        for (int i = 0; i < data.length; i++) {
            result[i + 7] = data[i];
            checkSum ^= data[i];
        }

        result[result.length - 1] = (byte) 0xAA;
        result[result.length - 2] = (byte) 0xAA;

        // The checksum goes just before the two trailer bytes, at length - 3.
        result[result.length - 3] = checkSum;
        return result;
    }

    /**
     * 获取A3压缩命令
     *
     * @param data
     * @param linkId
     * @return
     */
    public static byte[] getCompressImage(byte[] data, int linkId) {
        // 12 bytes of overhead, because the length field for command 0xA7 takes four bytes.
        byte[] result = new byte[data.length + 12];
        result[0] = 0x55;
        result[1] = 0x55;

        result[2] = (byte) 0xA7;//长指令
        long length = data.length + 2;

        PrintLogger.info(TAG, "A3数据长度", "dataLength：" + length);

        //32位长度
        result[3] = (byte) (length >> 24);
        // Big-endian 32-bit length of linkId plus data; 70000 data bytes give 70002, sent as 0x00
        // 0x01 0x11 0x72.
        result[4] = (byte) (length >> 16);
        result[5] = (byte) (length >> 8);
        result[6] = (byte) (length);

        result[7] = (byte) (linkId / 256);
        result[8] = (byte) (linkId % 256);

        //校验和
        byte checkSum = (byte) (result[2] ^ result[3] ^ result[4] ^ result[5] ^ result[6] ^ result[7] ^ result[8]);//校验和

        // Data starts at offset 9, after the four length bytes and two linkId bytes, and every
        // data byte is folded into the checksum.
        for (int i = 0; i < data.length; i++) {
            result[i + 9] = data[i];
            checkSum ^= data[i];
        }

        result[result.length - 1] = (byte) 0xAA;
        result[result.length - 2] = (byte) 0xAA;

        result[result.length - 3] = checkSum;
        return result;
    }
}
