/*
 * Prints label pages as a single shared print task at 11.81 dots per mm with a 672-dot print
 * width, on top of ProtocolV2PrintTask. applyMargins checks the job's margins and rewrites them
 * from mm to dots. printPage then trims blank rows off the page bitmap and encodes it. Under the
 * shared lock, it sends the start and page-number instructions once per job, then for each page
 * the page start, top margin, page size, copy count, data lines and end page. It then polls
 * replies through waitProgressResponse and waitProgress, counting printed pages and reporting
 * progress until the page quantity is finished. The inherited printState gates the steps:
 * sendPageNumber sets 1, which page data needs, failures set 4, and cancelJob sets 3, which stops
 * the polling.
 */
package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: P1新版本打印任务
 */
public class P1PrintTask extends ProtocolV2PrintTask {

    public static P1PrintTask instance;
    /**
     * Length in dots of the page after its blank rows are trimmed, set by printPage. It is sent as
     * the page size, drives how many data checks sendPrintData runs, and is converted to mm as
     * carbonUsed in every progress report.
     */
    public int remainingLength;
    /**
     * Count of blank rows trimmed from the start of the page, sent as the top margin; forced to 30
     * for an all-blank page.
     */
    public int marginTop;
    public int marginBottom;
    /**
     * Total copies for the job from setTotalQuantityOfPrints; printPage throws 24737 unless it is
     * above zero, and sendPageNumber sends it with printedCount.
     */
    public int totalPrints;

