/*
 * Prints on a 672-dot-wide head at 11.81 dots/mm using the version 3 protocol task it extends.
 * sendPageInfo trims blank rows from a page, sends page start and size under lock, streams the
 * bitmap without the lock, then closes the page. pollPrinterStatus sends one status query per
 * call, advances the queue of PageQuantity tasks as the printer's page counter rises, and turns
 * error fields, error packets, empty replies or long silence into exceptions. Removing a finished
 * task and choosing the next one happen under lock, and pollPrinterStatus is also synchronized on
 * the instance.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResolveUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class D11PrintTask2 extends ProtocolV3PrinterTask {
    public static D11PrintTask2 instance;
    public static final String TAG = "g4";

    /**
     * Lazily created singleton with its own static field, separate from the one D110PrintTask
     * uses.
     */
    public static D11PrintTask2 getInstance() {
        if (null == instance) {
            synchronized (D11PrintTask2.class) {
                if (null == instance) {
                    instance = new D11PrintTask2();
                }
            }
        }
        return instance;
    }


    @Override
    public float getDotsPerMm() {
        // 11.81 dots per millimetre is 300 dots per inch (300 / 25.4).
        return 11.81f;
    }


    @Override
    public int getPrintWidth() {
        // 672 dots at 11.81 dots/mm is about 56.9 mm of printable width.
        return 672;
    }

    @Override
    public int[] getMargins(int trimTiming, int heightDot, double trimMm, double dpi) {
        // The mm and dpi arguments are truncated to int, so 2.7 mm is passed as 2; a negative trim
        // becomes 0 and is placed at positions 1 and 3, while positions 0 and 2 stay 0.
        int trimming = BitmapFileUtils.getTrimming(
                heightDot,
                (int) trimMm,
                (int) dpi,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
                getPrintWidth()
        );
        int trim = trimming > 0 ? trimming : 0;
        return new int[]{0, trim, 0, trim};
    }

    @Override
    public PageData createPageData(byte[] src, int widthBytes, int width, boolean needBlackLine, boolean isPrintCache) {
        // The bitmap is split into packets of the inherited packetSize, with this head's 672-dot
        // width passed along.
        return BitmapEncoder.encodeImage(
                src,
                widthBytes,
                width,
                packetSize,
                getPrintWidth(),
                needBlackLine,
                isPrintCache
        );
    }


    @Override
    public Object generatePageData(int resultCode, byte[] imgBuffer, int bufferLen,
                                   int nTop, int lmmMarginInMm, int nRight, int tmmMarginInMm,
                                   int nBottom, int pageId) {
        // Two of the margins are raised to at least 1.5 mm before mm2Pix converts them, so 0 mm
        // becomes 1.5 mm and 3 mm stays 3 mm; the other values pass through unchanged.
        return super.generatePageData(resultCode, imgBuffer, bufferLen, nTop,
                mm2Pix(Math.max(lmmMarginInMm, 1.5)), nRight, mm2Pix(Math.max(tmmMarginInMm, 1.5)),
                nBottom, pageId);
    }

    @Override
    public void sendPageInfo(PageQuantity pageToSend) {
        PageData data;
        synchronized (lock) {
            PrintLog.logDebug(TAG, "sendPageInfo", "获得printLock锁");
            // No new page starts when the task is idle, cancelled or failed.
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                PrintLog.logDebug(TAG, "sendPageInfo", "state： " + printState.get());
                return;
            }
            PageData pd = (PageData) pageToSend.data;
            byte[] b = pd.bytes;
            // Blank rows are counted at both ends and subtracted from widthDots, so widthDots 400
            // with 20 leading and 30 trailing blank rows gives a content height of 350.
            int startMargin = BitmapEncoder.countLeadingBlankRows(b, pd.heightDots);
            int endMargin = BitmapEncoder.countTrailingBlankRows(b, pd.heightDots);
            int contentHeight = pd.widthDots - startMargin - endMargin;
            // When the trailing blank count covers the whole page, the page is replaced by one
            // empty packet of 36 lines with heightDots 30 and no start margin, so an empty page
            // still goes out.
            if (pd.widthDots == endMargin) {
                List t = new ArrayList<>();
                //空白
                contentHeight = 36;
                List list = new ArrayList<>();
                list.add(BitmapEncoder.buildEmptyPacket(contentHeight, (byte) 0x00, (byte) 0x00));

                t.add(list);
                pd = BitmapEncoder.toPrintData(t);
                pd.widthDots = contentHeight;
                pd.heightDots = 30;

                startMargin = 0;
            } else {
                // Otherwise the page is re-encoded with the black-line and cache flags, and
                // widthDots becomes the trimmed height that sendPage compares with maxPacket.
                pd = createPageData(b, pd.heightDots, pd.widthDots, true, true);
                pd.widthDots = contentHeight;
            }
            data = pd;
            sendPageStart();
            // The begin margin sent is at least mm2Pix(1.5), even when the page has fewer leading
            // blank rows.
            sendPage(pd, contentHeight, Math.max(startMargin, mm2Pix(1.5)), pageToSend.remain);
        }
        // Bulk data goes out without lock, so task cleanup that takes lock is not
        // blocked for the whole transfer.
        sendPrintData(data);
        synchronized (lock) {
            // The state is checked again after the unlocked transfer, so a job cancelled or failed
            // meanwhile gets no end-page command.
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                PrintLog.logDebug(TAG, "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendEndPage();
        }
    }


    @Override
    public synchronized boolean pollPrinterStatus(boolean isWaitPage) {
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return true;
        }
        PrintLog.logDebug(TAG, "waitProgress", "开始发送数据a3：" + printState.get());
        byte[] response = DataSend.printWaitPageNumber(outputStream, inputStream);
        if (response == null) {
            PrintCommands.heartbeatEnabled = true;
            handleException(new JCPrinter.PrinterException(5632));
        } else if (Arrays.equals(response, new byte[30])) {
            emptyCount++;
            PrintLog.logDebug(TAG, "waitProgress", "emptyCount:" + emptyCount);
            if (emptyCount >= 5) {
                PrintCommands.heartbeatEnabled = true;
                handleException(new JCPrinter.PrinterException(5632));
                return true;
            }
        } else {
            emptyCount = 0;
        }
        // handleException above may have changed the state, so it is read again before parsing.
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return false;
        }
        // A status packet has header 0x55 0x55 0xB3, a length byte at +3 and tail 0xAA 0xAA at
        // +length+5 and +length+6; length 10 at index 0 puts the tail at 15 and 16.
        int packetIndex = DataResolveUtil.getByteIndexOf(response, PrintCommands.cmdTypeSeventySeven);
        if (packetIndex != -1) {
            try {
                if (response[packetIndex] == 85
                        && response[packetIndex + 1] == 85
                        && response[packetIndex + 2] == -77) {
                    byte packetLen = response[packetIndex + 3];
                    int lastByteIndex = packetIndex + packetLen + 5;
                    if (response[lastByteIndex] == -86
                            && response[lastByteIndex + 1] == -86) {
                        if (response.length >= packetIndex + 8) {
                            // Spare packet count is big-endian from +8 and +9: bytes 0x01 0x2C
                            // give 256 + 44 = 300.
                            int spare = ByteUtil.byte2int(response[packetIndex + 8]);
                            sparePacket = spare << 8;
                            int spare2 = ByteUtil.byte2int(response[packetIndex + 9]);

                            sparePacket += spare2;
                            PrintLog.logDebug(TAG, "waitProgress", "sparePacket is " + sparePacket);
                        }

                        if (response.length >= packetIndex + 6) {
                            // Page counter is high byte +4 (signed) and low byte +5, status is +6;
                            // a change in either resets timeoutCount, so a pause or steady
                            // progress does not time out.
                            int page = (response[packetIndex + 4] << 8) + ByteUtil.byte2int(response[packetIndex + 5]);
                            int status = ByteUtil.byte2int(response[packetIndex + 6]);
                            //进入暂停或其他状态后都将时间重置为0
                            if (status != lastStatus) {
                                lastStatus = status;
                                timeoutCount = 0;
                            }
                            if (page != lastPage) {
                                timeoutCount = 0;
                                PrintLog.logInfo(TAG, "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(response));
                                // Every page the counter moved is counted once: lastPage 3 and
                                // page 5 decrement the task twice, with a progress callback each
                                // time, 10 ms apart.
                                int pageGap = page - lastPage;
                                lastPage = page;
                                PrintLog.logInfo(TAG, "waitProgress", "   设置lastPage:" + lastPage);
                                if (pageQuantity != null) {
                                    for (int pi = 0; pi < pageGap && pageQuantity != null; pi++) {
                                        pageQuantity.decrement();
                                        totalPrints--;

                                        PrintLog.logInfo(TAG, "waitProgress", "pagePrintTask:" + pageQuantity.toString());
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        HashMap<String, Object> statusInfo = new HashMap<>();
                                        statusInfo.put("time", 0);
                                        // statusInfo starts with time 0 and is filled by
                                        // onStatusParsed from this packet before going to the
                                        // progress callback.
                                        onStatusParsed(statusInfo, response, packetIndex, packetLen);
                                        notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone(), statusInfo);
                                        // A finished task is removed and the next queued one
                                        // becomes current. When none is left, current is cleared
                                        // under lock.
                                        synchronized (lock) {
                                        if (pageQuantity.isFinished()) {
                                            //任务已完成，从列表中移除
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
                        if (response.length >= (packetIndex + 11)) {
                            // The pause byte at +11 is stored for other code to read.
                            pause = response[packetIndex + 11];
                        }
                        // A positive error byte at +10 is shifted left by 8 and remapped by
                        // onPrinterError, so 14 becomes 3584 and is reported as 3328.
                        if (response.length >= packetIndex + 10 && response[packetIndex + 10] > 0) {
                            onPrinterError(new JCPrinter.PrinterException(response[packetIndex + 10] << 8));
                            return true;
                        }
                    } else {
                        // A tail mismatch means a partial packet: it counts one timeout tick only
                        // while printing and waiting for a page, and returns false so the caller
                        // can poll again.
                        PrintLog.logDebug(TAG, "waitProgress", "包不完整：" + ByteUtil.toHexLog(response));
                        if (printState.get() == 1 && isWaitPage) {
                            timeoutCount++;
                        }
                        return false;
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // 数据包不完整时忽略，继续检查异常包
            }
        }
        // An abnormal packet has header 0x55 0x55 0xDB and its code at +4; at least five bytes
        // from its start are required, and the code is shifted left by 8 and passed straight to
        // handleException without onPrinterError's remapping.
        int abnormalPacketIndex = DataResolveUtil.getByteIndexOf(response, PrintCommands.cmdTypeThirtySeven);
        if (abnormalPacketIndex != -1) {
            if (response.length > (abnormalPacketIndex + 4)) {
                if (response[abnormalPacketIndex] == 85
                        && response[abnormalPacketIndex + 1] == 85
                        && response[abnormalPacketIndex + 2] == -37) {
                    handleException(new JCPrinter.PrinterException(response[abnormalPacketIndex + 4] << 8));
                    return true;
                }
            }
        }
        // A reply that did not end polling counts one tick while printing and waiting for a page;
        // only a status or page change resets the count.
        if (printState.get() == 1 && isWaitPage) {
            timeoutCount++;
        }

        if (timeoutCount <= maxTimeoutCount) {
            return false;
        } else {
            PrintLog.logDebug(TAG, "waitProgressAlways", "超时抛出异常：");
            PrintCommands.heartbeatEnabled = true;
            throw new JCPrinter.PrinterException(5644);
        }
    }

    //发送页码信息
    public void sendPage(final PageData pageData, final int lineCount, final int beginMargin, int remainPage) {
        // A page whose trimmed height reaches maxPacket is announced with a remaining count of 1
        // instead of the task's remaining copies.
        if (pageData.widthDots >= maxPacket) {
            remainPage = 1;
        }
        int val;
        // The page size goes out while holding DataSend.sendDataLock, so it cannot interleave with
        // other sends that take that lock; any nonzero result becomes error 5642.
        synchronized (DataSend.sendDataLock) {
            val = DataSend.sendPageSize(lineCount, pageData.heightDots, remainPage, beginMargin, false, outputStream, inputStream, callback);
        }
        if (val != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }


    @Override
    public void onPrinterError(JCPrinter.PrinterException e) {
        // Remaps 3584 to 3328, 3840 to 3072 and 2560 to 5120; the else-if chain applies at most
        // one mapping, and other codes pass through unchanged.
        if (e.errorCode == 3584) {
            e.errorCode = 3328;
        } else if (e.errorCode == 3840) {
            e.errorCode = 3072;
        } else if (e.errorCode == 2560) {
            e.errorCode = 5120;
        }
        handleException(e);
    }
}
