/*
 * Parses byte responses read from a printer connection and turns them into status callbacks,
 * version strings, numbers and result maps. Many parsers look for a frame that starts with the
 * bytes 85, 85 and a command byte, carries a length byte, a payload and an XOR check byte, and
 * ends with two -86 bytes. The isContainData variants, parseContainHeadData and getCheckData do
 * the searching and checking that the higher-level check and parse methods build on. Heartbeat
 * parsing keeps the last seen values in static HeartStatus fields and calls the Callback only when
 * a value changes, so those fields are state shared across calls. The printCheck methods run a
 * request/response loop over the given streams and throw JCPrinter.PrinterException when the
 * device reports an error or the loop runs out of attempts.
 */
package com.melbebex.www.jcprintersdk.data;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.PrintCommands;
import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResolveUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Every member is static and the class keeps no fields of its own; any state that persists between
 * calls lives in HeartStatus.
 */
public class DataCheck {
    /**
     * Plain search for bytesMode as a contiguous run anywhere in byteData; it returns true at the
     * first full match. An empty array on either side gives false, and a null array throws
     * NullPointerException when its length is read. Example: searching {3,4} in {1,2,3,4} matches
     * at index 2, while {4,5} is rejected because a match starting at index 3 would run past the
     * end.
     */
    public static boolean isContainData(byte[] byteData, byte[] bytesMode) {
        int dataLength = byteData.length;
        int searchLength = bytesMode.length;
        int i;
        int j;
        if (dataLength == 0 || searchLength == 0) {
            return false;
        }

        for (i = 0; i < dataLength; ++i) {
            // Checking that the whole pattern fits before the inner loop runs keeps byteData[i +
            // j] inside the array.
            if (byteData[i] == bytesMode[0] && i + searchLength <= dataLength) {
                for (j = 1; j < searchLength && byteData[i + j] == bytesMode[j]; ++j) {
                }

                if (j == searchLength) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Finds a header equal to bytesMode at the start of a frame of byteLength bytes, then checks
     * the frame's check byte and its two trailing -86 bytes. It returns true for the first
     * position that passes both checks. The i + byteLength bound ensures the whole frame is inside
     * the buffer before any of its later bytes are read.
     */
    public static boolean isContainData(byte[] byteData, byte[] bytesMode, int byteLength) {
        int dataLength = byteData.length;
        int searchLength = bytesMode.length;
        int i;
        int j;
        boolean found;
        if (dataLength == 0 || byteLength == 0) {
            return false;
        }

        found = false;
        for (i = 0; i < dataLength; ++i) {
            if (byteData[i] == bytesMode[0] && i + byteLength <= dataLength) {
                for (j = 1; j < searchLength && byteData[i + j] == bytesMode[j]; ++j) {
                    if (j == searchLength - 1 && !found) {
                        found = true;
                    }
                }

                if (found) {
                    // Example with byteLength 10, a 3-byte header and a match at i = 0:
                    // dataLengthLengthBytes is 5 and startCheckIndex is 3. The seed is byte 2,
                    // bytes 4 through 7 are XORed in, the result must equal byte 7, and bytes 8
                    // and 9 must both be -86.
                    int dataLengthLengthBytes = byteLength - searchLength - 2;
                    int startCheckIndex = i + searchLength;
                    int indexCheck = 1;
                    byte resultCheck = byteData[startCheckIndex - 1];
                    while (indexCheck < dataLengthLengthBytes) {
                        resultCheck = (byte) (resultCheck ^ byteData[startCheckIndex + indexCheck]);
                        ++indexCheck;
                    }

                    // The check byte sits just before the two trailer bytes, so all three
                    // positions are computed relative to startCheckIndex.
                    if (resultCheck == byteData[startCheckIndex + dataLengthLengthBytes - 1] && byteData[startCheckIndex + dataLengthLengthBytes] == -86 && byteData[startCheckIndex + dataLengthLengthBytes + 1] == -86) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A lighter form of the three-argument isContainData that matches only the header bytes. It
     * still requires room for a full byteLength frame after the match, but it never looks at the
     * check byte or the trailer.
     */
    public static boolean isContainDataHead(byte[] byteData, byte[] bytesMode, int byteLength) {
        int dataLength = byteData.length;
        int searchLength = bytesMode.length;
        if (dataLength != 0 && byteLength != 0) {
            for(int i = 0; i < dataLength; ++i) {
                if (byteData[i] == bytesMode[0] && i + byteLength <= dataLength) {
                    for (int j = 1; j < searchLength && byteData[i + j] == bytesMode[j]; ++j) {
                        if (j == searchLength - 1) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Searches for a frame whose length is variable: it starts at a byte equal to 85, bytesMode
     * must match from that byte onward, and the byte right after the pattern gives the payload
     * length. Null input gives false. The method returns false at the first 85 that lies too close
     * to the end, even if a later byte would have matched.
     */
    public static boolean isContainVariableData(byte[] byteData, byte[] bytesMode) {
        if (byteData != null && bytesMode != null) {
            int dataLength = byteData.length;
            int searchLength = bytesMode.length;

            for(int i = 0; i < dataLength; ++i) {
                if (byteData[i] == 85) {
                    int j;
                    boolean analogCode = true;
                    int indexResulve = i + searchLength;
                    // The length byte at indexResulve and the byte after it must both exist before
                    // the length can be read.
                    if (indexResulve + 1 >= dataLength) {
                        return false;
                    }

                    for(j = 0; j < searchLength; ++j) {
                        if (byteData[i + j] != bytesMode[j]) {
                            analogCode = false;
                            break;
                        }
                    }

                    if (analogCode) {
                        byte resolveLength = byteData[indexResulve];
                        // resolveCount points one past the frame end: 2 leading bytes, the command
                        // byte, the length byte, the payload, the check byte and 2 trailer bytes,
                        // i.e. length + 7 bytes counted from i.
                        int resolveCount = i + ByteUtil.byte2int(resolveLength) + 7;
                        if (byteData.length < resolveCount) {
                            return false;
                        }

                        ArrayList<Byte> bytesData = new ArrayList<>();

                        int resulveCheckPre;
                        // Collects the bytes from i + 2 through the check byte. Example with
                        // length 2 at i = 0: resolveCount is 9, indices 2 to 6 are collected,
                        // indices 2 to 5 are XORed and compared with index 6, and indices 7 and 8
                        // must be -86.
                        for(resulveCheckPre = 0; resulveCheckPre < resolveCount - i - 4 && resulveCheckPre + i + 2 < byteData.length; ++resulveCheckPre) {
                            bytesData.add(byteData[resulveCheckPre + i + 2]);
                        }

                        byte resolveCheck = 0;

                        for(resulveCheckPre = 0; resulveCheckPre < bytesData.size() - 1; ++resulveCheckPre) {
                            resolveCheck = (byte)(resolveCheck ^ (Byte)bytesData.get(resulveCheckPre));
                        }

                        if (resolveCheck != (Byte)bytesData.get(bytesData.size() - 1)) {
                            return false;
                        }

                        // The trailer check runs only after the XOR over the command byte, the
                        // length byte and the payload has matched the stored check byte.
                        return byteData[resolveCount - 2] == -86 && byteData[resolveCount - 1] == -86;
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Reads one heartbeat frame whose header is the first three bytes of cmdTypeTwentyTwo. The
     * expected frame length and the offsets of each state byte depend on printModel. Scanning
     * starts at startIndex. The first frame that passes the check-byte and trailer test is
     * dispatched to the parse helpers, which update HeartStatus and fire callbacks. After that
     * frame the method returns.
     */
    public static void parsePrinterAdvancedData(int printModel, int startIndex, byte[] resulveData, Callback mCallback) {
        boolean found = false;
        int dataLength = resulveData.length;
        byte[] bytesMode = PrintCommands.cmdTypeTwentyTwo;
        int searchLength = 3;
        int byteLength = 0;
        // Chooses the frame length by model group: one list of models uses widthLimit, 1025 uses
        // heightLimit, 2049 to 2052 use rowLimit, and the 768 group uses columnLimit. A model in
        // none of these lists leaves byteLength at 0.
        if (printModel != 512 && printModel != 514 && printModel != 513 && printModel != 2304 && printModel != 2560 && printModel != 256 && printModel != 260 && printModel != 257 && printModel != 262 && printModel != 258 && printModel != 1792 && printModel != 3840 && printModel != 4352 && printModel != 3584 && printModel != 5120) {
            if (printModel == 1025) {
                byteLength = PrintCommands.heightLimit;
            } else if (printModel != 2049 && printModel != 2050 && printModel != 2051 && printModel != 2052) {
                if (printModel == 768 || printModel == 769 || printModel == 770 || printModel == 771 || printModel == 776 || printModel == 2816 || printModel == 4608 || printModel == 772 || printModel == 775 || printModel == 4096) {
                    byteLength = PrintCommands.columnLimit;
                }
            } else {
                byteLength = PrintCommands.rowLimit;
            }
        } else {
            byteLength = PrintCommands.widthLimit;
        }

        if (dataLength != 0) {
            int j;
            for(int i = startIndex; i < dataLength; ++i) {
                if (resulveData[i] == bytesMode[0] && i + byteLength <= dataLength) {
                    for(j = 1; j < searchLength && resulveData[i + j] == bytesMode[j]; ++j) {
                        if (j == searchLength - 1) {
                            found = true;
                        }
                    }

                    if (found) {
                        // Applies the same check as the three-argument isContainData. j is the
                        // index right after the three-byte header, and every state offset below is
                        // counted from j.
                        int dataLengthLengthBytes = byteLength - searchLength - 2;
                        int indexCheck = 1;
                        j = i + searchLength;
                        byte resultCheck = resulveData[j - 1];

                        while(indexCheck < dataLengthLengthBytes) {
                            resultCheck = (byte)(resultCheck ^ resulveData[j + indexCheck]);
                            ++indexCheck;
                        }

                        if (resultCheck == resulveData[j + dataLengthLengthBytes - 1] && resulveData[j + dataLengthLengthBytes] == -86 && resulveData[j + dataLengthLengthBytes + 1] == -86) {
                            // The offsets differ by group. Models 256 to 262 read only a cover
                            // byte at j + 9. The 512 group reads j + 9 and j + 10. Models 2049 to
                            // 2052 read j + 16 to j + 19. Model 1025 reads paper and RFID at j +
                            // 19 and j + 20. The 768 group reads j + 10 to j + 13.
                            if (printModel != 256 && printModel != 260 && printModel != 257 && printModel != 262 && printModel != 258) {
                                if (printModel != 512 && printModel != 514 && printModel != 513 && printModel != 2304 && printModel != 2560 && printModel != 1792 && printModel != 3584 && printModel != 5120 && printModel != 3840 && printModel != 4352) {
                                    if (printModel != 2049 && printModel != 2050 && printModel != 2051 && printModel != 2052) {
                                        if (printModel == 1025) {
                                            parsePaperState(mCallback, resulveData[j + 19]);
                                            parseRfidReadState(mCallback, resulveData[j + 20]);
                                        } else if (printModel == 768 || printModel == 769 || printModel == 770 || printModel == 771 || printModel == 776 || printModel == 2816 || printModel == 4608 || printModel == 772 || printModel == 775 || printModel == 4096) {
                                            // Only this model group marks
                                            // HeartStatus.lastFreeOrBusy as 1 when its heartbeat
                                            // is parsed.
                                            if (HeartStatus.lastFreeOrBusy != 1) {
                                                HeartStatus.lastFreeOrBusy = 1;
                                            }

                                            parseClosingState(mCallback, resulveData[j + 10], printModel);
                                            parsePowerLevel(mCallback, resulveData[j + 11]);
                                            parsePaperState(mCallback, resulveData[j + 12]);
                                            parseRfidReadState(mCallback, resulveData[j + 13]);
                                        }
                                    } else {
                                        parseClosingState(mCallback, resulveData[j + 16], printModel);
                                        parsePowerLevel(mCallback, resulveData[j + 17]);
                                        parsePaperState(mCallback, resulveData[j + 18]);
                                        parseRfidReadState(mCallback, resulveData[j + 19]);
                                    }
                                } else {
                                    parseClosingState(mCallback, resulveData[j + 9], printModel);
                                    parsePowerLevel(mCallback, resulveData[j + 10]);
                                    parseRfidReadState(mCallback, resulveData[j + 9]);
                                }
                            } else {
                                parseClosingState(mCallback, resulveData[j + 9], printModel);
                            }

                            // Returning here means that later frames in the same buffer are not
                            // parsed.
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * Parses a heartbeat frame at fixed offsets from the start of cmdTypeTwentyThree. The byte at
     * +3 is the version, +6 power, +7 temperature, +8 cover, +9 paper, +10 RFID, +11 ribbon RFID
     * and +12 ribbon. Each value is compared with its HeartStatus field, and on a change the field
     * is updated and the matching Callback method is called.
     */
    public static void parsePrinterAdvancedDataV4(byte[] resulveData, Callback mCallback) {
        // Any exception, such as an index past the end of a short buffer, is caught and dropped.
        // Values stored in HeartStatus before the failing read stay updated.
        try {
            int startIndex = DataResolveUtil.getByteIndexOf(resulveData, PrintCommands.cmdTypeTwentyThree);
            if (startIndex != -1) {
                byte versionNumber = resulveData[startIndex + 3];
                int powerLevel = ByteUtil.byte2int(resulveData[startIndex + 6]);
                if (HeartStatus.lastPowerLevel != powerLevel) {
                    HeartStatus.lastPowerLevel = powerLevel;
                    mCallback.onElectricityChange(HeartStatus.lastPowerLevel);
                }

                // The temperature is stored in HeartStatus but no callback reports it.
                int temp = ByteUtil.byte2int(resulveData[startIndex + 7]);
                if (HeartStatus.lastTemp != temp) {
                    HeartStatus.lastTemp = temp;
                }

                int closing = ByteUtil.byte2int(resulveData[startIndex + 8]);
                int isOpen;
                if (HeartStatus.lastClosingState != closing) {
                    HeartStatus.lastClosingState = closing;
                    // Change detection works on the raw cover byte, but the callback gets the
                    // inverted value: 0 is reported as 1 and any other value as 0.
                    isOpen = HeartStatus.lastClosingState == 0 ? 1 : 0;
                    mCallback.onCoverStatus(isOpen);
                }

                int paperState = ByteUtil.byte2int(resulveData[startIndex + 9]);
                if (HeartStatus.lastPaperState != paperState) {
                    HeartStatus.lastPaperState = paperState;
                    mCallback.onPaperStatus(HeartStatus.lastPaperState);
                }

                int rfidState = ByteUtil.byte2int(resulveData[startIndex + 10]);
                if (HeartStatus.lastRfidReadState != rfidState) {
                    HeartStatus.lastRfidReadState = rfidState;
                    mCallback.onRfidReadStatus(HeartStatus.lastRfidReadState);
                }

                int ribbonStateRfidState = ByteUtil.byte2int(resulveData[startIndex + 11]);
                if (HeartStatus.lastRibbonRfidReadState != ribbonStateRfidState) {
                    HeartStatus.lastRibbonRfidReadState = ribbonStateRfidState;
                    mCallback.onRibbonRfidReadStatus(HeartStatus.lastRibbonRfidReadState);
                }

                int ribbonState = ByteUtil.byte2int(resulveData[startIndex + 12]);
                if (HeartStatus.lastRibbonState != ribbonState) {
                    HeartStatus.lastRibbonState = ribbonState;
                    mCallback.onRibbonStatus(HeartStatus.lastRibbonState);
                }

                if (versionNumber > 9) {
                    ByteUtil.byteToShort(new byte[]{resulveData[startIndex + 14], resulveData[startIndex + 13]});
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Formats a fixed 5-byte buffer as an uppercase hex serial. byteLength chooses how many bytes
     * are used, 4 or 5. A buffer of any other size returns "-1" before byteLength is checked, and
     * a byteLength other than 4 or 5 throws IllegalArgumentException.
     */
    @Deprecated
    public static String checkPrinterSn(byte[] resulveData, int byteLength) {
        String serialNumber;
        if (resulveData.length != 5) {
            return "-1";
        } else if (byteLength != 4 && byteLength != 5) {
            throw new IllegalArgumentException("byteLength only can be 4 or 5");
        } else {
            // OR-ing the masked byte with -256 makes toHexString always return 8 characters, and
            // substring(6) keeps the last two, so the leading zero is kept. Example: byte 10 gives
            // "ffffff0a", and the part kept is "0a".
            serialNumber = Integer.toHexString(resulveData[0] & 255 | -256).substring(6) + Integer.toHexString(resulveData[1] & 255 | -256).substring(6) + Integer.toHexString(resulveData[2] & 255 | -256).substring(6) + Integer.toHexString(resulveData[3] & 255 | -256).substring(6);
            if (byteLength == 5) {
                serialNumber = serialNumber + Integer.toHexString(resulveData[4] & 255 | -256).substring(6);
            }

            return serialNumber.toUpperCase();
        }
    }

    /**
     * Reports a power level only when it differs from HeartStatus.lastPowerLevel. The first call
     * after start-up is compared with whatever value that field already holds.
     */
    private static void parsePowerLevel(Callback mCallback, byte itemAt) {
        int levelElectricity = ByteUtil.byte2int(itemAt);
        if (HeartStatus.lastPowerLevel != levelElectricity) {
            HeartStatus.lastPowerLevel = levelElectricity;
            mCallback.onElectricityChange(HeartStatus.lastPowerLevel);
        }

    }

    /**
     * For models outside the ten listed here, the cover byte is inverted before the comparison: 0
     * becomes 1 and any other value becomes 0. For the listed models the raw value is stored and
     * reported.
     */
    private static void parseClosingState(Callback mCallback, byte itemAt, int deviceId) {
        int levelClosing = ByteUtil.byte2int(itemAt);
        if (deviceId != 512 && deviceId != 514 && deviceId != 513 && deviceId != 2304 && deviceId != 1792 && deviceId != 3584 && deviceId != 5120 && deviceId != 2560 && deviceId != 3840 && deviceId != 4352) {
            levelClosing = levelClosing == 0 ? 1 : 0;
        }

        if (HeartStatus.lastClosingState != levelClosing) {
            HeartStatus.lastClosingState = levelClosing;
            mCallback.onCoverStatus(HeartStatus.lastClosingState);
        }
    }

    /**
     * The paper state is stored in HeartStatus and passed to onPaperStatus only when it changes.
     */
    private static void parsePaperState(Callback mCallback, byte itemAt) {
        int statusPaperState = ByteUtil.byte2int(itemAt);
        if (HeartStatus.lastPaperState != statusPaperState) {
            HeartStatus.lastPaperState = statusPaperState;
            mCallback.onPaperStatus(HeartStatus.lastPaperState);
        }

    }

    /**
     * The RFID read state is stored in HeartStatus and passed to onRfidReadStatus only when it
     * changes.
     */
    private static void parseRfidReadState(Callback mCallback, byte itemAt) {
        int statusRfid = ByteUtil.byte2int(itemAt);
        if (HeartStatus.lastRfidReadState != statusRfid) {
            HeartStatus.lastRfidReadState = statusRfid;
            mCallback.onRfidReadStatus(HeartStatus.lastRfidReadState);
        }

    }

    /**
     * Returns the single value byte of a short reply to the command selected by commandsType. It
     * returns -3 if the buffer contains cmdTypeZero and -2 if it contains cmdSettingThirtyTwo.
     * These two checks run before any frame search, so they take priority. It returns -1 when no
     * matching frame is found.
     */
    public static int checkPrinterInfo(int commandsType, byte[] bytesData) {
        int originLength = bytesData.length;
        byte[] bytesPrint = new byte[originLength];
        System.arraycopy(bytesData, 0, bytesPrint, 0, bytesData.length);
        if (isContainData(bytesData, PrintCommands.cmdTypeZero)) {
            return -3;
        } else if (isContainData(bytesData, PrintCommands.cmdSettingThirtyTwo)) {
            return -2;
        } else {
            int lengthDate;
            // Looks for an 8-byte frame: 85 and 85 at k and k + 1, the command at k + 2, the
            // length at k + 3, the value at k + 4, the check byte at k + 5, and -86 at k + 6 and k
            // + 7. The second loop condition stops the search before k + 7 would pass the end.
            for(int firstLabelLength = 0; firstLabelLength < originLength && (lengthDate = firstLabelLength + 7) < originLength; ++firstLabelLength) {
                if (85 == bytesPrint[firstLabelLength] && bytesPrint[firstLabelLength + 1] == 85 && bytesPrint[lengthDate - 1] == -86 && bytesPrint[lengthDate] == -86) {
                    int compCheck = getCheckData(bytesPrint, firstLabelLength);
                    // Example: the frame 85 85 c 1 v x -86 -86 is accepted when c equals
                    // cmdAlphabetTable[commandsType] and x equals c ^ 1 ^ v, as computed by
                    // getCheckData.
                    if (bytesPrint[firstLabelLength + 2] == PrintCommands.cmdAlphabetTable[commandsType] && compCheck == bytesPrint[firstLabelLength + 5]) {
                        // The byte is returned as a signed Java byte, so values above 127 come
                        // back negative.
                        return bytesPrint[firstLabelLength + 4];
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Only a buffer of exactly two bytes is converted; any other length gives "-1".
     */
    public static String checkPrinterSoftWareVersion(byte[] bytesData, boolean newSoftWareVersion) {
        return bytesData.length != 2 ? "-1" : getWareVersion(bytesData, newSoftWareVersion);
    }

    /**
     * Turns two bytes into a version string with exactly two decimals. The new format treats the
     * bytes as one big-endian 16-bit number divided by 100. The old format uses the first byte as
     * the whole part and the second byte divided by 100 as the fraction.
     */
    private static String getWareVersion(byte[] bytesData, boolean newSoftWareVersion) {
        if (bytesData != null && bytesData.length == 2) {
            NumberFormat nf;
            double fancyVersion;
            if (newSoftWareVersion) {
                // Example: if byte2int gives 1 and 44, the new format yields (1 * 256 + 44) / 100
                // = "3.00" and the old format yields 1 + 0.44 = "1.44".
                fancyVersion = (ByteUtil.byte2int(bytesData[0]) * 256 + ByteUtil.byte2int(bytesData[1])) / 100.0;
            } else {
                fancyVersion = ByteUtil.byte2int(bytesData[0]) + ByteUtil.byte2int(bytesData[1]) / 100.0;
            }

            // The English locale makes the decimal separator a dot whatever the device locale is.
            nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);
            return nf.format(fancyVersion);
        } else {
            return "-1";
        }
    }

    /**
     * Builds a model number from one or two bytes, with the first byte as the high byte. A single
     * byte is shifted the same way. Example: if byte2int gives 3 and 1, {3} yields 768 and {3, 1}
     * yields 769. Null input or any other length gives -1.
     */
    public static int checkPrinterType(byte[] bytesData) {
        if (bytesData == null) {
            return -1;
        } else {
            int bytesLength = bytesData.length;
            if (bytesLength == 1) {
                return ByteUtil.byte2int(bytesData[0]) * 256;
            } else {
                return bytesLength == 2 ? ByteUtil.byte2int(bytesData[0]) * 256 + ByteUtil.byte2int(bytesData[1]) : -1;
            }
        }
    }

    /**
     * Builds a serial number string. Fewer than 4 bytes gives "-1". The new format always returns
     * the hex of the first 4 bytes. The old format returns 4 bytes as hex, 5 to 7 bytes as the hex
     * of the first five, and 8 or more bytes as text from checkPrinterSnStr.
     */
    public static String checkPrinterSn(byte[] bytesData, boolean newSoftWareVersion) {
        String printerSn;
        int bytesLength = bytesData.length;

        try {
            if (bytesLength < 4) {
                return "-1";
            } else {
                printerSn = Integer.toHexString(bytesData[0] & 255 | -256).substring(6) + Integer.toHexString(bytesData[1] & 255 | -256).substring(6) + Integer.toHexString(bytesData[2] & 255 | -256).substring(6) + Integer.toHexString(bytesData[3] & 255 | -256).substring(6);
                if (newSoftWareVersion) {
                    return printerSn.toUpperCase();
                } else {
                    if (bytesLength == 4) {
                        printerSn = printerSn.toUpperCase();
                    } else if (bytesLength >= 8) {
                        return checkPrinterSnStr(bytesData);
                    } else {
                        printerSn = printerSn + Integer.toHexString(bytesData[4] & 255 | -256).substring(6);
                    }

                    return printerSn.toUpperCase();
                }
            }
        } catch (Exception e) {
            return "-1";
        }
    }

    /**
     * Decodes the whole array with the platform default charset, with no trimming.
     */
    public static String checkPrinterSnStr(byte[] bytesData) {
        String str = new String(bytesData);
        return str;
    }

    /**
     * Uses the same two-byte rule and formatting as the software version.
     */
    public static String checkPrinterHardWareVersion(byte[] bytesData, boolean newSoftWareVersion) {
        return bytesData.length != 2 ? "-1" : getWareVersion(bytesData, newSoftWareVersion);
    }

    /**
     * Reads RFID label data from a reply. A buffer containing cmdSettingThree is parsed as a frame
     * with command byte 27, unless it also contains cmdSettingTwo, which gives state -1. Other
     * buffers give state -3 for cmdTypeZero, -2 for cmdSettingThirtyTwo, and -1 otherwise. The
     * result state is stored under RfidDefaultState.
     */
    public static HashMap<String, Object> checkPrinterRfidParameter(byte[] bytesData) {
        HashMap<String, Object> hashMap = new HashMap(7);
        // The cmdSettingThree test runs first, so a buffer that contains it is never classified as
        // -3 or -2 even if it also contains those patterns.
        if (isContainData(bytesData, PrintCommands.cmdSettingThree)) {
            if (isContainData(bytesData, PrintCommands.cmdSettingTwo)) {
                setFailData(hashMap);
                hashMap.put("RfidDefaultState", -1);
                return hashMap;
            } else {
                return parseContainRfidHeadData(bytesData, (byte)27);
            }
        } else if (isContainData(bytesData, PrintCommands.cmdTypeZero)) {
            setFailData(hashMap);
            hashMap.put("RfidDefaultState", -3);
            return hashMap;
        } else if (isContainData(bytesData, PrintCommands.cmdSettingThirtyTwo)) {
            setFailData(hashMap);
            hashMap.put("RfidDefaultState", -2);
            return hashMap;
        } else {
            setFailData(hashMap);
            hashMap.put("RfidDefaultState", -1);
            return hashMap;
        }
    }

    /**
     * Follows the same decision order as checkPrinterRfidParameter, with cmdSettingSix and
     * cmdSettingFive as the patterns and 29 as the frame command byte.
     */
    public static HashMap<String, Object> checkPrinterRfidParameter2(byte[] bytesData) {
        HashMap<String, Object> hashMap = new HashMap(7);
        if (isContainData(bytesData, PrintCommands.cmdSettingSix)) {
            if (isContainData(bytesData, PrintCommands.cmdSettingFive)) {
                setFailData(hashMap);
                hashMap.put("RfidDefaultState", -1);
                return hashMap;
            } else {
                return parseContainRfidHeadData(bytesData, (byte)29);
            }
        } else if (isContainData(bytesData, PrintCommands.cmdTypeZero)) {
            setFailData(hashMap);
            hashMap.put("RfidDefaultState", -3);
            return hashMap;
        } else if (isContainData(bytesData, PrintCommands.cmdSettingThirtyTwo)) {
            setFailData(hashMap);
            hashMap.put("RfidDefaultState", -2);
            return hashMap;
        } else {
            setFailData(hashMap);
            hashMap.put("RfidDefaultState", -1);
            return hashMap;
        }
    }

    /**
     * Fills the six RFID result keys with "" or -1. RfidDefaultState is not set here, so each
     * caller adds it.
     */
    public static void setFailData(HashMap<String, Object> hashMap) {
        hashMap.put("RfidUuid", "");
        hashMap.put("RfidBarCode", "");
        hashMap.put("RfidBatchSerialNumber", "");
        hashMap.put("RfidAllPaperMetres", -1);
        hashMap.put("RfidUsedPaperMetres", -1);
        hashMap.put("RfidConsumablesType", -1);
    }

    /**
     * Returns the payload of the first frame that starts with 85, 85 and head[2] and passes the
     * check-byte and trailer test. Only the third byte of head is compared with the data, while
     * head.length sets the offsets. It returns null when the length byte is 0 or no frame is
     * valid.
     */
    public static byte[] parseContainHeadData(byte[] bytesData, byte[] head) {
        int dataLength = bytesData.length;
        int searchLength = head.length;
        byte[] dataUid = new byte[40];

        for(int index = 0; index < dataLength; ++index) {
            int startIndex = index + searchLength;
            // startIndex + 1 < dataLength makes sure the length byte is present before it is read.
            if (bytesData[index] == 85 && startIndex + 1 < dataLength && bytesData[index + 1] == 85 && bytesData[index + 2] == head[2]) {
                int resulveLength;
                if ((resulveLength = ByteUtil.byte2int(bytesData[index + 3])) == 0) {
                    return null;
                }

                dataUid = new byte[resulveLength];
                // Example with payload length 4 at index 0 and a 3-byte head: the frame is 11
                // bytes. The seed is byte 2, bytes 4 to 8 are XORed and the result must equal byte
                // 8, bytes 9 and 10 must be -86, and the payload is bytes 4 to 7.
                int dataLengthBytes = resulveLength + 7;
                if (bytesData[index] == 85 && index + dataLengthBytes <= dataLength) {
                    byte resultCheck = bytesData[startIndex - 1];
                    int indexCheck = 1;
                    int lengthCheck = dataLengthBytes - searchLength - 2;

                    while(indexCheck < lengthCheck) {
                        resultCheck = (byte)(resultCheck ^ bytesData[startIndex + indexCheck]);
                        ++indexCheck;
                    }

                    if (resultCheck == bytesData[startIndex + lengthCheck - 1] && bytesData[startIndex + lengthCheck] == -86 && bytesData[startIndex + lengthCheck + 1] == -86) {
                        // The payload is copied into a new array sized to the length byte, so its
                        // length tells callers how much data the frame held.
                        for(int i = 0; i < resulveLength; ++i) {
                            dataUid[i] = bytesData[startIndex + 1 + i];
                        }

                        return dataUid;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Locates the first 85, 85, head sequence, cuts the buffer so it starts there, checks the
     * frame, and hands the whole cut buffer to getRfidData. That method reads at fixed offsets
     * counted from the frame start. When the sequence is not found, the returned map holds only
     * the setFailData entries and has no RfidDefaultState.
     */
    private static HashMap<String, Object> parseContainRfidHeadData(byte[] bytesData, byte head) {
        byte[] bytesHead = new byte[]{85, 85, head};
        HashMap hashMap;
        int startIndex;
        if ((startIndex = DataResolveUtil.getByteIndexOf(bytesData, bytesHead)) == -1) {
            hashMap = new HashMap(7);
            setFailData(hashMap);
            return hashMap;
        } else {
            // After this cut, index 0 is where getByteIndexOf pointed, which lines up the fixed
            // offsets used by getRfidData.
            bytesData = Arrays.copyOfRange(bytesData, startIndex, bytesData.length);
            int dataLength = bytesData.length;
            byte[] bytesDataNew = new byte[dataLength];
            System.arraycopy(bytesData, 0, bytesDataNew, 0, bytesData.length);
            hashMap = new HashMap(7);
            int searchLength = 3;
            int resulveLength = 0;

            for(int index = 0; index < dataLength; ++index) {
                int startIndexNew = index + searchLength;
                // resulveLength keeps its value across iterations, so after the header is found
                // the same length is applied to each later index as well.
                if (bytesDataNew[index] == 85 && startIndexNew + 1 < dataLength && bytesDataNew[index + 1] == 85 && bytesDataNew[index + 2] == head) {
                    resulveLength = ByteUtil.byte2int(bytesDataNew[startIndexNew]);
                }

                // A zero length, or no header seen yet at this index, ends the parse at once with
                // state -1.
                if (resulveLength == 0) {
                    setFailData(hashMap);
                    hashMap.put("RfidDefaultState", -1);
                    return hashMap;
                }

                int dataLengthBytes = resulveLength + 7;
                if (bytesDataNew[index] == 85 && index + dataLengthBytes <= dataLength) {
                    byte resultCheck = bytesDataNew[startIndexNew - 1];
                    int indexCheck = 1;
                    int lengthCheck = dataLengthBytes - searchLength - 2;

                    while(indexCheck < lengthCheck) {
                        resultCheck = (byte)(resultCheck ^ bytesDataNew[startIndexNew + indexCheck]);
                        ++indexCheck;
                    }

                    if (resultCheck == bytesDataNew[startIndexNew + lengthCheck - 1] && bytesDataNew[startIndexNew + lengthCheck] == -86 && bytesDataNew[startIndexNew + lengthCheck + 1] == -86) {
                        // Only the check and trailer decide validity. The field lengths inside the
                        // frame are read later by getRfidData.
                        return getRfidData(bytesDataNew);
                    }
                }
            }

            setFailData(hashMap);
            hashMap.put("RfidDefaultState", -1);
            return hashMap;
        }
    }

    /**
     * Reads an RFID frame laid out as follows: bytes 4 to 11 are an 8-byte UID shown as hex, byte
     * 12 is the bar code length, the bar code text follows, then a length byte and the batch text,
     * then two 16-bit big-endian counts and a one-byte type. State 0 marks success.
     */
    private static HashMap<String, Object> getRfidData(byte[] bytesData) {
        byte[] bytesDataNew = new byte[bytesData.length];
        System.arraycopy(bytesData, 0, bytesDataNew, 0, bytesData.length);
        HashMap<String, Object> hashMap = new HashMap(7);
        int startIndex = 4;
        int startIndexNew = 12;
        byte[] dataUid = new byte[8];
        int i = 0;
        for(int indexUid = startIndex; indexUid < startIndexNew; ++indexUid) {
            dataUid[i] = bytesDataNew[indexUid];
            ++i;
        }

        hashMap.put("RfidUuid", ByteUtil.toHex(dataUid));
        // startIndexNew becomes one past the bar code. Example: with a bar code length of 3, the
        // bar code is bytes 13 to 15 and the batch length byte is at 16.
        startIndex = ByteUtil.byte2int(bytesDataNew[12]);
        startIndexNew = startIndex + 12 + 1;
        dataUid = new byte[startIndex];
        i = 0;

        for(int indexBarCode = 13; indexBarCode < startIndexNew; ++indexBarCode) {
            dataUid[i] = bytesDataNew[indexBarCode];
            ++i;
        }

        hashMap.put("RfidBarCode", new String(dataUid));
        startIndex = startIndexNew;
        // Continuing the example, a batch length of 2 at byte 16 puts the batch at bytes 17 and 18
        // and moves startIndexNew to 19.
        startIndexNew = startIndexNew + ByteUtil.byte2int(bytesDataNew[startIndexNew]) + 1;
        dataUid = new byte[ByteUtil.byte2int(bytesDataNew[startIndex])];
        i = 0;

        for(int batchNumber = startIndex + 1; batchNumber < startIndexNew; ++batchNumber) {
            dataUid[i] = bytesDataNew[batchNumber];
            ++i;
        }

        hashMap.put("RfidBatchSerialNumber", new String(dataUid));
        // In the example, the total metres come from bytes 19 and 20, the used metres from 21 and
        // 22, and the consumable type from 23.
        hashMap.put("RfidAllPaperMetres", ByteUtil.byte2int(bytesDataNew[startIndexNew]) * 256 + ByteUtil.byte2int(bytesDataNew[startIndexNew + 1]));
        hashMap.put("RfidUsedPaperMetres", ByteUtil.byte2int(bytesDataNew[startIndexNew + 2]) * 256 + ByteUtil.byte2int(bytesDataNew[startIndexNew + 3]));
        hashMap.put("RfidConsumablesType", ByteUtil.byte2int(bytesDataNew[startIndexNew + 4]));
        hashMap.put("RfidDefaultState", 0);
        return hashMap;
    }

    /**
     * Delegates the end-of-page exchange to DataSend and passes its result through unchanged.
     */
    public static int checkEndPage(int printModel, OutputStream out, InputStream in, PrintCallback bitmapCallBack) {
        return DataSend.printPageEndInstructionSend(printModel, out, in, bitmapCallBack);
    }

    /**
     * Delegates the end-of-job exchange to DataSend and passes its result through unchanged.
     */
    public static int checkEndJob(int printModel, OutputStream out, InputStream in, PrintCallback bitmapCallBack) {
        return DataSend.printEndInstructionSend(printModel, out, in, bitmapCallBack);
    }

    /**
     * Waits until the printer accepts the next data. Variant 0 from generateCheckData200 is the
     * pattern for "ready", variant 1 the pattern for "busy", and variant 2 the query to send. It
     * returns true once a reply contains the ready pattern.
     */
    public static boolean printCheckData200(OutputStream out, InputStream in, int printModel, boolean isPageCheck) {
        byte[] isSendData = DataGenerator.generateCheckData200(printModel, 0);
        byte[] second = DataGenerator.generateCheckData200(printModel, 1);
        byte[] currentData = DataGenerator.generateCheckData200(printModel, 2);

        try {
            // the calls below may throw IOException without declaring it
            if (false) {
                throw new IOException();
            }
            boolean isActive;
            byte[] resulveData = new byte[20];
            // A reply that is already pending is read first, without sending anything, so an
            // answer that arrived early is not lost behind a new query.
            if (DataSend.waitResponse(in)) {
                DataSend.readData(in, resulveData);
                int state;
                if ((state = DataProcess.parseException(resulveData)) != 0) {
                    // A parsed error state of 1536 is reported as 1539. Every other nonzero state
                    // is thrown unchanged.
                    if (state == 1536) {
                        state = 1539;
                    }

                    throw new JCPrinter.PrinterException(state);
                }

                if (isContainData(resulveData, isSendData)) {
                    return true;
                }
            }

            // If there was no pending reply, or it did not contain the ready pattern, polling
            // starts. The polling either returns true or throws, so false is returned only through
            // the IOException branch.
            isActive = repeatCheckData(out, in, isSendData, second, currentData);
            return isActive ? true : false;
        } catch (IOException e) {
            // During a page check an I/O failure returns false. Otherwise it becomes
            // PrinterException 5632.
            if (isPageCheck) {
                return false;
            } else {
                throw new JCPrinter.PrinterException(5632);
            }
        }
    }

    /**
     * Follows the same flow as printCheckData200 with the generateCheckData patterns and an extra
     * resend pattern. It returns 1 for ready, 3 when the printer asks for a resend, and 0 only on
     * an I/O failure during a page check.
     */
    public static int printCheckDataDataResend(OutputStream out, InputStream in, int printModel, boolean isPageCheck) {
        byte[] isSendData = DataGenerator.generateCheckData(printModel, 0);
        byte[] second = DataGenerator.generateCheckData(printModel, 1);
        byte[] currentData = DataGenerator.generateCheckData(printModel, 2);
        byte[] dataResend = DataGenerator.generateCheckDataDataResend(printModel);

        try {
            // the calls below may throw IOException without declaring it
            if (false) {
                throw new IOException();
            }
            byte[] resulveData = new byte[20];
            if (DataSend.waitResponse(in)) {
                DataSend.readData(in, resulveData);
                int state;
                if ((state = DataProcess.parseException(resulveData)) != 0) {
                    if (state == 1536) {
                        state = 1539;
                    }

                    throw new JCPrinter.PrinterException(state);
                }

                if (isContainData(resulveData, isSendData)) {
                    return 1;
                }

                // The ready pattern is tested before the resend pattern, so a reply containing
                // both counts as ready.
                if (isContainData(resulveData, dataResend)) {
                    return 3;
                }
            }

            return repeatCheckData(out, in, isSendData, second, currentData, dataResend);
        } catch (IOException e) {
            if (isPageCheck) {
                return 0;
            } else {
                throw new JCPrinter.PrinterException(5632);
            }
        }
    }

    /**
     * Sends the query up to 50 times and reads a reply of up to 20 bytes after each send. It
     * returns true on the ready pattern and sleeps 100 ms after a busy reply. A missing or
     * unrecognised reply starts the next round at once. After 50 rounds it throws PrinterException
     * 5643.
     */
    private static boolean repeatCheckData(OutputStream out, InputStream in, byte[] bytesCheckData200Success, byte[] bytesCheckData200Busy, byte[] bytesCheckData200Current) {
        for(int i = 0; i < 50; ++i) {
            byte[] resulveData = new byte[20];
            DataSend.writeData(out, bytesCheckData200Current);
            if (DataSend.waitResponse(in)) {
                DataSend.readData(in, resulveData);
                int state;
                if ((state = DataProcess.parseException(resulveData)) != 0) {
                    if (state == 1536) {
                        state = 1539;
                    }

                    throw new JCPrinter.PrinterException(state);
                }

                PrintLog.logDebug(DataCheck.class.getSimpleName(), "repeatCheckData", "bytesCheckData200Allow is " + ByteUtil.toHexLog(bytesCheckData200Success));
                if (isContainData(resulveData, bytesCheckData200Success)) {
                    return true;
                }

                if (isContainData(resulveData, bytesCheckData200Busy)) {
                    // Busy replies add at most 50 × 100 ms = 5 s of sleep on top of the response
                    // waits.
                    SystemClock.sleep(100L);
                }
            }
        }

        throw new JCPrinter.PrinterException(5643);
    }

    /**
     * Works like the boolean overload but can also return 3 for the resend pattern. It counts
     * rounds that get no reply, and at the tenth such round it throws PrinterException 5632 before
     * the 50-round limit.
     */
    private static int repeatCheckData(OutputStream out, InputStream in, byte[] bytesCheckDataSuccess, byte[] bytesCheckDataBusy, byte[] bytesCheckDataCurrent, byte[] bytesCheckDataReSend) {
        int catchErrorCount = 0;

        for(int i = 0; i < 50; ++i) {
            byte[] resulveData = new byte[20];
            DataSend.writeData(out, bytesCheckDataCurrent);
            // Only missing replies count toward the limit of 10. Replies that are unrecognised or
            // busy do not.
            if (!DataSend.waitResponse(in)) {
                ++catchErrorCount;
                if (catchErrorCount >= 10) {
                    throw new JCPrinter.PrinterException(5632);
                }
            } else {
                DataSend.readData(in, resulveData);
                int state;
                if ((state = DataProcess.parseException(resulveData)) != 0) {
                    if (state == 1536) {
                        state = 1539;
                    }

                    throw new JCPrinter.PrinterException(state);
                }

                PrintLog.logDebug(DataCheck.class.getSimpleName(), "repeatCheckData", "bytesCheckData200Allow is " + ByteUtil.toHexLog(bytesCheckDataSuccess));
                if (isContainData(resulveData, bytesCheckDataSuccess)) {
                    return 1;
                }

                // Because the busy test comes first, a reply that contains both the busy and the
                // resend patterns is treated as busy.
                if (isContainData(resulveData, bytesCheckDataBusy)) {
                    SystemClock.sleep(100L);
                } else if (isContainData(resulveData, bytesCheckDataReSend)) {
                    return 3;
                }
            }
        }

        throw new JCPrinter.PrinterException(5643);
    }

    /**
     * Collects the print history records from all frames with command byte 98 found in the buffer.
     * A frame with command byte 99 gives the expected count, and when the count does not agree a
     * -1 entry is appended. A buffer containing cmdTypeZero or cmdSettingThirtyTwo instead yields
     * a single entry with all fields set to -3 or -2.
     */
    public static ArrayList<PrintingHistoryData> printingHistoryData(byte[] bytesData, Callback mCallback, boolean canV4) {
        ArrayList<PrintingHistoryData> hashMap = new ArrayList();
        if (isContainData(bytesData, PrintCommands.cmdTypeZero)) {
            PrintingHistoryData printingHistoryData = new PrintingHistoryData();
            printingHistoryData.setAlreadyUsedNumber(-3);
            printingHistoryData.setLimitNumber(-3);
            printingHistoryData.setUuId("-3");
            hashMap.add(printingHistoryData);
            return hashMap;
        } else if (isContainData(bytesData, PrintCommands.cmdSettingThirtyTwo)) {
            PrintingHistoryData printingHistoryData = new PrintingHistoryData();
            printingHistoryData.setAlreadyUsedNumber(-2);
            printingHistoryData.setLimitNumber(-2);
            printingHistoryData.setUuId("-2");
            hashMap.add(printingHistoryData);
            return hashMap;
        } else {
            int dataHistoryMesssageLength = bytesData.length;
            int availableByteLength = 0;

            for(int i = 0; i < dataHistoryMesssageLength; ++i) {
                if (i + 3 < dataHistoryMesssageLength) {
                    int copyAvailableLength;
                    byte[] dataHistory;
                    // The frame size is the length byte plus 7. After a frame has been parsed, the
                    // index jumps to its last byte so that the loop increment lands on the next
                    // frame.
                    if (bytesData[i] == 85 && bytesData[i + 1] == 85 && bytesData[i + 2] == 98) {
                        copyAvailableLength = ByteUtil.byte2int(bytesData[i + 3]) + 4 + 3;
                        // A frame is taken only when its size is strictly less than the buffer
                        // length.
                        if (copyAvailableLength < dataHistoryMesssageLength) {
                            dataHistory = new byte[copyAvailableLength];
                            System.arraycopy(bytesData, i, dataHistory, 0, copyAvailableLength);
                            getAnalyticalData(mCallback, hashMap, dataHistory, canV4);
                            i = i + copyAvailableLength - 1;
                        }
                    } else if (bytesData[i] == 85 && bytesData[i + 1] == 85 && bytesData[i + 2] == 99) {
                        copyAvailableLength = ByteUtil.byte2int(bytesData[i + 3]) + 4 + 3;
                        if (copyAvailableLength < dataHistoryMesssageLength) {
                            dataHistory = new byte[copyAvailableLength];
                            System.arraycopy(bytesData, i, dataHistory, 0, copyAvailableLength);
                            // The first 99 frame with a valid header and trailer ends the scan.
                            // Its first payload byte is the expected number of records, and any 98
                            // frames after it are not read.
                            if (dataHistory[0] == 85 && dataHistory[1] == 85 && dataHistory[2] == 99 && dataHistory[copyAvailableLength - 1] == -86 && dataHistory[copyAvailableLength - 2] == -86) {
                                availableByteLength = ByteUtil.byte2int(dataHistory[4]);
                                break;
                            }

                            i = i + copyAvailableLength - 1;
                        }
                    }
                }
            }

            // Up to two missing records are tolerated. Example: with 5 expected, 3 parsed gives 2
            // and no marker, while 2 parsed gives 3 and a -1 entry. If no 99 frame is found, the
            // expected count stays 0, so any parsed records make the difference negative and add
            // the marker.
            int lengthHistoryList = availableByteLength - hashMap.size();
            if (lengthHistoryList >= 3 || lengthHistoryList < 0) {
                PrintingHistoryData printingHistoryData = new PrintingHistoryData();
                printingHistoryData.setAlreadyUsedNumber(-1);
                printingHistoryData.setLimitNumber(-1);
                printingHistoryData.setUuId("-1");
                hashMap.add(printingHistoryData);
            }

            return hashMap;
        }
    }

    /**
     * Reads two 16-bit big-endian RFID counters, a total and a success count, from the
     * cmdTypeOneHundred frame. Example: the payload {0,100,0,90} gives 100 and 90. State -2 or -3
     * is set when cmdSettingThirtyTwo or cmdTypeZero is present, and -1 when no valid 4-byte
     * payload is found.
     */
    public static HashMap<String, Object> getPrinterRfidSuccessTimes(byte[] bytesData) {
        HashMap<String, Object> hashMap = new HashMap(3);
        // Here cmdSettingThirtyTwo is tested before cmdTypeZero, which is the opposite order from
        // the other reply checks.
        if (isContainData(bytesData, PrintCommands.cmdSettingThirtyTwo)) {
            hashMap.put("RfidDefaultState", -2);
            hashMap.put("RfidReadTotalNumber", -1);
            hashMap.put("RfidReadSuccessNumber", -1);
            return hashMap;
        } else if (isContainData(bytesData, PrintCommands.cmdTypeZero)) {
            hashMap.put("RfidDefaultState", -3);
            hashMap.put("RfidReadTotalNumber", -1);
            hashMap.put("RfidReadSuccessNumber", -1);
            return hashMap;
        } else {
            byte[] bytesDataNew = parseContainHeadData(bytesData, PrintCommands.cmdTypeOneHundred);
            if (bytesDataNew == null) {
                hashMap.put("RfidDefaultState", -1);
                hashMap.put("RfidReadTotalNumber", -1);
                hashMap.put("RfidReadSuccessNumber", -1);
            } else if (bytesDataNew.length != 4) {
                hashMap.put("RfidDefaultState", -1);
                hashMap.put("RfidReadTotalNumber", -1);
                hashMap.put("RfidReadSuccessNumber", -1);
            } else {
                hashMap.put("RfidDefaultState", 0);
                hashMap.put("RfidReadTotalNumber", ByteUtil.byte2int(bytesDataNew[0]) * 256 + ByteUtil.byte2int(bytesDataNew[1]));
                hashMap.put("RfidReadSuccessNumber", ByteUtil.byte2int(bytesDataNew[2]) * 256 + ByteUtil.byte2int(bytesDataNew[3]));
            }

            return hashMap;
        }
    }

    /**
     * Splits the payload of a 98 frame into 12-byte records and adds them to the output list only
     * if the running XOR check matches. Any other input is passed to
     * DataProcess.electricityChangeProcess together with the callback.
     */
    private static void getAnalyticalData(Callback baseSendData, ArrayList<PrintingHistoryData> printingHistoryMessage, byte[] bytesDataHistory, boolean canV4) {
        int dataHistoryMesssageLength = bytesDataHistory.length;
        int checkResult;
        int i;
        if (dataHistoryMesssageLength > 3 && bytesDataHistory[0] == 85 && bytesDataHistory[1] == 85 && bytesDataHistory[2] == 98) {
            i = ByteUtil.byte2int(bytesDataHistory[3]);
            checkResult = 98 ^ i;
            byte[] becomeUuid = new byte[12];
            int count = 0;
            ArrayList<PrintingHistoryData> printingHistoryMessageTemp = new ArrayList();

            int loopTimes;
            PrintingHistoryData printingHistoryData;
            // The loop covers the payload, from byte 4 up to the byte before the check byte.
            // Example: a length of 24 gives a 31-byte frame and two records from bytes 4 to 27,
            // with the check byte at 28. Leftover bytes that do not fill a 12-byte record are
            // dropped.
            for(loopTimes = 4; loopTimes < dataHistoryMesssageLength - 3; ++loopTimes) {
                checkResult ^= bytesDataHistory[loopTimes];
                becomeUuid[count] = bytesDataHistory[loopTimes];
                if (count == 11) {
                    printingHistoryData = new PrintingHistoryData();
                    byte[] realUUID = new byte[8];
                    System.arraycopy(becomeUuid, 0, realUUID, 0, 8);
                    printingHistoryData.setUuId(ByteUtil.toHex(realUUID));
                    // Record bytes 8 and 9 become the limit number and bytes 10 and 11 the
                    // already-used number. With canV4 both are multiplied by 10.
                    int alreadyusednumber = ByteUtil.byte2int(becomeUuid[8]) * 256 + ByteUtil.byte2int(becomeUuid[9]);
                    if (canV4) {
                        printingHistoryData.setLimitNumber(alreadyusednumber * 10);
                    } else {
                        printingHistoryData.setLimitNumber(alreadyusednumber);
                    }

                    int limitnumber = ByteUtil.byte2int(becomeUuid[10]) * 256 + ByteUtil.byte2int(becomeUuid[11]);
                    if (canV4) {
                        printingHistoryData.setAlreadyUsedNumber(limitnumber * 10);
                    } else {
                        printingHistoryData.setAlreadyUsedNumber(limitnumber);
                    }

                    printingHistoryMessageTemp.add(printingHistoryData);
                    count = 0;
                } else {
                    ++count;
                }
            }

            // Records are kept in a temporary list until the check byte matches, so a frame that
            // fails the check adds no records at all.
            if (checkResult == bytesDataHistory[dataHistoryMesssageLength - 3]) {
                for(loopTimes = 0; loopTimes < printingHistoryMessageTemp.size(); ++loopTimes) {
                    printingHistoryData = (PrintingHistoryData)printingHistoryMessageTemp.get(loopTimes);
                    printingHistoryMessage.add(printingHistoryData);
                }
            }
        } else {
            // Any other buffer that reaches this method is treated as a power-level message.
            DataProcess.electricityChangeProcess(bytesDataHistory, baseSendData);
        }

    }

    /**
     * Formats a 6-byte MAC address as uppercase hex pairs joined by colons. Null input or any
     * other length returns "-1".
     */
    public static String checkPrinterMacAddress(byte[] bytesMac) {
        if (bytesMac == null) {
            return "-1";
        }

        int bytesLength = bytesMac.length;
        if (bytesLength != 6) {
            return "-1";
        } else {
            StringBuilder sb = new StringBuilder();

            for(int i = 0; i < bytesLength; ++i) {
                sb.append(ByteUtil.toHex(bytesMac[i]).toUpperCase());
                // Breaking before the sixth separator keeps a colon from being added after the
                // last pair.
                if (i == 5) {
                    break;
                }

                sb.append(":");
            }

            return sb.toString();
        }
    }

    /**
     * Computes the XOR check of the frame starting at startIndex: the command byte, the length
     * byte, and that many payload bytes after it. It returns -1 when the declared length does not
     * fit in what remains of the array. Example: for 85 85 c 1 v, the result is c ^ 1 ^ v.
     */
    public static int getCheckData(byte[] bytesData, int startIndex) {
        int resultCheck = bytesData[startIndex + 2];
        int dataLength = bytesData[startIndex + 3];
        resultCheck ^= dataLength;
        // The guard keeps the last payload index, startIndex + 3 + dataLength, inside the array.
        if (dataLength < bytesData.length - 3 - startIndex) {
            for(int i = 1; i <= dataLength; ++i) {
                resultCheck ^= bytesData[startIndex + 3 + i];
            }

            return resultCheck;
        } else {
            return -1;
        }
    }

    /**
     * Fills a PrinterInfo from the cmdTypeSixteen payload, which needs at least 10 bytes. Bytes 0
     * and 1 are the hardware version, 2 and 3 the software version, 4 and 5 the head width, 6 the
     * accuracy, 7 the alignment, and 8 and 9 RFID read and write support, each counted only when
     * equal to 1. IsSupportGetPrinterInfo is 0 on success and -1 otherwise.
     */
    public static PrinterInfo checkPrinterInformation(byte[] bytesData, boolean newSoftWareVersion) {
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] bytesDataNew;
        if ((bytesDataNew = parseContainHeadData(bytesData, PrintCommands.cmdTypeSixteen)) != null && bytesDataNew.length >= 10) {
            byte[] getHardVersion = new byte[2];
            System.arraycopy(bytesDataNew, 0, getHardVersion, 0, 2);
            printerInfo.setPrinterHardwareVersion(getWareVersion(getHardVersion, newSoftWareVersion));
            byte[] getSoftVersion = new byte[2];
            System.arraycopy(bytesDataNew, 2, getSoftVersion, 0, 2);
            printerInfo.setPrinterSoftwareVersion(getWareVersion(getSoftVersion, newSoftWareVersion));
            byte[] getPrintHeadWidth = new byte[2];
            System.arraycopy(bytesDataNew, 4, getPrintHeadWidth, 0, 2);
            // The high byte of the head width is used as a signed byte while the low byte goes
            // through byte2int.
            printerInfo.setPrinterHeadWidth(getPrintHeadWidth[0] * 256 + ByteUtil.byte2int(getPrintHeadWidth[1]));
            printerInfo.setPrintingAccuracy(ByteUtil.byte2int(bytesDataNew[6]));
            printerInfo.setPrintHeadAlignment(ByteUtil.byte2int(bytesDataNew[7]));
            printerInfo.setSupportRfid(bytesDataNew[8] == 1);
            printerInfo.setPrinterSupportWriteRfid(bytesDataNew[9] == 1);
            printerInfo.setIsSupportGetPrinterInfo(0);
        } else {
            printerInfo.setIsSupportGetPrinterInfo(-1);
        }

        return printerInfo;
    }

    /**
     * Applies the same one- or two-byte big-endian rule as checkPrinterType but returns 0 instead
     * of -1 for null input or any other length.
     */
    public static int checkAreaCode(byte[] bytesData) {
        if (bytesData == null) {
            return 0;
        } else {
            int bytesLength = bytesData.length;
            if (bytesLength == 1) {
                return ByteUtil.byte2int(bytesData[0]) * 256;
            } else {
                return bytesLength == 2 ? ByteUtil.byte2int(bytesData[0]) * 256 + ByteUtil.byte2int(bytesData[1]) : 0;
            }
        }
    }

    /**
     * Only a 3-byte reply is accepted, and its third byte is returned through byte2int. Null input
     * or any other length gives -1.
     */
    public static int checkVoice(byte[] bytesData) {
        if (bytesData == null) {
            return -1;
        } else {
            return bytesData.length == 3 ? ByteUtil.byte2int(bytesData[2]) : -1;
        }
    }
}
