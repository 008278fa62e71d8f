/*
 * Sends text commands built with String.format to a printer through a DataWriter, and turns a page
 * bitmap into an encoded graphic that is stored once and then placed once per copy across one wide
 * label. The inner classes reach the outer copies, gap, currentY and transport fields through the
 * static accessors below. For each page, onPageReady must run before onPageBitmapReady: it opens
 * the format and stores the single label width in currentY, which later spaces the copies, and
 * PrintControlImpl.setQuantity then closes the format. queryValue is the only method that takes
 * bytes back from the transport, and PrintMethodImpl depends on it.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import com.ralvedex.sdk.barcode.enumeration.PaperMode;
import com.ralvedex.sdk.barcode.enumeration.PrintMethod;
import com.ralvedex.sdk.barcode.enumeration.PrinterDirection;
import com.ralvedex.sdk.unit.PrnUnit;

import java.io.IOException;
import java.util.Arrays;

/**
 * BPLZ 指令打印机
 */

public class BplzPrinter {
    /**
     * Starts with one copy and no gap, so onPageReady sends the plain label width until the
     * public copies or gap fields are changed.
     */
    public BplzPrinter(DataWriter transport) {
        PrnUnit unit = PrnUnit.Dot;
        this.copies = 1;
        this.gap = 0;
        this.currentY = 0;
        this.transport = transport;
    }

    // 配置与通信
    public DataWriter transport = null;
    // 配置和值
    public int copies;
    /**
     * Number of dots left between copies. onPageReady adds it once for each pair of neighbouring
     * copies, and onPageBitmapReady adds it to every x step after the first copy.
     */
    public int gap;
    /**
     * onPageReady stores the single label width here, and onPageBitmapReady uses it as the x step
     * between copies.
     */
    public int currentY;

    /**
     * Same as calling the constructor, so the result starts with one copy and a zero gap.
     */
    public static BplzPrinter create(DataWriter transport) {
        return new BplzPrinter(transport);
    }

    /**
     * These static accessors are how the inner classes read and write the outer fields through
     * BplzPrinter.this.
     */
    public static DataWriter getTransport(BplzPrinter printer) {
        return printer.transport;
    }

    public static int getCopies(BplzPrinter printer) {
        return printer.copies;
    }

    public static int getGap(BplzPrinter printer) {
        return printer.gap;
    }

    public static void setCurrentY(BplzPrinter printer, int currentY) {
        printer.currentY = currentY;
    }

    public static int getCurrentY(BplzPrinter printer) {
        return printer.currentY;
    }

    /**
     * Returns the fixed name "BPLZ", which does not depend on any field.
     */
    @Override
    public String toString() {
        return new String("BPLZ");
    }

