/*
 * Builds printer command strings and writes them to a PrintDataSink. Each inner class implements
 * one callback interface and writes through the enclosing instance's transport. They share its
 * columns, gap and offset fields. Within one label, onPageReady opens the format and stores the
 * offset. onPageBitmapReady then uses that offset to space its columns. onProgress sets the
 * quantity and closes the format with ^XZ.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import com.ralvedex.sdk.barcode.enumeration.PaperMode;
import com.ralvedex.sdk.barcode.enumeration.PrintMethod;
import com.ralvedex.sdk.barcode.enumeration.PrinterDirection;
import com.ralvedex.sdk.unit.PrnUnit;

import java.io.IOException;
import java.util.Arrays;

public class BplzPrinterCommands {
    public PrintDataSink transport = null;




    public static PrintDataSink getTransport(BplzPrinterCommands p) {
        return p.transport;
    }

    public BplzPrinterCommands(PrintDataSink t) {
        PrnUnit unit = PrnUnit.Dot;
        transport = t;
    }

    public static BplzPrinterCommands create(PrintDataSink t) {
        return new BplzPrinterCommands(t);
    }

    @Override
    public String toString() {
        return new String("BPLZ");
    }

    /**
     * Flushes the sink, sends cmd and CRLF, then reads the reply into a 1024-byte buffer, taking n
     * as its length. It parses 4 characters as hex: when n > 6 they start 6 bytes before the end,
     * so the last two bytes are skipped, otherwise they start at 0. Example: an 8-byte reply
     * "xx00A1\r\n" yields "00A1", which is 161. Text that is not hex throws NumberFormatException.
     */
    public int readStatus(String cmd) throws IOException {
        transport.flush();
        transport.writeString(cmd);
        transport.writeString("\r\n");
        byte[] buf = new byte[1024];
        int n = transport.writeWithHeader(buf, "\r\n");
        if (n <= 0) {
            throw new IllegalArgumentException();
        }
        byte[] b = new byte[4];
        if (n > 6) {
            System.arraycopy(buf, n - 6, b, 0, 4);
        } else {
            System.arraycopy(buf, 0, b, 0, 4);
        }
        return Integer.valueOf(new String(b), 16);
    }

    public class MethodCommands implements PrintMethodProvider {
        public final BplzPrinterCommands printer = BplzPrinterCommands.this;

        @Override
        public PrintMethod getPrintMethod() throws IOException {
            int idx = printer.readStatus(new String("~~WN00@eep,r,0D,0,1~"));
            // The status is used directly as an enum ordinal, so a value outside PrintMethod's
            // range throws ArrayIndexOutOfBoundsException.
            return PrintMethod.values()[idx];
        }
    }

    public class LayoutCommands implements PageCallback {
        public final BplzPrinterCommands printer = BplzPrinterCommands.this;

        @Override
        public void onPageReady(int id, int page) {
            // Label width covers every column plus the gaps between them. Example: columns 2, gap
            // 8, id 200 gives 1*8 + 2*200 = 408.
            int width = (BplzPrinterCommands.getColumns(printer) - 1) * BplzPrinterCommands.getGap(printer) + BplzPrinterCommands.getColumns(printer) * id;
            BplzPrinterCommands.getTransport(printer).writeString(String.format("^XA^PW%d^LL%d\r\n", width, page));
            // The id is kept as the offset that onPageBitmapReady adds between columns.
            BplzPrinterCommands.setOffset(printer, id);
        }

        @Override
        public void onPageBitmapReady(int x, int y, Bitmap b) {
            if (b == null) {
                throw new IllegalArgumentException();
            }
            int w = b.getWidth();
            int h = b.getHeight();
            // Rounds each row up to a multiple of 32 bits, then converts to bytes. Example: w =
            // 100 gives 128 bits, which is 16 bytes per row.
            int width = ((w + 31) / 32 * 32) / 8;
            int len = h * width;
            int capacity = len + 62;
            byte[] buf = new byte[capacity];
            Arrays.fill(buf, (byte) 0);
            byte[] encoded = new byte[capacity * 2];

            BitmapRasterEncoder encoder = new BitmapRasterEncoder();

            // A negative size from packing means failure and aborts before anything is sent.
            int sz = encoder.packBitmapBits(b, buf);
            if (sz < 0) {
                throw new IllegalArgumentException();
            }

            for (int i = 0; i < capacity; i++) {
                // Every byte is inverted, including the row padding, which the masks below then
                // clear.
                buf[i] = (byte) (~buf[i]);
            }

            // clear the padding bits past the bitmap width in each row
            byte[] masks = {127, -65, -33, -17, -9, -5, -3, -2};
            // Each mask has a 0 at the bit for j % 8, counted from the high bit. For example, 127
            // clears bit 7 for the first pixel of a byte.
            for (int row = 0; row < h; row++) {
                for (int j = w; j < width * 8; j++) {
                    int index = row * width + j / 8;
                    byte current = buf[index];
                    byte mask = masks[j % 8];
                    buf[index] = (byte) (mask & current);
                }
            }

            // Swaps row i with row h-1-i, which turns the image upside down. A middle row of an
            // odd height stays where it is.
            for (int i = 0; i < h / 2; i++) {
                byte[] line = new byte[width];
                System.arraycopy(buf, (h - i - 1) * width, line, 0, width);
                System.arraycopy(buf, i * width, buf, (h - i - 1) * width, width);
                System.arraycopy(line, 0, buf, i * width, width);
            }

            int size = encoder.encodeBitmapRows(buf, len, width, encoded);
            byte[] data = new byte[size];
            System.arraycopy(encoded, 0, data, 0, size);
            // Downloads the encoded graphic under one fixed name, so each call replaces the
            // previous graphic. len is the total byte count and width the bytes per row.
            BplzPrinterCommands.getTransport(printer).writeString(String.format("~DGR:PRNBUF.GRF,%d,%d,", len, width));
            BplzPrinterCommands.getTransport(printer).writeBytes(data);
            for (int column = 0; column < BplzPrinterCommands.getColumns(printer); column++) {
                if (column > 0) {
                    // x is the parameter itself, so the shifts add up. Example: x 0, gap 8, offset
                    // 200 and 3 columns give 0, 208 and 416.
                    x += ((BplzPrinterCommands.getGap(printer) + BplzPrinterCommands.getOffset(printer)));
                }
                BplzPrinterCommands.getTransport(printer).writeString(String.format("^FO%d,%d^XGR:PRNBUF.GRF,1,1^FS", x, y));
            }
        }
    }


    public class QuantityCommands implements PrintProgressListener {
        public final BplzPrinterCommands printer = BplzPrinterCommands.this;

        @Override
        public void onStart() {
            BplzPrinterCommands.getTransport(printer).writeString(new String("~wn25@printpcs,s,a\r\n"));
        }

        @Override
        public void onProgress(int n, int m) {
            if (n < 0) {
                throw new IllegalArgumentException();
            }
            if (m < 0) {
                throw new IllegalArgumentException();
            }
            // Negative counts are rejected before sending. The ^XZ here ends the format that
            // onPageReady opened.
            BplzPrinterCommands.getTransport(printer).writeString(String.format("^PQ%d,,%d^XZ\r\n", n, m));
        }

        @Override
        public void onFinish() {
            BplzPrinterCommands.getTransport(printer).writeString(new String("~JA"));
        }
    }

    public class SettingsCommands implements PrinterSettingsSink {
        public final BplzPrinterCommands printer = BplzPrinterCommands.this;

        @Override
        public void setDensity(int n) {
            // Values above 30 are capped at 30. Values below 30 are sent unchanged, with no lower
            // bound.
            if (n > 30) {
                n = 30;
            }
            BplzPrinterCommands.getTransport(printer).writeString(String.format("~SD%d\r\n", n));
        }

        @Override
        public void setPaperMode(PaperMode mode) {
            char ch;
            if (mode == PaperMode.WebSensing) {
                // 87, 78 and 77 are the characters W, N and M, written through %c. Any mode other
                // than WebSensing or Continue gets M.
                ch = 87;
            } else if (mode == PaperMode.Continue) {
                ch = 78;
            } else {
                ch = 77;
            }
            BplzPrinterCommands.getTransport(printer).writeString(String.format("^XA^JSA^MN%c^XZ\r\n", ch));
        }

        @Override
        public void setDirection(PrinterDirection direction) {
            if (direction == PrinterDirection.Normal) {
                BplzPrinterCommands.getTransport(printer).writeString(String.format("^XA^PON^XZ\r\n"));
            } else if (direction == PrinterDirection.Rotation180) {
                BplzPrinterCommands.getTransport(printer).writeString(String.format("^XA^POI^XZ\r\n"));
            } else {
                // Only Normal and Rotation180 are supported; any other direction throws.
                throw new IllegalArgumentException();
            }
        }
    }

    public class ReservedCommands implements PrinterMarker {
    }

    public class ExtraCommands implements PrinterTaskMarker {
    }

    /**
     * Number of times each bitmap is placed across the label; it also scales the page width.
     */
    public int columns = 1;

    public int gap = 0;

    /*Layout and gap*/
    public static int getColumns(BplzPrinterCommands p) {
        return p.columns;
    }

    public static int getGap(BplzPrinterCommands p) {
        return p.gap;
    }

    /**
     * Set by onPageReady to the page id and added with gap between columns.
     */
    public int offset = 0;

    /*Offset*/
    public static void setOffset(BplzPrinterCommands p, int o) {
        p.offset = o;
    }

    public static int getOffset(BplzPrinterCommands p) {
        return p.offset;
    }
}
