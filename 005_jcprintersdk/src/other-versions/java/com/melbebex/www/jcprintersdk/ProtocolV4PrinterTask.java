/*
 * Drives a print job over a stream protocol, using a print-start, page-size, optional RFID,
 * page-data and end-page sequence. It polls the printer's wait-page status frame to count printed
 * pages, report progress and detect errors. sendPageInfo sends one page, checking the inherited
 * state under the shared lock both before and after the data. pollPrintStatus and pauseWaitPage
 * parse the same status reply: for each newly printed page they advance the current PagePrintTask,
 * emit an OnPrintProgress, and move on to the next entry in pageTasks when a task finishes.
 * setConfig sets the width, cutting side, scale and the config flags that enable RFID and ribbon
 * reporting; calcPaddings reads these. State values 0, 3 and 4 make sending and polling return
 * early.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.bean.SendPageSizeBean;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.util.Arrays;

public class ProtocolV4PrinterTask extends ImagePageBuilder {

    /**
     * Set by setConfig; while it is null, hasSuperRfid and supportsRibbonUsage both return false.
     */
    public ConfigBean config;
    /**
     * Print width returned by getWidth and passed to BitmapFileUtils.getTrimming; setConfig
     * replaces the 384 default with config.printerWidth.
     */
    public int printWidth = 384;
    /**
     * setConfig sets 8.0 below 300 dpi and 11.81 otherwise (300 / 25.4 ≈ 11.81).
     */
    public float scale = 8.0f;
    public int cuttingPosition = BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES;
    /**
     * Used only for label type 2 (see getMargin); calcPaddings splits it in half between the first
     * and third padding entries.
     */
    public int margin = 8;
    /**
     * Sent unchanged with the print-start instruction.
     */
    public int pageOffset = 0;

    @Override
    public void sendPrintStart() {
        // state 1 means printing has already started
        if (state.get() != 1 && DataSend.printStartInstructionSendV5(outputStream, inputStream, pendingPages, colorMode, pageOffset, false) != 0) {
            // A non-zero result from the start instruction aborts with code 2306. When no
            // exception is thrown, the state ends up as 1 whether or not the instruction was sent.
            throw new JCPrinter.PrinterException(2306);
        }
        LogUtil.info("ProtocolV4PrinterTask", "sendPrintStart", "设置为PRINT_STATE_START");
        state.set(1);
    }

    @Override
    public void sendPageSize(PagePrintTask pagePrintTask) {
        PageData pageData = (PageData) pagePrintTask.pageData;
        int quantity = pagePrintTask.copies;
        // Pages at least pageThreshold wide are sent with a quantity of 1 instead of the task's
        // copy count.
        if (pageData.width >= pageThreshold) {
            quantity = 1;
        }
        SendPageSizeBean sendPageSizeBean = new SendPageSizeBean(pageData.width, pageData.height, quantity, 0, pageData.quantity, 0, 0);
        // This is the same lock pauseWaitPage holds for its status request, so the two exchanges
        // cannot interleave on the streams.
        synchronized (DataSend.sendDataLock) {
            int ret = DataSend.sendPageSize(sendPageSizeBean, outputStream, inputStream, callback);
            if (ret != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    @Override
    public void sendPageInfo(PagePrintTask pagePrintTask) {
        // sendReady stays false unless the whole page, up to the end-page command, goes out. An
        // early return on a stopped state leaves it false.
        sendReady = false;
        synchronized (lock) {
            LogUtil.debug("ProtocolV4PrinterTask", "sendPageInfo", "获得printLock锁");
            // States 0, 3 and 4 mean the job was stopped, so nothing is sent for this page.
            if (state.get() == 0 || state.get() == 3 || state.get() == 4) {
                LogUtil.debug("ProtocolV4PrinterTask", "sendPageInfo", "state： " + state.get());
                return;
            }
            sendPageSize(pagePrintTask);
            if (!TextUtils.isEmpty(pagePrintTask.rfidData)) {
                writeRFID(pagePrintTask.rfidData);
            }
        }
        // The page data goes out outside the lock, so the state can change meanwhile; it is
        // checked again before the end-page command.
        sendPrintData((PageData) pagePrintTask.pageData);
        synchronized (lock) {
            if (state.get() == 0 || state.get() == 3 || state.get() == 4) {
                LogUtil.debug("ProtocolV4PrinterTask", "sendPageInfo", "state： " + state.get());
                return;
            }
            sendEndPage();
            sendReady = true;
        }
    }

    public final void writeRFID(String rfidValue) {
        LogUtil.debug("ProtocolV4PrinterTask", "sendWriteRFID", rfidValue);
        int rt = -1;
        // Without the super-RFID flag, rt stays -1 and the write is only logged as failed.
        if (hasSuperRfid()) {
            byte[] rfid = ByteUtil.convertRFIDStringToBytes(rfidValue);
            rt = DataSend.sendWriteRFID(rfid, outputStream, inputStream, callback);
        }
        // Only -3 aborts the job, with code 5120. Any other non-zero result is just logged.
        if (rt == -3) {
            throw new JCPrinter.PrinterException(5120);
        }
        if (rt == 0) {
            LogUtil.debug("ProtocolV4PrinterTask", "sendWriteRFID", "success");
            return;
        }
        LogUtil.debug("ProtocolV4PrinterTask", "sendWriteRFID", "fail");
    }

    @Override
    public void pauseWaitPage() {
        // pauseWaitPage asks for the wait-page status and applies any page progress to the current
        // task. It does nothing when no task is set.
        if (this.printTask == null) return;
        synchronized (DataSend.sendDataLock) {
            byte[] printerWaitPage = DataSend.printWaitPageNumber(outputStream, inputStream);
            int byteIndexOf = DataResloveUtil.getByteIndexOf(printerWaitPage, PrinterCommand.WAIT_PAGE_RESPONSE);
            // No wait-page frame was found in the reply.
            if (byteIndexOf == -1) return;

            try {
                if (printerWaitPage.length < byteIndexOf + 6) {
                    return;
                }
                // The page counter is big-endian: byte +4 is the high part and byte +5 the low
                // part. For example, 0x01 followed by 0x02 gives 258.
                int page = printerWaitPage[byteIndexOf + 4] << 8;
                page += ByteUtil.byte2int(printerWaitPage[byteIndexOf + 5]);
                // The payload length is at +3. The frame counts as complete only if bytes
                // +length+5 and +length+6 are both 0xAA; for length 8 these are bytes 13 and 14.
                byte length = printerWaitPage[byteIndexOf + 3];
                byte b1 = printerWaitPage[byteIndexOf + length + 5];
                byte b2 = printerWaitPage[byteIndexOf + length + 6];
                if (b1 == (byte) 0xAA && b2 == (byte) 0xAA) {
                    if (page != lastPage) {
                        LogUtil.info("ProtocolV4PrinterTask", "pauseWaitPage", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(printerWaitPage));
                        // Each page printed since the last report advances the task once and emits
                        // one progress event. For example, lastPage 3 and page 5 give two events.
                        // A lower page number only updates lastPage.
                        int getPageNumber = page - lastPage;
                        lastPage = page;
                        LogUtil.info("ProtocolV4PrinterTask", "pauseWaitPage", "   设置lastPage:" + lastPage);
                        for (int i = 0; i < getPageNumber; i++) {
                            this.printTask.advance();
                            pendingPages--;
                            LogUtil.info("ProtocolV4PrinterTask", "waitProgress", "pagePrintTask:" + this.printTask.toString());
                            SystemClock.sleep(10);
                            OnPrintProgress onPrintProgress = new OnPrintProgress();
                            // RFID is read only when the payload is longer than 8 bytes: its
                            // length is at +12 and its bytes start at +13.
                            if (hasSuperRfid() && length > 8) {
                                int rfidLen = printerWaitPage[byteIndexOf + 12];
                                if (rfidLen > 0 && printerWaitPage.length > byteIndexOf + 12 + rfidLen + 1) {
                                    byte[] rfidValByte = Arrays.copyOfRange(printerWaitPage, byteIndexOf + 13, byteIndexOf + 13 + rfidLen);
                                    String rfids = ByteUtil.convertRFIDBytesToString(rfidValByte);
                                    LogUtil.info("ProtocolV4PrinterTask", "waitProgress", "   rfids:" + rfids);
                                    if (!TextUtils.isEmpty(rfids)) {
                                        onPrintProgress.rfid = rfids;
                                    }
                                }
                            }
                            onPrintProgress.waitTime = getWaitTime(printerWaitPage, byteIndexOf, length);
                            onPrintProgress.pageIndex = this.printTask.getPageIndex();
                            onPrintProgress.quantityIndex = this.printTask.getQuantityIndex();
                            if (supportsRibbonUsage()) {//增加ribbon耗材使用情况统计
                                PageData pageData = ((PageData) this.printTask.pageData);
                                // Labels rotated 90 or 270 degrees report the rotated ribbon
                                // length.
                                double ribbonLength = (pageData.rotation == 90 || pageData.rotation == 270) ?
                                        pageData.ribbonLengthRotated : pageData.ribbonLength;
                                onPrintProgress.ribbonUsed = ribbonLength;
                            }
                            notifyProgress(onPrintProgress);
                            // A finished task is removed, and the first remaining entry becomes
                            // the current task.
                            if (this.printTask.isFinished()) {
                                pageTasks.remove(this.printTask);
                                if (pageTasks.size() > 0) {
                                    this.printTask = pageTasks.get(0);
                                }
                            }
                        }
                    }
                }
            } catch (IndexOutOfBoundsException ignored) {
                // a truncated response is skipped
            }
        }
    }

    /**
     * Polls the printer once and returns true when the job should stop: on a stopped state, five
     * all-zero replies in a row, or a reported error. Otherwise it returns false, or throws 5644
     * once idle polls exceed pageLimit.
     */
    @Override
    public synchronized boolean pollPrintStatus(boolean countIdle) {
        if (state.get() == 0 || state.get() == 3 || state.get() == 4)
            return true;
        LogUtil.debug("ProtocolV4PrinterTask", "waitProgress", "开始发送数据a3");
        byte[] printerWaitPage = DataSend.printWaitPageNumber(outputStream, inputStream);
        if (printerWaitPage == null) {
            handleException(new JCPrinter.PrinterException(5632));
        } else if (Arrays.equals(printerWaitPage, new byte[printerWaitPage.length])) {
            // Consecutive all-zero replies; any reply with a non-zero byte resets the count, and
            // the fifth in a row ends the job with code 5632.
            emptyCount++;
            LogUtil.debug("ProtocolV4PrinterTask", "waitProgress", "emptyCount:" + emptyCount);
            if (emptyCount >= 5) {
                handleException(new JCPrinter.PrinterException(5632));
                return true;
            }
        } else {
            emptyCount = 0;
        }
        // The state is read again after the exchange; if the job has stopped by now, the method
        // returns false rather than true.
        if (state.get() == 0 || state.get() == 3 || state.get() == 4) {
            return false;
        }

        int byteIndexOf = DataResloveUtil.getByteIndexOf(printerWaitPage, PrinterCommand.WAIT_PAGE_RESPONSE);
        if (byteIndexOf != -1) {
            try {
                // The frame header must be 0x55 0x55 0xB3.
                if (printerWaitPage[byteIndexOf] == (byte) 0x55 && printerWaitPage[byteIndexOf + 1] == (byte) 0x55 && printerWaitPage[byteIndexOf + 2] == (byte) 0xB3) {
                    byte length = printerWaitPage[byteIndexOf + 3];
                    byte b1 = printerWaitPage[byteIndexOf + length + 5];
                    byte b2 = printerWaitPage[byteIndexOf + length + 6];
                    if (b1 == (byte) 0xAA && b2 == (byte) 0xAA) {
                        if (printerWaitPage.length >= byteIndexOf + 8) {
                            // sparePacket is a big-endian value from bytes +8 and +9.
                            sparePacket = ByteUtil.byte2int(printerWaitPage[byteIndexOf + 8]) << 8;
                            sparePacket += ByteUtil.byte2int(printerWaitPage[byteIndexOf + 9]);
                            LogUtil.debug("ProtocolV4PrinterTask", "waitProgress", "sparePacket is " + sparePacket);
                        }
                        if (printerWaitPage.length >= byteIndexOf + 6) {
                            int page = (printerWaitPage[byteIndexOf + 4] << 8) + ByteUtil.byte2int(printerWaitPage[byteIndexOf + 5]);
                            // A change in the status byte at +6 counts as activity and resets
                            // idleCount, just as a page change does.
                            int pageStatus = ByteUtil.byte2int(printerWaitPage[byteIndexOf + 6]);
                            if (pageStatus != lastStatusByte) {
                                lastStatusByte = pageStatus;
                                idleCount = 0;
                            }
                            if (page != lastPage) {
                                idleCount = 0;
                                LogUtil.info("ProtocolV4PrinterTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(printerWaitPage));
                                int getPageNumber = page - lastPage;
                                lastPage = page;
                                LogUtil.info("ProtocolV4PrinterTask", "waitProgress", "   设置lastPage:" + lastPage);
                                // With no current task, lastPage still moves forward but no
                                // progress is reported for those pages.
                                if (this.printTask != null) {
                                    for (int i = 0; i < getPageNumber; i++) {
                                        this.printTask.advance();
                                        pendingPages--;
                                        LogUtil.info("ProtocolV4PrinterTask", "waitProgress", "pagePrintTask:" + this.printTask.toString());
                                        SystemClock.sleep(10);
                                        OnPrintProgress onPrintProgress = new OnPrintProgress();
                                        if (hasSuperRfid() && length > 8) {
                                            int rfidLen = printerWaitPage[byteIndexOf + 12];
                                            if (rfidLen > 0 && printerWaitPage.length > byteIndexOf + 12 + rfidLen + 1) {
                                                byte[] rfidValByte = Arrays.copyOfRange(printerWaitPage, byteIndexOf + 13, byteIndexOf + 13 + rfidLen);
                                                String rfids = ByteUtil.convertRFIDBytesToString(rfidValByte);
                                                LogUtil.info("ProtocolV4PrinterTask", "waitProgress", "   rfids:" + rfids);
                                                if (!TextUtils.isEmpty(rfids)) {
                                                    onPrintProgress.rfid = rfids;
                                                }
                                            }
                                        }
                                        onPrintProgress.waitTime = getWaitTime(printerWaitPage, byteIndexOf, length);
                                        if (supportsRibbonUsage()) {//增加ribbon耗材使用情况统计
                                            PageData pageData = ((PageData) this.printTask.pageData);
                                            double ribbonLength = (pageData.rotation == 90 || pageData.rotation == 270) ?
                                                    pageData.ribbonLengthRotated : pageData.ribbonLength;
                                            onPrintProgress.ribbonUsed = ribbonLength;
                                        }
                                        onPrintProgress.pageIndex = this.printTask.getPageIndex();
                                        onPrintProgress.quantityIndex = this.printTask.getQuantityIndex();
                                        notifyProgress(onPrintProgress);
                                        if (this.printTask.isFinished()) {
                                            pageTasks.remove(this.printTask);
                                            if (pageTasks.size() > 0) {
                                                this.printTask = pageTasks.get(0);
                                            } else {
                                                // When the list is empty, the finished task is
                                                // cleared under the lock, and any task added
                                                // meanwhile becomes current.
                                                synchronized (lock) {
                                                    if (printTask != null) {
                                                        printTask = null;
                                                    }
                                                    if (pageTasks.size() > 0) {
                                                        printTask = pageTasks.get(0);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (printerWaitPage.length >= byteIndexOf + 11) {
                            rfidStatus = printerWaitPage[byteIndexOf + 11];
                        }

                        // A positive byte at +10 is a printer error; it is mapped to a callback
                        // code and ends the job.
                        if (printerWaitPage.length >= byteIndexOf + 10 && printerWaitPage[byteIndexOf + 10] > 0) {
                            int errorCode = DataProcess.getCallBackErrorCode(printerWaitPage[byteIndexOf + 10]);
                            if (errorCode == 0) {
                                errorCode = 0xFF00;//未知错误
                            }
                            handleException(new JCPrinter.PrinterException(errorCode));
                            return true;
                        }
                    } else {
                        // The frame's end marker is missing. The poll may count as idle and then
                        // returns without running the separate error-frame check.
                        LogUtil.debug("ProtocolV4PrinterTask", "waitProgress", "包不完整：" + ByteUtil.toHexLog(printerWaitPage));
                        if (state.get() == 1 && countIdle) {
                            idleCount++;
                        }
                        return false;
                    }
                }
            } catch (IndexOutOfBoundsException ignored) {
                // a truncated response falls through to the error check below
            }

        }

        // A separate error frame, with header 0x55 0x55 0xDB, carries its error byte at +4.
        int errIndex = DataResloveUtil.getByteIndexOf(printerWaitPage, PrinterCommand.ERROR_RESPONSE);
        if (errIndex != -1 && printerWaitPage.length > errIndex + 4) {
            if (printerWaitPage[errIndex] == (byte) 0x55 && printerWaitPage[errIndex + 1] == (byte) 0x55 && printerWaitPage[errIndex + 2] == (byte) 0xDB) {
                int errorCode = DataProcess.getCallBackErrorCode(printerWaitPage[errIndex + 4]);
                if (errorCode == 0) {
                    errorCode = 0xFF00;//未知错误
                }
                handleException(new JCPrinter.PrinterException(errorCode));
                return true;
            }
        }

        // Each poll without a page or status change adds one to idleCount, including polls that
        // parsed a valid frame. For example, with pageLimit 10, the eleventh idle poll in a row
        // throws.
        if (state.get() == 1 && countIdle) {
            idleCount++;
        }
        if (idleCount > pageLimit) {
            LogUtil.debug("ProtocolV4PrinterTask", "waitProgressAlways", "超时抛出异常：");
            throw new JCPrinter.PrinterException(5644);
        }
        return false;
    }


    /**
     * Only label type 2 gets a margin; every other type gets 0.
     */
    public int getMargin(int labelType) {
        if (labelType == 2) return margin;
        return 0;
    }

    /**
     * The super-RFID flag is on when config.superRfid is non-empty and starts with '1'.
     */
    public boolean hasSuperRfid() {
        return config != null && !TextUtils.isEmpty(config.superRfid) && config.superRfid.charAt(0) == '1';
    }

    /* 是否支持ribbon耗材统计 */
    public boolean supportsRibbonUsage() {
        // The second character of config.printerModel must be '1'.
        return config != null && !TextUtils.isEmpty(config.printerModel) && config.printerModel.charAt(1) == '1';//打印机型号
    }

    /**
     * 计算纸张需要裁切掉的边距
     *
     * @param labelType   纸张类型
     * @param rotation    旋转角度
     * @param labelWidth  纸张宽度
     * @param labelHeight 纸张高度
     * @return 纸张裁切边距结果
     */
    @Override
    public int[] calcPaddings(int labelType, int rotation, double labelWidth, double labelHeight) {
        // The trimming amount depends on rotation, label size, the cutting side and the print
        // width.
        int trimming = BitmapFileUtils.getTrimming(rotation, (int) labelWidth, (int) labelHeight, cuttingPosition, getWidth());
        int margin = getMargin(labelType);

        // The side the margin applies to follows the rotation. At 90 or 270 degrees the label
        // width must cover the margin (error 6148); otherwise the height must (error 6145).
        if (rotation == 90 || rotation == 270) {
            if (labelWidth < margin)
                throw new JCPrinter.PrinterException(6148);
        } else {
            if (labelHeight < margin)
                throw new JCPrinter.PrinterException(6145);
        }

        int[] paddings;
        // The entries are {margin/2, trimming or 0, margin/2, trimming or 0}. Right cutting fills
        // the second entry, left cutting the fourth, and both sides fill both. For example, margin
        // 8, trimming 16 and right cutting give {4, 16, 4, 0}. Integer division turns a margin of
        // 7 into 3 on each side.
        if (trimming > 0) {
            if (cuttingPosition == BitmapFileUtils.CUTTING_POSITION_RIGHT) {
                paddings = new int[]{margin / 2, trimming, margin / 2, 0};
            } else if (cuttingPosition == BitmapFileUtils.CUTTING_POSITION_LEFT) {
                paddings = new int[]{margin / 2, 0, margin / 2, trimming};
            } else {
                paddings = new int[]{margin / 2, trimming, margin / 2, trimming};
            }
        } else {
            paddings = new int[]{margin / 2, 0, margin / 2, 0};
        }
        return paddings;
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public int getWidth() {
        return printWidth;
    }

    /**
     * The config must be non-null because its fields are read immediately.
     */
    public void setConfig(ConfigBean config) {
        this.printWidth = config.printerWidth;
        this.cuttingPosition = config.printerPosition;
        // printerPosition values 1, 2 and 3 map to left, both sides and right; any other value is
        // kept as the raw cutting position.
        if (config.printerPosition == 1) {
            this.cuttingPosition = BitmapFileUtils.CUTTING_POSITION_LEFT;
        } else if (config.printerPosition == 2) {
            this.cuttingPosition = BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES;
        } else if (config.printerPosition == 3) {
            this.cuttingPosition = BitmapFileUtils.CUTTING_POSITION_RIGHT;
        }
        this.config = config;
        if (config.printerDpi < 300) {
            this.scale = 8.0f;
        } else {
            this.scale = 11.81f;
        }
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setPageOffset(int pageOffset) {
        this.pageOffset = pageOffset;
    }
}
