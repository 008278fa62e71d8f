/*
 * Turns a raw ARGB page into printer page data. buildImageParam crops the page by the subclass's
 * getMargins, whitens the blank insets and reduces each pixel to one byte according to colorMode.
 * generatePage then encodes that buffer with the encoder that colorMode selects, and
 * generatePageData chains the two and passes the finished page to onPageBuilt. An encoding failure
 * does not throw: it sets state to 3 and reports through callback. setColorMode copies a width
 * into currentWidth, so the widths must be set before it is called.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.ImageParam;
import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapMoreColorUtil;
import com.melbebex.www.jcprintersdk.util.BitmapMultiorderUtil;

import java.nio.ByteBuffer;

public abstract class ImagePageBuilder extends ProtocolV3PrinterTask {
    /**
     * Mode 1 is two-colour (white, red, other), mode 3 uses BitmapMultiorderUtil for both pixel
     * colours and encoding, and any other value means black and white.
     */
    public int colorMode;



    /**
     * Hook that receives each finished page before it is returned; it does nothing unless a
     * subclass overrides it.
     */
    public void onPageBuilt(PageData pageData) {

    }

    /**
     * 生成页数据
     */
    @Override
    public Object generatePageData(int labelType, byte[] pageData, int width, int height, int blankTop,
                                   int blankLeft, int blankBottom, int blankRight, int currentCopy){
        ImageParam imageParam = buildImageParam(labelType, pageData, width, height, blankTop, blankLeft, blankBottom, blankRight, currentCopy);
        // A null result means generatePage has already set state 3 and reported the error, so the
        // null is passed straight up.
        PageData page = generatePage(imageParam.data, imageParam.width, imageParam.height, false, true);
        if (page == null) {
            return null;
        }

        // The millimetre sizes come from the uncropped width and height, while the pixel size and
        // data are then replaced with the cropped one-byte-per-pixel buffer.
        page.widthMm = width / getDpi();
        page.heightMm = height / getDpi();
        page.height = imageParam.height;
        page.width = imageParam.width;
        page.data = imageParam.data;
        page.status=0;
        onPageBuilt(page);
        return page;
    }

    /**
     * 生成一页数据
     * pageData为 Argb8888 格式的数据; 边距以外的像素被裁掉, 空白区域内的像素填白色
     */
    public ImageParam buildImageParam(int labelType, byte[] pageData, int width, int height, int blankTop,
                                      int blankLeft, int blankBottom, int blankRight, int currentCopy) {
        ImageParam imageParam = new ImageParam();
        // The input needs four bytes per pixel; a shorter array throws 6656 before any work is
        // done.
        if (pageData.length < width * 4 * height) {
            throw new JCPrinter.PrinterException(6656);
        }

        // Density is passed as 0. The loop reads margins[0] and margins[2] as rows cut from the
        // top and bottom, and margins[1] and margins[3] as columns cut from the left and right.
        int[] margins = getMargins(labelType, 0, width, height);
        // Example: width 100, height 50 and margins {0,2,0,2} give a 96 by 50 buffer of 4800
        // bytes, one byte per kept pixel.
        ByteBuffer buffer = ByteBuffer.allocate((width - margins[1] - margins[3]) * (height - margins[0] - margins[2]));
        // The blank insets must be non-negative and must fit inside the page; otherwise the call
        // throws 5376.
        if (blankLeft + blankRight > width || blankTop + blankBottom > height ||
                blankTop < 0 || blankLeft < 0 || blankBottom < 0 || blankRight < 0) {
            throw new JCPrinter.PrinterException(5376);
        }
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                // Pixels outside the margin crop are never written, so the buffer fills row by row
                // with exactly the kept pixels.
                if (margins[1] <= j && j < width - margins[3] && margins[0] <= i && i < height - margins[2]) {
                    // The blank insets are measured inward from the cropped edges. Pixels between
                    // a crop edge and its inset are written as 0xFF, which the Javadoc calls
                    // white.
                    boolean blank = !(margins[1] + blankLeft <= j && j <= width - margins[3] - blankRight
                            && margins[0] + blankTop <= i && i < height - margins[2] - blankBottom);
                    if (blank) {
                        buffer.put((byte) 0xFF);
                        continue;
                    }
                    // Byte 0 of each pixel is alpha and is ignored. For example, row 1, column 3
                    // of a 100-wide page gives pos 412, so the RGB bytes are 413 to 415.
                    int pos = (i * width + j) * 4;
                    byte color = (byte) 0xFF;
                    try {
                        byte r = pageData[pos + 1];
                        byte g = pageData[pos + 2];
                        byte b = pageData[pos + 3];
                        // The comparisons are exact. Only pure FFFFFF stays 0xFF, and in mode 1
                        // only pure FF0000 becomes 1, so near-white anti-aliased pixels become 0.
                        if (colorMode == 1) {
                            // 双色: 白色 -1, 红色 1, 其他 0
                            if (r == (byte) 0xFF && g == (byte) 0xFF && b == (byte) 0xFF) {
                                color = (byte) 0xFF;
                            } else if (r == (byte) 0xFF && g == (byte) 0x00 && b == (byte) 0x00) {
                                color = 1;
                            } else {
                                color = 0;
                            }
                        } else if(colorMode == 3){
                            color = BitmapMultiorderUtil.getPointColor(pageData[pos + 1],pageData[pos + 2],pageData[pos + 3]);
                        } else {
                            if (r == (byte) 0xFF && g == (byte) 0xFF && b == (byte) 0xFF) {
                                color = (byte) 0xFF;
                            } else {
                                color = 0;
                            }
                        }
                    } catch (Exception e) {
                        // Any exception raised while reading or classifying a pixel leaves that
                        // pixel at 0xFF.
                        color = (byte) 0xFF;
                    }
                    buffer.put(color);
                }
            }
        }
        imageParam.width = width - margins[1] - margins[3];
        imageParam.height = height - margins[0] - margins[2];
        imageParam.data = buffer.array();
        PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "generatePageData", "pageHeight is " + imageParam.height);
        // These checks run after the buffer is filled: a crop wider than getPrintWidth, or an
        // empty crop, throws 6147.
        if (imageParam.width > getPrintWidth()) {
            throw new JCPrinter.PrinterException(6147);
        }
        if (imageParam.width <= 0 || imageParam.height <= 0) {
            throw new JCPrinter.PrinterException(6147);
        }
        return imageParam;
    }


    /**
     * 发送开始打印指令
     */
    @Override
    public void sendPrintStart() {
        // The start instruction is sent only when state is not already 1, so repeated calls send
        // it once. A nonzero reply throws 2306 and leaves state unchanged.
        if (state.get() != 1) {
            int ret = DataSend.printStartInstructionSendV4(outputStream, inputStream, printData, colorMode);
            if (ret != 0) {
                throw new JCPrinter.PrinterException(2306);
            }
        }
        PrintLog.logInfo("ProtocolV4PrinterTask", "sendPrintStart", "设置为PRINT_STATE_START");
        state.set(1);
    }


    @Override
    public PageData generatePage(byte[] pageData, int width, int height, boolean isCompressBitmap, boolean isLandScreen) {
        try {
            PageData page;
            // The encoder branches match the colorMode branches in buildImageParam, so each
            // encoder receives the byte format it expects.
            if (colorMode == 3) {
                page = BitmapMultiorderUtil.generatePageData(pageData, width, height, compressParam, getPrintWidth(), isCompressBitmap);
            } else if(colorMode == 1){
                page = BitmapMoreColorUtil.generatePageData(pageData, width, height, compressParam, getPrintWidth(), isCompressBitmap);
            } else {
                page = BitmapEncoder.compressBitmap(pageData, width, height, compressParam, getPrintWidth(), isCompressBitmap, isLandScreen);
            }
            return page;
        } catch (JCPrinter.PrinterException printException) {
            // A PrinterException keeps its own error code; any other exception is reported as
            // 6656.
            this.state.set(3);
            OnPrintError onPrintError = new OnPrintError();
            onPrintError.errorCode = printException.errorCode;
            this.callback.sdkCallback(onPrintError);
            return null;
        } catch (Exception exception) {
            this.state.set(3);
            OnPrintError onPrintError = new OnPrintError();
            onPrintError.errorCode = 6656;
            this.callback.sdkCallback(onPrintError);
            return null;
        }
    }

    public void setColorMode(int colorMode) {
        // currentWidth is copied at call time, so a later setFirstWidth or setSecondWidth has no
        // effect until setColorMode is called again.
        if (colorMode == 1) {
            this.currentWidth = this.firstWidth;
        } else if (colorMode == 3) {
            this.currentWidth = this.secondWidth;
        } else {
            this.currentWidth = this.defaultWidth;
        }
        this.colorMode = colorMode;
    }

    public void setFirstWidth(int firstWidth) {
        this.firstWidth = firstWidth;
    }

    public void setSecondWidth(int secondWidth) {
        this.secondWidth = secondWidth;
    }
}
