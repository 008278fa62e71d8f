/*
 * Drives a version-4 print job page by page and tracks its progress from the printer's status
 * replies. sendPageInfo sends page start, size, an optional RFID payload, the image data and page
 * end, checking printState under lock before and after the data so a stopped job ends early.
 * pollPrinterStatus reads one progress reply, finds a framed status packet, advances lastPage,
 * decrements the current PageQuantity and moves through pageTasks, reports progress and RFID data,
 * and raises printer errors or a timeout. Width, dots per millimetre, cutting position and the
 * slicer and RFID flags come from setConfigBean; while config is null, rotation is never requested
 * and isSuperRfid is false.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResolveUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Version 4 print task with a configurable print width, resolution, cutting position and margin;
 * setConfigBean fills these from the device configuration.
 */
public class ProtocolV4PrinterTask2 extends ProtocolV4PrinterTask {
    /**
     * Paper width
     */
    public int width = 384;

    /**
     * Device printing resolution in dots per millimetre (8 or 11.81)
     */
    public float dpi = 8;

    /**
     * Cutting position (both sides by default)
     * {@link BitmapFileUtils#CUTTING_POSITION_BOTH_SIDES}
     * {@link BitmapFileUtils#CUTTING_POSITION_LEFT}
     * {@link BitmapFileUtils#CUTTING_POSITION_RIGHT}
     */
    public int cuttingPosition = BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES;

    /**
     * The label blank space setting (in dots)
     */
    public int margin = 8;

    /**
     * Configuration information of device
     */
    public ConfigBean config;

