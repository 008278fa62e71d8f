/*
 * Builds BPL text commands and writes them through a PrintDataSink. The inner classes turn
 * setting, print, print-method and page callbacks into command strings. They all share the outer
 * connection and the scale, spacing and lastLabelOffset fields. onPageReady must run before
 * onPageBitmapReady, because it stores the page width that is used to place repeated copies side
 * by side. readStatus is a write-then-read round trip that returns a hexadecimal status value from
 * the reply.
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
 * BPL 定义
 */
public class BplCommandBuilder2 {

    //连接通道
    public PrintDataSink connection = null;

    //创建
    public static BplCommandBuilder2 create(PrintDataSink connection) {
        return new BplCommandBuilder2(connection);
    }

    //构造函数
    public BplCommandBuilder2(PrintDataSink connection) {
        //绘图单位 点
        PrnUnit unit = PrnUnit.Dot;
        this.scale = 1;
        this.spacing = 0;
        this.connection = connection;
    }

    /**
     * Number of copies of each bitmap laid side by side; the SIZE width grows by scale page widths
     * plus scale-1 gaps.
     */
    public int scale;
    /**
     * Gap in dots between copies laid side by side, added both to the SIZE width and to each
     * copy's x step.
     */
    public int spacing;
    /**
     * Page width from the latest onPageReady, used as the horizontal step between bitmap copies.
     */
    public int lastLabelOffset;

    //内部类 设置

    public class SettingCommands implements PrinterSettingsSink {

        @Override
        public void setDensity(int value) {
            // The requested value is mapped to the index of the nearer of two neighbouring
            // TempArray entries, and a tie goes to the lower index. Example: 10 lies between 8
            // (index 7) and 12 (index 8); 10-8=2 is not greater than 12-10=2, so DENSITY 7 is
            // sent.
            int[] TempArray = new int[]{0, 1, 2, 3, 4, 5, 6, 8, 12, 14, 15, 16, 18, 20, 26, 30};
            int output = 6; //default = 6

            // Values above 30 fall between no pair of entries, so 30 itself is sent. Negative
            // values also match no pair and keep the default 6. Exactly 30 matches the last pair
            // and sends 15.
            if (value > 30) {
                output = 30;
            }
            //取最接近的档位下标
            for (int i = 0; i < TempArray.length - 1; i++) {
                if ((value < TempArray[i]) || (value > TempArray[i + 1])) {
                    continue;
                } else {
                    if ((value - TempArray[i]) <= (TempArray[i + 1] - value)) {
                        output = i;
                    } else {
                        output = i + 1;
                    }
                    break;
                }
            }
            //set
            connection.writeString(String.format("DENSITY %d\r\n", output));
        }

        @Override
        public void setPaperMode(PaperMode mode) {
            String output = null;
            // WebSensing selects a 2 mm gap and Continue a zero gap. Any other mode, including
            // null, selects a 2 mm black line.
            if (mode == PaperMode.WebSensing) {
                output = String.format("GAP 2 mm,0\r\n");
            } else if (mode == PaperMode.Continue) {
                output = String.format("GAP 0,0\r\n");
            } else {
                output = String.format("BLINE 2 mm,0\r\n");
            }

            connection.writeString(output);


        }

        @Override
        public void setDirection(PrinterDirection printerDirection) {
            String output;
            // Any value other than Normal, including null, sends direction 1.
            if (printerDirection == PrinterDirection.Normal) {
                output = String.format("DIRECTION 0,0\r\n");
            } else {
                output = String.format("DIRECTION 1,0\r\n");
            }
            connection.writeString(output);
        }

    }

    //内部类 打印
    public class PrintCommands implements PrintProgressListener {
        @Override
        public void onProgress(int num, int copies) {

            // Negative counts throw. A copies value of 0 sends the one-argument PRINT form; a
            // positive value sends both numbers. Example: (3, 2) sends "PRINT 3,2".
            if (num < 0) {
                throw new IllegalArgumentException();
            }

            if (copies < 0) {
                throw new IllegalArgumentException();
            } else if (copies == 0) {
                connection.writeString(String.format("PRINT %d\r\n", num));
            } else {
                connection.writeString(String.format("PRINT %d,%d\r\n", num, copies));
            }
        }

        @Override
        public void onStart() {
            // sneakyThrow raises the checked exception without a throws clause and never returns;
            // the throw keyword is only there so the compiler accepts the method body.
            throw BplCommandBuilder2.<RuntimeException>sneakyThrow(new BarFunctionNoSupportException("No Support"));
        }

        @Override
        public void onFinish() {
            // Same pattern as onStart, but with a checked IOException.
            throw BplCommandBuilder2.<RuntimeException>sneakyThrow(new IOException("Not Supported"));
        }
    }

    public class PrintMethodCommands implements PrintMethodProvider {
        @Override
        public PrintMethod getPrintMethod() {

            // The status value read from the printer is used directly as an ordinal of
            // PrintMethod, so a value outside the enum's range raises
            // ArrayIndexOutOfBoundsException.
            int output = readStatus(new String("~~WN00@eep,r,0D,0,1~"));
            return PrintMethod.values()[output];
        }
    }

