/*
 * Runs a page-by-page print job over the printer's input and output streams. printPage resets
 * shared state and starts a single-thread executor, which sends job start, asks for page data
 * through needDataCallBack, and then polls status in getInstance until printState reaches 0, 3 or
 * 4. Pages come in through queuePage, which sends page start, page size, chunked line data with a
 * per-packet acknowledgement, and page end. Sending is held back by sparePackets, a buffer count
 * that checkPrintStatus refreshes from status replies; the same replies also advance copies of
 * currentPage and drop finished pages from pageQueue. printLock guards the queue and page
 * bookkeeping, DataSend.sendDataLock keeps stream exchanges apart, and pause, resume and cancelJob
 * act by changing printState, which the sending loops check between steps.
 */
package com.melbebex.www.jcprintersdk.printer;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.PagePrintTask;
import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.PrinterStatusFlag;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.ProtocolConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Uses the inherited printLock, printState, currentPage, the two streams, printCallback and
 * dataBuilder.
 */
public abstract class ProtocolV3PrinterTask extends BasePrinterTask{

    /**
     * Holds the job loop thread; printPage replaces it on each call and cancelJob shuts it down.
     */
    public ThreadPoolExecutor executor;
    @Override
    public void printPage(){
        // Pauses once for 100 ms when no output stream is set yet; the method carries on either
        // way.
        if(outputStream==null){
            SystemClock.sleep(100);
        }
        try{
            // Starts each job with an empty list of ignored error codes.
            DataProcess.setIgnoredErrors(new byte[0]);
            // When this returns true, the global status flag stays off for the job; cancelJob, and
            // pause in state 4, turn it back on.
            if (shouldDisableStatusFlag()) {
                PrinterStatusFlag.getInstance().setEnabled(false);
            }
            // The reset runs under printLock so queuePage cannot add a page halfway through it.
            synchronized (printLock) {
                lastPage = 0;
                pageQueue.clear();
                // sparePackets starts at maxPacket, so setPacketSizes must be called before
                // printPage; the first status reply replaces this value.
                sparePackets = maxPacket;
                // Any earlier job loop is interrupted before a new one starts, so only one thread
                // polls the printer.
                ThreadPoolExecutor pool = executor;
                if(pool != null){
                    try{
                        pool.shutdownNow();
                        executor = null;
                    } catch (Exception e) {

                    }
                }
                // The random suffix gives each job's thread its own name.
                executor = ThreadUtil.getSingleThreadPool("CommitDataExecutor-"+UUID.randomUUID());
                // The steps run in order: job start, a request for the first page, then the
                // blocking status loop. A PrinterException goes to handleError; any other
                // exception is only logged.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            beginJob();
                            needDataCallBack.need();
                            getInstance();
                        } catch (JCPrinter.PrinterException pe){
                            handleError(pe);
                        } catch (Exception e){
                            PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"waitProgress","Exception......... "+e.getMessage());
                        }
                        PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"waitProgress","waitProgress......... end");
                    }
                });
            }
        }catch (JCPrinter.PrinterException pe) {
            handleError(pe);
        }
        PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"printPage","end state:"+printState);
    }

    public int emptyCount = 0;

    /**
     * Polls printer status until printState becomes 0, 3 or 4, which leaves printing on the
     * callers of queuePage. In state 1 timeoutCount goes up twice per round, once inside
     * checkPrintStatus(true) and once here. Starting from 0, checkPrintStatus sees 201 in round
     * 101 and throws 5644, unless a page-number change resets the count.
     */
    public void getInstance() {
        timeoutCount=0;
        emptyCount = 0;
        while((printState.get())!=0 && printState.get()!=3 && printState.get()!=4){
            checkPrintStatus(true);
            if(printState.get() == 1){
                timeoutCount++;
            }
            try {
                // The sleep is 50 ms per round, 1000 ms while paused (state 2), and 2000 ms when
                // slowMode is set.
                long sleepTime = 50;
                if (printState.get()==2){
                    sleepTime = 1000;
                }
                else if(slowMode){
                    sleepTime = 2000;
                }
                // Waits at most 5 ms on printLock, releasing it meanwhile; a notify ends the wait
                // early.
                synchronized (printLock){
                    printLock.wait(5);
                }
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Sets error state 4 before throwing. The run block then passes the exception to
            // handleError, which returns early because the state is already 4.
            if(timeoutCount > 200){
                PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"waitProgressAlways","超时抛出异常：");
                ProtocolConstants.timeoutOccurred = true;
                printState.set(4);
                throw new JCPrinter.PrinterException(5644);
            }
        }
    }

    @Override
    public void beginJob() {
        // The job start command, carrying totalPages, is skipped when the state is already 1. A
        // restart through resume sets state 0 first, so the command is sent again with the
        // remaining count.
        if(printState.get() != 1){
            if(DataSend.printStartInstructionSendV3(outputStream,inputStream,totalPages)!=0){
                throw new JCPrinter.PrinterException(2306);
            }
        }
        PrintLog.logEvent(ProtocolV3PrinterTask.class.getSimpleName(),"startJob","设置为PRINT_STATE_START");
        // State 1 lets the loops in getInstance and queuePage proceed.
        printState.set(1);
    }

    /**
     * Lowered by one for each copy the printer reports as printed.
     */
    public int totalPages;
    /**
     * Measured in the same units as pageHeight and sparePackets: each sent line uses up packetSize
     * of buffer space, and the builder splits pages with this size.
     */
    public int packetSize = 200;

    /**
     * Pages taller than this are sent once per copy, each declared with a copy count of 1.
     */
    public int maxPacket = 0;
    /**
     * Slice size in bytes for writes when chunkMode is not 0; a value of 0 is turned into 200.
     */
    public int chunkSize = 1024;
    /**
     * 0 writes each line in a single write; any other value writes chunkSize slices with 1 ms
     * gaps.
     */
    public int chunkMode = 1;

    /**
     * Slows status polling to one query every 2 s.
     */
    public boolean slowMode = false;

    /**
     * need() asks the caller for the next page; onError receives pages that will not be printed.
     */
    public NeedDataCallBack needDataCallBack;
    public void setNeedDataCallBack(@NonNull NeedDataCallBack needDataCallBack){
        this.needDataCallBack = needDataCallBack;
    }

    /**
     * The caller must call this once per page after need(); the method sends the page and then
     * asks for the next one.
     */
    public void queuePage(PagePrintTask printTask){
        synchronized (printLock){
            // The first page queued after a reset becomes currentPage, the page whose printed
            // copies checkPrintStatus counts.
            if(currentPage == null) {
                currentPage = printTask;
            }
            if(printTask==null){
                PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"sendPageData","无数据");
                return;
            }
            PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"sendPageData","printTask:"+printTask.toString()+" page_height:"+ ((PrintData)printTask.printData).pageHeight+"   maxPacket:"+maxPacket);
            // In error state 4 the page is handed straight back through onError and never queued.
            if(printState.get() == 4){
                ArrayList<PagePrintTask> taskList = new ArrayList<>();
                taskList.add(printTask);
                needDataCallBack.onError(new ArrayList<PagePrintTask>(taskList));
                return;
            }
            pageQueue.add(printTask);
        }
        // 取消|结束|错误则不发送
        if(printState.get() == 0 || printState.get() == 3 || printState.get() == 4) return;
        try {
            // Example: pageHeight 600, maxPacket 400 and 3 copies give three full sends, each
            // declaring one copy. A shorter page is sent once, and the printer is told the copy
            // count.
            if(((PrintData)printTask.printData).pageHeight > maxPacket){
                int i = 0;
                while(i<printTask.copies){
                    if(printState.get() == 0) return;
                    if(printState.get() == 3) return;
                    if(printState.get() == 4) return;
                    sendPageInfo(printTask);
                    i++;
                }
            }else {
                sendPageInfo(printTask);
            }
            // 取消|结束|错误则不发送
            if(printState.get() == 0) return;
            if(printState.get() == 3) return;
            if(printState.get() == 4) return;
            // The next page is requested only after this one has been fully sent and acknowledged.
            needDataCallBack.need();
        } catch (JCPrinter.PrinterException pe) {
            handleError(pe);
        }
    }

    /**
     * Sends one page: start and size under printLock, then line data outside it, so
     * checkPrintStatus and queuePage can take printLock while data streams, then page end under
     * printLock again.
     */
    public void sendPageInfo(PagePrintTask printTask) {
        synchronized (printLock){
            PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"sendPageInfo","获得printLock锁");
            // 如果是暂停
            while (printState.get() == 2){
                // While paused, this loops about every 110 ms; wait(10) releases printLock so
                // pause and resume can get in.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    printLock.wait(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A cancel, end or error during the pause skips the whole page.
            if(printState.get() == 0 || printState.get() == 3 || printState.get() == 4){
                PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"sendPageInfo","state： "+ printState.get());
                return;
            }
            sendPageStart();
            sendPageSize(printTask);
        }
        // Throws a PrinterException if a packet still fails after 10 tries; it reaches queuePage's
        // catch.
        sendPrintData((PrintData) printTask.printData);
        synchronized (printLock) {
            if(printState.get() == 0 || printState.get() == 3 || printState.get() == 4){
                PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"sendPageInfo","state： "+ printState.get());
                return;
            }
            // Skipped when the state turned to 0, 3 or 4 while data was being sent.
            sendEndPage();
        }
    }

    //确认页面开始
    @Override
    public void sendPageStart() {
        synchronized (DataSend.sendDataLock) {
            // A nonzero reply means the printer refused the page start, reported as 5637.
            if(DataSend.printPageStartInstructionSend(outputStream, inputStream, printCallback)!=0){
                throw new JCPrinter.PrinterException(5637);
            }
            PrintLog.logEvent(ProtocolV3PrinterTask.class.getSimpleName(),"sendPageStart","页开始成功");
        }
    }

    //确认页面结束
    @Override
    public void sendEndPage() {
        synchronized (DataSend.sendDataLock) {
            // The first argument is passed to the end-page check unchanged; a nonzero result
            // becomes 5638.
            int response = DataCheck.checkEndPage(15, outputStream, inputStream, printCallback);
            PrintLog.logEvent(BasePrinterTask.class.getSimpleName(),"sendEndPage","receive response");
            if(response!=0){
                throw new JCPrinter.PrinterException(5638);
            }
        }
    }

    // 发送页面宽高
    public void sendPageSize(PagePrintTask printTask) {
        int copies = printTask.copies;
        PrintData printData = (PrintData)printTask.printData;
        // Matches queuePage: a tall page is sent once per copy, so each send declares a single
        // copy.
        if(printData.pageHeight > maxPacket) copies = 1;
        synchronized (DataSend.sendDataLock) {
            int response = DataSend.sendPageSize(printData.pageHeight, printData.pageWidth, copies, outputStream, inputStream, printCallback);
            if (response != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    //发送打印的实际字节流
    @Override
    public void sendPrintData(PrintData printData) {
        int pageHeight = printData.pageHeight;
        PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"sendPrintData","pageHeight is "+pageHeight);
        // part counts sent lines from 1; part × packetSize is the cumulative height reported with
        // each acknowledgement.
        int part = 1;
        PrintData.PrintLine[] printDataLines = printData.lines;
        // Each line goes through the loop below until it is sent or the state stops the job.
        for(PrintData.PrintLine line : printDataLines){
            boolean isContinue = true;
            while(isContinue) {
                try {
                    // 取消|结束|错误则不发送
                    if(printState.get() == 0 || printState.get() == 3 || printState.get()==4){
                        PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"sendPrintData","state： "+ printState.get());
                        return;
                    }
                    // A line is sent only when the buffer space exceeds one packet or the whole
                    // page height. Example: packetSize 200 and sparePackets 150 let a 100-high
                    // page through but hold back a 300-high one.
                    if(sparePackets > packetSize || sparePackets > printData.pageHeight) {
                        // 如果是暂停
                        {
                            while (printState.get() == 2){
                                try {
                                    Thread.sleep(100);
                                    synchronized (printLock) {
                                        printLock.wait(5);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"sendPrintData","暂停等待中： "+ printState.get());
                            }
                        }
                        // 取消|结束|错误则不发送
                        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                            PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(), "sendPrintData", "state： " + printState.get());
                            return;
                        }
                        synchronized (DataSend.sendDataLock) {
                            try {
                                PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(), "sendPrintData", "生成包数据前： ");
                                ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
                                for (PrintData.PacketData pd : line.packets) {
                                    byteOutputStream.write(pd.bytes);
                                }
                                PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(), "sendPrintData", "生成包数据后： ");
                                byte[] allData = byteOutputStream.toByteArray();
                                PrintLog.logMessage(DataSend.class.getSimpleName(), "writeData", "    allData length:" + allData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(allData)));
                                // All packets of the line are joined into one buffer before
                                // writing, so one acknowledgement covers the whole line.
                                if (chunkMode == 0) {
                                    outputStream.write(allData);
                                } else {
                                    // Example: 1000 bytes with chunkSize 300 give ceil(3.33) = 4
                                    // writes: 0–300, 300–600, 600–900 and 900–1000.
                                    if (chunkSize == 0) {
                                        chunkSize = 200;
                                    }
                                    int times = (int) Math.ceil((float) allData.length / chunkSize);
                                    for (int index = 0; index < times; index++) {
                                        int startLength = index * chunkSize;
                                        int endLength = (index + 1) * chunkSize;
                                        if (endLength > allData.length) endLength = allData.length;
                                        byte[] sendData = Arrays.copyOfRange(allData, startLength, endLength);
                                        PrintLog.logMessage(DataSend.class.getSimpleName(), "writeData", "start:" + startLength + "  end:" + endLength + "    sendData. length:" + sendData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));
                                        outputStream.write(sendData);
                                        SystemClock.sleep(1);
                                    }
                                }
                                byteOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            int packetIndex = part * packetSize;
                            if (pageHeight < packetSize) {
                                packetIndex = printData.pageHeight;
                            }

                            // Reserves the space right away so the next line is gated on the
                            // lowered count until a status reply replaces it.
                            sparePackets -= packetSize;
                            PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(), "sendPrintData", "sparePacket is " + sparePackets + " packetsize:" + packetSize + "   maxPacket:" + maxPacket);
                            // sendPacketWithRetry returns only 1 and throws otherwise, so the
                            // remaining height goes down after every line it accepts.
                            int result = sendPacketWithRetry(packetIndex, line);
                            if (result == 1) {
                                pageHeight -= packetSize;
                            }
                        }
                        part += 1;
                        isContinue = false;
                    }else if (printState.get() == 2) {
                        Thread.sleep(100);
                        synchronized (printLock) {
                            printLock.wait(5);
                        }
                    }else if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                        PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(), "sendPrintData", "state： " + printState.get());
                        return;
                    }else{
                        // 剩余空间不足，查询打印机状态后等待
                        PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"sendPrintData","空间不足 "+sparePackets);
                        // Not enough buffer space: false refreshes sparePackets from the printer
                        // without adding to timeoutCount, then the line is retried after about 155
                        // ms.
                        checkPrintStatus(false);
                        Thread.sleep(100);
                        synchronized (printLock){
                            printLock.wait(5);
                        }
                        Thread.sleep(50);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pages queued but not yet fully printed, in arrival order; the head becomes currentPage once
     * the previous one finishes.
     */
    public ArrayList<PagePrintTask> pageQueue = new ArrayList<>();

    /**
     * Counts status polls in state 1 with no page progress; over 200 ends the job with error 5644.
     */
    public int timeoutCount = 0;
    /**
     * Set by resume; handleError waits 1 s first if an error comes within 1 s of this time.
     */
    public long stateChangeTime;

    @Override
    public void startJob(@NonNull PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        // Reset before the base start so page counts from a previous job are not subtracted from
        // this one.
        lastPage = 0;
        PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"sendPrintData","lastPage ="+lastPage);
        super.startJob(callback, inputStream, outputStream);
        PrintLog.logEvent(ProtocolV3PrinterTask.class.getSimpleName(),"waitDataCommitNew","outputStrem4:"+ this.inputStream+"   ");
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"pause","begin");
        // In error state 4, pause winds the job down instead: it settles printed pages, returns
        // the rest of pageQueue through onError, and ends the job, ignoring any failure of the
        // end-job check.
        if(printState.get() == 4){
            waitProgress();
            needDataCallBack.onError(pageQueue);
            try{
                DataCheck.checkEndJob(15, outputStream, inputStream, printCallback);
            }catch (Exception e){
            }
            PrinterStatusFlag.getInstance().setEnabled(true);
            if (null != printCallback){
                printCallback.onPause(true);
            }
            PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"pause","end, state:"+printState.get());
        }else {
            // Holding printLock while setting state 2 makes the sending loops see the pause before
            // their next step.
            synchronized (printLock) {
                PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(), "pause", "获得printLock锁");
                // The state changes before the pause command is sent, so the sending loops stop at
                // their next check; onPause(true) is reported even if the command throws.
                printState.set(2);
                try {
                    DataSend.sendPauseOrResume(true, outputStream, inputStream, printCallback);
                    waitProgress();
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (null != printCallback) {
                    printCallback.onPause(true);
                }
                PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(), "pause", "end, state:" + printState.get());
            }
        }
    }

    /**
     * Reads the printed-page counter once and applies the difference, as checkPrintStatus does,
     * but does not clear currentPage when the queue empties.
     */
    public void waitProgress() {
        if(currentPage == null) return;
        synchronized (DataSend.sendDataLock){
            byte[] content = DataSend.printWaitPageNumber(outputStream,inputStream);
            // The counter sits at bytes 4 and 5 after the report header, high byte first; the
            // length check keeps both reads inside the reply.
            int index = DataResloveUtil.getByteIndexOf(content, ProtocolConstants.PAGE_REPORT_HEADER);
            if(index!=-1&&content.length>=index+6){
                // Example: bytes 0x01 and 0x2C give 256 + 44 = 300.
                int printedPageNumber = (content[index+4]<<8)+ByteUtil.byte2int(content[index+5]);
                if(lastPage!=printedPageNumber){
                    PrintLog.logEvent(ProtocolV3PrinterTask.class.getSimpleName(),"暂停waitProgress","page:"+printedPageNumber +"   lastPage:"+lastPage +" byte："+ByteUtil.toHexLog(content));
                    int Pagepass = printedPageNumber-lastPage;
                    lastPage = printedPageNumber;
                    PrintLog.logEvent(ProtocolV3PrinterTask.class.getSimpleName(),"暂停waitProgress","   设置lastPage:"+lastPage);
                    // Each newly printed copy advances currentPage, lowers totalPages and is
                    // acknowledged with the page's packet count before a finished page leaves the
                    // queue.
                    for(int i=0;i<Pagepass;i++){
                        currentPage.nextCopy();
                        totalPages--;
                        PrintLog.logEvent(ProtocolV3PrinterTask.class.getSimpleName(),"waitProgress","pagePrintTask:"+currentPage.toString());
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        sendPacketWithRetry(currentPage.getPacketCount(),currentPage.getLine());
                        if(currentPage.isFinished()){
                            pageQueue.remove(currentPage);
                            if(pageQueue.size()>0) {
                                currentPage = pageQueue.get(0);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void resume(final InputStream inputStream, OutputStream outputStream) {
        PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"resume","begin");
        PrinterStatusFlag.getInstance().setEnabled(false);
        // Only state 2 sends a resume command; state 1 is set in finally, so it applies even when
        // the command fails.
        if(printState.get() == 2){
            synchronized (printLock){
                PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"resume","获得printLock锁");
                try {
                    DataSend.sendPauseOrResume(false, outputStream, inputStream, printCallback);
                } catch (Exception e) {
                }
                finally {
                    stateChangeTime = System.currentTimeMillis();
                    printState.set(1);
                    PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"resume","end "+printState);
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else {
            // From any other state the job restarts: state 0 makes beginJob send job start again
            // and printPage rebuilds the executor.
            printState.set(0);
            printPage();
        }
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(), "cancelJob", "call method");
        // Sets the cancel flag and state 3 before taking printLock, so loops that check either one
        // stop without needing the lock.
        DataSend.sCancelJob = true;
        printState.set(3);
        synchronized (printLock){
            PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(), "cancelJob", "获得printLock锁");
            try {
                abortPrintLoop();
                ThreadPoolExecutor pool = executor;
                if(pool!=null){
                    pool.shutdownNow();
                }
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(), "cancelJob", "end "+printState);
            PrinterStatusFlag.getInstance().setEnabled(true);
            currentPage = null;
        }
        // Reports success whether or not the shutdown steps threw.
        return true;
    }

    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints){
        this.totalPages = totalQuantityOfPrints;
    }

    /**
     * Sets the packet size and the maxPacket threshold that printPage copies into sparePackets;
     * call it before building or queueing pages.
     */
    public void setPacketSizes(int maxPartCount, int packetSize){
            this.packetSize = packetSize;
            this.maxPacket = maxPartCount;
    }

    /**
     * A chunk size of 0 is stored as 200, so the sending loops never divide by zero.
     */
    public void setSendConfig(int chunkSize,int chunkMode){
        if(chunkSize==0){
            chunkSize = 200;
        }
        this.chunkSize = chunkSize;
        this.chunkMode = chunkMode;
    }

    /**
     * The last printed-page count the printer reported; each change is applied as printed copies,
     * and it is volatile because the status thread and the caller both read it.
     */
    public volatile int lastPage = 0;

    /**
     * Free buffer space on the printer, written by status replies and by sendPrintData and read
     * across threads, hence volatile.
     */
    public volatile int sparePackets;

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // Clears currentPage so a late status reply cannot apply copies to the finished job.
        currentPage = null;
        return super.endJob(outputStream, inputStream, callback);
    }

    @Override
    public PrintData buildPageData(byte[] bytes, int width, int height, boolean isAlter, boolean isPlain) {
        // Passing packetSize here makes each built line match the packet heights used in the
        // acknowledgement indices.
        return dataBuilder.build(bytes, width, height, packetSize, getPrintFlags(), isAlter, isPlain);
    }

    /**
     * Asks the printer to confirm the packet at the given cumulative index, up to 10 times. Reply
     * 1 returns at once, reply 3 resends the whole line, and any other reply just asks again;
     * after 10 tries without a 1 it throws 1539. The last argument is true only in state 0.
     */
    public int sendPacketWithRetry(int params, PrintData.PrintLine currentLine){
        for (int retryTimes = 0; retryTimes < 10; retryTimes++) {
            int result = DataCheck.printCheckDataDataResend(outputStream, inputStream, params, printState.get() == 0);
            PrintLog.logEvent(ProtocolV3PrinterTask.class.getSimpleName(),"sendPrintData","result:"+result);
            if (result == 1) { // 发送每包数据检验
                return 1;
            } else if (result == 3) {
                // Resends with the same joining and chunking as sendPrintData, so the printer gets
                // the line exactly as it was first sent.
                try {
                    // 合并包数据
                    ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
                    for (PrintData.PacketData pd : currentLine.packets) {
                        byteOutputStream.write(pd.bytes);
                    }
                    byte[] allData = byteOutputStream.toByteArray();
                    PrintLog.logMessage(DataSend.class.getSimpleName(), "writeData", "    allData length:" + allData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(allData)));
                    if (chunkMode == 0) {
                        outputStream.write(allData);
                    } else {
                        // 发送数据
                        if (chunkSize == 0) {
                            chunkSize = 200;
                        }
                        int times = (int) Math.ceil((float) allData.length / chunkSize);
                        for (int index = 0; index < times; index++) {
                            int startLength = index * chunkSize;
                            int endLength = (index + 1) * chunkSize;
                            if (endLength > allData.length) endLength = allData.length;
                            byte[] sendData = Arrays.copyOfRange(allData, startLength, endLength);
                            PrintLog.logMessage(DataSend.class.getSimpleName(), "writeData", "    sendData length:" + sendData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));
                            outputStream.write(sendData);
                            SystemClock.sleep(1);
                        }
                    }
                    byteOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 10次重发失败，抛出异常
        throw new JCPrinter.PrinterException(1539);
    }

    /**
     * Synchronized on the task so polling and the insufficient-space path never query at the same
     * time. Returns true when an error was raised or the state is 0, 3 or 4, and false otherwise.
     */
    public synchronized boolean checkPrintStatus(boolean pausePrint){
        if(printState.get() !=0 && printState.get() !=3&&printState.get()!=4){
            PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"waitProgress","开始发送数据a3");
            byte[] content = DataSend.printWaitPageNumber(outputStream,inputStream);
            // A missing reply is treated as a lost connection: the timeout flag is set and error
            // 5632 is raised.
            if (content == null) {
                ProtocolConstants.timeoutOccurred = true;
                handleError(new JCPrinter.PrinterException(5632));
            }
            else{
                // A reply of 30 zero bytes counts as empty; five in a row raise 5632, and any
                // other reply resets the count.
                if (Arrays.equals(content, new byte[30])) {
                    emptyCount++;
                    PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"waitProgress","emptyCount:"+emptyCount);
                    if(emptyCount>=5){
                        ProtocolConstants.timeoutOccurred = true;
                        handleError(new JCPrinter.PrinterException(5632));
                        return true;
                    }
                }else{
                    emptyCount = 0;
                }
            }
            if(printState.get() == 0 || printState.get()== 3){
                return false;
            }
            // The page report header starts the block read below; bytes 8 and 9 after it hold the
            // free space and bytes 4 and 5 the printed-page count.
            int statusFlag = DataResloveUtil.getByteIndexOf(content, ProtocolConstants.PAGE_REPORT_HEADER);//55 55 B3
            if(statusFlag!=-1) {
                if (content[statusFlag] == (byte) 0x55 && content[statusFlag + 1] == (byte) 0x55 && content[statusFlag + 2] == (byte) 0xB3) {
                    if(content.length>=statusFlag+10){
                        // Example: 0x03 and 0x20 give 768 + 32 = 800 of free space.
                        sparePackets = content[statusFlag + 8] << 8;
                        sparePackets += ByteUtil.byte2int(content[statusFlag + 9]);
                        PrintLog.logMessage(ProtocolV3PrinterTask.class.getSimpleName(),"waitProgress","sparePacket is "+sparePackets);
                    }
                    if(content.length>=statusFlag+6){
                        int printedPageNumber = (content[statusFlag+4]<<8)+ByteUtil.byte2int(content[statusFlag+5]);
                        if(lastPage!=printedPageNumber){
                            timeoutCount =0;
                            PrintLog.logEvent(ProtocolV3PrinterTask.class.getSimpleName(),"waitProgress","page:"+printedPageNumber +"   lastPage:"+lastPage +" byte："+ByteUtil.toHexLog(content));
                            // Page progress resets timeoutCount. Example: lastPage 4 and a report
                            // of 6 mean two copies were printed, so the loop runs twice.
                            int Pagepass = printedPageNumber-lastPage;
                            lastPage = printedPageNumber;
                            PrintLog.logEvent(ProtocolV3PrinterTask.class.getSimpleName(),"waitProgress","   设置lastPage:"+lastPage);
                            if(currentPage!=null) {
                                for (int i = 0; i < Pagepass; i++) {
                                    currentPage.nextCopy();
                                    totalPages--;
                                    PrintLog.logEvent(ProtocolV3PrinterTask.class.getSimpleName(), "waitProgress", "pagePrintTask:" + currentPage.toString());
                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // The acknowledgement takes the send lock so it cannot
                                    // interleave with line data going out from sendPrintData.
                                    synchronized (DataSend.sendDataLock) {
                                    sendPacketWithRetry(currentPage.getPacketCount(), currentPage.getLine());
                                    }
                                    synchronized (printLock) {
                                    // When the queue is empty, currentPage is cleared so the next
                                    // page queued becomes currentPage.
                                    if (currentPage.isFinished()) {
                                        pageQueue.remove(currentPage);
                                        if (pageQueue.size() > 0) {
                                            currentPage = pageQueue.get(0);
                                        } else {
                                            synchronized (printLock) {
                                                if (currentPage != null) {
                                                    currentPage = null;
                                                }
                                                if (pageQueue.size() > 0) {
                                                    currentPage = pageQueue.get(0);
                                                }
                                            }
                                        }
                                    }
                                    }
                                }
                            }
                        }
                    }
                    // A nonzero byte 10 after the header is an error, raised as that byte shifted
                    // left 8; for example 0x02 gives 512.
                    if(content.length>=statusFlag+11&&content[statusFlag+10]>0){
                        handleError(new JCPrinter.PrinterException(content[statusFlag+10]<<8));
                        return true;
                    }
                }
            }
            // A job error header raises an error built from byte 4 after it, shifted left 8 in the
            // same way.
            int printError = DataResloveUtil.getByteIndexOf(content, ProtocolConstants.JOB_ERROR_HEADER);
            if(printError!=-1){
                if(content[printError] == (byte)0x55 && content[printError+1] == (byte)0x55 && content[printError+2] == (byte)0xDB){
                    handleError(new JCPrinter.PrinterException(content[printError+4]<<8));
                    return true;
                }
            }
            // Only polls made from getInstance count toward the timeout; checks made for buffer
            // space do not.
            if(printState.get()==1&&pausePrint){
                timeoutCount++;
            }
            if(timeoutCount>200){
                ProtocolConstants.timeoutOccurred = true;
                throw new JCPrinter.PrinterException(5644);
            }
        }else {
            // In state 0, 3 or 4 nothing is queried and true is returned.
            return true;
        }
        return false;
    }

    @Override
    public void handleError(JCPrinter.PrinterException appException) {
        // An error arriving within 1 s of a resume is delayed 1 s.
        if(System.currentTimeMillis()- stateChangeTime<1000){
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Errors after a cancel are ignored so they are not reported over it.
        if(printState.get() == 3){
            PrintLog.logEvent(ProtocolV3PrinterTask.class.getSimpleName(),"handleException","取消后抛异常return:");
            return;
        }
        // The flag is set even when the state is already 4, though the base handler is not called
        // again.
        ProtocolConstants.timeoutOccurred = true;
        if(printState.get() == 4){
            return;
        }
        // Setting state 4 before the base handler runs stops every sending and polling loop at its
        // next check.
        printState.set(4);
        super.handleError(appException);
    }
}
