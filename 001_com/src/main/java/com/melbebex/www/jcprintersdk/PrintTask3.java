/*
 * Drives one kind of label printer whose print head is 96 dots wide at 8 dots per mm, from drawing
 * a page to reporting page-by-page progress, pausing and cancelling. startJob converts page size
 * and margins from millimetres to pixels. The draw calls paint onto a Canvas, and endPage captures
 * the result as the single page bitmap. printPage sends that page and then polls the input stream
 * for page-number responses until the task finishes or the state leaves 1. pause and cancelJob run
 * under the same lock object, so they can get in only while printPage releases it inside
 * lock.wait.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.BasePrintTask;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The state counter is inherited: printPage works only at 0 or 1. pause sets 2, cancelJob sets 3,
 * and the error paths in this class set 4.
 */
public class PrintTask3 extends BasePrintTask {

    public static PrintTask3 mInstance;
    public int pageWidth = 0;
    public int pageHeight = 0;

    public Bitmap previewBitmap;
    public List<Bitmap> pageBitmaps = new ArrayList<>();
    public int rotation;
    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;
    public final Object lock = new Object();

    /**
     * Creates the shared instance on first use, with a second null check inside the class lock so
     * that two threads racing here still build only one.
     */
    public static PrintTask3 getInstance() {
        if (mInstance == null) {
            synchronized (PrintTask3.class) {
                if (mInstance == null) {
                    mInstance = new PrintTask3();
                }
            }
        }
        return mInstance;
    }

    /**
     * Resets the cancel flag and both page counters so that a new job does not inherit a cancel or
     * a pause point from the previous one; all sizes are stored as whole pixels.
     */
    @Override
    public void startJob(double pageWidth, double pageHeight, int rotation, double marginLeft,
                         double marginTop, double marginRight, double marginBottom) {
        DataSend.sCancelJob = false;
        this.rotation = rotation;
        this.marginLeft = mm2Pix(marginLeft);
        this.marginRight = mm2Pix(marginRight);
        this.marginTop = mm2Pix(marginTop);
        this.marginBottom = mm2Pix(marginBottom);
        this.pageWidth = mm2Pix(pageWidth);
        this.pageHeight = mm2Pix(pageHeight);
        currentPage = 0;
        pausePage = 0;
    }

    @Override
    public void startPage(Canvas mCanvas, int bgColor) {
        CommonDraw.startPage(mCanvas, pageWidth, pageHeight, bgColor);
    }

    /**
     * Keeps only the most recent page: the list is cleared before the new bitmap is added, so it
     * never holds more than one entry.
     */
    @Override
    public void endPage(int pageNo) {
        previewBitmap = CommonDraw.endPage(pageWidth, pageHeight, pageNo);
        pageBitmaps.clear();
        pageBitmaps.add(previewBitmap);
    }

    /**
     * The image library returns Base64 text as bytes, so the result is decoded back into a Bitmap;
     * any failed step in processPreviewBitmap yields null here.
     */
    @Override
    public Bitmap getPreview() {
        byte[] base64Data = processPreviewBitmap(rotation, marginLeft, marginTop, marginRight, marginBottom,
                previewBitmap, true);
        if (base64Data == null) {
            return null;
        }
        return Base64BitmapUtil.base64ToBitmap(new String(base64Data));
    }

    @Override
    public void setTotalQuantityOfPrints(int totalQuantity) {

    }

    /**
     * The finally block runs even when endPrintWait throws, so pageTask is cleared and the status
     * is set to idle whether or not the cancel succeeded.
     */
    @Override
    public boolean cancelJob(OutputStream os, InputStream is, PrintCallback listener) {
        PrintLog.logDebug(PrintTask3.class.getSimpleName(), "cancelJob", "begin");
        boolean result;
        try {
            // Taking the lock makes this wait until printPage is inside lock.wait, so cancel
            // commands never interleave with page data being sent.
            synchronized (lock) {
                state.set(3);
                DataSend.sCancelJob = true;
                // 等待页码抛出
                try {
                    result = endPrintWait(os, is);
                } catch (Exception e) {
                    PrintLog.logDebug("D11PrintTask", "cancelJob", "取消任务结束和等待页码抛出异常Constant.ErrorCode.COMMUNICATION_EXCEPTION");
                    throw new JCPrinter.PrinterException(5632);
                }
                pausePage = 0;
                currentPage = 0;
            }
        } finally {
            DataProcess.setIgnoredErrors(new byte[0]);
            pageTask = null;
            PrintStatusManager.getInstance().setIdle(true);
            pausePage = 0;
            currentPage = 0;
            PrintLog.logDebug(PrintTask3.class.getSimpleName(), "cancelJob", "end");
        }
        return result;
    }

