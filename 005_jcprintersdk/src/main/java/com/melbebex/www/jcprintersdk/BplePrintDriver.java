/*
 * Drives a printer through one DataWriter, and the non-static inner classes each implement one SDK
 * interface and write through the enclosing driver's connection, so they can only be created from
 * a driver instance. A page takes two calls in order: onPageReady sends the total width and stores
 * the step between copies, then onPageBitmapReady packs the bitmap into padded rows and sends them
 * once per copy. PrintMethodQuery is the one inner class that reads a reply, through
 * queryStatusCode, which writes a command and then parses a hexadecimal number from what comes
 * back. The settings and position classes only write command lines.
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
 * Writes BPLE text commands through a DataWriter. copies, spacing and lastPosition control how
 * onPageBitmapReady repeats one image across the label.
 */
public class BplePrintDriver {
    /**
     * Set by the constructor and shared by every inner class; all commands, and the status reply,
     * go through this one object.
     */
    public DataWriter connection = null;
    /**
     * @label 打印数
     */

    public int copies = 1;

    /**
     * Gap added between neighbouring copies, used both in the q width from onPageReady and in the
     * left step of onPageBitmapReady; 0 places copies edge to edge.
     */
    public int spacing = 0;

    /**
     * Written by onPageReady and setLastPosition; while it and spacing are both 0, every copy
     * after the first is drawn at the same left.
     */
    public int lastPosition =0;

    /**
     * conn is stored without a check, so a null conn only shows up as a NullPointerException at
     * the first write.
     */
    public BplePrintDriver(DataWriter conn)
    {
        super();
        PrnUnit unit = PrnUnit.Dot;
        connection = conn;
    }


    public static BplePrintDriver create(DataWriter conn)
    {
        return new BplePrintDriver(conn);
    }

    /**
     * These static accessors take the driver as an argument instead of acting on this; a null obj
     * throws NullPointerException.
     */
    public static DataWriter getConnection(BplePrintDriver obj) {
        return obj.connection;
    }

    public static int getLastPosition(BplePrintDriver obj) {
        return obj.lastPosition;
    }

    public static void setLastPosition(BplePrintDriver obj,int lastPosition) {
        obj.lastPosition=lastPosition;
    }


    public static int getSpacing(BplePrintDriver obj) {
        return obj.spacing;
    }


    public static int getCopies(BplePrintDriver obj) {
        return obj.copies;
    }

    @Override
    public String toString() {
        return new String("BPLE");
    }



    /**
     * Sends a command and parses the hexadecimal status code from the reply.
     */
    public int queryStatusCode(String command) {
        // The command and its CRLF terminator go out as two separate writes before the reply is
        // read.
        connection.writeText(command);
        connection.writeText("\r\n");

        byte[] arrayOfByte1 = new byte[1024];
        // The returned count is taken as the number of reply bytes in arrayOfByte1; zero or less
        // ends in IllegalArgumentException.
        int i = connection.writeBytesWithTag(arrayOfByte1, "\r\n");
        if (i > 0) {
            byte[] arrayOfByte2 = new byte[4];
            // A reply longer than six bytes yields the four bytes that end two bytes before
            // position i, so with i = 10 bytes 4 to 7 are copied; a shorter reply uses the first
            // four bytes of the buffer.
            if (i > 6) {
                System.arraycopy(arrayOfByte1, i - 6, arrayOfByte2, 0, 4);
            } else {
                System.arraycopy(arrayOfByte1, 0, arrayOfByte2, 0, 4);
            }

            // The four bytes are read as hexadecimal text, so "001A" gives 26; any non-hex
            // character makes Integer.valueOf throw NumberFormatException.
            return Integer.valueOf(new String(arrayOfByte2), 16).intValue();
        } else {
            throw new IllegalArgumentException();
        }
    }

    public class PrintMethodQuery implements PrintMethodProvider {
        public PrintMethodQuery() {
            super();
        }

        @Override
        public  PrintMethod getPrintMethod() {
            int returnValue = queryStatusCode("~~WN00@eep,r,0D,0,1~");
            // The parsed code is used directly as an ordinal of PrintMethod, so 0 gives the first
            // constant and a code past the last constant throws ArrayIndexOutOfBoundsException.
            return PrintMethod.values()[returnValue];
        }
    }

    public class PositionController implements PrintControl {

        public PositionController() {
            super();
        }

        /**
         * Both values must be zero or more; a negative one is rejected before anything is written,
         * and otherwise both go out in one P line, left first.
         */
        @Override
        public void setQuantity(int left, int top){
            if(left<0)
                throw new IllegalArgumentException();
            if(top<0)
                throw new IllegalArgumentException();
            connection.writeText(String.format("P%d,%d\r\n", left, top));
        }

        @Override
        public void cancelAll()
        {
            // the checked IOException is thrown without being declared
            throw rethrow(new IOException("Not Supported"));
        }

        @Override
        public void setPrintPcs() {
            connection.writeText(new String("~wn25@printpcs,s,a\r\n"));
        }

        /**
         * The unchecked cast lets the caller infer T as an unchecked type, so the IOException
         * escapes without a throws clause; the RuntimeException return type only lets callers
         * write throw rethrow(...), as the method never returns.
         */
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }


    public class BitmapDrawer implements PageCallback {


        public BitmapDrawer() {
            super();
        }



