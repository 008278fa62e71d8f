/*
 * Polls the printer during a print job for page-completion reports. Each advance of the printer's
 * page counter becomes per-page progress notifications, and silence, repeated empty replies, an
 * error frame or a timeout become a PrinterException. It works on the streams, lock, counters and
 * printState inherited from PrintTaskB16. A call returns after the first page change, and lastPage
 * carries the counter into the next call. Every failure path re-enables
 * PrintCommands.heartbeatEnabled and sets printState to 4 before throwing.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.Arrays;

/**
 * 等待打印页数的情况
 */
public class PageProgressWaiter extends PrintTaskB16 {
    public static PageProgressWaiter instance;

    /**
     * 获得实例
     *
     * @return 实例
     */
    public static PageProgressWaiter getInstance5() {
        // Lazily creates the shared instance; the second null check inside the class lock stops
        // two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (PageProgressWaiter.class) {
                if (instance == null) {
                    instance = new PageProgressWaiter();
                }
            }
        }
        return instance;
    }


    /**
     * 等待进度变化
     *
     * @return 等待结果
     */
    @Override
    public boolean waitProgress() {
        // The empty-reply streak restarts on every call, so the five all-zero replies that cause
        // failure must all arrive within one call.
        waitCount = 0;
        int settingByte;
        byte[] receiveDataBytes;
        int dataBytesLength;
        int state;
        // Allows at most 300 reads per call; with the 100 ms pause after each non-empty reply that
        // brings no new page, this bounds the wait to roughly 30 seconds plus read time.
        for (int i = 0; i < 300; i++) {
            // 读打印机返回数据
            receiveDataBytes = DataSend.printWaitPageNumber(outputStream, inputStream);
            // 判断返回是否为空
            if (receiveDataBytes == null) {
                PrintCommands.heartbeatEnabled = true;
                printState.set(4);
                throw new JCPrinter.PrinterException(5644);
            }

            // 判断返回是否全为0
            if (Arrays.equals(receiveDataBytes, new byte[30])) {
                // 连续全0次数达到5次则失败
                waitCount++;
                if (waitCount == 5) {
                    PrintCommands.heartbeatEnabled = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(5644);
                }
            } else {
                waitCount = 0;
                // States 2 and 3 end the wait with false before the reply is parsed.
                if (printState.get() == 2 || printState.get() == 3) {
                    return false;
                }
                //Print Setting 设置信息
                settingByte = ProtocolV2PrintTask.indexOfBytes(receiveDataBytes, PrintCommands.cmdTypeThirtySeven);
                if (settingByte != -1) {
                    // 判断设置信息是否正确（0x55 0x55 0xDB）
                    if (receiveDataBytes[settingByte] == 85 &&
                            receiveDataBytes[settingByte + 1] == 85 &&
                            receiveDataBytes[settingByte + 2] == -37) {
                        // 解锁心跳包
                        PrintCommands.heartbeatEnabled = true;
                        printState.set(4);
                        int getSetting = settingByte + 4;
                        // If the frame ends before the status byte, the generic 5644 code is
                        // thrown instead.
                        if (getSetting < receiveDataBytes.length) {
                            // 状态码 0x11 按 0x0f 处理
                            if (receiveDataBytes[getSetting] == (byte) 0x11) {
                                receiveDataBytes[getSetting] = (byte) 0x0f;
                            }
                            // The status byte becomes the high byte of the error code, e.g. 0x0f
                            // gives 0x0F00 = 3840; Java bytes are signed, so a status of 0x80 or
                            // above gives a negative code.
                            state = receiveDataBytes[getSetting] << 8;

                            throw new JCPrinter.PrinterException(state);
                        } else {
                            throw new JCPrinter.PrinterException(5644);
                        }
                    }
                } else {
                    // Page Number Complete 设置当前打印状态（0x55 0x55 0xB3）
                    int pageNumberByte = ProtocolV2PrintTask.indexOfBytes(receiveDataBytes, PrintCommands.cmdTypeSeventySeven);
                    if (pageNumberByte != -1
                            && receiveDataBytes[pageNumberByte] == 85
                            && receiveDataBytes[pageNumberByte + 1] == 85
                            && receiveDataBytes[pageNumberByte + 2] == -77) {
                        if (receiveDataBytes.length >= pageNumberByte + 6) {
                            // The counter is big-endian: the high byte is shifted and the low byte
                            // is read unsigned, e.g. 0x01, 0xF4 gives 256 + 244 = 500.
                            state = (receiveDataBytes[pageNumberByte + 4] << 8) + ByteUtil.byte2int(receiveDataBytes[pageNumberByte + 5]);
                            // A repeated report of the same page falls through to the pause and
                            // the next read.
                            if (state != lastPage) {
                                PrintLog.logInfo("B18NewPrintTask", "waitProgress", "page:" + state + "   lastPage:" + lastPage);
                                // Pages finished since the last report, e.g. lastPage 4 and state
                                // 7 gives 3.
                                dataBytesLength = state - lastPage;
                                lastPage = state;
                                // Runs one advance and notify cycle per page, so a jump
                                // of 3 reports three pages in order.
                                for (int j = 0; j < dataBytesLength; j++) {
                                    pageQuantity.decrement();
                                    notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone());
                                }
                                try {
                                    lock.wait(10L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                        }
                    }

                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when 300 reads pass with no page change, no error frame and no state 2 or
        // 3.
        PrintCommands.heartbeatEnabled = true;
        printState.set(4);
        throw new JCPrinter.PrinterException(5644);
    }
}
