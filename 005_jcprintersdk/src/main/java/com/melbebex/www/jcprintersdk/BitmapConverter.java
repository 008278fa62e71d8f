/*
 * Turns an Android bitmap into one-bit raster rows and compresses those rows into a text stream.
 * bitmapToBits thresholds pixels through toGrayLevel and packs them into a byte array.
 * encodeRasterRows then walks that array row by row. A row equal to the one before is written as
 * 58; any other row is written as its hex digits, shortened by appendRepeatRun and closed with 13,
 * 10. Callers supply every output array at a size large enough for what is written.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapConverter {
    // Writes a run-length prefix for count (in steps of 400, 20 and 1) followed by the value
    public int appendRepeatRun(byte value, int count, byte[] out, int offset) {
        int fullRuns = count / 400;
        int remainder = count % 400;
        int twenties = remainder / 20;
        int ones = remainder % 20;
        for (int run = 0; run < fullRuns; run++) {
            out[offset] = (byte) 122;
            offset++;
        }
        if (twenties > 0) {
            out[offset] = (byte) (twenties + 102);
            offset++;
        }
        if (ones > 0) {
            out[offset] = (byte) (ones + 70);
            offset++;
        }
        out[offset] = value;
        return offset + 1;
    }

    /**
     * rowBytes must be positive, and only whole rows (length / rowBytes) are read. Returns the
     * number of bytes written to out.
     */
    public int encodeRasterRows(byte[] data, int length, int rowBytes, byte[] out) {
        int rowCount = length / rowBytes;
        int outIndex = 0;
        for (int row = 0; row < rowCount; row++) {
            int sameCount = 0;
            if (row >= 1) {
                for (int k = 0; k < rowBytes && data[row * rowBytes + k] == data[(row - 1) * rowBytes + k]; k++) {
                    sameCount++;
                }
            }
            if (row < 1 || sameCount != rowBytes) {
                int rowStart = row * rowBytes;
                // Each byte becomes two uppercase hex digits, high nibble first. The first digit
                // is held here as pending, so the loop starts at digit 1 and compares each digit
                // with the one before it.
                byte nibble = (byte) ((data[rowStart] & 255) >> 4);
                byte previousChar = (byte) (nibble >= 0 && nibble <= 9 ? nibble + 48 : (nibble - 10) + 65);
                int digit = 1;
                // repeatCount counts the copies after the first, so a run of n equal digits is
                // flushed with n and a lone digit with 0, which writes it bare.
                int repeatCount = 0;
                int digitCount = rowBytes * 2;
                while (digit < digitCount) {
                    int parity = digit % 2;
                    if (parity == 0) {
                        int zeroCount = 0;
                        for (int k = digit / 2; k < rowBytes && (data[rowStart + k] & 255) == 0; k++) {
                            zeroCount++;
                        }
                        // The rest of the row is blank: flush the pending run and end the row with ','
                        if (zeroCount == rowBytes - (digit / 2) && zeroCount > 1) {
                            // A pending 0 run is dropped, since the ',' covers it. Example: row
                            // 0x12 0x00 0x00 writes 49 at digit 1. At digit 2 two zero bytes
                            // remain, giving 50 and 44, and the loop's exit then adds 13 and 10.
                            if (previousChar != 48) {
                                if (repeatCount > 0) {
                                    repeatCount++;
                                }
                                outIndex = appendRepeatRun(previousChar, repeatCount, out, outIndex);
                            }
                            out[outIndex] = 44;
                            outIndex++;
                            break;
                        }
                    }
                    byte currentNibble = parity == 0
                            ? (byte) ((data[rowStart + (digit / 2)] & 255) >> 4)
                            : (byte) (data[rowStart + (digit / 2)] & 255 & 15);
                    byte currentChar = (byte) (currentNibble >= 0 && currentNibble <= 9 ? currentNibble + 48 : (currentNibble - 10) + 65);
                    if (currentChar == previousChar) {
                        repeatCount++;
                    } else if (currentChar != previousChar) {
                        if (repeatCount > 0) {
                            repeatCount++;
                        }
                        outIndex = appendRepeatRun(previousChar, repeatCount, out, outIndex);
                        repeatCount = 0;
                    }
                    // The last digit has to flush its own run, because no later change will. A
                    // one-byte row of two equal digits writes 44 for 0x00, 33 for 0x11, and
                    // otherwise a run of two.
                    if (digit == digitCount - 1) {
                        if (rowBytes == 1 && repeatCount == 1) {
                            if (currentChar == 48) {
                                out[outIndex] = 44;
                                outIndex++;
                            } else if (currentChar == 49) {
                                out[outIndex] = 33;
                                outIndex++;
                            } else {
                                outIndex = appendRepeatRun(currentChar, repeatCount + 1, out, outIndex);
                            }
                        } else {
                            if (repeatCount > 0) {
                                repeatCount++;
                            }
                            outIndex = appendRepeatRun(currentChar, repeatCount, out, outIndex);
                            repeatCount = 0;
                        }
                    }
                    previousChar = currentChar;
                    digit++;
                }
                int lineFeedIndex = outIndex + 1;
                out[outIndex] = 13;
                outIndex = lineFeedIndex + 1;
                out[lineFeedIndex] = 10;
            } else {
                // Row identical to the previous one
                out[outIndex] = 58;
                outIndex++;
            }
        }
        return outIndex;
    }

    /**
     * Averages red, green and blue, scales by factor and caps only at 255. Example: (200, 100, 30)
     * with factor 1.0 gives 110.
     */
    public int toGrayLevel(int color, float factor) {
        int gray = (int) ((float) ((float) (Color.red(color) + Color.green(color) + Color.blue(color)) / 3.0) * factor);
        if (gray > 255) {
            return 255;
        }
        return gray;
    }

    /**
     * Sets a bit when a pixel's gray level exceeds 127, with the leftmost pixel in the high bit of
     * each byte. It only ORs bits in, so bits must start zeroed. Rows are written bottom row
     * first. Returns -1 for a null bitmap, else 0.
     */
    public int bitmapToBits(Bitmap bitmap, byte[] bits) {
        byte[] masks = new byte[8];
        masks[0] = Byte.MIN_VALUE;
        masks[1] = 64;
        masks[2] = 32;
        masks[3] = 16;
        masks[4] = 8;
        masks[5] = 4;
        masks[6] = 2;
        masks[7] = 1;
        if (bitmap == null) {
            return -1;
        }
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int rowStart = 0;
        for (int y = height - 1; y >= 0; y--) {
            int bit = 0;
            // Example: width 100 fills 13 bytes of a 16-byte row slot ((100 + 31) / 32 * 32 / 8).
            int index = rowStart;
            for (int x = 0; x < width; x++) {
                if (toGrayLevel(bitmap.getPixel(x, y), 1.0f) > 127) {
                    bits[index] = (byte) (bits[index] | masks[bit]);
                }
                bit++;
                if (bit >= 8) {
                    bit = 0;
                    index++;
                }
            }
            // Rows are padded to a multiple of 32 pixels
            rowStart += ((width + 31) / 32) * 32 / 8;
        }
        return 0;
    }
}
