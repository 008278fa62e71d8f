/*
 * Polls the printer for status frames during a B16 print job and turns each reply into page
 * progress, a cancel or a PrinterException. waitProgress sends a page-number request up to 300
 * times, 100 ms apart. It returns true once the reported page number changes, false when
 * printState shows a cancel, and otherwise throws. Every throwing path first sets the shared
 * ProtocolConstants.hasPrintError flag and printState to 4, so other code reading those sees the
 * failure. getInstance2 creates one shared instance on first use, checking again inside the class
 * lock so two racing callers do not both construct it.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.PrintTask2;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.Arrays;

public class B16PrintTask2 extends B16PrintTask {
    public static B16PrintTask2 instance;

    public static B16PrintTask2 getInstance2() {
        if (instance == null) {
            synchronized (B16PrintTask2.class) {
                if (instance == null) {
                    instance = new B16PrintTask2();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean waitProgress() {
        // Counts consecutive all-zero replies; resetting it here means replies from an earlier
        // call cannot push this wait toward the limit of five.
        emptyCount = 0;
        for (int i = 0; i < 300; i++) {
            byte[] status = DataSend.printWaitPageNumber(outputStream, inputStream);
            if (status == null) {
                ProtocolConstants.hasPrintError = true;
                printState.set(4);
                throw new JCPrinter.PrinterException(5644);
            }

            // Only a 30-byte reply that is entirely zero matches. Five such replies in a row, with
            // no other reply in between, end the wait with 5644.
            if (Arrays.equals(status, new byte[30])) {
                emptyCount++;
                if (emptyCount == 5) {
                    ProtocolConstants.hasPrintError = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(5644);
                }
            } else {
                emptyCount = 0;
                // Modes 2 and 3 are treated as a cancel and stop polling without an error.
                int mode = printState.get();
                if (mode == 2 || mode == 3) {
                    // 取消打印
                    return false;
                }

                int frameStart = PrintTask2.indexOf(status, ProtocolConstants.PRINT_ERROR_HEAD);
                // When the error header is found but the bytes after it do not match, the progress
                // header is not checked at all, and the loop just sleeps and polls again.
                if (frameStart != -1) {
                    if (status[frameStart] == 0x55 && status[frameStart + 1] == 0x55 && status[frameStart + 2] == (byte) 0xdb) {
                        //打印异常信息
                        ProtocolConstants.hasPrintError = true;
                        printState.set(4);
                        // The code is the byte one place after the three header bytes, shifted
                        // into the high byte. A status byte of 0x11 is first rewritten to 0x0f,
                        // giving 0x0f00 (3840).
                        int errorStatus = frameStart + 4; //将状态字节对应的下标取出来
                        if (errorStatus < status.length) {

                            if (status[errorStatus] == 0x11){
                                status[errorStatus] = 0x0f;
                            }
                            throw new JCPrinter.PrinterException(status[errorStatus]<<8);
                        } else {
                            throw new JCPrinter.PrinterException(5644);
                        }
                    }

                } else if ((frameStart = PrintTask2.indexOf(status, ProtocolConstants.PAGE_PROGRESS_HEAD)) != -1) {
                    if (status[frameStart] == 0x55 && status[frameStart + 1] == 0x55 && status[frameStart + 2] == (byte) 0xb3
                            && status.length >= frameStart + 6) {
                        // The page number is big-endian: the high byte shifted by 8, plus the low
                        // byte read as unsigned, so 0x01,0x2c gives 300.
                        int nextPage = (status[frameStart + 4] << 8) + ByteUtil.byte2int(status[frameStart + 5]);
                        if (nextPage != lastPage) {
                            PrintLog.info("B16NewPrintTask", "waitProgress", "page:" + nextPage + "   lastPage:" + lastPage);
                            // Every page reported since the last change is handled in turn, so
                            // lastPage 2 and nextPage 5 advance the task three times. If nextPage
                            // is lower, the loop runs zero times but lastPage still moves to it.
                            int pageCount = nextPage - lastPage;
                            lastPage = nextPage;
                            for (int idx = 0; idx < pageCount; idx++) {
                                pagePrintTask.nextPage();
                                notifyRfidResult(pagePrintTask.getCurrentPage(), pagePrintTask.getCurrentCopy());

                                double height;
                                // At 90 or 270 degrees the label is printed sideways, so its width
                                // is the length that passes the head.
                                if (pageConfig.rotate == 90 || pageConfig.rotate == 270) {
                                    height = pageConfig.width;
                                } else {
                                    height = pageConfig.height;
                                }
                                updatePrintedLength(height);

                                if (pagePrintTask.isFinished()) {
                                    hasMorePages = false;
                                }
                            }
                            try {
                                // Object.wait requires the calling thread to hold lock's monitor;
                                // otherwise Java throws IllegalMonitorStateException.
                                lock.wait(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            return true;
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

        // 等待超过30s,认为异常
        ProtocolConstants.hasPrintError = true;
        printState.set(4);
        throw new JCPrinter.PrinterException(5644);
    }
}
