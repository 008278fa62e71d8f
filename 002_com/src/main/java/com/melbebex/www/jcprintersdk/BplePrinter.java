/*
 * Turns printer settings, print progress and page bitmaps into text command lines and raw image
 * bytes, and writes them to the owner's PrintDataSink. Each inner class is created from a
 * BplePrinter instance and reaches that printer's connection, copies, gap and lastY through the
 * static helpers. For a page, onPageReady must run before onPageBitmapReady, because it stores the
 * lastY that the bitmap pass uses to shift each extra copy. queryStatus writes a query, reads the
 * reply into a buffer and parses four characters of it as a hexadecimal number, which
 * getPrintMethod turns into a PrintMethod.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import com.ralvedex.sdk.barcode.enumeration.PaperMode;
import com.ralvedex.sdk.barcode.enumeration.PrintMethod;
import com.ralvedex.sdk.barcode.enumeration.PrinterDirection;
import com.ralvedex.sdk.unit.PrnUnit;

import java.io.IOException;
import java.util.Arrays;

public class BplePrinter
{
/**
 * Each setter builds a single CRLF-terminated command line and writes it to the owning printer's
 * connection.
 */
public class BpleMediaSettings implements PrinterSettingsSink
{
public final BplePrinter owner = BplePrinter.this;
@Override
public void setDensity(final int density)
{
// The input density is clamped to 30 and replaced by the index of the nearest value in this
// 16-entry table, with ties going to the lower index: 10 lies between 8 (index 7) and 12 (index
// 8), 2 <= 2, so index 7 is sent; 25 lies between 20 and 26, 5 > 1, so index 14 is sent; 31
// becomes 30 and then index 15.
final byte[] densityTable = {0,1,2,
3,4,5,
6,8,12,
14,15,16,
18,20,26,
30};
int realDensity = density;
if(realDensity > 30)
realDensity = 30;
// 不在表中任何区间时直接使用原值
int densityIndex = realDensity;
// Walks the 15 adjacent pairs and stops at the first pair that contains the value, so a value
// equal to a table entry, such as 8, is caught by the pair [6,8] and still resolves to index 7,
// because 8 - 6 = 2 is not <= 0.
for(int tableIndex = 0;tableIndex < 15;tableIndex++)
{
if(realDensity >= densityTable[tableIndex] && realDensity <= densityTable[tableIndex + 1])
{
if(realDensity - densityTable[tableIndex] <= densityTable[tableIndex + 1] - realDensity)
{
densityIndex = tableIndex;
break;
}
densityIndex = tableIndex + 1;
break;
}
}
getConnection(owner).writeString(String.format("D%d\r\n",densityIndex));
}
@Override
public void setPaperMode(final PaperMode paperMode)
{
String paperDefine = null;
// Only WebSensing and Continue have their own strings; any other mode, null included, falls to the
// last branch.
if(paperMode == PaperMode.WebSensing)
{
paperDefine = String.format("Q1,16\r\n");
}
else if(paperMode == PaperMode.Continue)
{
paperDefine = String.format("Q1,0\r\n");
}
else
{
paperDefine = String.format("Q1,B16\r\n");
}
getConnection(owner).writeString(paperDefine);
}
@Override
public void setDirection(final PrinterDirection direction)
{
String directionDefine = null;
// Only Normal sends ZT; any other value, null included, sends ZB.
if(direction == PrinterDirection.Normal)
{
directionDefine = String.format("ZT\r\n");
}
else
{
directionDefine = String.format("ZB\r\n");
}
getConnection(owner).writeString(directionDefine);
}
}
public class BplePrintMethodQuery implements PrintMethodProvider
{
public final BplePrinter owner = BplePrinter.this;
@Override
public PrintMethod getPrintMethod()
{
final String bright_command_Query_PrinterPrintmethod = "~~WN00@eep,r,0D,0,1~";
// The parsed reply is used directly as an ordinal, so a value outside PrintMethod's range throws
// ArrayIndexOutOfBoundsException.
return PrintMethod.values()[owner.queryStatus(bright_command_Query_PrinterPrintmethod)];
}

}
public class BpleReservedFeatureA implements PrinterMarker
{

}
public class BpleReservedFeatureB implements PrinterTaskMarker
{

}
public class BplePositionSetter implements PrintProgressListener
{
public final BplePrinter owner = BplePrinter.this;
@Override
public void onStart()
{
String positionStart = new String("~wn25@printpcs,s,a\r\n");
getConnection(owner).writeString(positionStart);
}
@Override
public void onProgress(final int x,final int y)
{
// Negative coordinates are rejected before anything is written, so a bad call leaves the
// connection untouched.
if(x < 0)
throw new IllegalArgumentException();
if(y < 0)
throw new IllegalArgumentException();
getConnection(owner).writeString(String.format("P%d,%d\r\n",x,y));
}
@Override
public void onFinish()
{
// Always ends in an IOException that is thrown unchecked through sneakyThrow, so reaching onFinish
// never completes normally.
throw sneakyThrow(new IOException("Not Supported"));
}
// 不声明受检异常而直接抛出
@SuppressWarnings("unchecked")
private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
{
throw (T) thrown;
}

}
public class BpleGraphicsPrinter implements PageCallback
{
public final BplePrinter owner = BplePrinter.this;
@Override
public void onPageReady(final int startY,final int disYSize)
{
// Offset covering all copies and the gaps between them: with copies 2, gap 16 and startY 100, y =
// 1 * 16 + 2 * 100 = 216.
int y = (getCopies(owner) - 1) * getGap(owner) + getCopies(owner) * startY;
getConnection(owner).writeString(String.format("q%d\r\n",y));
// onPageBitmapReady reads this value to move each later copy along by gap + lastY.
setLastY(owner,startY);
}
@Override
public void onPageBitmapReady(int xStart, int yStart, final Bitmap pageBitmap)
{

if (pageBitmap == null)
throw new IllegalArgumentException();

int width = pageBitmap.getWidth();
int height = pageBitmap.getHeight();
// Rows are padded to whole 32-bit words, then converted to bytes: width 100 rounds to 128 bits,
// giving 16 bytes per row.
int lineByteLen = (width + 31) / 32 * 32;
lineByteLen /= 8;
byte[] imageBinaryData = new byte[lineByteLen * height];
Arrays.fill(imageBinaryData,(byte)0);
BitmapRasterEncoder rasterEncoder = new BitmapRasterEncoder();
// A negative result from the packer aborts the page before anything is sent.
int result = rasterEncoder.packBitmapBits(pageBitmap,imageBinaryData);
if(result < 0)
throw new IllegalArgumentException();
int bitcheck[] = new int[]{0x007f,0x00bf,0x00df,
0x00ef,0x00f7,0x00fb,
0x00fd,0x00fe};
int num = 0;
byte lin[] = null;
for(num = 0;num < height;num++)
{
// Sets each padding bit past the bitmap width to 1, with bits taken most-significant first:
// ~bitcheck[i % 8] has only bit 7 - i % 8 set among the low byte, so for width 100 the columns 100
// to 127 are set.
for(int i = width;i < lineByteLen * 8;i++)
{
int flag = imageBinaryData[num * lineByteLen + i / 8] | ~bitcheck[i % 8];
imageBinaryData[num * lineByteLen +  i / 8] = (byte) flag;
}
}
lin = new byte[lineByteLen];
// Swaps row num with row height - num - 1, reversing the row order in place; for an odd height the
// middle row stays put.
for(num = 0;num < height / 2;num++)
{
System.arraycopy(imageBinaryData,(height - num - 1) * lineByteLen,lin,0,lineByteLen);
System.arraycopy(imageBinaryData,num * lineByteLen,imageBinaryData,(height - num - 1) * lineByteLen,lineByteLen);
System.arraycopy(lin,0,imageBinaryData,num * lineByteLen,lineByteLen);
}
// Sends one GW header, the full image bytes and a CRLF for each copy, and the first copy uses
// xStart unchanged.
for(num = 0;num < getCopies(owner);num++)
{
if(num > 0)
xStart += getGap(owner) + getLastY(owner);
getConnection(owner).writeString(String.format("GW%d,%d,%d,%d,",xStart,yStart,lineByteLen,height));
try
{
getConnection(owner).writeBytes(imageBinaryData);
}
catch(Exception exc)
{
// A failed write is printed and passed on to the caller; nothing more is sent.
exc.printStackTrace();
throw exc;
}
getConnection(owner).writeString(new String("\r\n"));
}
}
}
/**
 * Shared output channel for every command; set only by the constructor, and reached by the inner
 * classes through getConnection.
 */
