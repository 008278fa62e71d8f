/*
 * Runs label print jobs for one printer model. Sizes are converted from millimetres to dots at
 * 11.81 dots per mm, with a 664-dot print width. printPage trims blank rows from the top and
 * bottom of the page bitmap and rebuilds the print data. It then queues three actions and drains
 * them in order on the calling thread: start plus page number; top margin, size, times, data and
 * end-page; then wait for progress. Progress replies are polled from the input stream, parsed for
 * a page number and for abnormal-response patterns, and reported to callbacks. Pause and cancel
 * share printState and the queue: they act directly when the queue is empty, or otherwise enqueue
 * their own action.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.BasePrinterTask;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.PrintData;
import com.melbebex.www.jcprintersdk.printer.PrintDataBuilder;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single print-task implementation reached through getInstance; most state lives in public fields
 * and in the printState, queue and stream fields it inherits.
 */
public class P1PrintTask extends PrintTask2 {

    /**
     * Shared instance, created on first use by getInstance.
     */
    public static P1PrintTask instance;

    /**
     * Page size in dots, set by startJob(double, ...) and used by startPage and endPage to size
     * the drawing canvas and the preview bitmap.
     */
    public int pixelWidth = 0;

    public int pixelHeight = 0;

    public Bitmap previewBitmap;

    /**
     * Holds at most one bitmap, the one rendered by the latest endPage, because endPage clears the
     * list before adding.
     */
    public final List<Bitmap> previewBitmaps = new ArrayList<>();

    /**
     * 总打印数量
     */
    public int totalQuantity;

    /**
     * 初始和结束高度
     */
    public int topHeight;
    /**
     * topHeight and bottomHeight are the counts of blank rows above and below the content of the
     * current page, computed in printPage; topHeight is what sendMarginTop sends to the printer.
     */
    public int bottomHeight;

    /**
     * Printed height in dots once blank rows are trimmed; sendPageSize sends it as the page
     * height, sendPageData uses it as the budget for strip check-ins, and waitProgress reports it
     * in mm as carbon used.
     */
    public int remainHeight;

    /**
     * 已完成页数
     */
    public int finishedCount;

