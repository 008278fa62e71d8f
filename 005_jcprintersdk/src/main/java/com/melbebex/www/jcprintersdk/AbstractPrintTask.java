package com.melbebex.www.jcprintersdk;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.ImageParam;
import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.bean.OnPrintResume;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base for a print job that sends pages over raw streams. Subclasses supply the resolution, the
 * maximum width and the layout margins. Job progress is held as a number in state.
 */
public abstract class AbstractPrintTask implements PrintTask {
    public InputStream inputStream;

    public OutputStream outputStream;

    public int pageIndex = 1;

    public GlobalCallback callback;

    public PageData currentPage;

    public PagePrintTask printTask;

    /**
     * Values set here: 0 after startJob, endJob or resume; 1 once print start is sent; 2 while
     * pause sends end-job; 6 once paused; 3 after cancelJob; 4 after a send error. isCancelled
     * tests for 3.
     */
    public AtomicInteger state = new AtomicInteger();

    /**
     * Static, so it is shared by every task. createPageData passes a literal 200, so changing this
     * field does not change how pages are compressed.
     */
    public static int chunkHeight = 200;

    public int pageLimit = 200;

    /**
     * Held around every printer exchange in printPage, pause and cancelJob so their command
     * sequences do not interleave.
     */
    public final Object lock = new Object();

    public int printIndex = 0;

    /**
     * notifyProgress posts here, so progress callbacks run on the main thread, not on the thread
     * that sends the data.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean isBusy = false;

    public abstract float getDpi();

    public abstract int getMaxWidth();

    /**
     * 获取排版边距
     *
     * @return [top, left, bottom, right]
     */
    public abstract int[] getMargins(int cutMode, int offset, double width, double height);

    /**
     * 缓存区
     */
    public StringBuffer scratchBuffer;

    /**
     * Takes a buffer with 4 bytes per pixel in row-major order. It crops the layout margins from
     * getMargins, whitens the padding margins and writes one byte per pixel: 0xFF for white, 0x00
     * for black.
     */
    @Override
    public Object generatePageData(int cutMode, byte[] buff, int width, int height, int marginTop, int marginLeft, int marginBottom, int marginRight, int reserved) {
        if (buff.length < width * 4 * height) {
            throw new JCPrinter.PrinterException(6656);
        }
        // Index order is [top, left, bottom, right]. For example, a 400x300 page with margins
        // [10,5,10,5] gives right=395, bottom=290 and 390*280 output bytes.
        int[] margins = getMargins(cutMode, 0, width, height);
        int right = width - margins[3];
        int bottom = height - margins[2];
        ByteBuffer buffer = ByteBuffer.allocate((right - margins[1]) * (bottom - margins[0]));

        // Runs after allocation. Negative padding is rejected. Padding that adds up to exactly the
        // width or height is allowed.
        if (marginLeft + marginRight > width || marginTop + marginBottom > height || marginTop < 0 || marginLeft < 0 || marginBottom < 0 || marginRight < 0) {
            throw new JCPrinter.PrinterException(5376);
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {

                // Skipping everything outside the crop means exactly one byte is put per kept
                // pixel, which fills the buffer allocated above.
                if (margins[1] > x || x >= right || margins[0] > y || y >= bottom) {
                    continue;
                }

                boolean isPaddingPixel = false;
                // 左右内边距判定
                if (x < margins[1] + marginLeft
                        || x > right - marginRight)
                {
                    isPaddingPixel = true;
                }
                // 上下内边距判定
                if (y < margins[0] + marginTop
                        || y >= bottom - marginBottom)
                {
                    isPaddingPixel = true;
                }

                // The source index uses the full width and four bytes per pixel, not the cropped
                // width.
                int i = (y * width + x) * 4;
                if (isPaddingPixel) {
                    buffer.put((byte) 0xFF);
                    continue;
                }
                int temp = 0xFF;

                try {
                    int tempb = buff[i + 1];
                    int tempg = buff[i + 2];
                    int tempr = buff[i + 3];
                    // -1 is 0xFF as a signed byte. A pixel stays white only if all three bytes are
                    // 0xFF; the first byte of each pixel is never read.
                    if (tempb == -1 && tempg == -1 && tempr == -1) {
                        temp = 0xFF;
                    } else {
                        temp = 0x000000;
                    }
                } catch (Exception e) {
                    // pixels outside the source data stay white
                }
                buffer.put((byte) temp);
            }
        }

        ImageParam image = new ImageParam();
        // This equals right - margins[1], so it matches the row length written into the buffer.
        image.width = width - margins[1] - margins[3];
        image.height = height - margins[0] - margins[2];
        image.data = buffer.array();

        PrintLogger.debug(AbstractPrintTask.class.getSimpleName(), "generatePageData", "pageHeight is " + image.height);
        if (image.width > getMaxWidth()) {
            throw new JCPrinter.PrinterException(6147);
        }

        if (image.width <= 0 || image.height <= 0) {
            throw new JCPrinter.PrinterException(6147);
        }
        PageData compressedData = createPageData(image.data, image.width, image.height, false, true);

        // Uses the uncropped width and height. With width 400 and getDpi() 8.0 this gives 50.0.
        compressedData.inch = (float) width / this.getDpi();
        compressedData.heightInch = (float) height / this.getDpi();
        compressedData.pixel = image.height;
        compressedData.columnPixel = image.width;
        compressedData.sourceData = image.data;
        compressedData.quantity = 0;
        return compressedData;
    }

