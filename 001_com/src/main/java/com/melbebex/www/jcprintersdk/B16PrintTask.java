/*
 * Drives page printing for one printer model. printPage starts the job when the state is 0. When
 * the state is 1 it gets permission to print, sends the page header, and sends the image rows
 * through writeLine, pausing after each row for the time getSleepTime gives. It then blocks in
 * waitProgressResponse until waitProgress has seen the printer's page counter cover the whole
 * task. printPage holds the shared lock for the whole page, so pause and cancelJob on another
 * thread can get in only during the short lock.wait after a page advance, or after printPage
 * returns. pageSent and pauseRequested pass state between the printing thread and those calls, and
 * error paths set printState to 4 and ProtocolConstants.stopFlag.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.BasePrinterTask;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.PrintData;
import com.melbebex.www.jcprintersdk.printer.PrintTask2;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * B16的打印
 */
public class B16PrintTask extends PrintTask2 {
    /**
     * Shared instance, created lazily by getInstance. The constructor is public, so separate
     * instances can still be made.
     */
    public static B16PrintTask instance;
    /**
     * True from the end of sendPageData until waitProgressResponse exits or the task finishes.
     * pause uses it to choose between sending a cancel and ending the job directly.
     */
    public boolean pageSent;
    /**
     * Set by pause and cancelJob, and cleared at the start of each page and on resume. While it is
     * true, waitProgressResponse swallows poll failures instead of ending the page.
     */
    public boolean pauseRequested = false;

    /**
     * Double-checked creation: the second null test inside the class lock stops two racing callers
     * from both constructing an instance.
     */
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

    public B16PrintTask() {
    }

    @Override
    public void printPage() {
        PrintLog.info("B16NewPrintTask", "printPage", "begin");
        try {
            pauseRequested = false;   // 新页开始，清标志
            pageSent = false;         // 本页尚未发送
            // The status flag stays off for the whole page; pause and cancelJob turn it back on.
            PrinterStatusFlag.getInstance().setEnabled(false);
            DataProcess.setIgnoredErrors(new byte[]{0x0A});
            synchronized (lock) {
                // If startJob leaves the state at 1, the block below runs in this same call;
                // otherwise nothing is sent for this page.
                if (printState.get() == 0) {
                    // 此时可以执行打印任务
                    lastPage = 0;
                    startJob();
                }
                // Order matters: permission and reset come before the header, images are prepared
                // before sendPageData, and pageSent is raised only once all rows are out, so pause
                // knows a cancel is needed.
                if (printState.get() == 1) {
                    checkPrintStart();//询问开始权限及重置
                    sendPageHeader();//开始打印并发送命令
                    setPrintTask(printData);
                    setPrintTask(pageTask.pageData);//图片处理
                    getSleepTime(printData);//获取休眠时间
                    sendPageData();//发送页数据
                    pageSent = true;   //本页数据已发送
                    waitProgressResponse();
                }
            }
        } catch (JCPrinter.PrinterException exception) {
            // Any printer error ends the page in state 4 and goes to handlePrintError. The finally
            // block wakes threads waiting on lock on every path.
            printState.set(4);
            handlePrintError(exception);
        } finally {
            synchronized (lock) {
                lock.notifyAll();
            }
            PrintLog.info("B16NewPrintTask", "printPage", "end");
        }
    }


