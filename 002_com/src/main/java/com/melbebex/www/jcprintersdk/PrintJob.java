/*
 * Runs a print job over a printer's input and output streams through one shared instance from
 * getInstance. printPage sends the job start only from state 0, then a page sequence for each task
 * under lock, and then polls the input stream through waitProgressResponse until the task's
 * quantity is done and printState becomes 5. sendEndPage, sendEndJob and sendCancelRequest resend
 * their command with retries, passing abnormal-response and progress packets found in the replies
 * to checkAbnormalResponse and handleProgressPacket. printState, lock, pageQuantity, pageData and
 * the streams are inherited state shared by the printing thread and cancelJob.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.data.NiimbotSppPacket;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.JCPrinter.PrinterException;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;

public class PrintJob extends BasePrintTask {

    public static volatile PrintJob instance;

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible, so calls
     * after the first skip the class lock.
     */
    public static PrintJob getInstance() {
        if (instance == null) {
            synchronized (PrintJob.class) {
                if (instance == null) {
                    instance = new PrintJob();
                }
            }
        }
        return instance;
    }

    /**
     * 记录所有已完成的打印任务
     */
    public final HashSet<PageQuantity> finishedTasks = new HashSet<>();
    /**
     * Sum of the done counts of the tasks in finishedTasks. The printer's progress index is
     * reduced by this to get the current task's done count: with 3 pages already counted, an index
     * of 5 sets done to 2.
     */
    public int finishedCount = 0;
    /**
     * printPage clears this when the page can't be sent because state isn't 1, and cancelJob
     * clears it on every exit.
     */
    public LinkedBlockingDeque<TaskRunnable> pendingTasks = new LinkedBlockingDeque<>();

    @Override
    public void startJob(@NonNull PrintCallback callback, InputStream stream, OutputStream stream1) {
        super.startJob(callback, stream, stream1);
        // Clearing after the base start makes the finished-task bookkeeping start from zero for
        // each new job.
        finishedTasks.clear();
        finishedCount = 0;
    }

    @Override
    public float getDotsPerMm() {
        return 11.81f;
    }


    @Override
    public int getPrintWidth() {
        return 856;
    }

    @Override
    public HashSet<Integer> getIgnoredErrors() {
        // A new empty set on each call, so changes a caller makes don't carry over to the next
        // call.
        return new HashSet<>();
    }

    @Override
    public int[] getMargins(int heightDots, int widthDots, double xDpi, double yDpi) {
        // getTrimming with CUTTING_POSITION_BOTH_SIDES gives one width used for both the second
        // and fourth entries; the third is heightDots converted to millimetres and back to pixels.
        // A result of zero or less sets both side entries to 0.
        int areaWidth = BitmapFileUtils.getTrimming(widthDots, (int) xDpi, (int) yDpi,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (areaWidth > 0) {
            return new int[]{0, areaWidth, mm2Pix(dotsToMm(heightDots)), areaWidth};
        } else {
            return new int[]{0, 0, mm2Pix(dotsToMm(heightDots)), 0};
        }
    }

    @Override
    public PageData createPageData(byte[] imageData, int pageWidth, int pageHeight, boolean centerHorizontally,
                              boolean centerVertically) {
        // Both centering flags are forced to false, whatever the caller asks for.
        return super.createPageData(imageData, pageWidth, pageHeight, false, false);
    }

    public void updateFinishedCount() {
        if (pageQuantity != null) {
            // HashSet.add returns false for a task already recorded (by PageQuantity's equals and
            // hashCode), so repeated calls from waitProgressResponse and handleProgressPacket add
            // a task's done count only once.
            if (finishedTasks.add(pageQuantity)) {
                finishedCount += pageQuantity.getDone();
            }
        }
        PrintLog.logDebug(PrintJob.class.getSimpleName(), "updateFinishedCount", "finishedPrintCount: " + finishedCount);
    }

    @Override
    public boolean cancelJob(OutputStream mOS, InputStream mIS, PrintCallback printCallback) {
        // Under lock, only state 1 gets the cancel request and moves to state 3. The second block
        // resets a captured state of 6 to 0; otherwise it reads the current state: 3 calls
        // waitProgressResponse(false) for an unfinished task and then ends the job, 4 or 5 end the
        // job directly, each then setting 0, and other states are left as they are. The finally
        // block clears the task record, re-enables PrintStateHolder and empties pendingTasks even
        // when sendCancelRequest throws; a normal return is always true.
        PrintLog.logDebug(PrintJob.class.getSimpleName(), "cancelJob", "begin");
        int state;
        try {
        synchronized (lock) {
            PrintLog.logDebug(PrintJob.class.getSimpleName(), "cancelJob", "synchronized begin");
            state = printState.get();
            if (state == 1) {
                sendCancelRequest();
                printState.set(3);
                PrintLog.logDebug(PrintJob.class.getSimpleName(), "cancelJob", "set state:PRINT_STATE_CANCEL");
            }
            PrintLog.logDebug(PrintJob.class.getSimpleName(), "cancelJob", "synchronized end");
        }
        // commitData holds this task while its page polls progress outside the lock, so what
        // follows waits for that poll to see the cancel and end before it reads the printer's
        // replies and clears the task and counters.
        synchronized (this) {
        if (state == 6) {
            printState.set(0);
        } else if (printState.get() != 4 && printState.get() != 5) {
            if (printState.get() == 3) {
                if (pageQuantity != null && !pageQuantity.isFinished()) {
                    try {
                        // A PrinterException here is swallowed so endJob still runs.
                        waitProgressResponse(false);
                    } catch (PrinterException ignored) {

                    }
                }
                endJob(mOS, mIS, printCallback);
                printState.set(0);
            }
        } else {
            endJob(mOS, mIS, printCallback);
            printState.set(0);
        }
        }
        } finally {
            synchronized (this) {
                resetJobState();
                PrintStateHolder.getInstance().setEnabled(true);
                pendingTasks.clear();
            }
        }
        PrintLog.logDebug(PrintJob.class.getSimpleName(), "cancelJob", "end");
        return true;
    }

    @Override
    public void printPage() {
        // Sends one page for the current task and then follows its progress; a PrinterException
        // from sending or polling sets state 4 and goes to handleException instead of propagating.
        PrintLog.logDebug(PrintJob.class.getSimpleName(), "printPage", "method begin");
        DataProcess.setIgnoredErrors(new byte[]{});
        // PrintStateHolder stays disabled while the page runs; endJob and cancelJob re-enable it.
        PrintStateHolder.getInstance().setEnabled(false);
        // In state 2 nothing is sent and PrintStateHolder is left disabled.
        if (printState.get() == 2) {
            PrintLog.logDebug(PrintTaskDefault.class.getSimpleName(), "printPage",
                    "\u5f00\u59cb\u4efb\u52a1\u4e4b\u524d\u70b9\u51fb\u4e86\u6682\u505c");
            return;
        }
        try {
            synchronized (lock) {
                PrintLog.logDebug(PrintJob.class.getSimpleName(), "printPage", "start print begin");
                int state = printState.get();
                // Only states 0 and 5 may start a page: 0 first sends the job start instruction,
                // while 5, set when the previous task finished, goes straight to the page
                // commands.
                if (state == 0 || state == 5) {
                    if (printState.get() == 0) {
                        sendStartInstruction();
                    }
                    printState.set(1);
                    PrintLog.logDebug(PrintJob.class.getSimpleName(), "printPage", "send page data begin");
                    int sendState = printState.get();
                    if (sendState == 1) {
                        // Fixed order: page start, RFID data for printer types 2050 and 2052 when
                        // the task has a payload, page size, quantity, bitmap, then page end,
                        // which sendEndPage retries up to 10 times.
                        sendPageStart();
                        if (pageQuantity.payload != null && pageQuantity.payload.length > 0) {
                            if (2050 == JCPrinter.printerType
                                    || 2052 == JCPrinter.printerType) {
                                sendRfidData(pageQuantity.payload);
                            }
                        }
                        // Height then width; sendPageData hands them to DataSend.sendPageSize
                        // width first.
                        sendPageData(pageData.heightDots, pageData.widthDots);
                        sendPageQuantity(pageQuantity.remain);
                        sendPrintData(pageData);
                        sendEndPage();
                        try {
                            // wait releases lock for up to 10 ms, so another thread waiting for
                            // lock can enter meanwhile.
                            lock.wait(10L);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        PrintLog.logDebug(PrintJob.class.getSimpleName(), "printPage", "send page data end");
                    } else {
                        PrintLog.logError(PrintJob.class.getSimpleName(), "printPage", "failed to send page data cause of wrong state:" + sendState);
                        pendingTasks.clear();
                    }
                } else {
                    PrintLog.logError(PrintJob.class.getSimpleName(), "printPage", "failed to start print cause of wrong state:" + state);
                    return;
                }
            }
            // Polling runs outside lock so cancelJob can take it and set state 3, which the wait
            // loops check to stop.
            if (printState.get() == 1) {
                waitProgressResponse(true);
            }
        } catch (PrinterException e) {
            printState.set(4);
            handleException(e);
        }
        PrintLog.logDebug(PrintJob.class.getSimpleName(), "printPage", "end");
    }

    public void waitProgressResponse(boolean needUpdateQuantity) {
        // A finished task has its count recorded and state set to 5 under lock. Otherwise up to
        // three reads are tried, stopping early in state 3 or 4; a null read counts as a miss, and
        // the first parsed reply sets done to index minus finishedCount and goes to
        // notifyProgress. With needUpdateQuantity true it then calls itself while state is still
        // 1, so polling goes on until the task finishes, the state changes, or the timeout from
        // waitPrintQuantityResponse escapes; with false it makes one pass.
        PrintLog.logDebug(PrintJob.class.getSimpleName(), "waitProgressResponse", "begin isContinue:" + needUpdateQuantity);
        if (pageQuantity == null) {
            return;
        }
        if (pageQuantity.isFinished()) {
            updateFinishedCount();
            synchronized (lock) {
                printState.set(5);
            }
            return;
        }
        int i = 0;
        while (i < 3 && printState.get() != 3 && printState.get() != 4) {
            ProgressResponse progressResponse = readProgressResponse(needUpdateQuantity);
            if (progressResponse == null) {
                ++i;
                continue;
            }
            PrintLog.logDebug(PrintJob.class.getSimpleName(), "waitProgressResponse", "progress:" + progressResponse);
            pageQuantity.setDone(progressResponse.index - finishedCount);
            PrintLog.logDebug(PrintJob.class.getSimpleName(), "waitProgressResponse",
                    "progress response:" + progressResponse.index + ", task remain quantity:" + pageQuantity.remain);
            double amountUsed;
            if (!pageData.rotated) {
                amountUsed = pageData.yDpi;
            } else {
                amountUsed = pageData.xDpi;
            }
            // carbonUsed is always present, taken from yDpi or from xDpi when the page is rotated;
            // rfid is added only when the reply's RFID string is non-empty.
            HashMap<String, Object> extraInfo = new HashMap<>(1);
            if (!TextUtils.isEmpty(progressResponse.rfid)) {
                extraInfo.put("rfid", progressResponse.rfid);
            }
            extraInfo.put("carbonUsed", amountUsed);
            notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone(), extraInfo);
            // Only the first parsed reply is used per call; later progress is picked up by the
            // recursive call below.
            break;
        }
        if (!needUpdateQuantity) {
            return;
        }
        if (printState.get() != 1) {
            return;
        }
        waitProgressResponse(true);
    }

    /**
     * Waits for input, reads exactly the byte count available at that moment, lets
     * checkAbnormalResponse throw on an error pattern and parses progress; null means nothing
     * arrived or no progress packet was found. IOExceptions, including one rethrown undeclared
     * from waitPrintQuantityResponse, become PrinterException(5632).
     */
    public ProgressResponse readProgressResponse(boolean shouldSetStateInQueueTaskDone) {
        try {
            ProgressResponse progressResponse = null;
            waitPrintQuantityResponse(0, 0, shouldSetStateInQueueTaskDone);
            if (inputStream.available() > 0) {
                byte[] buffer = new byte[inputStream.available()];
                DataSend.readData(inputStream, buffer);
                checkAbnormalResponse(buffer);
                progressResponse = parseProgress(buffer);
            }
            return progressResponse;
        } catch (IOException e) {
            e.printStackTrace();
            throw new PrinterException(5632);
        }
    }

    /**
     * Polls inputStream.available() with waits of up to 50 ms on lock, which frees lock for other
     * threads. availableTestLimit counts passes: once it is 50 or more, states 2, 3 or 4 end the
     * wait, but only if shouldSetStateInQueueTaskDone is true; past 150 it throws
     * PrinterException(5644) in state 1 and otherwise just ends. Starting from 0, as
     * readProgressResponse does, that is 50 waits before a cancel can end it and 150 before the
     * timeout. A non-zero available argument skips the loop.
     */
    public void waitPrintQuantityResponse(int availableTestLimit, int available, boolean shouldSetStateInQueueTaskDone) {
        try {
            PrintLog.logDebug(PrintJob.class.getSimpleName(), "waitPrintQuantityResponse", "wait begin, printState: " + printState);
            while (available == 0) {
                int state = printState.get();
                if ((state == 3 || state == 2 || state == 4) && shouldSetStateInQueueTaskDone && availableTestLimit >= 50) {
                    PrintLog.logDebug(PrintJob.class.getSimpleName(), "waitPrintQuantityResponse", "wait interrupt, printState: " + printState);
                    break;
                }
                available = inputStream.available();
                if (++availableTestLimit > 150) {
                    if (printState.get() == 1) {
                        PrintLog.logDebug(PrintJob.class.getSimpleName(), "waitPrintQuantityResponse", "wait timeout");
                        throw new PrinterException(5644);
                    }
                    break;
                }

                synchronized (lock) {
                    try {
                        lock.wait(50L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            PrintLog.logDebug(PrintJob.class.getSimpleName(), "waitPrintQuantityResponse", "wait end, printState: " + printState);
        } catch (IOException e) {
            // the read failure reaches the caller unchanged, without being declared
            throw sneakyThrow(e);
        }
    }

    /**
     * 取消打印任务之后，要清空所有队列和相关数据
     */
    public void resetJobState() {
        // With pageQuantity null, waitProgressResponse returns at once.
        finishedTasks.clear();
        finishedCount = 0;
        pageQuantity = null;
    }

    @Override
    public void sendEndPage() {
        for (int i = 0; i < 10; i++) {
            boolean pageEnded = false;
            NiimbotSppPacket[] packets;
            try {
                packets = DataSend.sendRequest(
                        10,
                        outputStream,
                        inputStream,
                        PrintCommands.cmdPrintPageEnd
                );
                if (packets.length == 0) {
                    throw new PrinterException(5632);
                }
                for (NiimbotSppPacket packet : packets) {
                    if (packet.getCommandWord() == (byte) 0xdb) {
                        checkAbnormalResponse(packet.toBytes());
                    }
                    if (packet.getCommandWord() == (byte) 0xe0) {
                        handleProgressPacket(packet);
                    }
                    if (packet.getCommandWord() == (byte) 0xE4) {
                        byte[] responses = packet.getData();
                        if (responses == null) {
                            continue;
                        }
                        if (responses[0] == 0) {
                            SystemClock.sleep(500);
                            // 未结束，继续请求
                            break;
                        } else if (responses[0] == 1) {
                            // 已完成
                            pageEnded = true;
                        }
                    }
                }
            } catch (IOException e) {
                throw new PrinterException(5632);
            }
            if (pageEnded) {
                return;
            }
        }
    }

    /**
     * Applies progress packets found inside command replies with the same done count and extraInfo
     * as waitProgressResponse; when the task is then finished it records its count and sets state
     * 5, here without taking lock. A packet parseProgress turns into null changes nothing.
     */
    public final void handleProgressPacket(NiimbotSppPacket notification) {
        ProgressResponse progressResponse = parseProgress(notification.toBytes());
        if (progressResponse == null) {
            return;
        }
        pageQuantity.setDone(progressResponse.index - finishedCount);
        double amountUsed;
        if (!pageData.rotated) {
            amountUsed = pageData.yDpi;
        } else {
            amountUsed = pageData.xDpi;
        }
        HashMap<String, Object> extraInfo = new HashMap<>(1);
        if (!TextUtils.isEmpty(progressResponse.rfid)) {
            extraInfo.put("rfid", progressResponse.rfid);
        }
        extraInfo.put("carbonUsed", amountUsed);
        notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone(), extraInfo);
        if (pageQuantity.isFinished()) {
            updateFinishedCount();
            printState.set(5);
        }
    }


    @Override
    public boolean sendEndJob() {
        for (int i = 0; i < 20; i++) {
            boolean taskStarted = false;
            try {
                NiimbotSppPacket[] packets = DataSend.sendRequest(
                        10,
                        outputStream,
                        inputStream,
                        PrintCommands.cmdPrintEnd
                );
                if (packets.length == 0) {
                    throw new PrinterException(5632);
                }
                for (NiimbotSppPacket packet : packets) {
                    if (packet.getCommandWord() == (byte) 0xDB) {
                        checkAbnormalResponse(packet.toBytes());
                    }
                    if (packet.getCommandWord() == (byte) 0xe0) {
                        handleProgressPacket(packet);
                    }
                    if (packet.getCommandWord() == (byte) 0xF4) {
                        byte[] responses = packet.getData();
                        if (responses == null) {
                            continue;
                        }
                        if (responses[0] == 0) {
                            SystemClock.sleep(500);
                            // 未开始，继续请求
                            break;
                        } else if (responses[0] == 1) {
                            // 已开始
                            taskStarted = true;
                        }
                    }
                }
            } catch (IOException e) {
                throw new PrinterException(5632);
            }
            if (taskStarted) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean endJob(OutputStream mOS, InputStream mIS, PrintCallback printCallback) {
        synchronized (lock) {
            if (printState.get() == 0) {
                return true;
            }
        }
        try {
            sendEndJob();
            // State goes to 0 whether sendEndJob returns true or false; only a thrown
            // PrinterException keeps it, and then false is returned after handleException.
            // PrintStateHolder is re-enabled on both paths.
            printState.set(0);
        } catch (PrinterException e) {
            handleException(e);
            return false;
        } finally {
            PrintStateHolder.getInstance().setEnabled(true);
        }
        return true;
    }


    /**
     * Same retry scheme with the cancel command, up to 10 tries, answered by 0xD0; true once its
     * first data byte is 1, false otherwise.
     */
    public boolean sendCancelRequest() {
        PrintLog.logInfo(PrintJob.class.getSimpleName(), "cancelPrint", "call method");
        for (int i = 0; i < 10; i++) {
            boolean hasNull = false;
            NiimbotSppPacket[] packets;
            try {
                packets = DataSend.sendRequest(
                        10,
                        outputStream,
                        inputStream,
                        PrintCommands.cmdPrintCancel
                );
                if (packets.length == 0) {
                    throw new PrinterException(5632);
                }
                for (NiimbotSppPacket packet : packets) {
                    if (packet.getCommandWord() == (byte) 0xDB) {
                        checkAbnormalResponse(packet.toBytes());
                    }
                    if (packet.getCommandWord() == (byte) 0xe0) {
                        handleProgressPacket(packet);
                    }
                    if (packet.getCommandWord() == (byte) 0xd0) {
                        byte[] responses = packet.getData();
                        if (responses == null) {
                            continue;
                        }
                        if (responses[0] == 0) {
                            SystemClock.sleep(500);
                            break;
                        } else if (responses[0] == 1) {
                            hasNull = true;
                        }
                    }
                }
            } catch (IOException e) {
                throw new PrinterException(5632);
            }
            if (hasNull) {
                return true;
            }
        }
        return false;
    }


    public final void sendPageData(int pageSize, int isLot) {
        int callbackCode;
        // -3 from DataSend.sendPageSize becomes PrinterException(6144), any other non-zero return
        // is thrown as its own error code, and 0 returns normally.
        if ((callbackCode = DataSend.sendPageSize(isLot, pageSize, outputStream, inputStream, callback)) == -3) {
            throw new PrinterException(6144);
        }
        if (callbackCode != 0) {
            throw new PrinterException(callbackCode);
        }
    }

    public final void sendRfidData(byte[] rfidInfo) {
        PrintLog.logDebug(PrintJob.class.getSimpleName(), "sendWriteRFID", ByteUtil.toHexLog(rfidInfo));
        try {
            int ret = DataSend.sendWriteRFID(rfidInfo, outputStream, inputStream, callback);
            // This PrinterException is caught by the catch below and rethrown unchanged, since it
            // isn't an IOException. Any return other than -3 or 0 only logs fail, and printing
            // goes on.
            if (ret == -3) {
                throw new PrinterException(5120);
            }
            if (ret == 0) {
                PrintLog.logDebug(PrintJob.class.getSimpleName(), "sendWriteRFID", "success");
                return;
            }
        } catch (Exception e) {
            // an undeclared IOException from the write is ignored, everything else passes on
            if (!(e instanceof IOException)) {
                throw sneakyThrow(e);
            }
        }
        PrintLog.logDebug(PrintJob.class.getSimpleName(), "sendWriteRFID", "fail");
    }


    /**
     * Checks the patterns generateAbnormalResponse builds for codes 1 to 8, then 10, 14 and 15;
     * the first match sets state 4 and throws. Codes 1 to 8 give the code shifted left by 8 (3
     * gives 768) and turn heartbeat on; 10, 14 and 15 give 5120, 3328 and 3072 without touching
     * heartbeat. No match returns normally.
     */
    public final void checkAbnormalResponse(byte[] printResponse) {
        for (int i = 1; i <= 8; ++i) {
            if (DataCheck.isContainData(printResponse, DataGenerator.generateAbnormalResponse(i))) {
                printState.set(4);
                PrintCommands.heartbeatEnabled = true;
                throw new PrinterException(i << 8);
            }
        }
        if (DataCheck.isContainData(printResponse, DataGenerator.generateAbnormalResponse(10))) {
            printState.set(4);
            throw new PrinterException(5120);
        }
        if (DataCheck.isContainData(printResponse, DataGenerator.generateAbnormalResponse(14))) {
            printState.set(4);
            throw new PrinterException(3328);
        }
        if (DataCheck.isContainData(printResponse, DataGenerator.generateAbnormalResponse(15))) {
            printState.set(4);
            throw new PrinterException(3072);
        }
    }

    /**
     * Returns from the first 0xE0 packet with a 2- or 14-byte payload; the index is the first two
     * bytes big-endian, so 0x01, 0x02 gives 258, and a 14-byte payload adds bytes 2 to 13 as RFID.
     * A 2-byte packet returns null at once, ignoring later packets, when the task has an RFID
     * payload on printer type 2050 or 2052. 0xC6 packets are only logged and 0xE0 packets of other
     * lengths are skipped.
     */
    public final ProgressResponse parseProgress(byte[] receiveData) {
        PrinterPacket[] printerPackets = PrinterPacket.parsePackets(receiveData);
        for (PrinterPacket printerPacket : printerPackets) {
            if (printerPacket.packetType == (byte) 0xe0) {
                if (printerPacket.payload.length == 2) {
                    if (pageQuantity.payload != null && pageQuantity.payload.length > 0
                            && (JCPrinter.printerType == 2050 || JCPrinter.printerType == 2052)) {
                        return null;
                    }
                    return new ProgressResponse(
                            (ByteUtil.byte2int(printerPacket.payload[0]) << 8) + ByteUtil.byte2int(printerPacket.payload[1]),
                            new byte[]{}
                    );
                } else if (printerPacket.payload.length == 14) {
                    return new ProgressResponse(
                            (ByteUtil.byte2int(printerPacket.payload[0]) << 8) + ByteUtil.byte2int(printerPacket.payload[1]),
                            Arrays.copyOfRange(printerPacket.payload, 2, 14)
                    );
                }
            } else if (printerPacket.packetType == (byte) 0xC6) {
                // 下行计时器重置
                PrintLog.logDebug(PrintJob.class.getSimpleName(), "byteToProgress", "reset timeout");
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    public static class ProgressResponse {
        /**
         * 应答索引页
         */
        public int index;
        public String rfid;
        public int retryCount = 0;

        public ProgressResponse(int index, byte[] rfid) {
            this.index = index;
            // parseProgress passes an empty array when the packet held only the index.
            this.rfid = ByteUtil.convertRFIDBytesToString(rfid);
        }

        @NonNull
        @Override
        public String toString() {
            return "index:" + index + "rfid:" + rfid;
        }
    }

    public abstract static class TaskRunnable implements Runnable {
        public TaskRunnable(String name) {
        }
    }
}