    /**
     * Double-checked creation: the outer null test skips the class lock once the instance exists,
     * and the inner test stops two racing threads from each creating one.
     */
    public static P1PrintTask getInstance() {
        if (instance == null) {
            synchronized (P1PrintTask.class) {
                if (instance == null) {
                    instance = new P1PrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public void setTotalQuantityOfPrints(int count) {
        this.totalPrints = count;
    }

    @Override
    public void startJob(@NonNull PrintCallback printCallback, InputStream inputStream, OutputStream outputStream) {
        super.startJob(printCallback, inputStream, outputStream);
        // Reset after the base class has taken the streams and callback, so page numbering for the
        // new job starts from 0.
        printedCount = 0;
    }

    @Override
    public void applyMargins(int rotateDegree, JSONObject job, double labelWidthMm, double labelHeightMm) throws JSONException {
        int paperType = BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES;

        if (job.has("margin")) {
            JSONArray margin = job.getJSONArray("margin");
            // The array must hold exactly four non-negative mm values, otherwise error 5376 is
            // thrown before any margin is rewritten.
            if (margin.length() != 4) {
                throw new JCPrinter.PrinterException(5376);
            }

            for (int j = 0; j < margin.length(); j++) {
                if (margin.getDouble(j) < 0) {
                    throw new JCPrinter.PrinterException(5376);
                }
            }

            // The trimming is computed from the label size before the rotation swap below; a
            // positive result raises the floor for margins 1 and 3.
            int minHeight = BitmapFileUtils.getTrimming(rotateDegree, mm2Pix(labelWidthMm), mm2Pix(labelHeightMm), paperType, getPrintWidth());

            // After a quarter turn, height and width trade places, so margins 0 and 2 are tested
            // against the printed height and margins 1 and 3 against the printed width.
            if (rotateDegree == 90 || rotateDegree == 270) {
                double temp = labelHeightMm;
                labelHeightMm = labelWidthMm;
                labelWidthMm = temp;
            }

            // Opposite margins must leave some label: on a 40 mm high label, margins 0 and 2 of 20
            // mm each fail because 40 <= 40.
            if (labelHeightMm <= (margin.getDouble(0) + margin.getDouble(2)) ||
                    labelWidthMm <= (margin.getDouble(1) + margin.getDouble(3))) {
                throw new JCPrinter.PrinterException(5376);
            }

            // Margins are rewritten in place from mm to dots with a 1.5 mm floor: 1.0 mm is raised
            // to 1.5 mm, and mm2Pix rounds 17.715 up to 18 dots.
            if (minHeight <= 0) {
                for (int i = 0; i < margin.length(); i++) {
                    double m = margin.getDouble(i);
                    if (m < 1.5) {
                        m = 1.5;
                    }
                    margin.put(i, mm2Pix(m));
                }
            } else {
                // Margins 1 and 3 get at least minHeight + 18 dots.
                int minPix = mm2Pix(1.5);
                // With minHeight 10, b is 28, so a 2 mm margin of 24 dots becomes 28 in slots 1
                // and 3, while slots 0 and 2 keep their 18-dot floor.
                int b = minHeight + 18;
                margin
                        .put(0, Math.max(mm2Pix(margin.getDouble(0)), minPix))
                        .put(1, Math.max(mm2Pix(margin.getDouble(1)), b))
                        .put(2, Math.max(mm2Pix(margin.getDouble(2)), minPix))
                        .put(3, Math.max(mm2Pix(margin.getDouble(3)), b));
            }
        } else {
            // Without a margin entry the job gets four margins of 18 dots, the 1.5 mm floor,
            // stored on the job object itself.
            JSONArray margin = new JSONArray();

            int minPix = mm2Pix(1.5);
            margin
                    .put(minPix)
                    .put(minPix)
                    .put(minPix)
                    .put(minPix);
            job.put("margin", margin);
        }
    }

    @Override
    public int[] getMargins(int protocolVersion, int rotateDegree, double labelWidthMm, double labelHeightMm) {
        // The label sizes are truncated to whole numbers before getTrimming. A zero or negative
        // trimming gives no blank, and the result is the blank height in slots 1 and 3 with 0 in
        // slots 0 and 2.
        int blankHeight = BitmapFileUtils.getTrimming(rotateDegree,
                (int) labelWidthMm, (int) labelHeightMm, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (blankHeight <= 0) {
            blankHeight = 0;
        }
        return new int[]{0, blankHeight, 0, blankHeight};
    }


    @Override
    public float getDotsPerMm() {
        return 11.81F;
    }

    @Override
    public int getPrintWidth() {
        return 672;
    }

    @Override
    public int mm2Pix(double mm) {
        // Rounds up to the next whole dot whenever the fractional part is at least 1e-10: 2 mm
        // gives 23.62, returned as 24, and 10 mm gives 118.1, returned as 119.
        double v = 11.81 * mm;
        if (v - (Math.floor(v)) >= 1e-10) {
            v = (int) v + 1;
        }
        return (int) v;
    }

    public double pixToMm(double pix) {
        // Rounding mode 2 is ROUND_CEILING, so the result is rounded up to two decimals: 60 dots
        // give 5.0804 mm, returned as 5.09.
        BigDecimal b = new BigDecimal(pix / 11.81);
        return b.setScale(2, 2).doubleValue();
    }

    @Override
    public void sendStartInstruction() {
        // Skipped while printState is 1, so within a job the start instruction goes out only
        // before page data has begun. A nonzero reply code becomes error 2306.
        if (printState.get() != 1) {
            int startResult = DataSend.printStartInstructionSend(outputStream, inputStream);
            if (startResult != 0) {
                throw new JCPrinter.PrinterException(2306);
            }
        }
    }


    /**
     * Sends the current printed count with the job total. Success is where printState becomes 1,
     * which printPage needs before sending page data. A failure stores 4 and throws the reply code
     * itself.
     */
    public void sendPageNumber(int page, int pageTotal) {
        if (printState.get() != 1) {
            int startPageResult = DataSend.printPageNumberInstructionSend(page, pageTotal, outputStream, inputStream, callback);
            if (startPageResult != 0) {
                printState.set(4);
                throw new JCPrinter.PrinterException(startPageResult);
            }
            printState.set(1);
        }
    }

    @Override
    public void sendPageSize(PageData printData) {
        // Sends the trimmed length rather than the full page width, paired with the encoded data's
        // height in dots.
        int printSizeResult = DataSend.sendPageSize(remainingLength, printData.heightDots, outputStream, inputStream, callback);
        if (printSizeResult != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(printSizeResult);
        }
    }

    @Override
    public void printPage() {
        // Resets the per-page flags and clears ignored error codes before each page;
        // PrintStateHolder is disabled here and re-enabled by cancelJob.
        cancelled = false;
        waitingForResponse = false;
        DataProcess.setIgnoredErrors(new byte[]{});
        PrintStateHolder.getInstance().setEnabled(false);
        PageData printData = null;
        byte[] pageBitmap = pageData.bytes;

        // 步骤1: 计算图像有效打印区域范围（去除顶部和底部的空白行）
        // 获取图像顶部连续空白行数量（用于确定有效打印起始行）
        marginTop = BitmapEncoder.countLeadingBlankRows(pageBitmap, pageData.heightDots);
        // 获取图像底部连续空白行数量（用于确定有效打印结束行）
        marginBottom = BitmapEncoder.countTrailingBlankRows(pageBitmap, pageData.heightDots);
        // 步骤2: 计算实际有效打印区域长度（总宽度 - 上下边距）
        remainingLength = pageData.widthDots - marginTop - marginBottom;

        // 步骤3: 特殊处理情况
        if (pageData.widthDots == marginBottom) {// 底部空白行数等于图像总宽度，即整页空白
            // A page whose rows are all blank still prints a fixed strip: remainingLength becomes
            // 60, one empty packet of that length is encoded with height 30, and the top margin
            // becomes 30.
            List<List<List<Byte>>> printDataList = new ArrayList<>();
            // 为空白页分配固定长度的有效区域
            remainingLength = 60;
            List<List<Byte>> pageNoData = new ArrayList<>();
            // 创建空数据包（指定区域填充0掩码）
            pageNoData.add(BitmapEncoder.buildEmptyPacket(remainingLength, (byte) 0, (byte) 0));
            printDataList.add(pageNoData);

            // 将空包数据转换为适合打印的格式
            printData = BitmapEncoder.toPrintData(printDataList);
            // 设置打印数据的尺寸信息（宽度、高度）
            printData.widthDots = remainingLength;
            printData.heightDots = 30;

            // 更新顶部边距
            marginTop = 30;
        } else {
            // 普通情况：创建实际打印数据
            // 参数说明：像素数据、图像高度、图像宽度、是否压缩、是否生成掩码
            printData = createPageData(pageBitmap, pageData.heightDots,
                    pageData.widthDots,
                    true, true);
        }

        // 步骤4: 打印前的有效性检查
        // 验证边距和有效区域的合法性：边距不能超过总宽度，有效区域长度必须大于0
        if (marginTop > pageData.widthDots || marginBottom > pageData.widthDots || remainingLength <= 0) {
            // Thrown before the lock and the try block, so this error and 24737 reach the caller
            // without handleException and without changing printState.
            throw new JCPrinter.PrinterException(6145);
        }

        if (totalPrints > 0) {
            try {
                // The whole send-and-poll sequence holds lock, which is released only inside the
                // lock.wait calls; those are the points where a concurrent cancelJob can enter.
                synchronized (lock) {
                    PrintLog.logDebug(P1PrintTask.class.getSimpleName(), "printPage", "sendPageStart Queue :" + printState);
                    // Start and page-number instructions go out only while printState is 0. A
                    // successful sendPageNumber sets 1, so the first page goes straight into the
                    // branch below.
                    if (printState.get() == 0) {
                        // 发送开始打印指令
                        sendStartInstruction();
                        //发送开始页码
                        sendPageNumber(printedCount, totalPrints);
                    }
                    // Sends the page as a fixed sequence of instructions, any of which can throw;
                    // the catch below then stores state 4 and passes the error to handleException.
                    if (printState.get() == 1) {
                        // 发送开始页指令
                        sendPageStart();
                        // 发送边距指令
                        sendMarginTop(marginTop);
                        // 发送页尺寸
                        sendPageSize(printData);
                        // 发送打印份数
                        sendPrintTimes(pageQuantity.remain);
                        // 发送打印数据
                        sendPrintData(printData);
                        // 发送结束页指令
                        sendEndPage();
                        try {
                            // Marks that progress replies are due, which cancelJob checks before
                            // sending a cancel instruction, then releases the lock for 10 ms.
                            waitingForResponse = true;
                            lock.wait(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // 等待进度
                        waitProgressResponse();
                    } else {
                        PrintLog.logError(B32NewPrintTask.class.getSimpleName(), "printPage", "failed to send page data cause of wrong state:" + printState.get());
                    }
                }
            } catch (JCPrinter.PrinterException e) {
                printState.set(4);
                handleException(e);
            }
        } else {
            throw new JCPrinter.PrinterException(24737);
        }
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        PrintLog.logDebug("P1NewPrintTask", "cancelJob", " begin");
        // Set before taking the lock so that waitProgressResponse stops rethrowing errors from
        // waitProgress.
        cancelled = true;
        synchronized (lock) {
            // 任务处于状态2或6时直接结束任务
            if (printState.get() == 2 || printState.get() == 6) {
                // In states 2 or 6 the job is ended through checkEndJob and the method returns at
                // once, skipping sendEndJob and leaving PrintStateHolder unchanged.
                DataCheck.checkEndJob(15, outputStream, inputStream, printCallback);
                return true;
            }
        }
        synchronized (lock) {
            // 页内
            if (printState.get() == 1 && waitingForResponse) {
                // A cancel instruction goes out only while a page is in progress and replies are
                // awaited. State 3 then makes waitProgress return false and waitProgressResponse
                // leave its loop.
                DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                try {
                    // 短暂等待响应
                    lock.wait(10L);
                    printState.set(3);
                } catch (Exception e) {
                }
            }
            // Reached in every state other than 2 and 6, so the end-job instruction is sent and
            // state 3 is stored whether or not a cancel went out; true is returned either way.
            sendEndJob();
            printState.set(3);
        }
        PrintStateHolder.getInstance().setEnabled(true);
        PrintLog.logDebug("P1NewPrintTask", "cancelJob", " end");
        return true;
    }

    // 等待进度，如果取消打印了==false
    @Override
    public boolean waitProgress() {

        // Polls up to 300 times with 100 ms sleeps, about 30 seconds. The sleep keeps holding
        // lock, and the lock.wait below needs the caller to hold it, as printPage does.
        int interval = 100;
        int retry = 300;
        int count = 0;
        while (count < retry) {
            // A null reply fails at once with error 5644 instead of being retried.
            byte[] buf = DataSend.printWaitPageNumber(outputStream, inputStream);
            if (buf == null) {
                printState.set(4);
                throw new JCPrinter.PrinterException(5644);
            } else {
                // A state of 2 or 3 ends the polling with false, but it is only checked after a
                // reply has arrived.
                if (printState.get() == 2 || printState.get() == 3) {
                    return false;
                }
                int index = ProtocolV2PrintTask.indexOfBytes(buf, PrintCommands.cmdTypeThirtySeven);
                if (index != -1) { //检测到cancelPage
                    // A cancel-page reply carries an error byte four bytes after the match. Three
                    // values are remapped, and the byte becomes the high byte of the code: 0x0E
                    // turns into 0x0D, giving 0x0D00 (3328).
                    if (buf[index] == 'U' && buf[index + 1] == 'U' && buf[index + 2] == (byte) 0xdb) {
                        // The heartbeat flag is switched back on and state 4 is stored before
                        // either error is thrown.
                        PrintCommands.heartbeatEnabled = true;
                        printState.set(4);
                        int pos = index + 4;
                        if (pos < buf.length) { //找到错误号
                            // 部分错误码转换
                            if (buf[pos] == 0x0E) {
                                buf[pos] = (byte) 0x0D;
                            } else if (buf[pos] == 0x0F) {
                                buf[pos] = 0x0C;
                            } else if (buf[pos] == 0x0A) {
                                buf[pos] = (byte) 0x14;
                            }
                            waitingForResponse = false;
                            throw new JCPrinter.PrinterException(buf[pos] << 8);
                        } else {
                            waitingForResponse = false;
                            throw new JCPrinter.PrinterException(5644);
                        }
                    }
                } else {
                    int index1 = ProtocolV2PrintTask.indexOfBytes(buf, PrintCommands.cmdTypeSeventySeven);
                    if (index1 != -1) {  //检测到正常打印页码
                        if (buf[index1] == 'U' && buf[index1 + 1] == 'U' && buf[index1 + 2] == (byte) 0xb3) {
                            int page;
                            // The page number is read big-endian from the two bytes after a
                            // four-byte offset, with the low byte unsigned; a shorter reply is
                            // ignored and polling continues.
                            if (buf.length >= index1 + 6) {
                                page = ((int) buf[index1 + 4]) << 8;
                                page += ByteUtil.byte2int(buf[index1 + 5]);
                                if (page != lastPage) {
                                    PrintLog.logInfo("P1NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                                    // Each page step is credited separately: moving from lastPage
                                    // 2 to page 5 raises printedCount by three and sends three
                                    // progress notifications with the same carbonUsed. A lower
                                    // page only resets lastPage.
                                    int other = page - lastPage;
                                    lastPage = page;
                                    for (int i = 0; i < other; i++) {
                                        printedCount++;
                                        pageQuantity.decrement();
                                        HashMap<String, Object> extraMap = new HashMap<>(1);
                                        extraMap.put("carbonUsed", pixToMm(remainingLength));
                                        notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone(), extraMap);
                                    }
                                    // Once all copies are counted, cancelJob no longer sends a
                                    // cancel instruction for this page.
                                    if (pageQuantity.isFinished()) {
                                        waitingForResponse = false;
                                    }
                                    try {
                                        // A changed page number returns true after a 10 ms lock
                                        // release; an unchanged one falls through to the sleep and
                                        // another poll.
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
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            count++;
        }
        // The retries are used up: the heartbeat resumes and the job fails.
        PrintCommands.heartbeatEnabled = true;
        printState.set(4);
        throw new JCPrinter.PrinterException(5644);
    }

    // 已打印页数
    public int printedCount = 0;

    /**
     * True from the end of a page's data until its copies are counted or an error reply arrives;
     * cancelJob sends a cancel instruction only while this is true and printState is 1.
     */
    public boolean waitingForResponse;

    @Override
    public HashSet<Integer> getIgnoredErrors() {
        // A new empty set on each call, so no error codes are ignored for this printer.
        return new HashSet<>();
    }


    /**
     * Sends how many copies of the page are still left. A nonzero reply stores state 4 and is
     * thrown as the error code.
     */
    public void sendPrintTimes(int remain) {
        int printTimesResult = DataSend.printTimesInstructionSend(remain, outputStream, inputStream, callback);
        if (printTimesResult != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(printTimesResult);
        }
    }

    /**
     * Same reply handling as sendPrintTimes, here for the count of blank leading rows.
     */
    public void sendMarginTop(int margin) {
        int result = DataSend.printMarginTopInstructionSend(margin, outputStream, inputStream, callback);
        if (result != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(result);
        }
    }


    @Override
    public void sendPrintData(PageData printData) {
        // After each page set's lines are written, a data check runs while at least pageLimit dots
        // remain unchecked. With remainingLength at 2.5 times pageLimit, checks 1 and 2 follow the
        // first two sets only. A failed check stores state 4 and throws 1539.
        int lastRemainingLength = remainingLength;
        int pageCount = 1;
        for (PageData.PageSet pageData : printData.pageSets) {
            for (PageData.PageLine packet : pageData.lines) {
                writeLine(packet);
            }
            if (lastRemainingLength >= BasePrintTask.pageLimit) {
                boolean result = DataCheck.printCheckData200(outputStream, inputStream, pageCount++, printState.get() == 0);
                lastRemainingLength -= BasePrintTask.pageLimit;
                if (!result) {
                    printState.set(4);
                    throw new JCPrinter.PrinterException(1539);
                }
            }
        }
    }

    @Override
    public void sendEndPage() {
        // Waits for the end-page reply with 20 passed to checkEndPage. A nonzero result throws
        // 5638 without touching printState, which printPage's catch then sets to 4.
        int result = DataCheck.checkEndPage(20, outputStream, inputStream, callback);
        PrintLog.logInfo(BasePrintTask.class.getCanonicalName(), "sendEndPage", "receive response");
        if (result != 0)
            throw new JCPrinter.PrinterException(5638);
    }

    @Override
    public PageData createPageData(byte[] imageBitmap, int imageHeight, int imageWidth, boolean pack, boolean builtinMask) {
        // Encodes against the 672-dot print width, with packing and mask flags from the caller;
        // printPage passes true for both.
        return BitmapEncoder.encodeImage(imageBitmap, imageHeight, imageWidth, 200, getPrintWidth(), pack, builtinMask);
    }

    // 等待进度丢失响应码
    public final void waitProgressResponse() {
        PrintLog.logDebug("P1NewPrintTask", "waitProgressResponse", "begin");
        // Repeats waitProgress until all copies are counted or printState leaves 1. After a
        // cancel, errors are dropped and polling goes on, so the loop then ends only through
        // completion or a state change.
        while (pageQuantity != null && !pageQuantity.isFinished()) {
            if (printState.get() == 1) {
                try {
                    waitProgress();
                } catch (JCPrinter.PrinterException e) {
                    if (cancelled)
                        continue;
                    else
                        throw e;
                } catch (Exception e) {
                    if (cancelled)
                        continue;
                    else
                        throw e;
                }
            } else {
                break;
            }
        }
        PrintLog.logDebug("P1NewPrintTask", "waitProgressResponse", "end");
    }

    /**
     * Set by cancelJob and cleared at the start of each printPage; while it is true,
     * waitProgressResponse does not rethrow.
     */
    public boolean cancelled = false;
}
