/*
 * Validates and decodes the framed byte replies of a printer and runs the polling loops that wait
 * for it to accept data. A frame is found by scanning for a 0x55 0x55 head. It is then checked
 * with an XOR over the command, length and parameter bytes, compared against a checksum byte that
 * comes before a 0xAA 0xAA tail. Status parsers store cover, power, paper and RFID values in
 * static ProtocolConstants fields and call the Callback only when a value changes. Query decoders
 * turn fields into strings, numbers, maps or PrinterInfo, and the check-data loops resend a query
 * until it is accepted, throwing JCPrinter.PrinterException on error or timeout.
 */
package com.melbebex.www.jcprintersdk.data;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.PrinterStatusFlag;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.ProtocolConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members. The device state that the status parsers compare against lives in
 * static ProtocolConstants fields, so it carries over from one parsed frame to the next.
 */
public class DataCheck {

    /**
     * tag log
     */
    private static final String TAG = "DataCheck";

    /**
     * Value of dataType that makes checkResponseData wait for the end of a page; any other value
     * selects the end-of-job path.
     */
    public static final int END_PAGE_PRINT = 1;

    /**
     * max counts of missing responses while repeating the data check
     */
    private static final int REPEAT_REQUEST_COUNTS = 10;

    /**
     * Upper bound on the rounds each repeatCheckData loop runs before throwing PrinterException
     * 5643. The 100 ms pauses on busy replies alone add up to at most 5 seconds over 50 rounds.
     */
    private static final int TIME_OUT = 50;

    /**
     * <p>
     * Whether allow report exception
     * </p>
     */
    public static boolean sAllowReportException = true;

