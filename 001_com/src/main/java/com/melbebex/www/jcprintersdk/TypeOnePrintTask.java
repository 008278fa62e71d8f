/*
 * Drives print jobs through one shared instance for a 672-pixel head at 11.81 dots per mm.
 * startJob resets the page counter, and checkMargin rewrites caller margins from millimetres to
 * pixels. printPage trims blank rows, sends the job and page commands in a fixed order, then
 * blocks in waitProgressResponse until the printer reports pages. The inherited jobState, the lock
 * monitor, stopRequested and responsePending are shared between the printing thread and pause or
 * cancelJob; the short lock.wait calls release the monitor so those methods can act mid-page. Each
 * page reply advances pageProgress, reports progress and records material used in millimetres.
 */
package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.BasePrinterTask;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.PrintData;
import com.melbebex.www.jcprintersdk.printer.PrintTask2;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TypeOnePrintTask extends BasePrintTask {
    private static final String TAG = "P1NewPrintTask";
    /**
     * Rows of the current page left after dropping blank rows at top and bottom. printPage sets it
     * (60 for an all-blank page), and sendPageSize, sendPageData and the carbonUsed figure all
     * read it.
     */
    public int pageSize;
    public int marginTop;
    public int marginBottom;
    /**
     * Reset to 0 by startJob, sent as the current page in the page-number command, and raised once
     * for each page the printer reports.
     */
    public int printedPages = 0;
    /**
     * Must be positive before printPage runs; otherwise printPage throws 24737 without sending
     * anything.
     */
    public int totalPrints;

    /**
     * 暂停标志
     */
    public boolean stopRequested = false;

    /**
     * 是否正在等待页码回复
     */
    public boolean responsePending;


    /**
     * Double-checked lazy creation: every caller gets the same object, so the per-job fields below
     * are shared from one job to the next.
     */
    public static TypeOnePrintTask getInstance() {
        if (instance == null) {
            synchronized (TypeOnePrintTask.class) {
                if (instance == null) {
                    instance = new TypeOnePrintTask();
                }
            }
        }
        return instance;
    }

    public static TypeOnePrintTask instance;


    @Override
    public void setTotalQuantityOfPrints(int totalPages) {
        this.totalPrints = totalPages;
    }


    /**
     * 开始打印任务，重置已打印页数
     */
    @Override
    public void startJob(@NonNull PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        super.startJob(callback, inputStream, outputStream);
        // Cleared after the base setup so the page number sent with the next job start counts from
        // zero.
        printedPages = 0;
    }

    /**
     * 验证前端的每页发来的边距是否合乎常理。最小为1.5mm统一转化为像素
     *
     * @param direction
     * @param marginJsonObject
     * @param canvasWidthMillimetre 宽
     * @param canvasHeightMillimetre 高
     */
    @Override
    public void checkMargin(int direction, JSONObject marginJsonObject, double canvasWidthMillimetre, double canvasHeightMillimetre) {
        // The margin array is rewritten in place from millimetres to pixels, so a later read of
        // the same object sees pixels. A missing key gets four default margins instead.
        if (marginJsonObject.has("margin")) {
            JSONArray marginArray = marginJsonObject.getJSONArray("margin");
            // 判断给的四个值是否合乎常理 <0
            if (marginArray.length() != 4) {
                // Exactly four values are required; any other count, or any negative value below,
                // fails with 5376.
                throw new JCPrinter.PrinterException(5376);
            } else {
                for (int i = 0; i < marginArray.length(); i++) {
                    double marginValue = marginArray.getDouble(i);
                    if (marginValue < 0) {
                        throw new JCPrinter.PrinterException(5376);
                    }
                }
                // 计算裁切的位置
                int cuttingPosition = BitmapFileUtils.getTrimming(direction, mm2Pix(canvasWidthMillimetre), mm2Pix(canvasHeightMillimetre),
                        BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
                // 最小边距
                double minMarginMillimetre = 1.5;
                // 非90/270时宽高互换
                if (direction != 90 && direction != 270) {
                    // For directions other than 90 and 270, width and height trade places before
                    // the sum check. Slots 0 and 2 are then checked against the swapped width, and
                    // slots 1 and 3 against the swapped height.
                    double temp = canvasWidthMillimetre;
                    canvasWidthMillimetre = canvasHeightMillimetre;
                    canvasHeightMillimetre = temp;
                }
                // A canvas no larger than its two opposing margins fails, for example a width of
                // 30 mm with margins of 15 and 15.
                if (canvasWidthMillimetre <= marginArray.getDouble(0) + marginArray.getDouble(2) || canvasHeightMillimetre <= marginArray.getDouble(1) + marginArray.getDouble(3)) {
                    // 边距之和不小于canvas宽度或高度
                    throw new JCPrinter.PrinterException(5376);
                } else if (cuttingPosition <= 0) {
                    // 不足最小边距时按最小边距处理
                    for (int i = 0; i < marginArray.length(); i++) {
                        // With no trimming, each margin is raised to at least 1.5 mm and then
                        // converted. 1 mm becomes mm2Pix(1.5) = 18 px, and 10 mm becomes 119 px.
                        double marginValue = marginArray.getDouble(i);
                        double temp = (marginValue < minMarginMillimetre) ? minMarginMillimetre : marginValue;
                        marginArray.put(i, mm2Pix(temp));
                    }
                } else {
                    // 统一转成像素，第二、四个边距至少为裁切位置加18像素
                    marginArray.put(0, mm2Pix(Math.max(marginArray.getDouble(0), minMarginMillimetre)))
                            .put(1, Math.max(
                                    mm2Pix(marginArray.getDouble(1)),
                                    cuttingPosition + 18)
                            )
                            .put(2, mm2Pix(Math.max(marginArray.getDouble(2), minMarginMillimetre)))
                            .put(3, Math.max(mm2Pix(marginArray.getDouble(3)), cuttingPosition + 18));
                }
            }
        } else {
            //添加无边距初始值（单位 像素）
            JSONArray jsonArray = new JSONArray();
            // mm2Pix(1.5) is 18, so the default is four 18-pixel margins.
            int minMargin = mm2Pix(1.5);
            jsonArray.put(minMargin).put(minMargin).put(minMargin).put(minMargin);
            marginJsonObject.put("margin", jsonArray);
        }
    }


    /**
     * 计算边距
     */
    @Override
    public int[] getMargins(int gap, int cuttingDirection, double pixelWidth, double pixelHeight) {
        // Only slots 1 and 3 carry the trimming, and a non-positive result is floored to 0.
        int cuttingPosition = BitmapFileUtils.getTrimming(cuttingDirection, (int) pixelWidth, (int) pixelHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        return new int[]{0, cuttingPosition > 0 ? cuttingPosition : 0, 0, cuttingPosition > 0 ? cuttingPosition : 0};
    }

    /**
     * 像素密度 dpmm
     */
    @Override
    public float getDotsPerMm() {
        return 11.81f;
    }

    /**
     * 打印头宽度（像素）
     */
    @Override
    public int getPrintWidth() {
        return 672;
    }

    @Override
    public int mm2Pix(double mm) {
        // Rounds up any fraction above a 1e-10 tolerance: 1.5 mm gives 17.715 and returns 18,
        // while 0 mm returns 0 unchanged.
        double pixel = mm * 11.81;
        if (pixel - Math.floor(pixel) >= 1.0E-10d) {
            return (int) pixel + 1;
        }
        return (int) pixel;
    }

    public double pix2Mm(double pixel) {
        // Converts back with the same 11.81 factor, rounding up to two decimals: 118 px gives
        // 9.9915 and returns 10.0.
        return new BigDecimal(pixel / 11.81).setScale(2, BigDecimal.ROUND_CEILING).doubleValue();
    }

    /**
     * 发送总开始
     */
    @Override
    public void sendJobStart() {
        //发送总开始
        if (jobState.get() != 1) {
            // A nonzero reply aborts the job start with 2306; in state 1 the command is skipped
            // entirely.
            if (DataSend.printStartInstructionSend(printerOutput, printerInput) == 0) {
                LogFileUtils.d("PrintCache", "总开始成功");
            } else {
                throw new JCPrinter.PrinterException(2306);
            }
        }
    }

    /**
     * 发送页码
     */
    public void sendPageCount(int currentPage, int totalPage) {
        if (jobState.get() != 1) {
            // 发送页码
            int pageNumberState = DataSend.printPageNumberInstructionSend(currentPage, totalPage, printerOutput, printerInput, printCallback);
            // On failure the state becomes 4 and the returned status is thrown as the error code.
            // On success, state 1 is what lets printPage send page data.
            if (pageNumberState != 0) {
                jobState.set(4);
                throw new JCPrinter.PrinterException(pageNumberState);
            } else {
                jobState.set(1);
            }
        }
    }

    @Override
    public void sendPageSize(PrintData printData) {
        //  页宽发送
        int pageWidthState = DataSend.sendPageSize(pageSize, printData.width, printerOutput, printerInput, printCallback);
        // Sends pageSize rows together with the packet data's width; failure sets state 4 and
        // throws the returned status.
        if (pageWidthState != 0) {
            jobState.set(4);
            throw new JCPrinter.PrinterException(pageWidthState);
        }
    }

    /**
     * 发送一页数据并监听打印页码
     */
    @Override
    public void printPage() {
        // 重置停止标志
        stopRequested = false;
        // Both flags are cleared for each page so that a stop or pending reply from the previous
        // page does not affect this one. In this class the status flag is re-enabled only by pause
        // and cancelJob.
        responsePending = false;
        DataProcess.setIgnoredErrors(new byte[]{});
        PrinterStatusFlag.getInstance().setEnabled(false);
        // 计算页面上下空白行数
        marginTop = com.melbebex.www.jcprintersdk.printer.PrintDataBuilder.countTopBlankRows(pageData.data, pageData.width);
        marginBottom = com.melbebex.www.jcprintersdk.printer.PrintDataBuilder.countBottomBlankRows(pageData.data, pageData.width);
        pageSize = pageData.height - marginTop -marginBottom;
        PrintData totalData;
        // Bottom blank rows equal to the height means every row is blank. In that case a fixed
        // 60-row blank packet with width 30 and a top margin of 30 is sent in place of the page.
        if(pageData.height == marginBottom){
            // 特殊处理全空白打印的页
            ArrayList<PrintData.PacketData> packet = new ArrayList<>();
            pageSize = 60;
            packet.add(com.melbebex.www.jcprintersdk.printer.PrintDataBuilder.createPacket(pageSize, (byte)0x00, (byte) 0x00));
            ArrayList<List<PrintData.PacketData>> lines = new ArrayList<>();
            lines.add(packet);
            totalData = com.melbebex.www.jcprintersdk.printer.PrintDataBuilder.fromLines(lines);
            totalData.height = 60;
            totalData.width = 30;
            marginTop = 30;
        }else{
            totalData = buildPrintData(pageData.data, pageData.width, pageData.height, true, true);
        }


        // Rejects impossible trimming with 6145; for a normal page, pageSize is positive only when
        // some row is not blank.
        if (marginTop > pageData.height || marginBottom > pageData.height || pageSize <= 0) {
            throw new JCPrinter.PrinterException(6145);
        }

        if (totalPrints > 0) {
            try {
                // The monitor is held for the whole page. pause and cancelJob can therefore act
                // only between pages or inside the 10 ms lock.wait calls, which release it.
                synchronized (lock) {
                    String method = "printPage";
                    PrintLog.info(TypeOnePrintTask.class.getSimpleName(), method, "sendPageStart Queue :" + jobState);
                    // Job start and the page-number command go out only in state 0. After that the
                    // state is 1, and only the per-page sequence runs.
                    if (jobState.get() == 0) {
                        //发送总开始
                        sendJobStart();
                        //发送页码
                        sendPageCount(printedPages, totalPrints);
                    }
                    // The commands keep this order: page start, top margin, page size, copies,
                    // data, page end.
                    if (jobState.get() == 1) {
                        // 发送页开始
                        sendPageStart();
                        // 发送边距值
                        sendMarginTop(marginTop);
                        // 发送页宽
                        sendPageSize(totalData);
                        // 发送份数
                        sendPrintTimes(pageProgress.copies);
                        // 发送页数据包
                        sendPageData(totalData);
                        // 发送页结束
                        sendEndPage();
                        try {
                            // responsePending is set before the lock is released for 10 ms. A
                            // pause arriving now therefore sends a cancel command instead of
                            // ending the job directly.
                            responsePending = true;
                            lock.wait(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        waitProgressResponse();
                    } else {
                        // In any state other than 1, nothing is sent for this page and the state
                        // is only logged.
                        PrintLog.warn(PrintWorker.class.getSimpleName(), method, "failed to send page data cause of wrong state:" + jobState.get());
                    }
                }
            } catch (JCPrinter.PrinterException exception) {
                // Any printer error from the sequence or the wait sets state 4 and is reported
                // through notifyError instead of propagating. A later pause in state 4 then only
                // sends the job end.
                jobState.set(4);
                notifyError(exception);
            }
        } else {
            throw new JCPrinter.PrinterException(24737);
        }
    }

    /**
     * 发送打印份数
     */
    public void sendPrintTimes(int printTimes) {
        // Failure sets state 4 and throws the returned status; sendMarginTop below applies the
        // same rule to the top blank-row count.
        int printTimesState = DataSend.printTimesInstructionSend(printTimes, printerOutput, printerInput, printCallback);
        if (printTimesState != 0) {
            jobState.set(4);
            throw new JCPrinter.PrinterException(printTimesState);
        }
    }

    public void sendMarginTop(int printTimes) {
        int printTimesState = DataSend.printMarginTopInstructionSend(printTimes, printerOutput, printerInput, printCallback);
        if (printTimesState != 0) {
            jobState.set(4);
            throw new JCPrinter.PrinterException(printTimesState);
        }
    }

    /**
     * 发送页数据
     */
    @Override
    public void sendPageData(PrintData printData) {
        // Counts down from pageSize and runs one check after a line whenever at least rowsPerCheck
        // rows remain, numbering the checks from 1. For example, with pageSize 450 and
        // rowsPerCheck 200, checks 1 and 2 follow the first two lines and no check follows after
        // that.
        int checkIndex = 1;
        int lastPageTotalBytes = pageSize;
        for (PrintData.PrintLine line : printData.lines) {
            for (PrintData.PacketData packet : line.packets) {
                addPacket(packet); // 增加数据包数量和添加数据
            }
            if (lastPageTotalBytes >= BasePrinterTask.rowsPerCheck) {
                // 每发送一定行数的数据包检测一次
                lastPageTotalBytes -= BasePrinterTask.rowsPerCheck;
                // The last argument is true only while the state is 0; a failed check sets state 4
                // and throws 1539.
                if (!DataCheck.printCheckData200(printerOutput, printerInput, checkIndex++, jobState.get() == 0 ? true : false)) {
                    jobState.set(4);
                    throw new JCPrinter.PrinterException(1539);
                }
            }
        }
    }

    @Override
    public void sendEndPage() {
        // 发送页结束
        int pageEndState = DataCheck.checkEndPage(20, printerOutput, printerInput, printCallback);
        String method = "sendEndPage";
        PrintLog.error(BasePrinterTask.class.getCanonicalName(), method, "receive response");
        if (pageEndState != 0) {
            throw new JCPrinter.PrinterException(5638);
        }
    }


    /**
     * 生成对应的每页的总数据 ,PrintData对象，此对象中存放着PrintLine；每个PrintLine 又包含 PacketData；
     * 此方法处理的总数据是完整一页的数据。 从首行到末行 ，0-N，中每行200个数据
     */
    @Override
    public PrintData buildPrintData(byte[] pageData, int width, int length, boolean addMarginTop, boolean addMarginBottom) {
        return com.melbebex.www.jcprintersdk.printer.PrintDataBuilder.build(pageData, width, length, 200, getPrintWidth(), addMarginTop, addMarginBottom);
    }

    /**
     * 等待页码
     */
    public final void waitProgressResponse() {
        PrintLog.info(TAG, "waitProgressResponse", "begin");
        // Polls until the progress is finished or the state leaves 1. An error is rethrown unless
        // stopRequested is set, in which case the loop re-checks its condition.
        while (pageProgress != null && !pageProgress.isFinished() && jobState.get() == 1) {
            try {
                waitProgress();
            } catch (JCPrinter.PrinterException e) {
                if (!stopRequested) {
                    throw e;
                }
            } catch (Exception e) {
                if (!stopRequested) {
                    throw e;
                }
            }
        }
        PrintLog.info(TAG, "waitProgressResponse", "end");
    }


    /**
     * 暂停打印任务
     */
    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {

        PrintLog.info(BasePrinterTask.class.getSimpleName(), "pause", "begin, state:" + jobState.get());
        // In state 4 only the job end is sent, with any error ignored, before the pause is
        // reported.
        if (jobState.get() == 4) {
            synchronized (lock) {
                try {
                    jobState.set(2);
                    DataCheck.checkEndJob(15, outputStream, inputStream, printCallback);
                } catch (Exception exception) {
                }
            }
            PrinterStatusFlag.getInstance().setEnabled(true);
            printCallback.onPause(true);
            return;
        }
        // 打印中：未等待页码时直接发总结束，等待页码时先发送取消指令
        synchronized (lock) {
            // While printing, stopRequested makes waitProgressResponse swallow the errors that the
            // stop causes.
            if (jobState.get() == 1) {
                stopRequested = true;
                if (!responsePending) {
                    // 直接发总结束
                    try {
                        PrintLog.info(TAG, "pause", "未等页码时点暂停直接发总结束");
                        jobState.set(2);
                        DataCheck.checkEndJob(15, outputStream, inputStream, printCallback);
                    } catch (Exception ignored) {
                    }
                } else {
                    try {
                        DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                    } catch (Exception exception) {
                        PrintLog.error(TAG, "pause", "取消异常cancel");
                        if (exception instanceof JCPrinter.PrinterException) {
                            // Error 1280 from the cancel is reported and ends pause early, without
                            // re-enabling the status flag or calling onPause. Other errors are
                            // ignored.
                            if (((JCPrinter.PrinterException) exception).errorCode == 1280) {
                                notifyError((JCPrinter.PrinterException) exception);
                                return;
                            }
                        }
                    }
                    try {
                        // Releases the lock for 10 ms so the printing thread can proceed before
                        // the job end is sent.
                        lock.wait(10);
                    } catch (Exception ignored) {
                    }
                    try {
                        jobState.set(2);
                        sendEndJob();
                        jobState.set(6);
                    } catch (Exception exception) {
                        PrintLog.error("P1NewPrintTask", "pause", "取消异常EndJob");
                        if (exception instanceof JCPrinter.PrinterException) {
                            if (((JCPrinter.PrinterException) exception).errorCode == 1280) {
                                notifyError((JCPrinter.PrinterException) exception);
                                return;
                            }
                        }
                    }
                }
            }
            // Every path that reaches here, including states other than 1, ends in state 6 and
            // reports the pause.
            jobState.set(6);
        }
        PrinterStatusFlag.getInstance().setEnabled(true);
        printCallback.onPause(true);
        PrintLog.info(BasePrinterTask.class.getSimpleName(), "pause", "end, state:" + jobState.get());
    }


    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        PrintLog.info(TAG, "cancelJob", " begin");
        stopRequested = true;
        synchronized (lock) {
            // After a pause (state 2 or 6), only the job end is sent.
            if (jobState.get() == 2 || jobState.get() == 6) {
                DataCheck.checkEndJob(15, outputStream, inputStream, callback);
                return true;
            }
        }
        synchronized (lock) {
            // A cancel command is sent only while a page reply is awaited. The job end follows in
            // every case and leaves state 3, and the method returns true whenever it returns
            // normally.
            if (jobState.get() == 1 && responsePending) {
                DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                try {
                    lock.wait(10);
                    jobState.set(3);
                } catch (Exception ignored) {
                }
            }
            sendEndJob();
            jobState.set(3);
        }
        PrinterStatusFlag.getInstance().setEnabled(true);
        PrintLog.info(TAG, "cancelJob", " end");
        return true;
    }

    @Override
    public boolean waitProgress() {
        int retryCount = 0;
        // Makes up to 300 reads, sleeping 100 ms after each one that brings no new page. That
        // allows about 30 seconds plus read time before failing with 5644.
        while (retryCount < 300) {
            byte[] pageNumberBuffer = DataSend.printWaitPageNumber(printerOutput, printerInput);
            if (pageNumberBuffer != null) {
                // A pause or cancel that set state 2 or 3 ends the wait without an error.
                if (jobState.get() == 2 || jobState.get() == 3) {
                    return false;
                }

                // 错误回复
                int errorIndex = indexOf(pageNumberBuffer, ProtocolConstants.errorReplyHeader);
                if (errorIndex != -1) {
                    // Only a match on all three leading bytes counts as an error reply; any other
                    // read counts as no progress.
                    if ((pageNumberBuffer[errorIndex] == 0x55 && pageNumberBuffer[errorIndex + 1] == 0x55 && pageNumberBuffer[errorIndex + 2] == (byte) 0xDB)) {
                        ProtocolConstants.errorOccurred = true;
                        jobState.set(4);
                        int errorPositionIndex = errorIndex + 4;
                        if (errorPositionIndex < pageNumberBuffer.length) {
                            // Three error bytes are remapped before the code is built as byte <<
                            // 8; for example, 0x0E becomes 0x0D, giving 3328. A reply too short to
                            // hold that byte fails with 5644 instead.
                            if (pageNumberBuffer[errorPositionIndex] == 0x0E) {
                                pageNumberBuffer[errorPositionIndex] = 0x0D;
                            } else if (pageNumberBuffer[errorPositionIndex] == 0x0F) {
                                pageNumberBuffer[errorPositionIndex] = 0x0C;
                            } else if (pageNumberBuffer[errorPositionIndex] == 0x0A) {
                                pageNumberBuffer[errorPositionIndex] = 0x14;
                            }
                            responsePending = false;
                            throw new JCPrinter.PrinterException((pageNumberBuffer[errorPositionIndex] << 8));
                        }
                        responsePending = false;
                        throw new JCPrinter.PrinterException(5644);
                    }
                } else {
                    // 页码回复
                    int replyIndex = indexOf(pageNumberBuffer, ProtocolConstants.pageReplyHeader);
                    if (replyIndex != -1) {
                        if (pageNumberBuffer[replyIndex] == 0x55 && pageNumberBuffer[replyIndex + 1] == 0x55 && pageNumberBuffer[replyIndex + 2] == (byte) 0xB3) {
                            if (pageNumberBuffer.length >= replyIndex + 6) {
                                //  页码：高八位 + 低八位
                                int page = (pageNumberBuffer[replyIndex + 4] << 8) + ByteUtil.byte2int(pageNumberBuffer[replyIndex + 5]);
                                if (page != lastPage) {
                                    PrintLog.error("P1NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                                    // A jump of several pages advances progress once per page,
                                    // each step reporting and recording pix2Mm(pageSize) as
                                    // carbonUsed. A reply repeating lastPage counts as no
                                    // progress.
                                    int delta = page - lastPage;
                                    lastPage = page;
                                    for (int i = 0; i < delta; i++) {
                                        printedPages++;
                                        pageProgress.increase();
                                        HashMap morePrintInfo = new HashMap<>(1);
                                        morePrintInfo.put("carbonUsed", pix2Mm(pageSize));
                                        // 页码
                                        notifyProgress(pageProgress.getPageIndex(), pageProgress.getCopyIndex(), morePrintInfo);
                                        // 记录耗材用量
                                        addCarbonUsed(pix2Mm(pageSize));
                                    }
                                    // After the last page responsePending is cleared, so a later
                                    // pause or cancel skips the cancel command.
                                    if (pageProgress.isFinished()) {
                                        // 最后一页的响应
                                        responsePending = false;
                                    }
                                    try {
                                        lock.wait(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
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
                retryCount++;
            } else {
                // A null read ends the wait at once with state 4 and error 5644.
                jobState.set(4);
                throw new JCPrinter.PrinterException(5644);
            }
        }
        // Running out of retries is treated like a printer error.
        ProtocolConstants.errorOccurred = true;
        jobState.set(4);
        throw new JCPrinter.PrinterException(5644);
    }


    @Override
    public HashSet<Integer> getIgnoredErrorCodes() {
        // Returns a new empty set on every call, so no error code is ignored.
        return new HashSet<Integer>();
    }
}
