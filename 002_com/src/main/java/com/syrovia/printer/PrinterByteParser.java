/*
 * Parses printer replies in a byte buffer, one response per call. consume inspects the byte at
 * offset and returns how many bytes that response spans, or -1 when those bytes run past length.
 * Status replies set mQueryResult, a parameter reply fills mPendingParam and the capability speed,
 * and any unrecognised byte is skipped one at a time.
 */
package com.syrovia.printer;

import com.syrovia.bluetooth.PackageReader;
import com.syrovia.common.IntValue;
import com.syrovia.common.Settings;

public final class PrinterByteParser implements PackageReader.PackageFilter
{
    private DzPrinter printer;

    public PrinterByteParser(DzPrinter printer) {
        this.printer = printer;
    }

    // returns the number of bytes taken by the response at offset, or -1
    @Override
    public final int consume(byte[] data, int offset, int length)
    {
        switch (data[offset]) {
            case 0x1B:
                // Bounds compare offset plus the needed size against length, so length is the end
                // position of valid data: with offset 5 and length 6 only one byte is present, and
                // this returns -1.
                if (offset + 2 > length) {
                    return -1;
                } else if (data[offset + 1] == 0x06) {
                    if (offset + 4 > length) {
                        return -1;
                    } else {
                        // Byte 3 of the 4-byte 0x1B 0x06 reply is tested in order, so flag 2,
                        // giving 34, takes precedence over flag 1 or 16, giving 35; otherwise the
                        // result is 0.
                        if (Settings.hasFlag(data[offset + 3], 2)) {
                            printer.mQueryResult = 34;
                        } else if (Settings.hasFlag(data[offset + 3], 1) || Settings.hasFlag(data[offset + 3], 16)) {
                            printer.mQueryResult = 35;
                        } else {
                            printer.mQueryResult = 0;
                        }
                        // mQueryResult is stored before message 268435456 is sent.
                        printer.sendEmptyMessage(268435456);
                        return 4;
                    }
                } else if (data[offset + 1] == 0x17) {
                    if (offset + 9 > length) {
                        return -1;
                    } else {
                        // The 9-byte 0x1B 0x17 reply carries two 2-byte values, at bytes 2–3 and
                        // 5–6; bytes 4, 7 and 8 are not read. The first value is stored both as
                        // printerDPI and as the capability speed.
                        printer.mPendingParam.printerDPI = (short) IntValue.fromBytes(data[offset + 2], data[offset + 3]);
                        printer.mCapability.speed = printer.mPendingParam.printerDPI;
                        printer.mPendingParam.printerWidth = (short) IntValue.fromBytes(data[offset + 5], data[offset + 6]);
                        return 9;
                    }
                } else if (data[offset + 1] == 0x18) {
                    if (offset + 3 > length) {
                        return -1;
                    }
                    // Byte 2 is an unsigned payload length: 0x05 gives 3 + 5 = 8 bytes consumed,
                    // and the payload is not interpreted.
                    int payloadLength = data[offset + 2] & 0xFF;
                    if (offset + 3 + payloadLength > length) {
                        return -1;
                    } else {
                        return 3 + payloadLength;
                    }
                }
                // 0x1B followed by any other second byte is skipped by itself.
                return 1;
            // Single-byte status codes, the signed values -30 to -23, map straight to
            // mQueryResult.
            case -28:
                printer.mQueryResult = 35;
                return 1;
            case -25:
                printer.mQueryResult = 35;
                return 1;
            case -30:
                printer.mQueryResult = 34;
                return 1;
            case -24:
                printer.mQueryResult = 0;
                return 1;
            case -26:
                printer.mQueryResult = 35;
                return 1;
            case -23:
                printer.mQueryResult = 12;
                return 1;
        }
        // Any other leading byte counts as one byte, so the caller moves on to the next.
        return 1;
    }
}
