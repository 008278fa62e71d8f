/*
 * Prints one page at a time. printPage holds the shared lock while it sends the start, optional
 * RFID write, size, quantity, data and end-page commands. It then runs waitProgressResponse, which
 * polls waitProgress until the page quantity is finished or the state leaves 1. waitProgress reads
 * printer replies: it turns a lock reply into a PrinterException, and it turns page-end replies
 * into progress callbacks, using lastPage to count how many pages advanced. cancelJob synchronizes
 * on the same lock, so while printPage is running it can enter only during a lock.wait call.
 * cancelJob then moves the state to 3, which stops both wait loops.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * B32新协议打印任务
 */
public class B32NewPrintTask extends ProtocolV2PrintTask {

    // 单例
    public static volatile B32NewPrintTask instance;

    // 单例
    public static B32NewPrintTask getInstance() {
        // Double-checked lazy creation: the volatile field makes the instance built inside the
        // synchronized block visible to threads that read it without the lock.
        if (instance == null) {
            synchronized (B32NewPrintTask.class) {
                if (instance == null) {
                    instance = new B32NewPrintTask();
                }
            }
        }
        return instance;
    }

    public B32NewPrintTask() {
    }

    @Override
    public void printPage() {
        PrintLog.logDebug("B32NewPrintTask", "printPage", "method begin");
        // An empty ignore list means no reply error is filtered out during this page, unlike the
        // D11 task, which ignores 0x0A.
        DataProcess.setIgnoredErrors(new byte[]{});
        // 禁用完善设置
        PrintStateHolder.getInstance().setEnabled(false);
        // Cleared at the start of every page, so a cancel from an earlier page no longer makes
        // waitProgressResponse swallow errors.
        cancelRequested = false;
        try {
            // The monitor stays held for the whole page, progress loop included. Because wait
            // releases the monitor and Thread.sleep does not, a cancelJob on another thread gets
            // in only during the lock.wait calls.
            synchronized (lock) {
                PrintLog.logDebug("B32NewPrintTask", "printPage", "start print begin");
                // From state 0 the page counter is reset and the job start is sent. The state is
                // then checked again, so if the start leaves it at 1, this same call goes on to
                // send the page.
                if (printState.get() == 0) {
                    lastPage = 0;
                    sendStartInstruction();
                }
                if (printState.get() == 1) {
                    //发送开始页指令
                    sendPageStart();

                    // RFID data is written only when the quantity carries a non-empty payload and
                    // the printer type is 2050 or 2052. It goes after page start and before the
                    // page size.
                    if (pageQuantity.payload != null && pageQuantity.payload.length > 0) {
                        if (2050 == JCPrinter.printerType || 2052 == JCPrinter.printerType) {
                            //发送写入RFID指令
                            sendWriteRFID(pageQuantity.payload);
                        }
                    }
                    // 向打印头中写数据
                    sendPageSize(pageData);
                    // 打印页补偿数据
                    sendPageQuantity(pageQuantity.remain);
                    //获取结束指令
                    sendPrintData(pageData);
                    // 打印页面
                    sendEndPage();
                    try {
                        // Releases the lock for up to 10 ms, giving a pending cancelJob a chance
                        // to run before progress polling starts.
                        lock.wait(10);
                    } catch (Exception e) {

                    }
                    // Blocks until every copy is counted or the state leaves 1.
                    waitProgressResponse();
                } else {
                    PrintLog.logError("B32NewPrintTask", "printPage", "failed to send page data cause of wrong state:" + printState.get());
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // A printer error marks state 4 before it is passed to handleException.
            printState.set(4);
            handleException(e);
        }
        PrintLog.logDebug("B32NewPrintTask", "printPage", "end");
    }

    /**
     * Set by cancelJob and cleared by printPage. While it is true, waitProgressResponse swallows
     * errors from waitProgress instead of rethrowing them.
     */
    public boolean cancelRequested = false;

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        PrintLog.logDebug("B32NewPrintTask", "cancelJob", " begin");
        // Set before blocking on the lock, so errors raised on the printing thread while this call
        // waits for the monitor are already swallowed.
        cancelRequested = true;
        synchronized (lock) {
            // In state 2 or 6 only the end-job check runs, with 15 as its first argument, and its
            // failure is just printed. The method then returns true without the cancel command,
            // sendEndJob or re-enabling PrintStateHolder.
            if (printState.get() == 2 || printState.get() == 6) {
                try {
                    DataCheck.checkEndJob(15, outputStream, inputStream, callback);
                } catch (Exception e) {
                    // 页码返回异常
                    e.printStackTrace();
                }

                return true;
            }
        }
        synchronized (lock) {
            // In state 1 the cancel result is ignored. sendEndJob then runs for every state that
            // reaches here, and state always ends at 3.
            if (printState.get() == 1) {
                // 发送取消指令，不关心是否成功
                DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                try {
                    lock.wait(10);
                    printState.set(3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // 结束任务
            sendEndJob();
            // State 3 makes waitProgress return false on its next reply and ends
            // waitProgressResponse's loop, whose condition needs state 1.
            printState.set(3);
        }
        // 启用完善设置
        PrintStateHolder.getInstance().setEnabled(true);
        PrintLog.logDebug("B32NewPrintTask", "cancelJob", " end");
        return true;
    }

    @Override
    public boolean waitProgress() {
        byte[] data;
        // Polls up to 300 times and sleeps 100 ms after each reply that is neither a page advance
        // nor a lock, so it gives up after about 30 seconds plus read time.
        for (int i = 0; i < 300; i++) {
            data = DataSend.printWaitPageNumber(outputStream, inputStream);
            if (data == null) {
                printState.set(4);
                throw new JCPrinter.PrinterException(5644);
            } else if (printState.get() == 2 || printState.get() == 3) {
                return false;
            } else {
                // The page-end marker is searched only when this first marker is absent. If the
                // marker is present but its bytes are not 0x55 0x55 0xDB, the reply is dropped and
                // polling continues.
                int index = indexOfBytes(data, PrintCommands.cmdTypeThirtySeven);
                if (index != -1) {
                    if (data[index] == (byte) 0x55 &&
                            data[index + 1] == (byte) 0x55 &&
                            data[index + 2] == (byte) 0xDB) {//锁定
                        PrintCommands.heartbeatEnabled = true;
                        printState.set(4);
                        // The byte at offset 4 is the error. 0x0a, 0x0f and 0x0e are remapped to
                        // 20, 12 and 13 before shifting, so 0x0a gives 20 << 8 = 5120 and an
                        // unmapped 0x03 gives 768. Without that byte the error is 5644.
                        if (index + 4 < data.length) {
                            if (data[index + 4] == 0x0a) {
                                data[index + 4] = 20;
                            } else if (data[index + 4] == 0x0f) {
                                data[index + 4] = 12;
                            } else if (data[index + 4] == 0x0e) {
                                data[index + 4] = 13;
                            }
                            throw new JCPrinter.PrinterException(data[index + 4] << 8);
                        } else {
                            throw new JCPrinter.PrinterException(5644);
                        }
                    }
                } else {
                    int onPageEnd = indexOfBytes(data, PrintCommands.cmdTypeSeventySeven);
                    if (onPageEnd != -1) {
                        if (data[onPageEnd] == (byte) 0x55 &&
                                data[onPageEnd + 1] == (byte) 0x55 &&
                                data[onPageEnd + 2] == (byte) 0xB3) {// 等待每页结束状态
                            // Six bytes from the marker are needed for the two-byte page number;
                            // for example, bytes 0x00 and 0x05 give page 5.
                            if (data.length >= onPageEnd + 6) {
                                int page = (data[onPageEnd + 4] << 8) + ByteUtil.byte2int(data[onPageEnd + 5]);
                                // A repeated page number is ignored and polling continues. A new
                                // one counts every page since lastPage, so lastPage 3 and page 5
                                // give two decrements and two progress callbacks.
                                if (page != lastPage) {
                                    PrintLog.logInfo("B32NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                                    int dPage = page - lastPage;
                                    lastPage = page;
                                    for (int j = 0; j < dPage; j++) {
                                        pageQuantity.decrement();
                                        notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone());
                                    }
                                    try {
                                        lock.wait(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Returning true lets waitProgressResponse recheck whether the
                                    // quantity is finished before polling again.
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
            }
        }

        // After 300 polls without progress, the heartbeat is re-enabled, the state is set to 4 and
        // the wait fails with 5644.
        PrintCommands.heartbeatEnabled = true;
        printState.set(4);
        throw new JCPrinter.PrinterException(5644);
    }

    @Override
    public int getPrintWidth() {
        // 864 dots at 11.81 dots per mm is about 73 mm of print width.
        return 864;
    }

    @Override
    public int[] getMargins(int bitmapWidth, int bitmapHeight, double printWidth, double printHeight) {
        //根据打印尺寸计算裁边
        int border = BitmapFileUtils.getTrimming(bitmapHeight, (int) printWidth, (int) printHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (border > 0) {
            return new int[]{0, border, mm2Pix(getMinOffsetMm(bitmapWidth)), border};
        } else {
            return new int[]{0, 0, mm2Pix(getMinOffsetMm(bitmapWidth)), 0};
        }
    }

    @Override
    public PageData createPageData(byte[] b, int imageType, int sum, boolean isPrintImg, boolean isOpenDithering) {
        // Ignores the caller's flags, so pages are always built with isPrintImg and
        // isOpenDithering false.
        return super.createPageData(b, imageType, sum, false, false);
    }

    /**
     * 获取最小位移的mm
     *
     * @param labelType 标签类型
     * @return double 最小位移的mm
     */
    public double getMinOffsetMm(int labelType) {
        // Only label type 2 gets a 1 mm offset; every other value gets 0 mm.
        if (labelType == 2) {
            return 1.0;
        } else {
            return 0.0;
        }
    }

    @Override
    public float getDotsPerMm() {
        return (float) 11.81;
    }


    public final void waitProgressResponse() {
        PrintLog.logDebug("B32NewPrintTask", "waitProgressResponse", "begin");
        // The loop ends when pageQuantity is null or finished, or when the state is no longer 1.
        while (pageQuantity != null && !pageQuantity.isFinished() && printState.get() == 1) {
            try {
                waitProgress();
            } catch (JCPrinter.PrinterException e) {
                PrintLog.logDebug("B32NewPrintTask", "waitProgressResponse", "error:" + e.errorCode);
                // During a cancel, errors are swallowed. waitProgress sets state 4 before each
                // throw it makes itself, so after a swallowed error the loop condition fails and
                // the loop exits.
                if (!cancelRequested) {
                    throw e;
                }
            } catch (Exception e) {
                PrintLog.logDebug("B32NewPrintTask", "waitProgressResponse", "error:" + e.getMessage());
                if (!cancelRequested) {
                    throw e;
                }
            }
        }
        PrintLog.logDebug("B32NewPrintTask", "waitProgressResponse", "end");
    }

    /**
     * 发送写入RFID
     *
     * @param setRFIDData RFID数据
     */
    public final void sendWriteRFID(byte[] setRFIDData) {
        PrintLog.logDebug("B32NewPrintTask", "sendWriteRFID", ByteUtil.toHexLog(setRFIDData));
        //发送写入RFID指令
        int sendWriteRFIDSuccess;
        try {
            sendWriteRFIDSuccess = DataSend.sendWriteRFID(setRFIDData, outputStream, inputStream, callback);
        } catch (IOException e) {
            sendWriteRFIDSuccess = -1;
        }
        // -3 becomes error 5120 and 0 is success. Any other status, or a failed write, is only
        // logged and printing continues.
        if (sendWriteRFIDSuccess == -3) {
            throw new JCPrinter.PrinterException(5120);
        } else if (sendWriteRFIDSuccess == 0) {
            PrintLog.logDebug("B32NewPrintTask", "sendWriteRFID", "success");
            return;
        }
        PrintLog.logDebug("B32NewPrintTask", "sendWriteRFID", "fail");
    }
}
