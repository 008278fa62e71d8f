/*
 * Runs a V3 print job. startPrint resets the shared progress state and starts a fresh
 * single-thread executor. That executor sends the start instruction, asks the caller for data
 * through needDataCallback, then polls the printer in waitProgress. The caller answers with
 * sendPageData, which queues the page in pageTasks and sends it as page start, size, line packets
 * and page end, then asks for more data. pollPrinterStatus parses each status reply to update
 * sparePacket, pause and the page count, counting down the current PageQuantity and totalPrints.
 * Sending and polling stop once printState is 0, 3 (set by cancelJob) or 4 (set on the first
 * handled error).
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResolveUtil;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base task for the V3 print protocol. One single-thread commit executor polls printer status and
 * page progress, while callers push pages through sendPageData. lock guards the task list and
 * state changes, and DataSend.sendDataLock serialises writes to the printer.
 */
public abstract class ProtocolV3PrinterTask extends BasePrintTask {
    private static final String TAG = "ProtocolV3PrinterTask";

    /**
     * Copies still to print. waitProgress stops when it reaches 0, sendPrintData returns early at
     * 0, and pollPrinterStatus decrements it once per page the printer reports.
     */
    public int totalPrints;
    /**
     * Lines per data packet, set from the reserved argument of setPacketSize. After each packet it
     * is subtracted from sparePacket, and it also sets the line count passed to the resend check.
     */
    public int packetSize = 200;
    /**
     * Page threshold: a page whose widthDots is at least this is sent once per copy with a
     * declared count of 1. It is also the starting value of sparePacket.
     */
    public int maxPacket = 0;
    public int pageSize = 0;
    public int reserved = 0;
    //  打印分包传输时，每个包的大小
    public int chunkSize = 1024;
    /**
     * Milliseconds to sleep between chunks. With 0, each packet is written in one call and not
     * chunked.
     */
    public int chunkDelay = 1;
    public NeedDataCallBack needDataCallback;