public PrintDataSink connection = null;
public static BplePrinter create(PrintDataSink sink)
{
return new BplePrinter(sink);
}
public BplePrinter(PrintDataSink sink)
{
PrnUnit gapunit = PrnUnit.Dot;
connection = sink;
}
public static void setLastY(BplePrinter printer,int lastY)
{
printer.lastY = lastY;
}
public static int getLastY(BplePrinter printer)
{
return printer.lastY;
}
public static int getCopies(BplePrinter printer)
{
return printer.copies;
}
public static int getGap(BplePrinter printer)
{
return printer.gap;
}
public static PrintDataSink getConnection(BplePrinter printer)
{
return printer.connection;
}
/**
 * copies and gap feed both the y offset in onPageReady and the per-copy x shift in
 * onPageBitmapReady; with the defaults 1 and 0 the formula reduces to y = startY.
 */
public int copies = 1;
public int gap = 0;
@Override
public String toString()
{
return new String("BPLE");
}

/**
 * Sends the query followed by CRLF, then reads the reply into a 1024-byte buffer, taking the
 * return value of writeWithHeader as its length; a length of 0 or less throws
 * IllegalArgumentException.
 */
public int queryStatus(final String cmdStatusQuery)
{
int statusValue = 0;
PrintDataSink p2 = connection;
p2.writeString(cmdStatusQuery);
p2.writeString("\r\n");
int resultLength = 0;
int szMax = 1024;
byte[] resultData = new byte[szMax];
final String parttern = new String("\r\n");
PrintDataSink p1 = connection;
resultLength = p1.writeWithHeader(resultData,parttern);
if(resultLength > 0)
{
String resultString = null;
byte[] parameter = new byte[4];
// For longer replies the four bytes start six from the end, so a reply ending in "0003" followed
// by CRLF yields "0003"; shorter replies use their first four bytes.
if(resultLength > 6)
{

System.arraycopy(resultData,resultLength - 6,parameter,0,4);
}
else
{
System.arraycopy(resultData,0,parameter,0,4);
}
resultString = new String(parameter);

// Parsed as hexadecimal, so "0003" gives 3 and "00A1" gives 161; characters that are not hex
// digits throw NumberFormatException.
statusValue = Integer.valueOf(resultString,16);
}
else
{
throw new IllegalArgumentException();
}
return statusValue;
}
/**
 * Start row of the most recent page, written by onPageReady and read by onPageBitmapReady.
 */
public int lastY = 0;
}