    /**
     * jobEnded is set before delegating so that it is already 1 while the base class ends the job.
     */
    @Override
    public boolean endJob(OutputStream mPrinterOutputStream, InputStream mPrinterInputStream, PrintCallback printCallback) {
        jobEnded = 1;
        return super.endJob(mPrinterOutputStream, mPrinterInputStream, printCallback);
    }

    @Override
    public void commitJob(boolean pause, int progressIndex, int progressTotal, String errorCode,
                          OutputStream os, InputStream is, PrintCallback listener) {
    }

    /**
     * Sends one page in a fixed order: clear check, page start, the two page data blocks, page
     * end, then the progress wait. Skipping the page start or page end would leave the printer
     * without page framing.
     */
    @Override
    public void printPage() {
        PrintLog.logDebug(PrintTask3.class.getSimpleName(), "printPage", "begin");
        try {
            PrintStatusManager.getInstance().setIdle(false);
            // Single-byte ignore list; cancelJob resets it to empty when the job ends.
            DataProcess.setIgnoredErrors(new byte[]{(byte) 0x0A});
            // initJob runs only from state 0; the page is sent only if the state is 1 after that.
            if (state.get() == 0) {
                initJob();
            }
            if (state.get() == 1) {
                synchronized (lock) {
                    checkCancelResult();
                    sendPageStart();
                    beginJobPage(pageData);
                    beginJobPage(pageTask.printData);
                    setPageData(pageData);
                    sendEndPage();
                    waitProgressResponse();
                    // Only reached if pause or cancel changed the state during the progress wait;
                    // the short wait hands the lock to that thread.
                    if (state.get() == 2 || state.get() == 3) {
                        try {
                            lock.wait(10);
                        } catch (Exception e1) {
                        }
                    }
                }
            }

        } catch (JCPrinter.PrinterException ex) {
            state.set(4);
            handleError(ex);
        } finally {
            // Wakes any thread waiting on the lock, on success and on error alike.
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
            PrintLog.logDebug(PrintTask3.class.getSimpleName(), "printPage", "end");
        }
    }

