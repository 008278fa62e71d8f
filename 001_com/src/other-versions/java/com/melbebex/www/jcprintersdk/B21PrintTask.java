/*
 * Drives a print job on a 384-dot, 8 dots/mm printer. beginJob sends the job start. queuePage
 * records each page and sends it through sendPageInfo: page start, size, line data, page end.
 * sendPrintData streams each line's packets only while the printer reports enough spare buffer,
 * and waits for each line to be acknowledged. checkPrintStatus polls the printer, refreshes
 * sparePacket, advances pagePrintTask and totalPages as pages print, and raises errors. pause,
 * resume and cancelJob change the shared state field, which every sending loop rechecks so it
 * stops or waits. printLock keeps page framing apart from those calls.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.PrintData;
import com.melbebex.www.jcprintersdk.printer.PrintDataBuilder;
import com.melbebex.www.jcprintersdk.printer.ProtocolV3PrinterTask;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class B21PrintTask extends ProtocolV3PrinterTask {
    public static B21PrintTask instance;

    /**
     * 单例模式
     */
    public static B21PrintTask getInstance4() {
        // The instance is created lazily. The second check inside the class lock keeps two racing
        // threads from each creating one.
        if (instance == null) {

            synchronized (B21PrintTask.class) {

                if (instance == null) {

                    instance = new B21PrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] getMargins(int printerDirection, int labelHeight, double marginsType, double labelSpacing) {
        //检查是否需要切边
        int margins = BitmapFileUtils.getTrimming(
                labelHeight,
                (int) marginsType,
                (int) labelSpacing,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
                getPrintWidth()
        );
        if (margins > 0) {
            // The trim from getTrimming goes on both sides, at positions 1 and 3. Position 2 is
            // mm2Pix(1) for direction 2 and mm2Pix(0) for any other direction.
            return new int[]{0, margins, mm2Pix(getScaleFactor(printerDirection)), margins};
        } else {
            return new int[]{0, 0, mm2Pix(getScaleFactor(printerDirection)), 0};
        }
    }

    /**
     * 获取缩放因子
     */
    public double getScaleFactor(int format) {
        if (format == 2) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 打印宽度
     */
    @Override
    public int getPrintWidth() {
        // 384 dots at 8 dots per mm gives a 48 mm printable width.
        return 384;
    }

    /**
     * 打印头密度
     */
    @Override
    public float getDotsPerMm() {
        return 8;
    }

    /**
     * 发送Page指令
     */
    @Override
    public void beginJob() {
        //不在打印中时发送开始打印指令
        if (state.get() != 1) {
            // The start instruction carries totalPages and is sent only when not already printing
            // (state 1). A repeat call mid-job just keeps state 1. A nonzero reply throws 2306
            // before the state changes.
            if (DataSend.printStartInstructionSendV3(
                    outputStream,
                    inputStream,
                    totalPages) != 0) {
                //打印失败
                throw new JCPrinter.PrinterException(2306);
            }
        }
        PrintLog.info("B21C2BZXPrintTask", "sendPrintStart", "设置为PRINT_STATE_START");
        //设置状态为打印中
        state.set(1);
    }

    /**
     * 将打印页记录到缓存队列
     * @param printTask
     */
    @Override
    public void queuePage(PagePrintTask printTask) {
        // The first page queued becomes pagePrintTask, the page whose copies checkPrintStatus
        // counts. Later pages wait in pageQueue until it finishes.
        synchronized (printLock) {
            if (pagePrintTask == null) {
                pagePrintTask = printTask;
            }
            if (printTask == null) {
                PrintLog.debug("B21C2BZXPrintTask", "sendPageData", "无数据");
                return;
            }
            PrintLog.debug("B21C2BZXPrintTask", "sendPageData", "printTask:" + printTask.toString() + " page_height:" + ((PrintData) printTask.data).height + "   maxPacket:" + maxPacket);
            // In state 4 the page is neither queued nor sent; it goes straight to onError as a
            // one-element list.
            if (state.get() == 4) {
                //该状态下不再发送，立即将此页回调为失败
                ArrayList<PagePrintTask> failureList = new ArrayList<>();
                failureList.add(printTask);
                needDataCallBack.onError(new ArrayList<>(failureList));
                return;
            }
            pageQueue.add(printTask);
        }
        //状态为 0、3、4 时不发送打印数据
        if (state.get() != 0 && state.get() != 3 && state.get() != 4) {
            // Sending runs outside printLock, and only in states other than 0, 3 and 4.
            // sendPageInfo takes the lock itself just around the page framing.
            try {
                // A page taller than maxPacket is sent in full once per copy, with state rechecked
                // before each; 3 copies mean three sends that each announce one copy. A smaller
                // page is sent once, with its copy count in the size command.
                if (((PrintData) printTask.data).height > maxPacket) {
                    //一页的数据超出缓存范围，每次只发送一份printTask
                    for (int i = 0; i < printTask.copies; i++) {
                        if (state.get() == 0) {
                            return;
                        }
                        if (state.get() == 3) {
                            return;
                        }
                        if (state.get() == 4) {
                            return;
                        }
                        sendPageInfo(printTask);
                    }
                } else {
                    sendPageInfo(printTask);
                }
                // need() asks for the next page only if the job is still live after sending. In
                // states 0, 3 and 4 this returns silently.
                if (state.get() == 0) {
                    return;
                }
                if (state.get() == 3) {
                    return;
                }
                if (state.get() == 4) {
                    return;
                }
                //page数据发送完成，发出回调
                needDataCallBack.need();
            } catch (JCPrinter.PrinterException e) {
                handleError(e);
            }
        }
    }

    /**
     * 发送打印宽度高度和打印份数指令
     * @param page
     */
    @Override
    public void sendPageInfo(PagePrintTask page) {
        // While paused (state 2) this polls about every 110 ms. printLock.wait releases the lock
        // for its 10 ms slice, letting resume or cancelJob in, but Thread.sleep keeps holding it.
        synchronized (printLock) {
            PrintLog.debug("B21C2BZXPrintTask", "sendPageInfo", "获得printLock锁");
            while (state.get() == 2) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    printLock.wait(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (state.get() == 0 || state.get() == 3 || state.get() == 4) {
                PrintLog.debug("B21C2BZXPrintTask", "sendPageInfo", "state： " + state.get());
                return;
            }
            sendPageStart();
            sendPageSize(page);
        }
        // Line data is streamed without printLock, so pause and cancelJob can change state
        // mid-page. The page end is sent only if the job is still live afterwards.
        PrintData data = (PrintData) page.data;
        sendPrintData(data);
        synchronized (printLock) {
            if (state.get() == 0 || state.get() == 3 || state.get() == 4) {
                PrintLog.debug("B21C2BZXPrintTask", "sendPageInfo", "state： " + state.get());
                return;
            }
            sendEndPage();
        }
    }

    /**
     * 发送页面高度、宽度和份数
     * @param page
     */
    @Override
    public void sendPageSize(PagePrintTask page) {
        // Height, width and copy count are written under sendDataLock, the lock the
        // acknowledgement check also takes, so the two don't interleave on the shared streams. A
        // nonzero reply throws 5642.
        PrintData data = (PrintData) page.data;
        //数据高度超出缓存时每次只发送一份
        int numbers = data.height > maxPacket ? 1 : page.copies;
        //打印数据高度+宽度+份数
        synchronized (DataSend.sendDataLock) {
            if (DataSend.sendPageSize(data.height, data.width, numbers, outputStream, inputStream, printCallback) != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    /**
     * 发送打印数据
     * @param printData
     */
    @Override
    public void sendPrintData(PrintData printData) {
        //当前页数据
        int lastLineNumber = printData.height;
        // Each line's packets are sent, then confirmed through sendPacketWithRetry before the next
        // line. lastLineNumber holds the height not yet confirmed and packetNumber counts lines;
        // together they give the line number the printer must acknowledge.
        PrintLog.debug("B21C2BZXPrintTask", "sendPrintData", "pageHeight is " + lastLineNumber);
        int packetNumber = 1; //包计数器
        for (PrintData.PrintLine line : printData.lines) {
            //是否需要更换page
            boolean needBreak = false;
            // The loop only repeats the same line after a wait. needBreak is set once the line is
            // sent and confirmed.
            while (!needBreak) {
                if (state.get() == 0 || state.get() == 3 || state.get() == 4) {
                    PrintLog.debug("B21C2BZXPrintTask", "sendPrintData", "state： " + state.get());
                    return;
                }
                //检查打印机是否有剩余空间
                if (sparePacket <= this.packetSize && sparePacket <= printData.height) {
                    // Flow control: the line is held back while sparePacket is at most packetSize
                    // and at most the page height. With packetSize 100 and height 250, a
                    // sparePacket of 80 waits and 120 proceeds. While waiting,
                    // checkPrintStatus(false) refreshes sparePacket without counting toward the
                    // timeout.
                    try {
                        if (state.get() == 2) {
                            //暂停中，等待后重新检查
                            Thread.sleep(100);
                            synchronized (printLock) {
                                printLock.wait(5);
                            }
                            continue;
                        }

                        if (state.get() == 0 || state.get() == 3 || state.get() == 4) {
                            PrintLog.debug("B21C2BZXPrintTask", "sendPrintData", "state： " + state.get());
                            return;
                        }

                        //剩余空间不足的情况
                        PrintLog.debug("B21C2BZXPrintTask", "sendPrintData", "空间不足 " + sparePacket);

                        checkPrintStatus(false);
                        //没空才sleep
                        Thread.sleep(100);
                        synchronized (printLock) {
                            printLock.wait(5);
                        }
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                //在发送前再次判断暂停状态
                while (state.get() == 2) {
                    // A pause can arrive after the space check passed, so sending waits here until
                    // state leaves 2. printLock is held only for each 5 ms wait.
                    try {
                        Thread.sleep(100);
                        try {
                            synchronized (printLock) {
                                printLock.wait(5);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    PrintLog.debug("B21C2BZXPrintTask", "sendPrintData", "暂停等待中： " + state.get());
                }
                //发送前再次判断打印状态
                if (state.get() == 0 || state.get() == 3 || state.get() == 4) {
                    PrintLog.debug("B21C2BZXPrintTask", "sendPrintData", "state： " + state.get());
                    return;
                }
                //每行行数据都要被拆成多个包才能发送
                for (PrintData.PacketData packet : line.packets) {
                    sendPacket(packet);
                }
                int sendLineNumber;
                // The acknowledgement target is packetNumber times packetSize while a full packet
                // of height remains, else the whole page height. With height 250 and packetSize
                // 100, the lines give 100, then 200, then 250, since only 50 is left.
                if (lastLineNumber < packetSize) {
                    //剩余高度不足一包时使用整页高度
                    sendLineNumber = printData.height;
                } else {
                    sendLineNumber = packetNumber * packetSize;
                }
                //每发送一个包,剩余空间减去该包占用的空间
                sparePacket -= packetSize;
                // The decrement just made is only an estimate until checkPrintStatus overwrites
                // sparePacket with the printer's reported value.
                PrintLog.debug("B21C2BZXPrintTask", "sendPrintData", "sparePacket is " + sparePacket + " packetsize:" + packetSize + "   maxPacket:" + maxPacket);
                //上一行的数据已经发送完成，在发送下行前应等待响应并且检查丢包的情况
                if (sendPacketWithRetry(sendLineNumber, line) == 1) {
                    lastLineNumber -= packetSize;
                }
                packetNumber++;
                needBreak = true;
            }
            //发送行后结束，发送下一行数据
        }
    }

    /**
     * 暂停打印
     *
     * @param is
     * @param os
     */
    @Override
    public void pause(InputStream is, OutputStream os) {
        // In state 4, the pending pages are reported as failed, an end-job check runs with its
        // errors ignored, and the status listener is switched back on. Otherwise, state becomes 2
        // under printLock, the pause command is sent, and waitProgress and a 1 s sleep follow, all
        // while the lock is held so no new page can be framed. Both paths end with onPause(true),
        // even if the command threw.
        PrintLog.debug("B21C2BZXPrintTask", "pause", "begin");
        if (state.get() == 4) {
            waitProgress();
            needDataCallBack.onError(pageQueue);
            try {
                DataCheck.checkEndJob(
                        15,
                        os,
                        is,
                        printCallback);
            } catch (Exception e) {
                //错误不处理
            }
            //启用状态监听
            PrinterStatusFlag.getInstance().setEnabled(true);
            if (printCallback != null) {
                printCallback.onPause(true);
            }
            PrintLog.debug("B21C2BZXPrintTask", "pause", "end, state:" + state.get());
        } else {
            synchronized (printLock) {
                PrintLog.debug("B21C2BZXPrintTask", "pause", "获得printLock锁");
                state.set(2);
                try {
                    //发送暂停指令
                    DataSend.sendPauseOrResume(
                            true,
                            os,
                            is,
                            printCallback);
                    //等待结束
                    waitProgress();
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (printCallback != null) {
                    printCallback.onPause(true);
                }
                PrintLog.debug("B21C2BZXPrintTask", "pause", "end, state:" + state.get());
            }
        }
    }

    /**
     * 继续打印
     */
    @Override
    public void resume(InputStream is, OutputStream os) {
        // The status listener is switched off on both paths. When not paused, state is reset to 0
        // and printPage() runs. When paused, the resume command is sent under printLock and state
        // returns to 1 in finally even if the command throws; a 1 s sleep then follows outside the
        // lock.
        PrintLog.debug("B21C2BZXPrintTask", "resume", "begin");
        //停用状态监听
        PrinterStatusFlag.getInstance().setEnabled(false);
        //如果不是暂停状态，不进行继续打印操作
        if (state.get() != 2) {
            //重置状态
            state.set(0);
            printPage();
        } else {
            //发送继续指令
            synchronized (printLock) {
                PrintLog.debug("B21C2BZXPrintTask", "resume", "获得printLock锁");
                try {
                    DataSend.sendPauseOrResume(
                            false,
                            os,
                            is,
                            printCallback);
                } catch (Exception e) {
                    //不关注返回结果
                } finally {
                    //设置状态
                    state.set(1);
                    PrintLog.debug("B21C2BZXPrintTask", "resume", "end " + state.get());
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean cancelJob(OutputStream os, InputStream is, PrintCallback callback) {
        PrintLog.debug("B21C2BZXPrintTask", "cancelJob", "call method");
        // sCancelJob and state 3 are set before taking printLock. sendPrintData streams without
        // that lock and polls state, so it stops at its next check.
        DataSend.sCancelJob = true;
        state.set(3);
        synchronized (printLock) {
            PrintLog.debug("B21C2BZXPrintTask", "cancelJob", "获得printLock锁");
            try {
                // stopJob runs, the executor is interrupted and a 1 s sleep follows. The listener
                // is then re-enabled and pagePrintTask cleared, so queuePage makes the next job's
                // first page current. The method returns true whatever happened here.
                stopJob();
                if (executor != null) {
                    executor.shutdownNow();
                }
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PrintLog.debug("B21C2BZXPrintTask", "cancelJob", "end " + state.get());
            PrinterStatusFlag.getInstance().setEnabled(true);
            pagePrintTask = null;
        }
        return true;
    }

    /**
     * 构建页面打印数据
     *
     * @param dp
     * @return
     */
    @Override
    public PrintData buildPageData(byte[] dp, int offsetY, int printMode, boolean isMain, boolean laserOrThermal) { //载入数据
        // packetSize is passed so lines are split to the size that sendPrintData's flow control
        // and acknowledgement arithmetic assume.
        return PrintDataBuilder.build(dp, offsetY, printMode, packetSize, getPrintWidth(), isMain, laserOrThermal);
    }

    /**
     * This makes up to 10 acknowledgement checks for line number i, each under sendDataLock. 1
     * means confirmed, and 3 resends every packet of the line before checking again; any other
     * result just checks again. After the tenth failure 1539 is thrown, so callers only ever see
     * 1.
     */
    @Override
    public int sendPacketWithRetry(int i, PrintData.PrintLine line) {
        int result;
        for (int retry = 0; retry < 10; ++retry) {
            synchronized (DataSend.sendDataLock) {

                result = DataCheck.printCheckDataDataResend(
                        outputStream,
                        inputStream,
                        i,
                        state.get() == 0
                );
            }
            PrintLog.info("B21C2BZXPrintTask", "sendPrintData", "result:" + result);
            if (result == 1) {
                return 1;
            }
            if (result == 3) {
                //重新发送该行拆分出的所有包
                PrintData.PacketData[] packets = line.packets;
                int packetCount = packets.length;
                for (int index = 0; index < packetCount; ++index) {
                    PrintData.PacketData packet = packets[index];
                    sendPacket(packet);
                }
            }
        }
        throw new JCPrinter.PrinterException(1539);
    }

    /**
     * 检查打印机打印状态
     *
     * @param countTimeout
     * @return
     */
    @Override
    public synchronized boolean checkPrintStatus(boolean countTimeout) {
        //超出范围则立即退出
        if (state.get() == 0 || state.get() == 3 || state.get() == 4) {
            // One poll of the printer, synchronized on this task. It returns true at once if state
            // is already 0, 3 or 4, and true after the empty-reply limit and the error-code paths.
            return true;
        }
        PrintLog.debug("B21C2BZXPrintTask", "waitProgress", "开始发送数据a3");
        byte[] response = DataSend.printWaitPageNumber(outputStream, inputStream);
        if (response == null) {
            //停止发送数据
            ProtocolConstants.stopSendData = true;
            handleError(new JCPrinter.PrinterException(5632));
        } else if (Arrays.equals(response, new byte[30])) {
            ++emptyCount;
            PrintLog.debug("B21C2BZXPrintTask", "waitProgress", "emptyCount:" + emptyCount);
            if (emptyCount >= 5) {
                //停止发送数据
                ProtocolConstants.stopSendData = true;
                handleError(new JCPrinter.PrinterException(5632));
                return true;
            }
        } else {
            emptyCount = 0;
        }
        if (state.get() == 0) {
            return false;
        }
        //停止校验打印状态
        if (state.get() == 3) {
            return false;
        }
        //获取部分状态判断错误码
        int offset = DataResloveUtil.getByteIndexOf(response, ProtocolConstants.D1_CHECK_HEAD);
        // In the 0x55 0x55 0xB3 status frame, spare buffer sits at bytes 8 and 9 and the current
        // page at bytes 4 and 5 after the header. Each is the high byte shifted by 8 plus the
        // unsigned low byte, so 0x01 0x20 gives 288. Each field is read only if the reply is long
        // enough.
        if (offset != -1 && response[offset] == 0x55 && response[offset + 1] == 0x55 && response[offset + 2] == (byte) 0xB3) {
            if (response.length >= offset + 10) {
                int spare = response[offset + 8] << 8;//剩余空间高字节
                spare += ByteUtil.byte2int(response[offset + 9]);//剩余空间低字节
                sparePacket = spare;
                PrintLog.debug("B21C2BZXPrintTask", "waitProgress", "sparePacket is " + sparePacket);
            }
            if (response.length >= offset + 6) {
                //当前打印页数
                int page = (response[offset + 4] << 8) + ByteUtil.byte2int(response[offset + 5]);
                // Progress is the difference from lastPage. With lastPage 3 and page 5,
                // pagePrinted runs twice, totalPages falls by 2, and updateLiveWallpaper runs once
                // per page.
                if (page != lastPage) {
                    // A page change resets timeoutCount, so the timeout counts only polls without
                    // progress.
                    timeoutCount = 0;
                    PrintLog.info("B21C2BZXPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(response));
                    //发送进度
                    int value = page - lastPage;
                    lastPage = page;
                    PrintLog.info("B21C2BZXPrintTask", "waitProgress", "   设置lastPage:" + lastPage);
                    if (pagePrintTask != null) {
                        for (int i = 0; i < value && pagePrintTask != null; ++i) {
                            pagePrintTask.pagePrinted();
                            --totalPages;
                            PrintLog.info("B21C2BZXPrintTask", "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            updateLiveWallpaper(pagePrintTask.getPageIndex(), pagePrintTask.getCopyIndex());
                            //缓存页数删除
                            if (pagePrintTask.isFinished()) {
                                //当前卷印结束后更新pagePrintTask
                                pageQueue.remove(pagePrintTask);
                                // A finished task leaves pageQueue and the next head becomes
                                // current. If the queue is empty, the current task is cleared
                                // under printLock and the queue is re-read, picking up a page
                                // queuePage added meanwhile.
                                if (pageQueue.size() > 0) {
                                    pagePrintTask = pageQueue.get(0);
                                } else {
                                    synchronized (printLock) {
                                        if (pagePrintTask != null) {
                                            pagePrintTask = null;
                                        }
                                        if (pageQueue.size() > 0) {
                                            pagePrintTask = pageQueue.get(0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            //检测打印机运行状态
            if (response.length >= offset + 11) {
                // A positive status byte at offset 10 is raised shifted left 8 bits, so 3 becomes
                // 768. The 0xDB error frame below is handled the same way.
                if (response[offset + 10] > 0) {
                    handleError(new JCPrinter.PrinterException(response[offset + 10] << 8));
                    return true;
                }
            }
        }
        //获取错误状态判断错误码
        int errorOffset = DataResloveUtil.getByteIndexOf(response, ProtocolConstants.D1_CHECK_ERROR_HEAD);
        if (errorOffset != -1 && response[errorOffset] == 0x55 && response[errorOffset + 1] == 0x55 && response[errorOffset + 2] == (byte) 0xDB) {
            //头部之后第五个字节为错误代码
            handleError(new JCPrinter.PrinterException(response[errorOffset + 4] << 8));
            return true;
        }
        //统计等待次数
        if (state.get() == 1 && countTimeout) ++timeoutCount;
        // timeoutCount grows only in state 1 when the caller asked for counting. The 201st such
        // poll without progress stops sending and throws 5644.
        if (timeoutCount > 200) {
            ProtocolConstants.stopSendData = true;
            throw new JCPrinter.PrinterException(5644);
        }
        return false;
    }
}
