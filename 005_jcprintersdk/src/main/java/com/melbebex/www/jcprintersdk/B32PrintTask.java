package com.melbebex.www.jcprintersdk;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.controller.OldPrinter;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Print task implementation for the B32 printer series.
 * Handles the specific protocol and data processing logic for these printers.
 *
 * B32 打印机任务实现
 * 负责处理 B32 打印机的特定协议和数据处理逻辑
 */
public class B32PrintTask extends ProtocolV2PrinterTask {

    /**
     * Singleton instance.
     * 单例实例
     */
    public static volatile B32PrintTask instance;

    /**
     * Get the singleton instance of B32PrintTask.
     * 获取 B32打印任务单例
     */
    public static B32PrintTask getInstance() {
        // Double-checked locking: the unlocked check skips synchronization once the instance
        // exists. The second check under the class lock stops two threads from both constructing
        // one. The field is volatile, so no thread sees a partly built instance.
        if (instance == null) {
            synchronized (B32PrintTask.class) {
                if (instance == null) {
                    instance = new B32PrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * Main logic for sending data to the printer.
     * Orchestrates the sending of page info, height, data, and RFID writing.
     *
     * 发送数据到打印机的主要逻辑
     * 编排页面信息、高度、数据和 RFID 写入的发送
     */
    @Override
    public void printPage() {
        PrintLog.logDebug("B32NewPrintTask", "printPage", "method begin");
        //Set the ignored error list, B32 does not filter by default
        //设置忽略错误列表 默认B32不过滤
        DataProcess.setIgnoredErrors(new byte[0]);
        // Printing keeps this flag off. This method never turns it back on; pause and cancelJob
        // do.
        EnabledFlag.getInstance().setEnabled(false);
        // Both flags are cleared for every page, so a cancel request or pending acknowledgement
        // from an earlier page cannot affect this one.
        cancelRequested = false;
        waitingForAck = false;
        try {
            synchronized (lock) {
                PrintLog.logDebug("B32NewPrintTask", "printPage", "start print begin");
                // The job start goes out only from state 0. lastPage is reset here because
                // waitProgress compares the printer's running count against it. The page itself is
                // sent only if the state is 1 when checked next.
                if (state.get() == 0) {
                    lastPage = 0;
                    sendPrintStart();
                }
                if (state.get() == 1) {

                    //Send to print a page of information
                    //发送要打印一页的信息
                    sendPageStart();

                    //Write RFID for printer types 2050 and 2052
                    //写入RFID
                    if (!TextUtils.isEmpty(printTask.rfidData)) {
                        int printerType = OldPrinter.sPrinterType;
                        // Only printer types 2050 and 2052 get the RFID write; for other types
                        // rfidData is dropped without notice.
                        if (2050 == printerType || 2052 == printerType) {
                            sendWriteRFID(printTask.rfidData);
                        }
                    }

                    //Page height information sent to print a page
                    //发送要打印一页的高度信息
                    sendPageHeight(currentPage);

                    //Send number of copies for printing
                    //发送打印份数
                    sendPrintTimes(printTask.printTimes);

                    //send to print data
                    //发送要打印的数据
                    sendPrintData(currentPage);

                    //Send end of page command
                    //发送页结束指令
                    sendEndPage();

                    //Wait for the print progress of the callback to print
                    //等待回调可打印的打印进度
                    try {
                        // waitingForAck is set before the wait so that a pause arriving from here
                        // on cancels the job instead of only ending it. lock.wait releases the
                        // monitor, so these short waits are where pause or cancelJob can take the
                        // lock; Thread.sleep in waitProgress keeps it held.
                        waitingForAck = true;
                        lock.wait(10);
                    } catch (Exception e) {
                        //
                    }
                    // Blocks until the task finishes or the state leaves 1.
                    waitProgressResponse();
                } else {
                    PrintLog.logError("B32NewPrintTask", "printPage", "failed to send page data cause of wrong state:" + state.get());
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // State 4 marks an error; pause checks for it and then only sends EndJob.
            state.set(4);
            handleException(e);
        }
        PrintLog.logDebug("B32NewPrintTask", "printPage", "end");
    }

    /**
     * Pause printing.
     * 暂停打印
     */
    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLog.logDebug("B32NewPrintTask", "pause", "begin, state:" + state.get());

        //For printing errors, only set EndJob
        //打印错误的情况下 只设置EndJob
        if (state.get() == 4) {
            // In the error state only EndJob is sent and any failure is ignored. The flag is
            // released and a successful pause is reported either way.
            synchronized (lock) {
                try {
                    // State 2 makes waitProgress return false instead of polling on.
                    state.set(2);
                    //set EndJob
                    DataCheck.checkEndJob(15, outputStream, inputStream);
                } catch (Exception ignored) {

                }
            }
            EnabledFlag.getInstance().setEnabled(true);
            OnPrintPause pausePrintCallback = new OnPrintPause(true);
            callback.sdkCallback(pausePrintCallback);
            return;
        }

        synchronized (lock) {
            if (state.get() == 1) {
                //在printFinished之前发送的暂停，需要取消打印
                if (waitingForAck) {
                    // cancelRequested is set before the cancel instruction, so
                    // waitProgressResponse swallows the exceptions that follow instead of ending
                    // printPage with an error.
                    try {
                        //The pause sent before printFinished needs to cancel printing
                        //在printFinished之前发送的暂停，需要取消打印
                        cancelRequested = true;
                        DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                    } catch (Exception e) {
                        PrintLog.logInfo("B32NewPrintTask", "pause", "取消异常cancel");
                        //If it is a printer abnormality instruction, then return
                        //如果是打印异常指令 则return
                        if (e instanceof JCPrinter.PrinterException && ((JCPrinter.PrinterException) e).errorCode == 1280) {
                            // Error 1280 returns at once, leaving the flag disabled and sending no
                            // pause callback; any other failure falls through to EndJob.
                            handleException((JCPrinter.PrinterException) e);
                            return;
                        }
                    }
                    try {
                        // Gives the printing thread up to 10 ms with the lock released before
                        // EndJob is sent.
                        lock.wait(10);
                    } catch (Exception e) {
                        //
                    }
                }
                try {
                    // State is 2 while EndJob is sent and 6 once it succeeds; a failure other than
                    // 1280 still ends in 6 below.
                    state.set(2);
                    //set EndJob
                    sendEndJob();
                    state.set(6);
                } catch (Exception e) {
                    PrintLog.logInfo("B32NewPrintTask", "pause", "取消异常EndJob");
                    //If it is a printer abnormality instruction, then return
                    //如果是打印异常指令 则return
                    if (e instanceof JCPrinter.PrinterException && ((JCPrinter.PrinterException) e).errorCode == 1280) {
                        handleException((JCPrinter.PrinterException) e);
                        return;
                    }
                }
            }
            // Every pause that does not return early ends in state 6, including one made before
            // printing started.
            state.set(6);
        }

        //Release the flag bit
        //释放标志位
        EnabledFlag.getInstance().setEnabled(true);

        //Printer pause return
        //打印机暂停返回
        OnPrintPause pausePrintCallback = new OnPrintPause(true);
        callback.sdkCallback(pausePrintCallback);
        PrintLog.logDebug("B32NewPrintTask", "pause", "end, state:" + state.get());
    }

    /**
     * Cancel the print job.
     * 取消打印任务
     *
     * @param outputStream OutputStream
     * @param inputStream InputStream
     * @return always true
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream) {
        PrintLog.logDebug("B32NewPrintTask", "cancelJob", " begin");
        // Set before taking the lock, so it is already set while this thread waits for printPage
        // to release the monitor.
        cancelRequested = true;
        synchronized (lock) {
            // A paused job (state 2 or 6) only needs EndJob; this path returns without releasing
            // the flag.
            if (state.get() == 2 || state.get() == 6) {
                try {
                    //Send a command to stop printing
                    //发送停止打印指令
                    DataCheck.checkEndJob(15, outputStream, inputStream);
                } catch (Exception ignored) {

                }
                return true;
            }
        }
        synchronized (lock) {
            if (state.get() == 1) {
                //Issue stop print command
                //下发停止打印指令
                try {
                    DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                } catch (Exception e) {
                    PrintLog.logInfo("B32NewPrintTask", "cancelJob", "cancel error:" + e.getMessage());
                }
                //Wait for the printer to return
                //等待打印机返回
                try {
                    lock.wait(10);
                    state.set(3);
                } catch (Exception e) {
                    //
                }
            }
            //Send a command to stop printing
            //发送停止打印指令
            try {
                sendEndJob();
            } catch (Exception e) {
                PrintLog.logInfo("B32NewPrintTask", "cancelJob", "EndJob error:" + e.getMessage());
            }
            state.set(3);
        }

        //Release the status flag bit after the command is executed
        //停止指令执行完毕 释放状态标志位
        EnabledFlag.getInstance().setEnabled(true);
        PrintLog.logDebug("B32NewPrintTask", "cancelJob", " end");
        return true;
    }

    /**
     * Waits for the printer's progress response during printing.
     * Parses the returned bytes to determine progress or errors.
     *
     * 在打印过程中等待打印机的进度反馈
     * 解析返回的字节以确定进度或错误状态
     *
     * @return true if new printed pages were reported, false if printing was paused or cancelled
     */
    @Override
    public boolean waitProgress() {
        waitingForAck = true;
        int count = 0;
        // 300 polls with 100 ms sleeps between them give about 30 s without a new page count
        // before failing with 5644. The counter is not reset by replies that show no change.
        while (count < 300) {
            // One poll per pass. In state 2 or 3 (paused or cancelled) the method returns false
            // without reading the reply.
            byte[] resp = DataSend.printWaitPageNumber(outputStream, inputStream);

            //Response is empty or bluetooth disconnected
            //返回为空或者蓝牙断开连接
            if (resp != null) {

                //Receive the instruction that the middle stops printing and return
                //接收到中间停止打印的指令 return
                if (state.get() != 2 && state.get() != 3) {

                    //If the printer has an abnormal instruction, throw an exception
                    //如果是打印机异常指令 则抛出异常
                    int resultIndex = ProtocolV2PrinterTask.indexOfBytes(resp, PrintCommands.cmdTypeThirtySeven);
                    if (resultIndex != -1) {
                        // An error reply starts 0x55 0x55 0xDB and carries its code 4 bytes after
                        // the head. The state is set to 4 before throwing, so waitProgressResponse
                        // leaves its loop even when it swallows the error.
                        if (resp[resultIndex] == (byte) 0x55 && resp[resultIndex + 1] == (byte) 0x55 && resp[resultIndex + 2] == (byte) 0xDB) {
                            state.set(4);
                            //Map the printer's error byte to the error code
                            if (resultIndex + 4 < resp.length) {
                                byte errorByte = resp[resultIndex + 4];
                                // Printer codes 14, 15 and 10 become 13, 12 and 20; other codes
                                // pass unchanged. The thrown code is the byte shifted left by 8,
                                // e.g. 15 becomes 12, which gives 3072.
                                switch (errorByte) {
                                    case 14: {
                                        errorByte = 13;
                                    }
                                    break;
                                    case 15: {
                                        errorByte = 12;
                                    }
                                    break;
                                    case 10: {
                                        errorByte = 20;
                                    }
                                    break;
                                    default: {

                                    }
                                    break;
                                }
                                throw new JCPrinter.PrinterException(errorByte << 8);
                            } else {
                                // An error head with no code byte after it is reported as 5644.
                                throw new JCPrinter.PrinterException(5644);
                            }
                        }
                    } else {
                        //Number of labels printed
                        //打印标签的份数
                        resultIndex = ProtocolV2PrinterTask.indexOfBytes(resp, PrintCommands.cmdTypeSeventySeven);
                        // The page-number head is searched only when the reply holds no error
                        // head.
                        if (resultIndex != -1) {
                            if (resp[resultIndex] == (byte) 0x55 && resp[resultIndex + 1] == (byte) 0x55 && resp[resultIndex + 2] == (byte) 0xB3) {
                                if (resultIndex + 5 < resp.length) {
                                    // The count is big-endian in bytes 4 and 5 after the head,
                                    // e.g. 0x01 0x2C gives 300.
                                    int page = (resp[resultIndex + 4] << 8) + ByteUtil.byte2int(resp[resultIndex + 5]);
                                    //Change the number of printed labels
                                    //当前已经可以print的标签张数不等于上次已经可以print的标签张数
                                    if (page != lastPage) {
                                        PrintLog.logInfo("B32NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);

                                        //Report every page printed since the last response
                                        //回调自上次返回以来打印的每一页
                                        int newPages = page - lastPage;
                                        // The printer reports a running total, so one callback
                                        // goes out per page since the last reply; e.g. lastPage 3
                                        // and page 5 give two. A smaller count gives no callbacks
                                        // but still becomes lastPage.
                                        lastPage = page;
                                        for (int pageNum = 0; pageNum < newPages; pageNum++) {
                                            printTask.advance();
                                            OnPrintProgress progressCallback = new OnPrintProgress();
                                            progressCallback.pageIndex = printTask.getPageIndex();
                                            progressCallback.quantityIndex = printTask.getQuantityIndex();
                                            // Pages rotated 90 or 270 degrees report their width
                                            // as ribbon used; others report their height.
                                            if ((currentPage.rotation == 90 || currentPage.rotation == 270)) {
                                                progressCallback.ribbonUsed = currentPage.width;
                                            } else {
                                                progressCallback.ribbonUsed = currentPage.height;
                                            }
                                            //Print progress returned
                                            //print进度回调
                                            notifyProgress(progressCallback);
                                        }
                                        try {
                                            //Wait for receiving the end message of printing
                                            //可打印之后就等待接收打印结束消息
                                            lock.wait(10);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // Returns after the first change; waitProgressResponse
                                        // calls again until the task finishes.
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
                    count++;
                } else {
                    //Printing was paused or cancelled
                    //打印已暂停或取消
                    return false;
                }
            } else {
                state.set(4);
                throw new JCPrinter.PrinterException(5644);
            }
        }
        //Retransmit timeout
        //重传超时
        state.set(4);
        throw new JCPrinter.PrinterException(5644);
    }

    /**
     * Get the maximum width the printer can print.
     * 可以打印最大宽度
     *
     * @return width in pixels
     */
    @Override
    public int getMaxWidth() {
        // 864 dots at 11.81 dots per mm is about 73 mm of print width.
        return 864;
    }

    /**
     * Calculate margins for the page data.
     * Trims both sides when the bitmap is wider than the printable width.
     *
     * 计算页面数据的边距
     * 需要时两侧裁剪
     *
     * @param paperRatioType int
     * @return int[]
     */
    @Override
    public int[] getMargins(int paperRatioType, int bitmapWidth, double bitmapPrintWidth, double bitmapPrintHeight) {
        // The trim is taken equally from both sides and fills the second and fourth entries; the
        // third comes from the paper ratio.
        int trimming = BitmapFileUtils.getTrimming(bitmapWidth, (int) bitmapPrintWidth, (int) bitmapPrintHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (trimming > 0) {
            return new int[]{0, trimming, mm2Pix(getPaperRatio(paperRatioType)), trimming};
        } else {
            return new int[]{0, 0, mm2Pix(getPaperRatio(paperRatioType)), 0};
        }
    }

    @Override
    public PageData createPageData(byte[] pageBytes, int width, int height, boolean rotate90, boolean isDouble) {
        // rotate90 and isDouble are ignored; false is always passed.
        return super.createPageData(pageBytes, width, height, false, false);
    }

    /**
     * Returns 1.0 for paper ratio type 2, otherwise 0.
     */
    public double getPaperRatio(int paperRatioType) {
        // Only type 2 gives 1.0; every other type, unknown ones included, gives 0.
        return (paperRatioType == 2) ? 1.0 : 0;
    }

    /**
     * Dots per millimetre.
     */
    @Override
    public float getDpi() {
        // 11.81 dots per mm is about 300 dots per inch.
        return 11.81F;
    }

    /**
     * The guardian waits for the printing to finish
     * 守护等待打印结束
     */
    public final void waitProgressResponse() {
        PrintLog.logDebug("B32NewPrintTask", "waitProgressResponse", "begin");
        // Runs only while the state is 1, so a pause or cancel that changes the state ends the
        // loop.
        while (printTask != null && !printTask.isFinished() && state.get() == 1) {
            try {
                waitProgress();
            } catch (JCPrinter.PrinterException e) {
                // While a cancel is requested, errors are swallowed and polling goes on.
                // waitProgress sets state 4 before each of its own throws, so the loop still ends.
                PrintLog.logDebug("B32NewPrintTask", "waitProgressResponse", "error:" + e.errorCode);
                waitingForAck = false;

                //A cancel was requested: keep waiting, otherwise pass the error on
                //已请求取消则继续等待，否则抛出异常
                if (cancelRequested) {

                } else {
                    throw e;
                }
            } catch (Exception e) {
                waitingForAck = false;//可打印标志置为初始状态
                PrintLog.logDebug("B32NewPrintTask", "waitProgressResponse", "error:" + e.getMessage());

                if (cancelRequested) {

                } else {
                    throw e;
                }
            }
        }
        // Cleared on every normal exit, so a later pause does not send a cancel instruction.
        waitingForAck = false;
        PrintLog.logDebug("B32NewPrintTask", "waitProgressResponse", "end");
    }

    /**
     * Write RFID data
     * 写 RFID
     */
    public final void sendWriteRFID(String printerData) {
        PrintLog.logDebug("B32NewPrintTask", "sendWriteRFID", printerData);
        try {
            if (false) {
                throw (IOException) null;
            }
            byte[] instr = ByteUtil.convertRFIDStringToBytes(printerData);
            int res = DataSend.sendWriteRFID(instr, outputStream, inputStream, callback);
            // -3 is raised as error 5120 and 0 is success. Any other result is only logged as a
            // failure, and printing continues.
            if (res == -3) {
                throw new JCPrinter.PrinterException(5120);
            }
            if (res == 0) {
                PrintLog.logDebug("B32NewPrintTask", "sendWriteRFID", "success");
                return;
            }
        } catch (IOException ignored) {
        }
        PrintLog.logDebug("B32NewPrintTask", "sendWriteRFID", "fail");
    }

    /**
     * Set when a pause or cancel has been requested.
     */
    public boolean cancelRequested = false;

    /**
     * Set while waiting for the printer's progress response.
     */
    public boolean waitingForAck = false;
}
