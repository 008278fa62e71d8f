/*
 * Runs print jobs for one printer family. sendPageInfo sends one page: it writes the page header,
 * an RFID write on printer types 2050 and 2052, the page data and the finish step, and it checks
 * printState before and after the data. waitProgress is polled on its own and asks the printer for
 * a status packet. It reads the printed-page counter, free space, paper status and error byte from
 * that packet. It calls finishOnePage on currentPageTask, reports each finished copy through
 * notifyPrintProgress and moves to the next task in pageTaskQueue. pauseWaitPage runs the same
 * page-count part of that parsing without the error and timeout handling. All of these share
 * lastPage, currentPageTask, pageTaskQueue, remainingPageCount and the timeout counters with the
 * base class.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.IOException;
import java.util.Arrays;

/**
 * B32 V3固件实现类
 */
public class B32V3PrintTask extends BasePrinter {

    /**
     * Shared object returned by getInstance; it stays null until the first getInstance call.
     */
    public static B32V3PrintTask instance;

    /**
     * Creates the object lazily on the first call, checking null again inside the class lock so
     * that two racing first calls cannot both construct one, and returns the same object on later
     * calls.
     */
    public static B32V3PrintTask getInstance(){
        if (null == instance) {
            synchronized (B32V3PrintTask.class) {
                if (null == instance) {
                    instance = new B32V3PrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * Converts the RFID string to bytes and sends it. Only a result of -3 throws (PrinterException
     * 5120). A result of 0, any other result and an IOException are only logged, so the caller
     * sees no difference between them.
     */
    public final void writeRfidData(String rfidData){
        PrintLogger.debug("B32V3PrintTask", "sendWriteRFID", rfidData);
        try {
            int result = DataSend.sendWriteRFID(ByteUtil.convertRFIDStringToBytes(rfidData), outputStream, inputStream, this.callback);
            if (-3 == result) {
                throw new JCPrinter.PrinterException(5120);
            } else if (0 == result) {
                PrintLogger.debug("B32V3PrintTask", "sendWriteRFID", "success");
            } else {
                PrintLogger.debug("B32V3PrintTask", "sendWriteRFID", "fail");
            }
        } catch (IOException e) {
            PrintLogger.debug("B32V3PrintTask", "sendWriteRFID", "fail");
        }

    }

    /**
     * Sends one page task. printingFlag is set before the lock is taken, so progress reports made
     * while this page is in flight fill in ribbonUsed.
     */
    @Override
    public void sendPageInfo(PagePrintTask pagePrintTask){
        this.printingFlag = true;
        synchronized (printLock) {
            PrintLogger.debug("B32V3PrintTask", "sendPageInfo", "获得printLock锁");
            // States 0, 3 and 4 end the job, so the page is dropped without sending anything.
            if(printState.get()==0 || printState.get() == 3 || printState.get() == 4){
                //打印失败了 或者其他状态就直接退出了
                PrintLogger.debug("B32V3PrintTask", "sendPageInfo", "state： "+printState.get());
                return;
            }
            prepareSendPage();
            startPageTask(pagePrintTask);
            // The RFID write happens inside printLock, after startPageTask and before the page
            // data, and only when the task carries a non-empty rfid on printer types 2050 or 2052.
            if(!TextUtils.isEmpty(currentPageTask.rfid) && (com.melbebex.www.jcprintersdk.controller.OldPrinter.sPrinterType == 2050||com.melbebex.www.jcprintersdk.controller.OldPrinter.sPrinterType == 2052)){
                this.writeRfidData(pagePrintTask.rfid);
            }
        }

        // The page data goes out outside printLock, so other code that takes printLock, such as
        // the queue update in waitProgress, is not blocked for the whole transfer.
        this.sendPageData((PageData)pagePrintTask.pageData);
        synchronized (printLock) {
            // The state may have changed to an end state during the data send, and in that case
            // finishSendPage is skipped.
            if(printState.get()==0 || printState.get() == 3 || printState.get() == 4){
                //打印失败了 或者其他状态就直接退出了
                PrintLogger.debug("B32V3PrintTask", "sendPageInfo", "state： "+printState.get());
                return;
            }
            this.finishSendPage();
        }
    }


    /**
     * Reads the printed-page counter once and advances the page tasks. Unlike waitProgress, it
     * reports no error and counts no timeouts. It also leaves currentPageTask in place when the
     * queue becomes empty, and it does nothing when no task is active.
     */
    @Override
    public void pauseWaitPage(){
        byte[] pageNumbers;
        int headIndex;
        int pageNumber;
        byte packetNumber;
        if (currentPageTask == null) {
            return;
        }

        // The whole query and parse run under DataSend.sendDataLock, so no other send on the same
        // streams happens between the request and the reading of its reply.
        synchronized (DataSend.sendDataLock) {
            pageNumbers = DataSend.printWaitPageNumber(outputStream, inputStream);

            headIndex = DataResloveUtil.getByteIndexOf(pageNumbers, PrinterCommands.PAGE_NUMBER_HEAD);
            if (headIndex != -1) {
                try {
                    // The counter is the two bytes at offsets 4 and 5 after the head, high byte
                    // first. For example, 0x01 and 0x02 give (1 << 8) + 2 = 258.
                    if (pageNumbers.length < headIndex + 6) return;
                    // 打印页数 2个字节
                    pageNumber = (pageNumbers[headIndex + 4] << 8) + (ByteUtil.byte2int(pageNumbers[headIndex + 5]));

                    // Byte 3 is the packet length. The frame counts only when it ends with 0xAA
                    // 0xAA at offsets length+5 and length+6. With length 10 these are headIndex+15
                    // and headIndex+16.
                    packetNumber = pageNumbers[headIndex + 3];
                    //包尾
                    if (pageNumbers[headIndex + packetNumber + 5] == (byte) 0xAA && pageNumbers[headIndex + packetNumber + 6] == (byte) 0xAA) {
                        if (pageNumber != lastPage) {
                            PrintLogger.info("B32V3PrintTask", "pauseWaitPage", "page:" + pageNumber + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(pageNumbers));
                            // Every page counted since the last poll is reported on its own. With
                            // lastPage 1 and a new counter of 3, remainder is 2, so the loop
                            // finishes two copies, lowers remainingPageCount by 2 and sends two
                            // progress events.
                            int remainder = pageNumber - lastPage;
                            lastPage = pageNumber;
                            PrintLogger.info("B32V3PrintTask", "pauseWaitPage", "   设置lastPage:" + lastPage);

                            for (int i = 0; i < remainder; i++) {
                                currentPageTask.finishOnePage();
                                //完成了一页
                                remainingPageCount--;
                                PrintLogger.info("B32V3PrintTask", "waitProgress", "pagePrintTask:" + currentPageTask.toString());
                                SystemClock.sleep(10);
                                OnPrintProgress onPrintProgress = new OnPrintProgress();
                                if(com.melbebex.www.jcprintersdk.controller.OldPrinter.sPrinterType == 2050 || com.melbebex.www.jcprintersdk.controller.OldPrinter.sPrinterType == 2052){
                                    // Byte 12 holds the RFID length and the RFID bytes start at
                                    // offset 13. They are copied only when the reply is longer
                                    // than offset 13 plus that length. A short or negative length
                                    // leaves rfid unset.
                                    int rfidLength = pageNumbers[headIndex + 12];
                                    if (rfidLength > 0 && pageNumbers.length > rfidLength + Integer.valueOf(headIndex + 13)) {
                                        byte[] array = Arrays.copyOfRange(pageNumbers, headIndex + 13, rfidLength + (headIndex + 13));
                                        String rfids = ByteUtil.convertRFIDBytesToString(array);
                                        PrintLogger.info("B32V3PrintTask", "waitProgress", "   rfids:" + rfids);
                                        if (!TextUtils.isEmpty(rfids)) {
                                            onPrintProgress.rfid = rfids;
                                        }
                                    }
                                }
                                onPrintProgress.waitTime =  getWaitTime(pageNumbers,headIndex,packetNumber);
                                onPrintProgress.pageIndex = currentPageTask.getPageIndex();
                                onPrintProgress.quantityIndex = currentPageTask.getQuantityIndex();
                                if(printingFlag){
                                    // For pages rotated 90 or 270 degrees the page width counts as
                                    // the ribbon used; for other rotations the height does.
                                    onPrintProgress.ribbonUsed = (((PageData)currentPageTask.pageData).rotate == 90 || ((PageData)currentPageTask.pageData).rotate == 270)?((PageData)currentPageTask.pageData).width:((PageData)currentPageTask.pageData).height;
                                }
                                notifyPrintProgress(onPrintProgress);
                                //当前页任务完成后从队列中移除
                                if(currentPageTask.isFinished()){
                                    // When a task has printed all its copies, it leaves the queue
                                    // and the new head becomes current. If no task remains, the
                                    // finished one stays in currentPageTask.
                                    pageTaskQueue.remove(currentPageTask);
                                    if(pageTaskQueue.size()>0){
                                        currentPageTask = pageTaskQueue.get(0);
                                    }
                                }
                            }
                        }
                    }


                } catch (IndexOutOfBoundsException e) {

                }
            }
        }
    }

    /**
     * Polls the printer once per call. It returns true when the job is already in state 0, 3 or 4,
     * after the fifth all-zero reply in a row, or after a status or error frame reports an error.
     * Otherwise it returns false, or it throws 5644 once timeoutCount passes maxTimeoutCount.
     */
    @Override
    public synchronized boolean waitProgress(boolean timeOut) {
        if(printState.get()==0 || printState.get() == 3 || printState.get() == 4){
            // 打印失败了 或者其他状态就直接退出了
            return true;
        }
        PrintLogger.debug("B32V3PrintTask", "waitProgress", "开始发送数据a3");
        byte[] pageNumbers = DataSend.printWaitPageNumber(outputStream, inputStream);
        // A failed read reports error 5632 but does not return. The state check below then returns
        // false once the error has changed the state.
        if (pageNumbers == null) {
            // 读取失败，上报异常
            this.notifyPrintError((new JCPrinter.PrinterException(5632)));
        } else {
            // Comparing the reply with a zero array of the same length counts any all-zero reply,
            // including an empty one. Five in a row report 5632, and any non-zero reply resets the
            // count.
            if (Arrays.equals(pageNumbers, new byte[pageNumbers.length])) {
                emptyCount++;
                PrintLogger.debug("B32V3PrintTask", "waitProgress", "emptyCount:"+emptyCount);
                if(emptyCount>=5){
                    this.notifyPrintError((new JCPrinter.PrinterException(5632)));
                    return true;
                }
            }else{
                emptyCount = 0;
            }
        }

        // An error reported just above can move printState into an end state. In that case parsing
        // stops and the call returns false.
        if (printState.get()==0 || printState.get() == 3 || printState.get() == 4) {
            return false;
        }
        int headIndex;
        int pageNumber;
        byte packetNumber;

        headIndex = DataResloveUtil.getByteIndexOf(pageNumbers, PrinterCommands.PAGE_NUMBER_HEAD);
        if (headIndex != -1) {
            try {
                // The status frame starts with 0x55 0x55 0xB3. Any read past the end of the reply
                // throws IndexOutOfBoundsException, which is caught below, and parsing then goes
                // on to the error-frame check.
                if (pageNumbers[headIndex] == 0x55 && pageNumbers[headIndex + 1] == 0x55 && pageNumbers[headIndex + 2] == (byte) 0xb3) {
                    packetNumber = pageNumbers[headIndex + 3];
                    //包尾
                    if (pageNumbers[headIndex + packetNumber + 5] == (byte) 0xAA && pageNumbers[headIndex + packetNumber + 6] == (byte) 0xAA) {
                        //数据包完整
                        if (pageNumbers.length >= headIndex + 8) {
                            //可用空间
                            int f1 = ByteUtil.byte2int(pageNumbers[headIndex + 8]);
                            // The free space is read from bytes 8 and 9, high byte first. For
                            // example, 0x00 and 0x40 give sparePacket 64.
                            f1 = f1 << 8;
                            f1 += ByteUtil.byte2int(pageNumbers[headIndex + 9]);
                            sparePacket = f1;
                            PrintLogger.debug("B32V3PrintTask", "waitProgress", "sparePacket is " + sparePacket);
                        }

                        if (pageNumbers.length >= headIndex + 6) {
                            // 打印页数 2个字节
                            pageNumber = (pageNumbers[headIndex + 4] << 8) + (ByteUtil.byte2int(pageNumbers[headIndex + 5]));
                            // 包序号
                            int f = ByteUtil.byte2int(pageNumbers[headIndex + 6]);
                            // A new packet sequence number shows that the printer is still
                            // answering, so the timeout count starts again even when no page
                            // finished.
                            if (f != packetSequence) {
                                packetSequence = f;
                                timeoutCount = 0;
                            }

                            // A change in the page counter also clears the timeout count. The loop
                            // stops early if currentPageTask becomes null during the loop.
                            if (pageNumber != lastPage) {
                                timeoutCount = 0;
                                PrintLogger.info("B32V3PrintTask", "waitProgress", "page:" + pageNumber + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(pageNumbers));
                                int remainder = pageNumber - lastPage;
                                lastPage = pageNumber;
                                PrintLogger.info("B32V3PrintTask", "waitProgress", "   设置lastPage:" + lastPage);
                                if (currentPageTask != null) {
                                    for (int i = 0; i < remainder && currentPageTask != null; i++) {
                                        this.currentPageTask.finishOnePage();
                                        //完成了一页
                                        remainingPageCount--;
                                        PrintLogger.info("B32V3PrintTask", "waitProgress", "pagePrintTask:" + this.currentPageTask.toString());
                                        SystemClock.sleep(10);
                                        OnPrintProgress onPrintProgress = new OnPrintProgress();
                                        if(com.melbebex.www.jcprintersdk.controller.OldPrinter.sPrinterType == 2050 || com.melbebex.www.jcprintersdk.controller.OldPrinter.sPrinterType == 2052){
                                            int rfidLength = pageNumbers[headIndex + 12];
                                            if (rfidLength > 0 && pageNumbers.length > rfidLength + Integer.valueOf(headIndex + 13)) {
                                                byte[] array = Arrays.copyOfRange(pageNumbers, headIndex + 13, rfidLength + (headIndex + 13));
                                                String rfids = ByteUtil.convertRFIDBytesToString(array);
                                                PrintLogger.info("B32V3PrintTask", "waitProgress", "   rfids:" + rfids);
                                                if (!TextUtils.isEmpty(rfids)) {
                                                    onPrintProgress.rfid = rfids;
                                                }
                                            }
                                        }
                                        onPrintProgress.waitTime =  getWaitTime(pageNumbers,headIndex,packetNumber);
                                        onPrintProgress.pageIndex = this.currentPageTask.getPageIndex();
                                        onPrintProgress.quantityIndex = this.currentPageTask.getQuantityIndex();
                                        if(printingFlag){
                                            onPrintProgress.ribbonUsed = (((PageData)this.currentPageTask.pageData).rotate == 90 || ((PageData)this.currentPageTask.pageData).rotate == 270)?((PageData)this.currentPageTask.pageData).width:((PageData)this.currentPageTask.pageData).height;
                                        }
                                        notifyPrintProgress(onPrintProgress);
                                        //当前页任务完成后从队列中移除
                                        if (this.currentPageTask.isFinished()) {
                                            pageTaskQueue.remove(currentPageTask);
                                            if (pageTaskQueue.size() > 0) {
                                                currentPageTask = pageTaskQueue.get(0);
                                            } else {
                                                // Once the queue is empty, currentPageTask is
                                                // cleared under printLock. The queue is read again
                                                // inside the lock, so a task added by sendPageInfo
                                                // in the meantime becomes current instead of being
                                                // lost.
                                                synchronized (printLock) {
                                                    if (currentPageTask != null) {
                                                        currentPageTask = null;
                                                    }
                                                    if (pageTaskQueue.size() > 0) {
                                                        currentPageTask = pageTaskQueue.get(0);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        // Byte 11 is stored as paperStatus on every complete frame, whether or not
                        // a page finished.
                        if (pageNumbers.length >= headIndex + 11) {
                            paperStatus = pageNumbers[headIndex + 11];
                        }
                        // A positive byte 10 is mapped through DataProcess.getCallBackErrorCode. A
                        // mapped code of 0 becomes 0xFF << 8 = 65280, so the code reported is
                        // never zero.
                        if (pageNumbers.length >= headIndex + 10 && pageNumbers[headIndex + 10] > 0) {
                            int state = DataProcess.getCallBackErrorCode(pageNumbers[headIndex + 10]);
                            if (state == 0) state = 0xFF << 8;
                            notifyPrintError((new JCPrinter.PrinterException(state)));
                            return true;
                        }
                    } else {
                        //数据包不完整
                        PrintLogger.debug("B32V3PrintTask", "waitProgress", "包不完整：" + ByteUtil.toHexLog(pageNumbers));
                        // An incomplete frame counts toward the timeout only while printState is 1
                        // and timeOut is set. The call then returns at once, without the
                        // error-frame check.
                        if (printState.get() == 1 && timeOut) {
                            timeoutCount++;
                        }
                        return false;
                    }

                }
            } catch (IndexOutOfBoundsException e) {

            }
        }


        // 指令错误检查
        headIndex = DataResloveUtil.getByteIndexOf(pageNumbers, PrinterCommands.ERROR_HEAD);
        // An error frame starts with 0x55 0x55 0xDB and carries its code at offset 4. It is mapped
        // and reported the same way as byte 10 of the status frame.
        if (headIndex != -1) {
            if (pageNumbers.length > headIndex + 4) {

                if (pageNumbers[headIndex] == 0x55 && pageNumbers[headIndex + 1] == 0x55 && pageNumbers[headIndex + 2] == (byte) 0xdb) {
                    int state = DataProcess.getCallBackErrorCode(pageNumbers[headIndex + 4]);
                    if (state == 0) state = 0xFF << 8;
                    notifyPrintError((new JCPrinter.PrinterException(state)));
                    return true;
                }

            }

        }
        // This increment also runs after a complete frame. So a poll with no new page or new
        // sequence raises the count by one, and a poll that reset the count leaves it at 1.
        if (printState.get() == 1 &&  timeOut) {
            timeoutCount++;
        }
        if(timeoutCount>maxTimeoutCount){
            PrintLogger.debug("B32V3PrintTask", "waitProgressAlways", "超时抛出异常：");
            throw new JCPrinter.PrinterException(5644);
        }
        return false;
    }

    /**
     * Side 2 gives a margin of 1 mm; any other side gives 0.
     */
    public double getSideFactor(int printSide) {
        if (printSide == 2) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public float getPaperWidth() {
        return 11.81f;
    }


    @Override
    public int getMaxPrintWidth() {
        return 864;
    }

    /**
     * The trim comes from BitmapFileUtils.getTrimming for cutting on both sides, with the
     * adjustments truncated to int. Slots 0 and 2 hold the side margin in pixels, and slots 1 and
     * 3 hold the trim, or 0 when the trim is not positive.
     */
    @Override
    public int[] getCuttingPadding(int printSide, int targetSizeWidth, double gapAdjust, double widthAdjust) {
        int i = BitmapFileUtils.getTrimming(targetSizeWidth, (int) gapAdjust, (int) widthAdjust, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxPrintWidth());
        if (i > 0) {
            return new int[]{mm2Pix(getSideFactor(printSide)), i, mm2Pix(getSideFactor(printSide)), i};
        } else {
            return new int[]{mm2Pix(getSideFactor(printSide)), 0, mm2Pix(getSideFactor(printSide)), 0};
        }
    }


}