    /**
     * invert=false and rightOrder=true are what generatePageData passes.
     */
    public PageData createPageData(byte[] data, int width, int height, boolean invert, boolean rightOrder) {
        return BitmapEncoder.compressBitmap(data, width, height, 200, this.getMaxWidth(), invert, rightOrder);
    }

    /**
     * Synchronized so that two submissions do not run printPage at the same time. Data is dropped
     * silently unless the state is 0, 1 or 5. printPage handles PrinterException itself; anything
     * else is only printed here.
     */
    @Override
    public synchronized void commitData(final PagePrintTask task, String parameter, String printImgType) {
        int state = this.state.get();
        // 只在空闲、已开始或状态5时接收数据
        if (state != 0 && state != 1 && state != 5) {
            return;
        }
        this.printTask = task;
        PrintLogger.debug(AbstractPrintTask.class.getSimpleName(), "commitData", "task is " + task.toString());
        this.currentPage = (PageData) task.pageData;
        try {
            printPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stream arguments are not used. If the state is already 6, pause has already sent
     * end-job, so this returns with the state left at 6.
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream) {
        PrintLogger.debug(AbstractPrintTask.class.getSimpleName(), "cancelJob", "call method");
        printTask = null;
        synchronized (lock) {
            if (state.get() != 6) {
                sendEndJob();
            } else {
                return true;
            }
        }
        // State 3 makes printPage return at once and stops handleException from reporting errors.
        state.set(3);
        EnabledFlag.getInstance().setEnabled(true);
        return true;
    }

    /**
     * Adopts the passed streams only where none are set. End-job is skipped when the state is 6 or
     * 3 because pause or cancelJob already sent it. The flag is re-enabled even if sending fails.
     */
    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream) {
        boolean isSuccess = true;
        try {
            if (this.outputStream == null) {
                this.outputStream = outputStream;
            }

            if (this.inputStream == null) {
                this.inputStream = inputStream;
            }

            int state = this.state.get();
            if (state != 6 && state != 3) {
                sendEndJob();
            }
            this.state.set(0);

        } catch (JCPrinter.PrinterException e) {
            isSuccess = false;
            handleException(e);
        } finally {
            EnabledFlag.getInstance().setEnabled(true);
        }
        return isSuccess;
    }

    public boolean isCancelled() {
        return state.get() == 3;
    }

    /**
     * Takes the lock, so it runs between pages or during the 10 ms wait in printPage. The loop
     * there stops because the state is no longer 1. callback must already be set by startJob.
     */
    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLogger.debug(AbstractPrintTask.class.getSimpleName(), "pause", "begin, state:" + state.get());
        synchronized (lock) {
            state.set(2);
            sendEndJob();
            state.set(6);
        }
        EnabledFlag.getInstance().setEnabled(true);

        OnPrintPause event = new OnPrintPause(true);
        callback.sdkCallback(event);

