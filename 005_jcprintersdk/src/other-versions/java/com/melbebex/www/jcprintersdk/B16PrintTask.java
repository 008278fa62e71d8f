/*
 * Drives one print job on the B16 printer under a shared lock: printPage sends the job start once,
 * then for each page clears errors, sends page start, height, image rows and page end, and polls
 * the printer for page numbers until the task is done. The state integer is shared with pause and
 * cancelJob. While a page prints, those two can enter the same monitor only when the poll loop
 * sits in lock.wait(10), since Thread.sleep keeps the monitor held. stopRequested and pageSent
 * tell them and the poll loop whether to drop errors and whether a stop needs a cancel before the
 * end-job.
 */
package com.melbebex.www.jcprintersdk;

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
import java.util.Arrays;

/**
 * B16
 * <p>
 * printPage
 * 1、第一次打印：start job
 * 2、发送打印图片：
 * （1）page start
 * （2）page high
 * （3）图片行数据
 * （4）page end
 * （5）等待返回进度
 */
public class B16PrintTask extends ProtocolV2PrinterTask {
    /**
     * Set by pause and cancelJob and cleared at the start of printPage and by resume; while it is
     * true, waitProgressResponse swallows poll errors instead of rethrowing them.
     */
    public boolean stopRequested = false;
    /**
     * True from the moment page end is sent until the task finishes or polling stops; pause uses
     * it to choose cancel-then-end-job over a direct end-job.
     */
    public boolean pageSent;

    public static B16PrintTask instance;

