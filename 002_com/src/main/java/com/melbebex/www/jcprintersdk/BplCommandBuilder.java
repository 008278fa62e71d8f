/*
 * Turns label jobs into text commands written to a PrintDataSink. The inner classes implement the
 * SDK's callback interfaces and reach the builder's connection, copies, pitch and extraSpacing
 * through the static accessors at the bottom. A page is printed in order: onPageReady sends the
 * page size and stores the width in extraSpacing, then onPageBitmapReady encodes the bitmap as hex
 * rows and writes one EG block per copy, and FormPrintCommands.onProgress ends the form. Settings
 * write one command each, while queryStatus also reads a reply and parses a hex number from it.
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

//打印命令组
public class BplCommandBuilder {
    public PrintDataSink connection = null;
    /**
     * Number of side-by-side copies across the page; onPageReady widens PW by it and
     * onPageBitmapReady repeats the EG block that many times.
     */
    public int copies = 1;
    /**
     * Gap in dots between neighbouring copies, added both to the total page width and to each
     * later copy's x offset.
     */
    public int pitch = 0;
    /**
     * Set by onPageReady to the page width in dots and read by onPageBitmapReady as the extra x
     * step per copy; it stays 0 if the bitmap callback comes first.
     */
    public int extraSpacing;

    public BplCommandBuilder(PrintDataSink connection) {
        PrnUnit unit = PrnUnit.Dot;
        this.connection = connection;
    }

    public static BplCommandBuilder create(PrintDataSink connection) {
        return new BplCommandBuilder(connection);
    }

    @Override
    public String toString() {
        return new String("BPLC");
    }

    /**
     * Sends the command plus CRLF, reads up to 1024 reply bytes and parses four of them as a
     * hexadecimal int. An empty or failed read throws IllegalArgumentException, and non-hex text
     * makes Integer.valueOf throw NumberFormatException.
     */
    public int queryStatus(String command) {
        connection.writeString(command);
        connection.writeString("\r\n");

        byte[] resp = new byte[1024];
        int readLen = connection.writeWithHeader(resp, "\r\n");
        if (readLen > 0) {
            byte[] dataPacket = new byte[4];

            // A longer reply uses the four bytes just before its last two, e.g. readLen 10 parses
            // bytes 4 to 7; a reply of 6 bytes or fewer uses its first four.
            if (readLen > 6) {
                System.arraycopy(resp, readLen - 6, dataPacket, 0, 4);
            } else {
                System.arraycopy(resp, 0, dataPacket, 0, 4);
            }

            return Integer.valueOf(new String(dataPacket), 16);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public class ReservedCommandsAlt implements PrinterTaskMarker {
    }

    public class ReservedCommands implements PrinterMarker {
    }

    public class FormPrintCommands implements PrintProgressListener {
        /**
         * Each inner class keeps the enclosing builder as owner, so it must be created through a
         * builder instance and shares that builder's connection and counters.
         */
        public final BplCommandBuilder owner;

        public FormPrintCommands() {
            this.owner = BplCommandBuilder.this;
        }

        @Override
        public void onStart() {
            // Always fails; rethrow throws the exception object unchanged, whatever its type.
            throw rethrow(new BarFunctionNoSupportException("Not Supported"));
        }

        @Override
        public void onProgress(int current, int total) {
            // A total of 0 ends the form with PRINT90, any other total with plain PRINT; both send
            // FORM first.
            if (total == 0) {
                BplCommandBuilder.getConnection(this.owner).writeString(new String("FORM\r\n"));
                BplCommandBuilder.getConnection(this.owner).writeString(new String("PRINT90\r\n"));
            } else {
                BplCommandBuilder.getConnection(this.owner).writeString(new String("FORM\r\n"));
                BplCommandBuilder.getConnection(this.owner).writeString(new String("PRINT\r\n"));
            }
        }

        @Override
        public void onFinish() {
            // Always fails with an IOException, which escapes without a throws clause through
            // rethrow.
            throw rethrow(new IOException("Not Supported"));
        }

        // 抛出接口未声明的受检异常
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so the original Throwable is thrown unchanged;
            // callers write throw rethrow(...) only to satisfy the compiler, since this never
            // returns.
            throw (T) thrown;
        }
    }

    public class PrintMethodQuery implements PrintMethodProvider {
        public final BplCommandBuilder owner;

        public PrintMethodQuery() {
            this.owner = BplCommandBuilder.this;
        }

        @Override
        public PrintMethod getPrintMethod() {
            int methodValue = this.owner.queryStatus(new String("~~WN00@eep,r,0D,0,1~"));
            // The queried number indexes PrintMethod's constants directly, so a value outside
            // their range throws ArrayIndexOutOfBoundsException.
            return PrintMethod.values()[methodValue];
        }
    }

    public class PrinterSettingCommands implements PrinterSettingsSink {
        public final BplCommandBuilder owner;

        public PrinterSettingCommands() {
            this.owner = BplCommandBuilder.this;
        }

        @Override
        public void setDensity(int level) {
            int densityValue;

            // Maps level to a TONE value: 30 and above give 200, 0 and below give -99, and others
            // give level*10-100, e.g. level 12 gives 20 and level 1 gives -90.
            if (level >= 30) {
                densityValue = 200;
            } else if (level <= 0) {
                densityValue = -99;
            } else {
                densityValue = level * 10 - 100;
            }

            BplCommandBuilder.getConnection(this.owner).writeString(String.format("! U1 TONE %d\r\n", densityValue));
        }

        @Override
        public void setPaperMode(PaperMode mode) {
            String command;

            // WebSensing and Continue each have their own command; every other PaperMode,
            // including null, falls to the last one.
            if (mode == PaperMode.WebSensing) {
                command = new String("! U1 MN W 0\r\n");
            } else if (mode == PaperMode.Continue) {
                command = new String("! U1 MN N 0\r\n");
            } else {
                command = new String("! U1 MN M 0\r\n");
            }

            BplCommandBuilder.getConnection(this.owner).writeString(command);
        }

        @Override
        public void setDirection(PrinterDirection orientation) {
            String command;

            // Only Normal sends the N setting; any other direction, or null, sends I.
            if (orientation == PrinterDirection.Normal) {
                command = new String("! U1 PRINT-ORIENT N\r\n");
            } else {
                command = new String("! U1 PRINT-ORIENT I\r\n");
            }

            BplCommandBuilder.getConnection(this.owner).writeString(command);
        }
    }

    public class GraphicsCommands implements PageCallback {
        public final BplCommandBuilder owner;

        public GraphicsCommands() {
            this.owner = BplCommandBuilder.this;
        }

        public void sendLabelParams(int x, int y, int dpi, int width, int height) {
            BplCommandBuilder.getConnection(this.owner).writeString(String.format("! %d %d %d %d %d\r\n", x, y, dpi, width, height));
        }

        @Override
        public void onPageReady(int widthInDots, int heightInDots) {

            // The total width covers every copy plus the pitch gaps between them, e.g. copies 3,
            // pitch 16 and width 200 give 2*16 + 3*200 = 632 dots.
            int globalShift = ((BplCommandBuilder.getCopies(this.owner) - 1) *
                    BplCommandBuilder.getPitch(this.owner)) + (BplCommandBuilder.getCopies
                    (this.owner) * widthInDots);

            // Set BPL parameters
            this.sendLabelParams(0, 200, 200, heightInDots, 1);
            // PW carries the combined width computed above, and PH carries the single page height.
            BplCommandBuilder.getConnection(this.owner).writeString(String.format("IN-DOTS\r\n" +
                    "PW %d\r\n", globalShift));
            BplCommandBuilder.getConnection(this.owner).writeString(String.format("PH %d\r\n",
                    heightInDots));

            // Remembers the width of one copy so that onPageBitmapReady can step each later copy
            // past it.
            BplCommandBuilder.setExtraSpacing(this.owner, widthInDots);
        }

        @Override
        public void onPageBitmapReady(int dotCount, int heightInDots, Bitmap contentBitmap) {

            if (contentBitmap != null) {
                byte[] hexOutput;

                int bmpWidth = contentBitmap.getWidth();
                int bmpHeight = contentBitmap.getHeight();

                // Rows are padded to a multiple of 32 bits, then counted in bytes: a
                // 100-pixel-wide bitmap gives (131/32)*32/8 = 16 bytes per row.
                int bytesPerRow = (bmpWidth + 32 - 1) / 32 * 32 / 8;
                int rawSize = bmpHeight * bytesPerRow;

                byte[] packedBuffer = new byte[rawSize];
                Arrays.fill(packedBuffer, (byte) 0);

                byte[] hexBuffer = new byte[rawSize * 2];
                byte[] hexLookup = new byte[]{0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36,
                        0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46};

                BitmapRasterEncoder encoder = new BitmapRasterEncoder();
                // Fills packedBuffer with the bitmap's bits in rows of bytesPerRow bytes; a
                // negative result rejects the page with IllegalArgumentException.
                int packResult = encoder.packBitmapBits(contentBitmap, packedBuffer);

                if (packResult < 0) {
                    throw new IllegalArgumentException();
                }

                // 按位取反
                for (int idx = 0; idx < rawSize; idx++) {
                    packedBuffer[idx] ^= (byte) 0xFFFFFFFF;
                }

                // Mask values
                byte[] maskValues = new byte[]{(byte) 0x7F, (byte) 0xBF, (byte) 0xDF, (byte) 0xEF,
                        (byte) 0xF7, (byte) 0xFB, (byte) 0xFD, (byte) 0xFE};

                // 遮罩到 byte 对齐
                for (int row = 0; row < bmpHeight; ++row) {
                    // Only columns from bmpWidth up to the padded row end are visited, so real
                    // pixels stay untouched; with width 100 and 16-byte rows that is columns 100
                    // to 127 of each row.
                    for (int col = bmpWidth; col < bytesPerRow * 8; ++col) {
                        int byteOffset = row * bytesPerRow + col / 8;
                        packedBuffer[byteOffset] &= maskValues[col & 7];
                    }
                }

                // flip vertically
                for (int i = 0; i < bmpHeight / 2; ++i) {
                    // Swaps row i with row bmpHeight-1-i through a temporary copy; with an odd
                    // height the middle row stays in place.
                    byte[] tempRow = new byte[bytesPerRow];
                    System.arraycopy(packedBuffer, (bmpHeight - i - 1) * bytesPerRow, tempRow, 0,
                            bytesPerRow);
                    System.arraycopy(packedBuffer, i * bytesPerRow, packedBuffer, (bmpHeight - i -
                            1) * bytesPerRow, bytesPerRow);
                    System.arraycopy(tempRow, 0, packedBuffer, i * bytesPerRow, bytesPerRow);
                }

                // 生成十六进制字符串
                for (int k = 0; k < rawSize; ++k) {
                    // Each packed byte becomes two output bytes from hexLookup, high nibble first,
                    // so hexOutput is exactly twice rawSize long.
                    int highNibble = (packedBuffer[k] & 0xF0) >> 4;
                    int lowNibble = packedBuffer[k] & 0x0F;
                    hexBuffer[k * 2] = hexLookup[(byte) highNibble];
                    hexBuffer[k * 2 + 1] = hexLookup[(byte) lowNibble];
                }
                hexOutput = hexBuffer;

                // Write data
                for (int j = 0; j < BplCommandBuilder.getCopies(this.owner); ++j) {
                    // Each later copy moves right by pitch plus the width stored by onPageReady,
                    // e.g. start 0, pitch 16 and width 200 give offsets 0, 216 and 432, ending at
                    // onPageReady's 632-dot PW.
                    if (j > 0) dotCount += BplCommandBuilder.getPitch(this.owner) +
                            BplCommandBuilder.getExtraSpacing(this.owner);

                    // Every copy resends the same row count, height and hex data, and only the x
                    // offset differs.
                    BplCommandBuilder.getConnection(this.owner).writeString(String.format("EG %d" +
                            " %d %d %d ", bytesPerRow, bmpHeight, dotCount, heightInDots));
                    BplCommandBuilder.getConnection(this.owner).writeBytes(hexOutput);
                    BplCommandBuilder.getConnection(this.owner).writeString(new String("\r\n"));

                    String.format("Data Length is %d", hexOutput.length);
                }
            } else {
                // A null bitmap throws IllegalArgumentException before anything is written.
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * The inner callback classes read and write the builder's fields through these static
     * accessors, using their owner reference.
     */
    public static PrintDataSink getConnection(BplCommandBuilder bpl) {
        return bpl.connection;
    }

    public static int getCopies(BplCommandBuilder bpl) {
        return bpl.copies;
    }

    public static int getPitch(BplCommandBuilder bpl) {
        return bpl.pitch;
    }

    public static void setExtraSpacing(BplCommandBuilder bpl, int value) {
        bpl.extraSpacing = value;
    }

    public static int getExtraSpacing(BplCommandBuilder bpl) {
        return bpl.extraSpacing;
    }
}
