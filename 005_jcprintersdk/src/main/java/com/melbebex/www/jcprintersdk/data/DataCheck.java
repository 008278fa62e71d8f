/*
 * Checks and decodes reply bytes read back from a printer. Most replies use the packet frame
 * described below: 0x55 0x55, a command byte, a length byte, the payload, an XOR checksum and 0xAA
 * 0xAA. Packets are found by byte-pattern searches, verified, and turned into strings, numbers,
 * maps or PrinterInfo objects. The heartbeat parsers compare each status value with the last one
 * kept in the shared HeartStatusHolder.heartStatus and call the Callback only when it changes. The
 * acknowledgement checks read a 20-byte reply and turn any device error into a
 * JCPrinter.PrinterException; otherwise they keep writing a resend request until the expected
 * reply arrives, pausing 100 ms on busy replies. Query decoders report the not-supported and busy
 * markers as -3 and -2, and use -1 for anything they cannot parse.
 */
package com.melbebex.www.jcprintersdk.data;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.HeartStatusHolder;
import com.melbebex.www.jcprintersdk.PrintCommands;
import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResolveUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * 数据校验
 */
public class DataCheck {
    private static final String TAG = "DataCheck";
    public static boolean sAllowReportException = true;
    public static final int END_PAGE_PRINT = 0x01;

    /**
     * Number of rounds without any response that the status-returning repeatCheckData tolerates
     * before it throws PrinterException(5632); the boolean variant does not count missed
     * responses.
     */
    private static final int REPEAT_REQUEST_COUNTS = 10;

    /**
     * Total heartbeat packet lengths, from the first header byte through the two trailing 0xAA
     * bytes, chosen per command code in parsePrinterAdvancedData; these are public and non-final,
     * so reassigning one changes where the checksum and tail are looked for.
     */
    public static int HEART_BEAT_DATA_LENGTH_17 = 17;
    public static int HEART_BEAT_DATA_LENGTH_27 = 27;
    public static int HEART_BEAT_DATA_LENGTH_26 = 26;
    public static int HEART_BEAT_DATA_LENGTH_20 = 20;


    /**
     * Caps the number of write-and-read rounds in both repeatCheckData loops (50 rounds, not a
     * time unit); exceeding it throws PrinterException(5643).
     */
    private static final int TIME_OUT = 5 * 10;