    public class LabelSizeCommands implements PageCallback {
        @Override
        public void onPageReady(int pageWidth, int pageHeight) {
            // Only the width is scaled. Example: scale 2, spacing 16 and pageWidth 384 give a
            // width of 2*384 + 1*16 = 784 dots.
            connection.writeString(
                    String.format("SIZE %d dot,%d dot\r\n",
                            (scale * pageWidth) + ((scale - 1) * spacing),
                            pageHeight
                    ));
            lastLabelOffset = pageWidth;
        }


        @Override
        public void onPageBitmapReady(int leftPos, int topPos, Bitmap bitmap) {
            if (bitmap == null) {
                throw new IllegalArgumentException();
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Each row is padded up to a whole number of 32-bit words. Example: width 100 gives
            // (131/32)*32/8 = 16 bytes per line.
            int bytesPerLine = (width + 31) / 32 * 32 / 8;
            byte[] bitmapPixels = new byte[bytesPerLine * height];
            Arrays.fill(bitmapPixels, (byte) 0);
            BitmapRasterEncoder mRasterEncoder = new BitmapRasterEncoder();
            // A negative return from packBitmapBits is treated as failure, and nothing has been
            // written to the connection at that point.
            if (mRasterEncoder.packBitmapBits(bitmap, bitmapPixels) < 0) {
                throw new IllegalArgumentException();
            }

            //填充每行末尾超出图片宽度的位
            byte[] bits = new byte[]{127, -65, -33, -17, -9, -5, -3, -2};
            // Only padding columns, from width up to bytesPerLine*8, are ORed with their own bit
            // (the complement of the entry), so they stay white.
            for (int hNum = 0; hNum < height; hNum++) {
                for (int wNum = width; wNum < bytesPerLine * 8; wNum++) {
                    int offset = hNum * bytesPerLine + (wNum >> 3);
                    int bit = bits[wNum & 0x7];
                    byte newByte = (byte) (bitmapPixels[offset] | ~bit);

                    bitmapPixels[offset] = newByte;
                }
            }
            //进行翻转
            for (int hNum = 0; hNum < (height / 2); hNum++) {//数组反转
                byte[] temp = new byte[bytesPerLine];  //交换行数
                System.arraycopy(bitmapPixels, bytesPerLine * (height - hNum - 1), temp, 0, bytesPerLine);
                System.arraycopy(bitmapPixels, hNum * bytesPerLine, bitmapPixels, bytesPerLine * (height - hNum - 1), bytesPerLine);
                System.arraycopy(temp, 0, bitmapPixels, hNum * bytesPerLine, bytesPerLine);
            }

            int startX = leftPos;

            // The same bitmap is sent scale times, and startX advances by spacing plus the last
            // page width after the first copy. Example: leftPos 0, width 384, spacing 16 give x
            // positions 0 and 400.
            for (int i = 0; i < scale; ++i) {
                if (i > 0) {
                    startX += spacing + lastLabelOffset;
                }

                // The header ends with a comma, and the raw row bytes follow it immediately with
                // no separator.
                connection.writeString(String.format("BITMAP %d,%d,%d,%d,%d,", startX, topPos, bytesPerLine, height, 1));
                try {
                    connection.writeBytes(bitmapPixels);
                } catch (Exception ex) {
                    // Clears the buffer reference and rethrows the same exception, which ends the
                    // loop over the remaining copies.
                    bitmapPixels = null;
                    ex.printStackTrace();
                    throw ex;
                }
            }
        }

    }

    //内部类
    public class SpecialCommandSet implements PrinterMarker {

    }

    //内部类 扩展
    public class ExtensionCommandSet implements PrinterTaskMarker {

    }

    @Override
    public String toString() {
        return new String("BPLT"); //缺省值
    }

    /**
     * Sends the command followed by CRLF, then reads a reply of up to 1024 bytes through
     * writeWithHeader, with CRLF as the delimiter.
     */
    public int readStatus(String command) {
        connection.writeString(command);
        connection.writeString("\r\n");

        byte[] response = new byte[1024];
        int len = connection.writeWithHeader(response, "\r\n");

        if (len > 0) {
            //取应答中的四位十六进制状态值
            byte[] destinationArray = new byte[4];
            // For replies longer than 6 bytes, the four digits start 6 bytes before the end.
            // Example: len 10 copies bytes 4 to 7 and skips the final two. Shorter replies use the
            // first four bytes.
            if (len > 6) {
                System.arraycopy(response, len - 6, destinationArray, 0, 4);
            } else {
                System.arraycopy(response, 0, destinationArray, 0, 4);
            }
            return Integer.valueOf(new String(destinationArray), 16);
        } else {
            // A reply length of zero or less throws instead of returning a status.
            throw new IllegalArgumentException();
        }
    }

    //不声明受检异常直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased at runtime, so a checked throwable escapes unchanged; callers
        // pick RuntimeException as T so the call site compiles.
        throw (T) throwable;
    }
}