        @Override
        public  void onPageBitmapReady(int left, int top, Bitmap bitmap)
        {
            // A null bitmap is rejected before any command is sent.
            if(bitmap==null)
                throw new IllegalArgumentException();

            int width=0, height=0, alignWidth, alignLineBytes;

            width = bitmap.getWidth();
            height = bitmap.getHeight();

            // Rows are rounded up to whole 32-bit groups at one bit per pixel: width 100 becomes
            // 128 bits, so alignLineBytes is 16 and a 50-row image needs 800 bytes.
            alignWidth = ((width +31)/32)*32;
            alignLineBytes = alignWidth/8;

            byte bitsBuffer[];
            bitsBuffer=new byte[height*alignLineBytes];
            Arrays.fill(bitsBuffer, (byte)(0));

            BitmapConverter btc = new BitmapConverter();
            int result=btc.bitmapToBits(bitmap, bitsBuffer);
            // A negative result from the converter stops the page before any GW command is
            // written.
            if(result < 0 )
                throw new IllegalArgumentException();
            // Indexed below by j & 7, the column's position within its byte.
            byte bytes[]=new byte[8];
            bytes[0] = (byte)(0b0111_1111);
            bytes[1] = (byte)(0b1011_1111);
            bytes[2] = (byte)(0b1101_1111);
            bytes[3] = (byte)(0b1110_1111);
            bytes[4] = (byte)(0b1111_0111);
            bytes[5] = (byte)(0b1111_1011);
            bytes[6] = (byte)(0b1111_1101);
            bytes[7] = (byte)(0b1111_1110);

            // set the padding bits after the image width in every row
            int offset=0;
            for(int i=0,j=0; i<height; i++) {
                for (j = width; j < alignLineBytes * 8; j++) {
                    // Column j of row i lives in byte i * alignLineBytes + j / 8; for row 2,
                    // column 100 and 16 bytes per row that is byte 44.
                    offset = (i * alignLineBytes) + j / 8;
                    bitsBuffer[offset] |= bytes[(j & 0x7)];
                }
            }
            // swap rows to flip the image vertically
            byte [] lineBuffer = new byte[alignLineBytes];
            // Only the first height/2 rows are swapped with their mirror rows; with an odd height
            // the middle row stays where it is.
            for(int i = 0; i < height/2; i++)
            {
                System.arraycopy(bitsBuffer, (height - i-1)*alignLineBytes, lineBuffer, 0,  alignLineBytes);
                System.arraycopy(bitsBuffer, i*alignLineBytes, bitsBuffer, (height - i-1)*alignLineBytes, alignLineBytes);
                System.arraycopy(lineBuffer, 0, bitsBuffer, i*alignLineBytes,  alignLineBytes);
            }
            // The first copy is drawn at left, and each later one moves right by lastPosition plus
            // spacing, so onPageReady must run first. With left 0, pos 200 and spacing 10, the
            // copies land at 0, 210 and 420.
            for(int i=0;i<copies;i++) {
                if(i>0)
                    left=left+lastPosition+spacing;
                // Each copy gets its own GW header with the shifted left, the same top, the padded
                // byte count per row and the row count, followed by the same buffer and a CRLF.
                connection.writeText(String.format("GW%d,%d,%d,%d,", left, top, alignLineBytes, height));
                // A write failure is printed and passed on to the caller; nothing more is sent.
                try {
                    connection.writeBytes(bitsBuffer);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                connection.writeText(new String("\r\n"));
            }
        }

        @Override
        public void onPageReady(int pos, int unit) {
            // total width of all copies placed side by side
            int totalWidth = (copies - 1) * spacing + copies * pos;
            // For example, three copies of 200 dots with spacing 10 give q620. pos is kept as the
            // step onPageBitmapReady uses between copies.
            connection.writeText(String.format("q%d\r\n", totalWidth));
            lastPosition = pos;
        }

    }

    public class EditController implements PrinterMarker {}

    public class FormatController implements SdkMarker {}

    public class SettingsController implements PrinterSettings {
        public SettingsController() {
            super();
        }

        @Override
        public void setPrintDensity(int density)
        {
            // the closest entry of the table gives the density level
            int densityTable[]={0,1,2,3,4,5,6,8,12,14,15,16,18,20,26,30};
            // Values above 30 are clamped to the top entry, so 45 gives level 15.
            if (density>30)
                density=30;
            // A negative density matches no pair and is sent unchanged as its own level.
            int densityLevel=density;
            // Each pass tests one neighbouring pair of the 16 entries, and a tie goes to the lower
            // index: 10, midway between 8 and 12, gives level 7, 13 gives 8 and 30 gives 15.
            for (int i=0;i<15;i++){
                if (density>=densityTable[i] && density<=densityTable[i+1]){
                    if (density-densityTable[i]<=densityTable[i+1]-density)
                        densityLevel=i;
                    else
                        densityLevel=i+1;
                    break;
                }
            }
            // The D line carries the table index, not the requested density.
            connection.writeText(String.format("D%d\r\n", densityLevel));
        }

        @Override
        public void setPaperMode(PaperMode paperMode){
            String command = null;
            // Any mode other than WebSensing or Continue, null included, falls to the last
            // command.
            if(paperMode == PaperMode.WebSensing)
            {
                command=String.format("Q1,16\r\n");
            }
            else if(paperMode == PaperMode.Continue)
            {
                command=String.format("Q1,0\r\n");
            }
            else
            {
                command=String.format("Q1,B16\r\n");
            }

            connection.writeText(command);
        }

        @Override
        public void setDirection(PrinterDirection printDirection){
            String command=null;
            // Only Normal selects ZT; every other value, null included, sends ZB.
            if(printDirection == PrinterDirection.Normal)
            {
                command=String.format("ZT\r\n");
            }
            else
            {
                command=String.format("ZB\r\n");
            }
            connection.writeText(command);
        }

    }

}
