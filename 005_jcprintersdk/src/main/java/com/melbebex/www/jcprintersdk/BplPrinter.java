/*
 * Drives a label printer by writing text commands and raw bitmap rows through the DataWriter held
 * in connection. The inner classes are non-static and reach the shared connection, columns,
 * columnGap and pitch of their enclosing BplPrinter through its static accessors.
 * LabelDrawer.onPageReady sends SIZE and stores pitch, which onPageBitmapReady then uses to space
 * the repeated columns, so the page call should come before the bitmap call. queryStatus sends a
 * command and parses four characters of the reply as hex, and PrintMethodQuery turns that number
 * into a PrintMethod.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import com.ralvedex.sdk.barcode.enumeration.PaperMode;
import com.ralvedex.sdk.barcode.enumeration.PrintMethod;
import com.ralvedex.sdk.barcode.enumeration.PrinterDirection;
import com.ralvedex.sdk.exception.BarFunctionNoSupportException;
import com.ralvedex.sdk.unit.PrnUnit;

import java.io.IOException;
import java.util.Arrays;

/**
 * Sends text commands through connection. columns and columnGap describe labels repeated across
 * the paper width, and pitch holds the single-label width that onPageBitmapReady steps by.
 */
public class BplPrinter {
    public DataWriter  connection = null;

    /**
     * Stays 0 until onPageReady stores a width, so bitmap columns drawn before that are spaced by
     * columnGap alone.
     */
    public int 	pitch;
    public int		columns = 1;
    public int		columnGap = 0;

    public BplPrinter(DataWriter p) {
        PrnUnit unit = PrnUnit.Dot;
        connection = p;
    }

    public static BplPrinter create(DataWriter p) {
        return new BplPrinter(p);
    }

    public static DataWriter getConnection(BplPrinter p) {
        return p.connection;
    }

    public static int getColumns(BplPrinter p) {
        return p.columns;
    }

    public static int getColumnGap(BplPrinter p) {
        return p.columnGap;
    }

    public static void setPitch(BplPrinter p, int pitch) {
        p.pitch = pitch;
    }

    public static int getPitch(BplPrinter p) {
        return p.pitch;
    }

    @Override
    public String toString() {
        return new String("BPLT");
    }

    //打印状态查询，返回值按十六进制解析
    public int queryStatus(String send) {

        byte[] data = new byte[1024];
        int len;

        // Sends the command and then a CRLF. The return value of writeBytesWithTag is taken as the
        // number of reply bytes in data.
        connection.writeText(send);
        connection.writeText("\r\n");	// Ensure command completed

        // Query printer status
        if ((len = connection.writeBytesWithTag(data, "\r\n")) > 0) {
            byte[] code = new byte[4];
            // Takes the four bytes that come before the last two, or the first four when the reply
            // is six bytes or shorter. A 10-byte reply gives bytes 4 to 7, which are then read as
            // hex, so "00A1" becomes 161.
            if (len > 6) {
                System.arraycopy(data, len - 6, code, 0, 4);
            } else {
                System.arraycopy(data, 0, code, 0, 4);
            }

            return Integer.valueOf(new String(code), 16);
        } else {
            // A reply length of zero or less raises IllegalArgumentException instead of returning
            // a status.
            throw new IllegalArgumentException();
        }
    }
    public class DefaultPrinterImpl implements PrinterMarker {

    }

    public class DefaultQueryImpl implements SdkMarker {

    }

    /**
     * Inner class, so it is created from a BplPrinter instance and reads that printer's columns,
     * gap and pitch.
     */
    public class LabelDrawer implements PageCallback {

        @Override
        public void onPageReady(int width, int height) {
            // Total width of all columns including the gaps between them
            int width2 = (getColumns(BplPrinter.this) - 1) * getColumnGap(BplPrinter.this)
                    + getColumns(BplPrinter.this) * width;

            getConnection(BplPrinter.this).writeText(String.format(
                    "SIZE %d dot,%d dot\r\n", width2, height));
            // onPageBitmapReady moves x by gap plus this pitch for each further column, so call this
            // before printing more than one column. For example, 3 columns, gap 16 and width 200
            // give SIZE 632.
            setPitch(BplPrinter.this, width);
        }