    /**
     * Plain substring search: returns true as soon as the whole target appears at some offset in
     * resources. For example, resources {1,2,3} and target {2,3} match at i=1 because 1+2 <= 3 and
     * resources[2] == 3. A null or empty resources gives false.
     */
    public static boolean isContainData(byte[] resources, byte[] target) {
        if (resources == null || resources.length == 0) {
            return false;
        }

        boolean containData = false;
        int length = resources.length;
        int targetLen = target.length;
        // An empty target counts as not found rather than trivially present.
        if (resources.length == 0 || targetLen == 0) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            // The (i + targetLen) <= length bound keeps resources[i + j] inside the array. For a
            // one-byte target the inner loop never runs and j starts equal to targetLen, so one
            // matching byte is a hit.
            if (resources[i] == target[0] && (i + targetLen) <= length) {

                int j = 1;
                for (; j < targetLen; j++) {
                    if (resources[i + j] != target[j]) {
                        break;
                    }
                }

                if (j == targetLen) {
                    containData = true;
                    break;
                }
            }
        }
        return containData;
    }


    /**
     * 返回字节中是否包含不支持的标志
     */
    public static boolean isContainDataNotSupport(byte[] resource) {
        // Callers that test both markers mostly test this one first, so a reply holding both is
        // reported as not supported; getPrinterRfidSuccessTimes tests busy first instead.
        return isContainData(resource, PrintCommands.cmdTypeZero);
    }

    /**
     * 返回字节中是否包含繁忙的标志
     */
    public static boolean isContainDataBusy(byte[] resource) {
        return isContainData(resource, PrintCommands.cmdSettingThirtyTwo);
    }

    /**
     * 数据是否包含相应内容的判断
     */
    public static boolean isContainData(byte[] resources, byte[] target, int returnDataLen) {
        // Finds target as a packet header and then verifies a fixed-length packet of returnDataLen
        // bytes starting at that header. The packet passes only if its XOR checksum and its two
        // trailing 0xAA bytes are correct. A candidate whose full length does not fit in the
        // buffer is skipped.
        boolean containData = false;
        int length = resources.length;
        int targetLen = target.length;
        if (resources.length == 0 || returnDataLen == 0) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            // The fit test uses returnDataLen rather than targetLen, so every index of the
            // checksum and the tail read below stays inside the array.
            if (resources[i] == target[0] && (i + returnDataLen) <= length) {

                int j = 1;
                for (; j < targetLen; j++) {
                    if (resources[i + j] != target[j]) {
                        break;
                    }
                    if (j == targetLen - 1) {
                        containData = true;
                    }
                }
                //找到了相应字节 加上包头的长度
                if (containData) {
                    // XOR runs from the last header byte (i + targetLen - 1) through index i +
                    // returnDataLen - 4. For targetLen 3 and returnDataLen 17, it covers bytes
                    // i+2..i+13, the checksum sits at i+14, and the 0xAA tail is at i+15 and i+16.
                    int checkSum = 0;
                    checkSum ^= resources[i + targetLen - 1];
                    for (int k = 1; k < returnDataLen - targetLen - 2; k++) {
                        checkSum ^= resources[i + targetLen - 1 + k];
                    }
                    // The index expressions simplify to i + returnDataLen - 3 for the checksum,
                    // and i + returnDataLen - 2 and - 1 for the two tail bytes; a byte of -86 is
                    // 0xAA.
                    if (checkSum == resources[i + targetLen + returnDataLen - targetLen - 2 - 1]
                            && resources[i + targetLen + returnDataLen - targetLen - 2] == -86
                            && resources[i + targetLen + returnDataLen - targetLen - 2 + 1] == -86) {
                        return true;
                    }
                }
            }

        }
        return false;
    }


    /**
     * 数据是否包含相应内容的判断 只判断数据头
     */
    public static boolean isContainDataHead(byte[] resources, byte[] target, int returnDataLen) {
        // Same header search and length-fit test as the three-argument isContainData, but with no
        // checksum or tail check: a matching header with enough room after it is enough to return
        // true.
        boolean containData = false;
        int length = resources.length;
        int targetLen = target.length;
        if (resources.length == 0 || returnDataLen == 0) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (resources[i] == target[0] && (i + returnDataLen) <= length) {

                int j = 1;
                for (; j < targetLen; j++) {
                    if (resources[i + j] != target[j]) {
                        break;
                    }
                    if (j == targetLen - 1) {
                        containData = true;
                    }
                }
                if (containData) {
                    return true;
                }
            }

        }
        return false;
    }


    /**
     * 判断可变长度的数据中是否包含以给定字节开头的完整数据包
     * 数据包格式：85 85 包头 包长度 数据内容 校验和 aa aa
     */
    public static boolean isContainVariableData(byte[] bytesTotal, byte[] byteData) {
        // byteData is the whole header including the leading 0x55 0x55 bytes. The packet length is
        // read from the byte that follows that header, unlike the fixed-length checks above. The
        // first matching header decides the result: the method returns at once with that packet's
        // verdict and does not look for a later copy.
        if (bytesTotal == null || byteData == null) {
            return false;
        }
        int length = bytesTotal.length;
        int targetLen = byteData.length;
        for (int i = 0; i < length; i++) {
            boolean containData = true;
            // Requiring (i + targetLen + 1) < length guarantees that the length byte at i +
            // targetLen can be read.
            if (bytesTotal[i] == (byte) 85 && (i + targetLen + 1) < length) {
                for (int j = 0; j < targetLen; j++) {
                    if (bytesTotal[i + j] != byteData[j]) {
                        containData = false;
                        break;
                    }
                }

                if (containData) {
                    // The total packet size is the length byte plus 7 framing bytes: two 0x55,
                    // command, length, checksum and two 0xAA. A truncated packet makes the method
                    // return false rather than keep scanning.
                    int dataLen = ByteUtil.byte2int(bytesTotal[i + targetLen]) + 7;
                    if (length < (i + dataLen)) {
                        return false;
                    }
                    ArrayList<Byte> bytesCheckSum = new ArrayList<>();
                    // Collects dataLen - 4 bytes starting at the command byte: command, length,
                    // payload and checksum. With a 3-byte header and length byte 2, dataLen is 9
                    // and bytes i+2..i+6 are collected.
                    for (int j = 0; j < dataLen - 4; j++) {
                        if (j + i + 2 < bytesTotal.length) {
                            bytesCheckSum.add(bytesTotal[j + i + 2]);
                        }
                    }

                    byte checkSum = 0;
                    for (int j = 0; j < bytesCheckSum.size() - 1; j++) {
                        checkSum ^= bytesCheckSum.get(j);
                    }

                    // The checksum is the XOR of every collected byte except the last, which is
                    // the checksum itself.
                    if (checkSum != bytesCheckSum.get(bytesCheckSum.size() - 1)) {
                        return false;
                    }

                    // The last two bytes of the computed packet span must both be 0xAA (-86).
                    if (bytesTotal[i + dataLen - 2] == -86 && bytesTotal[i + dataLen - 1] == -86) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }

        }
        return false;
    }


    /**
     * 校验并解析设备心跳数据
     */
    public static void parsePrinterAdvancedData(int bytesSend, int required, byte[] bytes, int printerNo, Callback callback) {
        // The command code in bytesSend selects the expected heartbeat length and the byte offsets
        // of each status field. The method scans from index required for the heartbeat header and
        // verifies the checksum and tail as in the three-argument isContainData. It then hands the
        // status bytes to the parse* helpers, which update HeartStatusHolder and fire callbacks.
        // Only the first valid packet is used.
        int byteDataLength = bytes.length;
        // 心跳数据包头
        byte[] bytesTotal = PrintCommands.HEART_BEAT_HEAD;
        // The header length is fixed at 3 here, independent of HEART_BEAT_HEAD's actual size; the
        // loop below compares only those three bytes.
        int targetLen = 3;

        int returnDataLen = 0;

        // Four groups of command codes map to 17, 27, 26 and 20-byte packets. A code in none of
        // them leaves returnDataLen at 0.
        if (bytesSend == 512 || bytesSend == 514 || bytesSend == 513 || bytesSend == 2304 || bytesSend == 2560
                || bytesSend == 256 || bytesSend == 260 || bytesSend == 257 || bytesSend == 262 || bytesSend == 258
                || bytesSend == 272 || bytesSend == 273 || bytesSend == 274 || bytesSend == 1792
                || bytesSend == 3840 || bytesSend == 4352 || bytesSend == 3584 || bytesSend == 5120) {
            returnDataLen = HEART_BEAT_DATA_LENGTH_17;
        } else if (bytesSend == 1025) {
            returnDataLen = HEART_BEAT_DATA_LENGTH_27;
        } else if (bytesSend == 2049
                || bytesSend == 2050
                || bytesSend == 2051
                || bytesSend == 2052) {
            returnDataLen = HEART_BEAT_DATA_LENGTH_26;
        } else if (bytesSend == 768 || bytesSend == 769 || bytesSend == 770 || bytesSend == 771
                || bytesSend == 776 || bytesSend == 2816 || bytesSend == 772 || bytesSend == 775
                || bytesSend == 4096 || bytesSend == 774) {
            returnDataLen = HEART_BEAT_DATA_LENGTH_20;
        }

        // An empty buffer produces no callbacks and leaves the stored heartbeat state untouched.
        if (byteDataLength == 0) {
            return;
        }
        boolean containData = false;
        // Starting at required lets the caller skip bytes it has already consumed, such as the
        // echo of the command it sent.
        for (int i = required; i < byteDataLength; i++) {
            if (bytes[i] == bytesTotal[0] && (i + returnDataLen) <= byteDataLength) {

                for (int j = 1; j < targetLen; j++) {
                    if (bytes[i + j] != bytesTotal[j]) {
                        break;
                    }
                    if (j == 2) {
                        containData = true;
                    }
                }
                //找到了相应字节 加上包头的长度
                if (containData) {
                    // Same checksum span as in isContainData: for a 20-byte packet, bytes
                    // i+2..i+16 are XORed and compared with i+17, and i+18 and i+19 must be 0xAA.
                    int checkSum = 0;
                    checkSum ^= bytes[i + targetLen - 1];
                    for (int k = 1; k < returnDataLen - targetLen - 2; k++) {
                        checkSum ^= bytes[i + targetLen - 1 + k];
                    }
                    if (checkSum == bytes[i + targetLen + returnDataLen - targetLen - 2 - 1]
                            && bytes[i + targetLen + returnDataLen - targetLen - 2] == -86
                            && bytes[i + targetLen + returnDataLen - targetLen - 2 + 1] == -86) {
                        //有效数据类型
                        if (bytesSend == 256
                                || bytesSend == 260
                                || bytesSend == 257
                                || bytesSend == 262
                                || bytesSend == 258) {
                            // Offsets are counted from i + targetLen, the byte after the header.
                            // For this group, the cover byte is at absolute index i+12 and nothing
                            // else is reported.
                            parseClosingState(callback, bytes[i + targetLen + 9], bytesSend);
                        } else if (bytesSend == 512 || bytesSend == 514 || bytesSend == 513 || bytesSend == 2304
                                || bytesSend == 2560 || bytesSend == 1792 || bytesSend == 3584 || bytesSend == 5120
                                || bytesSend == 3840 || bytesSend == 4352 || bytesSend == 272 || bytesSend == 273
                                || bytesSend == 274) {
                            // The power byte follows the cover byte, and the same byte as the
                            // cover feeds the paper-RFID state, both at i+12.
                            parseClosingState(callback, bytes[i + targetLen + 9], bytesSend);
                            parsePowerLevel(callback, printerNo, bytes[i + targetLen + 10]);
                            parseRfidReadState(callback, bytes[i + targetLen + 9], bytesSend);
                        } else if (bytesSend == 2049
                                || bytesSend == 2050
                                || bytesSend == 2051
                                || bytesSend == 2052) {
                            // The 26-byte packet carries cover, power, paper and ribbon RFID at
                            // i+19..i+22, just before the checksum at i+23.
                            parseClosingState(callback, bytes[i + targetLen + 16], bytesSend);
                            parsePowerLevel(callback, printerNo, bytes[i + targetLen + 17]);
                            parsePaperState(callback, bytes[i + targetLen + 18]);
                            parseRibbonRfidReadState(callback, bytes[i + targetLen + 19]);
                        } else if (bytesSend == 1025) {
                            // For the 27-byte packet only paper and ribbon RFID are read, at i+22
                            // and i+23; the cover and power states are not touched.
                            parsePaperState(callback, bytes[i + targetLen + 19]);
                            parseRibbonRfidReadState(callback, bytes[i + targetLen + 20]);
                        } else if (bytesSend == 768 || bytesSend == 769 || bytesSend == 770 || bytesSend == 771
                                || bytesSend == 776 || bytesSend == 2816 || bytesSend == 772 || bytesSend == 775
                                || bytesSend == 4096 || bytesSend == 774) {
                            // The 20-byte packet carries cover, power, paper and paper RFID at
                            // i+13..i+16. The cover value is inverted in parseClosingState because
                            // these codes are outside its list.
                            parseClosingState(callback, bytes[i + targetLen + 10], bytesSend);
                            parsePowerLevel(callback, printerNo, bytes[i + targetLen + 11]);
                            parsePaperState(callback, bytes[i + targetLen + 12]);
                            parseRfidReadState(callback, bytes[i + targetLen + 13], bytesSend);
                        }
                        // Returning here stops the scan, so later heartbeat packets in the same
                        // buffer are ignored.
                        return;
                    }
                }
            }
        }
    }


    /**
     * 主动读取打印机返回数据
     */
    public static void parsePrinterAdvancedDataV4(byte[] bytesTotal, int printerType, Callback callback) {
        // Parses the V4 heartbeat at the first occurrence of HEART_BEAT_HEAD_V4, with no length or
        // checksum verification. Any exception, such as an index past the end of a truncated
        // buffer, ends parsing silently, but the fields already processed keep their stored values
        // and callbacks.
        try {
            int position = DataResolveUtil.getByteIndexOf(bytesTotal, PrintCommands.HEART_BEAT_HEAD_V4);
            if (position == -1) {
                return;
            }
            int index = position;
            // Offsets from the V4 header: length at +3, power +6, temperature +7, cover +8, paper
            // +9, paper RFID +10, ribbon RFID +11, ribbon +12 (the app's Callback takes no RSSI).
            int powerLevel = ByteUtil.byte2int(bytesTotal[index + 6]);
            // The percentage calculation matches parsePowerLevel, with printerType as the divisor.
            // When that divisor is 0 the level is still stored but nothing is reported, so a later
            // identical reading will not fire either.
            if (HeartStatusHolder.heartStatus.lastPowerLevel != powerLevel) {
                HeartStatusHolder.heartStatus.lastPowerLevel = powerLevel;
                if (printerType != 0) {
                    BigDecimal bigDecimal = new BigDecimal((float) powerLevel / printerType);
                    //四舍五入
                    int scale = 2;
                    bigDecimal = bigDecimal.setScale(scale, RoundingMode.HALF_UP);
                    int electricity = (int) (bigDecimal.floatValue() * 100);
                    callback.onElectricityChange(electricity);
                }
            }
            // The temperature is only stored in the shared state; no callback reports it.
            int tmep = ByteUtil.byte2int(bytesTotal[index + 6 + 1]);
            if (HeartStatusHolder.heartStatus.lastTemp != tmep) {
                HeartStatusHolder.heartStatus.lastTemp = tmep;
            }
            // The cover byte is stored raw but reported inverted: a raw 0 reaches onCoverStatus as
            // 1, and any other value as 0.
            int coverStatus = ByteUtil.byte2int(bytesTotal[index + 9 - 1]);
            if (HeartStatusHolder.heartStatus.lastClosingState != coverStatus) {
                HeartStatusHolder.heartStatus.lastClosingState = coverStatus;
                callback.onCoverStatus(HeartStatusHolder.heartStatus.lastClosingState == 0 ? 1 : 0);
            }
            int paperStatus = ByteUtil.byte2int(bytesTotal[index + 10 - 1]);
            if (HeartStatusHolder.heartStatus.lastPaperState != paperStatus) {
                HeartStatusHolder.heartStatus.lastPaperState = paperStatus;
                callback.onPaperStatus(HeartStatusHolder.heartStatus.lastPaperState);
            }

            // Each remaining field is compared with its stored value and reported only on change,
            // so repeated identical heartbeats produce no callbacks.
            int paperRfid = ByteUtil.byte2int(bytesTotal[index + 10]);
            if (HeartStatusHolder.heartStatus.lastRfidReadState != paperRfid) {
                HeartStatusHolder.heartStatus.lastRfidReadState = paperRfid;
                callback.onRfidReadStatus(HeartStatusHolder.heartStatus.lastRfidReadState);
            }
            int ribbonRfidStatus = ByteUtil.byte2int(bytesTotal[index + 10 + 1]);
            if (HeartStatusHolder.heartStatus.lastRibbonRfidReadState != ribbonRfidStatus) {
                HeartStatusHolder.heartStatus.lastRibbonRfidReadState = ribbonRfidStatus;
                callback.onRibbonRfidReadStatus(HeartStatusHolder.heartStatus.lastRibbonRfidReadState);
            }
            int ribbonStatus= ByteUtil.byte2int(bytesTotal[index + 10 + 2]);
            if (HeartStatusHolder.heartStatus.lastRibbonState!=ribbonStatus) {
                HeartStatusHolder.heartStatus.lastRibbonState=ribbonStatus;
                callback.onRibbonStatus(HeartStatusHolder.heartStatus.lastRibbonState);
            }

        } catch (Exception e) {

        }

    }

    /**
     * SN码校验
     */
    @Deprecated
    public static String checkPrinterSn(byte[] bytes, int len) {
        // Accepts only a 5-byte array, otherwise returns "-1". A len other than 4 or 5 throws
        // IllegalArgumentException, and len decides whether the fifth byte is included in the hex
        // string.
        if (bytes.length != 5) {
            return "-1";
        } else {
            if (len != 4 && len != 5) {
                throw new IllegalArgumentException("byteLength only can be 4 or 5");
            }

            // (b & 0xFF) | 0xFFFFFF00 yields an 8-digit hex string such as "ffffff0a" for byte
            // 0x0A; substring(6) keeps the two-digit, zero-padded "0a". Bytes
            // {0x12,0xAB,0x0A,0x01} give "12AB0A01" after uppercasing.
            String tmpString = Integer.toHexString(bytes[0] & 0xFF | 0xFFFFFF00).substring(6)
                    + Integer.toHexString(bytes[1] & 0xFF | 0xFFFFFF00).substring(6)
                    + Integer.toHexString(bytes[2] & 0xFF | 0xFFFFFF00).substring(6)
                    + Integer.toHexString(bytes[3] & 0xFF | 0xFFFFFF00).substring(6);
            if (len == 5) {
                tmpString = tmpString + Integer.toHexString(bytes[4] & 0xFF | 0xFFFFFF00).substring(6);
            }
            return tmpString.toUpperCase();
        }
    }

    /**
     * 电量解析
     */
    private static void parsePowerLevel(Callback callback, int printerNo, byte dataState) {
        // Converts a raw level into a percentage of printerNo, rounded half-up to two decimals.
        // For example, level 3 with printerNo 4 gives 0.75, then 75, which is passed to
        // onElectricityChange.
        int powerLevel = ByteUtil.byte2int(dataState);
        if (HeartStatusHolder.heartStatus.lastPowerLevel != powerLevel) {
            HeartStatusHolder.heartStatus.lastPowerLevel = powerLevel;
            // A zero divisor skips the report but the new level has already been stored, so the
            // same level arriving later will not trigger a callback.
            if (printerNo != 0) {
                BigDecimal bigDecimal = new BigDecimal((float) powerLevel / printerNo);
                //四舍五入
                int scale = 2;
                bigDecimal = bigDecimal.setScale(scale, RoundingMode.HALF_UP);
                int electricity = (int) (bigDecimal.floatValue() * 100);
                callback.onElectricityChange(electricity);
            }
        }
    }

    /**
     * 外壳开合状态解析
     */
    private static void parseClosingState(Callback callback, byte dataState, int cmd) {
        // For command codes outside the listed group the raw byte is inverted: 0 becomes 1 and any
        // nonzero value becomes 0. For example, a raw 0 under code 768 is stored and reported as
        // 1, while under 512 it stays 0.
        int state = ByteUtil.byte2int(dataState);
        if (cmd != 512 && cmd != 514 && cmd != 513 && cmd != 2304
                && cmd != 1792 && cmd != 3584 && cmd != 5120 && cmd != 2560
                && cmd != 3840 && cmd != 4352 && cmd != 272 && cmd != 273
                && cmd != 274) {
            state = state == 0 ? 1 : 0;
        }
        // Stores the possibly inverted value, not the raw byte, in the shared lastClosingState
        // that parsePrinterAdvancedDataV4 also compares against.
        if (HeartStatusHolder.heartStatus.lastClosingState != state) {
            HeartStatusHolder.heartStatus.lastClosingState = state;
            callback.onCoverStatus(HeartStatusHolder.heartStatus.lastClosingState);
        }
    }

    /**
     * 纸盒是否有纸解析
     */
    private static void parsePaperState(Callback callback, byte dataState) {
        // Raw byte, unsigned, reported only when it differs from the stored paper state.
        int state = ByteUtil.byte2int(dataState);
        if (HeartStatusHolder.heartStatus.lastPaperState != state) {
            HeartStatusHolder.heartStatus.lastPaperState = state;
            callback.onPaperStatus(HeartStatusHolder.heartStatus.lastPaperState);
        }
    }

    /**
     * 纸张RFID读取状态解析
     */
    private static void parseRfidReadState(Callback callback, byte dataState, int cmd) {
        // Stores the unsigned byte and reports it only on change; cmd does not affect the value.
        int state = ByteUtil.byte2int(dataState);
        if (HeartStatusHolder.heartStatus.lastRfidReadState != state) {
            HeartStatusHolder.heartStatus.lastRfidReadState = state;
            callback.onRfidReadStatus(HeartStatusHolder.heartStatus.lastRfidReadState);
        }
    }

    /**
     * 碳带RFID读取状态解析
     */
    private static void parseRibbonRfidReadState(Callback callback, byte dataState) {
        // Same change-only pattern for the ribbon RFID state shared with the V4 parser.
        int state = ByteUtil.byte2int(dataState);
        if (HeartStatusHolder.heartStatus.lastRibbonRfidReadState != state) {
            HeartStatusHolder.heartStatus.lastRibbonRfidReadState = state;
            callback.onRibbonRfidReadStatus(HeartStatusHolder.heartStatus.lastRibbonRfidReadState);
        }
    }

    /**
     * 解析绑定参数
     */
    public static int checkPrinterInfo(int printerType, byte[] data) {
        // Returns -3 for a not-supported reply, -2 for busy, the status byte of the first valid
        // 8-byte reply packet, or -1 when none is found.
        byte[] bytes = new byte[data.length];
        System.arraycopy(data, 0, bytes, 0, data.length);

        //判断是否包含不支持指令的标志
        if (isContainDataNotSupport(data)) {
            // The not-supported marker is checked before the busy marker, so a buffer containing
            // both yields -3.
            return -3;
        }

        //判断是否包含繁忙指令的标志
        if (isContainDataBusy(data)) {
            return -2;
        }

        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            if (i + 7 < length) {
                // Expected layout from i: 55 55, command, length, status, checksum, AA AA. The
                // packet is exactly 8 bytes, so the tail sits at i+6 and i+7.
                if (85 == bytes[i] && bytes[i + 1] == 85 && bytes[i + 7 - 1] == -86 && bytes[i + 7] == -86) {
                    // getCheckData XORs command, length and the length bytes that follow. With
                    // length 1 that is command ^ 1 ^ status, which must equal the byte at i+5.
                    int checkData = getCheckData(bytes, i);
                    if (bytes[i + 2] == PrintCommands.cmdAlphabetTable[printerType] && checkData == bytes[i + 5]) {
                        // The status byte is returned as a signed byte, so values of 0x80 and
                        // above come back negative.
                        return bytes[i + 4];  //状态反回值
                    }
                }
            }
        }

        // -1 means no packet with this printer type's command byte and a matching checksum was
        // found.
        return -1;
    }

    /**
     * 打印机软件版本号检测
     */
    public static String checkPrinterSoftWareVersion(byte[] bytes, boolean dianOnRight) {
        // Requires exactly two bytes; formatting is delegated to getWareVersion.
        if (bytes.length != 2) {
            return "-1";
        } else {
            return getWareVersion(bytes, dianOnRight);
        }
    }

    /**
     * 获取软硬件版本号
     *
     * @param dianOnRight true点在右
     *                    默认是点在左
     */
    private static String getWareVersion(byte[] bytes, boolean dianOnRight) {
        // Builds a version string with exactly two decimals, using an English locale so the
        // separator is a dot.
        if (bytes == null || bytes.length != 2) {
            return "-1";
        } else {
            double version = 0;
            // With bytes {0x01, 0x02}: dianOnRight reads them as 258 / 100 = "2.58"; otherwise it
            // adds 1 and 2 / 100 to give "1.02". In the left form the second byte can exceed 99,
            // e.g. {1, 150} gives "2.50".
            if (dianOnRight) {
                version = (ByteUtil.byte2int(bytes[0]) * 256 + ByteUtil.byte2int(bytes[1])) / 100.00;
            } else {
                version = ByteUtil.byte2int(bytes[0]) + ByteUtil.byte2int(bytes[1]) / 100.00;
            }
            //java 格式化
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
            // Setting both the minimum and the maximum to two makes whole numbers print as "3.00"
            // and rounds any extra digits.
            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);
            return nf.format(version);
        }
    }

    /**
     * 打印机型号长度
     */
    public static int checkPrinterType(byte[] data) {
        // Big-endian 16-bit value: {0x02, 0x01} gives 513, and a single byte {0x01} is treated as
        // the high byte, giving 256. Null or any other length gives -1.
        if (data == null) {
            return -1;
        }
        int length = data.length;
        if (length == 1) {
            return 256 * ByteUtil.byte2int(data[0]);
        } else if (length == 2) {
            return 256 * ByteUtil.byte2int(data[0]) + ByteUtil.byte2int(data[1]);
        }
        return -1;
    }

    /**
     * 打印机SN码解析
     *
     * @param bytes SN
     */
    public static String checkPrinterSn(byte[] bytes, boolean isStr) {
        // Fewer than four bytes gives "-1". The first four bytes are always rendered as two-digit
        // hex each, as in the deprecated overload.
        int length = bytes.length;
        if (length < 4) {
            return "-1";
        } else {
            String tmpString = Integer.toHexString(bytes[0] & 0xFF | 0xFFFFFF00).substring(6)
                    + Integer.toHexString(bytes[1] & 0xFF | 0xFFFFFF00).substring(6)
                    + Integer.toHexString(bytes[2] & 0xFF | 0xFFFFFF00).substring(6)
                    + Integer.toHexString(bytes[3] & 0xFF | 0xFFFFFF00).substring(6);
            // With isStr set, only the first four bytes are used, whatever the array length.
            if (isStr) {
                return tmpString.toUpperCase();
            } else {
                if (length == 4) {
                    try {
                        return tmpString.toUpperCase();
                    } catch (Exception e) {
                        return "-1";
                    }
                } else {
                    // Eight or more bytes are treated as text and decoded directly instead of as
                    // hex.
                    if (length >= 8) {
                        try {
                            return checkPrinterSnStr(bytes);
                        } catch (Exception e) {
                            return "-1";
                        }
                    }
                    // Lengths 5 to 7 append only the fifth byte, giving a 10-digit hex string.
                    try {
                        tmpString = tmpString + Integer.toHexString(bytes[4] & 0xFF | 0xFFFFFF00).substring(6);
                        return tmpString.toUpperCase();
                    } catch (Exception e) {
                        return "-1";
                    }
                }
            }
        }
    }

    /**
     * 直接返回查询到的字符传
     */
    public static String checkPrinterSnStr(byte[] bytes) {
        // Decodes every byte with the platform default charset; no trimming of trailing zero bytes
        // is done.
        return new String(bytes);
    }


    /**
     * 打印机硬件版本号解析
     */
    public static String checkPrinterHardWareVersion(byte[] bytes, boolean dianOnRight) {
        // Same two-byte rule and formatting as the software version.
        if (bytes.length != 2) {
            return "-1";
        } else {
            return getWareVersion(bytes, dianOnRight);
        }
    }

    /**
     * RFID的参数设置
     */
    public static HashMap<String, Object> checkPrinterRfidParameter(byte[] bytes) {
        // Only a reply containing cmdSettingThree and not cmdSettingTwo is parsed, as the 0x55
        // 0x55 0x1B packet. The parse result carries RfidDefaultState 0 on success. Otherwise
        // not-supported (-3) is tested before busy (-2), and anything else is -1; every failure
        // also fills the placeholder fields.
        HashMap<String, Object> paramaterValue = new HashMap<>();
        //包含正常标志
        if (isContainData(bytes, PrintCommands.cmdSettingThree)) {
            //包含失败标志
            if (isContainData(bytes, PrintCommands.cmdSettingTwo)) {
                setFailData(paramaterValue);
                //返回异常
                paramaterValue.put("RfidDefaultState", -1);
                return paramaterValue;
            } else {
                // If the 0x1B header is not found, the returned map carries the placeholder values
                // but no RfidDefaultState key.
                return parseContainRfidHeadData(bytes, (byte) 0x1B);
            }
        }

        //包含不支持的标志
        if (isContainDataNotSupport(bytes)) {
            setFailData(paramaterValue);
            paramaterValue.put("RfidDefaultState", -3);
            return paramaterValue;
        }

        // 在次判断包含繁忙的标志
        if (isContainDataBusy(bytes)) {
            setFailData(paramaterValue);
            paramaterValue.put("RfidDefaultState", -2);
            return paramaterValue;
        }

        //异常
        setFailData(paramaterValue);
        // Reached when no marker is present, e.g. for an empty or unrelated reply.
        paramaterValue.put("RfidDefaultState", -1);
        return paramaterValue;
    }

    public static HashMap<String, Object> checkPrinterRfidParameter2(byte[] bytes) {
        // Same decision order as checkPrinterRfidParameter, with markers cmdSettingSix and
        // cmdSettingFive and packet command 0x1D.
        HashMap<String, Object> paramaterValue = new HashMap<>();
        //包含正常标志
        if (isContainData(bytes, PrintCommands.cmdSettingSix)) {
            //包含失败标志
            if (isContainData(bytes, PrintCommands.cmdSettingFive)) {
                setFailData(paramaterValue);
                //返回异常
                paramaterValue.put("RfidDefaultState", -1);
                return paramaterValue;
            } else {
                return parseContainRfidHeadData(bytes, (byte) 0x1D);
            }
        }

        //包含不支持的标志
        if (isContainDataNotSupport(bytes)) {
            setFailData(paramaterValue);
            paramaterValue.put("RfidDefaultState", -3);
            return paramaterValue;
        }

        // 在次判断包含繁忙的标志
        if (isContainDataBusy(bytes)) {
            setFailData(paramaterValue);
            paramaterValue.put("RfidDefaultState", -2);
            return paramaterValue;
        }

        //异常
        setFailData(paramaterValue);
        paramaterValue.put("RfidDefaultState", -1);
        return paramaterValue;
    }

    /**
     * Fills all seven RFID fields with empty strings or -1, so callers find every key even on
     * failure. RfidDefaultState is left for the caller to set.
     */
    public static void setFailData(HashMap<String, Object> paramaterValue) {
        paramaterValue.put("RfidUuid", "");
        paramaterValue.put("RfidBarCode", "");
        paramaterValue.put("RfidBatchSerialNumber", "");
        paramaterValue.put("RfidAllPaperMetres", -1);
        paramaterValue.put("RfidUsedPaperMetres", -1);
        paramaterValue.put("RfidConsumablesType", -1);
        paramaterValue.put("RfidCapacity", -1);
    }

    /**
     * 解析包含指定包头的数据包，返回其数据内容
     */
    public static byte[] parseContainHeadData(byte[] bytes, byte[] targetCommands) {
        //分离获得的数据中是否包含相应指令
        int resLength = bytes.length;
        // Returns the payload of the first packet whose third byte equals targetCommands[2] and
        // whose checksum and 0xAA tail verify. A zero length byte returns null. Only the third
        // byte of targetCommands is compared, together with the literal 0x55 0x55.
        int targetLen = targetCommands.length;

        // If no header matches at all, this 40-byte zero array is what the method returns.
        byte[] tmpCache = new byte[40];
        for (int i = 0; i < resLength; i++) {
            // The bound (i + targetLen + 1) < resLength ensures the length byte at i+3 can be
            // read.
            if (bytes[i] == (byte) 85 && (i + targetLen + 1) < resLength && bytes[i + 1] == 85 && bytes[i + 2] == targetCommands[2]) {
                int dataLen = ByteUtil.byte2int(bytes[i + 3]);
                // A declared length of 0 returns null at once, without looking for a later packet.
                if (dataLen == 0) {
                    return null;
                }
                // Allocated before verification: if this packet then fails its check and no later
                // one passes, the caller receives a zero-filled array of this length.
                tmpCache = new byte[dataLen];

                //判断包的长度与可表示长度是否一致
                int dataAllLen = 7 + dataLen;
                // The full packet size is dataLen + 7, the framing bytes plus payload, and it must
                // fit in the buffer.
                if (bytes[i] == (byte) 85 && i + dataAllLen <= resLength) {
                    // XOR starts at the command byte and covers command, length and payload
                    // (dataLen + 2 bytes). For dataLen 4, bytes i+2..i+7 are XORed, the checksum
                    // is at i+8 and the tail at i+9 and i+10.
                    byte checkSum = bytes[i + targetLen - 1];
                    int allLength = dataAllLen - targetLen - 2;
                    for (int k = 1; k < allLength; k++) {
                        checkSum ^= bytes[i + targetLen - 1 + k];
                    }

                    // On success the payload is copied from i+4, the byte after the length byte.
                    if (checkSum == bytes[i + targetLen + allLength - 1] && bytes[i + targetLen + allLength] == -86 && bytes[i + targetLen + allLength + 1] == -86) {
                        for (int j = 0; j < dataLen; j++) {
                            tmpCache[j] = bytes[i + targetLen + 1 + j];
                        }
                        return tmpCache;
                    }
                }
            }
        }
        return tmpCache;
    }

    /**
     * 查询打印机相关RFID信息相关
     */
    private static HashMap<String, Object> parseContainRfidHeadData(byte[] bytes, byte cmd) {
        //当前条件成立的情况下才进行指令的解析
        byte[] targetCommands = new byte[3];
        // The header is 0x55 0x55 followed by the command byte passed in (0x1B or 0x1D from the
        // callers).
        targetCommands[0] = 0x55;
        targetCommands[1] = 0x55;
        targetCommands[2] = cmd;
        int postion = 0;
        // Only the bytes from the first header onward are examined, so the header lies at index 0
        // of the copy.
        if ((postion = DataResolveUtil.getByteIndexOf(bytes, targetCommands)) == -1) {
            HashMap<String, Object> map = new HashMap<>();
            setFailData(map);
            return map;
        } else {
            // Working copy starting at the header; getRfidData later reads fields by offsets from
            // index 0 of this copy.
            byte[] rfidBytes = Arrays.copyOfRange(bytes, postion, bytes.length);
            int resLength = rfidBytes.length;
            byte[] tmpRfidBytes = new byte[resLength];
            System.arraycopy(rfidBytes, 0, tmpRfidBytes, 0, rfidBytes.length);

            HashMap<String, Object> paramaterValue = new HashMap<>();
            int targetLen = targetCommands.length;
            int dataAllLen = 0;
            for (int i = 0; i < resLength; i++) {
                // Each header found updates dataAllLen, and the value carries over to later
                // positions until another header replaces it.
                if (tmpRfidBytes[i] == (byte) 85 && (i + targetLen + 1) < resLength && tmpRfidBytes[i + 1] == 85 && tmpRfidBytes[i + 2] == targetCommands[2]) {
                    dataAllLen = ByteUtil.byte2int(tmpRfidBytes[i + targetLen]);
                }
                // A zero payload length (or no header read yet) fails immediately with
                // RfidDefaultState -1.
                if (dataAllLen == 0) {
                    setFailData(paramaterValue);
                    //返回异常
                    paramaterValue.put("RfidDefaultState", -1);
                    return paramaterValue;
                }
                //判断包的长度与可表示长度是否一致
                int dataAllLen2 = dataAllLen + 7;
                // Same framing and checksum rule as parseContainHeadData, with the total packet
                // size being the payload length plus 7.
                if (tmpRfidBytes[i] == (byte) 85 && i + dataAllLen2 <= resLength) {
                    byte checkSum = tmpRfidBytes[i + targetLen - 1];
                    int allLength = dataAllLen2 - targetLen - 2;
                    for (int k = 1; k < allLength; k++) {
                        checkSum ^= tmpRfidBytes[i + targetLen - 1 + k];
                    }

                    if (checkSum == tmpRfidBytes[i + targetLen + allLength - 1] && tmpRfidBytes[i + targetLen + allLength] == -86 && tmpRfidBytes[i + targetLen + allLength + 1] == -86) {
                        // Parsing restarts from offset 0 of the copy, i.e. the packet at the first
                        // header.
                        return getRfidData(tmpRfidBytes);
                    }
                }
            }
            setFailData(paramaterValue);
            //返回异常
            paramaterValue.put("RfidDefaultState", -1);
            return paramaterValue;
        }
    }

    /**
     * 获取RFID数据
     */
    private static HashMap<String, Object> getRfidData(byte[] tmpRfidBytes) {
        // Walks the variable-length RFID payload by offsets. Index 3 holds the length, 4..11 the
        // UID, then a length-prefixed barcode and serial number, two 16-bit metre counters, a type
        // byte and an optional 16-bit capacity. Any field that runs past the array throws
        // ArrayIndexOutOfBoundsException to the caller.
        byte[] customDataBytes = new byte[tmpRfidBytes.length];
        System.arraycopy(tmpRfidBytes, 0, customDataBytes, 0, tmpRfidBytes.length);
        HashMap<String, Object> map = new HashMap<>();

        int index = 3;
        // Read as a signed byte; it is used below only to decide whether a capacity field is
        // present.
        int DataLength = customDataBytes[index];
        //解析RFID
        int j = 0;
        byte[] uuidBytes = new byte[8];
        // The eight bytes at indices 4..11 become the UID hex string via ByteUtil.toHex.
        for (int k = index + 1; k < index + 8 + 1; k++) {
            uuidBytes[j] = customDataBytes[k];
            j++;
        }
        String uuid = ByteUtil.toHex(uuidBytes);
        map.put("RfidUuid", uuid);
        //bar_code
        int k = index + 8;
        // The barcode length sits at index 12 and the barcode bytes follow it, decoded with the
        // platform default charset.
        int barLegnth = ByteUtil.byte2int(customDataBytes[k + 1]);
        int m = 0;
        byte[] barBytes = new byte[barLegnth];
        for (int n = k + 2; n < k + 2 + barLegnth; n++) {
            barBytes[m] = customDataBytes[n];
            m++;
        }
        String barCode = new String(barBytes);
        map.put("RfidBarCode", barCode);
        //serialNumber
        int g = k + 2 + barLegnth;
        // The serial length follows the barcode. For example, a barcode length of 2 puts the
        // serial length at 15 and its bytes at 16 onward.
        int length = ByteUtil.byte2int(customDataBytes[g]);
        int h = 0;
        byte[] serialBytes = new byte[length];
        for (int n = g + 1; n < g + length + 1; n++) {
            serialBytes[h] = customDataBytes[n];
            h++;
        }
        String serialNumber = new String(serialBytes);
        map.put("RfidBatchSerialNumber", serialNumber);

        // 总米数
        int o = g + length + 1;
        // Big-endian total metres at o and o+1. With barcode length 2 and serial length 3, o is
        // 19.
        int allPaperMetres = ByteUtil.byte2int(customDataBytes[o]) * 256 + ByteUtil.byte2int(customDataBytes[o + 1]);
        map.put("RfidAllPaperMetres", allPaperMetres);

        // 已用米数
        int p = o + 1;
        // Used metres are at o+2 and o+3, because p is o+1.
        int UsedPaperMetres = ByteUtil.byte2int(customDataBytes[p + 1]) * 256 + ByteUtil.byte2int(customDataBytes[p + 2]);
        map.put("RfidUsedPaperMetres", UsedPaperMetres);

        int q = p + 2;

        // 消耗品类型
        int r = q + 1;
        // The type byte is at r = o+4, e.g. 23 in the running example.
        int consumablesType = ByteUtil.byte2int(customDataBytes[r]);
        map.put("RfidConsumablesType", consumablesType);
        int consumablesCapacity;
        // DataLength + 3 is the index of the last payload byte (payload starts at 4), so the
        // capacity is read only when the payload extends past the type byte.
        if (DataLength + 3 - r > 0) {
            // 消耗品容量
            int consumablesCapacityFront = ByteUtil.byte2int(customDataBytes[r + 1]) * 256;
            int consumablesCapacityTail = ByteUtil.byte2int(customDataBytes[r + 2]);
            consumablesCapacity = consumablesCapacityFront + consumablesCapacityTail;
            map.put("RfidCapacity", consumablesCapacity);
        } else {
            // -3 marks a payload too short to carry a capacity, distinct from the -1 placeholder
            // used on failure.
            map.put("RfidCapacity", -3);
        }

        // 0 marks a successful parse.
        map.put("RfidDefaultState", 0);
        return map;
    }


    /**
     * Result comes straight from DataSend.printPageEndInstructionSend.
     */
    public static int checkEndPage(int printerType, OutputStream os, InputStream in, PrintCallback callback) {
        //结束页打印
        return DataSend.printPageEndInstructionSend(printerType, os, in, callback);
    }

    /**
     * Result comes straight from DataSend.printEndInstructionSend.
     */
    public static int checkEndJob(int printerType, OutputStream os, InputStream in, PrintCallback callback) {
        //结束任务
        return DataSend.printEndInstructionSend(printerType, os, in, callback);
    }

    /**
     * Returns true once the reply contains the accepted pattern, reading the pending reply first
     * and then polling via repeatCheckData. The repeat loop either returns true or throws, so
     * false comes only from a quiet IOException. quiet does not suppress PrinterException, which
     * escapes the IOException handler.
     */
    public static boolean printCheckData200(OutputStream os, InputStream in, int printerType, boolean quiet) {
        //数据结果正确
        byte[] bytesCheckData200Allow = DataGenerator.generateCheckData200(printerType, 0);
        //数据机构繁忙
        byte[] bytesCheckData200Bush = DataGenerator.generateCheckData200(printerType, 1);
        //数据重传
        byte[] bytesCheckData200Resend = DataGenerator.generateCheckData200(printerType, 2);
        boolean repeatDate = false;
        try {
            byte[] bytesEndPage = new byte[20];
            // Up to 20 bytes of any pending reply are read before the first resend request is
            // written.
            if (DataSend.waitResponse(in)) {
                DataSend.readData(in, bytesEndPage);

                // A nonzero device error aborts at once; code 1536 is remapped to 1539 before
                // throwing, as in every read step of this file.
                int errorCode = DataProcess.parseException(bytesEndPage);
                if (errorCode != 0) {
                    if (errorCode == 1536) {
                        errorCode = 1539;
                    }
                    throw new JCPrinter.PrinterException(errorCode);
                }

                // Only the accepted pattern short-circuits. A busy reply or no reply falls through
                // to polling.
                if (isContainData(bytesEndPage, bytesCheckData200Allow)) {
                    return true;
                }
            }

            // Polling writes the resend request up to TIME_OUT times.
            repeatDate = repeatCheckData(os, in, quiet, bytesCheckData200Allow, bytesCheckData200Bush, bytesCheckData200Resend);
        } catch (IOException e) {
            if (quiet) {
                return false;
            }
            // With quiet unset, an IOException becomes PrinterException(5632).
            throw new JCPrinter.PrinterException(5632);
        }

        if (repeatDate) {
            return true;
        }

        return false;
    }

    /**
     * 发送命令数据后读取数据
     */
    public static int printCheckDataDataResend(OutputStream os, InputStream in, int printerType, boolean quiet) {
        //数据结果正确
        byte[] bytesCheckDataAllow = DataGenerator.generateCheckData(printerType, 0);
        //数据机构繁忙
        byte[] bytesCheckDataBush = DataGenerator.generateCheckData(printerType, 1);
        //数据重传
        byte[] bytesCheckDataResend = DataGenerator.generateCheckData(printerType, 2);
        //数据重传 CC
        byte[] bytesCheckDataResendV2 = DataGenerator.generateCheckDataDataResend(printerType);

        // Returns 1 when the accepted pattern is seen and 3 when the CC-style resend request is
        // seen; 0 only for a quiet IOException. Device errors and polling limits throw.
        try {
            byte[] bytesEndPage = new byte[20];
            if (DataSend.waitResponse(in)) {
                DataSend.readData(in, bytesEndPage);
                int errorCode = DataProcess.parseException(bytesEndPage);
                if (errorCode != 0) {
                    if (errorCode == 1536) {
                        errorCode = 1539;
                    }
                    throw new JCPrinter.PrinterException(errorCode);
                }

                // The order matters: the accepted pattern wins over everything else in the same
                // buffer.
                if (isContainData(bytesEndPage, bytesCheckDataAllow)) {
                    return 1;
                } else if (!isContainData(bytesEndPage, bytesCheckDataBush)) {
                    if (isContainData(bytesEndPage, bytesCheckDataResendV2)) {
                        return 3;
                    }
                }
            }

            // Polling returns 1 or 3, or throws; it has no other outcome.
            return repeatCheckData(os, in, quiet, bytesCheckDataAllow, bytesCheckDataBush, bytesCheckDataResend, bytesCheckDataResendV2);
        } catch (IOException e) {
            if (quiet) {
                return 0;
            }
            throw new JCPrinter.PrinterException(5632);
        }
    }


    /**
     * 发送检测重传数据 重新接收应答数据
     */
    private static int repeatCheckData(OutputStream os, InputStream in, boolean quiet,
                                       byte[] bytesCheckDataAllow, byte[] bytesCheckDataBush,
                                       byte[] bytesCheckDataResend, byte[] bytesCheckDataResendV2) throws IOException {
        // Each round writes bytesCheckDataResend and reads up to 20 bytes. Rounds are capped by
        // TIME_OUT (50, throwing 5643), and silent rounds by REPEAT_REQUEST_COUNTS (10, throwing
        // 5632). A busy reply sleeps 100 ms before the next round; any unrecognised reply just
        // starts the next round.
        int alreadyHandleCounts = 0;
        int errorCounts = 0;
        while (true) {
            byte[] bytesEndPage1;
            alreadyHandleCounts++;
            // The check comes before the write, so at most 50 requests are sent.
            if (alreadyHandleCounts > TIME_OUT) {
                throw new JCPrinter.PrinterException(5643);
            }
            bytesEndPage1 = new byte[20];
            DataSend.writeData(os, bytesCheckDataResend);

            // Missed responses count separately and do not reset on a later good read, so 10
            // silent rounds anywhere in the loop abort it.
            if (!DataSend.waitResponse(in)) {
                errorCounts++;
                if (errorCounts >= REPEAT_REQUEST_COUNTS) {
                    throw new JCPrinter.PrinterException(5632);
                } else {
                    continue;
                }
            }
            DataSend.readData(in, bytesEndPage1);
            int errorCode = DataProcess.parseException(bytesEndPage1);
            if (errorCode != 0) {
                if (errorCode == 1536) {
                    errorCode = 1539;
                }
                throw new JCPrinter.PrinterException(errorCode);
            }

            PrintLog.logDebug(DataCheck.class.getSimpleName(), "repeatCheckData", "bytesCheckData200Allow is " + ByteUtil.toHexLog(bytesCheckDataAllow));
            //包含全部正确的数据
            if (isContainData(bytesEndPage1, bytesCheckDataAllow)) {
                return 1;
            } else {
                //包含机构繁忙的数据
                if (isContainData(bytesEndPage1, bytesCheckDataBush)) {
                    // SystemClock.sleep waits without being interruptible, adding up to about 5 s
                    // if every round reports busy.
                    SystemClock.sleep(100);
                } else if (isContainData(bytesEndPage1, bytesCheckDataResendV2)) {
                    return 3;
                }
            }
        }
    }

    /**
     * 发送检测重传数据 重新接收应答数据
     */
    private static boolean repeatCheckData(OutputStream os, InputStream in, boolean quiet, byte[] bytesCheckDataAllow,
                                           byte[] bytesCheckDataBush, byte[] bytesCheckDataResend) throws IOException {
        // Boolean variant used by printCheckData200. It polls like the status-returning loop, but
        // silent rounds are not counted separately, so only the 50-round cap (5643), a device
        // error or an IOException ends it without success.
        int alreadyHandleCounts = 0;
        while (true) {
            byte[] bytesEndPage1;
            alreadyHandleCounts++;
            if (alreadyHandleCounts > TIME_OUT) {
                throw new JCPrinter.PrinterException(5643);
            }
            bytesEndPage1 = new byte[20];
            DataSend.writeData(os, bytesCheckDataResend);
            // A missing response simply starts the next round, which writes the request again.
            if (!DataSend.waitResponse(in)) {
                continue;
            }
            DataSend.readData(in, bytesEndPage1);
            int errorCode = DataProcess.parseException(bytesEndPage1);
            if (errorCode != 0) {
                if (errorCode == 1536) {
                    errorCode = 1539;
                }
                throw new JCPrinter.PrinterException(errorCode);
            }

            PrintLog.logDebug(DataCheck.class.getSimpleName(), "repeatCheckData", "bytesCheckData200Allow is " + ByteUtil.toHexLog(bytesCheckDataAllow));
            //包含全部正确的数据
            if (isContainData(bytesEndPage1, bytesCheckDataAllow)) {
                return true;
            } else {
                //包含机构繁忙的数据
                if (isContainData(bytesEndPage1, bytesCheckDataBush)) {
                    // After the pause the loop writes the resend request again; any other
                    // unrecognised reply continues without a pause.
                    SystemClock.sleep(100);
                }
            }
        }
    }

    /**
     * 历史数据的解析
     */
    public static ArrayList<PrintingHistoryData> printingHistoryData(byte[] bytes, Callback callback, boolean quiet) {
        // Collects every verified 0x62 history packet and reads the expected record count from the
        // first complete 0x63 packet. A single entry with -3 or -2 marks a not-supported or busy
        // reply, and a trailing -1 entry flags missing records.
        ArrayList<PrintingHistoryData> historyData = new ArrayList<>();
        //判断是否包含不支持指令的标志
        if (isContainDataNotSupport(bytes)) {
            // Only the marker entry is returned; no packets are parsed.
            PrintingHistoryData historyData1 = new PrintingHistoryData();
            historyData1.setAlreadyUsedNumber(-3);
            historyData1.setLimitNumber(-3);
            historyData1.setUuId("-3");
            historyData.add(historyData1);
            return historyData;
        }

        if (isContainDataBusy(bytes)) {
            PrintingHistoryData historyData1 = new PrintingHistoryData();
            historyData1.setAlreadyUsedNumber(-2);
            historyData1.setLimitNumber(-2);
            historyData1.setUuId("-2");
            historyData.add(historyData1);
            return historyData;
        }


        int historyDataCount = 0;
        int byteAllLength = bytes.length;
        // Packets are walked in order; after a complete one the index jumps to its last byte so
        // the loop resumes right after it.
        for (int i = 0; i < byteAllLength; i++) {
            if (i + 3 < byteAllLength) {
                // i + 3 < byteAllLength keeps the length byte read in bounds.
                if (bytes[i] == 0x55 && bytes[i + 1] == 0x55 && bytes[i + 2] == 0x62) {
                    int allLengthData = ByteUtil.byte2int(bytes[i + 3]);
                    // The full packet size is the length byte plus 7 framing bytes. For example,
                    // length 12 gives a 19-byte packet holding one 12-byte record.
                    int allLength = allLengthData + 4 + 3;
                    if (i + allLength <= byteAllLength) {
                        byte[] tmpBytes = new byte[allLength];
                        System.arraycopy(bytes, i, tmpBytes, 0, allLength);
                        getAnalyticalData(callback, historyData, tmpBytes, quiet);
                        // An incomplete packet at the end of the buffer is skipped, and the scan
                        // carries on one byte later.
                        i = i + allLength - 1;
                    }
                } else if (bytes[i] == 0x55 && bytes[i + 1] == 0x55 && bytes[i + 2] == 0x63) {
                    // The count packet needs its two trailing 0xAA bytes; the count is the byte
                    // right after the length byte, and no checksum is checked for it.
                    int allLengthData = ByteUtil.byte2int(bytes[i + 3]);
                    int allLength = allLengthData + 4 + 3;
                    if (i + allLength <= byteAllLength) {
                        byte[] tmpBytes = new byte[allLength];
                        System.arraycopy(bytes, i, tmpBytes, 0, allLength);
                        if (tmpBytes[0] == 0x55 && tmpBytes[1] == 0x55 && tmpBytes[2] == 0x63) {
                            if (tmpBytes[allLength - 1] == -86 && tmpBytes[allLength - 2] == -86) {
                                // The scan stops here, so history packets after the count packet
                                // are not parsed.
                                historyDataCount = ByteUtil.byte2int(tmpBytes[4]);
                                break;
                            }
                        }
                        i = i + allLength - 1;
                    }
                }
            }
        }
        // Up to two missing records are tolerated. Count 5 with 3 parsed gives v = 2 and no
        // marker; 2 parsed gives v = 3 and a -1 entry. If no count packet arrives but records were
        // parsed, v is negative and the marker is added.
        int v = historyDataCount - historyData.size();
        // 表示有遗漏的包
        if (v >= 3 || v < 0) {
            // The marker is appended after the parsed records, so callers must check the last
            // element.
            PrintingHistoryData historyData1 = new PrintingHistoryData();
            historyData1.setAlreadyUsedNumber(-1);
            historyData1.setLimitNumber(-1);
            historyData1.setUuId("-1");
            historyData.add(historyData1);
        }
        return historyData;
    }


    /**
     * 解析RFID读取总次数与成功次数
     */
    public static HashMap<String, Object> getPrinterRfidSuccessTimes(byte[] bytes) {
        // Busy (-2) is tested before not-supported (-3) here, the reverse of the other decoders.
        HashMap<String, Object> maps = new HashMap<>(3);
        //包含繁忙标志
        if (isContainDataBusy(bytes)) {
            // Both counters are set to -1 on every failure path, so callers always find the three
            // keys.
            maps.put("RfidDefaultState", -2);
            maps.put("RfidReadTotalNumber", -1);
            maps.put("RfidReadSuccessNumber", -1);
            return maps;
        }

        //包含不支持的标志
        if (isContainDataNotSupport(bytes)) {
            maps.put("RfidDefaultState", -3);
            maps.put("RfidReadTotalNumber", -1);
            maps.put("RfidReadSuccessNumber", -1);
            return maps;
        }

        //校验和解析数据
        byte[] value = parseContainHeadData(bytes, PrintCommands.cmdTypeOneHundred);
        // parseContainHeadData returns null only for a declared length of 0.
        if (value == null) {
            maps.put("RfidDefaultState", -1);
            maps.put("RfidReadTotalNumber", -1);
            maps.put("RfidReadSuccessNumber", -1);
            return maps;
        }
        // Any other size, including the 40-byte zero array returned when no packet is found, is
        // rejected with -1.
        if (value.length != 4) {
            maps.put("RfidDefaultState", -1);
            maps.put("RfidReadTotalNumber", -1);
            maps.put("RfidReadSuccessNumber", -1);
            return maps;
        } else {
            maps.put("RfidDefaultState", 0);
            // Both counters are big-endian 16-bit values: {0x01,0x00,0x00,0xC8} gives 256 total
            // reads and 200 successes.
            int allTimes = ByteUtil.byte2int(value[0]) * 256 + ByteUtil.byte2int(value[1]);
            maps.put("RfidReadTotalNumber", allTimes);
            int successTimes = ByteUtil.byte2int(value[2]) * 256 + ByteUtil.byte2int(value[3]);
            maps.put("RfidReadSuccessNumber", successTimes);
            return maps;
        }
    }


    /**
     * 历史包的解析
     */
    private static void getAnalyticalData(Callback callback, ArrayList<PrintingHistoryData> checkBytesAllData, byte[] bytes, boolean quiet) {
        //1. 包头校验
        int length = bytes.length;
        // Takes one packet copied out by printingHistoryData and appends its records to
        // checkBytesAllData only if the XOR checksum matches. Anything shorter than four bytes or
        // without the 0x55 0x55 0x62 header is ignored.
        if (length <= 3) {
            return;
        }
        if (!(bytes[0] == 0x55 && bytes[1] == 0x55 && bytes[2] == 0x62)) {
            return;
        }

        // The checksum is seeded with the command byte and the length byte, matching the
        // XOR-from-command rule used elsewhere in this file.
        int sum = 0x62;
        int allDataLength = ByteUtil.byte2int(bytes[3]);
        sum ^= allDataLength;
        //2. 累计和校验
        int count = 0;
        byte[] markBytes = new byte[12];
        ArrayList<PrintingHistoryData> checkBytes = new ArrayList<>();
        // The loop stops before the checksum and the two tail bytes, so only payload bytes are
        // XORed and split into records.
        for (int i = 4; i < length - 3; i++) {
            sum ^= bytes[i];
            markBytes[count] = bytes[i];
            // Every twelfth byte completes a record. Leftover bytes, fewer than 12, still enter
            // the checksum but create no record.
            if (count == 11) {
                PrintingHistoryData checkedBytes = new PrintingHistoryData();
                count = 0;
                byte[] uuIdByte = new byte[8];
                System.arraycopy(markBytes, 0, uuIdByte, 0, uuIdByte.length);
                checkedBytes.setUuId(ByteUtil.toHex(uuIdByte));
                // Bytes 0..7 of a record form the UID, bytes 8-9 the limit and bytes 10-11 the
                // used count, both big-endian 16-bit.
                int limitValue = ByteUtil.byte2int(markBytes[8]) * 256 + ByteUtil.byte2int(markBytes[9]);
                int alreadyUsedValue = ByteUtil.byte2int(markBytes[10]) * 256 + ByteUtil.byte2int(markBytes[11]);
                checkedBytes.setLimitNumber(limitValue);
                checkedBytes.setAlreadyUsedNumber(alreadyUsedValue);
                checkBytes.add(checkedBytes);
            } else {
                count++;
            }
        }


        // A checksum mismatch drops every record of this packet; printingHistoryData may then flag
        // the shortfall.
        if (sum == bytes[length - 3]) {
            checkBytesAllData.addAll(checkBytes);
        }
    }

    /**
     * 解析MAC地址
     */
    public static String checkPrinterMacAddress(byte[] bytes) {
        // Null or anything other than 6 bytes gives an empty string.
        if (bytes == null) {
            return "";
        }
        int length = bytes.length;
        if (length != 6) {
            return "";
        }
        // Each byte is converted with ByteUtil.toHex and uppercased, and colons go between bytes.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            buffer.append(ByteUtil.toHex(bytes[i]).toUpperCase());
            // Breaking on the last byte before appending keeps a trailing colon off the result.
            if (i == 5) {
                break;
            }
            buffer.append(":");
        }
        return buffer.toString();
    }


    /**
     * 指令发送后数据的校验
     */
    public static int getCheckData(byte[] temp, int startPosition) {
        // XOR of the command byte, the length byte and the length payload bytes that follow. For
        // bytes 10 01 05 after 55 55 the result is 0x10 ^ 0x01 ^ 0x05 = 0x14.
        byte checkDataS = temp[startPosition + 2];  //第三个字节流
        checkDataS ^= temp[startPosition + 3];  //第四个字节流
        //byte[3] ^ byte[4] ^ byte[n]  n:0~byte[3]-1
        if (temp[startPosition + 3] < temp.length - 3 - startPosition) {
            // The length byte is signed; the bound check before this loop keeps the payload reads
            // inside the array.
            for (int i = 1; i <= temp[startPosition + 3]; i++) {  //第四个字节流的值就是需要异或的位数
                checkDataS ^= temp[startPosition + 3 + i];
            }
            return checkDataS;
        } else {
            // -1 signals a length byte that does not fit in the array. checkPrinterInfo compares
            // it directly with the checksum byte.
            return -1;
        }
    }

    /**
     * 函数功能：情况缓存流
     *
     * @return 无
     */
    public static void clearCatchStream(InputStream in, byte[] bytesEndPage) throws IOException {
        //校验缓存中的数据
        int catchData = in.available();
        // After this call the caller's buffer holds either one read that contains both the 0x55
        // 0x55 and 0xAA 0xAA markers, or all zeros. It is zeroed when nothing was available or the
        // read lacked either marker.
        int length = bytesEndPage.length;
        if (catchData > 0) {
            // A single read call; it may fill only part of the buffer, and the rest keeps its
            // previous contents.
            in.read(bytesEndPage);
            //包含正常标志
            byte[] bytesCheckData200Allow = new byte[]{0x55, 0x55};
            //包含正常标志
            byte[] bytesCheckData200V = new byte[]{(byte) 0xAA, (byte) 0xAA};
            // Both markers may appear anywhere in the buffer; their order and positions are not
            // checked.
            if (isContainData(bytesEndPage, bytesCheckData200Allow) && isContainData(bytesEndPage, bytesCheckData200V)) {
                // 正在打印
                // 无执行步骤
            } else {
                //数据不是正在打印中的数据，
                //前个打印异常且APP未检测出错误。
                for (int i = 0; i < length; i++) {
                    bytesEndPage[i] = (byte) 0x00;
                }
            }
        } else {
            //流中的数据是是空的数据，是系统随机设置的数据
            for (int i = 0; i < length; i++) {
                // Zeroing keeps earlier contents of the caller's buffer from being taken as a
                // fresh reply.
                bytesEndPage[i] = (byte) 0x00;
            }
        }
    }

    /**
     * 打印机
     */
    public static PrinterInfo checkPrinterInformation(byte[] data, boolean dianOnRight) {
        // Decodes the payload of the cmdTypeSixteen packet into a PrinterInfo.
        // isSupportGetPrinterInfo is -1 when the payload is missing or shorter than 10 bytes, and
        // 0 on success.
        PrinterInfo printerInfo = new PrinterInfo();
        int size = 10;
        //数据包头处理
        byte[] dataNew = parseContainHeadData(data, PrintCommands.cmdTypeSixteen);
        // The length guard covers every index read below, 0..9.
        if (dataNew == null || dataNew.length < size) {
            printerInfo.setIsSupportGetPrinterInfo(-1);
            return printerInfo;
        }

        //硬件版本号
        byte[] b = new byte[2];
        System.arraycopy(dataNew, 0, b, 0, b.length);
        String printerHardwareVersion = getWareVersion(b, dianOnRight);
        //软件版本号
        byte[] d = new byte[2];
        System.arraycopy(dataNew, 2, d, 0, d.length);
        String printerSoftwareVersion = getWareVersion(d, dianOnRight);
        //打印纸宽度
        byte[] c = new byte[2];
        System.arraycopy(dataNew, 4, c, 0, c.length);
        // Bytes 4-5 give the print head width as a 16-bit value, e.g. {0x01,0x80} gives 384.
        int printerHeadWidth = c[0] * 256 + ByteUtil.byte2int(c[1]);
        //打印精度
        int printingAccuracy = ByteUtil.byte2int(dataNew[6]);
        //打印摆针
        int printHeadAlignment = ByteUtil.byte2int(dataNew[7]);
        //RFID
        boolean supportRfid = (dataNew[8] == 0x01);
        //RFID写
        boolean printerSupportrWriteRfid = (dataNew[9] == 0x01);

        //赋值
        printerInfo.setPrinterHardwareVersion(printerHardwareVersion);
        printerInfo.setPrinterSoftwareVersion(printerSoftwareVersion);
        printerInfo.setPrinterHeadWidth(printerHeadWidth);
        printerInfo.setPrintingAccuracy(printingAccuracy);
        printerInfo.setPrintHeadAlignment(printHeadAlignment);
        printerInfo.setSupportRfid(supportRfid);
        printerInfo.setPrinterSupportWriteRfid(printerSupportrWriteRfid);
        // 0 marks that every field above was filled from the reply.
        printerInfo.setIsSupportGetPrinterInfo(0);
        return printerInfo;
    }

    /**
     * 区域码解析
     */
    public static int checkAreaCode(byte[] data) {
        // Same 16-bit decoding as checkPrinterType, but a null or unexpected length yields 0
        // instead of -1.
        int areaCode = 0;
        if (data == null) {
            return areaCode;
        }
        int length = data.length;
        // A single byte is taken as the high byte: {0x03} gives 768.
        if (length == 1) {
            return 256 * ByteUtil.byte2int(data[0]);
        } else if (length == 2) {
            return 256 * ByteUtil.byte2int(data[0]) + ByteUtil.byte2int(data[1]);
        }
        return areaCode;
    }

    /**
     * 声音设置解析
     */
    public static int checkVoice(byte[] data) {
        // Only a 3-byte reply is accepted, and its third byte is returned unsigned (0..255);
        // anything else, including null, gives -1.
        int voice = -1;
        if (data == null) {
            return -1;
        }
        if (data.length == 3) {
            return ByteUtil.byte2int(data[2]);
        }
        return voice;
    }


}
