/*
 * Drives page printing and progress polling for one printer class, adding an RFID write before
 * each page for printer types 2050 and 2052. sendPageInfo sends one page as page start, page size,
 * optional RFID, image data and end-of-page, checking the shared printState under lock before and
 * after the data. pollPrinterStatus asks the printer for a status reply and parses its 0xB3 packet
 * into page count, status, spare packets, pause and error fields. For each newly printed page it
 * decrements the current PageQuantity, reports progress and moves on to the next entry of
 * pageTasks. Errors go to handleException or onPrinterError, and repeated empty replies or too
 * many unchanged polls end polling.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResolveUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * B32 打印机类，特殊打印机
 */
public class B32V3PrintTask extends ProtocolV3PrinterTask {

    /**
     * Shared instance returned by getInstance; null until the first call.
     */
    public static B32V3PrintTask instance;

    /**
     * Returns the shared task, created on first call; the second null check inside the class lock
     * stops a thread that waited on the lock from replacing an instance another thread just made.
     */
    public static B32V3PrintTask getInstance() {
        if (instance == null) {
            synchronized (B32V3PrintTask.class) {
                if (instance == null) {
                    instance = new B32V3PrintTask();
                }
            }
        }
        return instance;
    }
    

    /**
     * 单页打印
     */
    @Override
    public void sendPageInfo(PageQuantity pageQuantity) {
        synchronized (lock) {
            PrintLog.logDebug("B32V3PrintTask", "sendPageInfo", "获得printLock锁");
            // States 0, 3 and 4 return before any command is sent; otherwise page start and page
            // size always come before the optional RFID write, all while holding lock.
            if (printState.get() == 0 || (printState.get() == 3 || printState.get() == 4)) {
                PrintLog.logDebug("B32V3PrintTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendPageStart();
            sendPageSize(pageQuantity);
            byte[] payload = pageQuantity.payload;
            // A null or empty payload skips the RFID write even for types 2050 and 2052.
            if (payload != null && payload.length > 0) {
                // only printer types 2050 and 2052 get the RFID data written
                if (2050 == JCPrinter.printerType || 2052 == JCPrinter.printerType) {
                    writeRfid(pageQuantity.payload);
                }
            }
        }
        // Page data is sent outside lock. The state is then checked again, so the end-of-page
        // command is skipped if the job stopped meanwhile.
        sendPrintData((PageData) pageQuantity.data);
        synchronized (lock) {
            if (printState.get() == 0 || (printState.get() == 3 || printState.get() == 4)) {
                PrintLog.logDebug("B32V3PrintTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendEndPage();
        }
    }


    /**
     * One polling round. It returns true at once in states 0, 3 and 4, after an error read from a
     * packet, and after five empty replies in a row. It returns false while printing goes on, and
     * throws PrinterException 5644 once timeoutCount passes maxTimeoutCount; check only decides
     * whether this round may count toward that timeout.
     */
    @Override
    public synchronized boolean pollPrinterStatus(boolean check) {
        if (printState.get() == 0 || (printState.get() == 3 || printState.get() == 4)) {
            return true;
        }
        PrintLog.logDebug("B32V3PrintTask", "waitProgress", "开始发送数据a3");

        // A null reply sets heartbeatEnabled and reports error 5632 but does not return here; the
        // state check below decides what happens next.
        byte[] receiveData = DataSend.printWaitPageNumber(outputStream, inputStream);
        if (receiveData == null) {
            PrintCommands.heartbeatEnabled = true;
            handleException(new JCPrinter.PrinterException(5632));
        } else if (Arrays.equals(receiveData, new byte[30])) {
            emptyCount++;
            PrintLog.logDebug("B32V3PrintTask", "waitProgress", "emptyCount:" + emptyCount);
            if (emptyCount >= 5) {//判断是否接收的内容都为空，首先排除打印指令接收不到，导致卡住
                PrintCommands.heartbeatEnabled = true;
                handleException(new JCPrinter.PrinterException(5632));
                return true;
            }
        } else {
            emptyCount = 0;
        }

        // Rechecked after the exchange because the state may have changed meanwhile; here a
        // stopped job gives false, not true as at the start.
        if (printState.get() == 0 || (printState.get() == 3 || printState.get() == 4)) {
            return false;
        }
        int packetIndex;
        if ((packetIndex = DataResolveUtil.getByteIndexOf(receiveData, PrintCommands.cmdTypeSeventySeven)) != -1) {
            try {
                // Packet layout from packetIndex: 0x55 0x55 0xB3, length byte len at +3, page high
                // and low at +4 and +5, status at +6, spare packet count at +8 and +9, error at
                // +10, pause at +11, RFID length at +12 with RFID bytes from +13, and 0xAA 0xAA at
                // +len+5 and +len+6; e.g. len 10 puts the trailer at +15 and +16.
                if (receiveData[packetIndex] == 0x55 && receiveData[packetIndex + 1] == 0x55 && receiveData[packetIndex + 2] == (byte) 0xB3) {
                    int len = receiveData[packetIndex + 3];
                    // A missing trailer means the reply was cut short; the poll returns false and
                    // still counts toward the timeout when printState is 1 and check is set.
                    if (receiveData[packetIndex + len + 5] != (byte) 0xAA || receiveData[packetIndex + len + 6] != (byte) 0xAA) {
                        PrintLog.logDebug("B32V3PrintTask", "waitProgress", "包不完整：" + ByteUtil.toHexLog(receiveData));
                        if (printState.get() == 1 && check) {
                            timeoutCount++;
                        }
                        return false;
                    }
                    if (receiveData.length >= packetIndex + 8) {
                        // Two bytes make the spare packet count, e.g. 0x01 then 0x02 give 258.
                        sparePacket = ByteUtil.byte2int(receiveData[packetIndex + 8]) << 8;
                        sparePacket += ByteUtil.byte2int(receiveData[packetIndex + 9]);
                        PrintLog.logDebug("B32V3PrintTask", "waitProgress", "sparePacket is " + sparePacket);
                    }
                    if (receiveData.length >= packetIndex + 6) {
                        // The high byte is shifted as a signed byte and the low byte goes through
                        // byte2int; e.g. 0x00 then 0x05 give page 5.
                        int page = (receiveData[packetIndex + 4] << 8) + ByteUtil.byte2int(receiveData[packetIndex + 5]);
                        int newStatus = ByteUtil.byte2int(receiveData[packetIndex + 6]);
                        // Any change of status or of page count resets timeoutCount, so the
                        // timeout only counts polls in a row where neither changes.
                        if (newStatus != lastStatus) {
                            this.lastStatus = newStatus;
                            timeoutCount = 0;
                        }
                        if (page != lastPage) {
                            timeoutCount = 0;
                            PrintLog.logInfo("B32V3PrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(receiveData));
                            // count is the number of pages finished since the last poll: lastPage
                            // 3 and page 5 give two progress reports, while a lower page gives a
                            // negative count, so no report, but lastPage still moves to it.
                            int count = page - lastPage;
                            lastPage = page;
                            PrintLog.logInfo("B32V3PrintTask", "waitProgress", "   设置lastPage:" + lastPage);
                            if (pageQuantity != null) {
                                // one progress report per page printed since the last poll
                                for (int i = 0; i < count && pageQuantity != null; i++) {
                                    pageQuantity.decrement();
                                    totalPrints--;
                                    PrintLog.logInfo("B32V3PrintTask", "waitProgress", "pagePrintTask:" + pageQuantity.toString());
                                    SystemClock.sleep(10);
                                    HashMap<String, Object> extraData = new HashMap<>();//额外传的数据
                                    extraData.put("time", 0);

                                    if (2050 == JCPrinter.printerType
                                            || 2052 == JCPrinter.printerType) {
                                        // Only taken when the RFID byte count is positive and
                                        // those bytes lie inside the reply; the same RFID string
                                        // and the page's yDpi are attached to every progress
                                        // report in this loop.
                                        int rfidLen = receiveData[packetIndex + 12];
                                        if (rfidLen > 0 && receiveData.length > packetIndex + 13 + rfidLen) {
                                            String rfids = ByteUtil.convertRFIDBytesToString(Arrays.copyOfRange(receiveData, packetIndex + 13, packetIndex + 13 + rfidLen));
                                            PrintLog.logInfo("B32V3PrintTask", "waitProgress", "   rfids:" + rfids);
                                            if (!TextUtils.isEmpty(rfids)) {
                                                extraData.put("rfid", rfids);
                                                extraData.put("carbonUsed", ((PageData) pageQuantity.data).yDpi);
                                            }
                                        }
                                    }
                                    onStatusParsed(extraData, receiveData, packetIndex, len);
                                    notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone(), extraData);
                                    // A finished task is removed and the next one at the head
                                    // becomes current. With none left, the list is read again
                                    // under lock before current stays null.
                                    synchronized (lock) {
                                    if (pageQuantity.isFinished()) {
                                        pageTasks.remove(pageQuantity);
                                        if (pageTasks.size() > 0) {
                                            pageQuantity = pageTasks.get(0);
                                        } else {
                                            synchronized (lock) {
                                                if (pageQuantity != null) {
                                                    pageQuantity = null;
                                                }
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
                    // pause takes the raw signed byte at +11 from each packet that reaches this
                    // point.
                    if (receiveData.length >= packetIndex + 11) {
                        pause = receiveData[packetIndex + 11];
                    }
                    // A positive error byte is shifted into a code, e.g. 0x11 becomes 4352, and
                    // passed to onPrinterError, which may remap it; the poll then returns true.
                    // Pages reported in the same packet have already been counted by the loop
                    // above.
                    if (receiveData.length >= packetIndex + 10 && receiveData[packetIndex + 10] > 0) {
                        onPrinterError(new JCPrinter.PrinterException(receiveData[packetIndex + 10] << 8));
                        return true;
                    }
                }
            } catch (IndexOutOfBoundsException ignored) {
                // truncated packet, the rest of it is skipped
            }
        }
        // A 0xDB packet carries an error byte at +4; shifted left by 8 it goes straight to
        // handleException, without the remapping done in onPrinterError.
        if ((packetIndex = DataResolveUtil.getByteIndexOf(receiveData, PrintCommands.cmdTypeThirtySeven)) != -1) {
            if (receiveData.length > packetIndex + 4
                    && receiveData[packetIndex] == 0x55 && receiveData[packetIndex + 1] == 0x55 && receiveData[packetIndex + 2] == (byte) 0xDB) {
                handleException(new JCPrinter.PrinterException(receiveData[packetIndex + 4] << 8));
                return true;
            }
        }

        // Counts this poll toward the timeout only while printState is 1 and the caller passed
        // check.
        if (printState.get() == 1 && check) {
            timeoutCount++;
        }
        if (timeoutCount > maxTimeoutCount) {
            PrintLog.logDebug("B32V3PrintTask", "waitProgressAlways", "超时抛出异常：");
            PrintCommands.heartbeatEnabled = true;
            throw new JCPrinter.PrinterException(5644);
        }
        return false;
    }

    /**
     * Label type 2 gives 1 and any other value 0; getMargins passes its ph argument here.
     */
    public double getScale(int labelType) {
        if (labelType == 2) {
            return 1;
        }
        return 0;
    }

    /**
     * The first and third entries are mm2Pix of getScale(ph), so they follow whether ph is 2. The
     * second and fourth repeat the trimming BitmapFileUtils computes for width wd against the
     * 864-dot print width with both sides cut, and a trimming of zero or less gives 0 there.
     * leftMargin and topMargin are truncated to int first.
     */
    @Override
    public int[] getMargins(int ph, int wd, double leftMargin, double topMargin) {
        int zeroRemainder = BitmapFileUtils.getTrimming(wd, (int) leftMargin, (int) topMargin, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (zeroRemainder > 0) {
            return new int[]{mm2Pix(getScale(ph)), zeroRemainder, mm2Pix(getScale(ph)), zeroRemainder};
        } else {
            return new int[]{mm2Pix(getScale(ph)), 0, mm2Pix(getScale(ph)), 0};
        }
    }

    /**
     * Left empty here; pollPrinterStatus calls it once per reported page just before
     * notifyProgress, so an override can add entries to extraData.
     */
    @Override
    public void onStatusParsed(HashMap extraData, byte[] receiveData, int packetIndex, int len) {

    }

    @Override
    public float getDotsPerMm() {
        return 11.81F;
    }

    @Override
    public int getPrintWidth() {
        return 864;
    }

    /**
     * Each code is remapped at most once: 4352 to 3840, 3584 to 3328, 3840 to 3072 and 2560 to
     * 5120, so 4352 ends as 3840 and is not mapped again to 3072; any other code passes unchanged
     * to handleException.
     */
    @Override
    public void onPrinterError(JCPrinter.PrinterException e) {
        if (e.errorCode == 4352) {
            e.errorCode = 3840;
        } else if (e.errorCode == 3584) {
            e.errorCode = 3328;
        } else if (e.errorCode == 3840) {
            e.errorCode = 3072;
        } else if (e.errorCode == 2560) {
            e.errorCode = 5120;
        }
        handleException(e);
    }

    /**
     * Result -3 throws PrinterException 5120, which the IOException catch does not catch, so it
     * leaves sendPageInfo too; 0 logs success; any other result or an IOException only logs a
     * failure and returns, so the page is still sent.
     */
    public final void writeRfid(byte[] rfidData) {
        PrintLog.logDebug("B32V3PrintTask", "sendWriteRFID", ByteUtil.toHexLog(rfidData));
        try {
            int ret = DataSend.sendWriteRFID(rfidData, outputStream, inputStream, callback);
            if (ret == -3) {
                throw new JCPrinter.PrinterException(5120);
            }
            if (ret == 0) {
                PrintLog.logDebug("B32V3PrintTask", "sendWriteRFID", "success");
                return;
            }
        } catch (IOException ignored) {
        }
        PrintLog.logDebug("B32V3PrintTask", "sendWriteRFID", "fail");
    }
}