    /**
     * 等待打印进度状态回应
     */
    @Override
    public boolean waitProgress() {
        emptyReplies = 0;
        // Polls at most 300 times, with a 100 ms sleep after each reply that neither fails nor
        // advances the page, which is about 30 seconds before error 5644.
        for (int i = 0; i < 300; i++) {
            byte[] data = DataSend.printWaitPageNumber(outputStream, inputStream);
            // 全零的回应视为空回应
            final byte[] empty = new byte[30];

            // A missing reply fails immediately instead of being retried.
            if (data == null) {
                ProtocolConstants.stopFlag = true;
                printState.set(4);
                throw new JCPrinter.PrinterException(5644);
            }
            // 返回全 0，等待一会再继续
            if(Arrays.equals(data, empty)){
                emptyReplies++;
                if(emptyReplies == 5){
                    // 连续返回空，异常处理
                    ProtocolConstants.stopFlag = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(5644);
                }
            }else {
                // 收到有效返回清除空回应计数
                emptyReplies = 0;
                // A real reply while the state is 2 or 3 returns at once; the caller's loop then
                // sees the changed state and stops.
                if (printState.get() == 2 || printState.get() == 3) {
                    return false;
                }
                //收到错误信息
                int index = indexOf(data, ProtocolConstants.ERROR_RESPONSE_HEAD);
                if (index != -1) {
                    if (data[index] == 0x55 && data[index + 1] == 0x55 && data[index + 2] == (byte) 0xDB) {
                        ProtocolConstants.stopFlag = true;
                        printState.set(4);
                        if (index + 4 < data.length) {
                            // The code is the byte four places after the header shifted left by 8.
                            // For example 0x05 gives 1280, which pause handles separately. If that
                            // byte is past the end, 5644 is used.
                            throw new JCPrinter.PrinterException(data[index + 4] << 8);
                        } else {
                            throw new JCPrinter.PrinterException(5644);
                        }
                    }
                } else {
                    //收到页码回应
                    index = indexOf(data, ProtocolConstants.PAGE_PROGRESS_HEAD);
                    int page;
                    // The page number is the signed byte at index+4 times 256 plus the unsigned
                    // byte at index+5. For example 0x01, 0xF0 gives 256 + 240 = 496. A reply
                    // repeating lastPage is not counted as progress.
                    if (index != -1 && data[index] == 0x55 && data[index + 1] == 0x55 && data[index + 2] == (byte) 0xB3
                            && data.length >= index + 6
                            && (page = (data[index + 4] << 8) + ByteUtil.byte2int(data[index + 5])) != lastPage) {
                        PrintLog.warn("B16NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                        // The task advances once per page the counter moved. For example lastPage
                        // 2 and page 5 call nextPage three times; a smaller page only resets
                        // lastPage.
                        int offset = page - lastPage;
                        lastPage = page;
                        for (int j = 0; j < offset; j++) {
                            pageTask.nextPage();
                            markPageDone(pageTask.getStartPage(), pageTask.getEndPage());
                            if (pageTask.isDone()) {
                                pageSent = false;   // 本页打印完成
                            }
                        }
                        try {
                            // Releases lock for 10 ms so a waiting pause or cancelJob can run
                            // between pages.
                            lock.wait(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return true;//成功才返回true
                    }
                }
            }
            // Thread.sleep keeps lock held, so pause cannot get in during these retries.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Reached only after all 300 polls pass without progress or error.
        ProtocolConstants.stopFlag = true;
        printState.set(4);
        throw new JCPrinter.PrinterException(5644);
    }

    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        // Cleared before super.resume so a new page does not start with poll failures being
        // swallowed.
        pauseRequested = false;   // 恢复时清除暂停标志
        super.resume(inputStream, outputStream);
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLog.info(BasePrinterTask.class.getSimpleName(), "pause", "begin, state:" + printState.get());
        // After an error (state 4) the job is just ended; onPause(true) is reported and pageSent
        // and pauseRequested are left untouched.
        if (printState.get() == 4) {
            synchronized (lock) {
                try {
                    printState.set(2);
                    DataCheck.checkEndJob(15, outputStream, inputStream, printCallback);
                } catch (Exception e) {
                }
            }
            PrinterStatusFlag.getInstance().setEnabled(true);
            printCallback.onPause(true);
            return;
        }
        synchronized (lock) {
            // Only a job that is printing needs a cancel or an end-job command; any other state
            // goes straight to state 6.
            if (printState.get() == 1) {
                // 置暂停标志
                pauseRequested = true;
                if (!pageSent) {
                    // 未在等待页码，直接发送结束
                    try {
                        PrintLog.info("B16NewPrintTask", "pause", "未等页码时点暂停直接发总结束");
                        printState.set(2);
                        DataCheck.checkEndJob(15, outputStream, inputStream, printCallback);
                    } catch (Exception e) {
                    }
                } else {
                    // 本页数据尚在发送中，或等待页码中暂停，则发cancel取消发送
                    try {
                        // A cancel failure with code 1280 is handed to handlePrintError, and the
                        // method returns without re-enabling the status flag or calling onPause.
                        DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                    } catch (Exception e) {
                        PrintLog.warn("B16NewPrintTask", "pause", "取消异常cancel");
                        if (e instanceof JCPrinter.PrinterException) {
                            JCPrinter.PrinterException exception = (JCPrinter.PrinterException) e;
                            if (exception.errorCode == 1280) {
                                handlePrintError((JCPrinter.PrinterException) e);
                                return;
                            }
                        }
                    }
                    try {
                        // Gives the printing thread a short window on lock before the job is
                        // ended.
                        lock.wait(10);
                    } catch (Exception e) {
                    }
                    try {
                        // If endPrint throws anything but 1280, execution still falls through to
                        // state 6 and onPause(true).
                        printState.set(2);
                        endPrint();
                        printState.set(6);
                    } catch (Exception e) {
                        PrintLog.warn("B16NewPrintTask", "pause", "取消异常EndJob");
                        if (e instanceof JCPrinter.PrinterException) {
                            JCPrinter.PrinterException exception = (JCPrinter.PrinterException) e;
                            if (exception.errorCode == 1280) {
                                handlePrintError((JCPrinter.PrinterException) e);
                                return;
                            }
                        }
                    }
                }
            }
            // Every branch that does not return ends here, so pause leaves the state at 6 unless
            // it returned early.
            printState.set(6);
        }
        PrinterStatusFlag.getInstance().setEnabled(true);
        printCallback.onPause(true);
        PrintLog.info(BasePrinterTask.class.getSimpleName(), "pause", "end, state:" + printState.get());
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        PrintLog.info("B16NewPrintTask", "cancelJob", " begin");
        // Raised first so that poll failures caused by the cancel are swallowed in
        // waitProgressResponse.
        pauseRequested = true;
        synchronized (lock) {
            // Cancelling an already paused job (2 or 6) only needs the end-job exchange; the
            // status flag is not touched on this path.
            if (printState.get() == 2 || printState.get() == 6) {
                // 如果已经暂停了，还点击取消，那么直接取消即可。
                DataCheck.checkEndJob(15, outputStream, inputStream, printCallback);
                printState.set(3);
                return true;
            }
        }
        synchronized (lock) {
            // While printing, a cancel is sent before the job is ended. In any other state the job
            // is still ended and the state set to 3.
            if (printState.get() == 1) {
                // 正在打印时，点击取消
                DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                try {
                    lock.wait(10);
                    printState.set(3);
                } catch (Exception e) {
                }
            }
            endPrint();
            printState.set(3);
        }

        PrinterStatusFlag.getInstance().setEnabled(true);
        PrintLog.info("B16NewPrintTask", "cancelJob", " end");
        return true;
    }

    @Override
    public void setPrintTask(PrintData printData) {
        super.setPrintTask(printData);
    }

    /**
     * 允许打印，清空图片
     */
    public int allowPrintClear(String printerName, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        return DataSend.allowPrintClearInstructionSend(outputStream, inputStream, printCallback);
    }

    /**
     * 每页开始打印
     */
    public void checkPrintStart() {
        int result = allowPrintClear(printerName, outputStream, inputStream, printCallback);
        // Only -1 and -3 stop the page with 5632; any other result, including other negatives,
        // lets it continue.
        if (result == -3 ||
                result == -1) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * 获取打印机的dpi
     */
    @Override
    public int getDpi() {
        return 96;
    }

    /**
     * 获取打印图片所需裁切的宽度
     */
    @Override
    public int[] getTrimmingMargins(int dpi, int direction, double labelWidth, double labelHeight) {
        // Trims the same width on both sides at this model's 96 dpi: a positive width goes in the
        // second and fourth slots with zeros elsewhere, and zero or less gives all zeros.
        int trimmingX = BitmapFileUtils.getTrimming(direction, (int) labelWidth, (int) labelHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getDpi());
        if (trimmingX > 0) {
            int[] trimmingPositions = {0, trimmingX, 0, trimmingX};
            return trimmingPositions;
        } else {
            int[] trimmingPositions = {0, 0, 0, 0};
            return trimmingPositions;
        }
    }

    /**
     * 获取打印机分辨率
     */
    @Override
    public float getLineSpacing() {
        // Fixed value for this model; it does not depend on the label.
        return 8f;
    }

    /**
     * 写入一页的所有行数据，此处增加延时
     *
     * @param packetData 一行的数据
     */
    @Override
    public void writeLine(PrintData.PacketData packetData) {
        try {
            // Each row is written and then followed by a sleep from getSleepTime; a write failure
            // becomes error 5632.
            DataSend.writeData(outputStream, packetData.data);
            SystemClock.sleep(getSleepTime(packetData));/*延时*/
        } catch (IOException e) {
            LogFileUtils.w("B16NewPrintTask", "exception in LineData " + e.getMessage());
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * 等待每页的打印结果回应
     */
    public final void waitProgressResponse() {
        PrintLog.info("B16NewPrintTask", "waitProgressResponse", "begin");
        // 一页发送完毕，读取打印进度
        while (pageTask != null && !pageTask.isDone() && printState.get() == 1) {
            try {
                waitProgress();
            } catch (JCPrinter.PrinterException e) {
                // While a pause or cancel is in progress, a failed poll is retried instead of
                // ending the page.
                if (pauseRequested) {
                    continue;
                }
                pageSent = false;
                throw e;
            } catch (Exception e) {
                if (pauseRequested) {
                    continue;
                }
                pageSent = false;
                throw e;
            }
        }
        // Cleared on normal exit so a later pause does not send a cancel for a page that is
        // already finished.
        pageSent = false;
        PrintLog.info("B16NewPrintTask", "waitProgressResponse", "end");
    }

    /**
     * 获取每行发送后的延时时长
     */
    public final long getSleepTime(PrintData.PacketData packetData) {
        byte[] cp = packetData.data;
        long time;
        // A packet whose third byte is 0x84 carries its value at byte 6; others carry it at byte
        // 9.
        if (cp[2] == (byte) 0x84) {
            time = ByteUtil.byte2int(cp[6]);
        } else {
            time = ByteUtil.byte2int(cp[9]);
        }
        if (time != 1) {
            // Any value other than 1 is halved and one is added. For example 10 gives 6, 3 gives
            // 2, and 0 gives 1.
            time = time / 2 + 1;
        }
        return time;
    }
}
