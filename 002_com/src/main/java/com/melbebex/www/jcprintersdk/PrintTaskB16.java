/*
 * A single shared V2 print task for a 96-dot head that sends one page at a time and then polls the
 * printer for page progress. printPage holds lock while it sends the job start (only when the
 * state is 0), checks readiness, sends the page commands, and blocks in waitProgressResponse. That
 * loop calls waitProgress until pageQuantity finishes or printState leaves 1. waitProgress turns
 * error frames into PrinterException and page counter frames into progress callbacks. cancelJob
 * sets cancelled and moves the state to 3, which ends the wait loop and makes it ignore
 * exceptions.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class PrintTaskB16 extends ProtocolV2PrintTask {

    /**
     * Created once by getInstance and shared by all callers.
     */
    public static PrintTaskB16 instance;

    public static PrintTaskB16 getInstance() {
        if (instance == null) {
            synchronized (PrintTaskB16.class) {
                if (instance == null)
                    instance = new PrintTaskB16();
            }
        }
        return instance;
    }



    @Override
    public void printPage() {
        PrintLog.logDebug("B16NewPrintTask", "printPage", "begin");
        try {
            // Cleared for each page, so exceptions during this page are rethrown unless cancelJob
            // runs meanwhile.
            cancelled = false;
            // Stays disabled for the page. Only the cancel path at the end of cancelJob re-enables
            // it here.
            PrintStateHolder.getInstance().setEnabled(false);
            // This is registered before any command of the page is sent.
            DataProcess.setIgnoredErrors(new byte[]{0x0A});
            synchronized (lock) {
                // sendStartInstruction runs only for the first page. It resets lastPage so the printer's
                // page totals count from zero for the new job.
                if (printState.get() == 0) {
                    lastPage = 0;
                    sendStartInstruction();
                }
                // This is a separate check, not an else. If sendStartInstruction leaves the state at 1, the
                // first page is sent in the same call.
                if (printState.get() == 1) {
                    checkPrinterReady();
                    sendPageStart();
                    sendPageSize(pageData);
                    sendPageQuantity(pageQuantity.quantity);
                    sendPrintData(pageData);
                    sendEndPage();
                    waitProgressResponse();
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // Any PrinterException from the send steps or the wait loop sets state 4 before
            // handleException receives it. Other exception types propagate past this catch.
            printState.set(4);
            handleException(e);
        } finally {
            synchronized (lock) {
                // Runs on both success and failure, waking any thread that waits on lock.
                lock.notifyAll();
            }
            PrintLog.logDebug("B16NewPrintTask", "printPage", "end");
        }
    }


    @Override
    public boolean waitProgress() {
        // The count of empty replies starts at zero on each call. A call polls at most 300 times,
        // and only non-empty replies that bring no new page or error are followed by a 100 ms
        // sleep.
        waitCount = 0;
        for (int i = 0; i < 300; i++) {
            byte[] bytes = DataSend.printWaitPageNumber(outputStream, inputStream);
            // A null reply ends the job at once: heartbeat is switched back on, the state becomes
            // 4, and 5644 is thrown.
            if (bytes == null) {
                PrintCommands.heartbeatEnabled = true;
                printState.set(4);
                throw new JCPrinter.PrinterException(5644);
            }
            // A 30-byte all-zero reply counts as empty. Five in a row, with no sleep between them,
            // end the job with 5644. Any non-empty reply resets the count.
            if (Arrays.equals(bytes, new byte[30])) {
                waitCount++;
                if (waitCount == 5) {
                    PrintCommands.heartbeatEnabled = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(5644);
                }
            } else {
                waitCount = 0;
                // 等待指令过程中判断是否中断打印
                int stateVal = printState.get();
                // Returning false here lets waitProgressResponse re-check its condition, which
                // fails because the state is no longer 1.
                if (stateVal == 2 || stateVal == 3) {
                    return false;
                }

                // 判断错误
                int errorSt = indexOfBytes(bytes, PrintCommands.cmdTypeThirtySeven);
                if (errorSt != -1) {
                    if (bytes[errorSt] == (byte) 0x55 && bytes[errorSt + 1] == (byte) 0x55 && bytes[errorSt + 2] == (byte) 0xdb) {
                        PrintCommands.heartbeatEnabled = true;
                        printState.set(4);
                        if ((4 + errorSt) < bytes.length) {
                            byte errorCode = bytes[4 + errorSt];
                            // The byte four positions past the match is shifted left 8. For
                            // example, 0x02 gives PrinterException(512), and a negative byte gives
                            // a negative code.
                            JCPrinter.PrinterException exception = new JCPrinter.PrinterException(errorCode << 8);
                            throw exception;
                        } else {
                            throw new JCPrinter.PrinterException(5644);
                        }
                    }
                } else {
                    // 接收打印页码数据
                    int index = ProtocolV2PrintTask.indexOfBytes(bytes, PrintCommands.cmdTypeSeventySeven);
                    if (index != -1) {
                        if (bytes[index] == (byte) 0x55 && bytes[index + 1] == (byte) 0x55 && bytes[index + 2] == (byte) 0xb3) {
                            if (bytes.length >= index + 6) {
                                // The high byte is signed and the low byte unsigned. For example,
                                // 0x01 and 0x02 give 258.
                                int page = (bytes[index + 4] << 8) + ByteUtil.byte2int(bytes[index + 5]);
                                if (page != lastPage) {
                                    PrintLog.logInfo("B16NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                                    // The counter is cumulative from lastPage, which is 0 at job
                                    // start. For example, lastPage 2 and page 5 give three
                                    // decrements and three progress calls.
                                    int v = page - lastPage;
                                    lastPage = page;
                                    for (int j = 0; j < v; j++) {
                                        pageQuantity.decrement();
                                        notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone());
                                        pageQuantity.isFinished();
                                    }
                                    try {
                                        // The wait briefly releases lock, so a cancelJob call on
                                        // another thread can enter its synchronized block before
                                        // the next poll.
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
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // 超过指定次数，当打印异常处理
        PrintCommands.heartbeatEnabled = true;
        printState.set(4);
        throw new JCPrinter.PrinterException(5644);
    }


    /**
     * Set by cancelJob and cleared by printPage. waitProgressResponse reads it to decide whether
     * to swallow a failure.
     */
    public boolean cancelled = false;


    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        PrintLog.logDebug("B16NewPrintTask", "cancelJob", " begin");
        // Set before lock is taken, so it is already true when the printing thread reads it after
        // a failed poll.
        cancelled = true;
        synchronized (lock) {
            // In state 2 or 6 the job is ended through checkEndJob. It returns before sendEndJob,
            // and PrintStateHolder is not re-enabled.
            if (printState.get() == 2 || printState.get() == 6) {
                DataCheck.checkEndJob(15, outputStream, inputStream, callback);
                printState.set(3);
                return true;
            }
        }
        synchronized (lock) {
            // While printing, the cancel command is sent and the code waits 10 ms on lock before
            // sendEndJob.
            if (printState.get() == 1) {
                // DataSend sends the cancel command during printing.
                DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                try {
                    lock.wait(10);
                    printState.set(3);
                } catch (Exception e) {

                }
            }
            // This runs for every state except 2 and 6, including 0 when no job start was sent.
            sendEndJob();
            printState.set(3);
        }
        // This is the only place in this class that re-enables PrintStateHolder after printPage
        // disabled it.
        PrintStateHolder.getInstance().setEnabled(true);
        PrintLog.logDebug("B16NewPrintTask", "cancelJob", " end");
        return true;
    }

    @Override
    public void sendPageSize(PageData pageData) {
        super.sendPageSize(pageData);
    }

    public int sendAllowPrintClear(String printerModelName, OutputStream outputStream, InputStream inputerStream, PrintCallback callback) {
        return DataSend.allowPrintClearInstructionSend(outputStream, inputerStream, callback);
    }

    public void checkPrinterReady() {
        // softwareVersion is passed as the model name argument. A result of -1 or -3 aborts the
        // page with 5632 before page start is sent, and any other value lets the page proceed.
        int val = sendAllowPrintClear(softwareVersion, outputStream, inputStream, callback);
        if (val == -3 || val == -1) {

            throw new JCPrinter.PrinterException(5632);
        }

    }


    @Override
    public int getPrintWidth() {
        return 96;
    }

    /**
     * This uses the same trim-only layout as LabelModelB, with no extra margin for any label type.
     */
    @Override
    public int[] getMargins(int labelType, int orientation, double labelWidthMm, double labelHeightMm) {
        // border
        int[] margins = null;
        int top = BitmapFileUtils.getTrimming(orientation, (int) labelWidthMm, (int) labelHeightMm,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (top > 0) {
            margins = new int[]{
                    0,
                    top,
                    0,
                    top
            };
        } else {
            margins = new int[]{
                    0,
                    0,
                    0,
                    0
            };
        }
        return margins;
    }

    @Override
    public float getDotsPerMm() {
        return 8f;
    }


    public final void waitProgressResponse() {
        PrintLog.logDebug("B16NewPrintTask", "waitProgressResponse", "begin");
        // A null pageQuantity skips the wait entirely. Otherwise the loop runs until all pages are
        // counted or another thread changes the state.
        while (pageQuantity != null && !pageQuantity.isFinished() && printState.get() == 1) {
            try {
                // After a cancel, the failure is swallowed and the loop condition is checked
                // again. Each PrinterException thrown by waitProgress sets state 4 first, so that
                // check then ends the loop.
                waitProgress();
            } catch (JCPrinter.PrinterException e) {
                // 已取消时忽略异常
                if (cancelled) {
                    continue;
                }
                throw e;
            } catch (Exception e) {
                if (cancelled) {
                    continue;
                }
                throw e;
            }

        }
        PrintLog.logDebug("B16NewPrintTask", "waitProgressResponse", "end");
    }

}
