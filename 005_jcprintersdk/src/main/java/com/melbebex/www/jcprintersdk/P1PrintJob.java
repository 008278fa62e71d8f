/*
 * Runs one printer model's page-by-page print protocol over the task's output and input streams.
 * printPage trims blank rows from the current page bitmap and compresses it. Then, while holding
 * lock, it sends the job start and page number once and the per-page instructions each time. It
 * then blocks in waitUntilProgressDone, which repeatedly calls waitProgress to poll the printer
 * for page confirmations and raise progress callbacks. The integer state, the lock monitor and the
 * waitingForProgress and cancelRequested flags are shared with pause and cancelJob, which end the
 * job from another caller. setTotalQuantityOfPrints must give a positive count before printPage,
 * and startJob resets the confirmed-page counter.
 */
package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class P1PrintJob extends ProtocolV2PrinterTask {

    /**
     * Shared instance created lazily by getInstance.
     */
    public static P1PrintJob instance;

    /**
     * Double-checked locking creates one job on the first call, and every later call returns that
     * same object.
     */
    public static P1PrintJob getInstance() {
        if (instance == null) {
            synchronized (P1PrintJob.class) {
                if (instance == null) {
                    instance = new P1PrintJob();
                }
            }
        }
        return instance;
    }
    /**
     * Set by setTotalQuantityOfPrints. printPage refuses to print unless it is positive, and it is
     * sent as the second argument of the page-number instruction.
     */
    public int totalCopies;
    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) {
        this.totalCopies = totalQuantityOfPrints;
    }

    @Override
    public void startJob(@NonNull GlobalCallback callback, InputStream is, OutputStream os) {
        super.startJob(callback, is, os);
        // 重置当前页码
        currentPage2 = 0;
    }

    /**
     * Asks BitmapFileUtils for a trim size for cutting on both sides, clamps a negative result to
     * 0, and returns it in the second and fourth slots with 0 in the others.
     */
    @Override
    public int[] getMargins(int pageIndex, int copies, double widthMm, double heightMm) {
        int pixels = BitmapFileUtils.getTrimming(copies, (int) widthMm, (int) heightMm, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (pixels <= 0) {
            pixels = 0;
        }
        return new int[]{0, pixels, 0,pixels};
    }

    /**
     * The same 11.81 factor that mm2Pix and pixelsToMm use to convert millimetres to pixels.
     */
    @Override
    public float getDpi() {
        return 11.81f;
    }

    /**
     * The pixel width limit, passed to both getMargins and the compressor in createPageData.
     */
    @Override
    public int getMaxWidth() {
        return 672;
    }
    /**
     * Always rounds up: 10 mm gives 118.1, whose fractional part is above the 1e-10 tolerance, so
     * the result is 119. A value within that tolerance of an integer is only truncated.
     */
    @Override
    public int mm2Pix(double mm) {
        double value = mm * 11.81;
        if (value - Math.floor(value) >= 1.0E-10D) {
            value = (double) ((int) value + 1);
        }
        return (int) value;
    }
    /**
     * Rounds toward positive infinity at two decimals: 119 px / 11.81 = 10.0762..., which becomes
     * 10.08.
     */
    public double pixelsToMm(double pixels) {
        BigDecimal mm = new BigDecimal(pixels / 11.81);
        return mm.setScale(2, BigDecimal.ROUND_CEILING).doubleValue();
    }

    /**
     * Also sent as the page height and converted to millimetres as ribbonUsed in each progress
     * notification.
     */
    public int remainingLength; // 去除白边后的图像高度
    /**
     * Counts of blank rows found at the top and bottom of the current page bitmap.
     */
    public int marginTop, marginBottom;

    /**
     * Skipped once state is 1, so the job-start instruction goes out only before the first page. A
     * nonzero reply becomes exception 2306.
     */
    @Override
    public void sendPrintStart() {
        if (state.get() != 1) {
            int result = DataSend.printStartInstructionSend(outputStream, inputStream);
            if (result != 0)
                throw new JCPrinter.PrinterException(2306);
        }
    }
    /**
     * On a nonzero reply, sets state 4 and throws that code. On success, sets state 1, which makes
     * printPage send page data and stops later start or page-number sends.
     */
    public void sendPageNumber(int page, int bSaleRate) {
        if (state.get() != 1) {
            int result = DataSend.printPageNumberInstructionSend(page, bSaleRate,
                    outputStream, inputStream, callback);
            if (result != 0) {
                state.set(4);
                throw new JCPrinter.PrinterException(result);
            }
            state.set(1);
        }
    }
    /**
     * Sends remainingLength rather than pageData.height, so the printer gets the trimmed height.
     */
    @Override
    public void sendPageHeight(PageData pageData) {
        int result = DataSend.sendPageSize(remainingLength,
                pageData.bytesPerRow,
                outputStream, inputStream, callback);
        if (result == 0) return;
        state.set(4);
        throw new JCPrinter.PrinterException(result);
    }

    /**
     * Takes currentPage, measures its blank margins and builds compressed data. Under lock it then
     * sends the instruction sequence and blocks until the printer confirms the pages or the state
     * leaves 1. Any PrinterException inside the locked block sets state 4 and goes to
     * handleException instead of propagating.
     */
    @Override
    public void printPage() {
        cancelRequested = false;
        waitingForProgress = false;
        DataProcess.setIgnoredErrors(new byte[0]);
        EnabledFlag.getInstance().setEnabled(false);
        PageData pd = currentPage;

        byte[] allBytes = pd.data;

        marginTop = BitmapEncoder.countLeadingBlankLines(allBytes, pd.bytesPerRow);
        marginBottom = BitmapEncoder.countTrailingBlankLines(allBytes, pd.bytesPerRow);

        // Trailing blank rows equal to the height means the whole page is blank. In that case a
        // fixed 60-row empty frame is printed instead, with 30 bytes per row and a top margin of
        // 30.
        if (pd.height == marginBottom) {
            List<List<byte[]>> rawPages = new ArrayList<>();
            remainingLength = 60;
            List<byte[]> rawLines = new ArrayList<>();
            rawLines.add(BitmapEncoder.encodeEmptyFrame(remainingLength, (byte) 0, (byte) 0));
            rawPages.add(rawLines);
            pd = BitmapEncoder.buildCompressedResult(rawPages);
            pd.height = 60;
            pd.bytesPerRow = 30;
            marginTop=30;
        } else {
            // For example, height 400 with 20 blank rows on top and 30 at the bottom leaves 350
            // rows. The compressor still receives the full untrimmed bitmap.
            remainingLength = pd.height - marginTop - marginBottom;
            pd = createPageData(
                    allBytes,
                    pd.bytesPerRow,
                    pd.height,
                    true,
                    true);
        }
        // Compares against the original currentPage height, not the substituted blank frame.
        if (marginTop > currentPage.height || marginBottom > currentPage.height || remainingLength <= 0) {
            throw new JCPrinter.PrinterException(6145);
        }

        // This throw sits outside the try block, so a non-positive copy count reaches the caller
        // without handleException or a state change.
        if (totalCopies > 0) {

            try {
                synchronized (lock) {
                    PrintLog.logDebug(P1PrintJob.class.getSimpleName(),
                            "printPage", "sendPageStart Queue :" + state);

                    // Sending start and page number only from state 0 means they happen once per
                    // job. sendPageNumber moves the state to 1 so the branch below runs in the
                    // same call.
                    if (state.get() == 0) {
                        sendPrintStart();
                        // 发送页码
                        sendPageNumber(currentPage2, totalCopies);
                    }
                    // The order is page start, top margin, trimmed height, copies, compressed
                    // rows, then end of page.
                    if (state.get() == 1) {
                        sendPageStart();
                        // 发送边距
                        sendMarginTop(marginTop);
                        sendPageHeight(pd);
                        sendPrintTimes2(this.printTask.copies);
                        sendPrintData(pd);
                        sendEndPage();
                        try {
                            // Set before the wait so that a pause arriving now cancels the page in
                            // progress instead of only ending the job.
                            waitingForProgress = true;
                            // Object.wait releases the monitor for up to 10 ms, letting a blocked
                            // pause or cancelJob enter.
                            lock.wait(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        waitUntilProgressDone();
                    } else {
                        PrintLog.logError(B32PrintTask.class.getSimpleName(), "printPage",
                                "failed to send page data cause of wrong state:" + state.get());
                    }
                }
            } catch (JCPrinter.PrinterException e) {
                state.set(4);
                handleException(e);
            }
        } else {
            throw new JCPrinter.PrinterException(24737);
        }
    }

    /**
     * Ends printing and reports OnPrintPause(true), re-enabling EnabledFlag first. The early
     * returns on error 1280 skip both the re-enable and the callback.
     */
    @Override
    public void pause(InputStream is, OutputStream os) {
        PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(),
                "pause", "begin, state:" + state.get());

        // After a failure (state 4), only the end-job check is sent. Its errors are ignored.
        if (state.get() == 4) {
            synchronized (lock) {
                try {
                    state.set(2);
                    DataCheck.checkEndJob(15, os, is);
                } catch (Exception e) {
                }
            }
            EnabledFlag.getInstance().setEnabled(true);
            callback.sdkCallback(new OnPrintPause(true));
            return;
        }
        synchronized (lock) {
            if (state.get() == 1) {
                cancelRequested = true;
                // If no page is awaiting confirmation, ending the job is enough. Otherwise the
                // page is cancelled first and then the job is ended.
                if (!waitingForProgress) {
                    try {
                        PrintLog.logDebug("P1NewPrintTask", "pause", "未等页码时点暂停直接发总结束");
                        state.set(2);
                        DataCheck.checkEndJob(15, os, is);
                    } catch (Exception ignore) {
                    }
                } else {
                    try {
                        DataSend.cancelPrintInstructionSend(os, is);
                    } catch (Exception e) {
                        PrintLog.logInfo("P1NewPrintTask", "pause", "取消异常cancel");
                        if (e instanceof JCPrinter.PrinterException) {
                            JCPrinter.PrinterException e1 = (JCPrinter.PrinterException) e;
                            // Error 1280 during cancel is handed to handleException and stops the
                            // pause. Other errors fall through to ending the job.
                            if (e1.errorCode == 1280) {
                                handleException((JCPrinter.PrinterException) e);
                                return;
                            }
                        }
                    }
                    try {
                        // Briefly releases the monitor so that a polling printPage can observe
                        // cancelRequested before the end-job is sent.
                        lock.wait(10);
                    } catch (Exception e) {
                    }
                    try {
                        state.set(2);
                        sendEndJob();
                        state.set(6);
                    } catch (Exception e) {
                        PrintLog.logInfo("P1NewPrintTask", "pause", "取消异常EndJob");
                        if (e instanceof JCPrinter.PrinterException) {
                            JCPrinter.PrinterException e1 = (JCPrinter.PrinterException) e;
                            if (e1.errorCode == 1280) {
                                handleException((JCPrinter.PrinterException) e);
                                return;
                            }
                        }
                    }
                }
            }
            // Every path that reaches here leaves state 6, whether or not a page was in progress.
            state.set(6);
        }
        EnabledFlag.getInstance().setEnabled(true);
        callback.sdkCallback(new OnPrintPause(true));
        PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "pause", "end, state:" + state.get());
    }

    /**
     * Always returns true, but exceptions from the instruction sends themselves propagate to the
     * caller.
     */
    @Override
    public boolean cancelJob(OutputStream os, InputStream is) {
        PrintLog.logDebug("P1NewPrintTask", "cancelJob", " begin");
        cancelRequested = true;

        synchronized (lock) {
            // 已在结束或已暂停时直接发送结束任务
            if (state.get() == 2 || state.get() == 6) {
                DataCheck.checkEndJob(15, os, is);
                return true;
            }
        }

        synchronized (lock) {
            // A page still awaiting confirmation is cancelled before the end-job is sent.
            if (state.get() == 1 && waitingForProgress) {
                DataSend.cancelPrintInstructionSend(os, is);
                try {
                    lock.wait(10);
                    state.set(3);
                } catch (Exception e) {
                }
            }
            sendEndJob();
            state.set(3);
        }

        EnabledFlag.getInstance().setEnabled(true);
        PrintLog.logDebug("P1NewPrintTask", "cancelJob", " end");
        return true;
    }

    /**
     * Number of pages the printer has confirmed. It is reset by startJob and sent as the page
     * number when the job starts.
     */
    public int currentPage2 = 0; // 当前页
    /**
     * True from sending a page until the printer confirms the last page or reports an error.
     */
    public boolean waitingForProgress;
    /**
     * When true, waitUntilProgressDone swallows polling errors so that pause and cancel can finish
     * the job.
     */
    public boolean cancelRequested = false; // 是否请求取消


    /**
     * Polls up to 300 times, 100 ms apart. It returns true on a new page number and false if the
     * job was ended (state 2 or 3). It throws on a printer error, a missing reply or timeout, and
     * in each of those cases sets state 4 first.
     */
    @Override
    public boolean waitProgress() {
        // 轮询打印机回执，收到新页码时通知进度
        for (int i = 0; i < 300; i++) {
            // 等待完成-------------------------------------------
            byte[] finish = DataSend.printWaitPageNumber(outputStream, inputStream);
            // A null reply is treated as a lost connection: state 4 and exception 5644.
            if (finish != null) {
                if ((state.get() != 2) && (state.get() != 3)) {
                    final int indexError = indexOfBytes(finish, CommandHeads.PRINT_ERROR_HEAD);
                    if (indexError != -1) {
                        // An error head is acted on only when its first three bytes are 0x55 0x55
                        // 0xDB. Otherwise the poll sleeps and retries without looking for a page
                        // number.
                        if ((finish[indexError] & 0xff) == 0x55
                                && (finish[indexError + 1] & 0xff) == 0x55
                                && (finish[indexError + 2] & 0xff) == 0xdb) {
                            state.set(4);

                            // The error byte sits four bytes after the head. Three printer codes
                            // are remapped before the byte is thrown shifted left by 8, so 14
                            // becomes 13 and is thrown as 3328.
                            int index = 4 + indexError;
                            if (index < finish.length) {
                                // 错误码映射
                                switch (finish[index]) {
                                    case 14:
                                        finish[index] = 13;
                                        break;
                                    case 15:
                                        finish[index] = 12;
                                        break;
                                    case 10:
                                        finish[index] = 20;
                                        break;
                                    default:
                                        break;
                                }
                                waitingForProgress = false;
                                throw new JCPrinter.PrinterException(finish[index] << 8);
                            } else {
                                waitingForProgress = false;
                                throw new JCPrinter.PrinterException(5644);
                            }
                        }
                    } else {
                        final int indexFinish = indexOfBytes(finish, CommandHeads.PAGE_NUMBER_HEAD);
                        if (indexFinish != -1) {
                            if ((finish[indexFinish] & 0xff) == 0x55
                                    && (finish[indexFinish + 1] & 0xff) == 0x55
                                    && (finish[indexFinish + 2] & 0xff) == 0xb3) {
                                if (finish.length >= indexFinish + 6) {
                                    // Combines a big-endian page number from bytes 4 and 5 after
                                    // the head. For example, 0x00 0x03 gives 3, and the low byte
                                    // is read unsigned.
                                    int page = ((finish[indexFinish + 4]) << 8) +
                                            ByteUtil.byte2int(finish[indexFinish + 5]);
                                    if (page != lastPage) {
                                        PrintLog.logInfo("P1NewPrintTask", "waitProgress",
                                                "page:" + page + "   lastPage:" + lastPage);

                                        // One progress callback is raised per page advanced:
                                        // lastPage 1 and page 3 give two notifications. If the
                                        // number goes down, none are raised, but lastPage still
                                        // moves.
                                        int deltaPages = page - lastPage;
                                        lastPage = page;

                                        for (int j = 0; j < deltaPages; j++) {
                                            currentPage2 = currentPage2 + 1;
                                            // 通知进度回调
                                            printTask.onPagePrinted();
                                            OnPrintProgress progress = new OnPrintProgress(
                                                    printTask.getPageIndex(), printTask.getCopyIndex());
                                            progress.ribbonUsed = pixelsToMm(remainingLength);
                                            notifyProgress(progress);
                                        }

                                        // 如果已经是最后一页，标记结束
                                        if (printTask.isFinished()) {
                                            // Clearing the flag after the last page makes a later
                                            // pause skip the cancel instruction.
                                            waitingForProgress = false;
                                        }

                                        // Releases the monitor briefly before returning, giving a
                                        // waiting pause or cancelJob a chance to run between
                                        // pages.
                                        try {
                                            lock.wait(10);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    return false;
                }
            } else {
                state.set(4);
                throw new JCPrinter.PrinterException(5644);
            }

            // 一段固定timeout-------------------------------------------
            try {
                // Sleep does not release lock, so pause and cancelJob stay blocked while the
                // printer is silent. Together the 300 polls allow about 30 s.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached after 300 polls without a new page number or an ended job.
        state.set(4);
        throw new JCPrinter.PrinterException(5644);
    }


    /**
     * Returns a new empty set, so this job ignores no printer errors.
     */
    @Override
    public HashSet<Integer> getIgnoredErrors() {
        return new HashSet<>();
    }

    /**
     * Sends the per-page copy count. A nonzero reply sets state 4 and is thrown as the exception
     * code.
     */
    public void sendPrintTimes2(int copy) {
        int result = DataSend.printTimesInstructionSend(
                copy, outputStream, inputStream, callback);
        if (result == 0) return;
        state.set(4);
        throw new JCPrinter.PrinterException(result);
    }

    /**
     * The parameter carries the top blank-row count, not a page number. Failure is handled the
     * same way as in sendPrintTimes2.
     */
    public void sendMarginTop(int page) {
        int result = DataSend.printMarginTopInstructionSend(
                page, outputStream, inputStream, callback);
        if (result == 0) return;
        state.set(4);
        throw new JCPrinter.PrinterException(result);
    }
    /**
     * Sends every compressed line of every page. After each page it verifies receipt while at
     * least chunkHeight trimmed rows remain, numbering the checks from 1.
     */
    @Override
    public void sendPrintData(PageData pageData) {
        int toBeSent = remainingLength;
        int sentChunks = 1;
        for (CompressedPage page : pageData.pages) {
            for (CompressedLine line : page.lines) {
                sendChunk(line);
            }
            // For example, with chunkHeight 200 and 450 rows, checks follow the first two pages
            // (450, 250, then 50 left), and the third, partial page goes unchecked.
            if (toBeSent < chunkHeight) {
                continue;
            }

            // The last argument is true only before the job has started (state 0). A failed check
            // sets state 4 and throws 1539.
            boolean checked = DataCheck.printCheckData200(
                    outputStream, inputStream, sentChunks++, (state.get() == 0));
            toBeSent -= chunkHeight;
            if (!checked) {
                state.set(4);
                throw new JCPrinter.PrinterException(1539);
            }
        }
    }
    /**
     * Waits for the end-of-page reply, passing 20. Any nonzero result becomes 5638 without
     * changing the state here, although printPage's catch sets state 4.
     */
    @Override
    public void sendEndPage() {
        int result = DataCheck.checkEndPage(
                20,
                outputStream, inputStream, callback);
        PrintLog.logInfo(AbstractPrintTask.class.getCanonicalName(),
                "sendEndPage", "receive response");

        if (result == 0) return;
        throw new JCPrinter.PrinterException(5638);
    }
    /**
     * Compresses with a fixed 200 and the width limit, passing both compression flags through
     * unchanged.
     */
    @Override
    public PageData createPageData(byte[] data, int bytesPerRow, int pixelHeight,
                                   boolean rleCompression, boolean enc200) {
        PageData pd = BitmapEncoder.compressBitmap(
                data, bytesPerRow, pixelHeight, 200,
                getMaxWidth(), rleCompression, enc200);
        return pd;
    }

    /**
     * 阻塞直到本次打印任务的所有页都回调结束
     * waitProgress()
     */
    public final void waitUntilProgressDone() {
        PrintLog.logDebug("P1NewPrintTask", "waitProgressResponse", "begin");
        // The loop stops when the task finishes or the state leaves 1. A waitProgress false return
        // leaves the state at 2 or 3, so the loop ends. When waitProgress itself throws, it has
        // already set state 4, so a swallowed error also ends the loop on the next check.
        while (printTask != null && !printTask.isFinished() && state.get() == 1) {
            try {
                waitProgress(); // 该方法内部会 while(...) + sleep 等待页码/完成
            } catch (JCPrinter.PrinterException ex) {
                // Rethrown only when no cancel or pause was requested, so printPage's catch can
                // report the error.
                if (cancelRequested) {
                    // 如果是用户主动取消，就不再往外抛，以免中断流程
                    continue;
                }
                throw ex;
            } catch (Exception e) {
                if (cancelRequested) {
                    continue;
                }
                throw e;
            }
        }
        PrintLog.logDebug("P1NewPrintTask", "waitProgressResponse", "end");
    }
}