    /**
     * Must run after startJob has set the streams. If outputStream is still null it waits 100 ms
     * once and carries on without checking again.
     */
    public void startPrint() {

        if (outputStream == null) {
            SystemClock.sleep(100);
        }
        pageQuantity = null;
        try {
            // Clears the ignored-error list so errors ignored in an earlier job count again.
            DataProcess.setIgnoredErrors(new byte[0]);
            if (shouldHoldState()) {
                // This is turned back on in cancelJob.
                PrintStateHolder.getInstance().setEnabled(false);
            }
            // The reset runs under lock, so sendPageData cannot add a page halfway through
            // it.
            synchronized (lock) {
                lastPage = 0;
                lastStatus = 0;
                firstPacket = true;
                //每次打印先清空
                pageTasks.clear();
                // Free space is assumed to be maxPacket until the first status reply overwrites
                // it.
                sparePacket = maxPacket;
                // Any executor left from an earlier job is interrupted, so only one poll loop runs
                // per task.
                if (commitExecutor != null) {
                    try {
                        commitExecutor.shutdownNow();
                        commitExecutor = null;
                    } catch (Exception e) {
                    }
                }
                commitExecutor = ThreadUtil.getSingleThreadPool("CommitDataExecutor-" + UUID.randomUUID());
                commitExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Order matters: sendStartInstruction sets state 1, and only after
                            // that does sendPageData, triggered by need(), transmit pages instead
                            // of just queuing them.
                            sendStartInstruction();
                            needDataCallback.need();
                            waitProgress();
                        } catch (JCPrinter.PrinterException e) {
                            // A printer error ends the poll loop and goes to handleException. Any
                            // other exception is only logged.
                            handleException(e);
                        } catch (Exception e) {
                            PrintLog.logDebug(TAG, "waitProgress", "Exception......... " + e.getMessage());
                        }

                        PrintLog.logDebug(TAG, "waitProgress", "waitProgress......... end");
                    }
                });
            }
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }

        PrintLog.logDebug(TAG, "printPage", "end state:" + printState);
    }

    public void setNeedDataCallback(@NonNull NeedDataCallBack callBack) {
        this.needDataCallback = callBack;

    }

    public ThreadPoolExecutor commitExecutor;

    /**
     * Runs on the commit executor until printState is 0, 3 or 4 or totalPrints is 0. Each pass
     * polls with checkStatus true, so passes in state 1 with no page or status change raise
     * timeoutCount.
     */
    public void waitProgress() {
        timeoutCount = 0;
        emptyCount = 0;
        // 轮询打印进度，以防丢包
        while (printState.get() != 0 && printState.get() != 3
                && printState.get() != 4 && totalPrints != 0) {
            pollPrinterStatus(true);
            try {
                // Poll interval: 1000 ms in state 2, 2000 ms when longPollInterval is set,
                // otherwise 50 ms.
                final int sleepTime;
                if (printState.get() == 2) {
                    sleepTime = 1000;
                } else if (longPollInterval) {
                    sleepTime = 2000;
                } else {
                    sleepTime = 50;
                }

                synchronized (lock) {
                    // Releases lock for up to 5 ms, so a notify on lock can wake this thread
                    // early.
                    lock.wait(5);
                }
                long startTime = System.currentTimeMillis();
                long timeSpend = 0;
                // Sleeps in 10 ms steps until sleepTime has passed. For 50 ms that is about five
                // or six steps.
                while (timeSpend < sleepTime) {
                    timeSpend = System.currentTimeMillis() - startTime;
                    Thread.sleep(10);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Too many polls without progress end the job in state 4 with error 5644. The
            // exception is caught by the executor task in startPrint.
            if (timeoutCount > maxTimeoutCount) {

                PrintLog.logDebug(TAG, "waitProgressAlways", "超时抛出异常：");
                PrintCommands.heartbeatEnabled = true;
                printState.set(4);
                throw new JCPrinter.PrinterException(5644);

            }

        }

        PrintLog.logDebug(TAG, "waitProgress", "waitProgress......... end  mTotalQuantityOfPrints:" + totalPrints);
    }

    @Override
    public void sendStartInstruction() {
        // The start instruction is skipped if the job is already in state 1. A non-zero reply
        // throws 2306.
        if (printState.get() != 1 && DataSend.printStartInstructionSendV3(outputStream, inputStream, totalPrints) != 0) {
            throw new JCPrinter.PrinterException(2306);
        }
        PrintLog.logInfo(TAG, "startJob", "设置为PRINT_STATE_START");
        printState.set(1);
    }

    /**
     * Pages in arrival order, guarded by lock. pollPrinterStatus removes the head when it finishes
     * and makes the next one current.
     */
    public ArrayList<PageQuantity> pageTasks = new ArrayList<>();

    public void sendPageData(PageQuantity printTask) {
        synchronized (lock) {
            // The first page queued becomes pageQuantity, and pollPrinterStatus decrements its
            // copies as pages are reported.
            if (pageQuantity == null) {
                pageQuantity = printTask;
            }
            // A null task is logged and dropped. The assignment above leaves pageQuantity null in
            // that case.
            if (printTask == null) {
                PrintLog.logDebug(TAG, "sendPageData", "无数据");
                return;
            }
            PrintLog.logDebug(TAG, "sendPageData", "printTask:" + printTask + " page_height:" + ((PageData) printTask.data).widthDots + "   maxPacket:" + maxPacket);
            // Once the job has failed, the page is handed back through onError instead of being
            // queued.
            if (printState.get() == 4) {
                ArrayList<PageQuantity> list = new ArrayList<>();
                list.add(printTask);
                needDataCallback.onError(new ArrayList<>(list));
                return;
            }
            pageTasks.add(printTask);
        }
        // This check and the sending run outside lock, so the poll thread can take the lock
        // while data is on the wire.
        if (printState.get() == 0 || printState.get() == 3
                || printState.get() == 4) {
            return;
        }
        try {
            // Example with maxPacket 200: a page with widthDots 300 and quantity 3 is sent as
            // three separate pages. A page with widthDots 100 is sent once, and sendPageSize
            // declares its remaining count.
            if ((((PageData) printTask.data).widthDots >= maxPacket)) {
                for (int i = 0; i < printTask.quantity; i++) {
                    if (printState.get() == 0) {
                        return;
                    }
                    if (printState.get() == 3) {
                        return;
                    }
                    if (printState.get() == 4) {
                        return;
                    }
                    sendPageInfo(printTask);

                }
            } else {
                sendPageInfo(printTask);
            }
            //每发送完一页判断打印是否是停止。
            if (printState.get() == 0) {
                return;
            }
            if (printState.get() == 3) {
                return;
            }
            if (printState.get() == 4) {
                return;
            }
            // The next page is requested only after this one has been fully sent and the job is
            // still running.
            needDataCallback.need();
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
    }

    /**
     * Sends page start, size, data and page end, in that order. Data goes out without lock,
     * so cancelJob and status polling are not blocked by a long transfer.
     */
    public void sendPageInfo(PageQuantity task) {
        synchronized (lock) {
            PrintLog.logDebug(TAG, "sendPageInfo", "获得printLock锁");
            // State is checked again under lock because a cancel or error may have arrived since
            // sendPageData checked it.
            if (printState.get() == 0 || printState.get() == 3
                    || printState.get() == 4) {
                PrintLog.logDebug(TAG, "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendPageStart();
            sendPageSize(task);
        }
        sendPrintData((PageData) task.data);

        // The transfer may have been cut short by a stop, so page end is sent only if the job is
        // still active.
        synchronized (lock) {
            if (printState.get() == 0 || printState.get() == 3
                    || printState.get() == 4) {
                PrintLog.logDebug(TAG, "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendEndPage();
        }

    }

    @Override
    public void sendPageStart() {
        // Holding DataSend.sendDataLock keeps this command and its reply from interleaving with
        // other writes that take the same lock.
        synchronized (DataSend.sendDataLock) {
            if (DataSend.printPageStartInstructionSend(outputStream, inputStream, callback) != 0) {
                throw new JCPrinter.PrinterException(5637);
            }
            PrintLog.logInfo(TAG, "sendPageStart", "页开始成功");
        }
    }

    @Override
    public void sendEndPage() {
        synchronized (DataSend.sendDataLock) {
          // Any non-zero check result fails the page with 5638.
          int value = DataCheck.checkEndPage(0x0F, outputStream, inputStream, callback);
            PrintLog.logInfo(BasePrintTask.class.getSimpleName(), "sendEndPage", "receive response");
            if (value != 0) {
                throw new JCPrinter.PrinterException(5638);
            }
        }
    }

    public void sendPageSize(PageQuantity task) {
        // The same split rule as sendPageData: a page sent once per copy declares 1 copy,
        // otherwise task.remain copies are declared.
        final boolean split = ((PageData) task.data).widthDots >= maxPacket;
        final int num = split ? 1 : task.remain;
        final PageData pageData = ((PageData) task.data);
        synchronized (DataSend.sendDataLock) {
            if (DataSend.sendPageSize(pageData.widthDots, pageData.heightDots, num, outputStream, inputStream, callback) != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    @Override
    public void sendPrintData(final PageData page) {
        int height = page.widthDots;
        PrintLog.logDebug(TAG, "sendPrintData", "pageHeight is " + height);
        int pageLength = 1;
//        长图分段打印
        int sendPageLength = 0;
        for (final PageData.PageSet pageSet : page.pageSets) {
            while (true) {
                try {
                    while (true) {
                        if (printState.get() == 0 || printState.get() == 3
                                || printState.get() == 4 || totalPrints == 0) {
                            PrintLog.logDebug(TAG, "sendPrintData", "state： " + printState.get());
                            return;
                        }
                        // 首个包不等待打印机空间
                        if (firstPacket) {
                            break;
                        }
                        if (printState.get() == 0 || printState.get() == 3
                                || printState.get() == 4) {
                            PrintLog.logDebug(TAG, "sendPrintData", "state： " + printState.get());
                            return;
                        }
                        PrintLog.logDebug(TAG, "sendPrintData", "剩余空间 " + sparePacket);
                        // Polls without raising timeoutCount, just to refresh sparePacket.
                        pollPrinterStatus(false);

                        // Waits only when free space covers neither the set's lines nor
                        // packetSize, unless it still exceeds the page's widthDots. Example:
                        // packetSize 200, 200 lines, sparePacket 150: if widthDots is 100 it
                        // sends, if it is 300 it sleeps about 155 ms and polls again.
                        if (sparePacket <= pageSet.lines.length && sparePacket <= packetSize) {
                            if (sparePacket > page.widthDots) {
                                break;
                            }
                            PrintLog.logDebug(TAG, "sendPrintData", "空间不足 " + sparePacket);
                            Thread.sleep(100);
                            synchronized (lock) {
                                lock.wait(5);
                            }
                            Thread.sleep(50);
                            continue;
                        }
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
//                        打印暂停
                while (pause == 2 && printState.get() == 2
                        && totalPrints != 0) {
                    try {
                        Thread.sleep(100);
                        synchronized (lock) {
                            lock.wait(5);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    PrintLog.logDebug(TAG, "sendPrintData", "暂停等待中： " + printState.get());
                }
                if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                    PrintLog.logDebug(TAG, "sendPrintData", "state： " + printState.get());
                    return;
                }

                // After the first packet, every later packet waits for space.
                firstPacket = false;
                synchronized (DataSend.sendDataLock) {
                    byte[] allData = null;
                    try {
                        PrintLog.logDebug(TAG, "sendPrintData", "生成包数据前： ");
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        for (PageData.PageLine line : pageSet.lines) {
                            out.write(line.bytes);
                        }
                        PrintLog.logDebug(TAG, "sendPrintData", "生成包数据后： ");
                        allData = out.toByteArray();
                        PrintLog.logDebug(DataSend.class.getSimpleName(), "writeData", "    allData length:" + allData.length + "     " +
                                String.format("SDK测试-send data %s", ByteUtil.toHexLog(allData)));
                        if (this.chunkDelay == 0) {
                            outputStream.write(allData);
                        } else {
//                      对数据分段发送・・・・
                            // 分包数量
                            if (chunkSize == 0) {
                                // A zero chunkSize becomes 200 here so the division below cannot
                                // divide by zero.
                                chunkSize = 200;
                            }
                            // The chunk count rounds up. Example: 1500 bytes with chunkSize 1024
                            // gives two chunks, bytes 0 to 1024 and 1024 to 1500.
                            int chunkLen = (int) Math.ceil((float) allData.length / chunkSize);
                            for (int i = 0; i < chunkLen; i++) {
                                int start = i * chunkSize;
                                int endIndex = (i + 1) * chunkSize;
                                if (endIndex > allData.length) {
                                    endIndex = allData.length;
                                }
                                byte[] sendData = Arrays.copyOfRange(allData, start, endIndex);
                                PrintLog.logDebug(DataSend.class.getSimpleName(), "writeData", "start:" + start + "  end:" + endIndex + "    sendData. length:" + sendData.length + "     " +
                                        String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));
                                outputStream.write(sendData);
                                SystemClock.sleep(chunkDelay);
                            }

                        }

                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Cumulative line count for the check. Example: widthDots 450, packetSize 200
                    // gives 200, then 400, then 450 once the remaining height (450, 250, 50) falls
                    // below packetSize.
                    if (height < packetSize) {
                        sendPageLength = page.widthDots;
                    } else {
                        sendPageLength = packetSize * pageLength;
                    }
                    // This is a local estimate. The next status poll replaces it with the
                    // printer's figure.
                    sparePacket = sparePacket - packetSize;
                    PrintLog.logDebug(TAG, "sendPrintData", "sparePacket is " + sparePacket + " packetsize:" + packetSize + "   maxPacket:" + maxPacket);
                    // resendLine either returns 1 or throws 1539, so on return the remaining
                    // height always shrinks by packetSize.
                    if (resendLine(sendPageLength, pageSet) == 1) {
                        height = height - packetSize;
                    }
                    pageLength++;
                }
                break;
            }
        }
    }
    //    作为数据打印的上一页
    public volatile int lastPage = 0;
    /**
     * Status byte from the latest reply. A change resets timeoutCount.
     */
    public volatile int lastStatus = 0;
    public boolean firstPacket = true;
    public int emptyCount = 0;//超过5次未返回正常数据认为是打印机异常
    /**
     * Value 2 holds sendPrintData in its pause loop.
     */
    public int pause = 0;//打印机暂停

    /**
     * Raised by polls in state 1 with no change, and by incomplete status frames. Once it exceeds
     * maxTimeoutCount, error 5644 is thrown.
     */
    public int timeoutCount = 0;
    /**
     * Written by the polling thread and read by the sending thread, hence volatile.
     */
    public volatile int sparePacket;

    @Override
    public void startJob(@NonNull PrintCallback printCallback, InputStream inputStream,
                         OutputStream outputStream) {
        // Progress counters are reset before the base class takes the streams, so the first
        // reported page counts from zero.
        lastPage = 0;
        lastStatus = 0;
        PrintLog.logDebug(TAG, "sendPrintData", "lastPage =" + lastPage);
        super.startJob(printCallback, inputStream, outputStream);

        PrintLog.logInfo(TAG, "waitDataCommitNew", "outputStrem4:" + this.inputStream + "   ");

    }

    @Override
    public boolean cancelJob(final OutputStream printerOutputStrem1, final InputStream printerInputStream1, PrintCallback P) {
        PrintLog.logDebug(TAG, "cancelJob", "call method");

        // The flag and state 3 are set before taking lock, so loops that check state stop
        // without needing the lock.
        DataSend.sCancelJob = true;
        // The flag, pause 0 and state 3 take effect before lock is taken, so a thread that holds
        // lock or is pausing sees the cancel and returns.
        pause = 0;
        printState.set(3);

        synchronized (lock) {
            PrintLog.logDebug(TAG, "cancelJob", "获得printLock锁");
            try {
                stopPrint();
                // Interrupts the poll loop that startPrint submitted.
                if (commitExecutor != null) {
                    commitExecutor.shutdownNow();
                }
                // lock stays held for a second, which keeps page sending blocked while the
                // cancel settles.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PrintLog.logDebug(TAG, "cancelJob", "end " + printState);
            // Re-enables what startPrint disabled and drops the current page.
            PrintStateHolder.getInstance().setEnabled(true);
            pageQuantity = null;
        }
        return true;
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        // Clears the current page before the base class ends the job.
        pageQuantity = null;
        return super.endJob(outputStream, inputStream, printCallback);
    }

    @Override
    public PageData createPageData(byte[] bytes, int startPage, int rotate, boolean invert, boolean color) {
        return BitmapEncoder.encodeImage(bytes, startPage, rotate, packetSize, getPrintWidth(), invert, color);
    }

    /**
     * 数据重发机制：校验结果为3时重发该段数据，最多尝试10次
     */
    public int resendLine(final int line, final PageData.PageSet pageSet) {
        for (int i = 0; i < 10; i++) {
            final int result = DataCheck.printCheckDataDataResend(outputStream, inputStream, line, printState.get() == 0);
            PrintLog.logInfo(TAG, "checkLine", "result:" + result);
            if (result == 1) {
                return 1;
            } else if (result == 3) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (PageData.PageLine li : pageSet.lines) {
                        out.write(li.bytes);
                    }
                    byte[] allData = out.toByteArray();
                    PrintLog.logDebug(DataSend.class.getSimpleName(), "writeData", "    allData length:" + allData.length + "     " +
                            String.format("SDK测试-send data %s", ByteUtil.toHexLog(allData)));
                    if (this.chunkDelay == 0) {
                        outputStream.write(allData);
                    } else {
//                      对数据分段发送・・・・
                        // 分包数量
                        if (chunkSize == 0) {
                            chunkSize = 200;
                        }
                        int chunkLen = (int) Math.ceil((float) allData.length / chunkSize);
                        for (int j = 0; j < chunkLen; j++) {
                            int start = j * chunkSize;
                            int endIndex = (j + 1) * chunkSize;
                            if (endIndex > allData.length) {
                                endIndex = allData.length;
                            }
                            byte[] sendData = Arrays.copyOfRange(allData, start, endIndex);
                            PrintLog.logDebug(DataSend.class.getSimpleName(), "writeData", "    sendData length:" + sendData.length + "     " +
                                    String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));
                            outputStream.write(sendData);
                            SystemClock.sleep(chunkDelay);
                        }
                    }
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        throw new JCPrinter.PrinterException(1539);
    }

    /**
     * 轮询打印机打印进度与状态
     */
    public synchronized boolean pollPrinterStatus(boolean checkStatus) {
        if (printState.get() != 0
                && printState.get() != 3
                && printState.get() != 4
        ) {
            PrintLog.logDebug(TAG, "waitProgress", "开始发送数据a3：" + printState.get());
            byte[] buffer = DataSend.printWaitPageNumber(outputStream, inputStream);
            if (buffer == null) {
                // A missing reply fails the job with 5632 through handleException.
                PrintCommands.heartbeatEnabled = true;
                handleException(new JCPrinter.PrinterException(5632));
            } else {

                // A reply of 30 zero bytes counts as empty. Five empty replies in a row fail the
                // job with 5632, and any non-empty reply resets the count.
                if (Arrays.equals(buffer, new byte[30])) {
                    emptyCount++;
                    PrintLog.logDebug(TAG, "waitProgress", "emptyCount:" + emptyCount);
                    if (emptyCount >= 5) {
                        PrintCommands.heartbeatEnabled = true;
                        handleException(new JCPrinter.PrinterException(5632));
                        return true;
                    }
                } else {
                    emptyCount = 0;
                }
            }
            // handleException above may already have moved the job to state 4.
            if (printState.get() == 0
                    || printState.get() == 3
                    || printState.get() == 4
            ) {
                return false;
            }
            int headIndex = DataResolveUtil.getByteIndexOf(buffer, PrintCommands.cmdTypeSeventySeven);
            if (headIndex != -1) {
                try {
                    // Progress frame: 0x55 0x55 0xB3, a length byte at +3, and 0xAA 0xAA at
                    // +dataLen+5. With dataLen 8, the tail sits at +13 and +14.
                    if ((buffer[headIndex] == 0x55 && buffer[headIndex + 1] == 0x55 && buffer[headIndex + 2] == (byte) 0xB3)) {
                        int dataLen = buffer[headIndex + 3];
                        if (buffer[headIndex + dataLen + 5] != (byte) 0xaa || buffer[headIndex + dataLen + 5 + 1] != (byte) 0xaa) {
                            PrintLog.logDebug(TAG, "waitProgress", "包不完整：" + ByteUtil.toHexLog(buffer));
                            // An incomplete frame counts as a timeout poll.
                            if (printState.get() == 1 && checkStatus) {
                                timeoutCount++;
                            }
                            return false;
                        }
                        if (buffer.length >= headIndex + 8) {
                            //  更新剩余空间
                            sparePacket = ByteUtil.byte2int(buffer[headIndex + 8]) << 8;
                            sparePacket = sparePacket + ByteUtil.byte2int(buffer[headIndex + 9]);
                            PrintLog.logDebug(TAG, "waitProgress", "sparePacket is " + sparePacket);
                        }

                        if (buffer.length >= headIndex + 6) {
                            // Page number from byte +4 (high, sign-extended) and byte +5 (low).
                            // Example: 0x00 0x05 gives 5.
                            int pageNumber = ((buffer[headIndex + 4] << 8) + ByteUtil.byte2int(buffer[headIndex + 5]));
                            int status = ByteUtil.byte2int(buffer[headIndex + 6]);
                            if (status != lastStatus) {
                                lastStatus = status;
                                timeoutCount = 0;
                            }
                            if (pageNumber != lastPage) {
                                timeoutCount = 0;
                                PrintLog.logInfo(TAG, "waitProgress", "page:" + pageNumber
                                        + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(buffer));
                                // Example: lastPage 3 and pageNumber 5 count down the current page
                                // twice, with two progress callbacks.
                                int repeatTime = pageNumber - lastPage;
                                lastPage = pageNumber;
                                PrintLog.logInfo(TAG, "waitProgress", "   设置lastPage:" + lastPage);
                                // Only a page queued through sendPageData is counted here; a page
                                // handed to commitData (protocol 0 or 1) is counted as printPage sends it.
                                if (pageQuantity != null && pageTasks.contains(pageQuantity)) {
                                    for (int i = 0; i < repeatTime && pageQuantity != null; i++) {
                                        pageQuantity.decrement();
                                        totalPrints--;
                                        PrintLog.logInfo(TAG, "waitProgress", "pagePrintTask:" + pageQuantity.toString());
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // Each progress report carries time 0 plus whatever
                                        // onStatusParsed adds.
                                        HashMap map = new HashMap();
                                        map.put("time", 0);
                                        onStatusParsed(map, buffer, headIndex, dataLen);

                                        notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone(), map);
                                        synchronized (lock) {
                                        // A finished page leaves pageTasks, and the next queued
                                        // page becomes current, or null if none is queued.
                                        if (pageQuantity.isFinished()) {
                                            pageTasks.remove(pageQuantity);
                                            if (pageTasks.size() > 0) {
                                                pageQuantity = pageTasks.get(0);
                                            } else {
                                                synchronized (lock) {
                                                    if (pageQuantity != null) {
                                                        pageQuantity = null;
                                                    }
                                                    if (pageTasks.size() > 0) {
                                                        pageQuantity = pageTasks.get(0);
                                                    }
                                                }
                                            }
                                        }
                                        }
                                    }
                                }
                            }
                        }

                        if (buffer.length >= headIndex + 11) {
                            // Pause flag at byte +11.
                            pause = buffer[headIndex + 11];
                        }

                        //第10位置，该byte实际上就是Error之一的各种状态
                        if (buffer.length >= headIndex + 10) {
                            int index = headIndex + 10;
                            // A positive error byte becomes the code shifted left 8 bits. Example:
                            // 0x02 gives 512.
                            if (buffer[index] > 0) {
                                JCPrinter.PrinterException error = new JCPrinter.PrinterException(buffer[index] << 8);
                                onPrinterError(error);
                                return true;
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                }
            }
            // Separate error frame: 0x55 0x55 0xDB, with the code at +4 shifted left 8 bits.
            int errorHeadIndex = DataResolveUtil.getByteIndexOf(buffer, PrintCommands.cmdTypeThirtySeven);
            if (errorHeadIndex != -1) {
                if (buffer.length > errorHeadIndex + 4 && buffer[errorHeadIndex] == 0x55 && buffer[errorHeadIndex + 1] == 0x55 && (buffer[errorHeadIndex + 2] == (byte) 0xDB)) { //指定开始位
                    JCPrinter.PrinterException printerException = new JCPrinter.PrinterException(buffer[errorHeadIndex + 4] << 8);
                    handleException(printerException);
                    return true;
                }
            }

            // Only status-checking polls in state 1 raise the timeout count. A page or status
            // change earlier resets it.
            if (printState.get() == 1 && checkStatus) {
                timeoutCount++;
            }
            if (timeoutCount > maxTimeoutCount) {
                PrintLog.logDebug(TAG, "waitProgressAlways", "超时抛出异常：");
                PrintCommands.heartbeatEnabled = true;
                throw new JCPrinter.PrinterException(5644);
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Hook for subclasses to add status fields to the progress map before notifyProgress.
     */
    public void onStatusParsed(HashMap printInfo, byte[] buffer, int headIndex, int dataLen) {

    }

    /**
     * Subclasses may override how a status-byte error is handled. By default it goes through
     * handleException.
     */
    public void onPrinterError(JCPrinter.PrinterException error) {
        handleException(error);
    }

    public long lastErrorTime;

    @Override
    public void handleException(JCPrinter.PrinterException e) {
        // An error within a second of lastErrorTime is delayed one second first.
        if (System.currentTimeMillis() - lastErrorTime < 1000) {
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Errors after a cancel are dropped.
        if (printState.get() == 3) {
            PrintLog.logInfo(TAG, "handleException", "取消后抛异常return:");
            return;
        }
        PrintCommands.heartbeatEnabled = true;
        // Only the first error reaches the base class. Later ones only resume the heartbeat.
        if (printState.get() == 4) {
            return;
        }
        printState.set(4);
        super.handleException(e);
    }

    @Override
    public void setTotalQuantityOfPrints(int total) {
        totalPrints = total;
    }

    /**
     * Example: setPacketSize(200, 64) sets packetSize 64 and both pageSize and maxPacket to 200.
     * The reserved field is left unchanged.
     */
    public void setPacketSize(int size, int reserved) {
        this.packetSize = reserved;
        this.pageSize = size;
        this.maxPacket = size;
    }

    public void setChunkParams(int chunkSize, int chunkDelay) {
        // A zero chunk size is replaced with 200.
        if (chunkSize == 0) {
            chunkSize = 200;
        }
        this.chunkSize = chunkSize;
        this.chunkDelay = chunkDelay;
    }

    public void onPrintProgress(int printProgress) {
    }
}