    /**
     * 等待结束页码抛出
     */
    public boolean endPrintWait(OutputStream os, InputStream is) {
        PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "begin");
        boolean waitState = false;
        // 确保取消指令发送成功
        for (int i = 0; i < 2; i++) {
            byte[] cancelBuf = DataSend.printCancelInstructionSendWaitPageNumber(os, is);
            if (cancelBuf == null) {
                continue;
            }
            int indexPageAmount = indexOf(cancelBuf, Constant.PRINT_PAGE_NUMBER_RESPONSE, 0, cancelBuf.length);
            if (indexPageAmount != -1) {
                if (cancelBuf[indexPageAmount] == (byte) 0x55 && cancelBuf[indexPageAmount + 1] == (byte) 0x55 && cancelBuf[indexPageAmount + 2] == (byte) 0xE0) {
                    pageTask.next();
                    PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "onProgress:" + pageTask.getProgress());
                    notifyProgress(pageTask.getTotal(), pageTask.getProgress());
                }
            }
            int index = indexOf(cancelBuf, Constant.PRINT_CANCEL_RESPONSE, 0, cancelBuf.length);
            if (index == -1) {
                continue;
            }
            try {
                // 确保取消指令发送成功
                if (cancelBuf[index] == (byte) 0x55 && cancelBuf[index + 1] == (byte) 0x55 && cancelBuf[index + 2] == (byte) 0xD0 && cancelBuf[index + 4] == (byte) 0x1) {
                    waitState = true;
                    break;
                }
            } catch (Exception e) {
                continue;
            }
        }
        if (!waitState) {
            PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "取消失败:");
        }
        // Reset so that only the end-command phase decides the return value.
        waitState = false;
        // 发送停止打印指令
        for (int i = 0; i < 100; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // 不声明异常，直接向上抛出中断
                throw sneakyThrow(e);
            }
            byte[] pauseBuf = DataSend.printEndInstructionSendWaitPageNumber(os, is);
            if (pauseBuf == null) {
                continue;
            }
            int indexPageAmount = indexOf(pauseBuf, Constant.PRINT_PAGE_NUMBER_RESPONSE, 0, pauseBuf.length);
            if (indexPageAmount != -1) {
                if (pauseBuf[indexPageAmount] == (byte) 0x55 && pauseBuf[indexPageAmount + 1] == (byte) 0x55 && pauseBuf[indexPageAmount + 2] == (byte) 0xE0) {
                    pageTask.next();
                    PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "onProgress:" + pageTask.getProgress());
                    notifyProgress(pageTask.getTotal(), pageTask.getProgress());
                }
            }
            int index = indexOf(pauseBuf, Constant.PRINT_END_RESPONSE, 0, pauseBuf.length);
            if (index == -1) {
                continue;
            }
            if (pauseBuf[index] == (byte) 0x55 && pauseBuf[index + 1] == (byte) 0x55 && pauseBuf[index + 2] == (byte) 0xF4
                    && pauseBuf[index + 4] == (byte) 0x01) {
                waitState = true;
                break;
            }
        }
        if (!waitState) {
            PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "end");
            // An error already raised (state 4) is not reported a second time.
            if (state.get() != 4) {
                printerDriver.onError(5632, state.get());
            }
            return false;
        }
        PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "end");
        return true;
    }

    /**
     * 固件支持时发送清除指令，失败时抛出异常
     */
    public void checkCancelResult() {
        int cancelResult = clearPrintInstructionIfSupported(printerSoftVersion, outputStream, printerConnection, printerDriver);
        switch (cancelResult) {
            case -3:
                throw new JCPrinter.PrinterException(cancelResult);
            case -1:
                // 通信异常
                throw new JCPrinter.PrinterException(5632);
        }
    }


    /**
     * In the error state the printer is not contacted; the task only switches to 2 and reports a
     * pause.
     */
    @Override
    public void pause(InputStream mPrinterInputStream, OutputStream mPrinterOutputStream) {
        PrintLog.logDebug(PrintTask3.class.getSimpleName(), "pause", "begin");
        if (state.get() == 4) {
            state.set(2);
            PrintStatusManager.getInstance().setIdle(true);
            printerDriver.onPause(true);
        }else{
            // The page count is recorded before the duplicate check, so a repeated pause still
            // moves the pause point. waitPrintQuantityResponse later compares against it.
            pausePage = currentPage;
            if (state.get() == 2) {
                return;
            }
            state.set(2);
            synchronized (lock) {
                try {
                    // Remaining page responses are drained before the cancel is sent, so pages
                    // already printing are still counted.
                    waitLastProgressResponse();
                    DataSend.cancelPrintInstructionSendAndExceptionProcessing(mPrinterOutputStream, mPrinterInputStream);
                } catch (JCPrinter.PrinterException ex) {
                    PrintLog.logInfo("D11PrintTask", "pause", "cancel jcex:" + ex.errorCode);
                    // 1280 is the code requestPageQuantity and readPageNumber raise for abnormal
                    // response 5 (5 << 8); other cancel errors are only logged.
                    if (ex.errorCode == 1280) {
                        handleError(ex);
                    }
                } catch (Exception e2) {
                    PrintLog.logInfo("D11PrintTask", "pause", "cancel 异常");
                }
                // Set again because handleError or the drain may have changed the state meanwhile.
                state.set(2);
                try {
                    sendEndJob();
                } catch (Exception ine) {
                    PrintLog.logInfo("D11PrintTask", "pause", "sendEndJob 异常");
                }
                printerDriver.onPause(true);
                PrintStatusManager.getInstance().setIdle(true);
            }
        }
        PrintLog.logDebug(PrintTask3.class.getSimpleName(), "pause", "end");
    }

    /**
     * Polls once per round under the lock. A positive reply advances pageTask by exactly one page,
     * whatever number it holds, and records that number in currentPage. lock.wait(10) releases the
     * monitor even though printPage already holds it, letting pause or cancel in; their change of
     * state ends this loop.
     */
    public final void waitProgressResponse() {
        int currentPage;
        PrintLog.logDebug(PrintTask3.class.getSimpleName(), "waitProgressResponse", "begin");
        while (pageTask != null && !pageTask.isFinished() && state.get() == 1) {
            synchronized (lock) {
                currentPage = requestPageQuantity(printerConnection);
                if (currentPage > 0) {
                    this.currentPage=currentPage;
                    pageTask.next();
                    PrintLog.logDebug(PrintTask3.class.getSimpleName(), "waitProgressResponse", "onProgress:" + pageTask.getProgress());
                    notifyProgress(pageTask.getTotal(), pageTask.getProgress());
                }
                try {
                    lock.wait(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        PrintLog.logDebug(PrintTask3.class.getSimpleName(), "waitProgressResponse", "end");
    }

    /**
     * Polls available() every 10 ms and gives up after 1000 tries, about 10 s, with 5644. It
     * returns at once if the state is 4 or if a nonzero available is passed in; interrupts during
     * the sleep are swallowed.
     */
    public final void waitUntilAvailable(InputStream mPrinterInputStream, int tryCount, int available) throws IOException {
        while (available == 0 && state.get() != 4) {
            available = mPrinterInputStream.available();
            tryCount++;
            if (tryCount > 1000) {
                throw new JCPrinter.PrinterException(5644);
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
            }
        }

    }

    /**
     * Returns -1 immediately when a page beyond the pause point was already counted, for example
     * currentPage 3 with pausePage 2. Otherwise it reads every 100 ms for up to 100 tries, about
     * 10 s, before throwing 5644. The first page number found is stored in currentPage and
     * returned.
     */
    public final int waitPrintQuantityResponse(InputStream is, int tryCount, int available) throws IOException {
        int pageNumber;
        PrintLog.logDebug("D11PrintTask", "waitPrintQuantityResponse", "begin");
        while (available == 0 && state.get() != 4) {
            PrintLog.logDebug("D11PrintTask", "waitPrintQuantityResponse", "currentPage:"+currentPage+"  pausePage:"+pausePage);
            if (currentPage > 0 && currentPage >pausePage) {
                return -1;
            }
            available = is.available();
            tryCount++;
            if (tryCount > 100) {
                throw new JCPrinter.PrinterException(5644);
            }
            try {
                Thread.sleep(100);
                // Reads whatever is buffered, which may be nothing; parsePrintQuantity then
                // returns -1 and the loop continues.
                pageNumber = readPageNumber(is);
            } catch (InterruptedException e) {
                throw new JCPrinter.PrinterException(5632);
            }
            if (pageNumber >= 0) {
                this.currentPage=pageNumber;
                PrintLog.logDebug("D11PrintTask", "waitPrintQuantityResponse", "end");
                return pageNumber;
            }
            // Forced back to 0 so the loop keeps polling until a page number arrives or the tries
            // run out.
            available = 0;
        }
        PrintLog.logDebug("D11PrintTask", "waitPrintQuantityResponse", "end");
        return -1;
    }

    /**
     * Blocks until data arrives, then reads everything buffered. Abnormal responses 1 to 8 are
     * checked first and become error code i << 8: response 2 gives 512, response 8 gives 2048.
     * Only when none is present is the page number parsed.
     */
    public int requestPageQuantity(InputStream mPrinterInputStream) {
        try {
            waitUntilAvailable(mPrinterInputStream, 0, 0);
            byte[] recvBuf = new byte[mPrinterInputStream.available()];
            DataSend.readData(mPrinterInputStream, recvBuf);
            for (int i = 1; i <= 8; i++) {
                if (DataCheck.isContainData(recvBuf, DataGenerator.generateAbnormalResponse(i))) {
                    Constant.printerAbnormal = true;
                    state.set(4);
                    throw new JCPrinter.PrinterException((i << 8));
                }
            }
            return parsePrintQuantity(recvBuf);
        } catch (IOException ine) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * Same as requestPageQuantity but without waiting, so an empty stream gives an empty buffer
     * and -1.
     */
    public final int readPageNumber(InputStream mPrinterInputStream) {
        try {
            byte[] recvBuf = new byte[mPrinterInputStream.available()];
            DataSend.readData(mPrinterInputStream, recvBuf);
            for (int i = 1; i <= 8; i++) {
                if (DataCheck.isContainData(recvBuf, DataGenerator.generateAbnormalResponse(i))) {
                    Constant.printerAbnormal = true;
                    state.set(4);
                    throw new JCPrinter.PrinterException((i << 8));
                }
            }
            return parsePrintQuantity(recvBuf);
        } catch (IOException ine) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * The page number is the big-endian 16-bit value at offsets 4 and 5 after the matched header:
     * bytes 0x01 0x2C give 1 * 256 + 44 = 300. The result is -1 when the header is absent or
     * offset 5 lies past the end.
     */
    public int parsePrintQuantity(byte[] result) {
        PrintLog.logInfo("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-数据为:" + ByteUtil.toHexLog(result));
        int pageAmount = -1;
        int destPos = result.length;
        int index = indexOf(result, Constant.PRINT_PAGE_NUMBER_RESPONSE, 0, result.length);
        if (index != -1) {
            if (index + 5 < result.length) {
                pageAmount = (ByteUtil.byte2int(result[index + 4]) * 256 + ByteUtil.byte2int(result[index + 5]));
            }
        }
        PrintLog.logInfo("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-解析完成页码为:" + pageAmount);
        return pageAmount;
    }

    @Override
    public float getDotsPerMm() {
        return 8.0F;
    }

    /**
     * Any nonzero result puts the task in the error state before throwing, so later state checks
     * stop the job.
     */
    @Override
    public void sendPageStart() {
        int resultPageStart = DataSend.printPageStartInstructionSend(outputStream, printerConnection, 16, printerDriver);
        if (resultPageStart == 0) {
            PrintLog.logInfo("D11PrintTask", "sendPageStart", "页开始成功");
        } else {
            state.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
    }

    public int waitForPageQuantity(InputStream mPrinterInputStream) {
        try {
            return waitPrintQuantityResponse(mPrinterInputStream, 0, 0);
        } catch (IOException ine) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * Returns the first start of dest within src[startPos, endPos), or -1 for null or empty input.
     * A candidate is compared only if destPos + dest.length < endPos, so at least one byte must
     * follow the match. With 6 bytes and a 3-byte pattern, a start at 2 is checked but a start at
     * 3 is skipped.
     */
    @Override
    public int indexOf(byte[] src, byte[] dest, int startPos, int endPos) {
        if (src == null || dest == null) {
            return -1;
        }
        if (src.length == 0 || dest.length == 0) {
            return -1;
        }
        int destPos = startPos;
        if (endPos > src.length) {
            endPos = src.length;
        }
        while (destPos < endPos) {
            if (src[destPos] != dest[0]) {
                destPos++;
            } else {
                // Also keeps the byte comparisons below inside the array.
                if (destPos + dest.length >= endPos) {
                    destPos++;
                    continue;
                }
                int i = 0;
                for (i = 1; i < dest.length; i++) {
                    if (src[destPos + i] != dest[i]) {
                        break;
                    }
                }
                if (i == dest.length) {
                    return destPos;
                }
                destPos++;
            }
        }
        return -1;
    }

    /**
     * Geometry is converted from millimetres to pixels; font size, rotation and alignment pass
     * through unchanged.
     */
    @Override
    public void drawText(Canvas mCanvas, String text, double x, double y, double width, double height, double cornerRadius, double lineWidth, float fontsize, byte rotation, int hAlignment, int vAlignment, boolean wrap, String fontName) {
        CommonDraw.drawText(mCanvas, text, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(cornerRadius), mm2Pix(lineWidth), fontsize, rotation,
                hAlignment, vAlignment, wrap, fontName);
    }

    @Override
    public void drawText(Canvas mCanvas, String text, double x, double y, double width, double height, double cornerRadius, double lineWidth, float fontsize, byte rotation, int hAlignment, int vAlignment, boolean wrap, Typeface fontName) {
        CommonDraw.drawText(mCanvas, text, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(cornerRadius), mm2Pix(lineWidth), fontsize, rotation,
                hAlignment, vAlignment, wrap, fontName);
    }

    /**
     * The page size in pixels is also passed so that the barcode can be placed relative to the
     * page.
     */
    @Override
    public void drawBarCode(Canvas mCanvas, String barcodeType, int barCodeFormat, double x, double y, double width, double height, double cornerRadius, double lineWidth, int rotation, int showText) {
        CommonDraw.drawBarCode(mCanvas, barcodeType, barCodeFormat, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(cornerRadius), mm2Pix(lineWidth), rotation, showText, pageWidth, pageHeight);
    }

    /**
     * cornerRadius is passed unconverted, unlike the position and size.
     */
    @Override
    public void drawQrCode(Canvas mCanvas, String Rcode, double x, double y, double size, int cornerRadius) {
        CommonDraw.drawQrCode(mCanvas, Rcode, mm2Pix(x), mm2Pix(y), mm2Pix(size), cornerRadius);
    }

    /**
     * height is passed unconverted, unlike the other sizes.
     */
    @Override
    public void drawBitmap(Canvas mCanvas, Bitmap bitmap, double rotation, double x, double y, double width, int height) {
        CommonDraw.drawBitmap(mCanvas, bitmap, mm2Pix(rotation), mm2Pix(x), mm2Pix(y), mm2Pix(width), height);
    }

    @Override
    public void drawLine(Canvas mCanvas, double x, double y, double length, double lineWidth, double angle, int color) {
        CommonDraw.drawLine(mCanvas, mm2Pix(x), mm2Pix(y), mm2Pix(length), mm2Pix(lineWidth), mm2Pix(angle), color);
    }

    @Override
    public void drawLine(Canvas mCanvas, double x, double y, double xEnd, double yEnd, double width, double height, double lineWidth, int color) {
        CommonDraw.drawLine(mCanvas, mm2Pix(x), mm2Pix(y), mm2Pix(xEnd), mm2Pix(yEnd), mm2Pix(width), mm2Pix(height), mm2Pix(lineWidth), color);
    }

    @Override
    public void drawRectangle(Canvas mCanvas, double x, double y, double width, double height, double lineWidth, int color, int fillMode) {
        CommonDraw.drawRectangle(mCanvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(lineWidth), color, fillMode);
    }

    @Override
    public void drawRectangle(Canvas mCanvas, double x, double y, double width, double height, double width1, double height1, double lineWidth, int color, int fillMode) {
        CommonDraw.drawRectangle(mCanvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(width1), mm2Pix(height1), mm2Pix(lineWidth), color, fillMode);
    }

    @Override
    public void drawRoundRect(Canvas mCanvas, double x, double y, double width, double height, double radius, double borderWidth, int color, int fillMode) {
        CommonDraw.drawRoundRect(mCanvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(radius), mm2Pix(borderWidth), color, fillMode);
    }

    @Override
    public void drawRoundRect(Canvas mCanvas, double x, double y, double width, double height, double cornerRadian, double a, double borderWidth, double b, int color, int fillMode) {
        CommonDraw.drawRoundRect(mCanvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(cornerRadian), mm2Pix(a), mm2Pix(borderWidth), mm2Pix(b), color,fillMode);
    }

    @Override
    public void drawCircle(Canvas mCanvas, double x, double y, double radius, double lineWidth, int color) {
        CommonDraw.drawCircle(mCanvas, mm2Pix(x), mm2Pix(y), mm2Pix(radius), mm2Pix(lineWidth), color);
    }

    @Override
    public void drawCircle(Canvas mCanvas, double x, double y, double radius, double a, double b, double lineWidth, int color) {
        CommonDraw.drawCircle(mCanvas, mm2Pix(x), mm2Pix(y), mm2Pix(radius), mm2Pix(a), mm2Pix(b), mm2Pix(lineWidth), color);
    }

    @Override
    public void drawOval(Canvas mCanvas, double x, double y, double width, double height, double lineWidth, int color, int fillMode) {
        CommonDraw.drawOval(mCanvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(lineWidth), color, fillMode);
    }

    @Override
    public void drawOval(Canvas mCanvas, double x, double y, double width, double height, double a, double b, double lineWidth, int color, int fillMode) {
        CommonDraw.drawOval(mCanvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(a), mm2Pix(b), mm2Pix(lineWidth), color, fillMode);
    }

    /**
     * Only the second and fourth entries can be nonzero, both set to the same trimming value from
     * getTrimming; a result of zero or less gives all zeros.
     */
    @Override
    public int[] getMargins(int width, int height, double cutWidth, double cutHeight) {
        int cutPos = BitmapFileUtils.getTrimming(height, (int) cutWidth, (int) cutHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (cutPos > 0) {
            return new int[]{0, cutPos, 0, cutPos};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    /**
     * Applies margins, then crops the overflow beyond the 96-dot head from both sides, then
     * thresholds at 127 to a one-bit image, with reverse passed through. A null from any library
     * step ends the chain with null.
     */
    public final byte[] processPreviewBitmap(int rotation, int marginLeft, int marginTop, int marginRight, int marginBottom, Bitmap armBitmap, boolean reverse) {
        byte[] bmpCrop = null;
        byte[] bmpMarginPro = JcImageSdkApi.imageMarginPro(Base64BitmapUtil.bitmapToBase64(armBitmap), marginLeft, marginTop, marginRight, marginBottom);
        if (bmpMarginPro == null) {
            return null;
        }
        int halfCrop = getRotatedCropOffset(rotation);
        if (halfCrop != 0) {
            bmpCrop = JcImageSdkApi.imageCrop(new String(bmpMarginPro), 0, halfCrop, 0, halfCrop);
            if (bmpCrop == null) {
                return null;
            }
        } else {
            bmpCrop = bmpMarginPro;
        }
        return JcImageSdkApi.thresholdImageProcess(new String(bmpCrop), false, 1, 127, reverse);
    }

    public final int getRotatedCropOffset(int rotation) {
        // Half the overflow beyond getPrintWidth() is cut from each side: a 120-pixel page
        // gives (120 - 96) / 2 = 12. Pages no wider than the head are not cropped. Rotations 90
        // and 270 measure pageHeight instead of pageWidth.
        return (rotation == 90) || (rotation == 270) ?
                (pageHeight > getPrintWidth() ? (pageHeight - getPrintWidth()) / 2 : 0)
                : (pageWidth > getPrintWidth() ? (pageWidth - getPrintWidth()) / 2 : 0);
    }


    /**
     * Unlike waitProgressResponse, this ignores the state and stops at the first poll without a
     * positive page number. It is used while pausing, when the state is already 2.
     */
    public final void waitLastProgressResponse() {
        PrintLog.logDebug("D11PrintTask", "waitLastProgressResponse", "begin");
        while (pageTask != null && !pageTask.isFinished()) {
            synchronized (lock) {
                if (waitForPageQuantity(printerConnection) > 0) {
                    pageTask.next();
                    PrintLog.logDebug("D11PrintTask", "waitLastProgressResponse", "onProgress:" + pageTask.getProgress());
                    notifyProgress(pageTask.getTotal(), pageTask.getProgress());
                }else{
                    break;
                }
                try {
                    lock.wait(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        PrintLog.logDebug("D11PrintTask", "waitLastProgressResponse", "end");
    }

    /**
     * 96 dots at the 8 dots per mm above is a 12 mm printable width.
     */
    @Override
    public int getPrintWidth() {
        return 96;
    }

    /**
     * The firmware version must be a decimal string: parseDouble throws for null or non-numeric
     * text. Versions below 3.0 skip the clear command and return 0.
     */
    public int clearPrintInstructionIfSupported(String printerSoftVersion, OutputStream mPrinterOutputStream, InputStream mPrinterInputStream, PrintCallback callback) {
        return Double.parseDouble(printerSoftVersion) >= 3.0 ? DataSend.allowPrintClearInstructionSend(mPrinterOutputStream, mPrinterInputStream, callback) : 0;
    }

    /**
     * True only when sending the cancel command returns 0.
     */
    public boolean isCancelSent() {
        return DataSend.cancelPrintInstructionSend(outputStream, printerConnection) == 0;
    }

    /**
     * The cast to T is erased at run time, so a checked exception passes through unchanged without
     * being declared. The return type lets callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