    /**
     * Lazily creates the shared instance, with a second null check inside the class lock so that
     * two threads racing here create only one object.
     */
    public static P1PrintTask getInstance() {
        if (null == instance) {
            synchronized (P1PrintTask.class) {
                if (null == instance) {
                    instance = new P1PrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public float getDotsPerMM() {
        // Must match the 11.81 factor used inside mm2Pix and pixelToMm, which hard-code it rather
        // than calling this method.
        return 11.81f;
    }

    @Override
    public int getPrintWidth() {
        // Fixed print width in dots, passed both to the cutting-position lookup and to
        // PrintDataBuilder when page data is rebuilt.
        return 664;
    }

    @RequiresApi(api = 24)
    @Override
    public void applyMargin(int offOsMachineType, JSONObject originParams, double finalPaperWidth, double finalPaperHeight) {
        if (originParams.has("margin")) {
            JSONArray finalMargin = originParams.getJSONArray("margin");
            if (finalMargin.length() != 4) {
                throw new JCPrinter.PrinterException(5376);
            }
            for (int i = 0; i < finalMargin.length(); i++) {
                double marginItem = finalMargin.getDouble(i);
                if (marginItem < 0) {
                    throw new JCPrinter.PrinterException(5376);
                }
            }
            //横向切纸位置
            int cuttingPos = BitmapFileUtils.getTrimming(offOsMachineType, mm2Pix(finalPaperWidth), mm2Pix(finalPaperHeight), BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
            //横向纸张尺寸
            double tmpWidth = finalPaperWidth;
            double tmpHeight = finalPaperHeight;
            // Unless the rotation is 90 or 270, width and height swap before the fit check. For
            // example, 50 x 30 mm paper at rotation 0 gives tmpWidth 30, so left plus right must
            // stay below 30 mm.
            if (offOsMachineType != 90 && offOsMachineType != 270) {
                tmpWidth = finalPaperHeight;
                tmpHeight = finalPaperWidth;
            }
            if ((tmpWidth <= (finalMargin.getDouble(0) + finalMargin.getDouble(2))) || tmpHeight <= (finalMargin.getDouble(1) + finalMargin.getDouble(3))) {
                throw new JCPrinter.PrinterException(5376);
            }
            // With a cutting position, top and bottom are raised to at least cuttingPos + 18 dots,
            // so with a cutting position of 40 a 4 mm top margin (48 dots) becomes 58.
            if (cuttingPos <= 0) {
                //边距最小取1.5
                for (int i = 0; i < finalMargin.length(); i++) {
                    // Each margin under 1.5 mm becomes mm2Pix(1.5) = 18 dots (17.715 rounded up);
                    // a 3 mm margin becomes 36 dots (35.43 rounded up).
                    double marginItem = finalMargin.getDouble(i);
                    if (marginItem < 1.5) {
                        finalMargin.put(i, mm2Pix(Double.valueOf(1.5)));
                    } else {
                        finalMargin.put(i, mm2Pix(marginItem));
                    }
                }
            } else {
                //设定的左边距宽度(最小取1.5)
                int finalMarginLeft = mm2Pix(Double.max(finalMargin.getDouble(0), Double.valueOf(1.5)));
                //设定的上边距高度(不小于切纸位置+18)
                int finalMarginTop = Math.max(mm2Pix(finalMargin.getDouble(1)), cuttingPos + 18);
                //设定的右边距宽度(最小取1.5)
                int finalMarginRight = mm2Pix(Double.max(finalMargin.getDouble(2), Double.valueOf(1.5)));
                //设定的下边距高度(不小于切纸位置+18)
                int finalMarginBottom = Math.max(mm2Pix(finalMargin.getDouble(3)), cuttingPos + 18);
                // The puts replace the mm values in originParams' own array, so the caller reads
                // the margins back as dots.
                finalMargin.put(0, finalMarginLeft).put(1, finalMarginTop).put(2, finalMarginRight).put(3, finalMarginBottom);
            }
        } else {
            //用户没有传margin，默认给1.5的边距
            JSONArray margin = new JSONArray();
            // 1.5 mm converts to 18 dots, the same floor applied to explicit margins.
            int marginItem = mm2Pix(1.5);
            margin.put(marginItem).put(marginItem).put(marginItem).put(marginItem);
            originParams.put("margin", margin);
        }
    }

    /**
     * Returns {left, top, right, bottom} in dots, with top and bottom both set to the cutting
     * position and negatives clamped to 0. preWidth and preHeight are truncated to int and passed
     * as given, without mm conversion.
     */
    @Override
    public int[] computeMargin(int printTask, int offOsMachineType, double preWidth, double preHeight) {
        //横向切纸位置
        int cuttingPos = BitmapFileUtils.getTrimming(offOsMachineType, (int) preWidth, (int) preHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (cuttingPos <= 0) {
            cuttingPos = 0;
        }
        //当前实际打印范围宽度为664，忽略左右距离
        return new int[]{0, cuttingPos, 0, cuttingPos};
    }

    /**
     * Rounds up any fraction of at least 1e-10, so 10 mm (118.1) gives 119. A product that
     * floating-point error leaves just off an integer still lands on that integer, so 100 mm gives
     * 1181.
     */
    @Override
    public int mm2Pix(double mm) {
        //1毫米 = 11.81 dot
        double pix = mm * 11.81;
        //向上取整
        if (pix - Math.floor(pix) >= 1e-10) {
            return (int) pix + 1;
        }
        return (int) pix;
    }

    /**
     * Inverse of mm2Pix, rounded up to two decimals: 60 dots is 5.0804 mm and becomes 5.09. Used
     * only for the carbon-used figure in progress reports.
     */
    public double pixelToMm(double pixel) {
        //1毫米 = 11.81 dot
        BigDecimal result = new BigDecimal(pixel / 11.81);
        result = result.setScale(2, RoundingMode.CEILING);
        return result.doubleValue();
    }

    @Override
    @Deprecated
    public Bitmap getPreview() {
        // Always returns null; the rendered page is available through previewBitmap and
        // previewBitmaps after endPage.
        return null;
    }

    @Override
    public void startJob(double preWidth, double preHeight, int copyCount, double marginLeft, double marginTop, double marginRight, double marginBottom) {
        // Clears the cancel flag that cancelJob raises, so a new job isn't stopped by a previous
        // cancel.
        DataSend.sCancelJob = false;
        // Defaults the job to one print until setTotalQuantityOfPrints overrides it; printPage
        // rejects a total of 0 or less.
        totalQuantity = 1;
        marginLeft = marginLeft < 3 ? 3 : marginLeft;
        marginLeft = mm2Pix(marginLeft);
        marginTop = mm2Pix(marginTop);
        marginRight = mm2Pix(marginRight);
        marginBottom = mm2Pix(marginBottom);
        // Page size in dots for the canvas; for example, a 40 x 30 mm label gives 473 x 355 (472.4
        // and 354.3 rounded up).
        pixelWidth = mm2Pix(preWidth);
        pixelHeight = mm2Pix(preHeight);
    }

    @Override
    public void setTotalQuantityOfPrints(int count) {
        totalQuantity = count;
    }

    @Override
    public void startPage(Canvas canvas, int rotaion) {
        // Relies on pixelWidth and pixelHeight, so startJob(double, ...) must run before a page is
        // drawn.
        CommonDraw.startPage(canvas, pixelWidth, pixelHeight, rotaion);
    }

    @Override
    public void endPage(int state) {
        // Produces the page bitmap from what was drawn since startPage; it becomes both
        // previewBitmap and the only list entry.
        previewBitmap = CommonDraw.endPage(pixelWidth, pixelHeight, state);
        previewBitmaps.clear();
        previewBitmaps.add(previewBitmap);
    }

    @Override
    public void startJob(@NonNull PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        // Clears actions left from an earlier job and restarts the page count, which is sent as
        // the starting page number by the print_start action.
        super.startJob(callback, inputStream, outputStream);
        queue.clear();
        finishedCount = 0;
    }

    @Override
    @Deprecated
    public void commitJob(boolean supportDuplex, int orientation, int copyCount, String mediaType, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        // Only logs a warning; nothing is sent to the printer.
        LogFileUtils.w("P1PrintTask", "call deprecated function:commitJob");
    }

    @Override
    public HashSet<Integer> getIgnoredErrors() {
        // Returns a fresh empty set on every call, so no error code is ignored for this printer.
        return new HashSet<>();
    }

    /**
     * 解析页码
     *
     * @param pData 数据
     * @return PrintProgress
     */
    public final PrintTask2.PrintProgress parsePrintQuantity(byte[] pData) {
        // Finds PAGE_NUMBER_HEADER in the reply and reads a two-byte page number four bytes after
        // its start, high byte first. For example, bytes 1 and 44 give 1 * 256 + 44 = 300. The i +
        // 6 bound keeps index i + 5 inside the buffer; without a match the result is -1.
        // receiptStatus is left for waitProgressResponse to fill in.
        PrintLog.info("P1PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-数据为:" + ByteUtil.toHexLog(pData));

        int finished = -1;
        int i = 0;
        int j = pData.length;
        int n = pData.length;

        // 找到页码数据
        if ((i = indexOf(pData, ProtocolConstants.PAGE_NUMBER_HEADER, i, j)) != -1 && i + 6 <= n) {
            i = i + 4;
            // 2字节页码：高字节+低字节
            finished = ByteUtil.byte2int(pData[i]) * 256 + ByteUtil.byte2int(pData[i + 1]);
        }

        PrintLog.info("P1PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-解析完成页码为:" + finished);
        return new PrintTask2.PrintProgress(finished, new byte[0]);
    }

    /**
     * 发送打印开始
     *
     * @throws JCPrinter.PrinterException 打印异常
     */
    @Override
    public void sendPrintStart() {
        // State 1 is set by sendPrintPageNumber after a successful send, so once printing is under
        // way the start command isn't sent again.
        if (printState.get() == 1) {
            return;
        }
        // 发送打印开始指令
        int ret = DataSend.printStartInstructionSend(outputStream, inputStream);
        if (ret != 0) {
            // Unlike the other senders, this leaves printState alone; printPage's catch block sets
            // it to 4 anyway.
            throw new JCPrinter.PrinterException(2306);
        }
        LogFileUtils.d("PrintCache", "总开始成功");
        return;
    }

    /**
     * 发送打印页码
     *
     * @param finished    完成数量
     * @param searchCount 打印数量
     * @throws JCPrinter.PrinterException 打印异常
     */
    public void sendPrintPageNumber(int finished, int searchCount) {
        if (printState.get() == 1) {
            return;
        }
        // 发送打印页码
        int ret = DataSend.printPageNumberInstructionSend(finished, searchCount, outputStream, inputStream, callback);
        if (ret != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(ret);
        }
        // Moving to state 1 lets waitProgress(true) keep polling and turns this method and
        // sendPrintStart into no-ops for later calls.
        printState.set(1);
        return;
    }

    /**
     * 发送打印边距
     *
     * @param top 打印边距
     * @throws JCPrinter.PrinterException 打印异常
     */
    public void sendMarginTop(int top) {
        // 发送打印边距
        int ret = DataSend.printMarginTopInstructionSend(top, outputStream, inputStream, callback);
        if (ret != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(ret);
        }
        return;
    }

    /**
     * 发送打印纸张尺寸
     *
     * @param data PrintData
     * @throws JCPrinter.PrinterException 打印异常
     */
    @Override
    public void sendPageSize(PrintData data) {
        // 发送页面尺寸
        int ret = DataSend.sendPageSize(remainHeight, data.width, outputStream, inputStream, callback);
        if (ret != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(ret);
        }
        return;
    }

    /**
     * 发送打印次数
     *
     * @param count 打印次数
     * @throws JCPrinter.PrinterException 打印异常
     */
    public void sendPrintTimes(int count) {
        // 发送打印次数
        int ret = DataSend.printTimesInstructionSend(count, outputStream, inputStream, callback);
        if (ret != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(ret);
        }
        return;
    }


    /**
     * 发送页面数据
     *
     * @param data 页面数据
     * @throws JCPrinter.PrinterException 打印异常
     */
    @Override
    public void sendPageData(PrintData data) {
        int count = 1;
        // 当前剩余打印高度
        int currentRightStripBytesCount = remainHeight;
        int stripSize = BasePrinterTask.stripSize;
        // 发送条幅
        for (PrintData.Line line : data.lines) {
            // 原始条
            for (PrintData.Packet pack : line.packets) {
                // 条
                sendPacket(pack);
            }
            //发送条幅页码
            if (currentRightStripBytesCount >= stripSize) {
                boolean result = DataCheck.printCheckData200(outputStream, inputStream, count++, printState.get() == 0);
                currentRightStripBytesCount -= stripSize;
                if (!result) {
                    // 条幅发送失败
                    printState.set(4);
                    // A failed check-in aborts the page; printPage's catch block clears the queue
                    // and handles the exception.
                    throw new JCPrinter.PrinterException(1539);
                }
            }
        }
        return;
    }

    /**
     * 发送页终止
     *
     * @throws JCPrinter.PrinterException 打印异常
     */
    @Override
    public void sendEndPage() {
        // 获取页终止指令回复
        int ret = DataCheck.checkEndPage(20, outputStream, inputStream, callback);
        PrintLog.info(BasePrinterTask.class.getCanonicalName(), "sendEndPage", "receive response");
        if (ret != 0) {
            throw new JCPrinter.PrinterException(5638);
        }
        return;
    }

    /**
     * 等待打印完成
     *
     * @param isContinue 是否继续等待
     */
    @Override
    public void waitProgress(boolean isContinue) {
        // Records one progress reply. finished minus finishedPrintCount is credited to
        // pagePrintTask, and progress plus carbon used are reported. Unless every page is done,
        // the method queues another call to itself, so printPage's loop keeps polling. With
        // isContinue false, as from pause and cancel, only one reply is read and nothing is
        // re-queued. A reply without a page number (finished -1) changes nothing and ends the
        // polling chain.
        PrintLog.debug(P1PrintTask.class.getSimpleName(), "waitProgress", "begin" + "isContinue:" + isContinue);

        if (null == pagePrintTask) {
            PrintLog.debug(P1PrintTask.class.getSimpleName(), "waitProgress", "null == pagePrintTask");
            return;
        }

        // 非打印状态下不再继续等待
        if (printState.get() != 1 && isContinue) {
            // When continuing, polling needs state 1; after a pause (2), cancel (3) or error (4)
            // the chain stops here.
            return;
        }

        PrintTask2.PrintProgress progress = waitProgressResponse(isContinue);
        int finished = progress == null ? -1 : progress.finished;
        if (-1 != finished) {

            // Adds only the increase over finishedPrintCount, so a reply that repeats an earlier
            // count adds nothing.
            pagePrintTask.addFinishedCount(finished - finishedPrintCount);

            HashMap<String, Object> properties = new HashMap<>(1);
            properties.put("carbonUsed", pixelToMm((double) remainHeight));
            notifyPageProgress(pagePrintTask.getFinishedCount(), pagePrintTask.getTotalCount(), properties);

            notifyCarbonUsed(pixelToMm((double) remainHeight));
            finishedCount += 1;

            // 是否全部打印
            if (pagePrintTask.isAllPrinted()) {
                // 记录全部打印标志
                markAllPrinted();
            } else {
                // 页还没全部打印
                if (!isContinue) {
                    return;
                }

                // An abnormal pattern that arrives with a page number is raised only after the
                // progress has been reported. Status 3, for example, becomes error code 3 << 8 =
                // 768.
                if (progress.receiptStatus != 0) {
                    // 业务异常
                    ProtocolConstants.abnormalError = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(progress.receiptStatus << 8);
                }

                // Re-queues itself so the drain loop in printPage keeps going; without this the
                // loop would stop after the first reply.
                queue.add(new PrintTask2.QueuedAction("wait_progress") {
                    @Override
                    public void run() {
                        waitProgress(true);
                    }
                });
            }
        }
    }

    /**
     * 等待打印进度回复
     * @param isContinue 是否继续
     * @return PrintProgress
     */
    @Override
    public PrintTask2.PrintProgress waitProgressResponse(boolean isContinue) {
        try {
            waitPrintQuantityResponse(0, 0, isContinue);
            //接收返回的字节
            byte[] data = new byte[inputStream.available()];
            DataSend.readData(inputStream, data);
            PrintTask2.PrintProgress progress = parsePrintQuantity(data);
            PrintLog.debug(P1PrintTask.class.getSimpleName(), "waitPrintQuantityResponse", "progress is null " + (progress.finished == -1));

            // Each of the abnormal patterns 1 to 8 is tested, and a later match overwrites an
            // earlier one, so the highest matching index becomes receiptStatus.
            for (int i = 1; i <= 8; i++) {
                byte[] expectedBytes = DataGenerator.generateAbnormalResponse(i);
                // 判断是否包含指令
                if (DataCheck.isContainData(data, expectedBytes)) {
                    progress.receiptStatus = i;
                }
            }

            // When a page number was found, the caller decides what to do with receiptStatus.
            if (progress.finished != -1) {
                LogFileUtils.d("P1PrintTask", "P1S打印进度: " + progress.toString());
                return progress;
            } else {
                // 没有找到页码判断是否有异常指令
                for (int i = 1; i <= 8; i++) {
                    byte[] expectedBytes = DataGenerator.generateAbnormalResponse(i);
                    // 判断是否包含指令
                    if (DataCheck.isContainData(data, expectedBytes)) {
                        ProtocolConstants.abnormalError = true;
                        printState.set(4);
                        throw new JCPrinter.PrinterException(i << 8);
                    }
                }
            }
        } catch (IOException e) {
            // 读取数据异常
            printState.set(4);
            // A failed stream read is turned into PrinterException 5632 and marks the task as
            // failed.
            throw new JCPrinter.PrinterException(5632);
        }
        // Reached when the reply held neither a page number nor an abnormal pattern.
        PrintLog.debug(P1PrintTask.class.getSimpleName(), "waitPrintQuantityResponse", "progress return null");
        return null;
    }

    /**
     * 等待打印页码
     *
     * @param times 已等待次数
     * @param len   收到的数据长度
     * @throws IOException 读取缓冲区数据异常
     */
    public void waitPrintQuantityResponse(int times, int len, boolean isContinue) throws IOException {
        PrintLog.debug(P1PrintTask.class.getSimpleName(), "waitPrintQuantityResponse", "begin");
        // Polls available() every 40 ms until bytes arrive. A caller passing a non-zero len skips
        // the wait, and passing times lets an earlier count carry over.
        while (len == 0) {
            len = inputStream.available();
            times++;
            // The limit is 500 polls, about 20 s. The timeout is an error only in state 1; in
            // other states the method returns quietly and the caller reads an empty buffer.
            if (times > 500) {
                PrintLog.debug(P1PrintTask.class.getSimpleName(), "waitPrintQuantityResponse", "timeout");
                if (printState.get() == 1) {
                    printState.set(4);
                    throw new JCPrinter.PrinterException(5644);
                } else {
                    return;
                }
            }

            try {
                // 阻塞时间
                Thread.sleep(40);
            } catch (InterruptedException ie) {
                printState.set(4);
                PrintLog.debug(P1PrintTask.class.getSimpleName(), "waitPrintQuantityResponse", "InterruptedException");
                // Restores the interrupt flag after marking state 4, so code higher up the stack
                // can still see the interrupt.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * 构建单页打印数据
     *
     * @param bitmapBytes   bitmp的bytes
     * @param pageHeight    页高
     * @param bmpHeight     bitmp的高度
     * @param sRightRotate  右转
     * @param previewMirror 预览镜像
     * @return PrintData
     */
    @Override
    public PrintData buildPrintData(byte[] bitmapBytes, int pageHeight, int bmpHeight, boolean sRightRotate, boolean previewMirror) {
        // Delegates to PrintDataBuilder with this printer's fixed print width; printPage passes
        // rotate and mirror as true.
        return PrintDataBuilder.build(bitmapBytes, pageHeight, bmpHeight, 200, getPrintWidth(), sRightRotate, previewMirror);
    }

    /**
     * 打印页面数据
     *
     * @throws JCPrinter.PrinterException 打印异常
     */
    @Override
    public void printPage() {
        //打印操作开始前重置ignoredErrors为空数组
        byte[] bArr = new byte[0];
        // Clears ignored errors and disables the stop-status recorder for the whole page. It is
        // re-enabled by endPrintJob, pause and cancelJob.
        DataProcess.setIgnoredErrors(bArr);
        //停止状态记录器重置
        PrinterStatusFlag printerStatusFlag = PrinterStatusFlag.getInstance();
        printerStatusFlag.setEnabled(false);

        // 获取当前打印页面的初始和结束高度
        this.topHeight = PrintDataBuilder.getTopBlankHeight(printData.bitmapData, printData.width);
        this.bottomHeight = PrintDataBuilder.getBottomBlankHeight(printData.bitmapData, printData.width);
        // For example, a 400-row page with 50 blank rows on top and 30 at the bottom leaves 320
        // rows to print.
        this.remainHeight = printData.height - this.topHeight - this.bottomHeight;
        PrintData temp;
        if (printData.height == this.bottomHeight) {
            List<List<byte[]>> commands = new ArrayList<>();
            this.remainHeight = 60;
            List<byte[]> mIntervals = new ArrayList<>();
            byte[] mInterval = PrintDataBuilder.buildBlankLine(this.remainHeight, (byte) 0, (byte) 0);
            mIntervals.add(mInterval);
            commands.add(mIntervals);
            temp = PrintDataBuilder.build(commands);
            temp.height = this.remainHeight;
            temp.width = this.remainHeight / 2;
            this.topHeight = temp.width;
        } else {
            PrintLog.debug(P1PrintTask.class.getSimpleName(), "printPage", "重新组装打印数据开始");
            // Content pages are rebuilt from the original bitmap bytes, passing printData.width as
            // the page height and printData.height as the bitmap height.
            temp = buildPrintData(printData.bitmapData, printData.width, printData.height, true, true);
            PrintLog.debug(P1PrintTask.class.getSimpleName(), "printPage", "重新组装打印数据结束");
        }
        try {
            wait(10);
        } catch (Exception e) {
        }

        // Rejects trimmed heights larger than the page and pages left with nothing to print.
        if (this.topHeight > printData.height || this.bottomHeight > printData.height || this.remainHeight <= 0) {
            throw new JCPrinter.PrinterException(6145);
        }
        if (totalQuantity <= 0) {
            throw new JCPrinter.PrinterException(24737);
        }

        try {
            // A pause that arrives before anything is queued makes the page a no-op; nothing is
            // sent to the printer.
            if (printState.get() == 2) {
                PrintLog.debug(P1PrintTask.class.getSimpleName(), "printPage", "开始任务之前点击了暂停");
                return;
            }
            // 向打印缓冲队列中传入打印开始的打印任务
            queue.add(new PrintTask2.QueuedAction("print_start") {
                @Override
                public void run() {
                    PrintLog.debug(P1PrintTask.class.getSimpleName(), "printPage", "print_start Queue :" + printState);
                    //发送打印开始
                    sendPrintStart();
                    //发送开始页码
                    sendPrintPageNumber(finishedCount, totalQuantity);
                }
            });
            // Copied to a final local because temp is assigned in two branches and can't be
            // captured by the anonymous class below.
            PrintData finalTemp = temp;
            // 向打印缓冲队列中传入打印当前页数的打印任务
            queue.add(new PrintTask2.QueuedAction("print_page") {
                @Override
                public void run() {
                    PrintLog.debug(P1PrintTask.class.getSimpleName(), "printPage", "sendPageStart Queue :" + printState);
                    refreshPrintState();
                    //发送上边距
                    sendMarginTop(topHeight);
                    //发送单页总高度
                    sendPageSize(finalTemp);
                    //发送打印次数
                    sendPrintTimes(pagePrintTask.printTimes);
                    //发送打印数据
                    sendPageData(finalTemp);
                    //发送页结束
                    sendEndPage();
                }
            });
            // 向打印缓冲队列中传入等待打印完成的打印任务
            queue.add(new PrintTask2.QueuedAction("wait_progress") {
                @Override
                public void run() {
                    PrintLog.debug(P1PrintTask.class.getSimpleName(), "printPage", "wait_progress Queue :" + printState);
                    waitProgress(true);
                }
            });
            //开始打印
            while (!queue.isEmpty()) {
                PrintLog.debug(P1PrintTask.class.getSimpleName(), "printPage", "printState :" + printState);
                Runnable action = (Runnable) queue.poll();
                action.run();
            }
        } catch (JCPrinter.PrinterException e) {
            // 标记为异常状态
            printState.set(4);
            queue.clear();
            //业务异常统一处理
            handlePrinterException(e);
        }
    }

    @Override
    public boolean endPrintJob() {
        try {
            // A non-zero result is reported as onError(5632, 3) when a callback is set. The
            // finally block re-enables the status recorder even if the check throws.
            int result = DataCheck.checkEndJob(15, outputStream, inputStream, callback);
            //清空队列
            queue.clear();
            if (result == 0) {
                return true;
            }
            if (callback != null) {
                callback.onError(5632, 3);
            }
        } finally {
            //关闭错误拦截器
            PrinterStatusFlag printerStatusFlag = PrinterStatusFlag.getInstance();
            printerStatusFlag.setEnabled(true);
        }
        return false;
    }

    /**
     * 暂停打印任务
     *
     * @param inputStream  输入流
     * @param outputStream 输出流
     */
    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLog.debug("P1PrintTask", "pause", "finishedPrintCount:" + finishedPrintCount);
        // With an empty queue, the pause is carried out here and now. Otherwise it is queued to
        // run after the action that printPage is currently executing.
        if (queue.isEmpty()) {
            PrintLog.debug(P1PrintTask.class.getSimpleName(), "pause", "isEmpty true");
            // 任务已经结束
            if (printState.get() == 4) {
                // State 4: the job already failed, so it is ended and the page finished without
                // sending a cancel, and the task is left paused.
                endPrintJob();
                PrinterStatusFlag.getInstance().setEnabled(true);
                // 暂停当前页
                finishPrintPage();
                //清空队列
                queue.clear();
                printState.set(2);
                if (callback != null) {
                    PrintLog.debug(P1PrintTask.class.getSimpleName(), "pause", "success");
                    PrinterStatusFlag.getInstance().setEnabled(true);
                    callback.onPause(true);
                }
            } else {
                // 正在打印
                synchronized (pauseLock) {
                    printState.set(2);
                    // 发送取消打印指令
                    try {
                        DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                    } catch (Exception e) {
                        if (e instanceof JCPrinter.PrinterException) {
                            // Only error 1280 from the cancel command aborts the pause, after the
                            // exception has been handled and without calling onPause; other
                            // exceptions are ignored and the pause proceeds.
                            if (((JCPrinter.PrinterException) e).errorCode == 1280) {// 1280
                                handlePrinterException((JCPrinter.PrinterException) e);
                                return;
                            }
                        }
                    }
                    // 等待打印进度回复
                    if (printState.get() != 4) {
                        try {
                            // Reads one final progress reply so the finished count reflects what
                            // printed before the cancel; errors here are only logged.
                            waitProgress(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    endPrintJob();
                    PrinterStatusFlag.getInstance().setEnabled(true);
                    // 暂停当前页
                    finishPrintPage();
                    //清空队列
                    queue.clear();
                    if (callback != null) {
                        PrintLog.debug(P1PrintTask.class.getSimpleName(), "pause", "success");
                        callback.onPause(true);
                    }
                }
            }
        } else {
            // 还有任务
            PrintLog.debug(P1PrintTask.class.getSimpleName(), "pause", "isEmpty false");
            queue.add(new PrintTask2.QueuedAction("print_pause") {
                @Override
                public void run() {
                    // When the printer refuses the cancel command, the pause is reported as failed
                    // and the job keeps its state.
                    if (cancelPrint()) {
                        try {
                            // 等待打印进度回复
                            if (printState.get() != 4) {
                                waitProgress(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        synchronized (pauseLock) {
                            // 将任务置为暂停，防止提交新的任务
                            printState.set(2);
                            endPrintJob();
                            PrinterStatusFlag.getInstance().setEnabled(true);
                            finishPrintPage();
                            //清空队列
                            queue.clear();
                            // 回调函数
                            if (callback != null) {
                                PrintLog.debug(P1PrintTask.class.getSimpleName(), "pause", "success");
                                callback.onPause(true);
                            }
                        }
                    } else {
                        callback.onPause(false);
                        PrintLog.debug(P1PrintTask.class.getSimpleName(), "pause", "fail");
                    }
                }
            });
        }
        PrintLog.debug("P1PrintTask", "pause", "finishedPrintCount:" + finishedPrintCount);
    }

    /**
     * 暂停后恢复任务
     *
     * @param inputStream  输入流
     * @param outputStream 输出流
     */
    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        // Only logs after the base-class resume, which does the work.
        super.resume(inputStream, outputStream);
        PrintLog.debug("P1PrintTask", "pause", "finishedPrintCount:" + finishedPrintCount);
    }

    /**
     * 取消任务
     *
     * @param outputStream  输出流（用来写数据）
     * @param inputStream   输入流（用来接收数据）
     * @param printCallback 回调
     * @return 是否成功
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        // Returns whether the job ended. Paused and failed jobs are closed directly. Otherwise a
        // cancel_job action is run here or, if other actions are pending, left for printPage's
        // loop with a wait of up to 5 s. A timeout returns false.
        PrintLog.debug(PrintTask2.class.getSimpleName(), "cancelJob", "begin---printState:" + printState);
        try {
            synchronized (pauseLock) {
                // 任务是否处于暂停状态
                if (printState.get() == 2) {
                    printState.set(0);
                    return true;
                }
            }

            if (printState.get() == 4) {
                boolean isCanceledSuccess = endJob(outputStream, inputStream, printCallback);
                printState.set(0);
                PrinterStatusFlag.getInstance().setEnabled(true);
                return isCanceledSuccess;
            }

            // State 3 stops wait_progress from re-queueing, and sCancelJob asks the data-sending
            // code to stop.
            printState.set(3);
            //停止
            DataSend.sCancelJob = true;
            // 向打印缓冲队列中传入取消的打印任务
            AtomicBoolean result = new AtomicBoolean();
            // 传递最大时间限制
            CountDownLatch latch = new CountDownLatch(1);
            queue.add(new PrintTask2.QueuedAction("cancel_job") {
                @Override
                public void run() {
                    if (cancelPrint()) {
                        // State 1 makes a timeout in waitPrintQuantityResponse throw, but the
                        // empty catch below swallows it so that endJob still runs.
                        printState.set(1);
                        // 等待打印进度回复
                        if (pagePrintTask != null && !pagePrintTask.isAllPrinted()) {
                            try {
                                waitProgress(false);
                            } catch (JCPrinter.PrinterException e) {
                            }
                        }
                        endJob(outputStream, inputStream, printCallback);
                        PrinterStatusFlag.getInstance().setEnabled(true);
                        // 置空任务
                        resetPrintState();
                        pagePrintTask = null;
                        //清空队列
                        queue.clear();
                        printState.set(0);
                        result.set(true);
                    } else {
                        result.set(false);
                    }
                    latch.countDown();
                }
            });
            // If the cancel action is the only entry, nothing else will drain the queue, so it
            // runs on this thread.
            if (queue.size() == 1) {
                Runnable action = (Runnable) queue.poll();
                action.run();
            } else {
                try {
                    // 等待最大5s
                    latch.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ie) {
                    // On interrupt, result still holds false unless the action has already
                    // finished.
                    Thread.currentThread().interrupt();
                }
            }
            PrintLog.debug(PrintTask2.class.getSimpleName(), "cancelJob", "end");
            return result.get();
        } finally {
            // Re-enables the status recorder on every exit path, including the early returns
            // above.
            PrinterStatusFlag ps = PrinterStatusFlag.getInstance();
            ps.setEnabled(true);
        }
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // When a callback is set, endPrintJob reports its own failure through onError. Only a
        // thrown PrinterException makes this method return false.
        try {
            // 结束打印任务
            endPrintJob();
            PrinterStatusFlag.getInstance().setEnabled(true);

            return true;
        } catch (JCPrinter.PrinterException e) {
            handlePrinterException(e);
        }
        return false;
    }

    @Override
    public boolean cancelPrint() {
        // True only when the cancel command gets a zero reply; any exception while sending counts
        // as failure.
        try {
            //发送取消打印指令
            int ret = DataSend.cancelPrintInstructionSend(outputStream, inputStream);
            if (ret == 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // 发送异常
            e.printStackTrace();
            return false;
        }
    }
}
