/*
 * Abstract print task that adds a colour mode to the V3 protocol. generatePageData takes
 * four-byte-per-pixel image data and trims it by getMargins. It turns each remaining pixel into
 * one output byte, using the padding and the colour rule. It then hands the result to
 * createPageData, which encodes it as monochrome or multi-colour. sendStartInstruction sends the
 * start command at most once per started state, and onStatusParsed pulls an optional time byte out
 * of status frames.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.ImageParam;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapMoreColorUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;

public abstract class ProtocolV4PrinterTask extends ProtocolV3PrinterTask {
    /**
     * Zero selects the monochrome encoder and any other value the multi-colour one. Change it
     * through setColorMode, which also adjusts maxPacket.
     */
    public int colorMode = 0;

    @Override
    public PageData createPageData(byte[] buffer, int widthDots, int heightDots,boolean isBackgroundPage,boolean isImageProcessed) {
        try {
            // Failures are not thrown. Instead printState is set to 3 and the error is reported,
            // using the exception's own code or 6656 for anything else, and null is returned.
            if(colorMode == 0 ){
                return BitmapEncoder.encodeImage(buffer, widthDots, heightDots, packetSize, getPrintWidth(),isBackgroundPage,isImageProcessed);
            }else {
                return BitmapMoreColorUtil.generatePageData(buffer, widthDots, heightDots, packetSize, getPrintWidth(),isBackgroundPage);
            }
        }catch (JCPrinter.PrinterException e){
            printState.set(3);
            callback.onError(e.errorCode);
            return null;
        }catch (Exception e){
            printState.set(3);
            callback.onError(6656);
            return null;
        }

    }

    @Override
    public Object generatePageData(int orientation, byte[] bytes, int widthDots, int heightDots,
                                   int paddingTopDots, int paddingLeftDots, int paddingBottomDots, int paddingRightDots, int page) {
        // Needs 4 bytes per pixel: a 100x50 page needs at least 20000 bytes. Any extra bytes are
        // ignored.
        if (bytes.length < widthDots * 4 * heightDots) {
            // 数据长度小于预期，数据不对
            throw new JCPrinter.PrinterException(6656);
        }
        // Here the array is read as top, left, bottom and right trims. With width 400 and margins
        // {0,10,20,10}, columns 10 to 389 are kept, giving 380 dots.
        int[] printArea = getMargins(orientation, 0, widthDots, heightDots);
        int minX = printArea[1];
        int maxX = widthDots - printArea[3];
        int minY = printArea[0];
        int maxY = heightDots - printArea[2];

        int printWidthInDots = maxX - minX;
        int printHeightInDots = maxY - minY;

        // One byte per pixel of the trimmed area. The loop writes exactly one byte for each such
        // pixel, so the buffer is filled exactly.
        ByteBuffer buffer = ByteBuffer.allocate(printWidthInDots * printHeightInDots);
        // Padding that is negative, or whose two sides add up to more than the full dimension, is
        // rejected with 5376.
        if (paddingLeftDots + paddingRightDots > widthDots
                || paddingBottomDots + paddingTopDots > heightDots
                || paddingTopDots < 0
                || paddingLeftDots < 0
                || paddingBottomDots < 0
                || paddingRightDots < 0
        ) {
            throw new JCPrinter.PrinterException(5376);
        }
        for (int i = 0; i < heightDots; i++) {
            for (int j = 0; j < widthDots; j++) {
                if (j < minX || j >= maxX || i < minY || i >= maxY) {
                    // 裁切区域忽略
                    continue;
                }
                // True for pixels in the padding band. Content spans columns minX+left through
                // maxX-right inclusive, and rows minY+top up to but not including maxY-bottom.
                // Padding pixels are written as 0xff.
                boolean isInLabelArea = !(j >= minX + paddingLeftDots && j <= maxX - paddingRightDots && i >= minY + paddingTopDots && i < maxY - paddingBottomDots);
                if (isInLabelArea) {
                    buffer.put((byte) 0xff);
                    continue;
                } else {
                    // Offset of the pixel's 4-byte group: pixel (2,1) on a 10-wide image starts at
                    // (2+10)*4 = 48. Bytes 49 to 51 are read, and the first byte of the group
                    // never is.
                    int cur = (j + i * widthDots) * 4;
                    // If reading throws, this default of -1 is kept, so the pixel is written as
                    // 0xff.
                    int argb = -1;
                    try {
                        byte gbyte = bytes[cur + 1];
                        byte bbyte = bytes[cur + 2];
                        byte abyte = bytes[cur + 3];
                        // In mono mode the pixel becomes 0 unless all three bytes are 0xff (-1 as
                        // a signed byte). In colour mode all 0xff gives 0xff, the pattern 0xff,0,0
                        // gives 1, and anything else gives 0.
                        if(colorMode == 0) {
                            if (gbyte != -1 || bbyte != -1 || abyte != -1) {

                                argb = 0;
                            }
                        }else {
                            if (gbyte == -1 && bbyte == -1 && abyte == -1) {
                                argb = -1;
                            }else if(gbyte == -1 &&
                                    bbyte == 0x00  &&
                                    abyte == 0x00){
                                argb = 0x01;
                            }else {
                                argb = 0x00;
                            }
                        }
                    } catch (Exception e) {
                        // 读取失败时按空白处理
                    }

                    buffer.put((byte) argb);
                }
            }
        }
        ImageParam param = new ImageParam();
        param.width = widthDots - printArea[1] - printArea[3];
        param.height = heightDots - printArea[0] - printArea[2];
        param.data = buffer.array();
        PrintLog.logDebug(BasePrintTask.class.getSimpleName(), "generatePageData", "pageHeight is " + param.height);
        // Rejects a trimmed width wider than the print width, or an empty area, with 6147.
        if (param.width > getPrintWidth()) {
            // 图片超过打印宽度
            throw new JCPrinter.PrinterException(6147);
        }
        if (param.width <= 0 || param.height <= 0) {
            throw new JCPrinter.PrinterException(6147);
        }
        PageData pageData = createPageData(param.data, param.width, param.height,false,true);
        if (pageData == null) {
            // createPageData has already set the state and reported the error
            return null;
        }
        {
            // xDpi and yDpi use the untrimmed size with integer division, so 400 dots at 8 per mm
            // gives 50. The trimmed width and height are swapped into heightDots and widthDots.
            // bytes is replaced by the raw per-pixel buffer, and copies is set to 0.
            pageData.xDpi =  widthDots / getDotsPerMm();
            pageData.yDpi = heightDots / getDotsPerMm();
            pageData.widthDots = param.height;
            pageData.heightDots = param.width;
            pageData.bytes = param.data;
            pageData.copies = 0;
        }
        return pageData;
    }

    @Override
    public void sendStartInstruction() {
        // If printState is already 1, the send is skipped by short-circuit. Otherwise the state
        // becomes 1 only when the send returns 0, and any other result throws 2306.
        if (printState.get() == 1 ||
                DataSend.printStartInstructionSendV4(outputStream, inputStream,
                        totalPrints, colorMode) == 0) {
            PrintLog.logInfo("ProtocolV4PrinterTask", "sendPrintStart", "\u8bbe\u7f6e\u4e3aPRINT_STATE_START");
            printState.set(1);
        } else {
            throw new JCPrinter.PrinterException(2306);
        }
    }

    @Override
    public void onStatusParsed(HashMap map, byte[] bytes, int index, int length) {
        // 解析打印的时间长度
        if (length > 8){
            try {
                // The byte at index+12 gives a length n, and the time byte sits at index+13+n.
                // With n=2, length must exceed 11 and the byte is read at index+15. A failure is
                // only logged, and "time" is then left out of the map.
                byte packetLength = bytes[index + 12];
                if (length > 9 + packetLength && bytes.length > (index + 13 + packetLength)) {
                    map.put("time", bytes[index + 13 + packetLength]);
                    PrintLog.logDebug("ProtocolV4PrinterTask",
                            "resolveTime", "\u65f6\u95f4\uff1a" + bytes[index + 13 + packetLength]);
                }
            }catch (Exception e){
                PrintLog.logDebug("ProtocolV4PrinterTask",
                        "resolveTime", "\u672a\u89e3\u6790\u5230\u65f6\u95f4");
            }
        }
    }

    public void setColorMode(int colorType){
        // Mode 0 sets maxPacket from pageSize and any other mode from reserved. So
        // setPageWidthLimit must be called first for its limit to apply in colour mode.
        if(colorType==0) {
            maxPacket = pageSize;
        }else {
            maxPacket = reserved;
        }
        this.colorMode = colorType;
    }

    public void setPageWidthLimit(int widthLimit) {
        reserved = widthLimit;
    }
}