    @Override
    public void sendPageSize(PageQuantity pagePrintTask) {
        PageData pageData = (PageData) pagePrintTask.data;
        // A page at least maxPacket dots wide is announced as one copy; a narrower page announces
        // all remaining copies of the task in a single size command.
        int count = pageData.widthDots >= maxPacket ? 1 : pagePrintTask.remain;
        synchronized (DataSend.sendDataLock) {
            // Held under DataSend.sendDataLock so this exchange does not interleave with other
            // senders using that lock; the rotation flag is true only when config exists, its
            // slicer string starts with '1' and the page is rotated; any non-zero result aborts
            // with 5642.
            if (DataSend.sendPageSize(pageData.widthDots, pageData.heightDots, count, 0,
                    config != null && !TextUtils.isEmpty(config.slicer) && config.slicer.charAt(0) == '1' && pageData.rotated,
                    outputStream, inputStream, callback) != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    @Override
    public void sendPageInfo(PageQuantity pagePrintTask) {
        synchronized (lock) {
            PrintLog.logDebug("ProtocolV4PrinterTask", "sendPageInfo", "获得printLock锁");
            // States 0, 3 and 4 stop the page before anything is sent; pollPrinterStatus treats
            // the same three states as finished.
            if (printState.get() == 0 || printState.get() == 3
                    || printState.get() == 4) {
                PrintLog.logDebug("ProtocolV4PrinterTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            // Start, size and the RFID payload go out in one lock hold and in this order; the RFID
            // write is skipped for a null or empty payload.
            sendPageStart();
            sendPageSize(pagePrintTask);
            byte[] payload = pagePrintTask.payload;
            if (payload != null && payload.length > 0) {
                writeRfid(payload);
            }
        }
        // Image data goes out without lock held, so the state can change meanwhile; it is
        // checked again before the page is ended.
        sendPrintData((PageData) pagePrintTask.data);
        synchronized (lock) {
            if (printState.get() == 0 || printState.get() == 3
                    || printState.get() == 4) {
                PrintLog.logDebug("ProtocolV4PrinterTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendEndPage();
        }
    }

    /**
     * 打印过程中轮询检测
     *
     * @param isPrinting 是否正在打印
     */
    @Override
    public synchronized boolean pollPrinterStatus(boolean isPrinting) {
        // Returns true when polling should stop: the state is already 0, 3 or 4, five empty
        // replies came in a row, or the packet carries an error byte. Otherwise it returns false,
        // or throws 5644 once timeoutCount exceeds maxTimeoutCount.
        if (printState.get() == 0 || printState.get() == 3
                || printState.get() == 4) {
            return true;
        }
        PrintLog.logDebug("ProtocolV4PrinterTask", "waitProgress", "开始发送数据a3");
        byte[] progressData = DataSend.printWaitPageNumber(outputStream, inputStream);
        // A null reply re-enables the heartbeat and reports 5632 but does not return; the state
        // check below decides what follows.
        if (progressData == null) {
            PrintCommands.heartbeatEnabled = true;
            handleException(new JCPrinter.PrinterException(5632));
        } else {
            // 判断是否读取为空串
            if (Arrays.equals(progressData, new byte[30])) {
                // A 30-byte all-zero reply counts as empty; five in a row stop polling, and any
                // other reply resets the count.
                emptyCount++;
                PrintLog.logDebug("ProtocolV4PrinterTask", "waitProgress", "emptyCount:" + emptyCount);
                if (emptyCount >= 5) {
                    PrintCommands.heartbeatEnabled = true;
                    handleException(new JCPrinter.PrinterException(5632));
                    return true;
                }
            } else {
                emptyCount = 0;
            }
        }
        // The state may have changed while the reply was read, so a finished job ends here with
        // false.
        if (printState.get() == 0 || printState.get() == 3
                || printState.get() == 4) {
            return false;
        }
        // Packet layout checked below: header 0x55 0x55 0xB3 at the found index, length at +3, and
        // 0xAA 0xAA at +5+length and +6+length; with length 8 the trailer sits at +13 and +14.
        int statusStartIndex = DataResolveUtil.getByteIndexOf(progressData,
                PrintCommands.cmdTypeSeventySeven);
        try {
            if (statusStartIndex != -1) {
                if (progressData[statusStartIndex] == 0x55
                        && progressData[statusStartIndex + 1] == 0x55
                        && progressData[statusStartIndex + 2] == (byte) 0xB3) {
                    int length = progressData[statusStartIndex + 3];
                    if (progressData[statusStartIndex + 5 + length] != (byte) 0xAA
                            || progressData[statusStartIndex + 6 + length] != (byte) 0xAA) {
                        PrintLog.logDebug("ProtocolV4PrinterTask", "waitProgress", "包不完整：" + ByteUtil.toHexLog(progressData));
                        // A truncated packet adds to the timeout only while state is 1 and the
                        // caller reports printing.
                        if (printState.get() == 1 && isPrinting) {
                            timeoutCount++;
                        }
                        return false;
                    }
                    if (progressData.length >= statusStartIndex + 8) {
                        // Big-endian 16-bit value from +8 and +9: bytes 0x01 0x2C give 256 + 44 =
                        // 300.
                        sparePacket = (ByteUtil.byte2int(progressData[statusStartIndex + 8])) << 8;
                        sparePacket = sparePacket + ByteUtil.byte2int(progressData[statusStartIndex + 9]);
                        PrintLog.logDebug("ProtocolV4PrinterTask", "waitProgress", "sparePacket is " + sparePacket);
                    }
                    if (progressData.length >= statusStartIndex + 6) {
                        // Page number from +4 and +5, status from +6; a change in either resets
                        // timeoutCount, so the timeout only counts polls without progress.
                        int page = (progressData[statusStartIndex + 4] << 8)
                                + ByteUtil.byte2int(progressData[statusStartIndex + 5]);
                        int status = ByteUtil.byte2int(progressData[statusStartIndex + 6]);
                        if (status != lastStatus) {
                            lastStatus = status;
                            timeoutCount = 0;
                        }
                        if (page != lastPage) {
                            timeoutCount = 0;
                            PrintLog.logInfo("ProtocolV4PrinterTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(progressData));
                            // Each page the printer has advanced past is handled once: lastPage 3
                            // and page 5 give two decrements of the current task, two fewer
                            // totalPrints and two progress notifications.
                            int pageDifference = page - lastPage;
                            int modePage = page;
                            lastPage = modePage;
                            PrintLog.logInfo("ProtocolV4PrinterTask", "waitProgress", "   设置lastPage:" + lastPage);
                            if (pageQuantity != null) {
                                for (int index = 0; index < pageDifference && pageQuantity != null; index++) {
                                    pageQuantity.decrement();
                                    totalPrints--;
                                    PrintLog.logInfo("ProtocolV4PrinterTask", "waitProgress", "pagePrintTask:" + pageQuantity.toString());
                                    SystemClock.sleep(10);
                                    HashMap<String, Object> statusInfo = new HashMap<>();
                                    statusInfo.put("time", 0);
                                    // 解析RFID信息
                                    if (isSuperRfid()) {
                                        // RFID text is read only for RFID-capable configs with
                                        // length above 8: its byte count is at +12 and its bytes
                                        // start at +13. With a count of 4, bytes +13 to +16 are
                                        // copied, but only if the reply is longer than start+17.
                                        // The same reply serves every page in the loop.
                                        if (length > 8) {
                                            int rfidLength = progressData[statusStartIndex + 10 + 2];
                                            if (rfidLength > 0) {
                                                if (progressData.length > (statusStartIndex + 11 + 2 + rfidLength)) {
                                                    byte[] rfidData = Arrays.copyOfRange(progressData, statusStartIndex + 11 + 2, statusStartIndex + 11 + 2 + rfidLength);
                                                    String rfids = ByteUtil.convertRFIDBytesToString(rfidData);
                                                    PrintLog.logInfo("ProtocolV4PrinterTask", "waitProgress", "   rfids:" + rfids);
                                                    if (!TextUtils.isEmpty(rfids)) {
                                                        statusInfo.put("rfid", rfids);
                                                        statusInfo.put("carbonUsed", ((PageData) pageQuantity.data).yDpi);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    onStatusParsed(statusInfo, progressData, statusStartIndex, length);
                                    notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone(), statusInfo);
                                    // 判断page结束
                                    synchronized (lock) {
                                    // A finished task is removed and the next queued one becomes
                                    // current; with an empty queue the current task is cleared,
                                    // then the queue is read again so a task added meanwhile is
                                    // picked up.
                                    if (pageQuantity.isFinished()) {
                                        pageTasks.remove(pageQuantity);
                                        if (pageTasks.size() > 0) {
                                            pageQuantity = pageTasks.get(0);
                                        } else {
                                            // The queue is checked again under lock so that a
                                            // task added meanwhile becomes current and is not left
                                            // waiting.
                                            synchronized (lock) {
                                                if (pageQuantity != null) {
                                                    pageQuantity = null;
                                                }
                                                // 重新检查是否有新加入的任务
                                                if (pageTasks.size() > 0) {
                                                    pageQuantity = pageTasks.get(0);
                                                }
                                            }
                                        }
                                    }
                                    }
                                }
                            }
                        }
                    }
                    if (progressData.length >= statusStartIndex + 11) {
                        // The pause flag is taken from +11 whenever the reply reaches that far.
                        pause = progressData[statusStartIndex + 11];
                    }
                    if (progressData.length >= statusStartIndex + 10) {
                        // A positive byte at +10 becomes an error code shifted left 8 (0x0E gives
                        // 3584, which onPrinterError turns into 3328) and ends polling.
                        if (progressData[statusStartIndex + 10] > 0) {
                            int errorCode = progressData[statusStartIndex + 10] << 8;
                            onPrinterError(new JCPrinter.PrinterException(errorCode));
                            return true;
                        }
                    }
                }
            }
        } catch (IndexOutOfBoundsException ex) {
        }
        // An IndexOutOfBoundsException from a short packet above is swallowed, so the reply is
        // still searched for a second packet: cmdTypeThirtySeven with header 0x55 0x55 0xDB, whose
        // byte +4 shifted left 8 goes straight to handleException without the remapping in
        // onPrinterError.
        statusStartIndex = DataResolveUtil.getByteIndexOf(progressData, PrintCommands.cmdTypeThirtySeven);
        if (statusStartIndex != -1) {
            if (progressData.length > statusStartIndex + 4 && progressData[statusStartIndex] == 0x55
                    && progressData[statusStartIndex + 1] == 0x55
                    && progressData[statusStartIndex + 2] == (byte) 0xDB) {
                int errorCode = progressData[statusStartIndex + 4] << 8;
                handleException(new JCPrinter.PrinterException(errorCode));
                return true;
            }
        }
        // Each poll with no progress while printing adds one; going past maxTimeoutCount cancels the
        // job and throws 5644.
        if (printState.get() == 1 && isPrinting) {
            timeoutCount++;
        }
        if (timeoutCount > maxTimeoutCount) {
            PrintLog.logDebug("ProtocolV4PrinterTask", "waitProgressAlways", "超时抛出异常：");
            PrintCommands.heartbeatEnabled = true;
            throw new JCPrinter.PrinterException(5644);
        } else {
            return false;
        }
    }

    @Override
    public void onPrinterError(JCPrinter.PrinterException exception) {
        // Rewrites four codes before handling: 4352 to 3840, 3584 to 3328, 3840 to 3072 and 2560
        // to 5120; others pass unchanged. Since it is one else-if chain, 4352 becomes 3840 and is
        // not remapped again to 3072.
        int errorCode = exception.errorCode;
        if (errorCode == 4352) {
            exception.errorCode = 3840;
        } else if (errorCode == 3584) {
            exception.errorCode = 3328;
        } else if (errorCode == 3840) {
            exception.errorCode = 3072;
        } else if (errorCode == 2560) {
            exception.errorCode = 5120;
        }
        handleException(exception);
    }

    /**
     * Get the label blank space setting
     *
     * @param orientation Paper orientation, only 2 uses the configured margin
     */
    public int getMargin(int orientation) {
        int margin;
        switch (orientation) {
            case 2:
                margin = this.margin;
                break;
            default:
                margin = 0;
                break;
        }
        return margin;
    }

    @Override
    public int[] getMargins(int printDirection, int orientation, double width, double height) {
        // getMargin receives printDirection, not orientation, so only a print direction of 2
        // applies the configured margin.
        int trimming = BitmapFileUtils.getTrimming(orientation, (int) width, (int) height
                , cuttingPosition, getPrintWidth());
        int margin = getMargin(printDirection);
        // For 90 or 270 the width must be at least the margin (else 6148); for other orientations
        // the height must be (else 6145).
        if (orientation == 90 || orientation == 270) {
            if (width < margin) {
                throw new JCPrinter.PrinterException(6148);
            }
        } else {
            if (height < margin) {
                throw new JCPrinter.PrinterException(6145);
            }
        }
        // Half the margin goes in slots 0 and 2, and trimming goes in slot 1, slot 3 or both,
        // depending on the cutting position. With margin 8, trimming 10 and a right cut the result
        // is {4, 10, 4, 0}.
        if (trimming > 0) {
            if (cuttingPosition == BitmapFileUtils.CUTTING_POSITION_RIGHT) {
                return new int[]{margin / 2, trimming, margin / 2, 0};
            } else if (cuttingPosition == BitmapFileUtils.CUTTING_POSITION_LEFT) {
                return new int[]{margin / 2, 0, margin / 2, trimming};
            }
            return new int[]{margin / 2, trimming, margin / 2, trimming};
        } else {
            return new int[]{margin / 2, 0, margin / 2, 0};
        }
    }

    @Override
    public float getDotsPerMm() {
        return dpi;
    }

    @Override
    public int getPrintWidth() {
        return width;
    }

    public void setConfigBean(ConfigBean config) {
        this.width = config.printerWidth;
        this.cuttingPosition = config.printerPosition;
        // Printer position codes 1, 2 and 3 map to left, both sides and right; any other value is
        // kept as the raw number.
        if (cuttingPosition == 1) {
            this.cuttingPosition = BitmapFileUtils.CUTTING_POSITION_LEFT;
        } else if (cuttingPosition == 2) {
            this.cuttingPosition = BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES;
        } else if (cuttingPosition == 3) {
            this.cuttingPosition = BitmapFileUtils.CUTTING_POSITION_RIGHT;
        }
        this.config = config;
        // Below 300 the resolution is 8 dots per mm, otherwise 11.81: a printerDpi of 203 gives 8
        // and 300 gives 11.81. The margin is left unchanged.
        if (config.printerDpi < 300) {
            dpi = 8f;
        } else {
            dpi = 11.81f;
        }
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public final void writeRfid(byte[] payload) {
        PrintLog.logDebug("ProtocolV4PrinterTask", "sendWriteRFID", ByteUtil.toHexLog(payload));
        // Sends only when isSuperRfid is true. Result -3 throws 5120 out of this method because
        // the catch takes only IOException, and 0 returns quietly. Any other result, an
        // IOException or an RFID-incapable config just logs a failure.
        int result = 0;
        try {
            // 判断是否支持写入RFID指令
            if (isSuperRfid()) {
                result = DataSend.sendWriteRFID(payload, outputStream, inputStream, callback);
                if (result == -3) {
                    throw new JCPrinter.PrinterException(5120);
                }
                if (result == 0) {
                    PrintLog.logDebug("ProtocolV4PrinterTask", "sendWriteRFID", "success");
                    return;
                }
            }
        } catch (IOException e) {
        }
        PrintLog.logDebug("ProtocolV4PrinterTask", "sendWriteRFID", "fail");
    }

    public final boolean isSuperRfid() {
        // True only when config exists and its superRfid string is non-empty and starts with '1'.
        return config != null && !TextUtils.isEmpty(config.superRfid) && config.superRfid.charAt(0) == '1';
    }
}