        @Override
        public void onPageBitmapReady(int x, int y, Bitmap bitmap) {
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Row length in bytes, padded to 32 bits
                int bytesPerRow = (width + 31) / 32 * 32 / 8;
                // For width 100, bytesPerRow is 131/32*32/8 = 16, so each row holds 128 bits and
                // columns 100 to 127 are padding.
                byte[] data = new byte[height * bytesPerRow];
                Arrays.fill(data, (byte) 0);

                BitmapConverter converter = new BitmapConverter();

                if (converter.bitmapToBits(bitmap, data) < 0) {
                    throw new IllegalArgumentException();
                }

                // Fill the padding bits beyond the bitmap width
                byte[] shade = new byte[] {
                        0x7F, (byte)0xBF,	// 0111 1111  1011 1111
                        (byte)0xDF, (byte)0xEF,	// 1101 1111  1110 1111
                        (byte)0xF7, (byte)0xFB,	// 1111 0111  1111 1011
                        (byte)0xFD, (byte)0xFE	// 1111 1101  1111 1110
                };

                // With width 100, j runs from 100 to 127 in every row and ORs shade[j & 7] into
                // bytes 12 to 15 of that row.
                for (int i = 0; i < height; i++) {
                    for (int j = width; j < bytesPerRow * 8; j++) {
                        data[i * bytesPerRow + (j / 8)] |= shade[j & 7];
                    }
                }

                // Flip the rows vertically
                for (int i = 0; i < height / 2; i++) {
                    // Swaps row i with row height-1-i. With height 5, rows 0 and 4 swap, rows 1
                    // and 3 swap, and row 2 stays where it is.
                    byte[] row = new byte[bytesPerRow];
                    int bottom = (height - i - 1) * bytesPerRow;
                    int top = i * bytesPerRow;
                    System.arraycopy(data, bottom, row, 0, bytesPerRow);
                    System.arraycopy(data, top, data, bottom, bytesPerRow);
                    System.arraycopy(row, 0, data, top, bytesPerRow);
                }

                // Print the bitmap once per column
                for (int col = 0; col < getColumns(BplPrinter.this); col++) {
                    // With x 0, gap 16 and pitch 200, three columns are sent at x 0, 216 and 432,
                    // all at the same y.
                    if (col > 0) {
                        x += getColumnGap(BplPrinter.this) + getPitch(BplPrinter.this);
                    }
                    // The third field is the row width in bytes, not dots. The flipped rows follow
                    // the header directly, and the same data is sent again for each column.
                    getConnection(BplPrinter.this).writeText(String.format(
                            "BITMAP %d,%d,%d,%d,%d,", x, y, bytesPerRow, height, 1));
                    try {
                        getConnection(BplPrinter.this).writeBytes(data);
                    } catch (Exception e) {
                        data = null;
                        e.printStackTrace();
                        throw e;
                    }
                }
            } else {
                throw new IllegalArgumentException();
            }
        }
    }


    public class SettingsWriter implements PrinterSettings {

        @Override
        public void setPrintDensity( int density) {
            byte[] densityValue = new byte[] { 0, 1, 2, 3, 4, 5, 6, 8, 12, 14, 15, 16, 18, 20, 26, 30 };

            // Level used when the density matches no range
            int level = 6;
            // A density above 30 sends 30 itself rather than a table index, and a negative one
            // keeps the default of 6.
            if (density > 30) {
                level = 30;
            }

            // Calculate closest density
            for (int i = 0; i < densityValue.length - 1; i++) {
                // Uses the first neighbouring pair that brackets density and picks the index of
                // the nearer entry, with ties going to the lower index. 10 is equally far from 8
                // and 12, so DENSITY 7 is sent; 25 is nearer 26 than 20, so DENSITY 14 is sent.
                if (density >= densityValue[i] && density <= densityValue[i + 1]) {
                    level = ((density - densityValue[i] <= densityValue[i + 1] - density)? i: (i + 1));
                    break;
                }
            }

            // Send command to printer
            getConnection(BplPrinter.this).writeText(String.format("DENSITY %d\r\n", level));
        }


        @Override
        public void setDirection( PrinterDirection direction) {
            String command;

            // Any direction other than Normal, null included, sends DIRECTION 1,0.
            if (direction == PrinterDirection.Normal) {
                command = String.format("DIRECTION 0,0\r\n");
            } else {
                command = String.format("DIRECTION 1,0\r\n");
            }

            getConnection(BplPrinter.this).writeText(command);
        }


        @Override
        public void setPaperMode( PaperMode mode) {
            String command;

            // Any mode other than WebSensing or Continue, null included, selects BLINE.
            if (mode == PaperMode.WebSensing) {
                command = String.format("GAP 2 mm,0\r\n");
            } else if (mode == PaperMode.Continue) {
                command = String.format("GAP 0,0\r\n");
            } else {
                command = String.format("BLINE 2 mm,0\r\n");
            }

            getConnection(BplPrinter.this).writeText(command);
        }
    }
    public class PrintControl implements PrintProgressListener {
        @Override
        public void onProgress( int start,  int end) {
            // Both values must be non-negative. An end of 0 picks the one-argument form, so (2, 0)
            // sends PRINT 2 and (2, 3) sends PRINT 2,3.
            if (start < 0) {
                throw new IllegalArgumentException();
            }

            if (end < 0) {
                throw new IllegalArgumentException();
            }

            if (end == 0) {
                getConnection(BplPrinter.this).writeText(String.format("PRINT %d\r\n", start));
            } else {
                getConnection(BplPrinter.this).writeText(String.format("PRINT %d,%d\r\n", start, end));
            }
        }

        @Override
        public void onFinish() {
            // Always throws IOException, even though the method declares no checked exception.
            throw sneakyThrow(new IOException("Not Supported"));
        }

        // Throws a checked exception without declaring it
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
            // T is inferred as RuntimeException at the call sites, so the cast is unchecked and ex
            // is thrown unchanged. The RuntimeException return type only lets callers write throw,
            // because the method never returns.
            throw (T) ex;
        }

        @Override
        public void onStart() {
            throw sneakyThrow(new BarFunctionNoSupportException("No Support"));
        }



    }


    public class PrintMethodQuery implements PrintMethodProvider {

        @Override
        public PrintMethod getPrintMethod() {
            // The parsed status number is used directly as an ordinal into PrintMethod.values().
            int result = queryStatus(new String("~~WN00@eep,r,0D,0,1~"));

            return PrintMethod.values()[result];
        }
    }
}
