/*
 * Sends one bitmap page to the printer and follows its printing by polling status replies.
 * sendPage trims blank rows, encodes the page and sends the start, size, data and end commands,
 * holding lock for all of them except the data transfer. It stores the trimmed height in
 * printLength. waitProgress and pauseWaitPage read the status packet, turn page-number advances
 * into addPrintedPage calls and progress callbacks, and drop finished tasks from taskQueue. Both
 * share lastPage, pendingPages and printTask, while only waitProgress keeps emptyCount and
 * timeoutCount and raises printer errors.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PagePrintSender extends BasePrinter {

    public static PagePrintSender instance;
    public static final String TAG = "f4";

    // 实际数据高度（单位：像素），用于计算碳带用量
    public int printLength;

    /**
     * Double-checked creation, so concurrent first calls end up with the same instance.
     */
    public static PagePrintSender getInstance() {
        if (null == instance) {
            synchronized (PagePrintSender.class) {
                if (null == instance) {
                    instance = new PagePrintSender();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPage(PagePrintTask pageData) {
        // isBusy is set before the state check, so it stays set even when the call returns without
        // sending.
        isBusy = true;
        PageData pageDatas;
        synchronized (lock) {
            PrintLog.logDebug(TAG, "sendPageInfo", "获得printLock锁");
            // States 0, 3 and 4 end the call before anything is sent; the same three values are
            // checked again before the end-page command and at the top of waitProgress.
            if (state.get() == 0 || state.get() == 3 || state.get() == 4) {
                PrintLog.logDebug(TAG, "sendPageInfo", "state： " + state.get());
                return ;
            }
            byte[] pageData1 = ((PageData) pageData.data).bitmap;
            // 计算空白行数
            int dataBlankMarginTop = BitmapEncoder.countLeadingBlankLines(pageData1, ((PageData) pageData.data).width);
            int dataBlankMarginEnd = BitmapEncoder.countTrailingBlankLines(pageData1, ((PageData) pageData.data).width);
            // 实际数据高度 = 总高度 - 空白高度（上、下边距）
            int dataHeight = ((PageData) pageData.data).height - dataBlankMarginTop - dataBlankMarginEnd;
            PrintLog.logDebug(TAG, "sendPageInfo", "pageData.pageWidth:" + ((PageData) pageData.data).width
                    + "    dataBlankMarginTop:" + dataBlankMarginTop + "    dataBlankMarginEnd:" + dataBlankMarginEnd);

            printLength = dataHeight;

            int pageHeight = ((PageData) pageData.data).height;
            // When every row is blank, the trailing count equals the height. A fixed empty frame
            // 36 rows high and 30 wide is then sent instead, and the top gap falls back to the 2
            // mm minimum.
            if (pageHeight == dataBlankMarginEnd) {
                // 整页空白时发送固定高度的空白帧
                List<List<byte[]>> data = new ArrayList<>();
                dataHeight = 36;
                printLength = 36;
                List<byte[]> sectData = new ArrayList<>();
                sectData.add(BitmapEncoder.encodeEmptyFrame(dataHeight, (byte) 0, (byte) 0));
                data.add(sectData);
                pageDatas = BitmapEncoder.buildCompressedResult(data);
                pageDatas.height = dataHeight;
                pageDatas.width = 30;
                dataBlankMarginTop = 0;
            } else {
                // The encoder gets the full page height, but the height stored on the result and
                // sent in the size command is the trimmed dataHeight.
                pageDatas = createPageData(pageData1, ((PageData) pageData.data).width, pageHeight, true, true);
                pageDatas.height = dataHeight;
            }

            // The gap sent before the data is the larger of the leading blank rows and 2 mm
            // converted to pixels.
            sendPageStart();
            sendPageSize(pageDatas, dataHeight, Math.max(dataBlankMarginTop, mm2Pix(2.0d)), pageData.lightColor);
        }

        // The data goes out without holding lock, so a state change during the transfer is caught
        // by the second check, which then skips the end-page command.
        sendPrintData(pageDatas);

        synchronized (lock) {
            if (state.get() != 0 && state.get() != 3 && state.get() != 4)
                sendEndPage();
            else PrintLog.logDebug(TAG, "sendPageInfo", "state： " + state.get());
        }
    }

    public void sendPageSize(PageData pageData, int dataHeight, int printGapPixels, int ligntColor) {
        int realPageHeight = pageData.height;
        // A page at or above maxHeight always gets lightColor 1, whatever the task asked for.
        if (realPageHeight >= this.maxHeight) {
            ligntColor = 1;
        }

        // The shared send lock keeps other commands from interleaving, and a nonzero result from
        // the size command becomes PrinterException 5642.
        synchronized (DataSend.sendDataLock) {
            if (DataSend.sendPageSize(dataHeight, pageData.width, ligntColor, printGapPixels, 0, this.outputStream, this.inputStream, this.callback) != 0)
                throw new JCPrinter.PrinterException(5642);
        }
    }

    @Override
    public void pauseWaitPage() {
        // Polls once and only advances page counts, with none of the empty-response, timeout or
        // error handling that waitProgress does.
        if (printTask == null) return;
        byte[] response = null;
        synchronized (DataSend.sendDataLock) {
            response = DataSend.printWaitPageNumber(outputStream, inputStream);
            //  读取打印状态指令
            int statusIndex = DataResloveUtil.getByteIndexOf(response, PrintCommands.cmdTypeSeventySeven);
            // Layout read here: the length byte at offset 3, the page number at offsets 4 and 5,
            // and two -86 bytes right after the payload at len+5 and len+6. Shorter or
            // unterminated packets are ignored.
            if (statusIndex != -1) {
                try {
                    if (response.length < statusIndex + 6) return;
                    // The page is high byte then low byte, so bytes 0x01 and 0x02 give page 258.
                    int page = (response[statusIndex + 4] << 8) + ByteUtil.byte2int(response[statusIndex + 5]);

                    byte len = response[statusIndex + 3];

                    if (response[statusIndex + len + 5] != -86 || response[statusIndex + len + 5 + 1] != -86) {
                        return;
                    }
                    // Each page the printer has moved past lastPage becomes one notification; for
                    // example, lastPage 3 and page 5 give two addPrintedPage and notifyProgress
                    // calls.
                    if (page != lastPage) {
                        PrintLog.logInfo(TAG, "pauseWaitPage", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(response));
                        int pageChangeSize = page - lastPage;
                        lastPage = page;
                        PrintLog.logInfo(TAG, "pauseWaitPage", "   设置lastPage:" + lastPage);
                        for (int i = 0; i < pageChangeSize; i++) {
                            printTask.addPrintedPage();
                            this.pendingPages--;
                            PrintLog.logInfo(TAG, "waitProgress", "pagePrintTask:" + printTask.toString());
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            OnPrintProgress onPrintProgress = new OnPrintProgress(printTask.getPrintedCount(), printTask.getTotalCount());
                            onPrintProgress.waitTime = getWaitTime(response, statusIndex, len);
                            // ribbonUsed reports the printLength of the last page sent, converted
                            // to millimetres, not a running total.
                            onPrintProgress.ribbonUsed = pixToMm(printLength);
                            notifyProgress(onPrintProgress);
                            // A finished task leaves the queue, and the next queued task, if there
                            // is one, becomes current.
                            if (printTask.isCompleted()) {
                                taskQueue.remove(printTask);
                                if (taskQueue.size() > 0) printTask = taskQueue.get(0);
                            }
                        }
                    }

                } catch (IndexOutOfBoundsException ignored) {

                }
            }
        }


    }

    /**
     * Reads one status reply and returns true when the state is already 0, 3 or 4 or a printer
     * error was reported. Otherwise it returns false after updating page progress and the timeout
     * counter.
     */
    @Override
    public synchronized boolean waitProgress(boolean update) {
        if (state.get() == 0 || state.get() == 3 || state.get() == 4)
            return true;
        PrintLog.logDebug(TAG, "waitProgress", "开始发送数据a3：" + state.get());

        byte[] response;
        // No reply reports 5632 through handleException. An all-zero reply does so only on the
        // fifth in a row, and any other reply resets that count.
        if ((response = DataSend.printWaitPageNumber(outputStream, inputStream)) == null) {
            // 未读取到打印状态
            handleException(new JCPrinter.PrinterException(5632));
        } else if (Arrays.equals(response, new byte[response.length])) {
            // 获取到的状态全为0，连续5次则报错
            emptyCount++;
            PrintLog.logDebug(TAG, "waitProgress", "emptyCount:" + emptyCount);
            if (emptyCount >= 5) {
                handleException(new JCPrinter.PrinterException(5632));
                return true;
            }
        } else {
            emptyCount = 0;
        }
        // State is checked again after the reply checks; in states 0, 3 or 4 this point returns
        // false rather than true.
        if (state.get() == 0 || state.get() == 3 || state.get() == 4)
            return false;
        // 读取打印状态指令
        int statusIndex;
        if ((statusIndex = DataResloveUtil.getByteIndexOf(response, PrintCommands.cmdTypeSeventySeven)) != -1) {
            try {
                // A status packet starts with 85, 85, -77. A missing -86 trailer counts as an
                // incomplete packet, which also counts toward the timeout in state 1 when update
                // is set.
                if (response[statusIndex] == 85 && response[statusIndex + 1] == 85 && response[statusIndex + 2] == -77) {
                    byte len = response[statusIndex + 3];
                    if (response[statusIndex + len + 5] != -86 || response[statusIndex + len + 5 + 1] != -86) {
                        PrintLog.logDebug(TAG, "waitProgress", "包不完整：" + ByteUtil.toHexLog(response));
                        if (state.get() == 1 && update)
                            ++this.timeoutCount;
                        return false;
                    }
                    // Bytes 8 and 9 give sparePacket, high byte first.
                    if (response.length >= statusIndex + 8) {
                        sparePacket = ByteUtil.byte2int(response[statusIndex + 8]) << 8;
                        sparePacket += ByteUtil.byte2int(response[statusIndex + 9]);
                        PrintLog.logDebug(TAG, "waitProgress", "sparePacket is " + sparePacket);
                    }
                    if (response.length >= statusIndex + 6) {
                        int page = (response[statusIndex + 4] << 8) + ByteUtil.byte2int(response[statusIndex + 5]);
                        int printerStatus = ByteUtil.byte2int(response[statusIndex + 6]);
                        // A change in the status byte at offset 6, or in the page number, resets
                        // timeoutCount, so the timeout only counts polls with no visible progress.
                        if (printerStatus != lastStatusType) {
                            lastStatusType = printerStatus;
                            this.timeoutCount = 0;
                        }
                        if (page != lastPage) {
                            this.timeoutCount = 0;
                            PrintLog.logInfo(TAG, "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(response));
                            int pageChangeSize = page - lastPage;
                            lastPage = page;
                            PrintLog.logInfo(TAG, "waitProgress", "   设置lastPage:" + lastPage);
                            if (printTask != null) {
                                for (int i = 0; i < pageChangeSize && printTask != null; i++) {
                                    printTask.addPrintedPage();

                                    this.pendingPages--;
                                    PrintLog.logInfo(TAG, "waitProgress", "pagePrintTask:" + printTask.toString());
                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    OnPrintProgress progress = new OnPrintProgress(printTask.getPrintedCount(), printTask.getTotalCount());
                                    progress.waitTime = getWaitTime(response, statusIndex, len);
                                    progress.ribbonUsed = pixToMm(printLength);
                                    notifyProgress(progress);
                                    if (printTask.isCompleted()) {
                                        taskQueue.remove(printTask);
                                        if (taskQueue.size() > 0) {
                                            printTask = taskQueue.get(0);
                                        } else {
                                            // When the queue empties, printTask is cleared and the
                                            // queue is checked once more while holding lock, so a
                                            // task already queued by then becomes current.
                                            synchronized (lock) {
                                                if (printTask != null) {
                                                    printTask = null;
                                                }
                                                if (taskQueue.size() > 0) {
                                                    printTask = taskQueue.get(0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (response.length >= statusIndex + 11) {
                        statusByte = response[statusIndex + 11];
                    }
                    // A positive byte at offset 10 is a printer error; when the mapping returns 0,
                    // the error is reported as 65280.
                    if (response.length >= statusIndex + 10 && response[statusIndex + 10] > 0x00) {
                        int errorCode = DataProcess.getCallBackErrorCode(response[statusIndex + 10]);
                        errorCode = errorCode != 0 ? errorCode : 65280;
                        handleException(new JCPrinter.PrinterException(errorCode));
                        return true;
                    }
                }
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
        int errorIndex;
        // A second packet kind, starting 85, 85, -37, carries its error byte at offset 4 and is
        // handled the same way.
        if ((errorIndex = DataResloveUtil.getByteIndexOf(response, PrintCommands.cmdTypeThirtySeven)) != -1 && response.length > errorIndex + 4
                && response[errorIndex] == 85 && response[errorIndex + 1] == 85 && response[errorIndex + 2] == -37) {
            // 打印机发生错误
            int errorCode = DataProcess.getCallBackErrorCode(response[errorIndex + 4]);
            errorCode = errorCode != 0 ? errorCode : 65280;
            handleException(new JCPrinter.PrinterException(errorCode));
            return true;
        }

        // Only polls in state 1 with update set count toward the timeout, and going past
        // timeoutLimit throws 5644 directly instead of calling handleException.
        if (state.get() == 1 && update)
            ++this.timeoutCount;

        if (this.timeoutCount > timeoutLimit) {
            PrintLog.logDebug(TAG, "waitProgressAlways", "超时抛出异常：");
            // 打印超时
            throw new JCPrinter.PrinterException(5644);
        }

        return false;
    }

    @Override
    public PageData createPageData(byte[] bitmapData, int bytesWidth, int pageHeight, boolean includeHeaderMark, boolean includeTailMark) {
        // Compresses using this printer's bytesPerRow and its 672-dot print width.
        return BitmapEncoder.compressBitmap(bitmapData, bytesWidth, pageHeight, this.bytesPerRow, this.getPrintWidth(), includeHeaderMark, includeTailMark);
    }

    @Override
    public float getDotsPerMm() {
        // 11.81 dots per millimetre is the same factor pixToMm divides by, so 672 dots is about
        // 56.9 mm.
        return 11.81F;
    }

    @Override
    public int getPrintWidth() {
        return 672;
    }

    @Override
    public int[] getMargins(int type, int index, double width, double height) {
        // Trimming for cutting on both sides is clamped to 0 and applied equally to the second and
        // fourth margins, with the first and third left at 0.
        int trimming = BitmapFileUtils.getTrimming(index, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, this.getPrintWidth());
        if (trimming < 0) {
            trimming = 0;
        }

        return new int[]{0, trimming, 0, trimming};
    }

    @Override
    public Object generatePageData(int index, byte[] data, int width, int height, int topMargin, int rightMargin, int bottomMargin, int leftMargin, int rotate) {
        // Top and bottom margins below 2 are raised to 2 before mm2Pix, so every page keeps at
        // least that gap; the side margins pass through unchanged.
        return super.generatePageData(index, data, width, height, this.mm2Pix(Math.max(topMargin, 2)), rightMargin, this.mm2Pix(Math.max(bottomMargin, 2)), leftMargin, rotate);
    }

    /**
     * 像素转毫米
     */

    public double pixToMm(double px) {

        // Rounds up to two decimals; for example, 100 px / 11.81 = 8.467… becomes 8.47 mm.
        return new BigDecimal(px / 11.81).setScale(2, BigDecimal.ROUND_CEILING).doubleValue();
    }
}
