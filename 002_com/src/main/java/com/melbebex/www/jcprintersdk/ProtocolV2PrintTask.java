/*
 * Drives a print job page by page. Under the shared lock it sends a start instruction when the
 * state is 0, then for each page sends page start, size, line data and page end. It then blocks in
 * waitProgress, polling the printer until the page counter it reports moves. Progress is tracked
 * through lastPage, which startJob and a fresh start reset to 0; each increase is applied to
 * pageQuantity and reported through notifyProgress. Failures surface as
 * JCPrinter.PrinterException, end with state 4 and are passed to handleException.
 */
package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.PageData.PageLine;
import com.melbebex.www.jcprintersdk.PageData.PageSet;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * ProtocolV2 打印任务
 *
 */
public abstract class ProtocolV2PrintTask extends BasePrintTask {
    /**
     * This is the last page counter the printer reported; the difference from each new report is
     * the number of pages counted as done.
     */
    public int lastPage = 0;
    /**
     * 连续收到空回复的次数
     */
    public int waitCount = 0;

    /**
     * 逐页发送打印数据并等待打印进度
     */
    @Override
    public void printPage() {
        try {
            // The ignored-error list is reset to empty at the start of every run.
            DataProcess.setIgnoredErrors(new byte[0]);
            if (shouldHoldState()) {
                PrintStateHolder.getInstance().setEnabled(false);
            }
            synchronized (lock) {
                // The start instruction is sent only in state 0; in any other state it is skipped
                // and lastPage keeps its value.
                if (printState.get() == 0) {
                    sendStartInstruction();
                    lastPage = 0;
                }
                // The loop continues while pages remain and the state is 1. pageQuantity only
                // advances inside waitProgress, and a false return from it on state 2 or 3 makes
                // this test fail and end the loop.
                while (!pageQuantity.isFinished() && printState.get() == 1) {
                    PrintLog.logDebug("ProtocolV2PrinterTask", "printPage", "send PageData begin");
                    sendPageStart();
                    sendPageSize(pageData);
                    sendPrintData(pageData);
                    sendEndPage();
                    waitProgress();
                    PrintLog.logDebug("ProtocolV2PrinterTask", "printPage", "send PageData end, state:" + printState.get());
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // Any printer exception raised in the steps above ends the job with state 4 before it
            // is handed to handleException.
            printState.set(4);
            handleException(e);
        } finally {
            synchronized (lock) {
                try {
                    // wait(10) releases the lock for up to 10 ms, on both the success and the
                    // failure path, so that other threads synchronized on it can run before the
                    // method returns.
                    lock.wait(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        PrintLog.logDebug("ProtocolV2PrinterTask", "printPage", "end state:" + printState);
    }

    @Override
    public void sendPageSize(PageData pageData) {
        // Any non-zero result aborts the page with code 5642.
        int ret = DataSend.sendPageSize(pageData.widthDots, pageData.heightDots, outputStream, inputStream, callback);
        if (ret != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    @Override
    public void setTotalQuantityOfPrints(int count) {
    }

    @Override
    public void startJob(@NonNull PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        // lastPage must be reset before the base class starts the job, because waitProgress counts
        // pages as the difference from it; a leftover value would miscount the first progress
        // report.
        lastPage = 0;
        PrintLog.logDebug("ProtocolV2PrinterTask", "sendPrintData", "lastPage =" + lastPage);
        super.startJob(callback, inputStream, outputStream);
    }

    @Override
    public void sendPrintData(PageData pageData) {
        // pageHeight starts at widthDots and is reduced by pageLimit after each acknowledged set.
        int pageHeight = pageData.widthDots;//此版本高度是宽度
        PrintLog.logDebug(BasePrintTask.class.getSimpleName(), "sendPrintData", "pageHeight is " + pageHeight);
        int i = 1;
        for (PageSet pageSet : pageData.pageSets) {
            for (PageLine pageLine : pageSet.lines) {
                writeLine(pageLine);
            }
            int pageHeightTemp;
            // This is the block height sent with each set. If the remaining height is below
            // pageLimit, widthDots is sent; otherwise i * 200, where i counts sets from 1. For
            // example, the first two sets of a tall page send 200 and then 400.
            if (pageHeight < pageLimit) {
                pageHeightTemp = pageData.widthDots;
            } else {
                pageHeightTemp = i * 200;
            }
            // sendPageWithRetry either returns 1 or throws, so pageHeight is lowered by pageLimit
            // after every set that gets through.
            int result = sendPageWithRetry(pageHeightTemp, pageSet);
            if (result == 1) {
                pageHeight -= pageLimit;
            }
            i++;
        }
    }

    public final int sendPageWithRetry(int pageHeightTemp, PageSet pageSet) {
        // There are at most 10 checks per block. Result 1 accepts the block, 3 rewrites the
        // block's lines before the next check, and any other result just checks again. Ten tries
        // without a 1 throw code 1539.
        final int maxRetryCount = 10;
        int result;
        for (int i = 0; i < maxRetryCount; i++) {
            result = DataCheck.printCheckDataDataResend(outputStream, inputStream, pageHeightTemp, printState.get() == 0);
            PrintLog.logInfo("ProtocolV2PrinterTask", "sendPrintData", "result:" + result);
            if (result == 1) {
                return 1;
            }
            // 需要重发本块数据
            if (result == 3) {
                for (PageLine pageLine : pageSet.lines) {
                    writeLine(pageLine);
                }
            }
        }
        throw new JCPrinter.PrinterException(1539);
    }

    public boolean waitProgress() {
        // waitCount counts consecutive all-zero 30-byte replies, and five in a row fail the job.
        waitCount = 0;
        // Each poll that neither returns nor throws is followed by a 100 ms sleep, so 300 polls
        // wait at least 30 seconds before the timeout throws 5644.
        for (int i = 0; i < 300; i++) {
            byte[] msg = DataSend.printWaitPageNumber(outputStream, inputStream);
            if (msg == null) {
                // Every failure path sets the heartbeat flag and state 4 before throwing.
                PrintCommands.heartbeatEnabled = true;
                printState.set(4);
                throw new JCPrinter.PrinterException(5644);
            }
            if (Arrays.equals(msg, new byte[30])) {
                waitCount++;
                if (waitCount == 5) {
                    PrintCommands.heartbeatEnabled = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(5644);
                }
            } else {
                waitCount = 0;
                // Once the state is 2 or 3, the wait ends without error and returns false to
                // printPage's loop.
                if (printState.get() == 2 || printState.get() == 3) {
                    return false;
                }
                int index1 = indexOfBytes(msg, PrintCommands.cmdTypeThirtySeven);
                if (index1 != -1) {
                    // A match at the cmdTypeThirtySeven index marks an error reply. The byte four
                    // places after it, if present, shifted left by 8 becomes the error code; for
                    // example, 0x11 gives 4352. Without that byte the code is 5644.
                    if (msg[index1] == (byte) 0x55 && msg[index1 + 1] == (byte) 0x55 && msg[index1 + 2] == (byte) 0xDB) {
                        PrintCommands.heartbeatEnabled = true;
                        printState.set(4);
                        if (index1 + 4 < msg.length) {
                            throw new JCPrinter.PrinterException(msg[index1 + 4] << 8);
                        } else {
                            throw new JCPrinter.PrinterException(5644);
                        }
                    }
                } else {
                    // The progress reply is only looked for when cmdTypeThirtySeven is absent; if
                    // that header is present without the error match, the loop just sleeps and
                    // polls again.
                    int index2 = indexOfBytes(msg, PrintCommands.cmdTypeSeventySeven);
                    if (index2 != -1 && msg[index2] == (byte) 0x55 && msg[index2 + 1] == (byte) 0x55 && msg[index2 + 2] == (byte) 0xB3) {
                        if (msg.length >= index2 + 6) {
                            // The page counter is built from two bytes: the high byte as a signed
                            // shift, and the low byte through byte2int. For example, 0x01 and 0x02
                            // give 258.
                            int page = (msg[index2 + 4] << 8) + ByteUtil.byte2int(msg[index2 + 5]);
                            // A report equal to lastPage is ignored and polling continues.
                            if (page != lastPage) {
                                PrintLog.logInfo("ProtocolV2PrinterTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                                // One decrement and one progress callback run per page between
                                // lastPage and page; for example, lastPage 3 and page 5 give two.
                                // If page is lower, j is negative, nothing is counted, but
                                // lastPage still moves back.
                                int j = page - lastPage;
                                lastPage = page;
                                for (int k = 0; k < j; k++) {
                                    pageQuantity.decrement();
                                    notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone());
                                }
                                try {
                                    // This wait is legal when reached from printPage, which holds
                                    // lock, and it briefly releases that lock.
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
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        PrintCommands.heartbeatEnabled = true;
        printState.set(4);
        throw new JCPrinter.PrinterException(5644);
    }


    /**
     * Returns the first index where find starts, or -1 for null or empty input. A match is only
     * tried where i + find.length < source.length, so at least one byte must follow the pattern;
     * for example, a 3-byte pattern in a 3-byte array gives -1.
     */
    public static int indexOfBytes(byte[] source, byte[] find) {
        if (source == null || find == null || source.length == 0 || find.length == 0) {
            return -1;
        }
        int len = source.length;
        for (int i = 0; i < len; i++) {
            if (source[i] == find[0] && i + find.length < len) {
                int j = 1;
                while (j < find.length && source[i + j] == find[j]) {
                    j++;
                }
                if (j == find.length) {
                    return i;
                }
            }
        }
        return -1;
    }
}
