/*
 * Drives a print job over a pair of byte streams: printPage sends each page's command sequence,
 * then polls the input stream for progress replies and turns each one into an OnPrintProgress
 * callback. The shared state value (0 start, 1 printing, 2 paused, 3 cancelling, 4 abnormal stop)
 * steers every loop here: progress polling stops as soon as it leaves 1, and pause or cancel
 * change it before taking lock2. lock2 serialises stream traffic between the printing path and
 * pause or cancel calls, and its short timed waits release the monitor so those calls can get in.
 * currentPage and pausePage record printed page numbers so that, after a pause, only progress
 * newer than the pause point is awaited.
 */
package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.controller.OldPrinter;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

/**
 * SDK打印任务类
 */
public class D11PrintTask extends AbstractPrintTask {

    /**
     * 单例变量
     */
    public static D11PrintTask instance;

    /**
     * 暂停时候的页码
     */
    public int pausePage = 0;

    /**
     * 当前进度页码
     */
    public int currentPage = 0;

    /**
     * 单例方法
     *
     * @return 返回D11打印机任务实例
     */
    public static D11PrintTask getInstance() {
        // Lazily creates the shared instance; the second null check inside the class lock stops
        // two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (D11PrintTask.class) {
                if (instance == null) {
                    instance = new D11PrintTask();
                }
            }
        }
        return instance;
    }


    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) {
    }

    @Override
    public boolean endJob(OutputStream out, InputStream in) {
        // Resets the inherited page counter to 1 before the base class ends the job, so the next
        // job starts counting from the first page.
        pageIndex=1;
        return super.endJob(out, in);
    }

    @Override
    public void startJob(@NonNull GlobalCallback callback, InputStream in, OutputStream out) {
        // Clears the pause point before the base start runs, so progress from a previous paused
        // job cannot be taken as newer than the pause.
        pausePage = 0;// 暂停时候的页码
        pausePage = 0;// 暂停时候的页码
        super.startJob(callback, in, out);
    }


    @Override
    public float getDpi() {
        // 8 pixels per millimetre
        return 8f;
    }

    @Override
    public int getMaxWidth() {
        // Passed as the width limit to the trimming calculation in getMargins.
        return 96;
    }

    public boolean sendCancelPrint() {
        // Reports success only when the send returns exactly 0; every other result, negative or
        // positive, gives false.
        int result=DataSend.cancelPrintInstructionSend(outputStream, inputStream); // Cancellation instruction
        if(result==0){
            return true;
        }else{
            return false;
        }
    }


    @Override
    public boolean cancelJob(OutputStream out, InputStream in) {
        PrintLogger.debug(D11PrintTask.class.getSimpleName(), "cancelJob", "begin");
        boolean isSuccess = false;
        try {
            // Setting state 3 first makes waitProgressResponse leave its loop, and taking lock2
            // then waits until printPage has released the stream before the cancel and end
            // exchanges start.
            synchronized (lock2){
                // 3: 取消
                state.set(3);
                try {
                    isSuccess = waitEndPrintPage(out, in);
                } catch (Exception e) {
                    PrintLogger.debug("D11PrintTask","cancelJob","取消任务结束和等待页码抛出异常ErrorCode.COMMUNICATION_EXCEPTION");
                    // Any failure while cancelling is turned into one PrinterException code; the
                    // finally block below still runs its cleanup before the exception reaches the
                    // caller.
                    throw new JCPrinter.PrinterException(5632);
                }
                pausePage = 0;
                currentPage=0;
            }
        } finally {
            // Undoes the ignored-error setting made by printPage and drops the task, so later
            // progress loops see a null task and stop.
            DataProcess.setIgnoredErrors(new byte[]{});
            printTask = null;
            EnabledFlag.getInstance().setEnabled(true);
            pausePage = 0;
            currentPage=0;
            PrintLogger.debug(D11PrintTask.class.getSimpleName(), "cancelJob", "end");
        }
        return isSuccess;
    }

    @Override
    public void pause(InputStream in,OutputStream out) {
        PrintLogger.debug(D11PrintTask.class.getSimpleName(), "pause", "begin");
        // 4: 异常停止, 2: 暂停
        if(state.get()==4){
            state.set(2);
            EnabledFlag.getInstance().setEnabled(true);
            OnPrintPause onPrintPause = new OnPrintPause(true);
            callback.sdkCallback(onPrintPause);
        }else{
            // Saves the last printed page before the state changes, so waitPrintQuantityResponse
            // can later tell replies newer than the pause point.
            pausePage=currentPage;
            if (state.get() == 2) {
                return;
            }
            // Moving the state away from 1 ends the printing loop in waitProgressResponse, which
            // then frees lock2 for the block below.
            state.set(2);
            synchronized (lock2) {
                try {
                    // Drains any progress replies still in flight before cancelling, so pages
                    // already printed are counted and reported.
                    waitLastProgressResponse();
                    DataSend.cancelPrintInstructionSendAndExceptionProcessing(out, in);
                } catch (JCPrinter.PrinterException e) {
                    PrintLogger.info("D11PrintTask", "pause", "cancel jcex:" + e.errorCode);
                    // Only this error code is handed to the common exception handling; every other
                    // failure of the cancel is logged and the pause continues.
                    if (e.errorCode == 1280) {
                        handleException(e);
                    }
                } catch (Exception e) {
                    PrintLogger.info("D11PrintTask", "pause", "cancel" + " " + "异常");
                }
                // Set to 2 again after the cancel attempt, so the pause callback below is sent
                // from the paused state whatever the exception handling did.
                state.set(2);
                try {
                    sendEndJob();
                } catch (Exception ex) {
                    PrintLogger.info("D11PrintTask", "pause", "sendEndJob" + " " + "异常");
                }
                OnPrintPause onPrintPause = new OnPrintPause(true);
                callback.sdkCallback(onPrintPause);
                EnabledFlag.getInstance().setEnabled(true);
            }

        }

        PrintLogger.debug(D11PrintTask.class.getSimpleName(), "pause", "end");
    }

    /**
     * Monitor shared by printPage, the progress loops, pause and cancelJob; the timed waits on it
     * release it briefly so another caller can take the streams.
     */
    public final Object lock2 = new Object();

    @Override
    public void resume(InputStream in,OutputStream out) {
        // Both counters are cleared so the pause comparison in waitPrintQuantityResponse starts
        // fresh for the resumed job.
        pausePage = 0;// 暂停时候的页码
        currentPage = 0;
        super.resume(in,out);
    }



    @Override
    public int[] getMargins(int leftRemainder, int rightRemainder, double imageHeight, double paperHeight) {
        // Trimming is worked out for cutting on both sides within the maximum width; a positive
        // value is placed at indexes 1 and 3 of the result, and every other case gives four zeros.
        int trimming = BitmapFileUtils.getTrimming(rightRemainder, (int) imageHeight, (int) paperHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (trimming > 0) {
            return new int[]{0, trimming, 0, trimming};
        }
        return new int[]{0, 0, 0, 0};
    }

    /**
     * 硬件版本不低于3.0时发送允许打印清除指令
     */
    public int sendAllowPrintClear(String hardwareVersion, OutputStream out, InputStream in, GlobalCallback callback) {
        // The version string must parse as a number, or parseDouble throws; for example "2.5"
        // returns 0 without sending anything, while "3.1" sends the instruction and returns its
        // result.
        if (Double.parseDouble(hardwareVersion) >= 3.0) {
            return DataSend.allowPrintClearInstructionSend(out, in, callback);
        }
        return 0;
    }

    public void checkHardwareVersion() {
        int result = sendAllowPrintClear(OldPrinter.sPrinterInfo.getPrinterHardwareVersion(), outputStream, inputStream, callback);
        // Only these two results raise an error; any other value, including the 0 returned for
        // older hardware, lets printing go on.
        if (result == -3) {
            throw new JCPrinter.PrinterException(result);
        }
        if (result == -1) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * 页开始信号发送和结果解析
     */
    @Override
    public void sendPageStart() {
        // The page start result must be exactly 0; anything else marks an abnormal stop and
        // throws, which printPage catches and passes to handleException.
        int cutting = 16;
        int result = DataSend.printPageStartInstructionSend(outputStream, inputStream, cutting, callback);
        switch (result) {
            case 0: {
                PrintLogger.info("D11PrintTask", "sendPageStart", "页开始成功");
                break;
            }
            default: {
                state.set(4);
                throw new JCPrinter.PrinterException(5637);
            }
        }
    }

    public final void waitProgressResponse() {
        PrintLogger.debug(D11PrintTask.class.getSimpleName(), "waitProgressResponse", "begin");
        while (true) {
            // 1: 打印中
            if (printTask == null || printTask.isFinished() || state.get() != 1) {
                break;
            }
            synchronized (lock2) {
                // Blocks in waitForData for up to about 10 s until a reply arrives; a reply with
                // no progress record parses to -1 and is skipped.
                int progress = readPrintQuantity(inputStream);
                if (progress > 0) {
                    currentPage = progress;
                    printTask.advance();
                    PrintLogger.debug(D11PrintTask.class.getSimpleName(), "waitProgressResponse", "onProgress:" + printTask.getQuantityIndex());
                    OnPrintProgress onPrintProgress = new OnPrintProgress();
                    onPrintProgress.pageIndex = printTask.getPageIndex();
                    onPrintProgress.quantityIndex = printTask.getQuantityIndex();
                    callback.sdkCallback(onPrintProgress);
                }
                try {
                    // The timed wait releases lock2 for 10 ms each round, which gives a pause or
                    // cancel call waiting on the monitor a chance to run.
                    lock2.wait(10L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        PrintLogger.debug(D11PrintTask.class.getSimpleName(), "waitProgressResponse", "end");
    }

    /**
     * 等待最后的进度返回
     */
    public final void waitLastProgressResponse() {
        PrintLogger.debug("D11PrintTask", "waitLastProgressResponse", "begin");
        while (true) {
            // Unlike waitProgressResponse this ignores the state, because pause has already set it
            // to 2; it stops when the task ends or a read yields no newer page.
            if (printTask == null || printTask.isFinished()) {
                break;
            }
            synchronized (lock2) {
                // Returns -1 as soon as currentPage has passed the pause point, which ends this
                // loop through the else branch.
                int progress = waitPrintQuantity(inputStream);
                if (progress > 0) {
                    printTask.advance();
                    PrintLogger.debug("D11PrintTask", "waitLastProgressResponse", "onProgress:" + printTask.getQuantityIndex());
                    OnPrintProgress onPrintProgress = new OnPrintProgress();
                    onPrintProgress.pageIndex = printTask.getPageIndex();
                    onPrintProgress.quantityIndex = printTask.getQuantityIndex();
                    callback.sdkCallback(onPrintProgress);
                    try {
                        lock2.wait(10L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    break;
                }
            }
        }
        PrintLogger.debug("D11PrintTask", "waitLastProgressResponse", "end");
    }

    public int waitPrintQuantity(InputStream in) {
        try {
            // Starts with no waits counted and nothing yet available, so the polling loop runs at
            // least once.
            return waitPrintQuantityResponse(in, 0, 0);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    public final int waitPrintQuantityResponse(InputStream in, int waitCount, int awaitSize) throws IOException {
        PrintLogger.debug("D11PrintTask", "waitPrintQuantityResponse", "begin");
        // 当前进度页码大于暂停页码 且 当前进度页码大于0时候，不在进行等待
        int needcurrentPage=-1;
        // The loop also ends when the state becomes 4, in which case -1 is returned.
        while (awaitSize == 0 && state.get() != 4) {
            PrintLogger.debug("D11PrintTask", "waitPrintQuantityResponse", "currentPage:"+currentPage+"  pausePage:"+pausePage);
            if(this.currentPage>0){
                // Progress past the saved pause page means the last page is already counted, so no
                // further wait is needed.
                if(this.currentPage>pausePage){
                    return -1;
                }
            }
            awaitSize = in.available();
            ++waitCount;
            // At most 100 rounds of 100 ms, about 10 s, before the timeout exception is thrown.
            if (waitCount <= 100) {
                try {
                    Thread.sleep(100);
                    // Reads whatever is available without waiting; when no page number is found,
                    // awaitSize is cleared again below so the loop keeps polling.
                    int cc = readPrintQuantityData(in);
                    if (cc >= 0) {
                        this.currentPage=cc;
                        needcurrentPage=cc;
                        break;
                    }
                    awaitSize = 0;
                } catch (InterruptedException e) {
                    throw new JCPrinter.PrinterException(5632);
                }
            } else {
                throw new JCPrinter.PrinterException(5644);
            }
        }
        PrintLogger.debug("D11PrintTask", "waitPrintQuantityResponse", "end");
        return needcurrentPage;
    }

    public final int readPrintQuantityData(InputStream in) {
        try {
            // Reads only what is already buffered; with nothing available the array is empty and
            // parsing returns -1.
            byte[] present = new byte[in.available()];
            DataSend.readData(in, present);
            // Each of the eight abnormal response patterns is looked for first; a match sets state
            // 4 and throws with the pattern number shifted left by 8, for example pattern 3 gives
            // 3 << 8 = 768.
            for (int i = 1; i <= 8; i++) {
                byte b = (byte) i;
                byte[] abnormalResponse = DataGenerator.generateAbnormalResponse(b);
                boolean isContainData = DataCheck.isContainData(present, abnormalResponse);
                if (isContainData) {
                    state.set(4);
                    throw new JCPrinter.PrinterException((int) i << 8);
                }
            }
            int result = parsePrintQuantity(present);
            return result;
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * 解析页码数据，未找到时返回-1
     */
    public int parsePrintQuantity(byte[] data) {
        PrintLogger.info("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-数据为:" + ByteUtil.toHexLog(data));
        int result = -1;
        int type = indexOf(data, PrinterCommands.PROGRESS_RESPONSE, 0, data.length);
        // The page number is the two bytes at offsets 4 and 5 after the match, high byte first; if
        // byte2int gives 1 and 2 for them, the result is 1 * 256 + 2 = 258.
        if (type != -1 && type + 5 < data.length) {
            result = ByteUtil.byte2int(data[type + 4]) * 256 + ByteUtil.byte2int(data[type + 5]);
        }
        PrintLogger.info("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-解析完成页码为:" + result);
        return result;
    }

    @Override
    public int indexOf(byte[] data, byte[] pattern, int start, int end) {
        // Null or empty input, either data or pattern, returns -1 without scanning; an end beyond
        // the data length is clamped to that length.
        if (data != null && pattern != null && data.length != 0 && pattern.length != 0) {
            if (end > data.length) {
                end = data.length;
            }
            for (; start < end; start++) {
                // A start position is only tried when at least one byte lies between the end of
                // the pattern and end, so a pattern ending exactly at end is not reported.
                if (data[start] == pattern[0] && start + pattern.length < end) {
                    int matched;
                    for (matched = 1; matched < pattern.length && data[start + matched] == pattern[matched]; matched++) {
                    }
                    if (matched == pattern.length) {
                        return start;
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * 等待数据可读，超时抛出异常
     */
    public final void waitForData(InputStream in, int waitCount, int awaitSize) throws IOException {
        // Polls up to 1000 times at 10 ms, about 10 s, before throwing; it also returns early once
        // the state becomes 4.
        while (awaitSize == 0 && state.get() != 4) {
            awaitSize = in.available();
            if (++waitCount <= 1000) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    // 忽略中断，继续等待
                }
            } else {
                throw new JCPrinter.PrinterException(5644);
            }
        }
    }

    public int readPrintQuantity(InputStream in) {
        try {
            // Unlike readPrintQuantityData, this waits first, so the read below normally finds at
            // least one byte.
            waitForData(in, 0, 0);
            byte[] present = new byte[in.available()];
            DataSend.readData(in, present);
            for (int i = 1; i <= 8; i++) {
                byte b = (byte) i;
                byte[] abnormalResponse = DataGenerator.generateAbnormalResponse(b);
                boolean isContainData = DataCheck.isContainData(present, abnormalResponse);
                if (isContainData) {
                    state.set(4);
                    throw new JCPrinter.PrinterException((int) i << 8);
                }
            }
            int result = parsePrintQuantity(present);
            return result;
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    @Override
    public void printPage() {
        PrintLogger.debug(D11PrintTask.class.getSimpleName(), "printPage", "begin");
        try {
            // Disabling the flag and ignoring error byte 0x0a last for the whole page; cancelJob
            // restores both when the job is cancelled.
            EnabledFlag.getInstance().setEnabled(false);
            byte[] ignoredErrors = {0x0a};
            DataProcess.setIgnoredErrors(ignoredErrors);
            // 0: 开始, 1: 打印中
            if (state.get() == 0) {
                sendPrintStart();
            }
            // Checked again after sendPrintStart, so if that call moved the state to printing, the
            // first page is sent within the same call.
            if (state.get() == 1) {
                synchronized (lock2) {
                    // The whole page command sequence runs under lock2 so that pause and cancel
                    // cannot write to the stream in the middle of a page.
                    checkHardwareVersion();
                    sendPageStart();
                    sendPrintTimes(printQuantity);
                    sendPageHeight(printTask.pageHeight);
                    sendPrintData(printQuantity);
                    sendEndPage();
                    waitProgressResponse();
                    // A pause or cancel that arrived during the page gets a short wait that
                    // releases lock2 to the call waiting on it.
                    if(state.get()==2||state.get()==3){
                            try {
                                lock2.wait(10L);
                            } catch (Exception ex) {

                            }
                    }
                }
            }
        } catch (JCPrinter.PrinterException ex) {
            // Any printer error during the page becomes an abnormal stop before it is handled,
            // which also stops the progress loops.
            state.set(4);
            handleException(ex);
        } finally {
            synchronized (lock2) {
                // Wakes every thread waiting on lock2 whether the page succeeded or failed.
                lock2.notifyAll();
            }
            PrintLogger.debug(D11PrintTask.class.getSimpleName(), "printPage", "end");
        }
    }

    /**
     * 等待结束后的页码
     */
    @SneakyThrows
    public boolean waitEndPrintPage(OutputStream out, InputStream in) {
        PrintLogger.debug("D11PrintTask", "endPrintWaitPage", "begin");
        boolean isPageSuccess = false;
        //取消任务不一定会成功，所以需要把取消任务重复发2次
        for (int i = 0; i < 2; i++) {
            byte[] data = DataSend.printCancelInstructionSendWaitPageNumber(out, in);
            if (data == null){
                continue;
            }
            int type = indexOf(data, PrinterCommands.PROGRESS_RESPONSE, 0, data.length);
            if (type != -1) {
                if (data[type] == 0x55 && data[type + 1] == 0x55 && data[type + 2] == (byte) 0xe0) {
                    printTask.advance();
                    PrintLogger.debug("D11PrintTask", "endPrintWaitPage", "onProgress:" + printTask.getQuantityIndex());
                    OnPrintProgress onPrintProgress = new OnPrintProgress();
                    onPrintProgress.pageIndex = printTask.getPageIndex();
                    onPrintProgress.quantityIndex = printTask.getQuantityIndex();
                    callback.sdkCallback(onPrintProgress);
                }
            }
            int type2 = indexOf(data, PrinterCommands.CANCEL_RESPONSE, 0, data.length);
            if (type2 != -1) {
                try {
                    // A short reply that makes this index check throw is skipped, and the next
                    // cancel attempt is made.
                    if (data[type2] == 0x55 && data[type2 + 1] == 0x55 && data[type2 + 2] == (byte) 0xd0 && data[type2 + 4] == 1) {
                        isPageSuccess = true;
                        break;
                    }
                }catch (Exception e){
                    continue;
                }
            }
        }
        // A failed cancel is only logged; the end-of-print exchange below is attempted either way.
        if (!isPageSuccess){
            PrintLogger.debug("D11PrintTask", "endPrintWaitPage", "取消失败:");
        }
        boolean isEndSuccess = false;
        // Up to 100 end requests, 100 ms apart, about 10 s in all; @SneakyThrows lets the
        // InterruptedException from sleep pass up without being declared.
        for (int i=0;i<100;i++) {
            Thread.sleep(100);
            byte[] data = DataSend.printEndInstructionSendWaitPageNumber(out, in);
            if (data == null){
                continue;
            }
            int type = indexOf(data, PrinterCommands.PROGRESS_RESPONSE, 0, data.length);
            if (type != -1) {
                if (data[type] == 0x55 && data[type + 1] == 0x55 && data[type + 2] == (byte) 0xe0) {
                    printTask.advance();
                    PrintLogger.debug("D11PrintTask", "endPrintWaitPage", "onProgress:" + printTask.getQuantityIndex());
                    OnPrintProgress onPrintProgress = new OnPrintProgress();
                    onPrintProgress.pageIndex = printTask.getPageIndex();
                    onPrintProgress.quantityIndex = printTask.getQuantityIndex();
                    callback.sdkCallback(onPrintProgress);
                }
            }
            int type2 = indexOf(data, PrinterCommands.END_PRINT_RESPONSE, 0, data.length);
            if (type2 != -1) {
                // Success needs the end reply's header and a value of 1 in its fifth byte; any
                // other reply leads to another try.
                if (data[type2] == 0x55 && data[type2 + 1] == 0x55 && data[type2 + 2] == (byte) 0xf4 && data[type2 + 4] == 1) {
                    isEndSuccess = true;
                    break;
                }
            }
        }
        if (!isEndSuccess) {
            PrintLogger.debug("D11PrintTask", "endPrintWaitPage", "end");
            // When the state is already 4, the error callback is skipped and only false is
            // returned.
            if (state.get() != 4) {
                OnPrintError onPrintErrorCallback = new OnPrintError();
                onPrintErrorCallback.errorCode = 5632;
                onPrintErrorCallback.printState = state.get();
                callback.sdkCallback(onPrintErrorCallback);
             }
            return false;
        }
        PrintLogger.debug("D11PrintTask", "endPrintWaitPage", "end");
        return true;
    }
}
