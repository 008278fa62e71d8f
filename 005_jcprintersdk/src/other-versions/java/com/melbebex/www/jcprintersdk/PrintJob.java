/*
 * Runs print jobs for one printer over the inherited input and output streams, usually through the
 * lazily created instance from getInstance7. printPage sends one page's command sequence under
 * lock3, then polls the input stream for progress frames, turns the printer's running index into
 * progress for the current task and passes it to the callback. pause, cancelJob and endJob can run
 * while a page is polling, and they coordinate with printing through the inherited state value and
 * lock3, whose short timed waits free the monitor. Command replies are retried a fixed number of
 * times, scanned for abnormal frames that set state 4 and throw PrinterException, and may carry
 * progress frames that are handled on the spot. finishedSet and finishedCount keep offsets across
 * finished tasks and pauses so that a printer index maps back to the current task.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.controller.OldPrinter;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.data.NiimbotSppPacket;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;

public class PrintJob extends ThermalPrintTask {
    /**
     * Volatile, as double-checked locking in getInstance7 requires, so a thread that reads a
     * non-null reference also sees the fully constructed object.
     */
    public volatile static PrintJob instance7;
    /**
     * Guards state changes and whole command exchanges on the streams. printPage, cancelJob, pause
     * and endJob lock on it, and the polling loops wait on it in short timed slices; each wait
     * releases the monitor, so those calls can get in while a page is printing.
     */
    public final Object lock3 = new Object();
    /**
     * 存放本轮已经完成的 PrintTask，保证 finishedCount 对同一个任务只累加一次
     */
    public final HashSet<PagePrintTask> finishedSet = new HashSet<>();
    /**
     * 本轮打印中已经完成的数量，用于从打印机返回的进度中换算出当前任务的进度。
     * 暂停时由 saveFinishedCount() 计算，任务完成时由 updateFinishedCount() 累加，cancelJob 时由 resetState() 置为0
     */
    public int finishedCount = 0;
    /**
     * Queue of pending runnables; within this class it is only cleared, by cancelJob and by
     * printPage when it finds the state changed under it.
     */
    public LinkedBlockingDeque<PrintRunnable> taskQueue;

    {
        taskQueue = new LinkedBlockingDeque<>();
    }

    /**
     * The unsynchronized first check skips the lock once the instance exists, and the second check
     * inside the class lock stops two racing threads from each building an instance.
     */
    public static PrintJob getInstance7() {
        if (instance7 == null) {
            synchronized (PrintJob.class) {
                if (instance7 == null) {
                    instance7 = new PrintJob();
                }
            }
        }
        return instance7;
    }

    @Override
    public void startJob(@NonNull GlobalCallback callback, InputStream inputStream, OutputStream outputStream) {
        super.startJob(callback, inputStream, outputStream);
        // Clears the completed-task set and the offset after the inherited start, so progress for
        // the new job is counted from zero and does not carry quantities from earlier tasks.
        this.finishedSet.clear();
        this.finishedCount = 0;
    }

    @Override
    public void printPage() {
        PrintLogger.debug(PrintJob.class.getSimpleName(), "printPage", "method begin");
        // Empties the ignored-error list and clears the enabled flag while printing; endJob, pause
        // and cancelJob set the flag back to true.
        DataProcess.setIgnoredErrors(new byte[0]);
        EnabledFlag.getInstance().setEnabled(false);
        // State 2 here means pause was called from state 0 before the page started, so the page is
        // skipped without sending anything.
        if (state.get() == 2) {
            PrintLogger.debug(TaskPrintJob.class.getSimpleName(), "printPage", "开始任务之前点击了暂停");
            return;
        }
        try {
            synchronized (lock3) {
                PrintLogger.debug(PrintJob.class.getSimpleName(), "printPage", "start print begin");
                // 0：初始化状态，1：正在打印，2: 暂停状态, 3: 取消状态, 4: 打印异常状态, 5: 打印完成状态
                int stateValue = state.get();
                // Only a fresh job (0) or one whose previous page finished (5) may send a page; a
                // paused, cancelled or failed job is refused.
                if (stateValue != 0 && stateValue != 5) {
                    PrintLogger.error(PrintJob.class.getSimpleName(), "printPage", "failed to start print cause of wrong state:" + stateValue);
                    return;
                }
                // The print-start command goes out once per job; a later page that enters from
                // state 5 goes straight to the page commands.
                if (state.get() == 0) {
                    sendPrintStart();
                }
                state.set(1);
                PrintLogger.debug(PrintJob.class.getSimpleName(), "printPage", "send page data begin");
                stateValue = state.get();
                if (stateValue == 1) {
                    // Fixed command order for one page: page start, an optional RFID write, the
                    // page size (height, width), the copy count taken from the task's remaining
                    // quantity, the image data, then page end. A bad reply at any step throws
                    // PrinterException, which the outer catch turns into state 4.
                    sendPageStart();
                    // 写入标签 RFID 数据
                    if (!TextUtils.isEmpty(printTask.rfid)) {
                        // RFID is written only when the task has an RFID string and the printer
                        // type is 2050 or 2052; parseProgress applies the same test.
                        if (2050 == OldPrinter.sPrinterType || 2052 == OldPrinter.sPrinterType)
                            writeRfid(printTask.rfid);
                    }
                    sendPageData(currentPage.height, currentPage.width);
                    // 请求开始打印某一页
                    sendPrintTimes(printTask.remainQuantity);
                    // 发送图像数据
                    sendPrintData(currentPage);
                    // 发送打印某一页结束
                    sendEndPage();
                    // The timed wait releases lock3 for up to 10 ms, which gives a waiting pause
                    // or cancel a chance to take it before this thread leaves the block.
                    try {
                        lock3.wait(10L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    PrintLogger.debug(PrintJob.class.getSimpleName(), "printPage", "send page data end");
                } else {
                    PrintLogger.error(PrintJob.class.getSimpleName(), "printPage", "failed to send page data cause of wrong state:" + stateValue);
                    this.taskQueue.clear();
                }
            }
            // 等待打印进度
            if (this.state.get() == 1) {
                // Progress is polled outside lock3 so that pause and cancelJob can take the lock
                // meanwhile; with true passed, the poll keeps recursing while the state stays 1.
                waitProgressResponse(true);
            }
        } catch (JCPrinter.PrinterException e) {
            // Any PrinterException from the command sequence or from polling marks the job as
            // failed before the inherited handler reports it.
            state.set(4);
            handleException(e);
        }
        PrintLogger.debug(PrintJob.class.getSimpleName(), "printPage", "end");
    }

    /**
     * Cancels from any state. A page in progress gets the cancel command and state 3, and the job
     * is then ended according to the state seen. The finally block clears the task, counters and
     * queue and restores the enabled flag even when a PrinterException escapes from cancelPrint. A
     * normal return is always true.
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream) {
        PrintLogger.debug(PrintJob.class.getSimpleName(), "cancelJob", "begin");
        int lastState;
        try {
        synchronized (this.lock3) {
            PrintLogger.debug(PrintJob.class.getSimpleName(), "cancelJob", "synchronized begin");
            lastState = state.get();
            if (lastState == 1) {
                cancelPrint();
                state.set(3);
                PrintLogger.debug(PrintJob.class.getSimpleName(), "cancelJob", "set state:PRINT_STATE_CANCEL");
            }
            PrintLogger.debug(PrintJob.class.getSimpleName(), "cancelJob", "synchronized end");
        }
        // commitData holds this task while its page polls progress outside lock3, so what follows
        // waits for that poll to see the cancel and end before it reads the printer's replies and
        // clears the task and counters.
        synchronized (this) {
        // 6 is the state pause leaves after it has already sent the end command, so the command is
        // not sent again. A current state of 2 matches no branch and only gets the reset in
        // finally.
        if (lastState == 6) {
            state.set(0);
        } else if ((state.get() == 4) || (state.get() == 5)) {
            // After a failure or a finished page, the end command is sent straight away.
            endJob(outputStream, inputStream);
            state.set(0);
        } else if (state.get() == 3) {
            // A cancelled page may still have a progress reply pending. It is read once (no
            // recursion, since isContinue is false) and its printer errors are ignored, so the end
            // command still goes out.
            if ((printTask != null) && !printTask.isFinished()) {
                try {
                    waitProgressResponse(false);
                } catch (JCPrinter.PrinterException ignored) {
                }
            }
            endJob(outputStream, inputStream);
            state.set(0);
        }
        }
        } finally {
            synchronized (this) {
                resetState();
                EnabledFlag.getInstance().setEnabled(true);
                this.taskQueue.clear();
            }
        }
        PrintLogger.debug(PrintJob.class.getSimpleName(), "cancelJob", "end");
        return true;
    }

    /**
     * Pauses by cancelling the current page, draining its last progress, ending the job and saving
     * a negative offset, then sets state 6 and reports success to the callback. Pausing before any
     * page (state 0) only sets state 2, so the next printPage returns early; from state 6 or 3 the
     * pause is reported as failed.
     */
    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        // A page in progress gets the cancel command under lock3, so no page command can be
        // interleaved with it.
        synchronized (this.lock3) {
            if (state.get() == 1) {
                cancelPrint();
                state.set(2);
            }
        }
        // The state is read once here, and the rest of the method goes by this snapshot; snapshots
        // of 1, 2, 4 and 5 all continue on to end the job.
        int stateValue = state.get();
        if ((stateValue == 6) || (stateValue == 3) || (stateValue == 0)) {
            if (stateValue == 0) {
                OnPrintPause onPrintPause = new OnPrintPause(true);
                this.callback.sdkCallback(onPrintPause);
                state.set(2);
            } else {
                if (this.callback != null) {
                    OnPrintPause onPrintPause = new OnPrintPause(false);
                    this.callback.sdkCallback(onPrintPause);
                }
                PrintLogger.error(PrintJob.class.getSimpleName(), "pause", "fail to pause cause of wrong state: state" + stateValue);
            }
            return;
        } else if ((stateValue == 2) && (printTask != null) && !printTask.isFinished()) {
            // Reads the progress reply of the page just cancelled, once and ignoring printer
            // errors, so any last progress is applied to the task before saveFinishedCount reads
            // it.
            try {
                waitProgressResponse(false);
            } catch (JCPrinter.PrinterException ignored) {
            }
        }
        PrintLogger.debug(PrintJob.class.getSimpleName(), "pause", "send endJob state: state " + stateValue);
        synchronized (this.lock3) {
            if (stateValue == 1) {
                waitProgressResponse(false);
            }
            // endJob takes lock3 again, which works because Java monitors are reentrant. It sets
            // state 0 on its normal path, and the state 6 set below overrides that so cancelJob
            // knows the end command was already sent.
            endJob(outputStream, inputStream);
            EnabledFlag.getInstance().setEnabled(true);
            this.saveFinishedCount();
            state.set(6);
            if (this.callback != null) {
                OnPrintPause onPrintPause = new OnPrintPause(true);
                this.callback.sdkCallback(onPrintPause);
            }
            PrintLogger.debug(PrintJob.class.getSimpleName(), "pause", "end");

        }
    }

    /**
     * Returns true at once if the job is already idle (state 0), without sending anything or
     * touching the flag. When sendEndJob returns without throwing, the state becomes 0; a
     * PrinterException is passed to handleException and gives false. The enabled flag is restored
     * in either case.
     */
    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream) {
        synchronized (this.lock3) {
            if (state.get() == 0) {
                return true;
            }
        }
        boolean result = true;
        try {
            sendEndJob();
            state.set(0);
        } catch (JCPrinter.PrinterException e) {
            result = false;
            handleException(e);
        } finally {
            EnabledFlag.getInstance().setEnabled(true);
        }
        return result;
    }

    /**
     * Sends the end command up to 20 times until a -12 reply arrives whose first data byte is 1;
     * it then returns true, or false once all attempts are used. Every reply batch is also checked
     * for abnormal frames (-37), which set state 4 and throw, and for progress frames (-32), which
     * are applied to the task. An empty batch or an IOException throws PrinterException(5632) at
     * once, with no further attempts.
     */
    @Override
    public boolean sendEndJob() {
        for (int count = 0; count < 20; count++) {
            boolean success = false;
            try {
                NiimbotSppPacket[] packets = DataSend.sendRequest(10, outputStream, inputStream, PrinterCommands.END_PRINT);
                if (packets.length == 0) {
                    throw new JCPrinter.PrinterException(5632);
                } else {
                    for (NiimbotSppPacket p : packets) {
                        if (p.getCommandWord() == -37) {
                            byte[] response = p.toBytes();
                            checkAbnormalResponse(response);
                        }
                        if (p.getCommandWord() == -32) {
                            handleProgressPacket(p);
                        }
                        if (p.getCommandWord() == -12) {
                            byte[] bytes = p.getData();
                            if (bytes == null) {
                                continue;
                            }
                            // A first byte of 0 waits 500 ms and skips the rest of this batch,
                            // moving on to the next attempt; a value other than 0 or 1 just moves
                            // on to the next packet.
                            if (bytes[0] == 0) {
                                SystemClock.sleep(500L);
                                break;
                            }
                            if (bytes[0] == 1) {
                                success = true;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5632);
            }
            if (success) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same retry pattern as sendEndJob for the cancel command: at most 10 attempts, with
     * success on a -48 reply whose first data byte is 1, and a 500 ms pause before resending when
     * that byte is 0.
     */
    public boolean cancelPrint() {
        PrintLogger.info(PrintJob.class.getSimpleName(), "cancelPrint", "call method");
        for (int count = 0; count < 10; ++count) {
            boolean success = false;
            try {
                NiimbotSppPacket[] packets = DataSend.sendRequest(10, outputStream, inputStream, PrinterCommands.CANCEL_PRINT);
                if (packets.length == 0) {
                    throw new JCPrinter.PrinterException(5632);
                } else {
                    for (NiimbotSppPacket p : packets) {
                        if (p.getCommandWord() == -37) {
                            byte[] response = p.toBytes();
                            checkAbnormalResponse(response);
                        }
                        if (p.getCommandWord() == -32) {
                            handleProgressPacket(p);
                        }
                        if (p.getCommandWord() == -48) {
                            byte[] bytes = p.getData();
                            if (bytes == null) {
                                continue;
                            }
                            if (bytes[0] == 0) {
                                SystemClock.sleep(500L);
                                break;
                            }
                            if (bytes[0] == 1) {
                                success = true;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5632);
            }
            if (success) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getMaxWidth() {
        return 856;
    }

    @Override
    public HashSet<Integer> getIgnoredErrors() {
        return new HashSet<>();
    }

    @Override
    public float getDpi() {
        return 11.81F;
    }

    /**
     * Reads printer progress for the current task and reports it. A task that is already finished
     * is counted into finishedCount once and sets state 5. Otherwise up to three reads are tried,
     * stopping early on cancel (3) or failure (4), and the first progress found is applied and
     * sent to listeners. With isContinue true it calls itself again while the state is still 1, so
     * one call keeps polling until the task finishes, the state changes or a read throws.
     */
    public void waitProgressResponse(boolean isContinue) {
        PrintLogger.debug(PrintJob.class.getSimpleName(), "waitProgressResponse", "begin isContinue:" + isContinue);
        if (this.printTask == null)
            return;
        if (this.printTask.isFinished()) {
            updateFinishedCount();
            synchronized (this.lock3) {
                state.set(5);
            }
            return;
        }
        int tryCount = 0;
        while ((tryCount < 3) && (state.get() != 3) && (state.get() != 4)) {
            // A read returns null when nothing arrived during the wait or the data held no usable
            // -32 frame, and that uses up one of the three tries. Subtracting finishedCount from
            // r.index gives progress within this task: after an earlier task with quantity index 4
            // (finishedCount 4), an index of 6 gives updateProgress(2).
            ProgressResponse r = readProgress(isContinue);
            if (r != null) {
                PrintLogger.debug(PrintJob.class.getSimpleName(), "waitProgressResponse", "progress:" + r.toString());
                /*补齐 finishPrintCount 该轮打印中已经完成的页数或者份数*/
                this.printTask.updateProgress(r.index - this.finishedCount);
                PrintLogger.debug(PrintJob.class.getSimpleName(), "waitProgressResponse", "progress response:" + r.index + ", task remain quantity:" + this.printTask.remainQuantity);
                OnPrintProgress progressResponse = new OnPrintProgress();
                double ribbonUsed;
                // Pages rotated 90 or 270 degrees report the rotated ribbon length; every other
                // rotation uses the plain length.
                if ((this.currentPage.rotate == 90) || (this.currentPage.rotate == 270))
                    ribbonUsed = this.currentPage.ribbonLengthRotated;
                else
                    ribbonUsed = this.currentPage.ribbonLength;
                if (!TextUtils.isEmpty(r.rfid)) {
                    progressResponse.rfid = r.rfid;
                }
                progressResponse.ribbonUsed = ribbonUsed;
                progressResponse.pageIndex = this.printTask.getPageIndex();
                progressResponse.quantityIndex = this.printTask.getQuantityIndex();
                notifyProgress(progressResponse);
                break;
            }
            ++tryCount;
        }
        if (isContinue && state.get() == 1)
            waitProgressResponse(true);
    }

    /**
     * Waits for input, then reads every byte available at that moment into one buffer, checks it
     * for abnormal frames (which set state 4 and throw) and parses the first progress frame.
     * Returns null when nothing arrived or no progress frame was found. An IOException, including
     * the one rethrown from waitPrintQuantityResponse, becomes PrinterException(5632).
     */
    public ProgressResponse readProgress(boolean isWait) {
        ProgressResponse progressResponse = null;
        try {
            waitPrintQuantityResponse((0), (0), isWait);
            if (inputStream.available() > 0) {
                byte[] response = new byte[inputStream.available()];
                DataSend.readData(inputStream, response);
                checkAbnormalResponse(response);
                progressResponse = parseProgress(response);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new JCPrinter.PrinterException(5632);
        }
        return progressResponse;
    }

    /**
     * Polls inputStream.available() until it is non-zero, waiting 50 ms on lock3 between checks.
     * After more than 150 checks (about 7.5 s of waits) it throws PrinterException(5644) if the
     * state is still 1, and otherwise just returns. This method only waits; the caller reads the
     * stream afterwards.
     */
    public void waitPrintQuantityResponse(int waitTimes, int available, boolean isWait) {
        PrintLogger.debug(PrintJob.class.getSimpleName(), "waitPrintQuantityResponse", "wait begin, printState: " + state);
        while (available == 0) {
            int lastState = state.get();
            // When isWait is true and the job is paused, cancelled or failed, the loop gives up
            // after 50 checks. With isWait false, such a job still waits out the full 150 checks
            // and then returns without throwing.
            if ((lastState == 3) || (lastState == 2) || (lastState == 4)) {
                if (isWait) {
                    if (waitTimes >= (50)) {
                        PrintLogger.debug(PrintJob.class.getSimpleName(), "waitPrintQuantityResponse", "wait interrupt, printState: " + state);
                        break;
                    }
                }
            }
            try {
                available = inputStream.available();
                waitTimes++;
                if (waitTimes > 150) {
                    if (state.get() == 1) {
                        PrintLogger.debug(PrintJob.class.getSimpleName(), "waitPrintQuantityResponse", "wait timeout");
                        throw new JCPrinter.PrinterException(5644);
                    }
                    break;
                }
                // The wait releases lock3 for the 50 ms, so pause, cancelJob and endJob can take
                // it while this thread polls. An interrupt is flagged again on the thread and the
                // loop goes on.
                synchronized (this.lock3) {
                    try {
                        this.lock3.wait(50L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            } catch (IOException e) {
                // 读取失败时原样抛出 IOException，由调用方处理
                throw sneakyThrow(e);
            }
        }

        PrintLogger.debug(PrintJob.class.getSimpleName(), "waitPrintQuantityResponse", "wait end, printState: " + state);
    }

    /**
     * Called from cancelJob's finally block. Dropping printTask makes waitProgressResponse, and
     * the progress drains in pause and cancelJob, do nothing until a new task is set.
     */
    public void resetState() {
        this.finishedSet.clear();
        this.finishedCount = 0;
        this.printTask = null;
    }

    /**
     * Called by pause after the job is ended. It clears the completed set and, for an unfinished
     * task, stores the negative of its quantity index, which shifts the next progress index
     * upward: with quantity index 3 saved, finishedCount is -3, and a reported index of 2 gives
     * updateProgress(5). A finished or missing task leaves 0.
     */
    public void saveFinishedCount() {
        PrintLogger.debug(PrintJob.class.getSimpleName(), "saveFinishedCount", "begin");
        this.finishedSet.clear();
        this.finishedCount = 0;
        if ((this.printTask != null) && !this.printTask.isFinished())
            this.finishedCount = -this.printTask.getQuantityIndex();
        PrintLogger.debug(PrintJob.class.getSimpleName(), "saveFinishedCount", "finishedPrintCount is" + this.finishedCount);
        PrintLogger.debug(PrintJob.class.getSimpleName(), "saveFinishedCount", "end");
    }

    public void updateFinishedCount() {
        // HashSet.add returns false for a task already in the set, so each task's quantity index
        // is added only once, even though both waitProgressResponse and handleProgressPacket can
        // reach here for the same finished task. Tasks with quantity indexes 2 and 3 give
        // finishedCount 5.
        if ((this.printTask != null) && this.finishedSet.add(this.printTask))
            this.finishedCount = this.finishedCount + this.printTask.getQuantityIndex();
        PrintLogger.debug(PrintJob.class.getSimpleName(), "updateFinishedCount", "finishedPrintCount: " + this.finishedCount);
    }

    @Override
    public int[] getMargins(int backgroudColor, int labelWidthPixel, double dpi, double labelHeight) {
        // The dpi argument is truncated and passed to getTrimming as the label height in pixels,
        // and labelHeight is passed as the content height. A positive trimming goes into the
        // second and fourth entries, and the third entry is the print width for the background
        // colour converted from millimetres: trimming 12 gives {0, 12, w, 12}, while zero or less
        // gives {0, 0, w, 0}.
        int labelHeightPixel = (int) dpi;
        int contentHeightPixel = (int) labelHeight;
        int biSideTrimming = BitmapFileUtils.getTrimming(labelWidthPixel, labelHeightPixel, contentHeightPixel, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (biSideTrimming > 0) {
            return new int[]{0, biSideTrimming, mm2Pix(this.getPrintWidthMm(backgroudColor)), biSideTrimming};
        } else {
            return new int[]{0, 0, mm2Pix(this.getPrintWidthMm(backgroudColor)), 0};
        }
    }

    @Override
    public PageData createPageData(byte[] bitmap, int x, int y, boolean isHorizontal, boolean compress) {
        // Ignores the caller's isHorizontal and compress values and always builds uncompressed,
        // non-horizontal page data.
        return super.createPageData(bitmap, x, y, false, false);
    }

    /**
     * Uses the same retry loop as cancelPrint with the end-page command and the -28 reply, but
     * returns nothing: after 10 attempts without a success byte it returns silently, and printPage
     * goes on to poll progress.
     */
    @Override
    public void sendEndPage() {
        for (int count = 0; count < 10; count++) {
            boolean success = false;
            try {
                NiimbotSppPacket[] packets = DataSend.sendRequest(10, outputStream, inputStream, PrinterCommands.END_PAGE);
                if (packets.length == 0) {
                    throw new JCPrinter.PrinterException(5632);
                } else {
                    for (NiimbotSppPacket p : packets) {
                        if (p.getCommandWord() == -37) {
                            byte[] bytes = p.toBytes();
                            checkAbnormalResponse(bytes);
                        }
                        if (p.getCommandWord() == -32) {
                            handleProgressPacket(p);
                        }
                        if (p.getCommandWord() == -28) {
                            byte[] bytes = p.getData();
                            if (bytes == null) {
                                continue;
                            }
                            if (bytes[0] == 0) {
                                SystemClock.sleep(500L);
                                break;
                            }
                            if (bytes[0] == 1) {
                                success = true;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5632);
            }
            if (success) {
                return;
            }
        }
    }

    /**
     * Applies a progress frame found inside a command reply, the same way waitProgressResponse
     * does. When the task becomes finished, it counts the task once and sets state 5 without
     * taking lock3. A frame that parseProgress rejects, such as a 2-byte progress frame on an RFID
     * task for printer type 2050 or 2052, is ignored.
     */
    public final void handleProgressPacket(NiimbotSppPacket packet) {
        ProgressResponse r = parseProgress(packet.toBytes());
        if (r == null) {
            return;
        }
        OnPrintProgress progressResponse = new OnPrintProgress();
        /*补齐 finishPrintCount 该轮打印中已经完成的页数或者份数*/
        this.printTask.updateProgress(r.index - this.finishedCount);
        double ribbonUsed;
        if ((this.currentPage.rotate == 90) || (this.currentPage.rotate == 270))
            ribbonUsed = this.currentPage.ribbonLengthRotated;
        else
            ribbonUsed = this.currentPage.ribbonLength;
        if (!TextUtils.isEmpty(r.rfid)) {
            progressResponse.rfid = r.rfid;
        }
        progressResponse.ribbonUsed = ribbonUsed;
        progressResponse.pageIndex = this.printTask.getPageIndex();
        progressResponse.quantityIndex = this.printTask.getQuantityIndex();
        notifyProgress(progressResponse);
        if (this.printTask.isFinished()) {
            updateFinishedCount();
            state.set(5);
        }
    }

    public final void sendPageData(int height, int width) {
        // DataSend.sendPageSize takes width first, the reverse of this method's parameter order. A
        // result of -3 becomes PrinterException(6144), and any other non-zero result is thrown
        // with the result itself as the code.
        int ret = DataSend.sendPageSize(width, height, outputStream, inputStream, this.callback);
        if (ret == -3) {
            throw new JCPrinter.PrinterException(6144);
        } else if (ret != 0) {
            throw new JCPrinter.PrinterException(ret);
        }
    }

    /**
     * 写入 RFID 数据
     */
    public final void writeRfid(String rfid) {
        // A result of -3 throws PrinterException(5120) and 0 returns. Any other result, or a
        // checked exception, is only logged as a failure, and printing continues. The
        // RuntimeException catch rethrows PrinterException, which is unchecked because these
        // methods throw it without declaring it, so the broad Exception catch cannot swallow it.
        PrintLogger.debug(PrintJob.class.getSimpleName(), "sendWriteRFID", rfid);
        int res;
        try {
            byte[] header = ByteUtil.convertRFIDStringToBytes(rfid);
            res = DataSend.sendWriteRFID(header, outputStream, inputStream, this.callback);
            if (res == -3) {
                throw new JCPrinter.PrinterException(5120);
            } else if (res == 0) {
                PrintLogger.debug(PrintJob.class.getSimpleName(), "sendWriteRFID", "success");
                return;
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // 读写失败时按写入失败处理
        }
        PrintLogger.debug(PrintJob.class.getSimpleName(), "sendWriteRFID", "fail");
    }

    /**
     * 检查打印机返回的异常响应，发现异常时抛出对应错误
     */
    public final void checkAbnormalResponse(byte[] bytes) {
        int reason;
        // Tests the bytes against each abnormal pattern from DataGenerator in turn and stops at
        // the first match. Indexes 1 to 8 give the reason index << 8 (index 3 gives 768), and
        // indexes 10, 14 and 15 give 5120, 3328 and 3072. Every match sets state 4 before
        // throwing, so pause and cancelJob see a failed job; bytes with no match return normally.
        for (int index = 1; index <= 8; index++) {
            byte[] abnormal = DataGenerator.generateAbnormalResponse(index);
            if (DataCheck.isContainData(bytes, abnormal)) {
                reason = (index << 8);
                state.set(4);
                throw new JCPrinter.PrinterException(reason);
            }

        }
        byte[] abnormal = DataGenerator.generateAbnormalResponse(10);
        if (DataCheck.isContainData(bytes, abnormal)) {
            reason = (5120);
            state.set(4);
            throw new JCPrinter.PrinterException(reason);
        }
        abnormal = DataGenerator.generateAbnormalResponse(14);
        if (DataCheck.isContainData(bytes, abnormal)) {
            reason = (3328);
            state.set(4);
            throw new JCPrinter.PrinterException(reason);
        }
        abnormal = DataGenerator.generateAbnormalResponse(15);
        if (DataCheck.isContainData(bytes, abnormal)) {
            reason = (3072);
            state.set(4);
            throw new JCPrinter.PrinterException(reason);
        }
    }

    public final ProgressResponse parseProgress(byte[] data) {
        // Returns the first -32 frame with a 2- or 14-byte payload as a ProgressResponse, or null
        // if there is none; -58 frames are only logged, and -32 frames with other payload lengths
        // are skipped.
        PacketFrame[] packets = PacketFrame.parse(data);
        for (PacketFrame p : packets) {
            if (p.command == -32) {
                // For an RFID task on printer type 2050 or 2052, the 2-byte form returns null, so
                // for those printers only the 14-byte form, which carries 12 RFID bytes after the
                // index, reports progress.
                if (p.data.length == 2) {
                    if (!TextUtils.isEmpty(printTask.rfid))
                        if (2050 == OldPrinter.sPrinterType || 2052 == OldPrinter.sPrinterType)
                            return null;
                    // The index is the first payload byte shifted left by 8 plus the second, each
                    // converted by ByteUtil.byte2int.
                    int index = ByteUtil.byte2int(p.data[0]) << 8;
                    index += ByteUtil.byte2int(p.data[1]);
                    return new ProgressResponse(index, new byte[0]);
                } else if (p.data.length == 14) {
                    int index = ByteUtil.byte2int(p.data[0]) << 8;
                    index += ByteUtil.byte2int(p.data[1]);
                    // Bytes 2 to 13 go to ProgressResponse, which turns them into the rfid string;
                    // the 2-byte form passes an empty array instead.
                    return new ProgressResponse(index, Arrays.copyOfRange(p.data, 2, 14));
                }
            } else if (p.command == -58) {
                PrintLogger.debug(PrintJob.class.getSimpleName(), "byteToProgress", "reset timeout");
            }
        }
        return null;
    }

    /**
     * Lets a checked exception leave a method that doesn't declare it: the cast to T is erased and
     * unchecked at runtime, so the original IOException is thrown unchanged. The RuntimeException
     * return type only lets callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Holds a decoded progress index and the RFID string built from the frame's RFID bytes.
     */
    public static class ProgressResponse {
        public int index;
        public String rfid;
        public int count = 0;

        public ProgressResponse(int index, byte[] rfid) {
            this.index = index;
            this.rfid = ByteUtil.convertRFIDBytesToString(rfid);
        }

        @NonNull
        @Override
        public String toString() {
            return "index:" + index + "rfid:" + rfid;
        }
    }

    public abstract static class PrintRunnable implements Runnable {
        public PrintRunnable(String cmd) {
        }
    }
}