    public static B16PrintTask getInstance() {
        if (instance == null) {
            synchronized (B16PrintTask.class) {
                if (instance == null) {
                    instance = new B16PrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public void printPage() {
        PrintLogger.debug("B16NewPrintTask", "printPage", "begin");
        try {
            // Both flags are reset for each page, so a stop from an earlier page does not hide
            // this page's errors.
            stopRequested = false;
            pageSent = false;
            // Disabled here and enabled again only by pause and cancelJob.
            EnabledFlag.getInstance().setEnabled(false);
            DataProcess.setIgnoredErrors(new byte[]{10});
            synchronized (lock) {
                // The start job goes out only for state 0, with lastPage reset so page numbers
                // count from zero. The next check is a separate if, so a state changed by
                // sendPrintStart is seen in the same call.
                if (state.get() == 0) {
                    this.lastPage = 0;
                    sendPrintStart();
                }
                if (state.get() == 1) {
                    //是否允许打印，即清除错误状态指令
                    checkAllowPrint();
                    sendPageStart();
                    sendPageHeight(currentPage);
                    sendPrintData(currentPage);
                    sendEndPage();
                    // Set before polling, so a pause arriving during the wait knows the printer
                    // already holds this page.
                    this.pageSent = true;
                    waitProgressResponse();
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // A printer error marks state 4, the same value every failure in waitProgress sets,
            // before handleException reports it.
            state.set(4);
            handleException(e);
        } finally {
            synchronized (lock) {
                // Wakes any thread waiting on lock, whether the page succeeded or failed.
                lock.notifyAll();
            }
            PrintLogger.debug("B16NewPrintTask", "printPage", "end");
        }
    }

    @Override
    public boolean waitProgress() {
        zeroResponseCount = 0;
        // Polls at most 300 times with a 100 ms sleep between polls, so without a new page number
        // the wait ends with error 5644 after roughly 30 s plus read time.
        for (int i = 0; i < 300; i++) {
            byte[] data = DataSend.printWaitPageNumber(outputStream, inputStream);
            if (data == null) {
                state.set(4);
                throw new JCPrinter.PrinterException(5644);
            }
            // A response of all zero bytes, of any length, counts as empty. Five in a row abort
            // with 5644, and the continue skips the 100 ms sleep, so empty replies are retried at
            // once.
            if (Arrays.equals(data, new byte[data.length])) {
                zeroResponseCount++;
                if (zeroResponseCount == 5) {
                    state.set(4);
                    throw new JCPrinter.PrinterException(5644);
                }
                continue;
            } else {
                zeroResponseCount = 0;
            }
            // A pause or cancel that already set state 2 or 3 ends polling with false and no
            // error.
            if (state.get() == 2 || state.get() == 3) {
                return false;
            }
            // A reply carrying P1 is checked only for the error header; the page-number header is
            // looked for only after L1.
            int start = indexOfBytes(data, PrinterCommands.P1);
            if (start == -1) {
                start = indexOfBytes(data, PrinterCommands.L1);
                if (start != -1) {
                    if (data[start] == (byte) 0x55 && data[start + 1] == (byte) 0x55 && data[start + 2] == (byte) 0xB3) {
                        if (data.length >= start + 6) {
                            // The page number is big-endian in bytes 4 and 5 after the match, so
                            // 0x00 0x03 gives 3.
                            int page = (data[start + 4] << 8) + ByteUtil.byte2int(data[start + 5]);
                            if (page != lastPage) {
                                PrintLogger.info("B16NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                                // Each page moved gets one advance and one progress callback:
                                // lastPage 1 and page 3 give a gap of 2 and two callbacks.
                                int gap = page - lastPage;
                                lastPage = page;
                                for (int j = 0; j < gap; j++) {
                                    printTask.advance();
                                    OnPrintProgress rs = new OnPrintProgress();
                                    rs.pageIndex = printTask.getPageIndex();
                                    rs.quantityIndex = printTask.getQuantityIndex();
                                    notifyProgress(rs);
                                    if (printTask.isDone()) {
                                        pageSent = false;
                                    }
                                }
                                try {
                                    // lock.wait needs the monitor, which printPage holds around
                                    // this call, and the short wait lets pause or cancelJob in.
                                    lock.wait(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                        }
                    }
                }
            } else {
                // An error header sets state 4 and throws byte 4 after the match shifted left by
                // 8, so 0x02 becomes 512; a reply too short for that byte gives 5644.
                if (data[start] == (byte) 0x55 && data[start + 1] == (byte) 0x55 && data[start + 2] == (byte) 0xDB) {
                    state.set(4);
                    if (start + 4 < data.length) {
                        throw new JCPrinter.PrinterException(data[start + 4] << 8);
                    }
                    throw new JCPrinter.PrinterException(5644);
                }
            }
            //默认延时 100ms
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        state.set(4);
        throw new JCPrinter.PrinterException(5644);
    }

    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        // Cleared before super.resume so that poll errors are rethrown again.
        stopRequested = false;
        super.resume(inputStream, outputStream);
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLogger.debug(AbstractPrintTask.class.getSimpleName(), "pause", "begin, state:" + state.get());
        // State 4 follows an error: the end-job is sent with any failure ignored so state stays 2,
        // and the pause callback fires without state reaching 6.
        if (state.get() == 4) {
            synchronized (lock) {
                try {
                    state.set(2);
                    DataCheck.checkEndJob(15, outputStream, inputStream);
                } catch (Exception e) {
                    //保持已经修改过的状态，不覆盖
                }
            }
            //允许多重打印
            EnabledFlag.getInstance().setEnabled(true);
            OnPrintPause onPrintPause = new OnPrintPause(true);
            callback.sdkCallback(onPrintPause);
            return;
        }
        synchronized (lock) {
            // Only an active print (state 1) sends anything to the printer here; the other states
            // skip straight to state 6 and the callback.
            if (state.get() == 1) {
                stopRequested = true;
                //如果上一个页码已经被打印机处理，则发取消打印指令
                if (pageSent) {
                    try {
                        DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                    } catch (Exception e) {
                        PrintLogger.info("B16NewPrintTask", "pause", "取消异常cancel");
                        if (e instanceof JCPrinter.PrinterException) {
                            // Error 1280 from the cancel goes to handleException, and pause
                            // returns without the callback or state 6. Other errors are ignored
                            // and the end-job is still sent.
                            if (((JCPrinter.PrinterException) e).errorCode == 1280) {
                                handleException((JCPrinter.PrinterException) e);
                                return;
                            }
                        }
                    }
                    try {
                        //等待打印机响应
                        lock.wait(10);
                    } catch (Exception e) {
                    }
                    try {
                        // Setting state 2 first means the poll loop, once pause releases the lock,
                        // sees state is no longer 1 and stops.
                        state.set(2);
                        sendEndJob();
                        state.set(6);
                    } catch (Exception e) {
                        PrintLogger.info("B16NewPrintTask", "pause", "取消异常EndJob");
                        if (e instanceof JCPrinter.PrinterException) {
                            if (((JCPrinter.PrinterException) e).errorCode == 1280) {
                                handleException((JCPrinter.PrinterException) e);
                                return;
                            }
                        }
                    }
                } else {
                    //如果上一个页码还未发送给打印机，则直接发总结束
                    try {
                        PrintLogger.debug("B16NewPrintTask", "pause", "未等页码时点暂停直接发总结束");
                        state.set(2);
                        DataCheck.checkEndJob(15, outputStream, inputStream);
                    } catch (Exception e) {
                        //保持已经修改过的状态，不覆盖
                    }
                }
            }
            // Reached for every state but 4 unless an early return fired, so a later cancelJob
            // takes its paused branch.
            state.set(6);
        }
        OnPrintPause onPrintPause = new OnPrintPause(true);
        EnabledFlag.getInstance().setEnabled(true);
        callback.sdkCallback(onPrintPause);
        PrintLogger.debug(AbstractPrintTask.class.getSimpleName(), "pause", "end, state:" + state.get());

    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream) {
        PrintLogger.debug("B16NewPrintTask", "cancelJob", " begin");
        stopRequested = true;
        //cancel之前调用了pause的情况
        synchronized (lock) {
            // After a pause (state 2 or 6) only the end-job is needed; it runs inside the lock and
            // returns true.
            if (state.get() == 2 || state.get() == 6) {
                DataCheck.checkEndJob(15, outputStream, inputStream);
                state.set(3);
                return true;
            }
        }
        //cancel之前未调用pause的情况
        synchronized (lock) {
            // While printing, the cancel instruction goes first and its exceptions propagate to
            // the caller; the end-job then follows in every state that reaches this block.
            if (state.get() == 1) {
                DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                try {
                    //等待打印机响应
                    lock.wait(10);
                    state.set(3);
                } catch (Exception e) {
                }
            }
            sendEndJob();
            state.set(3);
        }
        EnabledFlag.getInstance().setEnabled(true);
        PrintLogger.debug("B16NewPrintTask", "cancelJob", " end");
        return true;
    }

    @Override
    public void sendPageHeight(PageData pageData) {
        super.sendPageHeight(pageData);
    }

    //允许打印&清除指令
    public int allowPrintClear(String name, OutputStream outputStream, InputStream inputStream, GlobalCallback callback) {
        return DataSend.allowPrintClearInstructionSend(outputStream, inputStream, callback);
    }

    public void checkAllowPrint() {
        int isClear = allowPrintClear("", outputStream, inputStream, callback);
        // Only -3 and -1 abort the page with 5632; any other result, including other negatives,
        // lets printing go on.
        if (isClear == -3 || isClear == -1) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    @Override
    public int getMaxWidth() {
        return 96;
    }

    @Override
    public int[] getMargins(int pageIndex, int w, double topCoordinate, double bottomCoordinate) {
        // Trimming is requested for both sides against getMaxWidth(). A positive amount fills
        // slots 1 and 3, and zero or less gives no margins.
        int mm = BitmapFileUtils.getTrimming(w, (int) topCoordinate, (int) bottomCoordinate, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (mm > 0)
            return new int[]{0, mm, 0, mm};
        return new int[]{0, 0, 0, 0};
    }

    @Override
    public float getDpi() {
        return 8;
    }

    /**
     * 点准备打印后在打印过程中进行等待响应操作
     */
    public final void waitProgressResponse() {
        PrintLogger.debug("B16NewPrintTask", "waitProgressResponse", "begin");
        while (true) {
            // Stops when there is no task, the task is done, or state has left 1, which is how
            // pause and cancel end the loop.
            if (printTask == null || printTask.isDone() || state.get() != 1) {
                break;
            }
            try {
                waitProgress();
            } catch (JCPrinter.PrinterException e) {
                // After a stop request, printer errors are dropped and the loop re-checks state;
                // otherwise pageSent is cleared and the error rethrown.
                if (!stopRequested) {
                    this.pageSent = false;
                    throw e;
                }
            } catch (Exception e) {
                if (stopRequested)
                    continue;
                this.pageSent = false;
                throw e;
            }
        }
        // Cleared on every normal exit so that a later pause sends the end-job directly.
        this.pageSent = false;
        PrintLogger.debug("B16NewPrintTask", "waitProgressResponse", "end");
    }

}