    // 发送查询指令并把返回内容中的4位十六进制数解析为整数
    public int queryValue(String command) throws IOException {
        // The transport is flushed before the command is written, so the following read is not
        // mixed with earlier pending output.
        this.transport.flush();
        this.transport.writeText(command);
        this.transport.writeText("\r\n");
        // The reply is read into a 1024-byte buffer, and only its first length bytes are used.
        byte[] buffer = new byte[1024];
        int length;
        // The return value is taken as the number of bytes placed in buffer; zero or less ends in
        // the IllegalArgumentException below.
        if ((length = this.transport.writeBytesWithTag(buffer, "\r\n")) > 0) {
            byte[] hex = new byte[4];
            // Four bytes are taken starting six bytes before the end of the reply, which skips its
            // last two bytes; for length 10 that is bytes 4 to 7. A reply of six bytes or fewer is
            // read from the start instead.
            if (length > 6) {
                System.arraycopy(buffer, length - 6, hex, 0, 4);
            } else {
                System.arraycopy(buffer, 0, hex, 0, 4);
            }

            // Parsed as base 16, so "00A5" gives 165. Four bytes that are not all hex digits make
            // Integer.valueOf throw NumberFormatException.
            return Integer.valueOf(new String(hex), 16);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Queries the printer and uses the returned number directly as an index into
     * PrintMethod.values().
     */
    public class PrintMethodImpl implements PrintMethodProvider {
        @Override
        public PrintMethod getPrintMethod() throws IOException {
            int value = queryValue(new String("~~WN00@eep,r,0D,0,1~"));
            // A value at or beyond the number of PrintMethod constants throws
            // ArrayIndexOutOfBoundsException.
            return PrintMethod.values()[value];
        }

        public PrintMethodImpl() {
        }
    }

    public class SettingsImpl implements PrinterSettings {
        @Override
        public void setPrintDensity(int density) {
            // Only an upper cap is applied, so 45 is sent as 30, while 0 or negative values are
            // sent unchanged.
            if (density > 30) {
                density = 30;
            }

            getTransport(BplzPrinter.this).writeText(String.format("~SD%d\r\n", new Object[]{density}));
        }

        @Override
        public void setPaperMode(PaperMode mode) {
            byte modeChar;
            // Only WebSensing and Continue have their own letters. Any other mode, including null
            // (the checks use ==), falls through to 'M'.
            if (mode == PaperMode.WebSensing) {
                modeChar = 87; // 'W'
            } else if (mode == PaperMode.Continue) {
                modeChar = 78; // 'N'
            } else {
                modeChar = 77; // 'M'
            }

            getTransport(BplzPrinter.this).writeText(String.format("^XA^JSA^MN%c^XZ\r\n", new Object[]{Character.valueOf((char) modeChar)}));
        }

        @Override
        public void setDirection(PrinterDirection dir) {
            // Only Normal and Rotation180 are accepted; any other value, null included, throws
            // before anything is written.
            if (dir == PrinterDirection.Normal) {
                getTransport(BplzPrinter.this).writeText(String.format("^XA^PON^XZ\r\n", new Object[0]));
            } else {
                if (dir != PrinterDirection.Rotation180) {
                    throw new IllegalArgumentException();
                }

                getTransport(BplzPrinter.this).writeText(String.format("^XA^POI^XZ\r\n", new Object[0]));
            }

        }

        public SettingsImpl() {
        }
    }

    public class PrintControlImpl implements PrintControl {
        @Override
        public void setQuantity(int groups, int copies) {
            // groups is checked first. A negative value in either argument throws
            // IllegalArgumentException, and nothing is written.
            if (groups >= 0) {
                if (copies >= 0) {
                    // Zero is accepted for both counts. The command ends with ^XZ, closing the
                    // format opened by onPageReady, so it belongs after the graphics.
                    getTransport(BplzPrinter.this).writeText(String.format("^PQ%d,,%d^XZ\r\n", new Object[]{groups, copies}));
                } else {
                    throw new IllegalArgumentException();
                }
            } else {
                throw new IllegalArgumentException();
            }
        }

        @Override
        public void cancelAll() {
            // Unlike the other commands, this one is written without a trailing CRLF.
            getTransport(BplzPrinter.this).writeText(new String("~JA"));
        }

        @Override
        public void setPrintPcs() {
            getTransport(BplzPrinter.this).writeText(new String("~wn25@printpcs,s,a\r\n"));
        }

        public PrintControlImpl() {
        }
    }

    /**
     * Empty PrinterMarker implementation that adds no behaviour.
     */
    public class ReservedImpl implements PrinterMarker {
        public ReservedImpl() {
        }
    }

    /**
     * Builds the page graphic. onPageReady sets the full page size and currentY, and
     * onPageBitmapReady encodes the bitmap and places one copy per count.
     */
    public class GraphicsImpl implements PageCallback {
        @Override
        public void onPageReady(int width, int height) {
            // Width for copies laid side by side with gaps between them: with 3 copies, a gap of
            // 10 and a width of 200, (3-1)*10 + 200*3 = 620.
            int totalWidth = (getCopies(BplzPrinter.this) - 1) * getGap(BplzPrinter.this) + width * getCopies(BplzPrinter.this);
            getTransport(BplzPrinter.this).writeText(String.format("^XA^PW%d^LL%d\r\n", new Object[]{totalWidth, height}));
            // The single label width, not the total width, is kept here, so later x steps move by
            // one label.
            setCurrentY(BplzPrinter.this, width);
        }

        @Override
        public void onPageBitmapReady(int x, int y, Bitmap bitmap) {
            // A null bitmap, or a negative result from bitmapToBits, throws
            // IllegalArgumentException before anything is written.
            if (bitmap != null) {
                int width = bitmap.getWidth();
                byte alignBits = 32;
                int height = bitmap.getHeight();
                // Each row is padded to a multiple of 32 bits: a width of 100 gives 4 words, an
                // alignedWidth of 128 and 16 bytes per row.
                int alignedWords = (width + alignBits - 1) / alignBits;
                int alignedWidth = alignedWords * alignBits;
                int bytesPerRow = alignedWidth / 8;
                int dataSize = bytesPerRow * height;
                // The array is 62 bytes longer than the row data, and it is zero-filled first.
                byte[] data = new byte[dataSize + 62];
                Arrays.fill(data, (byte) 0);
                // The encoder's output goes here, sized at twice the data array; only the first
                // result bytes it reports are copied out below.
                byte[] encodeBuffer = new byte[data.length * 2];
                BitmapConverter converter;
                // The same converter object is kept so that encodeRasterRows can be called on it
                // later.
                int result = (converter = new BitmapConverter()).bitmapToBits(bitmap, data);
                if (result >= 0) {
                    // Every byte is inverted, including the 62 extra bytes at the end.
                    for (int i = 0; i < data.length; ++i) {
                        data[i] = (byte) ~data[i];
                    }

                    // 清除每行对齐填充部分的位
                    byte[] masks = new byte[8];
                    masks[0] = 127;
                    masks[1] = -65;
                    masks[2] = -33;
                    masks[3] = -17;
                    masks[4] = -9;
                    masks[5] = -5;
                    masks[6] = -3;
                    masks[7] = -2;

                    // For every column from width up to alignedWidth, the byte that holds it is
                    // ANDed with the mask chosen by the column's low three bits. With width 100,
                    // columns 100 to 127 are touched, which is part of byte 12 and all of bytes 13
                    // to 15 in each row.
                    for (int row = 0; row < height; ++row) {
                        for (int bit = width; bit < alignedWidth; ++bit) {
                            int index;
                            data[(index = row * bytesPerRow + bit / 8)] = (byte) (data[index] & masks[bit & 7]);
                        }
                    }

                    // Swaps row r with row height-1-r, which flips the image vertically. With a
                    // height of 5, rows 0 and 4 and rows 1 and 3 are swapped, and row 2 stays
                    // where it is.
                    for (int row = 0; row < height / 2; ++row) {
                        byte[] rowBuffer = new byte[bytesPerRow];
                        int mirrorOffset = (height - 1 - row) * bytesPerRow;
                        System.arraycopy(data, mirrorOffset, rowBuffer, 0, bytesPerRow);
                        int rowOffset = row * bytesPerRow;
                        System.arraycopy(data, rowOffset, data, mirrorOffset, bytesPerRow);
                        System.arraycopy(rowBuffer, 0, data, rowOffset, bytesPerRow);
                    }

                    // Only dataSize bytes are given to the encoder, so the extra 62 bytes are left
                    // out of the length it receives.
                    byte[] encoded = new byte[result = converter.encodeRasterRows(data, dataSize, bytesPerRow, encodeBuffer)];
                    System.arraycopy(encodeBuffer, 0, encoded, 0, result);
                    // The header carries the raw size and bytes per row, and the encoded bytes
                    // follow right after it.
                    getTransport(BplzPrinter.this).writeText(String.format("~DGR:PRNBUF.GRF,%d,%d,", new Object[]{dataSize, bytesPerRow}));
                    getTransport(BplzPrinter.this).writeBytes(encoded);

                    // The same stored graphic is placed once per copy. With copies 0 nothing is
                    // placed, and with copies 3, a gap of 10 and a label width of 200, x runs x,
                    // x+210, x+420.
                    for (int i = 0; i < getCopies(BplzPrinter.this); ++i) {
                        if (i > 0) {
                            // Each copy after the first moves right by the gap plus the label
                            // width stored by onPageReady.
                            x += getGap(BplzPrinter.this) + getCurrentY(BplzPrinter.this);
                        }

                        getTransport(BplzPrinter.this).writeText(String.format("^FO%d,%d^XGR:PRNBUF.GRF,1,1^FS", new Object[]{x, y}));
                    }

                } else {
                    throw new IllegalArgumentException();
                }
            } else {
                throw new IllegalArgumentException();
            }
        }

        public GraphicsImpl() {
        }
    }

    /**
     * Empty SdkMarker implementation that adds no behaviour.
     */
    public class StatusImpl implements SdkMarker {
        public StatusImpl() {
        }
    }
}