        PrintLogger.debug(AbstractPrintTask.class.getSimpleName(), "pause", "end, state:" + state.get());
    }

    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public PagePrintTask getPagePrintTask() {
        return printTask;
    }

    /**
     * Nothing is sent to the printer here. Because the state is 0, the next printPage sends print
     * start again.
     */
    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        PrintLogger.debug(AbstractPrintTask.class.getSimpleName(), "resume", "begin");
        state.set(0);

        if (this.callback != null) {
            OnPrintResume event = new OnPrintResume(true);
            this.callback.sdkCallback(event);
        }

        PrintLogger.debug(AbstractPrintTask.class.getSimpleName(), "resume", "end " + state);
    }

    /**
     * Nothing is sent here. Print start is sent on the first printPage.
     */
    @Override
    public void startJob(@NonNull GlobalCallback callback, InputStream inputStream, OutputStream outputStream) {
        this.pageIndex = 1;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.callback = callback;
        PrintLogger.info("NiimbotPrinterTask", "startJob", "inputStream:" + inputStream + "  this:" + this);
        try {
            EnabledFlag.getInstance().setEnabled(false);

            this.state.set(0);
            PrintLogger.info("NiimbotPrinterTask", "startJob", "设置为PRINT_STATE_IDLE");

        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
    }

    /**
     * Sends currentPage each pass until the task reports it is finished or the state leaves 1.
     */
    public void printPage() {
        PagePrintTask task = this.printTask;
        try {
            // Clears the ignored-error list each time a page is submitted.
            DataProcess.setIgnoredErrors(new byte[0]);

            if (needsReset()) {
                EnabledFlag.getInstance().setEnabled(false);
            }

            synchronized (this.lock) {
                PrintLogger.debug(AbstractPrintTask.class.getSimpleName(), "printPage", "begin state:" + state.get());
                if (state.get() == 2 || state.get() == 3) {
                    // 切停止之后, 不再去发送send pageDate命令
                    return;
                }

                PrintLogger.info("NiimbotPrinterTask", "startJob", "printPage");
                // Print start moves the state to 1, which the loop needs. In state 5 neither this
                // nor the loop runs.
                if (this.state.get() == 0) {
                    sendPrintStart();
                }

                while (task.isFinished() == false && this.state.get() == 1) {
                    PrintLogger.debug(AbstractPrintTask.class.getSimpleName(), "printPage", "send PageData begin");

                    // 开始打印页
                    sendPageStart();

                    // 设置板高
                    sendPageHeight(this.currentPage);

                    sendPrintData(this.currentPage);

                    // 结束打印页
                    sendEndPage();
                    task.markPagePrinted();

                    //进度回调
                    OnPrintProgress progress = new OnPrintProgress();
                    progress.pageIndex = task.getPageIndex();
                    progress.quantityIndex = task.getQuantityIndex();
                    this.notifyProgress(progress);
                    // 判断是否需要结束打印
                    if (this.printTask.remain <= 0 && this.state.get() == 2) {
                        PrintLogger.debug(AbstractPrintTask.class.getSimpleName(),
                                "startPrint", "pagePrintTask.remain is" + this.printTask.remain + "----print state is " + this.state);
                        break;
                    }
                    try {
                        // wait releases the lock for up to 10 ms, which lets pause or cancelJob
                        // get in between pages.
                        this.lock.wait(10);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and keeps printing.
                        Thread.currentThread().interrupt();
                    }
                    PrintLogger.debug(AbstractPrintTask.class.getSimpleName(), "printPage", "send PageData end, state:" + state.get());
                }
            }

        } catch (JCPrinter.PrinterException e) {
            // Any send error ends the loop and puts the task in state 4.
            this.state.set(4);
            this.handleException(e);
        }
        PrintLogger.debug(AbstractPrintTask.class.getSimpleName(), "printPage", "end state:" + this.state);
    }

    /**
     * Sends nothing if the state is already 1. On failure the state goes to 4 before the throw.
     */
    public void sendPrintStart() {
        if (this.state.get() != 1) {
            boolean success = DataSend.printStartInstructionSend(this.outputStream, this.inputStream) == 0;
            if (!success) {
                this.state.set(4);
                throw new JCPrinter.PrinterException(2306);
            }
        }
        PrintLogger.info("NiimbotPrinterTask", "startJob", "设置为PRINT_STATE_START");
        this.state.set(1);
    }

    //send page start
    public void sendPageStart() {
        if (DataSend.printPageStartInstructionSend(this.outputStream, this.inputStream, this.callback) == 0) {
            PrintLogger.info("NiimbotPrinterTask", "sendPageStart", "页开始成功");
        } else {
            this.state.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
    }

    //send page high
    public void sendPageHeight(final PageData page) {
        // Does not change the state itself. The catch in printPage sets 4.
        if (DataSend.printPageHeightInstructionSend(page.pixel, this.outputStream, this.inputStream, this.callback) != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    /**
     * Returns true by default, so printPage disables EnabledFlag for every page. A subclass
     * overrides this to skip that.
     */
    public boolean needsReset() {
        return true;
    }

    /**
     * Returns a fresh empty set, so the base class reports every error code. Subclasses override
     * this to mute codes.
     */
    public HashSet<Integer> getIgnoredErrors() {
        return new HashSet<>();
    }

    /**
     * Always logs. The callback is called only when it is set, the job is not cancelled and the
     * code is not ignored.
     */
    public void handleException(JCPrinter.PrinterException e) {
        PrintLogger.logException(AbstractPrintTask.class.getSimpleName(), "handleException", e);
        if (this.callback != null && !this.isCancelled() && !this.getIgnoredErrors().contains(e.errorCode)) {
            OnPrintError errorData = new OnPrintError();
            errorData.errorCode = e.errorCode;
            PrintLogger.info("NiimbotPrinterTask", "handleException", "打印异常" + e.errorCode);
            this.callback.sdkCallback(errorData);
        }
    }

    public void notifyProgress(final OnPrintProgress progress) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // callback is read when the post runs, not when it is queued.
                AbstractPrintTask.this.callback.sdkCallback(progress);
            }
        });

    }

    /**
     * 发送页结束请求
     */
    public void sendEndPage() {
        // A non-zero result throws; the state is changed by the caller.
        int result = DataCheck.checkEndPage(15, this.outputStream, this.inputStream, this.callback);
        PrintLogger.info(AbstractPrintTask.class.getSimpleName(), "sendEndPage", "receive response");
        if (result != 0) {
            throw new JCPrinter.PrinterException(5638);
        }
    }

    /**
     * 发送endjob消息
     *
     * @return 是否成功
     */
    public boolean sendEndJob() {
        // A failed reply is reported through the callback with printState 3 and returns false
        // instead of throwing. None of the callers here check the return value.
        PrintLogger.debug(AbstractPrintTask.class.getSimpleName(), "sendEndJob", "begin");
        try {
            if (DataCheck.checkEndJob(15, this.outputStream, this.inputStream) == 0) {
                return true;
            } else {
                if (callback != null) {
                    OnPrintError error = new OnPrintError();
                    error.errorCode = 5632;
                    error.printState = 3;
                    callback.sdkCallback(error);
                }
                return false;
            }
        } finally {
            PrintLogger.debug(AbstractPrintTask.class.getSimpleName(), "sendEndJob", "end");
        }
    }

    /**
     * Writes every compressed line of each compressed page. After each page, while the remaining
     * height is at least chunkHeight, it waits for a chunk check. For example, pixel=450 gives
     * checks 1 and 2 (450, then 250 left) and none at 50.
     */
    public void sendPrintData(final PageData currentPage) {
        int chunkIndex = 1;
        int currentPageHeight = currentPage.pixel;
        PrintLogger.debug(AbstractPrintTask.class.getSimpleName(), "sendPrintData", "pageHeight is " + currentPageHeight);
        for (PageData.CompressedPage page : currentPage.pages) {
            for (PageData.CompressedLine line : page.lines) {
                this.sendChunk(line);
            }
            if (currentPageHeight >= chunkHeight) {
                // The last argument is true only in state 0; inside the printPage loop the state
                // is 1.
                boolean isPrint = DataCheck.printCheckData200(this.outputStream, this.inputStream, chunkIndex, this.state.get() == 0);
                chunkIndex++;
                currentPageHeight -= chunkHeight;
                if (!isPrint) {
                    throw new JCPrinter.PrinterException(1539);
                }
            }
        }

    }

    /**
     * 向打印机发送数据
     * @param compressedLine
     */
    public void sendChunk(PageData.CompressedLine compressedLine) {

        // A failed write becomes PrinterException 5632, and scratchBuffer is left as it was.
        try {
            DataSend.writeData(this.outputStream, compressedLine.data);
            long currentSystemTime = System.currentTimeMillis();
            this.scratchBuffer = new StringBuffer();
            // busy-wait about 1 ms after each chunk
            do {
                if (System.currentTimeMillis() - currentSystemTime >= 1L) {
                    this.scratchBuffer = null;
                    return;
                }

                this.scratchBuffer.append("1111111111");
            } while (true);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * -1 becomes 5632. Any other non-zero result is thrown as its own code.
     */
    public void sendPrintTimes(int copies) {
        int pRet = DataSend.printTimesInstructionSend(copies, this.outputStream, this.inputStream, this.callback);
        if (pRet != 0) {
            if (pRet == -1) {
                throw new JCPrinter.PrinterException(5632);
            } else {
                throw new JCPrinter.PrinterException(pRet);
            }
        }
    }


    /**
     * Rounds up unless the fraction is below 1e-10, which absorbs floating-point error. With
     * getDpi() 8.0, 10 mm gives 80 and 10.1 mm (80.8) gives 81.
     */
    @Override
    public int mm2Pix(double mm) {
        double px = mm * this.getDpi();
        if (px - Math.floor(px) >= 1.0E-10D) {
            px = (double) ((int) px + 1);
        }
        return (int) px;
    }

    /**
     * Returns the index of the first match in [from, to), or -1 when either array is null or
     * empty. to is clamped to buff.length.
     */
    public int indexOf(byte[] buff, byte[] seek, int from, int to) {
        if (buff != null && seek != null && buff.length != 0 && seek.length != 0) {
            if (to > buff.length) {
                to = buff.length;
            }

            for (int i = from; i < to; ++i) {
                if (buff[i] == seek[0]) {
                    if (i + seek.length >= to) {
                        break;
                    }

                    int matched = 1;

                    while (true) {
                        if (matched >= seek.length || buff[i + matched] != seek[matched]) {
                            if (matched == seek.length) {
                                return i;
                            }
                            break;
                        }
                        ++matched;
                    }
                }
            }

            return -1;
        } else {
            return -1;
        }
    }
}
