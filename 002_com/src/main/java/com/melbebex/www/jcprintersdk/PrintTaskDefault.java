/*
 * Drives page printing over a connection's streams. printPage counts blank rows and re-encodes the
 * bitmap. It then queues start, page and progress-wait tasks in pendingTasks and drains that queue
 * on the calling thread; the progress task re-queues itself until the page quantity is finished,
 * and cancelJob can add its own task to the same queue. printState gates the steps: start and
 * page-number instructions are sent only while it is not 1, and most failures set it to 4.
 * Millimetres convert at 11.81 dots per mm with upward rounding, on a 664-dot print width.
 */
package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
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
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintTaskDefault extends PrintJob {

    /**
     * One shared instance; getInstance creates it lazily under a class lock, so all callers share
     * the same counters and queue.
     */
    public static PrintTaskDefault instance;
    /**
     * Set by printPage to the rows left after trimming blank rows at both ends; sendPageSize,
     * sendPrintData and the carbonUsed progress value all read it.
     */
    public int remainingRows;   // 有效数据行数
    /**
     * Sent as the top margin by sendMarginTop; set to 30 for an all-blank page.
     */
    public int leadingBlankRows;   // 纯白空行数
    /**
     * Counts progress replies that carry a valid index and goes into the page-number instruction
     * with totalQuantity; startJob resets it.
     */
    public int printedCount;
    /**
     * Not reset by startJob; printPage throws 24737 while it is zero or negative, so it must be
     * set before a job's first page.
     */
    public int totalQuantity;

    public static PrintTaskDefault getInstance() {
        if (instance == null) {
            synchronized (PrintTaskDefault.class) {
                if (instance == null) {
                    instance = new PrintTaskDefault();
                }
            }
        }
        return instance;
    }

    @Override
    public void setTotalQuantityOfPrints(int quantity) {
        totalQuantity = quantity;
    }

    @Override
    public void startJob(@NonNull PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        super.startJob(callback, inputStream, outputStream);
        pendingTasks.clear();
        printedCount = 0;
    }

    @Override
    public int getPrintWidth() {
        // Print width in dots, about 56.2 mm at 11.81 dots per mm; it is also passed to trimming
        // and to image encoding.
        return 664;
    }


    @Override
    public void sendStartInstruction() {
        // Skipped while printState is 1, which sendPageNumber sets after its first success, so the
        // start instruction goes out once until the state changes; a nonzero reply throws 2306
        // without changing the state.
        if (printState.get() != 1 && DataSend.printStartInstructionSend(outputStream, inputStream) != 0) {
            throw new JCPrinter.PrinterException(2306);
        }
    }


    /**
     * Sends the printed count and the job total, then sets printState to 1. A nonzero code sets 4
     * and is thrown as the error code. In state 1 nothing is sent.
     */
    public void sendPageNumber(int printedCount, int totalQuantity) {
        if (printState.get() != 1) {
            int code = DataSend.printPageNumberInstructionSend(printedCount, totalQuantity, outputStream, inputStream, callback);
            if (code != 0) {
                printState.set(4);
                throw new JCPrinter.PrinterException(code);
            }
            printState.set(1);
        }
    }

    @Override
    public void sendPageSize(PageData data) {
        // The row count sent is remainingRows from the latest printPage, not a field of data, so
        // printPage must have run; heightDots comes from the encoded page.
        int code = DataSend.sendPageSize(remainingRows, data.heightDots, outputStream, inputStream, callback);
        if (code != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(code);
        }
    }

    @Override
    public boolean sendEndJob() {
        try {
            // Passes 15 to the end-job check. The queue is cleared whatever the result, and the
            // finally block re-enables the state holder even if the check throws.
            int code = DataCheck.checkEndJob(15, outputStream, inputStream, callback);
            pendingTasks.clear();
            if (code == 0) {
                return true;
            }
            if (callback != null) {
                // A failed end check is reported through the callback as 5632 with 3 instead of
                // being thrown.
                callback.onError(5632, 3);
            }
            return false;
        } finally {
            PrintStateHolder.getInstance().setEnabled(true);
        }
    }

    @Override
    public int[] getMargins(int labelType, int rotate, double labelWidth, double labelHeight) {
        // Casts the label size to whole numbers and trims both sides. A negative trim is clamped
        // to 0 and placed at indices 1 and 3, the side entries in applyMargins.
        int trimValueDots = BitmapFileUtils.getTrimming(rotate, (int) labelWidth, (int) labelHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (trimValueDots <= 0) {
            trimValueDots = 0;
        }
        return new int[]{0, trimValueDots, 0, trimValueDots};
    }

    @Override
    @RequiresApi(api = 24)
    public void applyMargins(int labelType, JSONObject config,double labelWidth, double labelHeight) throws JSONException {
        // Margins come in as millimetres in the order top, right, bottom, left and go out as dots.
        // A length other than 4, a negative entry, or margins that fill the label throw 5376.
        if (config.has("margin")) {
            // Validate input
            JSONArray jsonArray = config.getJSONArray("margin");
            if (jsonArray.length() != 4) {
                throw new JCPrinter.PrinterException(5376);
            }

            // Check array elements
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.getDouble(i) < 0) {
                    throw new JCPrinter.PrinterException(5376);
                }
            }

            // Get cropping value (in dots)
            int cropThreshold = BitmapFileUtils.getTrimming(
                    labelType,
                    mm2Pix(labelWidth),
                    mm2Pix(labelHeight),
                    BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
                    getPrintWidth()
            );

            // Normalize dimensions based on rotation
            double effectiveHeight = labelHeight;
            double effectiveWidth = labelWidth;
            // Rotating by 90 or 270 swaps the sides. For a 40 x 30 mm label rotated 90, top plus
            // bottom must stay below 40 and the sides below 30.
            if (labelType == 90 || labelType == 270) {
                effectiveHeight = labelWidth;
                effectiveWidth = labelHeight;
            }

            // Check if margins exceed available space
            if (effectiveHeight <= jsonArray.getDouble(0) + jsonArray.getDouble(2) // Height boundary  (Top + Bottom)
                    || effectiveWidth <= jsonArray.getDouble(1) + jsonArray.getDouble(3) // Width boundary (Right + Left)
            ) {
                throw new JCPrinter.PrinterException(5376);
            }

            // With no trim, each margin is raised to at least 1.5 mm and then converted: 1 mm
            // becomes 1.5 mm, or 18 dots, and 2 mm gives 23.62, rounded up to 24.
            if (cropThreshold <= 0) {
                // Enforce minimum margins (1.5mm)
                for (int i = 0; i < jsonArray.length(); i++) {
                    double margin = jsonArray.getDouble(i);
                    if (margin < 1.5) {
                        margin = 1.5;
                    }
                    jsonArray.put(i, mm2Pix(margin)); // Convert to pixels
                }
            } else {
                // Trimming: minimum 1.5mm on top/bottom, sides widened past the trimmed area
                jsonArray.put(0, mm2Pix(Double.max(jsonArray.getDouble(0), 1.5)));
                // Each side takes the larger of its requested dots and the trim plus 18 dots (18
                // is mm2Pix(1.5)). With a trim of 20, a 2 mm side of 24 dots becomes 38.
                jsonArray.put(1, Integer.max(mm2Pix(jsonArray.getDouble(1)),
                        cropThreshold + 18));
                jsonArray.put(2, mm2Pix(Double.max(jsonArray.getDouble(2), 1.5)));
                jsonArray.put(3, Integer.max(mm2Pix(jsonArray.getDouble(3)),
                        cropThreshold + 18));
            }
        } else {
            // Default margin configuration
            JSONArray jsonArray = new JSONArray();
            // With no margin key, all four sides get 18 dots.
            int defaultMargin = mm2Pix(1.5);
            jsonArray.put(defaultMargin);
            jsonArray.put(defaultMargin);
            jsonArray.put(defaultMargin);
            jsonArray.put(defaultMargin);
            config.put("margin", jsonArray);
        }
    }


    @Override
    public int mm2Pix(double mm) {
        // Rounds up to the next whole dot unless the fraction is below 1e-10. So 1.5 mm (17.715)
        // gives 18 and 10 mm (118.1) gives 119, while the tolerance keeps 100 mm at 1181 despite
        // tiny floating error.
        double x = mm * 11.81;
        if (x - Math.floor(x) >= 0.0000000001) {
            return (int) x + 1;
        }
        return (int) x;
    }

    @Override
    public float getDotsPerMm() {
        return (float) 11.81;
    }

    public double pix2Mm(double pix) {
        // The inverse of mm2Pix, rounded up to two decimals: 370 dots is 31.329..., reported as
        // 31.33.
        return new BigDecimal(pix / 11.81).setScale(2, BigDecimal.ROUND_CEILING).doubleValue();
    }

    @Override
    public void printPage() {
        // Clears any ignored error codes before the page starts.
        DataProcess.setIgnoredErrors(new byte[0]);
        // Stays disabled during the page. sendEndJob and cancelJob re-enable it.
        PrintStateHolder.getInstance().setEnabled(false);
        byte[] pageBytes = pageData.bytes;
        leadingBlankRows = BitmapEncoder.countLeadingBlankRows(pageBytes, pageData.heightDots);
        int trailingBlankRows = BitmapEncoder.countTrailingBlankRows(pageBytes, pageData.heightDots);
        int i = pageData.widthDots;
        // The row count comes from widthDots less the blank rows at each end; 400 rows with 10
        // leading and 20 trailing leaves 370.
        remainingRows = i - leadingBlankRows - trailingBlankRows;
        PageData pageData2 = null;
        // An all-blank page, where every row counts as trailing, is replaced by one 60-row empty
        // packet with a 30-row top margin. It is then sent instead of failing the row check below.
        if (i == trailingBlankRows) {
            List<List<List<Byte>>> pages = new ArrayList<>();
            remainingRows = 60;
            List<List<Byte>> packets = new ArrayList<>();
            packets.add(BitmapEncoder.buildEmptyPacket(remainingRows, (byte) 0, (byte) 0));
            pages.add(packets);
            pageData2 = BitmapEncoder.toPrintData(pages);
            pageData2.widthDots = 60;
            pageData2.heightDots = 30;
            leadingBlankRows = pageData2.heightDots;
        } else {
            PrintLog.logDebug(PrintTaskDefault.class.getSimpleName(), "printPage", "重新组装打印数据开始");
            // Otherwise the bitmap is re-encoded with blank rows trimmed at both ends; the trimmed
            // leading rows go out separately as the top margin.
            pageData2 = createPageData(pageBytes, pageData.heightDots, pageData.widthDots, true, true);
            PrintLog.logDebug(PrintTaskDefault.class.getSimpleName(), "printPage", "重新组装打印数据结束");
        }

        try {
            wait(10L);
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        // More blank rows than the page holds, or no rows left, throws 6145; a totalQuantity of
        // zero or less throws 24737.
        if (leadingBlankRows <= pageData.widthDots && trailingBlankRows <= pageData.widthDots && remainingRows > 0) {
            if (totalQuantity <= 0) {
                throw new JCPrinter.PrinterException(24737);
            }
            try {
                // In printState 2, which the log marks as a pause made before the task began, the
                // method returns without queuing anything.
                if (printState.get() == 2) {
                    PrintLog.logDebug(PrintTaskDefault.class.getSimpleName(), "printPage", "开始任务之前点击了暂停");
                    return;
                }
                PageData finalPageData = pageData2;
                // Three tasks are queued and then drained in order on this thread. wait_progress
                // may add another wait_progress, so the loop runs until the page quantity finishes
                // or a task throws.
                pendingTasks.add(new TaskRunnable("print_start") {
                    @Override
                    public void run() {
                        PrintLog.logDebug(PrintTaskDefault.class.getSimpleName(), "printPage", "print_start Queue :" + printState.get());
                        sendStartInstruction();
                        sendPageNumber(printedCount, totalQuantity);
                    }
                });
                pendingTasks.add(new TaskRunnable("print_page") {
                    @Override
                    public void run() {
                        PrintLog.logDebug(PrintTaskDefault.class.getSimpleName(), "printPage", "sendPageStart Queue :" + printState.get());
                        // Page start, top margin, size, copy count, bitmap and page end go out in
                        // this order. Each helper throws on a failed reply, which stops the loop.
                        sendPageStart();
                        sendMarginTop(leadingBlankRows);
                        sendPageSize(finalPageData);
                        sendPageQuantity(pageQuantity.remain);
                        sendPrintData(finalPageData);
                        sendEndPage();
                    }
                });
                pendingTasks.add(new TaskRunnable("wait_progress") {
                    @Override
                    public void run() {
                        // 校验打印数量
                        PrintLog.logDebug(PrintTaskDefault.class.getSimpleName(), "printPage", "wait_progress Queue :" + printState.get());
                        waitProgressResponse(true);
                    }
                });
                // cancelJob may add its task to this queue while the loop runs, and this loop then
                // executes it.
                while (!pendingTasks.isEmpty()) {
                    PrintLog.logDebug(PrintTaskDefault.class.getSimpleName(), "printPage", "printState :" + printState.get());
                    pendingTasks.poll().run();
                }
            } catch (JCPrinter.PrinterException e) {
                // Any printer error marks state 4 and drops the remaining tasks before
                // handleException; a later cancelJob in state 4 only ends the job.
                printState.set(4);
                pendingTasks.clear();
                handleException(e);
            }
        } else {
            throw new JCPrinter.PrinterException(6145);
        }
    }


    public void sendPageQuantity(int i) {
        // Sends the remaining copies of the page; a nonzero code sets state 4 and is thrown as the
        // error.
        int code = DataSend.printTimesInstructionSend(i, outputStream, inputStream, callback);
        if (code != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(code);
        }
    }

    /**
     * Sends the leading blank rows as the top margin; failures are handled the same way as in
     * sendPageQuantity.
     */
    public void sendMarginTop(int i) {
        int code = DataSend.printMarginTopInstructionSend(i, outputStream, inputStream, callback);
        if (code != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(code);
        }
    }

    /**
     * Polls available() every 40 ms until bytes arrive, so a nonzero available argument returns at
     * once. After 500 tries, about 20 s, it returns quietly unless printState is 1, in which case
     * it sets 4 and throws 5644. An interrupt sets 4, restores the interrupt flag and returns.
     */
    public void waitPrintQuantity(int tries, int available) throws IOException {
        PrintLog.logDebug(PrintTaskDefault.class.getSimpleName(), "waitPrintQuantityResponse", "begin");
        while (available == 0) {
            available = inputStream.available();
            try {
                tries++;
                if (tries > 500) {
                    PrintLog.logDebug(PrintTaskDefault.class.getSimpleName(), "waitPrintQuantityResponse", "timeout");
                    if (printState.get() != 1) {
                        return;
                    }
                    printState.set(4);
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(40L);
            } catch (InterruptedException e) {
                printState.set(4);
                PrintLog.logDebug(PrintTaskDefault.class.getSimpleName(), "waitPrintQuantityResponse", "InterruptedException");
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public void sendPrintData(PageData pageData) {
        // With remainingRows 500 and a pageLimit of 200, checks 1 and 2 follow the first two page
        // sets and the budget falls to 100, so later sets get no check. The last argument tells
        // the check whether printState is 0.
        int j = 1;
        int i = remainingRows;
        // After each page set, a numbered check (1, 2, ...) is sent while the row budget still
        // holds pageLimit rows. A failed check throws 1539.
        for (PageData.PageSet pageSet : pageData.pageSets) {
            for (PageData.PageLine pageLine : pageSet.lines) {
                writeLine(pageLine);
            }
            if (i >= BasePrintTask.pageLimit) {
                int nextCheck = j + 1;
                boolean printCheckData200 = DataCheck.printCheckData200(outputStream, inputStream, j, printState.get() == 0);
                i -= BasePrintTask.pageLimit;
                if (!printCheckData200) {
                    printState.set(4);
                    throw new JCPrinter.PrinterException(1539);
                }
                j = nextCheck;
            }
        }
    }

    /**
     * With isContinue true this only acts while printState is 1. The index counts over the whole job, so
     * finishedCount is subtracted; an index above the quantity decrements instead. While the task
     * is unfinished, a nonzero retryCount throws retryCount << 8 (3 gives 768). Otherwise another
     * wait_progress is queued. With isContinue false nothing is re-queued.
     */
    @Override
    public void waitProgressResponse(boolean isContinue) {
        PrintLog.logDebug(PrintTaskDefault.class.getSimpleName(), "waitProgress", "begin" + "isContinue:" + isContinue + "   finishedPrintCount:" + finishedCount);
        if (null == pageQuantity) {
            PrintLog.logDebug(PrintTaskDefault.class.getSimpleName(), "waitProgress", "null == pageQuantity");
            return;
        } else if (printState.get() != 1 && isContinue) {
            return;
        }
        ProgressResponse readProgressResponse = readProgressResponse(isContinue);
        if (readProgressResponse == null) {
            return;
        }
        // An index of -1 means no page marker was parsed, so no progress is recorded.
        int i = readProgressResponse.index;
        if (-1 != i) {
            if (i > pageQuantity.quantity) {
                pageQuantity.decrement();
            } else {
                pageQuantity.setDone(i - finishedCount);
            }
            HashMap hashMap = new HashMap(1);
            // carbonUsed reports the page's printed rows in millimetres, for example 370 rows as
            // 31.33.
            hashMap.put("carbonUsed", pix2Mm(remainingRows));
            notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone(), hashMap);
            // The next sendPageNumber call sends this count.
            printedCount++;
            if (pageQuantity.isFinished()) {
                updateFinishedCount();
            } else if (isContinue) {
                if (readProgressResponse.retryCount != 0) {
                    PrintCommands.heartbeatEnabled = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(readProgressResponse.retryCount << 8);
                }
                pendingTasks.add(new TaskRunnable("wait_progress") {
                    @Override
                    public void run() {
                        waitProgressResponse(true);
                    }
                });
            }
        }

    }


    @Override
    public ProgressResponse readProgressResponse(boolean isContinue) {
        try {
            // Blocks until bytes arrive or the wait gives up. After a quiet give-up the array is
            // empty, no index is found and null is returned.
            waitPrintQuantity(0, 0);
            byte[] response = new byte[inputStream.available()];
            DataSend.readData(inputStream, response);
            ProgressResponse checkPrintQuantity = checkPrintQuantity(response);
            PrintLog.logDebug(PrintTaskDefault.class.getSimpleName(), "waitPrintQuantityResponse", "progress is null " + (checkPrintQuantity.index == -1));
            // Abnormal replies 1 to 8 are all checked; when several match, the highest one sets
            // retryCount.
            for (int i = 1; i <= 8; i++) {
                if (DataCheck.isContainData(response, DataGenerator.generateAbnormalResponse(i))) {
                    checkPrintQuantity.retryCount = i;
                }
            }
            if (checkPrintQuantity.index != -1) {
                return checkPrintQuantity;
            }
            // With no page index, the lowest matching abnormal reply is thrown as its number
            // shifted left by 8, so 2 gives 512. Before throwing, state is set to 4 and the
            // heartbeat is enabled.
            for (int i = 1; i <= 8; i++) {
                if (DataCheck.isContainData(response, DataGenerator.generateAbnormalResponse(i))) {
                    PrintCommands.heartbeatEnabled = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(i << 8);
                }
            }
        } catch (IOException e) {
            // A read failure maps to 5632.
            printState.set(4);
            throw new JCPrinter.PrinterException(5632);
        }
        PrintLog.logDebug(PrintTaskDefault.class.getSimpleName(), "waitPrintQuantityResponse", "progress return null");
        return null;
    }

    public final ProgressResponse checkPrintQuantity(byte[] response) {
        PrintLog.logInfo("P1PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-数据为:" + ByteUtil.toHexLog(response));

        int pageIndex = -1;
        // The page index follows the marker, high byte at offset 4 and low byte at offset 5, so 1
        // and 44 give 300. A missing marker, or a reply too short for the low byte, leaves -1.
        int findResponseIndex = indexOf(response, PrintCommands.cmdTypeFourteen, 0, response.length);
        if (findResponseIndex != -1) {
            int lowByteIndex = findResponseIndex + 5;
            if (lowByteIndex < response.length) {
                pageIndex = (ByteUtil.byte2int(response[findResponseIndex + 4]) * 256) + ByteUtil.byte2int(response[lowByteIndex]);
            }
        }
        PrintLog.logInfo("P1PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-解析完成页码为:" + pageIndex);
        // Only the index is filled here; readProgressResponse sets retryCount afterwards.
        return new ProgressResponse(pageIndex, new byte[0]);
    }

    @Override
    public void sendEndPage() {
        // Unlike the other send helpers, a nonzero code here throws 5638 without setting state 4;
        // the catch in printPage sets it.
        int code = DataCheck.checkEndPage(20, outputStream, inputStream, callback);
        PrintLog.logInfo(BasePrintTask.class.getCanonicalName(), "sendEndPage", "receive response");
        if (code != 0) {
            throw new JCPrinter.PrinterException(5638);
        }

    }

    @Override
    public PageData createPageData(byte[] bytes, int heightDots, int widthDots, boolean trimLeading, boolean trimTrailing) {
        // Passes 200 and the 664-dot print width to the encoder, along with the trim flags.
        return BitmapEncoder.encodeImage(bytes, heightDots, widthDots, 200, getPrintWidth(), trimLeading, trimTrailing);
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        try {
            // The boolean from sendEndJob is not used. true means only that no PrinterException
            // was raised; an exception goes to handleException and returns false.
            sendEndJob();
            PrintStateHolder.getInstance().setEnabled(true);
            return true;
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
            return false;
        }
    }

    @Override
    public boolean sendCancelRequest() {
        boolean result = false;
        try {
            // Only a zero reply counts as sent; any exception is printed and reported as false.
            if (DataSend.cancelPrintInstructionSend(outputStream, inputStream) == 0) {
                result = true;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        PrintLog.logDebug(PrintJob.class.getSimpleName(), "cancelJob", "begin---printState:" + printState.get());
        try {
            // In state 2 nothing is sent to the printer: the state returns to 0 and the cancel
            // reports success.
            synchronized (lock) {
                if (printState.get() == 2) {
                    printState.set(0);
                    return true;
                }
            }
            // After an error only the end-job step runs, then the state returns to 0.
            if (printState.get() == 4) {
                boolean result = endJob(outputStream, inputStream, callback);
                printState.set(0);
                PrintStateHolder.getInstance().setEnabled(true);
                return result;
            }
            printState.set(3);
            DataSend.sCancelJob = true;
            AtomicBoolean success = new AtomicBoolean();
            CountDownLatch downLatch = new CountDownLatch(1);
            pendingTasks.add(new TaskRunnable("cancel_job") {
                @Override
                public void run() {
                    // On success the task sets state 1 and reads one final progress reply without
                    // re-queuing, ignoring its errors. It then ends the job, resets job state,
                    // clears the queue and finishes in state 0.
                    if (sendCancelRequest()) {
                        printState.set(1);
                        if (null != pageQuantity && !pageQuantity.isFinished()) {
                            try {
                                waitProgressResponse(false);
                            } catch (JCPrinter.PrinterException exception) {
                                // ignore
                            }
                        }
                        endJob(outputStream, inputStream, callback);
                        PrintStateHolder.getInstance().setEnabled(true);
                        resetJobState();
                        pageQuantity = null;
                        pendingTasks.clear();
                        printState.set(0);
                        success.set(true);
                    } else {
                        success.set(false);
                    }
                    downLatch.countDown();
                }
            });
            // When the cancel task is the only one queued, it runs on this thread. Otherwise this
            // thread waits up to 5 s for the printPage loop to run it, and a timeout returns
            // false.
            if (pendingTasks.size() == 1) {
                pendingTasks.poll().run();
            } else {
                try {
                    downLatch.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            PrintLog.logDebug(PrintJob.class.getSimpleName(), "cancelJob", "end");
            return success.get();
        } finally {
            // The state holder is re-enabled on every path out of cancelJob.
            PrintStateHolder.getInstance().setEnabled(true);
        }
    }

    @Override
    public HashSet<Integer> getIgnoredErrors() {
        return new HashSet<>();
    }
}
