/*
 * Runs a V3-protocol print job for a 384-dot printhead. sendStartInstruction opens the job.
 * sendPageData queues each page and sends it through sendPageInfo, which issues page start, page
 * size, the image rows from sendPrintData and page end, in that order, then asks needDataCallback
 * for the next page. Between row sets, sendPrintData calls pollPrinterStatus, which reads the
 * printer's free buffer room into sparePacket, counts printed pages off pageQuantity and reports
 * printer errors. Every step reads the shared printState: states 0, 3 and 4 make the send loops
 * return, state 2 holds sending, and cancelJob sets 3. lock guards pageQuantity, pageTasks and the
 * command sequence, and DataSend.sendDataLock keeps the size and check exchanges apart.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.PageData.PageLine;
import com.melbebex.www.jcprintersdk.PageData.PageSet;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResolveUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Used as one shared object through getInstance, so the job state in its inherited fields
 * (printState, pageTasks, sparePacket, lastPage, timeoutCount) is common to every caller.
 */
public class B21PrintTask2 extends ProtocolV3PrinterTask {

    /**
     * Null until the first getInstance call creates the object.
     */
    public static B21PrintTask2 instance = null;

    /**
     * Checks instance again inside the class lock, so two threads that both saw null still create
     * only one object.
     */
    public static B21PrintTask2 getInstance() {
        if (instance == null) {
            synchronized (B21PrintTask2.class) {
                if (instance == null) {
                    instance = new B21PrintTask2();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] getMargins(int orientation, int drawableWidth, double printWidth, double printHeight) {
        // Trimming is computed for both sides of the drawable width against the 384-dot head; a
        // positive result becomes equal margins at positions 1 and 3 of the returned array.
        int tolerance = BitmapFileUtils.getTrimming(drawableWidth, (int) printWidth, (int) printHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (tolerance > 0) {
            // Position 2 holds mm2Pix of the page scale, so orientation 2 adds mm2Pix(1) and any
            // other orientation mm2Pix(0); position 0 is 0 in both branches.
            return new int[]{0, tolerance, mm2Pix(getPageScale(orientation)), tolerance};
        } else {
            return new int[]{0, 0, mm2Pix(getPageScale(orientation)), 0};
        }
    }

    public double getPageScale(int orientation) {
        // Orientation 2 maps to 1 and every other value to 0; getMargins converts the result with
        // mm2Pix.
        return orientation == 2 ? 1 : 0;
    }

    @Override
    public int getPrintWidth() {
        // At the 8 dots per mm from getDotsPerMm, 384 dots give a 48 mm printable width;
        // getMargins and createPageData both use this value.
        return 384;
    }

    @Override
    public float getDotsPerMm() {
        return 8f;
    }

    /*发送打印任务*/
    @Override
    public void sendStartInstruction() {
        int result;
        // State 1 means the start command has already gone out, so it is not sent again; the state
        // is set to 1 in both branches, so a repeated call is harmless.
        if (printState.get() == 1) {
        } else {
            // The start command carries totalPrints. Any nonzero result throws PrinterException
            // 2306 before the state changes.
            result = DataSend.printStartInstructionSendV3(outputStream, inputStream, totalPrints);
            if (result != 0) {
                throw new JCPrinter.PrinterException(2306);
            }
        }
        PrintLog.logInfo("B21C2BZXPrintTask", "sendPrintStart", "设置为PRINT_STATE_START");
        printState.set(1);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public void sendPageData(PageQuantity rPrintTask) {
        // The task is recorded and queued under lock because pollPrinterStatus advances
        // pageQuantity and removes finished tasks under the same lock.
        synchronized (lock) {
            // The first task offered becomes pageQuantity. This happens before the null check, so a
            // null first call leaves pageQuantity null.
            if (pageQuantity == null) {
                pageQuantity = rPrintTask;
            }
            if (rPrintTask == null) {
                PrintLog.logDebug("B21C2BZXPrintTask", "sendPageData", "无数据");
                return;
            }
            // widthDots is logged as the page height; sendPrintData treats it the same way.
            PrintLog.logDebug("B21C2BZXPrintTask", "sendPageData", "printTask:" + rPrintTask + " page_height:" + ((PageData) rPrintTask.data).widthDots + "   maxPacket:" + maxPacket);
            // In state 4 the page is not queued. It goes back to needDataCallback.onError in a new
            // list.
            if (printState.get() == 4) {
                List<PageQuantity> listPrintTask = new ArrayList<>();
                listPrintTask.add(rPrintTask);
                needDataCallback.onError(new ArrayList<>(listPrintTask));
                return;
            }
            // Queued so pollPrinterStatus can move pageQuantity to the next task when this one
            // finishes.
            pageTasks.add(rPrintTask);
        }
        // states 0, 3 and 4 end the job
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return;
        }
        try {
            // Pages at least maxPacket rows tall are sent once per copy, quantity times, and
            // sendPageSize declares a count of 1 each time. Shorter pages are sent once, and
            // sendPageSize declares count = remain instead. Example with maxPacket 400 and
            // quantity 3: widthDots 500 gives three full sends, widthDots 200 gives one.
            if (((PageData) rPrintTask.data).widthDots >= maxPacket) {
                // The state is rechecked before each copy, so a cancel or error during one copy
                // stops the copies after it.
                for (int i = 0; i < rPrintTask.quantity; i++) {
                    if (printState.get() == 0) {
                        return;
                    } else if (printState.get() == 3) {
                        return;
                    } else if (printState.get() == 4) {
                        return;
                    }
                    sendPageInfo(rPrintTask);
                }
            } else {
                sendPageInfo(rPrintTask);
            }
            if (printState.get() == 0) {
                return;
            } else if (printState.get() == 3) {
                return;
            } else if (printState.get() == 4) {
                return;
            }
            // Requests the next page only if the job is still running after this page went out.
            needDataCallback.need();
        } catch (JCPrinter.PrinterException exception) {
            // A PrinterException from any send step, including sendPageSize, sendPrintData and
            // resendLine, goes to handleException instead of propagating.
            handleException(exception);
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public void sendPageInfo(PageQuantity printTask) {
        // Page start and page size are sent under one hold of lock, so cancelJob's stop command
        // cannot land between them.
        synchronized (lock) {
            PrintLog.logDebug("B21C2BZXPrintTask", "sendPageInfo", "获得printLock锁");
            // While the state is 2, the loop wakes about every 110 ms. It ends only when another
            // thread changes the state.
            while (printState.get() == 2) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    // The sleep above keeps lock held. This wait is the only point in the
                    // loop where other threads can take it.
                    lock.wait(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A terminal state here means no command for this page has been sent yet.
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                PrintLog.logDebug("B21C2BZXPrintTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            // 1. Send page start command
            sendPageStart();
            // 2. Send page size command
            sendPageSize(printTask);
        }
        // 3. Send print data
        sendPrintData((PageData) printTask.data);
        // Image data goes out without lock held, so cancelJob is not blocked for a whole
        // page. The state is therefore checked again before the end command.
        synchronized (lock) {
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                PrintLog.logDebug("B21C2BZXPrintTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            // 4. Send page end command
            sendEndPage();
        }
    }

    @Override
    public void sendPageSize(PageQuantity printTask) {
        // count tells the printer how many copies this size covers. It mirrors the branch in
        // sendPageData: pages sent once per copy declare 1, smaller pages declare the remaining
        // copies.
        PageData pageData = (PageData) printTask.data;
        int count = 1;
        if (pageData.widthDots >= maxPacket) {
            count = 1;
        } else {
            count = printTask.remain;
        }
        // sendDataLock is also taken by resendLine, so the size exchange and the check exchange
        // never overlap on the streams.
        synchronized (DataSend.sendDataLock) {
            // A nonzero reply throws PrinterException 5642.
            if (DataSend.sendPageSize(pageData.widthDots, pageData.heightDots, count, outputStream, inputStream, callback) != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    /**
     * Send print data
     *
     * @param pageData PageData object
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public void sendPrintData(PageData pageData) {
        // widthDots is used as the page height in rows. pageHeight shrinks by packetSize after
        // each verified row set and decides remainLength.
        int pageHeight = pageData.widthDots;
        PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "pageHeight is " + pageHeight);
        // count numbers the row sets from 1, so packetSize * count is the total rows sent so far.
        int count = 1;
        /*单页循环*/
        for (PageSet pageSet : pageData.pageSets) {
            // Waits until the next row set may go out: at once when firstPacket is set, otherwise
            // once a polled sparePacket shows enough room.
            while (true) {
                try {
                    if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                        PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "state： " + printState.get());
                        return;
                    }
                    //如果有待发数据则跳出循环
                    if (firstPacket) {
                        // With firstPacket true no poll is made and the set is sent immediately.
                        // It is cleared below, so later sets poll first.
                        break;
                    }
                    //发送数据是否中断
                    if (printState.get() == 2) {
                        // State 2 makes the loop sleep about 105 ms and start over without
                        // polling.
                        Thread.sleep(100);
                        synchronized (lock) {
                            lock.wait(5);
                            continue;
                        }
                    }
                    if (printState.get() == 0
                            || printState.get() == 3
                            || printState.get() == 4)
                    {
                        PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "state： " + printState.get());
                        return;
                    }
                    // Refreshes sparePacket. Passing false means this poll does not add to
                    // timeoutCount.
                    pollPrinterStatus(false);
                    //如果空间不足则进行等待
                    if (sparePacket > pageSet.lines.length || sparePacket > packetSize) {
                        // There is room when sparePacket exceeds either the rows in this set or
                        // packetSize. Example with packetSize 200 and 150 lines: sparePacket 160
                        // sends, sparePacket 100 falls to the next check.
                        break;
                    }
                    // With sparePacket at or below widthDots, waits about 155 ms and polls again.
                    // Above that it falls through and sends.
                    if (sparePacket <= pageData.widthDots) {
                        PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "空间不足 " + sparePacket);
                        Thread.sleep(100);
                        synchronized (lock) {
                            lock.wait(5);
                        }
                        Thread.sleep(50);
                        continue;
                    }
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A pause that begins after the wait loop broke is still honored here, before any row
            // is written.
            while (printState.get() == 2) {
                try {
                    Thread.sleep(100);
                    synchronized (lock) {
                        lock.wait(5);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "暂停等待中： " + printState.get());
            }

            // 0. end if finished or cancelled or error
            if (printState.get() == 0
                    || printState.get() == 3
                    || printState.get() == 4) {
                PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "state： " + printState.get());
                return;
            }
            // clear pending flag
            firstPacket = false;

            //Row loop
            for (PageLine line : pageSet.lines) {
                // Rows go out in order; resendLine may write the whole set again if the printer
                // asks.
                writeLine(line);
            }

            // resend line data if needed
            //如果高度小于packetSize 则为剩余数据，否则为packetSize * count
            int remainLength = pageHeight < packetSize ? pageData.widthDots : packetSize * count;
            // This local estimate of the printer's room lasts only until the next
            // pollPrinterStatus overwrites it.
            sparePacket -= packetSize;
            PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "sparePacket is " + sparePacket + " packetsize:" + packetSize + "   maxPacket:" + maxPacket);
            /*检测并发送验证数据*/
            int result = resendLine(remainLength, pageSet);
            // resendLine either returns 1 or throws, so pageHeight shrinks after every set.
            // Example with widthDots 500 and packetSize 200: the sets report remainLength 200,
            // then 400, then 500 once pageHeight has fallen to 100.
            if (result == 1) {
                pageHeight -= packetSize;
            }
            count++;
        }
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        PrintLog.logDebug("B21C2BZXPrintTask", "cancelJob", "call method");
        // The flag and state 3 are set before taking lock so that send loops see the cancel,
        // return, and release the lock.
        DataSend.sCancelJob = true;
        printState.set(3);
        synchronized (lock) {
            PrintLog.logDebug("B21C2BZXPrintTask", "cancelJob", "获得printLock锁");
            try {
                stopPrint();
                // Skipped when commitExecutor is null. Otherwise shutdownNow interrupts its
                // running tasks and drops queued ones.
                if (commitExecutor != null) {
                    commitExecutor.shutdownNow();
                }
                // lock stays held for this second, so new pages and page starts block until
                // the cancel has settled.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PrintLog.logDebug("B21C2BZXPrintTask", "cancelJob", "end " + printState);
            PrintStateHolder.getInstance().setEnabled(true);
            // Clearing pageQuantity lets the next sendPageData make its first task the tracked
            // one.
            pageQuantity = null;
        }
        return true;
    }

    @Override
    public PageData createPageData(byte[] data, int width, int height, boolean dithering, boolean rotate) {
        // Encodes the bitmap against the 384-dot width with the current packetSize; dithering and
        // rotate pass through unchanged.
        return BitmapEncoder.encodeImage(data, width, height, packetSize, getPrintWidth(), dithering, rotate);
    }

    @Override
    public int resendLine(int remainLength, PageSet pageSet) {
        // At most 10 check exchanges. A reply of 3 rewrites every row of the set before the next
        // exchange; any other value except 1 simply retries.
        for (int index = 0; index < 10; index ++) {
            int check;
            synchronized (DataSend.sendDataLock) {
                // The last argument is true only when the state is 0.
                check = DataCheck.printCheckDataDataResend(outputStream, inputStream, remainLength, printState.get() == 0);
            }
            PrintLog.logInfo("B21C2BZXPrintTask", "sendPrintData", "result:" + check);
            if (check == 1) {
                return 1;
            }
            if (check == 3) {
                for (PageLine line : pageSet.lines) {
                    writeLine(line);
                }
            }
        }
        // Ten replies without a 1 throw PrinterException 1539, which reaches handleException
        // through sendPageData.
        throw new JCPrinter.PrinterException(1539);
    }

    /**
     * Synchronized on this object rather than on lock, so two polls never overlap, but a poll can
     * run while page commands hold lock. Returns true for a job that had already ended and for
     * errors found in a reply; otherwise false.
     */
    @Override
    public synchronized boolean pollPrinterStatus(boolean bo) {
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return true;
        }
        PrintLog.logDebug("B21C2BZXPrintTask", "waitProgress", "开始发送数据a3");
        // A null reply is reported at once as PrinterException 5632 and turns the heartbeat back
        // on.
        byte[] data = DataSend.printWaitPageNumber(outputStream, inputStream);
        if (data == null) {
            PrintCommands.heartbeatEnabled = true;
            handleException(new JCPrinter.PrinterException(5632));
        } else {
            // Five all-zero 30-byte replies in a row report 5632 and return true; any other reply
            // resets emptyCount.
            if (Arrays.equals(data, new byte[30])) {
                emptyCount++;
                PrintLog.logDebug("B21C2BZXPrintTask", "waitProgress", "emptyCount:" + emptyCount);
                if (emptyCount >= 5) {
                    PrintCommands.heartbeatEnabled = true;
                    handleException(new JCPrinter.PrinterException(5632));
                    return true;
                }
            } else {
                emptyCount = 0;
            }
        }
        //判断打印任务是否完成
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            // A job that ended during the exchange returns false here, unlike the true returned at
            // entry.
            return false;
        }
        int cmdp2 = DataResolveUtil.getByteIndexOf(data, PrintCommands.cmdTypeSeventySeven);
        // A status frame starts 0x55 0x55 0xB3 at the marker. Bytes 4 and 5 hold the page counter,
        // bytes 8 and 9 the free room, and byte 10 an error code, each read only when the reply is
        // long enough.
        if (cmdp2 != -1 && (data[cmdp2] & 0xFF) == 0x55 && (data[cmdp2 + 1] & 0xFF) == 0x55 && (data[cmdp2 + 2] & 0xFF) == 0xB3) {
            if (data.length >= cmdp2 + 10) {
                // Big-endian 16-bit value; for example, bytes 0x01 0x2C give 300.
                sparePacket = (data[cmdp2 + 8] << 8) + ByteUtil.byte2int(data[cmdp2 + 9]);
                PrintLog.logDebug("B21C2BZXPrintTask", "waitProgress", "sparePacket is " + sparePacket);
            }
            if (data.length >= cmdp2 + 6) {
                int page = (data[cmdp2 + 4] << 8) + ByteUtil.byte2int(data[cmdp2 + 5]);
                // A changed counter means pages finished: timeoutCount resets, and pageQuantity is
                // decremented once per page. Example: lastPage 3 and page 5 give two decrements,
                // two totalPrints decreases and two progress notifications.
                if (page != lastPage) {
                    PrintLog.logInfo("B21C2BZXPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(data));
                    timeoutCount = 0;
                    int temp = page - lastPage;
                    lastPage = page;
                    PrintLog.logInfo("B21C2BZXPrintTask", "waitProgress", "   设置lastPage:" + lastPage);
                    // Only a page queued through sendPageData is counted here (see ProtocolV3PrinterTask).
                    if (pageQuantity != null && pageTasks.contains(pageQuantity)) {
                        for (int i = 0; i < temp && pageQuantity != null; i++) {
                            pageQuantity.decrement();
                            totalPrints--;
                            PrintLog.logInfo("B21C2BZXPrintTask", "waitProgress", "pagePrintTask:" + pageQuantity.toString());
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone());
                            synchronized (lock) {
                            // When the current task has no copies left, it leaves pageTasks and
                            // the next queued task, if any, becomes pageQuantity. Otherwise
                            // pageQuantity becomes null, which also ends the decrement loop.
                            if (pageQuantity.isFinished()) {
                                pageTasks.remove(pageQuantity);
                                if (pageTasks.size() > 0) {
                                    pageQuantity = pageTasks.get(0);
                                } else {
                                    // Rechecked under lock because sendPageData may have
                                    // queued a task since the size check above.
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
            if (data.length >= cmdp2 + 11) {
                if (data[cmdp2 + 10] > 0) {
                    // A positive byte 10 becomes the high byte of the error code; for example, 2
                    // gives PrinterException 512.
                    handleException(new JCPrinter.PrinterException(data[cmdp2 + 10] << 8));
                    return true;
                }
            }
        }
        cmdp2 = DataResolveUtil.getByteIndexOf(data, PrintCommands.cmdTypeThirtySeven);
        // A frame starting 0x55 0x55 0xDB carries an error in byte 4, reported the same way as the
        // high byte of the code.
        if (cmdp2 != -1 && (data[cmdp2] & 0xFF) == 0x55 && (data[cmdp2 + 1] & 0xFF) == 0x55 && (data[cmdp2 + 2] & 0xFF) == 0xDB) {
            handleException(new JCPrinter.PrinterException(data[cmdp2 + 4] << 8));
            return true;
        }
        // Only polls made with bo true during state 1 count toward the timeout; sendPrintData
        // passes false.
        if (printState.get() == 1) {
            if (bo) {
                timeoutCount++;
            }
        }
        // More than 200 counted polls without a page-counter change throw 5644 directly instead of
        // going through handleException.
        if (timeoutCount > 200) {
            PrintCommands.heartbeatEnabled = true;
            throw new JCPrinter.PrinterException(5644);
        }
        return false;
    }

}
