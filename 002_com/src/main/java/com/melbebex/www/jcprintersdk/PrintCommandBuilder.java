/*
 * Writes label printer commands to a PrintDataSink: text commands framed by the STX, SOH, CR and
 * LF characters held here, plus a raw raster for bitmaps. The inner classes implement printer
 * callback interfaces against the enclosing instance's output, so one builder's settings, quantity
 * and page commands all go to the same sink. onPageReady must run before onPageBitmapReady,
 * because it stores the label width in currentOffset, which spaces the repeated image across
 * columnCount columns. Unsupported features throw.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import com.ralvedex.sdk.barcode.enumeration.PaperMode;
import com.ralvedex.sdk.barcode.enumeration.PrintMethod;
import com.ralvedex.sdk.barcode.enumeration.PrintMode;
import com.ralvedex.sdk.barcode.enumeration.PrinterDirection;
import com.ralvedex.sdk.exception.BarFunctionNoSupportException;
import com.ralvedex.sdk.unit.PrnUnit;

import java.io.IOException;
import java.util.Arrays;

public class PrintCommandBuilder {
    public static char stxChar = 2;
    public static char crChar = '\r';
    public static char lfChar = '\n';
    public static char sohChar = 1;
    public PrintDataSink output = null;
    /**
     * columnCount and columnSpacing set how many copies of each bitmap are placed side by side and
     * the gap between them; the defaults send one copy.
     */
    public int columnCount = 1;
    public int columnSpacing = 0;
    public int currentOffset = 0;

    public class NoOpPrintOption implements PrinterTaskMarker
    {
    }

    public class NoOpSpecialFeature implements PrinterMarker
    {
    }

    public class UnsupportedPrintMethodProvider implements PrintMethodProvider
    {
        @Override
        public PrintMethod getPrintMethod() throws BarFunctionNoSupportException
        {
            throw new BarFunctionNoSupportException("Not Supported");
        }
    }

    public class PrinterSettingsImpl implements PrinterSettingsSink {
        @Override
        public void setDensity(int density)
        {
            // Values above 30 are clamped, so 45 sends H30; lower values are zero-padded to two
            // digits, e.g. 5 gives H05.
            if (density > 30)
            {
                density = 30;
            }

            output.writeString(String.format("H%02d\r\n", density));
        }

        @Override
        public void setPaperMode(PaperMode mode)
        {
            int modeFlag = 0;

            if (mode == PaperMode.Continue)
            {
                modeFlag = 64;
            }

            // The first hex pair is always 40 and the second is 40 for Continue and 00 for any
            // other mode, so Continue sends STX, j24040, CR, LF.
            output.writeString(String.format("%cj2%02x%02x%c%c", stxChar, 64, modeFlag, crChar, lfChar));
        }

        @Override
        public void setDirection(PrinterDirection direction)
        {
            // Only Normal and Rotation180 map to u0 and u1; any other direction throws
            // IllegalArgumentException.
            if (direction == PrinterDirection.Normal)
            {
                output.writeString(String.format(stxChar + "u0\r\n"));
            }
            else if (direction == PrinterDirection.Rotation180)
            {
                output.writeString(String.format(stxChar + "u1\r\n"));
            }
            else
            {
                throw new IllegalArgumentException();
            }
        }
    }

    public class QuantityControlImpl implements PrintProgressListener
    {
        @Override
        public void onProgress(int quantity, int unused)
        {
            // The count is zero-padded to four digits and followed by E; e.g. 3 sends Q0003 and
            // then E. The second argument is ignored.
            if (quantity >= 0)
            {
                output.writeString(String.format("Q%04d\r\nE\r\n", quantity));
            }
            else
            {
                throw new IllegalArgumentException();
            }
        }

        @Override
        public void onStart()
        {
            // Both lifecycle callbacks always throw, passing the checked exception through
            // sneakyThrow although the signature does not declare it.
            throw sneakyThrow(new BarFunctionNoSupportException("Not Supported"));
        }

        @Override
        public void onFinish()
        {
            throw sneakyThrow(new IOException("Not Supported"));
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
        {
            // The cast to T is erased, so the original throwable propagates unchanged; the
            // RuntimeException return type only lets callers write throw sneakyThrow(...).
            throw (T) thrown;
        }
    }

    public class BitmapPrinterImpl implements PageCallback
    {
        @Override
        public void onPageReady(int labelWidth, int labelLength)
        {
            output.writeString(new String(new char[] {stxChar}) + "N\r\n");
            // The total spans all columns plus the gaps between them; e.g. 2 columns of 400 dots
            // with spacing 16 give 16 + 800 = 816, sent as Kw0816.
            int totalWidth = (columnCount - 1) * columnSpacing + columnCount * labelWidth;
            output.writeString(String.format(new String(new char[] {stxChar}) + "Kw%04d\r\n" + new String(new char[] {stxChar, 99}) + "%04d\r\n" + new String(new char[] {stxChar}) + "L\r\nA2\r\n", totalWidth, labelLength));
            // Stored for onPageBitmapReady, which steps x by this width plus columnSpacing.
            currentOffset = labelWidth;
        }

        @Override
        public void onPageBitmapReady(int x, int y, Bitmap bitmap)
        {
            try
            {
                if (bitmap == null)
                {
                    throw new IllegalArgumentException();
                }

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // bytes per row, padded to a multiple of 32 dots
                int rowBytes = (width + 31) / 32 * 32 / 8;
                int size = height * rowBytes;
                byte[] data = new byte[size];
                Arrays.fill(data, (byte)0);

                // packBitmapBits fills data from the bitmap, and a negative result is treated as a
                // failure.
                if ((new BitmapRasterEncoder()).packBitmapBits(bitmap, data) < 0)
                {
                    throw new IllegalArgumentException();
                }

                for (int i = 0; i < size; ++i)
                {
                    // Every byte is inverted, which also sets the padding bits; the next loop
                    // clears them again.
                    data[i] = (byte)(data[i] ^ 255);
                }

                byte[] bitMasks = new byte[] {-128, 64, 32, 16, 8, 4, 2, 1};

                // mask the padding dots beyond the bitmap width
                for (int row = 0; row < height; ++row)
                {
                    // Bits run most significant first; e.g. width 100 with 16 row bytes clears
                    // columns 100-127, and column 100 is mask 8 in byte 12.
                    for (int col = width; col < rowBytes * 8; ++col)
                    {
                        int index = row * rowBytes + col / 8;
                        data[index] = (byte)(data[index] & ~bitMasks[col & 7]);
                    }
                }

                // Swaps row r with row height-1-r over the first half, reversing the row order;
                // with an odd height the middle row stays in place.
                for (int row = 0; row < height / 2; ++row)
                {
                    byte[] temp = new byte[rowBytes];
                    int mirrorOffset = (height - row - 1) * rowBytes;
                    System.arraycopy(data, mirrorOffset, temp, 0, rowBytes);
                    int rowOffset = row * rowBytes;
                    System.arraycopy(data, rowOffset, data, mirrorOffset, rowBytes);
                    System.arraycopy(temp, 0, data, rowOffset, rowBytes);
                }

                Thread.sleep(50L);
                output.writeString(String.format("%s%s\r\n", sohChar, 68));

                for (int column = 0; column < columnCount; ++column)
                {
                    if (column > 0)
                    {
                        // The shift accumulates, so with x 10, spacing 16 and offset 400 the
                        // columns start at 10, 426 and 842.
                        x += columnSpacing + currentOffset;
                    }

                    output.writeString(String.format("1Y11001%04d%04d%s", y, x, crChar));
                    int rowDots = rowBytes * 8;
                    // Four-byte header, low byte first: dots per row, then the row count; e.g. 128
                    // dots and 300 rows give 128, 0, 44, 1.
                    output.writeBytes(new byte[]{(byte)(rowDots % 256), (byte)(rowDots / 256), (byte)(height % 256), (byte)(height / 256)});
                    output.writeBytes(data);
                    output.writeString("\r\n");
                }

                output.writeString(String.format("%s%s\r\n", stxChar, 72));
            }
            catch (Throwable thrown)
            {
                // Any failure, including an interrupted sleep, is rethrown unchanged.
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }

    public PrintCommandBuilder(PrintDataSink sink){
        PrnUnit unit = PrnUnit.Dot;
        PrintMode mode = PrintMode.TearOff;
        this.output = sink;
    }

    public static PrintCommandBuilder forOutput(PrintDataSink sink)
    {
        return new PrintCommandBuilder(sink);
    }

    public static PrintDataSink getOutput(PrintCommandBuilder builder)
    {
        return builder.output;
    }

    public static char getStxChar()
    {
        return stxChar;
    }

    public static char getCrChar()
    {
        return crChar;
    }

    public static char getLfChar()
    {
        return lfChar;
    }

    public static char getSohChar()
    {
        return sohChar;
    }

    public static int getColumnCount(PrintCommandBuilder builder)
    {
        return builder.columnCount;
    }

    public static int getColumnSpacing(PrintCommandBuilder builder)
    {
        return builder.columnSpacing;
    }

    public static void setCurrentOffset(PrintCommandBuilder builder, int offset)
    {
        builder.currentOffset = offset;
    }

    public static int getCurrentOffset(PrintCommandBuilder builder)
    {
        return builder.currentOffset;
    }

    @Override
    public String toString()
    {
        return new String("BPLA");
    }
}