    /**
     * check if contained some data according to the pattern
     *
     * @param source  source
     * @param pattern pattern
     * @return contained or not
     */
    public static boolean isContainData(byte[] source, byte[] pattern) {
        // Brute-force search: at each position whose byte equals the first pattern byte and that
        // leaves room for the whole pattern, the remaining bytes are compared, and j reaching
        // patternLen means every byte matched. Example: source 01 55 55 02 with pattern 55 55
        // matches at index 1.
        int sourceLen = source.length;
        int patternLen = pattern.length;

        // An empty source or pattern never matches, so a zero-length pattern is not reported as
        // found.
        if (sourceLen == 0 || patternLen == 0) {
            return false;
        }

        int i, j;
        for (i = 0; i < sourceLen; i++) {
            // The bound i + patternLen <= sourceLen keeps source[i + j] inside the array, so a
            // pattern that would run past the end is skipped rather than partly compared.
            if (source[i] == pattern[0] && i + patternLen <= sourceLen) {
                for (j = 1; j < patternLen; j++) {
                    if (source[i + j] != pattern[j]) {
                        break;
                    }
                }
                // For a one-byte pattern the inner loop never runs and j stays 1, so a first-byte
                // match alone returns true.
                if (j == patternLen) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * check if contained some data with checkCode according to the pattern
     *
     * @param source  source
     * @param pattern pattern
     * @param length  total length
     * @return contained or not
     */
    public static boolean isContainData(byte[] source, byte[] pattern, int length) {
        // Finds a frame that starts with pattern and is length bytes long in total, then verifies
        // its XOR checksum and two-byte 0xAA tail. pattern is the head including the command byte,
        // and length is the full frame size.
        int sourceLength = source.length;
        int patternLength = pattern.length;

        if (sourceLength == 0 || length == 0) {
            return false;
        }

        boolean isContain = false;
        for (int i = 0; i < sourceLength; i++) {
            // A start position is only tried when the whole frame of length bytes fits, which
            // keeps the checksum and tail reads below inside source.
            if (source[i] == pattern[0] && i + length <= sourceLength) {
                int j;
                for (j = 1; j < patternLength; j++) {
                    if (source[i + j] != pattern[j]) {
                        break;
                    }
                    if (j == patternLength - 1) {
                        isContain = true;
                    }
                }
                if (isContain) {
                    // xor check code over the body, followed by the AA AA tail
                    int checkLength = length - patternLength - 2;
                    int checkStart = i + patternLength - 1;
                    byte checkCode = source[checkStart];
                    for (j = 1; j < checkLength; j++) {
                        checkCode ^= source[checkStart + j];
                    }
                    int checkEnd = i + patternLength + checkLength;
                    if (checkCode == source[checkEnd - 1] &&
                        source[checkEnd] == (byte) 0xAA &&
                        source[checkEnd + 1] == (byte) 0xAA) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * check if contained some data start with the pattern
     *
     * @param source  source
     * @param pattern pattern
     * @param length  total length
     * @return contained or not
     */
    public static boolean isContainDataHead(byte[] source, byte[] pattern, int length) {
        // Like the checksum variant but compares only the head bytes. length serves only to
        // require that a frame of that size fits after i; no checksum or tail is read.
        int sourceLength = source.length;
        int patternLength = pattern.length;

        if (sourceLength == 0 || length == 0) {
            return false;
        }

        for (int i = 0; i < sourceLength; i++) {
            if (source[i] == pattern[0] && i + length <= sourceLength) {
                for (int j = 1; j < patternLength; j++) {
                    if (source[i + j] != pattern[j]) {
                        break;
                    }
                    if (j == patternLength - 1) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * check if contained variableMotive with dynamic length
     *
     * @param source         source
     * @param variableMotive variableMotive
     * @return contained or not
     */
    public static boolean isContainVariableData(byte[] source, byte[] variableMotive) {
        // Locates a frame whose first bytes equal variableMotive and whose size comes from the
        // length byte right after the motive, then validates its XOR checksum and 0xAA 0xAA tail.
        // A null argument returns false.
        if (source == null || variableMotive == null) {
            return false;
        }
        int sourceLength = source.length;
        int variableMotiveLength = variableMotive.length;

        int i, j;
        for (i = 0; i < sourceLength; i++) {
            // The head must start with 0x55 and leave room for the length byte plus at least one
            // more byte before the end.
            if (source[i] == (byte) 0x55 && (i + variableMotiveLength + 1 < sourceLength)) {
                boolean isContainsData = true;
                for (j = 0; j < variableMotiveLength; j++) {
                    if (source[i + j] != variableMotive[j]) {
                        isContainsData = false;
                        break;
                    }
                }
                if (isContainsData) {
                    // check if length longer than real Length
                    int dataLength = ByteUtil.byte2int(source[i + variableMotiveLength]);
                    // packageLength is an absolute index just past the frame: two head bytes,
                    // command, length byte, dataLength data bytes, checksum and two tail bytes
                    // give dataLength + 7 from i. Example at i = 0: 55 55 C 02 D1 D2 K AA AA gives
                    // packageLength 9.
                    int packageLength = i + dataLength + 7;
                    // The first head match whose declared frame runs past the buffer ends the
                    // search with false; later positions are not tried.
                    if (sourceLength < packageLength) {
                        return false;
                    }
                    List<Byte> byteList = new ArrayList<>();
                    // Gathers the bytes from i + 2 on, stopping at the end of source. At i = 0
                    // these are the command, length byte, data and checksum, five bytes in the
                    // example above.
                    for (j = 0; j < packageLength - 4; j++) {
                        if (i + j + 2 >= source.length) {
                            break;
                        }
                        byteList.add(source[i + j + 2]);
                    }
                    byte temp = 0;
                    // XOR of every collected byte except the last, which is the checksum it must
                    // equal. In the example, C ^ 02 ^ D1 ^ D2 is compared with K.
                    for (j = 0; j < byteList.size() - 1; j++) {
                        temp ^= byteList.get(j);
                    }
                    // check if checkSum is right
                    if (temp != byteList.get(byteList.size() - 1)) {
                        return false;
                    }
                    // The tail check treats packageLength as an absolute index; in the example it
                    // reads bytes 7 and 8.
                    return source[packageLength - 2] == (byte) 0xAA && source[packageLength - 1] == (byte) 0xAA;
                }
            }
        }
        return false;
    }

    /**
     * parsePrinterAdvancedData process
     *
     * @param advancedType    advanced type
     * @param begin           start this index
     * @param source          source
     * @param printerCallback callback
     */
    public static void parsePrinterAdvancedData(int advancedType, int begin, byte[] source, Callback printerCallback) {
        // Finds the status frame for a printer type in source from index begin on, verifies it and
        // pushes its fields to printerCallback through the parse helpers, parsing at most one
        // frame. Only the first three bytes of ADVANCED_STATE_HEAD are compared as the head.
        byte[] motive = ProtocolConstants.ADVANCED_STATE_HEAD;
        int advancedLen = 0;

        // Groups type codes by the frame length constant from ProtocolConstants that applies to
        // them. The dispatch switch further down repeats these groups to pick the byte offsets of
        // each field.
        switch (advancedType) {
            case 512:
            case 513:
            case 2304:
            case 2560:
            case 256:
            case 260:
            case 257:
            case 262:
            case 258:
            case 1792:
            case 3584:
                advancedLen = ProtocolConstants.ADVANCED_STATE_LENGTH;
                break;
            case 1025:
                advancedLen = ProtocolConstants.PERIPHERAL_STATE_LENGTH;
                break;
            case 2049:
            case 2050:
            case 2051:
            case 2052:
                advancedLen = ProtocolConstants.EXTENDED_STATE_LENGTH;
                break;
            case 768:
            case 769:
            case 770:
            case 771:
            case 2816:
            case 772:
            case 775:
            case 774:
                advancedLen = ProtocolConstants.FEED_STATE_LENGTH;
                break;
            default:
                break;
        }
        int dataLength = source.length;
        if (dataLength != 0) {
            boolean isContainData = false;
            for (int i = begin; i < dataLength; i++) {
                if (source[i] == motive[0]) {
                    // The frame must fit entirely before the end of source, so the checksum and
                    // field reads stay in bounds.
                    if (i + advancedLen <= dataLength) {
                        int k;
                        for (k = 1; k < 3; k++) {
                            if (source[i + k] != motive[k]) {
                                break;
                            }
                            if (k == 2) {
                                isContainData = true;
                            }
                        }
                        if (isContainData) {
                            // checkout sum process
                            int checkLength = advancedLen - 3 - 2;
                            int checkStart = i + 3 - 1;
                            byte checkCode = source[checkStart];
                            for (k = 1; k < checkLength; k++) {
                                checkCode ^= source[checkStart + k];
                            }
                            int checkEnd = i + 3 + checkLength;
                            if (checkCode == source[checkEnd - 1] &&
                                source[checkEnd] == (byte) 0xAA &&
                                source[checkEnd + 1] == (byte) 0xAA) {

                                // Field offsets count from i + 3, the first byte after the head,
                                // so source[i + 3 + 9] is nine bytes past it. Each type group
                                // keeps its fields at different offsets.
                                switch (advancedType) {
                                    case 256:
                                    case 260:
                                    case 257:
                                    case 262:
                                    case 258:
                                        parseClosingState(printerCallback, source[i + 3 + 9], advancedType);
                                        break;
                                    case 512:
                                    case 513:
                                    case 2304:
                                    case 2560:
                                    case 1792:
                                    case 3584:
                                        parseClosingState(printerCallback, source[i + 3 + 9], advancedType);
                                        parsePowerLevel(printerCallback, source[i + 3 + 10]);
                                        parseRfidReadState(printerCallback, source[i + 3 + 9], advancedType);
                                        // paper state is not parsed for these types
                                        break;
                                    case 2049:
                                    case 2050:
                                    case 2051:
                                    case 2052:
                                        parseClosingState(printerCallback, source[i + 3 + 16], advancedType);
                                        parsePowerLevel(printerCallback, source[i + 3 + 17]);
                                        parsePaperState(printerCallback, source[i + 3 + 18]);
                                        parseRfidReadState(printerCallback, source[i + 3 + 19], advancedType);
                                        break;
                                    case 1025:
                                        parsePaperState(printerCallback, source[i + 3 + 19]);
                                        parseRfidReadState(printerCallback, source[i + 3 + 20], advancedType);
                                        break;
                                    case 768:
                                    case 769:
                                    case 770:
                                    case 771:
                                    case 2816:
                                    case 772:
                                    case 775:
                                    case 774:
                                        // A validated frame of a feed type sets
                                        // ProtocolConstants.feedStateFlag to 1 before its fields
                                        // are read.
                                        if (ProtocolConstants.feedStateFlag != 1) {
                                            ProtocolConstants.feedStateFlag = 1;
                                        }
                                        parseClosingState(printerCallback, source[i + 3 + 10], advancedType);
                                        parsePowerLevel(printerCallback, source[i + 3 + 11]);
                                        parsePaperState(printerCallback, source[i + 3 + 12]);
                                        parseRfidReadState(printerCallback, source[i + 3 + 13], advancedType);
                                        break;
                                    default:
                                        break;
                                }
                                // Returns after the first frame whose checksum and tail pass, so
                                // later frames in the same buffer are ignored.
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * check printer SN from data
     * return uuid of printer
     *
     * @param presetLength presetLength
     * @param data         data
     * @return sn
     */
    public static String checkPrinterSn(byte[] data, int presetLength) {
        // Requires a 5-byte input whatever presetLength is. A different size returns "-1" before
        // presetLength is validated, and after that only 4 or 5 is accepted.
        if (data.length != 5) {
            return "-1";
        }
        if (presetLength != 4 && presetLength != 5) {
            throw new IllegalArgumentException("byteLength only can be 4 or 5");
        }
        String deviceSn;
        // & binds tighter than |, so the unsigned byte is ORed with 0xFFFFFF00. That gives an
        // 8-digit hex string whose last two digits substring(6) keeps; 0x0A becomes "ffffff0a" and
        // then "0a", keeping the leading zero.
        String s1 = Integer.toHexString(data[0] & 0xFF | 0xFFFFFF00).substring(6);
        String s2 = Integer.toHexString(data[1] & 0xFF | 0xFFFFFF00).substring(6);
        String s3 = Integer.toHexString(data[2] & 0xFF | 0xFFFFFF00).substring(6);
        String s4 = Integer.toHexString(data[3] & 0xFF | 0xFFFFFF00).substring(6);
        deviceSn = s1 + s2 + s3 + s4;
        if (presetLength == 5) {
            String s5 = Integer.toHexString(data[4] & 0xFF | 0xFFFFFF00).substring(6);
            deviceSn = deviceSn + s5;
        }

        // Example: bytes 0A 1B 2C 3D 4E give "0A1B2C3D" for presetLength 4 and "0A1B2C3D4E" for 5.
        return deviceSn.toUpperCase();
    }

    /**
     * parse the power level and notify on change
     *
     * @param printerCallback callback
     * @param b               data
     */
    private static void parsePowerLevel(Callback printerCallback, byte b) {
        // Stores the byte's value in ProtocolConstants.powerLevel and calls onElectricityChange
        // only when it differs from the stored one, so repeated identical status frames notify
        // once.
        int index = ByteUtil.byte2int(b);
        if (ProtocolConstants.powerLevel != index) {
            ProtocolConstants.powerLevel = index;
            printerCallback.onElectricityChange(ProtocolConstants.powerLevel);
        }
    }

    /**
     * <p>此方法为解析盖子状态</p>
     *
     * @param printerCallback act
     * @param b               data
     * @param advancedType    advanceType
     */
    private static void parseClosingState(Callback printerCallback, byte b, int advancedType) {
        // For the six types listed the byte is stored as it is. For every other type it is
        // inverted to 0 or 1: 0 becomes 1 and any nonzero value becomes 0. Example: type 256 with
        // byte 0 yields coverStatus 1.
        int index = ByteUtil.byte2int(b);
        if (512 == advancedType
            || 513 == advancedType
            || 2304 == advancedType
            || 1792 == advancedType
            || 3584 == advancedType
            || 2560 == advancedType) {
            // don't do anything
        } else {
            if (index == 0) {
                index = 1;
            } else {
                index = 0;
            }
        }

        // onCoverStatus fires only when the stored ProtocolConstants.coverStatus changes.
        if (ProtocolConstants.coverStatus != index) {
            ProtocolConstants.coverStatus = index;
            printerCallback.onCoverStatus(ProtocolConstants.coverStatus);
        }
    }

    /**
     * <p>此方法为解析纸张状态</p>
     *
     * @param printerCallback act
     * @param b               data
     */
    private static void parsePaperState(Callback printerCallback, byte b) {
        // Same change-only update as parsePowerLevel, applied to ProtocolConstants.paperStatus
        // with onPaperStatus.
        int index = ByteUtil.byte2int(b);
        if (ProtocolConstants.paperStatus != index) {
            ProtocolConstants.paperStatus = index;
            printerCallback.onPaperStatus(ProtocolConstants.paperStatus);
        }
    }

    /**
     * <p>此方法为读取RFID的状态</p>
     *
     * @param printerCallback act
     * @param b               data
     * @param advancedType    advanceType
     */
    private static void parseRfidReadState(Callback printerCallback, byte b, int advancedType) {
        // Records the value in ProtocolConstants.rfidReadState; unlike the other status parsers it
        // makes no callback.
        int index = ByteUtil.byte2int(b);
        if (ProtocolConstants.rfidReadState != index) {
            ProtocolConstants.rfidReadState = index;
        }
    }

    /**
     * <p>
     * Check Printer information
     * </p>
     *
     * @param writeRfidSuccess index of the expected response command
     * @param source           data
     * @return the status byte on success, otherwise -1, -2 or -3
     */
    public static int checkPrinterInfo(int writeRfidSuccess, byte[] source) {
        // Looks for an 8-byte frame (55 55 head, command, a byte at i + 3, a parameter at i + 4,
        // checksum at i + 5, 0xAA 0xAA) answering the command at index writeRfidSuccess of
        // RESPONSE_COMMAND_IDS, and returns its parameter. FAILURE_RESPONSE is tested before
        // REJECTED_RESPONSE, so a buffer holding both yields -3.
        int sourceLen = source.length;

        // use another byte source and motive
        byte[] tempSource = new byte[sourceLen];
        System.arraycopy(source, 0, tempSource, 0, source.length);

        if (isContainData(source, ProtocolConstants.FAILURE_RESPONSE)) {
            return -3;
        }

        if (isContainData(source, ProtocolConstants.REJECTED_RESPONSE)) {
            return -2;
        }

        int checkCode;
        for (int i = 0; i < sourceLen; i++) {
            // Stops once fewer than eight bytes remain from i, since the frame test reads up to i
            // + 7.
            if (i + 7 >= sourceLen) {
                break;
            }

            // check if empty data
            if ((0x55 == tempSource[i] && tempSource[i + 1] == 0x55)
                && (tempSource[i + 7 - 1] == (byte) 0xAA
                    && tempSource[i + 7] == (byte) 0xAA)) {

                // checkout sum process
                checkCode = getCheckData(tempSource, i);
                // getCheckData XORs the command, the byte at i + 3 and the bytes that byte counts,
                // and the result must equal byte i + 5; for example 10 01 05 gives 0x14. The
                // returned parameter is a signed byte widened to int, so values from 0x80 up come
                // back negative.
                if (tempSource[i + 2] == ProtocolConstants.RESPONSE_COMMAND_IDS[writeRfidSuccess]
                    && checkCode == tempSource[i + 5]) {
                    return tempSource[i + 4];
                }
            }
        }
        return -1;
    }

    /**
     * <p>
     * parseSoftwareVersion
     * </p>
     *
     * @param source softWared data
     * @return version string
     */
    public static String checkPrinterSoftWareVersion(byte[] source, boolean isI310) {
        // Accepts exactly two bytes; any other size yields "-1". The hardware variant below uses
        // the same rule.
        if (source.length != 2) {
            return "-1";
        }

        return getWareVersion(source, isI310);
    }

    /**
     * <p>
     * HardWareVersion
     * </p>
     *
     * @param source HardWareVersion data
     * @return version string
     */
    public static String checkPrinterHardWareVersion(byte[] source, boolean isI310) {
        if (source.length != 2) {
            return "-1";
        }

        return getWareVersion(source, isI310);
    }

    /**
     * Formats two bytes as a version with exactly two decimals. With isI310 they form one 16-bit
     * number divided by 100, so 01 2C gives 300 / 100 = "3.00". Otherwise the first byte is the
     * whole part and the second the hundredths, so 01 2C gives 1 + 44 / 100 = "1.44".
     */
    private static String getWareVersion(byte[] source, boolean isI310) {
        if (source != null && source.length == 2) {
            double version = 0.0;
            if (isI310) {
                version = (ByteUtil.byte2int(source[0]) * 256 + ByteUtil.byte2int(source[1])) / 100.0;
            } else {
                version = ByteUtil.byte2int(source[0]) + ByteUtil.byte2int(source[1]) / 100.0;
            }

            // Locale.ENGLISH fixes the decimal separator as a dot whatever the device locale is.
            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
            numberFormat.setMinimumFractionDigits(2);
            numberFormat.setMaximumFractionDigits(2);
            return numberFormat.format(version);
        } else {
            return "-1";
        }
    }

    /**
     * <p>
     * Printer TYPE
     * </p>
     *
     * @param source Printer Type
     * @return printer type code
     */
    public static int checkPrinterType(byte[] source) {
        // One byte is taken as the high byte of a 16-bit code, and two bytes are read as
        // big-endian: 02 gives 512, and 02 01 gives 513. null or any other size returns -1.
        if (source == null) {
            return -1;
        }
        int length = source.length;
        if (length == 1) {
            return ByteUtil.byte2int(source[0]) * 256;
        } else if (length == 2) {
            return ByteUtil.byte2int(source[0]) * 256 + ByteUtil.byte2int(source[1]);
        } else {
            return -1;
        }
    }

    /**
     * <p>
     * check printer SN from data
     * <p>
     * return uuid of printer
     * </p>
     *
     * @param source printer SN
     * @return sn
     */
    public static String checkPrinterSn(byte[] source, boolean is310NPrinter) {
        // Same hex encoding as the other checkPrinterSn and also requires a 5-byte input.
        // is310NPrinter drops the fifth byte, so the result has eight hex digits instead of ten.
        if (source.length != 5) {
            return "-1";
        }
        String deviceSn;
        String s1 = Integer.toHexString(source[0] & 0xFF | 0xFFFFFF00).substring(6);
        String s2 = Integer.toHexString(source[1] & 0xFF | 0xFFFFFF00).substring(6);
        String s3 = Integer.toHexString(source[2] & 0xFF | 0xFFFFFF00).substring(6);
        String s4 = Integer.toHexString(source[3] & 0xFF | 0xFFFFFF00).substring(6);
        deviceSn = s1 + s2 + s3 + s4;
        if (is310NPrinter) {
            return deviceSn.toUpperCase();
        }
        String s5 = Integer.toHexString(source[4] & 0xFF | 0xFFFFFF00).substring(6);
        deviceSn = deviceSn + s5;
        return deviceSn.toUpperCase();
    }

    /**
     * <p>
     * The printer parses the RFID data and returns the UUID, barcode, batch number, paper metres and type.
     * </p>
     *
     * @param source rfid data
     * @return rfid parameters, RfidDefaultState 0 on success or -1, -2, -3
     */
    public static HashMap<String, Object> checkPrinterRfidParameter(byte[] source) {
        // The RFID response head is tested first: inside it, an error frame gives RfidDefaultState
        // -1, and otherwise the frame is decoded with command 0x1B. Without that head,
        // FAILURE_RESPONSE gives -3, REJECTED_RESPONSE gives -2 and anything else gives -1, each
        // with the fail defaults.
        HashMap<String, Object> parseData = new HashMap<>(7);
        if (isContainData(source, ProtocolConstants.RFID_RESPONSE_HEAD)) {
            if (isContainData(source, ProtocolConstants.RFID_ERROR_RESPONSE)) {
                // dataError
                setFailData(parseData);
                parseData.put("RfidDefaultState", -1);
                return parseData;
            } else {
                // 0x1B is the command byte parseContainRfidHeadData expects right after the 55 55
                // head.
                return parseContainRfidHeadData(source, (byte) 0x1B);
            }
        }

        if (isContainData(source, ProtocolConstants.FAILURE_RESPONSE)) {
            setFailData(parseData);
            parseData.put("RfidDefaultState", -3);
            return parseData;
        }

        if (isContainData(source, ProtocolConstants.REJECTED_RESPONSE)) {
            setFailData(parseData);
            parseData.put("RfidDefaultState", -2);
            return parseData;
        }

        setFailData(parseData);
        parseData.put("RfidDefaultState", -1);
        return parseData;
    }

    /**
     * Same as {@link #checkPrinterRfidParameter(byte[])} for cmd_id 0x1D
     *
     * @param source rfid data
     * @return rfid parameters
     */
    public static HashMap<String, Object> checkPrinterRfidParameter2(byte[] source) {
        // Mirrors checkPrinterRfidParameter with the second head and error constants and command
        // 0x1D.
        HashMap<String, Object> parseData = new HashMap<>(7);
        if (isContainData(source, ProtocolConstants.RFID_RESPONSE_HEAD_2)) {
            if (isContainData(source, ProtocolConstants.RFID_ERROR_RESPONSE_2)) {
                // dataError
                setFailData(parseData);
                parseData.put("RfidDefaultState", -1);
                return parseData;
            } else {
                return parseContainRfidHeadData(source, (byte) 0x1D);
            }
        }

        if (isContainData(source, ProtocolConstants.FAILURE_RESPONSE)) {
            setFailData(parseData);
            parseData.put("RfidDefaultState", -3);
            return parseData;
        }

        if (isContainData(source, ProtocolConstants.REJECTED_RESPONSE)) {
            setFailData(parseData);
            parseData.put("RfidDefaultState", -2);
            return parseData;
        }

        setFailData(parseData);
        parseData.put("RfidDefaultState", -1);
        return parseData;
    }

    /**
     * set parsedParameter when fail
     *
     * @param parseData parameters
     */
    public static void setFailData(HashMap<String, Object> parseData) {
        // Fills the six data keys with empty strings or -1 so every result map carries all keys;
        // RfidDefaultState is added by each caller.
        parseData.put("RfidUuid", "");
        parseData.put("RfidBarCode", "");
        parseData.put("RfidBatchSerialNumber", "");
        parseData.put("RfidAllPaperMetres", -1);
        parseData.put("RfidUsedPaperMetres", -1);
        parseData.put("RfidConsumablesType", -1);
    }

    /**
     * <p>
     * Extracts the data field of the first valid frame whose command matches the motive
     * </p>
     *
     * @param source source
     * @param motive motive
     * @return data field or null
     */
    public static byte[] parseContainHeadData(byte[] source, byte[] motive) {
        // Scans for 55 55 followed by motive's third byte as command, reads the length byte after
        // it, and returns a copy of the data bytes from the first frame whose XOR and tail checks
        // pass. A length byte of 0 returns null at once, ending the scan.
        int sourceLen = source.length;
        int motiveLen = motive.length;
        int dataLen = 0;
        byte[] tempBytes = null;

        byte checkSum;
        for (int i = 0; i < sourceLen; i++) {
            // Skips positions that are not 0x55 or that leave no room for the length byte and one
            // more byte.
            if (source[i] != (byte) 0x55 || i + motiveLen + 1 >= sourceLen) {
                continue;
            }
            if (source[i + 1] != (byte) 0x55 || source[i + 2] != motive[2]) {
                continue;
            }
            dataLen = ByteUtil.byte2int(source[i + 3]);
            if (dataLen == 0) {
                return null;
            }
            tempBytes = new byte[dataLen];
            // Total frame size: dataLen plus the two head bytes, command, length, checksum and two
            // tail bytes.
            int packageLen = dataLen + 3 + 4;
            // start check validate.
            if (source[i] == (byte) 0x55) {
                if (i + packageLen <= sourceLen) {
                    // With a 3-byte motive the XOR starts at the command byte i + 2 and covers
                    // dataLen + 2 bytes; the checksum sits at i + packageLen - 3 and the tail at
                    // the last two bytes. Example: dataLen 4 gives packageLen 11, an XOR over
                    // i+2..i+7, the checksum at i+8, 0xAA at i+9 and i+10, and data at i+4..i+7.
                    checkSum = source[i + motiveLen - 1];
                    for (int j = 1; j < packageLen - motiveLen - 2; j++) {
                        checkSum = (byte) (checkSum ^ source[i + motiveLen - 1 + j]);
                    }
                    if (checkSum == source[i + motiveLen + packageLen - motiveLen - 2 - 1] &&
                        source[i + packageLen - 2] == (byte) 0xAA &&
                        source[i + packageLen - 2 + 1] == (byte) 0xAA) {

                        // real data package
                        for (int k = 0; k < dataLen; k++) {
                            tempBytes[k] = source[i + motiveLen + 1 + k];
                        }
                        return tempBytes;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Is it this rfid command?
     *
     * @param source  source
     * @param command cmd_id
     * @return data map
     */
    private static HashMap<String, Object> parseContainRfidHeadData(byte[] source, byte command) {
        // Decodes an RFID reply that must start at index 0 of source. On the first pass the header
        // 55 55 command sets rfidDataLen; if it does not match, rfidDataLen is still 0 and the
        // failure map with state -1 comes back at once.
        int sourceLen = source.length;

        // use another byte source and motive
        byte[] tempSource = new byte[sourceLen];
        System.arraycopy(source, 0, tempSource, 0, source.length);

        int rfidDataLen = 0;
        byte checkSum;

        HashMap<String, Object> parseData = new HashMap<>(7);
        for (int i = 0; i < sourceLen; i++) {
            // check parse data
            if (tempSource[i] == (byte) 0x55 && i + 3 + 1 < sourceLen) {
                if (tempSource[i + 1] == (byte) 0x55 && tempSource[i + 2] == command) {
                    rfidDataLen = ByteUtil.byte2int(tempSource[i + 3]);
                }
            }

            // data error
            if (rfidDataLen == 0) {
                setFailData(parseData);
                parseData.put("RfidDefaultState", -1);
                return parseData;
            }

            int packageLen = rfidDataLen + 3 + 4;
            if (tempSource[i] == (byte) 0x55 && i + packageLen <= sourceLen) {
                // check checkSum
                checkSum = tempSource[i + 3 - 1];
                for (int j = 1; j < packageLen - 3 - 2; j++) {
                    checkSum = (byte) (checkSum ^ tempSource[i + 3 - 1 + j]);
                }

                if (checkSum == tempSource[i + 3 + packageLen - 3 - 2 - 1] &&
                    tempSource[i + packageLen - 2] == (byte) 0xAA &&
                    tempSource[i + packageLen - 2 + 1] == (byte) 0xAA) {

                    // 解析data
                    return getRfidData(tempSource);
                }
            }
        }

        setFailData(parseData);
        parseData.put("RfidDefaultState", -1);
        return parseData;
    }

    /**
     * <b>Get parsedData according to real parseRule</b>
     *
     * @param src byte[]
     */
    private static HashMap<String, Object> getRfidData(byte[] src) {
        // Reads fields at fixed positions counted from the frame start. Bytes 4..11 are the UUID
        // and byte 12 is the barcode length followed by the barcode. Then come a batch length byte
        // and the batch, two bytes of total metres, two of used metres and one consumables type
        // byte.
        byte[] tempSource = new byte[src.length];
        System.arraycopy(src, 0, tempSource, 0, src.length);

        HashMap<String, Object> parseData = new HashMap<>(7);
        // Fewer than 13 bytes cannot hold the UUID and the barcode length byte.
        if (tempSource.length < 13) {
            return getRfidFailData(parseData);
        }
        // RFID UUID
        int i = 0;
        int sumAll = 0;
        int sumAll2;
        byte[] uuidInfo = new byte[8];
        for (i = 4; i < 12; i++) {
            uuidInfo[(i - 4)] = tempSource[i];
        }
        parseData.put("RfidUuid", ByteUtil.toHex(uuidInfo));

        // RFID Code
        i = 12;
        sumAll = ByteUtil.byte2int(tempSource[i]);
        // sumAll2 is the index just past the barcode. Example: length 3 at byte 12 puts the
        // barcode at 13..15 and sumAll2 at 16, which must still be inside the array because the
        // batch length byte is read there.
        sumAll2 = sumAll + i + 1;
        if (sumAll2 >= tempSource.length) {
            return getRfidFailData(parseData);
        }
        byte[] barCode = new byte[sumAll];
        for (i = 13; i < sumAll2; i++) {
            barCode[(i - 13)] = tempSource[i];
        }
        // Decoded with the platform default charset.
        parseData.put("RfidBarCode", new String(barCode));

        // RFID batchNumber
        i = sumAll2;
        sumAll = ByteUtil.byte2int(tempSource[i]);
        sumAll2 = sumAll + i + 1;
        // The five bytes for metres and type sit at sumAll2..sumAll2+4, so sumAll2 + 4 must be a
        // valid index.
        if (sumAll2 + 4 >= tempSource.length) {
            return getRfidFailData(parseData);
        }
        byte[] batchNumberArray = new byte[sumAll];
        int batchStart = i + 1;
        for (i = batchStart; i < sumAll2; i++) {
            batchNumberArray[(i - batchStart)] = tempSource[i];
        }
        parseData.put("RfidBatchSerialNumber", new String(batchNumberArray));

        // RFID paper metres and consumables type
        i = sumAll2;
        // Both metre values are big-endian 16-bit numbers: 01 F4 gives 500.
        parseData.put("RfidAllPaperMetres", (ByteUtil.byte2int(tempSource[i]) * 256 + ByteUtil.byte2int(tempSource[(i + 1)])));
        parseData.put("RfidUsedPaperMetres", (ByteUtil.byte2int(tempSource[(i + 2)]) * 256 + ByteUtil.byte2int(tempSource[(i + 3)])));
        parseData.put("RfidConsumablesType", ByteUtil.byte2int(tempSource[(i + 4)]));
        parseData.put("RfidDefaultState", 0);
        return parseData;
    }

    private static HashMap<String, Object> getRfidFailData(HashMap<String, Object> parseData) {
        // Drops any fields already decoded, such as the UUID, so a failed parse never returns
        // partial values alongside the defaults.
        parseData.clear();
        setFailData(parseData);
        parseData.put("RfidDefaultState", -1);
        return parseData;
    }

    /**
     * 这个方法用于查询一页是否打印结束
     *
     * @param outputStream out
     * @param inputStream  in
     * @return status code
     */
    public static int checkEndPage(int printerMode, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        // Delegates to DataSend and returns its code unchanged.
        return DataSend.printPageEndInstructionSend(printerMode, outputStream, inputStream, printCallback);
    }

    /**
     * 这个方法用于查询整个打印任务是否结束
     *
     * @param outputStream out
     * @param inputStream  in
     * @return status code
     */
    public static int checkEndJob(int printerMode, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        return DataSend.printEndInstructionSend(printerMode, outputStream, inputStream, printCallback);
    }

    /**
     * 返回值true表示页打印结束（dataType为END_PAGE_PRINT时）或任务打印结束，否则返回false
     *
     * @param dataType        1
     * @param outputStream    out
     * @param inputStream     in
     * @param printerCallback act
     * @param isLabelMode     labelAndJobMode
     * @return true or false
     */
    public static boolean checkResponseData(int printerMode, int dataType, OutputStream outputStream, InputStream inputStream, PrintCallback printerCallback, boolean isLabelMode) {
        // For END_PAGE_PRINT, a code of 0 gives true and any other code except -1 gives false. On
        // -1, label mode sets the PrinterStatusFlag and returns false, and any other mode throws
        // PrinterException 5638. For any other dataType only a code of 0 gives true, and -1
        // neither throws nor changes the flag.
        boolean result = false;
        int statusCode = -1;
        int printResult = 0;
        int jobRecieve = 0;
        if (dataType == END_PAGE_PRINT) {
            printResult = DataSend.printPageEndInstructionSend(printerMode, outputStream, inputStream, printerCallback);
            if (printResult != -1) {
                statusCode = printResult;
                if (statusCode != 0) {
                    return false;
                }
                result = true;
            } else {
                if (isLabelMode) {
                    PrinterStatusFlag.getInstance().setEnabled(true);
                } else {
                    throw new JCPrinter.PrinterException(5638);
                }
            }
        } else {
            jobRecieve = DataSend.printEndInstructionSend(printerMode, outputStream, inputStream, printerCallback);
            if (jobRecieve != -1) {
                statusCode = jobRecieve;
                if (statusCode == 0) {
                    result = true;
                }
            } else {
                if (!isLabelMode) {
                    boolean keepSending = ProtocolConstants.keepSending;
                }
            }
        }
        return result;
    }

    /**
     * 这个方法是为了验证200dpi一代机的各种报头
     * <b>返回值：true为成功，false为失败</b>
     *
     * @param outputStream outputStream
     * @param inputStream  inputStream
     * @param length       dataLength
     * @return true or false
     */
    public static boolean printCheckData200(OutputStream outputStream, InputStream inputStream, int length, boolean isLabelMode) {
        // Builds the three reply frames to compare with from generateCheckData200 with selectors
        // 0, 1 and 2; the third is also the query the retry loop writes.
        byte[] bytesCheckData200Allow = DataGenerator.generateCheckData200(length, 0);
        byte[] bytesCheckData200Busy = DataGenerator.generateCheckData200(length, 1);
        byte[] bytesCheckData200Forbid = DataGenerator.generateCheckData200(length, 2);

        try {
            // The first reply is read into a 20-byte buffer. An error code from
            // DataProcess.parseException is thrown, with 1536 reported as 1539.
            byte[] revData = new byte[20];
            if (DataSend.waitResponse(inputStream)) {
                DataSend.readData(inputStream, revData);
                int parseException;
                parseException = DataProcess.parseException(revData);
                if (parseException != 0) {
                    if (parseException == 1536) {
                        parseException = 1539;
                    }
                    throw new JCPrinter.PrinterException(parseException);
                }

                boolean containData = isContainData(revData, bytesCheckData200Allow);
                if (containData) {
                    return true;
                }
            }

            // Reached when no reply came or it did not match the allow frame. The six-argument
            // repeatCheckData returns true or throws, so from here the method returns true unless
            // an exception escapes.
            boolean repeatCheckData = repeatCheckData(outputStream, inputStream, isLabelMode, bytesCheckData200Allow, bytesCheckData200Busy, bytesCheckData200Forbid);

            if (repeatCheckData) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            // An IOException ends the check with false in label mode and with PrinterException
            // 5632 otherwise.
            if (isLabelMode) {
                return false;
            } else {
                throw new JCPrinter.PrinterException(5632);
            }
        }
    }

    /**
     * @param outputStream outputStream
     * @param inputStream  inputStream
     * @param length       dataLength
     * @return always 1
     */
    public static int printCheckLineData(OutputStream outputStream, InputStream inputStream, int length, boolean isLabelMode) {
        // Returns 1 without reading or writing the streams.
        return 1;
    }

    /**
     * 这个方法是为了验证一代数据重发的各种报头
     *
     * @param outputStream outputStream
     * @param inputStream  inputStream
     * @param length       dataLength
     * @return 1 allowed, 3 data resend, 0 stream error in label mode
     */
    public static int printCheckDataDataResend(OutputStream outputStream, InputStream inputStream, int length, boolean isLabelMode) {
        // Same flow as printCheckData200, using the generateCheckData frames plus a resend frame.
        // An allow reply returns 1, a reply that is not busy but holds the resend frame returns 3,
        // and otherwise the seven-argument retry loop decides.
        byte[] bytesCheckData200Allow = DataGenerator.generateCheckData(length, 0);
        byte[] bytesCheckData200Busy = DataGenerator.generateCheckData(length, 1);
        byte[] bytesCheckData200Forbid = DataGenerator.generateCheckData(length, 2);

        byte[] bytesCheckDataDataResend = DataGenerator.generateCheckDataDataResend(length);

        try {
            byte[] revData = new byte[20];
            if (DataSend.waitResponse(inputStream)) {
                DataSend.readData(inputStream, revData);
                int parseException;
                parseException = DataProcess.parseException(revData);
                if (parseException != 0) {
                    if (parseException == 1536) {
                        parseException = 1539;
                    }

                    throw new JCPrinter.PrinterException(parseException);
                }

                boolean containData = isContainData(revData, bytesCheckData200Allow);
                if (containData) {
                    return 1;
                }

                // A busy reply is not tested for the resend frame, so it falls through to the
                // retry loop.
                boolean containDataBusy = isContainData(revData, bytesCheckData200Busy);
                if (!containDataBusy) {
                    boolean containVariableData = isContainData(revData, bytesCheckDataDataResend);
                    if (containVariableData) {
                        return 3;
                    }
                }
            }

            int typeResult = repeatCheckData(outputStream, inputStream, isLabelMode, bytesCheckData200Allow, bytesCheckData200Busy, bytesCheckData200Forbid, bytesCheckDataDataResend);

            return typeResult;

        } catch (IOException e) {
            if (isLabelMode) {
                return 0;
            } else {
                throw new JCPrinter.PrinterException(5632);
            }
        }

    }

    /**
     * 这个方法是为了验证200dpi二代数据重发的各种报头
     *
     * @param outputStream outputStream
     * @param inputStream  inputStream
     * @param length       dataLength
     * @return 1 allowed, 3 data resend, 0 stream error in label mode
     */
    public static int printCheckData200DataResend(OutputStream outputStream, InputStream inputStream, int length, boolean isLabelMode) {
        // Same flow as printCheckDataDataResend, using the generateCheckData200 frames.
        byte[] bytesCheckData200Allow = DataGenerator.generateCheckData200(length, 0);
        byte[] bytesCheckData200Busy = DataGenerator.generateCheckData200(length, 1);
        byte[] bytesCheckData200Forbid = DataGenerator.generateCheckData200(length, 2);

        byte[] bytesCheckData200DataResend = DataGenerator.generateCheckData200DataResend(length);

        try {
            byte[] revData = new byte[20];
            if (DataSend.waitResponse(inputStream)) {
                DataSend.readData(inputStream, revData);
                int parseException;
                parseException = DataProcess.parseException(revData);
                if (parseException != 0) {
                    if (parseException == 1536) {
                        parseException = 1539;
                    }
                    throw new JCPrinter.PrinterException(parseException);
                }

                boolean containData = isContainData(revData, bytesCheckData200Allow);
                if (containData) {
                    return 1;
                }

                boolean containDataBusy = isContainData(revData, bytesCheckData200Busy);
                if (!containDataBusy) {
                    // The first reply is tested with isContainVariableData, which checks the
                    // resend head, its length byte, XOR and tail. The retry loop below tests the
                    // same bytes with isContainData.
                    boolean containVariableData = isContainVariableData(revData, bytesCheckData200DataResend);
                    if (containVariableData) {
                        return 3;
                    }
                }
            }
            int typeResult = repeatCheckData(outputStream, inputStream, isLabelMode, bytesCheckData200Allow, bytesCheckData200Busy, bytesCheckData200Forbid, bytesCheckData200DataResend);
            return typeResult;

        } catch (IOException e) {
            if (isLabelMode) {
                return 0;
            } else {
                throw new JCPrinter.PrinterException(5632);
            }
        }

    }

    /**
     * <p>
     * Sends the query up to TIME_OUT times, sleeping 100ms while the printer is busy
     * </p>
     *
     * @param outputStream outputStream
     * @param inputStream  inputStream
     * @return is allow print
     */
    private static boolean repeatCheckData(OutputStream outputStream, InputStream inputStream, boolean isLabelMode, byte[] bytesCheckData200Allow, byte[] bytesCheckData200Busy, byte[] bytesCheckData200Forbid) {
        // Each round writes the third frame, waits, reads up to 20 bytes and throws on a printer
        // error code. An allow reply returns true, a busy one sleeps 100 ms, and any other reply
        // or none just counts. After TIME_OUT rounds of all kinds, PrinterException 5643 is
        // thrown, so the method returns true or throws.
        int iTimeOut = 0;

        while (true) {
            // A fresh buffer each round keeps bytes from an earlier reply from matching again.
            byte[] revData = new byte[20];
            DataSend.writeData(outputStream, bytesCheckData200Forbid);

            boolean waitResponse = DataSend.waitResponse(inputStream);
            if (waitResponse) {
                DataSend.readData(inputStream, revData);
                int parseException;
                parseException = DataProcess.parseException(revData);
                if (parseException != 0) {
                    if (parseException == 1536) {
                        parseException = 1539;
                    }
                    throw new JCPrinter.PrinterException(parseException);
                }

                PrintLog.log(TAG, "repeatCheckData", "bytesCheckData200Allow is " + ByteUtil.toHexLog(bytesCheckData200Allow));

                boolean containBoolean = isContainData(revData, bytesCheckData200Allow);
                if (containBoolean) {
                    return true;
                }
                boolean containBoolean2 = isContainData(revData, bytesCheckData200Busy);
                if (containBoolean2) {
                    // Busy replies pause 100 ms before the next query; other non-matching replies
                    // are queried again at once.
                    SystemClock.sleep(100);
                }
            }

            iTimeOut++;
            if (iTimeOut >= TIME_OUT) {
                throw new JCPrinter.PrinterException(5643);
            }
        }
    }

    /**
     * repeat this method to send and read response if data resend
     *
     * @param outputStream                           out
     * @param inputStream                            in
     * @param isLabelMode                            labelAndJobMode
     * @param bytesCheckData200Allow                 allow
     * @param bytesCheckData200Busy                  busy
     * @param bytesCheckData200Forbid                query sent to the printer
     * @param bytesCheckDataOrCheckData200DataResend data resend
     * @return 1 allowed, 3 data resend
     */
    private static int repeatCheckData(OutputStream outputStream, InputStream inputStream, boolean isLabelMode, byte[] bytesCheckData200Allow, byte[] bytesCheckData200Busy, byte[] bytesCheckData200Forbid, byte[] bytesCheckDataOrCheckData200DataResend) {
        // Extends the six-argument loop with a resend check on non-busy replies, which returns 3,
        // and a count of rounds with no reply, where ten such rounds throw 5632. That count is
        // independent of iTimeOut, which counts every round. A printer that answers busy every
        // time throws 5643 after 50 rounds and at least 5 s of sleep.
        int iTimeOut = 0;
        int reCounts = 0;

        while (true) {
            byte[] revData = new byte[20];
            DataSend.writeData(outputStream, bytesCheckData200Forbid);

            boolean waitResponse = DataSend.waitResponse(inputStream);
            if (waitResponse) {
                DataSend.readData(inputStream, revData);
                int eCode;
                eCode = DataProcess.parseException(revData);
                if (eCode != 0) {
                    if (eCode == 1536) {
                        eCode = 1539;
                    }
                    throw new JCPrinter.PrinterException(eCode);
                }

                PrintLog.log(TAG, "repeatCheckData", "bytesCheckData200Allow is " + ByteUtil.toHexLog(bytesCheckData200Allow));

                boolean containBoolean = isContainData(revData, bytesCheckData200Allow);
                if (containBoolean) {
                    return 1;
                }
                boolean containBoolean2 = isContainData(revData, bytesCheckData200Busy);
                if (containBoolean2) {
                    SystemClock.sleep(100);
                } else {
                    boolean containDataResend = isContainData(revData, bytesCheckDataOrCheckData200DataResend);
                    if (containDataResend) {
                        return 3;
                    }
                }
            } else {
                // Only silent rounds increase reCounts; with no replies at all, round 10 throws
                // 5632 well before TIME_OUT is reached.
                reCounts++;
                if (reCounts >= REPEAT_REQUEST_COUNTS) {
                    throw new JCPrinter.PrinterException(5632);
                }
            }

            iTimeOut++;
            if (iTimeOut >= TIME_OUT) {
                throw new JCPrinter.PrinterException(5643);
            }
        }
    }

    /**
     * Parses the printing history frames (0x62) and the count frame (0x63)
     *
     * @param source source
     * @return history data, or a single entry with -1, -2 or -3 on failure
     */
    public static ArrayList<PrintingHistoryData> printingHistoryData(byte[] source, Callback printCallback,
                                                                     boolean is310DeviceType) {
        // A FAILURE_RESPONSE or REJECTED_RESPONSE anywhere returns a single entry with -3 or -2 in
        // every field, with failure taking precedence.
        ArrayList<PrintingHistoryData> historyData = new ArrayList<>();

        if (isContainData(source, ProtocolConstants.FAILURE_RESPONSE)) {
            PrintingHistoryData printingHistoryData = new PrintingHistoryData();
            printingHistoryData.setAlreadyUsedNumber(-3);
            printingHistoryData.setLimitNumber(-3);
            printingHistoryData.setUuId("-3");
            historyData.add(printingHistoryData);
            return historyData;
        }

        if (isContainData(source, ProtocolConstants.REJECTED_RESPONSE)) {
            PrintingHistoryData printingHistoryData = new PrintingHistoryData();
            printingHistoryData.setAlreadyUsedNumber(-2);
            printingHistoryData.setLimitNumber(-2);
            printingHistoryData.setUuId("-2");
            historyData.add(printingHistoryData);
            return historyData;
        }

        int historyDataCount = 0;
        int tempBegin = 0, gapLength = 0;
        int sourceLen = source.length;
        for (int i = 0; i < sourceLen; i++) {
            // start header at least 3 bytes
            gapLength = i + 3;
            // gapLength is the index of the length byte; scanning stops when it would fall outside
            // source.
            if (gapLength >= sourceLen) {
                break;
            }

            // A 0x62 frame holds history records, and its full size is the length byte at i + 3
            // plus 7, so length 0x0C gives 19. The frame is copied and parsed, and i jumps so the
            // next pass starts just after it.
            if (source[i] == 0x55 && source[i + 1] == 0x55 && source[i + 2] == 0x62) {
                // history data frame
                tempBegin = ByteUtil.byte2int(source[gapLength]) + 4 + 3;
                // The frame must fit in source; a frame running past the end is skipped, and
                // scanning goes on at the next byte.
                if (tempBegin < sourceLen && i + tempBegin <= sourceLen) {
                    byte[] bytesData = new byte[tempBegin];
                    System.arraycopy(source, i, bytesData, 0, tempBegin);
                    getAnalyticalData(printCallback, historyData, bytesData, is310DeviceType);
                    i = tempBegin + i - 1;
                }
            } else if (source[i] == 0x55 && source[i + 1] == 0x55 && source[i + 2] == 0x63) {
                // frame with the total count of history data
                tempBegin = ByteUtil.byte2int(source[gapLength]) + 4 + 3;
                if (tempBegin < sourceLen && i + tempBegin <= sourceLen) {
                    byte[] bytesData = new byte[tempBegin];
                    System.arraycopy(source, i, bytesData, 0, tempBegin);

                    // A 0x63 frame with a valid head and tail gives the expected record count from
                    // its first parameter byte and ends the scan, so frames after it are not read.
                    if (bytesData[0] == 0x55 && bytesData[1] == 0x55 &&
                        bytesData[2] == 0x63 &&
                        bytesData[tempBegin - 1] == (byte) 0xAA &&
                        bytesData[tempBegin - 2] == (byte) 0xAA) {
                        historyDataCount = ByteUtil.byte2int(bytesData[4]);
                        break;
                    }
                    // start from here next time
                    i = tempBegin + i - 1;
                }
            }
        }

        // not all history data get ?
        if (historyDataCount - historyData.size() >= 3 || historyDataCount - historyData.size() < 0) {
            // Records are accepted as complete when the parsed count is at most 2 below the
            // announced count and not above it; otherwise a -1 entry is appended after the
            // records. Example: count 5 with 3 parsed returns as is, while 2 parsed gets the -1
            // entry. Without a count frame the count is 0, so any parsed record triggers the -1
            // entry.
            PrintingHistoryData printingHistoryData = new PrintingHistoryData();
            printingHistoryData.setAlreadyUsedNumber(-1);
            printingHistoryData.setLimitNumber(-1);
            printingHistoryData.setUuId("-1");
            historyData.add(printingHistoryData);
        } else {
            return historyData;
        }

        return historyData;
    }

    /**
     * check out now rfid readNumber and success number
     *
     * @param source source
     * @return RfidDefaultState 0 on success or -1, -2, -3, with the read counts
     */
    public static HashMap<String, Object> getPrinterRfidSuccessTimes(byte[] source) {
        // Unlike the other parsers, REJECTED_RESPONSE is tested before FAILURE_RESPONSE, so a
        // buffer holding both yields -2.
        HashMap<String, Object> parseData = new HashMap<>(3);
        if (isContainData(source, ProtocolConstants.REJECTED_RESPONSE)) {
            parseData.put("RfidDefaultState", -2);
            parseData.put("RfidReadTotalNumber", -1);
            parseData.put("RfidReadSuccessNumber", -1);
            return parseData;
        }

        if (isContainData(source, ProtocolConstants.FAILURE_RESPONSE)) {
            parseData.put("RfidDefaultState", -3);
            parseData.put("RfidReadTotalNumber", -1);
            parseData.put("RfidReadSuccessNumber", -1);
            return parseData;
        }

        byte[] bytes = null;
        // parseContainHeadData returns null when there is no valid frame or the length byte is
        // zero; both give state -1.
        if ((bytes = parseContainHeadData(source, ProtocolConstants.RFID_SUCCESS_TIMES_HEAD)) == null) {
            parseData.put("RfidDefaultState", -1);
            parseData.put("RfidReadTotalNumber", -1);
            parseData.put("RfidReadSuccessNumber", -1);
            return parseData;
        }

        // The data must be exactly four bytes holding two big-endian 16-bit counts, so 00 64 00 5A
        // gives 100 total reads and 90 successful ones.
        if (bytes.length != 4) {
            parseData.put("RfidDefaultState", -1);
            parseData.put("RfidReadTotalNumber", -1);
            parseData.put("RfidReadSuccessNumber", -1);
            return parseData;
        }

        // get real data data from package
        // 总读取次数
        // 累计识别次数
        parseData.put("RfidDefaultState", 0);
        parseData.put("RfidReadTotalNumber", (ByteUtil.byte2int(bytes[0]) * 256 + ByteUtil.byte2int(bytes[1])));
        parseData.put("RfidReadSuccessNumber", (ByteUtil.byte2int(bytes[2]) * 256 + ByteUtil.byte2int(bytes[3])));
        return parseData;
    }

    /**
     * <p>
     * parse one frame of printing history data; other frames are handled as electricity changes
     * </p>
     *
     * @param printerCallback  act
     * @param printingDataList printingDataList
     * @param sourceData       sourceData
     * @param is310DeviceType  is 310 deviceType
     */
    private static void getAnalyticalData(Callback printerCallback, ArrayList<PrintingHistoryData> printingDataList, byte[] sourceData, boolean is310DeviceType) {
        // Decodes one 0x62 frame into 12-byte records and adds them to printingDataList only when
        // the frame's XOR check passes, so a corrupt frame adds nothing.
        int oneFrameLength = sourceData.length;
        if (oneFrameLength > 3 && sourceData[0] == 0x55 && sourceData[1] == 0x55 && sourceData[2] == 0x62) {
            int tempData = 0;
            int checkCode = 0;

            // start from 55 55 62 12 (length)
            int dataLength = ByteUtil.byte2int(sourceData[3]);
            // Starting from length ^ 0x62 is the same as XORing the command and length bytes
            // before the data.
            checkCode = dataLength ^ 0x62;

            // each record has 12 bytes
            byte[] data = new byte[12];
            List<PrintingHistoryData> printingHistoryDatas = new ArrayList<>();
            // Data bytes run from index 4 to length - 4; byte length - 3 is the checksum and the
            // last two bytes are the tail. Trailing bytes that do not fill a 12-byte record are
            // XORed but dropped.
            for (int i = 4; i < oneFrameLength - 3; i++) {
                checkCode = checkCode ^ sourceData[i];
                data[tempData] = sourceData[i];
                // Each record is an 8-byte UUID shown as hex, then a 16-bit limit and a 16-bit
                // used count. Both counts are big-endian and multiplied by 10 for the 310 type, so
                // 00 0A gives 10, or 100.
                if (tempData == 11) {
                    PrintingHistoryData printingHistoryData = new PrintingHistoryData();
                    byte[] uuids = new byte[8];
                    System.arraycopy(data, 0, uuids, 0, 8);
                    printingHistoryData.setUuId(ByteUtil.toHex(uuids));

                    int temp = 0;
                    int temp1 = ((ByteUtil.byte2int(data[8]) * 256) + (ByteUtil.byte2int(data[9])));
                    if (is310DeviceType) {
                        printingHistoryData.setLimitNumber(temp1 * 10);
                    } else {
                        printingHistoryData.setLimitNumber(temp1);
                    }

                    temp = ((ByteUtil.byte2int(data[10]) * 256) + (ByteUtil.byte2int(data[11])));
                    if (is310DeviceType) {
                        printingHistoryData.setAlreadyUsedNumber(temp * 10);
                    } else {
                        printingHistoryData.setAlreadyUsedNumber(temp);
                    }

                    printingHistoryDatas.add(printingHistoryData);
                    tempData = 0;
                } else {
                    tempData++;
                }
            }

            // checkCode
            if (checkCode == sourceData[oneFrameLength - 3]) {
                printingDataList.addAll(printingHistoryDatas);
            }
        } else {
            // A frame not headed 55 55 62 is handed to DataProcess.electricityChangeProcess
            // instead.
            DataProcess.electricityChangeProcess(sourceData, printerCallback);
        }
    }

    /**
     * <p>
     * parse mac address
     * </p>
     *
     * @param source mac address
     * @return mac string
     */
    public static String checkPrinterMacAddress(byte[] source) {
        // Needs exactly six bytes. Each is turned to hex by ByteUtil.toHex, upper-cased and joined
        // with colons, with none after the last.
        if (source == null) {
            return "-1";
        }
        int length = source.length;
        if (length != 6) {
            return "-1";
        }
        StringBuffer macStrb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            macStrb.append(ByteUtil.toHex(source[i]).toUpperCase());
            if (i != length - 1) {
                macStrb.append(":");
            } else {
                break;
            }
        }
        return macStrb.toString();
    }

    /**
     * <p>
     * xor check code of the frame starting at begin: cmd_id, PARAM_LEN and PARAMS
     * </p>
     *
     * @param checkCode frame data
     * @param begin     reqBegin
     * @return int checkCode, -1 if the frame is too short
     */
    public static int getCheckData(byte[] checkCode, int begin) {

        // XORs the command byte at begin + 2, the length byte at begin + 3 and as many following
        // bytes as the length byte gives. Example: 10 01 05 gives 0x10 ^ 0x01 ^ 0x05 = 0x14.
        byte checkCodeTemp = checkCode[begin + 2];
        byte tempData;

        // checkCode process data.
        checkCodeTemp = (byte) (checkCodeTemp ^ (tempData = checkCode[begin + 3]));

        // check data
        if (tempData < checkCode.length - 3 - begin) {
            // The length test makes the last byte read, begin + 3 + tempData, a valid index;
            // otherwise -1 is returned.
            for (int k = 1; k <= tempData; k++) {
                checkCodeTemp = (byte) (checkCodeTemp ^ checkCode[begin + 3 + k]);
            }
            // The byte result is widened with its sign, matching how callers compare it with a
            // frame byte.
            return checkCodeTemp;
        } else {
            return -1;
        }
    }

    /**
     * Reads pending data into the cache and clears it unless it holds a frame head and tail
     *
     * @param inputStream inputStream
     * @param dataCache   dataCache
     */
    public static void clearCatchStream(InputStream inputStream, byte[] dataCache) throws IOException {
        // dirty cache data
        int ableLength = inputStream.available();
        int length = dataCache.length;
        byte headOne = (byte) 0x55;
        byte headTwo = (byte) 0xAA;
        byte[] head = new byte[]{headOne, headOne};
        byte[] end = new byte[]{headTwo, headTwo};

        // With bytes pending, one read fills dataCache as far as it returns. The cache is kept
        // when it holds both 55 55 and AA AA anywhere and is zeroed otherwise; with nothing
        // pending it is zeroed. Bytes beyond what the read returns keep their earlier values and
        // take part in the test.
        if (ableLength > 0) {
            inputStream.read(dataCache);
            if (isContainData(dataCache, head) && isContainData(dataCache, end)) {
                // do nothing
            } else {
                // clear dirty data
                for (int i = 0; i < length; i++) {
                    dataCache[i] = 0;
                }
            }
        } else {
            // reset dataCache
            for (int i = 0; i < length; i++) {
                dataCache[i] = 0;
            }
        }
    }

    /**
     * @param dataCache     data
     * @param isContainCode version format flag
     * @return printer info
     */
    public static PrinterInfo checkPrinterInformation(byte[] dataCache, boolean isContainCode) {
        // Decodes the data field of the PRINTER_INFO_HEAD frame, which needs at least ten bytes.
        // Bytes 0-1 and 2-3 are versions formatted by getWareVersion, with isContainCode choosing
        // the format. Then come head width at 4-5, accuracy at 6, alignment at 7, and RFID read
        // and write support at 8 and 9. IsSupportGetPrinterInfo is 0 on success and -1 when the
        // frame is missing or short.
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] byteData;
        if ((byteData = DataCheck.parseContainHeadData(dataCache, ProtocolConstants.PRINTER_INFO_HEAD)) != null) {
            if (byteData.length >= 10) {
                byte[] temp1 = new byte[2];
                System.arraycopy(byteData, 0, temp1, 0, 2);
                printerInfo.setPrinterHardwareVersion(DataCheck.getWareVersion(temp1, isContainCode));

                temp1 = new byte[2];
                System.arraycopy(byteData, 2, temp1, 0, 2);
                printerInfo.setPrinterSoftwareVersion(DataCheck.getWareVersion(temp1, isContainCode));

                temp1 = new byte[2];
                System.arraycopy(byteData, 4, temp1, 0, 2);
                // Head width is the first byte times 256 plus the unsigned second byte.
                printerInfo.setPrinterHeadWidth(temp1[0] * 256 + ByteUtil.byte2int(temp1[1]));

                printerInfo.setPrintingAccuracy(ByteUtil.byte2int(byteData[6]));

                printerInfo.setPrintHeadAlignment(ByteUtil.byte2int(byteData[7]));

                boolean isSupportRfid = false;
                // Only the exact value 1 counts as support; any other value gives false.
                if (byteData[8] == 1) {
                    isSupportRfid = true;
                }
                printerInfo.setSupportRfid(isSupportRfid);

                boolean isSupWriteRfid = false;
                if (byteData[9] == 1) {
                    isSupWriteRfid = true;
                }
                printerInfo.setPrinterSupportrWriteRfid(isSupWriteRfid);
                printerInfo.setIsSupportGetPrinterInfo(0);
            } else {
                printerInfo.setIsSupportGetPrinterInfo(-1);
            }
        } else {
            printerInfo.setIsSupportGetPrinterInfo(-1);
        }
        return printerInfo;
    }

}
